package com.brivatro.weather.fragments;

/**
 * The host of the drawer: told which item was chosen.
 */
public interface NavigationDrawerCallbacks {
    void onDrawerItemSelected(int position);
}
