/*
 * Builds the lock screen's single page. instantiateItem inflates the layout, fills in the place
 * and current weather, wires the five buttons to the ViewActionListener and forwards touches to
 * the PagerTouchCallback. It also registers one receiver for the system's minute tick, which
 * redraws the clock through the shared timeText field. destroyItem or a direct call to release
 * unregisters it and drops the clock view, so a tick arriving afterwards changes nothing.
 */
package com.brivatro.weather.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.models.Weather.Currently;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.utils.ConnectionChecker;
import com.brivatro.weather.weather.PagerTouchCallback;
import com.brivatro.weather.weather.ScreenCallback;

/**
 * The lock screen's one page: the clock, the place and its current weather, and the buttons, whose
 * clicks go to the ViewActionListener. Without weather only the clock, the place (if any) and the
 * buttons show. The clock follows the minute while the page exists; release() stops it.
 */
public class LockScreenPagerAdapter extends PagerAdapter {
    /**
     * Each id must exist in item_lock_screen, since instantiateItem sets a click listener on each
     * lookup without a null check.
     */
    private static final int[] BUTTONS = {R.id.tvDoneLock, R.id.iv_camera_lock, R.id.iv_unlock,
            R.id.iv_share_details_lock, R.id.iv_rate_details_lock};

    private final Context context;
    private final WeatherEntity weatherEntity;
    private final String address;
    private final ViewActionListener listener;
    private final PagerTouchCallback touchCallback;

    /**
     * Clock view of the page last built; showTime writes it and release clears it, which makes a
     * late tick harmless.
     */
    private TextView timeText;
    /**
     * Non-null exactly while registered, so building the page again does not register a second
     * receiver.
     */
    private BroadcastReceiver timeTickReceiver;

    /**
     * The screen callback, connection checker and pager are taken as the lock screen passes them;
     * the page needs none of them.
     */
    public LockScreenPagerAdapter(Context context, WeatherEntity weatherEntity, String address,
                                  ViewActionListener listener, PagerTouchCallback touchCallback,
                                  ScreenCallback screenCallback, ConnectionChecker connectionChecker,
                                  ViewPager viewPager) {
        this.context = context;
        this.weatherEntity = weatherEntity;
        this.address = address;
        this.listener = listener;
        this.touchCallback = touchCallback;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_lock_screen, container, false);
        ((TextView) page.findViewById(R.id.tv_lock_address)).setText(address);
        // A missing entity, or one without current data, leaves the temperature, summary and icon
        // as the layout has them.
        Currently currently = weatherEntity == null ? null : weatherEntity.getCurrently();
        if (currently != null) {
            ((TextView) page.findViewById(R.id.tv_lock_temperature)).setText(WeatherUtils.formatTemperature(context, currently.getTemperature()));
            ((TextView) page.findViewById(R.id.tv_lock_summary)).setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            ((ImageView) page.findViewById(R.id.iv_lock_icon)).setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all five buttons; the receiver tells them apart by the view,
                // and false marks a plain click.
                listener.handleButtonClick(v, false);
            }
        };
        for (int id : BUTTONS) {
            page.findViewById(id).setOnClickListener(clickListener);
        }
        page.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchCallback.onPagerTouch();
                // Returning false leaves the touch unconsumed, so the pager and the buttons still
                // get it.
                return false;
            }
        });
        timeText = page.findViewById(R.id.tv_lock_time);
        showTime();
        if (timeTickReceiver == null) {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    showTime();
                }
            };
            // The system sends ACTION_TIME_TICK once a minute, and only to receivers registered in
            // code.
            context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        container.addView(page);
        return page;
    }

    /** The device's time in the chosen format, e.g. "7:05 AM" or "07:05". */
    private void showTime() {
        if (timeText != null) {
            timeText.setText(DateFormat.format(DialogUtils.is12HourFormat(context) ? "h:mm a" : "HH:mm",
                    System.currentTimeMillis()));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // With the only page gone, the clock is stopped too.
        release();
    }

    /** Stops the clock; safe to call more than once. */
    public void release() {
        if (timeTickReceiver != null) {
            try {
                context.unregisterReceiver(timeTickReceiver);
            } catch (Exception e) {
                // already unregistered
            }
            // Cleared even if unregistering threw, so the next page build registers a fresh
            // receiver.
            timeTickReceiver = null;
        }
        timeText = null;
    }
}
