package com.brivatro.weather.service;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import com.brivatro.weather.models.Weather.WeatherEntity;
import com.google.gson.reflect.TypeToken;

/*
 * The Gson types and the listeners of the lock screen overlay.
 */

/** The Gson type of the cached lock screen weather. */
class WeatherEntityTypeToken extends TypeToken<WeatherEntity> {
}

/** A pull on the refresh layout requests the weather again. */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final LockScreen service;

    RefreshListener(LockScreen service) {
        this.service = service;
    }

    @Override
    public void onRefresh() {
        service.loadWeather();
    }
}

/** A touch on the indicator keeps the gesture in the pager; the touch itself goes on. */
class PagerTouchListener implements View.OnTouchListener {
    private final LockScreen service;

    PagerTouchListener(LockScreen service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        service.onPagerTouch();
        return false;
    }
}
