/*
 * Binds hourly forecast entries to RecyclerView rows that show an icon, a rounded temperature with
 * a degree symbol, and an hour label in 24- or 12-hour form. RecyclerView inflates item_hour_view
 * into an HourViewHolder through onCreateViewHolder. onBindViewHolder then hands each holder and
 * position to bindHourView, which reads the entry at that position. The list, time offset, unit
 * flag and clock flag are set once in the constructor and used by every bind. Each row's hour
 * layout forwards clicks and touches to the two listeners.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.models.Weather.DataHour;
import com.brivatro.weather.forecast.channel.utils.DateFormatUtils;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.weather.DayHeaderListener;
import com.brivatro.weather.forecast.channel.weather.ItemTouchListener;

import java.util.ArrayList;

/**
 * RecyclerView adapter class
 */
public class HourlyTemperatureAdapter extends RecyclerView.Adapter {
    /**
     * offsetMs is passed to DateFormatUtils.formatWithPattern with each hour's time.
     */
    private int offsetMs = 0;
    /**
     * Stored by reference from the constructor. Binds and getItemCount read it directly, so it
     * must be non-null.
     */
    private ArrayList<DataHour> hours;
    protected Context context;
    private boolean is12HourClock;
    private boolean isFahrenheit;
    /**
     * When true, each bind hides both the temperature text and its degree symbol.
     */
    private boolean hideTemperature = false;
    private DayHeaderListener clickListener;
    private ItemTouchListener touchListener;

    /**
     * Holds a row's child views, looked up once when the row is inflated.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder{
        public TextView temperatureText;
        public TextView hourText;
        public ImageView iconView;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;

        public HourViewHolder( View view) {
            super(view);

            hourText = view.findViewById(R.id.tvHourItem);
            temperatureText = view.findViewById(R.id.tvTemperature);
            iconView = view.findViewById(R.id.ivIconHourly);
            hourLayout = view.findViewById(R.id.ll_hour);
            degreeSymbol = view.findViewById(R.id.degree_symbol);
        }
    }

    public HourlyTemperatureAdapter(Context context, ArrayList<DataHour> hours, int offsetMs, boolean isFahrenheit,
                                    boolean is12HourClock, DayHeaderListener clickListener, ItemTouchListener itemTouchListener) {
        this.context = context;
        this.offsetMs = offsetMs;
        this.hours = hours;
        this.is12HourClock = is12HourClock;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = itemTouchListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * viewType is ignored because all rows share one layout. Passing false borrows the parent's
     * layout params but leaves attaching to RecyclerView.
     */
    public HourViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rootView = layoutInflater.inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because every holder is created by inflateViewHolder.
        bindHourView((HourViewHolder) viewHolder, position);
    }

    public void bindHourView( HourViewHolder holder, final int position) {

        DataHour hour = hours.get(position);

        holder.iconView.setImageResource(DialogUtils.getHourlyWeatherIcon(hour.getIcon()));

        // With isFahrenheit the stored value is rounded as it is; otherwise it passes through
        // DialogUtils.convertTemperature first. Math.round rounds halves up, so 71.5 shows as 72
        // and -0.5 shows as 0.
        if (isFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(DialogUtils.convertTemperature(hour.getTemperature()))));
        }

        // Both branches set visibility explicitly, so a recycled row never keeps the state from
        // its previous bind.
        if (hideTemperature) {
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeSymbol.setVisibility(View.GONE);
        } else {
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeSymbol.setVisibility(View.VISIBLE);
        }

        if (!is12HourClock) {
            // The 1000L factor turns seconds into milliseconds in long arithmetic, so large second
            // counts cannot overflow int.
            holder.hourText.setText(DateFormatUtils.formatWithPattern(hour.getTime() * 1000L, offsetMs, "HH:mm"));
        } else {
            // Only the dots are stripped here and the case is kept: "03:00 P.M." becomes "03:00
            // PM".
            holder.hourText.setText(DateFormatUtils.formatWithPattern(hour.getTime() * 1000L, offsetMs, "hh:mm a").replaceAll("\\.", ""));
        }

        // The listeners are set again on every bind. The click passes only the view and false,
        // with no position.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(v, false);
                }
            }
        });

        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // A null touchListener is skipped. Returning false leaves the event unconsumed, so
                // the click listener can still fire.
                if (touchListener != null) {
                    touchListener.onItemTouch(v, position);
                }
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return  hours.size();
    }
}
