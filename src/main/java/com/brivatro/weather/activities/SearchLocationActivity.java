/*
 * Searches addresses from the text typed in the search field. searchAddress sends a
 * LOCATION_REQUEST through HttpRequest when the network is available. onRequestResult parses the
 * response with Gson into a ResultSearch and rebuilds the list adapter around its results. Tapping
 * a result saves it to Preference unless a saved address has the same formatted address, ignoring
 * case, and the activity then finishes.
 */
package com.brivatro.weather.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.adapters.LocationSearchAdapter;
import com.brivatro.weather.utils.NetworkUtils;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.ResultSearch;
import com.brivatro.weather.network.HttpRequest;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.UrlBuilder;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;

import java.util.ArrayList;

public class SearchLocationActivity extends BaseActivity implements ForecastItemListener {

    private ImageView closeButton;
    EditText searchInput;
    private ListView listView;

    /**
     * Replaced with each parsed response, so click positions always index the list the adapter
     * currently shows.
     */
    private ArrayList<Address> results = new ArrayList<>();

    private LocationSearchAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the base class receives no restored state.
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    private void initViews() {
        closeButton = findViewById(R.id.iv_close);
        searchInput = findViewById(R.id.et_search_location);
        listView = findViewById(R.id.lv_search_location);
        adapter = new LocationSearchAdapter(this, results, this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        closeButton.setOnClickListener(
                new SearchCloseClickListener(this));
        searchInput.addTextChangedListener(
                new SearchTextWatcher(this));

    }

    final void searchAddress(String data) {
        // Offline, only a long toast is shown and no request is sent; the response arrives through
        // onRequestResult.
        if (NetworkUtils.isNetworkAvailable(this)) {
            HttpRequest request = new HttpRequest();
            request.sendRequest(UrlBuilder.buildSearchAddressUrl(data),
                    "SEARCH_ADDRESS", true,
                    this, RequestType.LOCATION_REQUEST);
        } else {
            Toast.makeText(getContext(),
                    getString(R.string.network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses in two steps: first to a JsonObject, then to ResultSearch through the type token. Any
     * exception, such as malformed JSON, is printed and null is returned.
     */
    private ResultSearch parseResult(String rsp) {
        ResultSearch resultSearch = null;
        try {
            Gson gson = new Gson();
            JsonObject responseJson = gson.fromJson(rsp, JsonObject.class);
            resultSearch = gson.fromJson(responseJson,
                    new ResultSearchTypeToken().getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSearch;
    }

    @Override
    public synchronized void handleBack() {
        closeActivity();
    }


    private void closeActivity() {
        finish();
    }

    // Implement Interface
    @Override
    public void onDayItemClick(View view, int position, boolean isLongClick) {
        switch (view.getId()) {
            case R.id.ll_item_search:
                // Case-insensitive duplicate check: a result "Hanoi, Vietnam" matches a saved
                // "hanoi, vietnam", so nothing is added.
                boolean alreadySaved = false;
                if (Preference.getAndress(this) != null) {
                    for (int i = 0; i < Preference.getAndress(this).size(); i++) {
                        Address address = Preference.getAndress(this).get(i);
                        boolean hasAddress = address.getFormatted_address() != null;
                        if (results.get(position).getFormatted_address().equalsIgnoreCase(address.getFormatted_address()) & hasAddress) {
                            alreadySaved = true;
                            break;
                        }
                    }
                }
                // Only a new address is stored and returned as RESULT_OK with the address in
                // KEY_ADD_ADDRESS_SEARCH. A duplicate finishes without setResult, which leaves the
                // default RESULT_CANCELED.
                if (!alreadySaved) {
                    Preference.addDataBase(this, results.get(position));
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    intent.putExtra("KEY_ADD_ADDRESS_SEARCH", results.get(position)
                    );

                }
                finish();
                break;
        }
    }

    @Override
    public void onRequestResult(RequestType requestType, String data) {
        super.onRequestResult(requestType, data);
        // Other request types are ignored, and a null parse keeps the previous results on screen.
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseResult(data);
            if (resultSearch != null) {
                results = resultSearch.getResults();

                adapter = new LocationSearchAdapter(this, results, this);

                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }
        }
    }



}
