package com.brivatro.weather.weather;

/**
 * Lets the lock screen's pages close it.
 */
public interface ScreenCallback {
    void closeLockScreen();
}
