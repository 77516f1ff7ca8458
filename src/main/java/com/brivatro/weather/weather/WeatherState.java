package com.brivatro.weather.weather;

import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.weather.listener.distance.DistanceChangeListener;
import com.brivatro.weather.weather.listener.temperature.TemperatureChangeListener;
import com.brivatro.weather.weather.listener.timeformat.TimeFormatChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Weather state shared across screens, and the observers of the unit and format settings.
 */
public final class WeatherState {
    /** The weather fetched last (set when a forecast is cached); shown in the places screen's banner. */
    public static volatile WeatherEntity currentWeather;
    /** The weather the widget shows, and its place's index in the address list. */
    public static WeatherEntity weatherEntity;
    public static int currentPosition = 0;

    private WeatherState() {
    }

    /** Listeners of the distance unit. */
    public static final class DistanceObserver {
        private static final List<DistanceChangeListener> listeners = new CopyOnWriteArrayList<>();

        public static void register(DistanceChangeListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(DistanceChangeListener listener) {
            listeners.remove(listener);
        }

        public static void notifyDistanceChanged() {
            for (DistanceChangeListener listener : listeners) {
                listener.onDistanceUnitChanged();
            }
        }
    }

    /** Listeners of the temperature unit. */
    public static final class TemperatureObserver {
        private static final List<TemperatureChangeListener> listeners = new CopyOnWriteArrayList<>();

        public static void register(TemperatureChangeListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(TemperatureChangeListener listener) {
            listeners.remove(listener);
        }

        public static void notifyTemperatureChanged() {
            for (TemperatureChangeListener listener : listeners) {
                listener.onTemperatureUnitChanged();
            }
        }
    }

    /** Listeners of the time format. */
    public static final class TimeObserver {
        private static final List<TimeFormatChangeListener> listeners = new CopyOnWriteArrayList<>();

        public static void register(TimeFormatChangeListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(TimeFormatChangeListener listener) {
            listeners.remove(listener);
        }

        public static void notifyTimeFormatChanged() {
            for (TimeFormatChangeListener listener : listeners) {
                listener.onTimeFormatChanged();
            }
        }
    }
}
