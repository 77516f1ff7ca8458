/*
 * Shows the saved addresses from Preference in a RecyclerView through SavedLocationAdapter, along
 * with a toggle for the current-location preference, an edit-mode switch and an add-location row.
 * When the list changes, the address list is reloaded from Preference and addressListChanged is
 * set. A list change arrives either through the adapter's onDataChanged callback or as a RESULT_OK
 * result for request code 115. Each such change also broadcasts a widget update and may start
 * NotificationService. Tapping a row returns that row's formatted address. Going back returns
 * RESULT_OK only when an address is saved or current location is on.
 */
package com.brivatro.weather.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.adapters.SavedLocationAdapter;
import com.brivatro.weather.utils.BannerHelper;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.service.NotificationService;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;
import com.brivatro.weather.weather.WeatherState;
import com.brivatro.weather.widgets.WidgetsProvider;

import java.util.ArrayList;

public class MyLocationActivity extends BaseActivity implements SavedLocationAdapter.DataChangeListener, ForecastItemListener {
    Toolbar toolbar;
    private SavedLocationAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView editIcon;
    private LinearLayout bannerLayout, addLocationLayout;
    private ToggleButton currentLocationToggle;
    /**
     * Shared with the adapter: onDataChanged refills this same list with clear and addAll, so the
     * adapter sees the change. initViews and onActivityResult replace the list instead, so they
     * also build a new adapter.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private Address selectedAddress;


    /**
     * Each new SavedLocationAdapter is built with this flag; toggleEditMode flips it and
     * onActivityResult resets it.
     */
    private boolean editMode = false; // bật mode edit lên

    boolean currentLocationEnabled = false;
    /**
     * Set on any list change and never reset, so every result this activity returns after a change
     * carries the KEY_ADDRESS_LIST_BE_CHANGED extra.
     */
    boolean addressListChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
        initBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    private void initBanner() {
        //hiển thị thời tiết trong banner
        BannerHelper.showBanner(bannerLayout, WeatherState.currentWeather);
    }

    private void initViews() {
        // A null or empty stored list falls through to a fresh ArrayList, so addresses is never
        // null.
        if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {

            addresses = Preference.getAndress(this);
        } else {
            addresses = new ArrayList<>();

        }
        if (addresses.size() > 0) {
            // Holds the first saved address; it stays null when nothing is saved.
            selectedAddress = addresses.get(0);
        }
        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editIcon = findViewById(R.id.iv_edit_location);

        recyclerView = findViewById(R.id.rv_my_location);
        // Built with the current editMode; the activity fills three argument slots because it
        // implements both callback interfaces this class declares.
        adapter = new SavedLocationAdapter(this, addresses, editMode, this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // set up toolbar
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The stored flag is applied before the checked listener is attached, so this initial
        // setChecked does not fire that listener.
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());


        // check trạng thái toggleButton
        currentLocationToggle.setChecked(currentLocationEnabled);


        currentLocationToggle.setOnCheckedChangeListener(new CurrentLocationCheckedListener(this));

        toolbar.setNavigationOnClickListener(new MyLocationNavigationClickListener(this));

        editIcon.setOnClickListener(new EditLocationClickListener(this));


        addLocationLayout.setOnClickListener(new AddLocationClickListener(this));

        // hiển thị nút edit
        if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {

            // The edit icon is shown only when storage holds at least one address, since there is
            // nothing to edit otherwise.
            editIcon.setVisibility(View.VISIBLE);

        } else {

            editIcon.setVisibility(View.GONE);


        }


    }


    /**
     * Leaves only if at least one address is saved or current location is enabled; otherwise a
     * long toast is shown and the activity stays open.
     */
    final void finishWithResult() {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if ((Preference.getAndress(getContext()) != null && Preference.getAndress(getContext()).size() != 0) ||
                currentLocation) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            if (addressListChanged)
                i.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            finish();
        } else {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        }
    }

    final void startNotificationService() {
        // The service is started only when the KEY_NOTIFICATION_SECOND preference is true.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_SECOND", MyLocationActivity.this)) {
            Intent intent = new Intent(this, NotificationService.class);
            startService(intent);
        }
    }

    final void sendWidgetUpdate() {
        // An explicit broadcast to WidgetsProvider with its custom update action, so the widgets
        // redraw with the changed list.
        Intent intent = new Intent(this, WidgetsProvider.class);
        intent.setAction("tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE");
        sendBroadcast(intent);
    }


    /**
     * Entering edit mode shows the check icon. Leaving it shows the edit icon and, if rows are
     * selected, calls confirmDelete on the old adapter before a new adapter is built for the new
     * mode.
     */
    final void toggleEditMode() {
        if (!editMode) {
            editMode = true;
            editIcon.setImageResource(R.drawable.ic_check);
        } else {
            editMode = false;
            editIcon.setImageResource(R.drawable.ic_edit);
            // leaving edit mode with rows selected asks to delete them (the rows' icons are hidden)
            if (!adapter.isSelectionEmpty()) adapter.confirmDelete(0);
        }

        adapter = new SavedLocationAdapter(this, addresses, editMode, this, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // Implement Interface
    @Override
    public void onDataChanged() {
        // Marks the change so that the result of finishWithResult or of a row tap carries the
        // changed-list extra.
        addressListChanged = true;
        // the adapter may have changed storage only (a deleted selection): reload the shared list
        ArrayList<Address> saved = Preference.getAndress(this);
        addresses.clear();
        if (saved != null) addresses.addAll(saved);
        adapter.notifyDataSetChanged();
        // The edit icon is hidden once the last address is gone.
        if (addresses.size() == 0) {
            editIcon.setVisibility(View.GONE);
        } else {
            editIcon.setVisibility(View.VISIBLE);
        }

        // The widgets and the notification are refreshed after every change reported by the
        // adapter.
        sendWidgetUpdate();

        startNotificationService();
    }

    @Override
    public void onDayItemClick(View view, int position, boolean isLongClick) {

        // Only taps on the ll_my_location row are handled; any other view id is ignored.
        switch (view.getId()) {
            case R.id.ll_my_location:
                Intent i = new Intent();
                if (addressListChanged)
                    i.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                // The position indexes addresses, which is the same list the adapter shows.
                i.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
                setResult(RESULT_OK, i);
                finish();
                break;
        }
    }


    @Override
    public synchronized void handleBack() {
        // Back goes through finishWithResult, so it can be refused when nothing is saved and
        // current location is off.
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Other request codes, and results other than RESULT_OK, leave the list untouched.
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            // update dữ liệu mới
            if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {

                addresses = Preference.getAndress(this);
            } else {
                addresses = new ArrayList<>();

            }
            editMode = false; // the list comes back out of edit mode, as the icon shows
            // A new adapter is needed because addresses now refers to a different list than the
            // old adapter holds.
            adapter = new SavedLocationAdapter(this, addresses, false, this, this);

            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            editIcon.setImageResource(R.drawable.ic_edit);

            // hiển thị nút edit
            if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {

                editIcon.setVisibility(View.VISIBLE);

            } else {

                editIcon.setVisibility(View.GONE);


            }

            // update lên widget
            sendWidgetUpdate();

            // Updates follow the same order as in onDataChanged: the widget broadcast first, then
            // the notification service.
            startNotificationService();

        }


    }


}
