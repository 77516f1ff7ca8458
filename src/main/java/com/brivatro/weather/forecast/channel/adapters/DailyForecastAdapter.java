/*
 * Shows one RecyclerView row per DataDay, with a short weekday name, a weather icon and a
 * precipitation chance with a rain or snow icon. Day names are formatted in the timeZone given to
 * the constructor. A tap on a row's day container is forwarded to the ForecastItemListener with
 * the row position.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.models.Weather.DataDay;
import com.brivatro.weather.forecast.channel.utils.AppUtil;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder>
{
    private ArrayList<DataDay> days;
    private Context context;

    private String timeZone;
    private ForecastItemListener listener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone,
                                ForecastItemListener listener)
    {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.listener = listener;
    }

    @Override
    public DailyForecastViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View dailyView = LayoutInflater.from(context).inflate(R.layout.item_daily, viewGroup,
                false);
        return new DailyForecastViewHolder(dailyView);
    }

    public class DailyForecastViewHolder extends RecyclerView.ViewHolder
    {
        public TextView dayOfWeekText;

        public ImageView weatherIcon;

        public RelativeLayout dayContainer;

        public TextView rainChanceText;

        public ImageView rainChanceIcon;

        public LinearLayout rainChanceContainer;

        public DailyForecastViewHolder(View v)
        {
            super(v);
            dayOfWeekText = v.findViewById(R.id.tv_day_of_week);
            weatherIcon = v.findViewById(R.id.iv_summary);
            dayContainer = v.findViewById(R.id.rl_day_of_week);
            rainChanceText = v.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = v.findViewById(R.id.ivIconRainChance);
            rainChanceContainer = v.findViewById(R.id.llRainChance);

        }
    }

    @Override
    public void onBindViewHolder(DailyForecastViewHolder holder, final int position)
    {
        DataDay day = days.get(position);
        // getTime is multiplied by 1000L to give milliseconds in long arithmetic, and the "EEE"
        // pattern yields the abbreviated weekday name in timeZone.
        String dayName = AppUtil.formatDate(day.getTime() * 1000L, timeZone, "EEE");
        holder.dayOfWeekText.setText(dayName);
        holder.weatherIcon.setImageResource(AppUtil.getWeatherIconRes(day.getIcon()));

        try
        {
            // The probability is a fraction scaled to a whole percent: 0.456 becomes 45.6, rounds
            // to 46 and shows "46%".
            holder.rainChanceText.setText((Math.round(day.getPrecipProbability() * 100.0)) + "%");

            // The type is compared lower-cased, so "Snow" and "snow" both pick the snow icon; null
            // or any other type uses the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow"))
            {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            }
            else
            {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Visibility is set on every bind because a recycled holder may still be hidden from
            // an earlier failed bind.
            holder.rainChanceContainer.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            // Any exception in this block hides the whole rain-chance row rather than leaving
            // partial values.
            holder.rainChanceContainer.setVisibility(View.GONE);
        }

        holder.dayContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener may be null, and then taps do nothing. The position reported is the
                // one captured at bind time.
                if (listener != null)
                    listener.onDayItemClick(v, position, false);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return days.size();
    }
}
