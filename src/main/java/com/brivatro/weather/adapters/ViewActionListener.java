package com.brivatro.weather.adapters;

import android.view.View;

/**
 * Actions of the lock screen's pages: a button was clicked, or the app is to be opened.
 */
public interface ViewActionListener {
    void handleButtonClick(View view, boolean isLongPress);

    void openMainAppAndClose();
}
