/*
 * Builds the home-screen widget's single row from the static WeatherState.weatherEntity each time
 * the host asks. getCount reports one row only while an entity is set, and getViewAt reads it into
 * a fresh RemoteViews: the address, then either the current temperature, summary, time and icon,
 * or offline texts when there are no current conditions. The row's click carries the address as a
 * fill-in extra. The lifecycle callbacks keep nothing, and the context is the only state.
 */
package com.brivatro.weather.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.models.Weather.Currently;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.weather.WeatherState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The widget's page: the place WidgetsProvider shows (WeatherState.weatherEntity) with its current
 * conditions, or, when they are null, its offline state. No page until a place was loaded.
 */
public class WidgetViewFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Used for the package name, string resources and the unit and time-format settings that the
     * helpers read.
     */
    private final Context context;

    public WidgetViewFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Each view is built from WeatherState when asked for.
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // The row count is 0 or 1, so the widget shows nothing until a place has been loaded.
        return WeatherState.weatherEntity == null ? 0 : 1;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The entity is read once into a local, so every field below comes from the same entity
        // even if the static is replaced meanwhile.
        WeatherEntity entity = WeatherState.weatherEntity;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_widget);
        // A missing entity or address becomes "", which also goes into the click's extra further
        // down.
        String address = entity == null || entity.getAddressFormatted() == null ? "" : entity.getAddressFormatted();
        Currently currently = entity == null ? null : entity.getCurrently();
        views.setTextViewText(R.id.tv_widget_address, address);
        // Offline state: "--" for the temperature, the network_not_found text, a blank time and a
        // hidden icon.
        if (currently == null) {
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_summary, context.getString(R.string.network_not_found));
            views.setTextViewText(R.id.tv_widget_time, "");
            views.setViewVisibility(R.id.iv_widget_icon, View.GONE);
        } else {
            // Stored in °F as the server sends it.
            views.setTextViewText(R.id.tv_widget_temperature, WeatherUtils.formatTemperature(context, currently.getTemperature()));
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(currently.getSummary(), context));
            // A reading at 14:05 shows as "02:05 PM" in 12-hour mode and as "14:05" otherwise.
            String pattern = DialogUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm";
            // getTime is in seconds, and multiplying by 1000 gives the milliseconds that Date
            // takes.
            views.setTextViewText(R.id.tv_widget_time, new SimpleDateFormat(pattern, Locale.getDefault())
                    .format(new Date(currently.getTime() * 1000)));
            // The icon is made visible explicitly to mirror the GONE of the offline branch.
            views.setViewVisibility(R.id.iv_widget_icon, View.VISIBLE);
            views.setImageViewResource(R.id.iv_widget_icon, WeatherUtils.getIconResource(currently.getIcon()));
        }
        // Completes WidgetsProvider's SettingActivity template: the home screen opens on this place.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("KEY_LOCATION_WIDGET", address);
        views.setOnClickFillInIntent(R.id.ll_widget_item, fillInIntent);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Only position 0 exists, so the position serves as a stable id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
