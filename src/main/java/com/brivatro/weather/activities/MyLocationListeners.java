/*
 * Small listener classes for the saved-locations and search screens, each holding its screen and
 * calling that screen's fields and methods directly. The current-place switch saves the flag,
 * updates the screen's state, marks the list as changed and refreshes the widgets and notification
 * service. The other listeners finish the screen, toggle edit mode, open the search screen for a
 * result, close search through handleBack or search the typed text. A TypeToken subclass gives
 * Gson the ResultSearch type.
 */
package com.brivatro.weather.activities;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;

import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Location.ResultSearch;
import com.google.gson.reflect.TypeToken;

/*
 * The controls of the saved-locations and search screens.
 */

/** Turns the current place on or off; the home screen reloads its pages on return. */
class CurrentLocationCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final MyLocationActivity activity;

    CurrentLocationCheckedListener(MyLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Saved first: ApplicationModules.getAddressList reads KEY_CURRENT_LOCATION to decide
        // whether the current place heads the page list.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", checked, activity);
        activity.currentLocationEnabled = checked;
        // Set so the screen knows its list of places differs from the one it was opened with.
        activity.addressListChanged = true;
        activity.sendWidgetUpdate();
        activity.startNotificationService();
    }
}

class MyLocationNavigationClickListener implements View.OnClickListener {
    private final MyLocationActivity activity;

    MyLocationNavigationClickListener(MyLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finishWithResult();
    }
}

class EditLocationClickListener implements View.OnClickListener {
    private final MyLocationActivity activity;

    EditLocationClickListener(MyLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.toggleEditMode();
    }
}

class AddLocationClickListener implements View.OnClickListener {
    private final MyLocationActivity activity;

    AddLocationClickListener(MyLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The picked place comes back to the screen's onActivityResult under request code 115.
        activity.startActivityForResult(new Intent(activity, SearchLocationActivity.class), 115);
    }
}

class SearchCloseClickListener implements View.OnClickListener {
    private final SearchLocationActivity activity;

    SearchCloseClickListener(SearchLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Closing goes through handleBack, the same path as the system back key.
        activity.handleBack();
    }
}

/** Searches the typed text; an empty box searches nothing. */
class SearchTextWatcher implements TextWatcher {
    private final SearchLocationActivity activity;

    SearchTextWatcher(SearchLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is read from the screen's field, not from s, and trimmed, so a box of spaces
        // searches nothing; every change with text starts a search, so typing "Paris" fires five.
        String text = activity.searchInput.getText().toString().trim();
        if (!text.isEmpty()) {
            activity.searchAddress(text);
        }
    }
}

/**
 * The empty subclass keeps ResultSearch as a generic type that Gson can read through getType().
 */
class ResultSearchTypeToken extends TypeToken<ResultSearch> {
}
