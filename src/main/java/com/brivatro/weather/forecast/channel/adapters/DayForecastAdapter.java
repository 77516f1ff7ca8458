/*
 * Renders one RecyclerView row per DataDay with a day name, a weather icon and zero-padded minimum
 * and maximum temperatures. The useCelsius flag chosen at construction decides whether stored
 * temperatures are shown as they are or passed through AppUtil.convertTemperature first. Two
 * optional listeners split the taps: the day container reports to DayHeaderListener, and the day
 * name text reports to ForecastItemListener with the row position.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.models.Weather.DataDay;
import com.brivatro.weather.forecast.channel.utils.AppUtil;
import com.brivatro.weather.forecast.channel.weather.DayHeaderListener;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;

import java.util.ArrayList;

public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayForecastViewHolder>
{
    private ArrayList<DataDay> days;
    /**
     * context is protected, so subclasses can use it; onCreateViewHolder inflates from the
     * parent's context instead.
     */
    protected Context context;
    private String timeZone;

    private DayHeaderListener headerListener;
    private ForecastItemListener itemListener;
    private boolean useCelsius;

    public DayForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone,
                              boolean useCelsius, DayHeaderListener headerListener,
                              ForecastItemListener itemListener)
    {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.useCelsius = useCelsius;

        this.headerListener = headerListener;
        this.itemListener = itemListener;
    }

    @Override
    public DayForecastViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View dayView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_day,
                viewGroup, false);
        return new DayForecastViewHolder(dayView);
    }

    public class DayForecastViewHolder extends RecyclerView.ViewHolder
    {
        public TextView dayText;

        public TextView minTempText;

        public TextView maxTempText;

        public ImageView weatherIcon;

        public RelativeLayout dayContainer;

        public DayForecastViewHolder(View v)
        {
            super(v);
            dayText = v.findViewById(R.id.tvDayItem);
            minTempText = v.findViewById(R.id.tvMinTemperature);
            maxTempText = v.findViewById(R.id.tvMaxTemperature);
            weatherIcon = v.findViewById(R.id.ivIconDay);
            dayContainer = v.findViewById(R.id.rl_day);
        }
    }

    @Override
    public void onBindViewHolder(final DayForecastViewHolder holder, final int position)
    {
        final DataDay day = days.get(position);
        // formatDayName receives getTime unscaled, together with the context, and returns the text
        // shown.
        String dayName = AppUtil.formatDayName(day.getTime(), timeZone, context);

        // The day name is underlined only when an item listener exists, which is also the only
        // case in which taps on the name are forwarded.
        if (itemListener != null)
        {
            // From Nougat on, the second argument of fromHtml is a flags value; the legacy mode
            // parses as the older one-argument form does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                holder.dayText.setText(Html.fromHtml("<u>" + dayName + "</u>", Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                holder.dayText.setText(Html.fromHtml("<u>" + dayName + "</u>"));
            }
        }
        else
        {
            holder.dayText.setText(dayName);
        }
        holder.weatherIcon.setImageResource(AppUtil.getWeatherIconRes(day.getIcon()));

        // These rounded raw values decide zero padding in the useCelsius branch; the converted
        // ones below do the same in the other branch.
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());

        long maxTempConverted = Math.round(AppUtil.convertTemperature(day.getTemperatureMax()));
        long minTempConverted = Math.round(AppUtil.convertTemperature(day.getTemperatureMin()));

        if (useCelsius)
        {
            // Values from 0 to 9 get a leading zero, so every non-negative reading has at least
            // two digits: 7.4 rounds to 7 and shows "07", 10 shows "10", and -3 shows "-3" without
            // padding.
            if (minTemp < 10 && minTemp >= 0)
            {
                // Math.round on the same getter gives minTemp again, so the text matches the value
                // just checked.
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            }
            else
            {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }

            if (maxTemp < 10 && maxTemp >= 0)
            {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            }
            else
            {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        }
        else
        {
            // The same padding rule applies to converted values; a converted 5.6 rounds to 6 and
            // shows "06".
            if (maxTempConverted < 10 && maxTempConverted >= 0)
            {
                holder.maxTempText.setText("0" + Math.round(AppUtil.convertTemperature(day.getTemperatureMax())));
            }
            else
            {
                holder.maxTempText.setText("" + Math.round(AppUtil.convertTemperature(day.getTemperatureMax())));
            }
            if (minTempConverted < 10 && minTempConverted >= 0)
            {
                holder.minTempText.setText("0" + Math.round(AppUtil.convertTemperature(day.getTemperatureMin())));
            }
            else
            {
                holder.minTempText.setText("" + Math.round(AppUtil.convertTemperature(day.getTemperatureMin())));
            }
        }

        // Container taps call the header listener with false and carry no position. They are
        // ignored when headerListener is null.
        holder.dayContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (headerListener != null)
                {
                    headerListener.onItemClick(v, false);
                }
            }
        });
        // Taps on the day name report the position captured at bind time, which stays accurate
        // only while rows are rebound after the list changes.
        holder.dayText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemListener != null)
                {
                    itemListener.onDayItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return days.size();
    }
}
