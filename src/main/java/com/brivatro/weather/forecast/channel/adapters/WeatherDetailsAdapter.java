/*
 * Fills ListView rows with a daily forecast summary: date and time, icon, min and max temperature,
 * apparent temperature, dew point, wind speed and direction, precipitation amount and chance,
 * humidity, cloud cover, UV index and pressure. getView inflates item_list_details_wethear only
 * when the list supplies no view to recycle. It caches the child views in a DetailViewHolder kept
 * as the row's tag and reads that tag back for recycled rows. The temperature unit flag comes from
 * the constructor. Wind speed, precipitation and pressure units are read from PreferenceHelper on
 * every getView call, so a changed preference shows on the next bind.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.fragments.HomeWeatherFragment;
import com.brivatro.weather.models.Weather.DataDay;
import com.brivatro.weather.forecast.channel.utils.DateFormatUtils;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 *
 * This class is created to implement the ListView Adapter
 *
 */

public class WeatherDetailsAdapter extends BaseAdapter {
    private Activity activity;
    private boolean is12HourClock;
    private boolean showPrecipProbability;
    private boolean isFahrenheit;
    /**
     * Held by reference. getCount and getItem read it directly, so it must be non-null and
     * positions must stay below its size.
     */
    private ArrayList<DataDay> items;

    private String timeZone ="";

    private int offsetMs= 0;

    /**
     * offsetMs is passed to DateFormatUtils.formatLongDate for the time
     * row; timeZone goes to DialogUtils.formatDayDate for the date row.
     */
    public WeatherDetailsAdapter(Activity activity, ArrayList<DataDay> items, String timeZone, int offsetMs, boolean isFahrenheit, boolean is12HourClock, boolean showPrecipProbability ) {
        this.activity = activity;
        this.items = items;
        this.timeZone=timeZone;
        this.offsetMs=offsetMs;
        this.isFahrenheit=isFahrenheit;
        this.is12HourClock=is12HourClock;
        this.showPrecipProbability=showPrecipProbability;
    }


    /**
     * Every row reports type 0, so the list may hand any recycled row back for any position. That
     * is why getView resets every field it uses.
     */
    @Override
    public int getItemViewType(int position) {
        return  0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the DataDay at the position, which getView casts back.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder = null;
        View rowView = convertView;
        // A null convertView means there is no row to recycle. A new row is inflated, each child
        // is looked up once, and the holder is stored as the tag. Otherwise that tag is read back,
        // which works because every row returned here carries a DetailViewHolder.
        if (convertView == null) {
            holder = new DetailViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root leaves the view unattached, with no parent layout params;
            // the list attaches the returned row.
            rowView = inflater.inflate(R.layout.item_list_details_wethear, null);
            holder.timeHour = rowView.findViewById(R.id.tvTimeHour);
            holder.dateHourly = rowView.findViewById(R.id.tvDateHourly);
            holder.humidity = rowView.findViewById(R.id.tvHumidity);
            holder.precipitation = rowView.findViewById(R.id.tvPrecipitation);
            holder.windSpeed = rowView.findViewById(R.id.tvWidSpeed);
            holder.precipProbability = rowView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndex = rowView.findViewById(R.id.tvUvIndex);
            holder.windChill = rowView.findViewById(R.id.tvWillChill);
            holder.dewPoint = rowView.findViewById(R.id.tvDewPoint);
            holder.cloudCover = rowView.findViewById(R.id.tvCloudCover);
            holder.pressure = rowView.findViewById(R.id.tvPressure);
            holder.weatherIcon = rowView.findViewById(R.id.ivWeather);
            holder.temperature = rowView.findViewById(R.id.tvTemperature);
            holder.minTemperature = rowView.findViewById(R.id.tvMinTemperature);
            holder.maxTemperature = rowView.findViewById(R.id.tvMaxTemperature);
            holder.windDirection = rowView.findViewById(R.id.tvWindDrect);
            holder.day = rowView.findViewById(R.id.tvDay);
            holder.typeTemperature = rowView.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout= rowView.findViewById(R.id.llTemperature);
            holder.minMaxLayout = rowView.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = rowView.findViewById(R.id.img_blur);
            rowView.setTag(holder);
        } else {
            holder = (DetailViewHolder) convertView.getTag();
            Log.d("holder", "" + convertView.getTag());
        }
        // On every call, the blur image, the temperature block and the single temperature view are
        // hidden, and the date, day and min/max block are shown. This stops a recycled row from
        // keeping an earlier row's state.
        holder.blurImage.setVisibility(View.GONE);

        holder.dateHourly.setVisibility(View.VISIBLE);

        DataDay item = (DataDay) getItem(position);
        holder.day.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.VISIBLE);

        // With isFahrenheit the values are shown as stored; otherwise each passes through
        // DialogUtils.convertTemperature before rounding.
        if(isFahrenheit) {
            // The wind chill row shows the day's maximum apparent temperature, rounded.
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill)+" " + String.valueOf(Math.round(item.getApparentTemperatureMax())));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint)+": " + String.valueOf(Math.round(item.getDewPoint())));
            holder.maxTemperature.setText(String.valueOf(Math.round(item.getTemperatureMax())));
            holder.minTemperature.setText(String.valueOf(Math.round(item.getTemperatureMin())));
        } else {
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill)+" " + String.valueOf(Math.round(DialogUtils.convertTemperature(item.getApparentTemperatureMax()))));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint)+": " + String.valueOf(Math.round(DialogUtils.convertTemperature(item.getDewPoint()))));
            holder.maxTemperature.setText(String.valueOf(Math.round(DialogUtils.convertTemperature(item.getTemperatureMax()))));
            holder.minTemperature.setText(String.valueOf(Math.round(DialogUtils.convertTemperature(item.getTemperatureMin()))));
        }


        // The preference is read on every call, with default 0. For 0 the speed goes through
        // DialogUtils.convertToKmh, for 1 the stored speed is rounded as it is, and any other
        // value goes through DialogUtils.convertToMetersPerSecond.
        int windSpeedUnitIndex = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0); // 0 : km/h, 1: mi/h, other: m/s
        if (windSpeedUnitIndex == 0) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed)+ " " + Math.round(DialogUtils.convertToKmh(item.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windSpeedUnitIndex == 1) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed)+ " " + Math.round(item.getWindSpeed()) + " " + "mi/h");
        } else {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(DialogUtils.convertToMetersPerSecond(item.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        int precipitationUnitIndex = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0); // 0 : mm, 1: inch
        if (precipitationUnitIndex == 0) {
            // The pattern prints at most six decimals and drops trailing zeros: 2.5 prints as
            // "2.5", 2.0 as "2", and 1.23456789 as "1.234568".
            DecimalFormat df = new DecimalFormat("#.######");

            holder.precipitation.setText (activity.getString(R.string.details_weather_precipitation) + " " + df.format(DialogUtils.convertToMillimeters(item.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            // The inch branch prints the stored intensity with exactly four decimals, for example
            // 0.05 as "0.0500", using the default locale's decimal separator.
            holder.precipitation.setText (activity.getString(R.string.details_weather_precipitation) + " " +String.format("%.4f", item.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        // Cloud cover is a fraction scaled to a percent, the same way as humidity below: 0.75
        // shows as "75%".
        holder.cloudCover.setText (activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(item.getCloudCover() * 100.0) + "%");

        // The date and time rows both start from the item's time in seconds. Only the time row
        // multiplies it by 1000L before formatting.
        String date = DialogUtils.formatDayDate(item.getTime(),timeZone,activity);


        // The day text is cleared on each call, so the day label is visible but empty.
        holder.day.setText("");
        holder.dateHourly.setText(date);
        holder.timeHour.setText(DateFormatUtils.formatLongDate(item.getTime() * 1000L, offsetMs,activity));
        holder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(item.getHumidity() * 100.0) + "%");

        // The null test comes before toLowerCase. A "snow" type in any case uses the snow label
        // from HomeWeatherFragment, and any other type uses the rain label. If the block throws,
        // the generic precip_probability_str label is used with the same rounded percentage.
        try {
            if( item.getPrecipType() != null &&  item.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbability.setText(HomeWeatherFragment.snowChanceLabel + ": " + Math.round(item.getPrecipProbability() * 100.0) + "%");
            } else {
                holder.precipProbability.setText(HomeWeatherFragment.rainChanceLabel + ": " + Math.round(item.getPrecipProbability() * 100.0) + "%");
            }
        } catch (Exception ex) {
            holder.precipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(item.getPrecipProbability() * 100.0) + "%");
        }




        holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + Math.round(item.getUvIndex()));


        // 0: mmHg, 1: hPa, 2: atm, other: mbar
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1 );
        // The default is 1 (hPa), which shows the stored pressure rounded. The mmHg, atm and mbar
        // text is whatever the DialogUtils converter returns, with no rounding here.
        if (pressureUnit == 0) {

            holder.pressure.setText(activity.getString(R.string.details_weather_pressure)+ " " + DialogUtils.convertToMmHg(item.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else  if (pressureUnit == 1) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure)+ " " + Math.round(item.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure)+ " " + DialogUtils.convertToAtm(item.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure)+ " " + DialogUtils.convertToMbar(item.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }



        holder.temperature.setVisibility(View.GONE);

        holder.weatherIcon.setImageResource(DialogUtils.getWeatherIcon(item.getIcon()));
        holder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct)+" " + DialogUtils.getWindDirection(item.getWindBearing(), activity));
        // Returns the view that carries the holder tag, which the list may later pass back as
        // convertView.
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever the items before it
        // change.
        return position;
    }


    /**
     * A plain holder kept in each row's tag. Its package-private fields are filled once in
     * getView, when the row is inflated.
     */
    public class DetailViewHolder {
        TextView timeHour;
        TextView dateHourly;
        TextView humidity;
        TextView precipitation;
        TextView windSpeed;
        TextView precipProbability;
        TextView uvIndex;
        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView pressure;
        ImageView weatherIcon;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView typeTemperature;
        TextView day;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
        View blurImage;
    }
}
