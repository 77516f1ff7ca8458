/*
 * Binds a list of hourly forecast entries to RecyclerView rows that show a weather icon, a
 * precipitation chance with a rain or snow symbol, and an hour label in 24- or 12-hour form.
 * RecyclerView calls onCreateViewHolder to inflate item_hourly into a RainViewHolder. It then
 * calls onBindViewHolder, which hands the holder and position to bindRainView, and bindRainView
 * fills the row from the entry at that position. The list, time offset and clock setting are fixed
 * by the constructor and shared by every bind. Clicks and touches on a row's hour layout go to the
 * two listeners given to the constructor.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * RecyclerView adapter class..
 */
public class HourlyRainAdapter extends RecyclerView.Adapter {
    /**
     * offsetMs is passed to DateFormatUtils.formatWithPattern when each hour label is built.
     */
    private int offsetMs = 0;
    /**
     * The constructor stores the caller's list by reference. getItemCount and every bind read it
     * directly, so it must be non-null, and changes to it show only after the adapter is notified.
     */
    private ArrayList<DataHour> hours;
    protected Context context;
    private boolean is12HourClock;
    private boolean isFahrenheit;
    public int selectedPosition = 0;
    private DayHeaderListener clickListener;
    private ItemTouchListener touchListener;

    /**
     * Caches a row's child views once, when the row is inflated, so rebinding a recycled row needs
     * no further findViewById calls.
     */
    public class RainViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public ImageView iconView;
        public TextView rainChanceText;
        public LinearLayout rainChanceLayout;
        public ImageView rainChanceIcon;
        private LinearLayout hourLayout;

        public RainViewHolder(View itemView) {
            super(itemView);
            hourText = itemView.findViewById(R.id.tvHourItem);
            iconView = itemView.findViewById(R.id.ivIconHourly);
            rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = itemView.findViewById(R.id.ivIconRainChance);
            hourLayout = itemView.findViewById(R.id.ll_hour);
            rainChanceLayout = itemView.findViewById(R.id.llRainChance);
        }
    }

    public HourlyRainAdapter(Context context, ArrayList<DataHour> hours, int offsetMs, boolean isFahrenheit, boolean is12HourClock,
                             DayHeaderListener clickListener, ItemTouchListener itemTouchListener) {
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
     * viewType is ignored because every row uses the item_hourly layout. Passing false takes
     * layout params from parent without attaching the view, because RecyclerView attaches it
     * itself.
     */
    public RainViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rootView = layoutInflater.inflate(R.layout.item_hourly, parent, false);
        return new RainViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because every holder comes from inflateViewHolder.
        bindRainView((RainViewHolder) viewHolder, position);
    }

    public void bindRainView(RainViewHolder holder, final int position) {
        // RecyclerView binds only positions below getItemCount, which is hours.size(), so this
        // lookup stays in range.
        DataHour hour = hours.get(position);
        holder.iconView.setImageResource(DialogUtils.getHourlyWeatherIcon(hour.getIcon()));
        // If anything in this block throws, the whole chance row is hidden. On success the row is
        // set VISIBLE again, which restores a recycled row that an earlier bind hid.
        try {
            // The probability is a fraction: 0.37 × 100 = 37.0, which rounds to 37 and shows as
            // "37%".
            holder.rainChanceText.setText(Math.round(hour.getPrecipProbability() * 100.0) + "%");
            // The null test must come first or toLowerCase would throw. The match ignores case, so
            // "Snow" picks the snow icon, and any other type, or none, picks the rain icon.
            if( hour.getPrecipType() !=null &&  hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }


        // The existing params are edited and set back, so each bind overwrites the width left by
        // an earlier bind of the recycled row.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();
        if (!is12HourClock) {
            // The 24-hour label gets width 50 through UtilsLib.convertDPtoPixel, and the 12-hour
            // label gets 70, leaving room for the am/pm text.
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            // The time is in seconds. The 1000L literal makes the product a long, so 1,700,000,000
            // s becomes 1,700,000,000,000 ms without int overflow.
            holder.hourText.setText(DateFormatUtils.formatWithPattern(hour.getTime() * 1000L, offsetMs, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
            // The label is lowercased and its dots are stripped, so a formatted "03:00 P.M." ends
            // as "03:00 pm".
            holder.hourText.setText(DateFormatUtils.formatWithPattern(hour.getTime() * 1000L, offsetMs, "hh:mm a").toLowerCase().replaceAll("\\.", ""));

        }
        holder.hourText.setLayoutParams(layoutParams);

        // Both listeners are created again on every bind, so a recycled row never keeps an old
        // position. The click passes only the view and false, not the position.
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
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // and its click listener still run.
                touchListener.onItemTouch(v, position);
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
