package com.brivatro.weather.forecast.channel.base;

/**
 * A view that a presenter drives.
 */
public interface MvpView {
}
