/*
 * Drives a home-screen weather widget whose flipper steps through saved places. Every broadcast
 * enters through onReceive, which reloads the place list and then handles the next, previous,
 * refresh and update actions; onUpdate, reached through super.onReceive, builds each instance's
 * layout and starts a fetch for the first place. loadWeather picks the place, stores its index in
 * WeatherState.currentPosition, and then either asks WeatherRequest for data or, when offline,
 * shows the offline state. Replies come back through onRequestSuccess or onRequestError, which
 * write into WeatherState.weatherEntity and tell the flipper's adapter to reload.
 */
package com.brivatro.weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.brivatro.weather.R;
import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.WeatherCallback;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.WeatherRequest;
import com.brivatro.weather.utils.Utils;
import com.brivatro.weather.weather.WeatherState;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Widget provider that cycles through saved locations and shows weather for the selected one. The
 * list of addresses is rebuilt from preferences on every broadcast, and the selected index lives
 * in WeatherState.currentPosition, which is shared static state rather than a field of this
 * instance. Only onUpdate gives the widget its whole layout (buttons, list, visibility); every other
 * change is a partial update on top of it, so the host keeps the buttons when it rebuilds the widget.
 */
public class WidgetsProvider extends AppWidgetProvider implements Response.ErrorListener,
		WeatherCallback {

	/**
	 * Rebuilt from preferences by loadAddresses on every broadcast; when the current-location
	 * setting is on, that address sits at index 0 and may be null.
	 */
	private List<Address> addresses = new ArrayList<>();
	/**
	 * Set by loadWeather for the chosen place and copied into the shared weather entity by the
	 * success and offline paths.
	 */
	private String formattedAddress;
	private Address currentAddress;
	/**
	 * Kept from onReceive because the request callbacks get no Context of their own.
	 */
	private Context context;
	int[] appWidgetIds;
	/**
	 * Several methods replace this with a new RemoteViews, so it holds whichever update was built
	 * last.
	 */
	private RemoteViews remoteViews;
	/**
	 * Set once onUpdate runs and never cleared here; while it is true, network and request
	 * failures leave the widget as it is instead of showing the offline state.
	 */
	private boolean fromUpdate;

	private PendingIntent createPendingIntent(Context context, String action) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		// Request code 0 with the action as the only difference gives one broadcast PendingIntent
		// per action, shared by every instance; the click returns to this class through onReceive.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	/**
	 * Reloads addresses before indexing; a position past the end of the freshly loaded list (a
	 * place was removed) starts over at the first place. The list must not be empty.
	 */
	private void loadWeather(Context context, int position) {
		loadAddresses(context);
		// Example: with two places, position 3 becomes index 0.
		if (position >= addresses.size()) position = 0;
		WeatherState.currentPosition = position;
		currentAddress = addresses.get(position);
		// A missing or incomplete address stops here without a request, although the new position
		// has already been stored.
		if (currentAddress == null || currentAddress.getGeometry() == null
				|| currentAddress.getGeometry().getLocation() == null) {
			return;
		}
		formattedAddress = currentAddress.getFormatted_address();
		double lng = currentAddress.getGeometry().getLocation().getLng();
		double lat = currentAddress.getGeometry().getLocation().getLat();
		if (Utils.isNetworkAvailable(context)) {
			long updatedTime = 0;
			// The cached update time is sent only when the cached entity is for this place; the
			// match is textual, so the stored coordinates must equal Double's string form, such as
			// "21.0". Any other place sends 0.
			if (WeatherState.weatherEntity != null && WeatherState.weatherEntity.getLongitude().equals(String.valueOf(lng))
					&& WeatherState.weatherEntity.getLatitude().equals(String.valueOf(lat))) {
				updatedTime = WeatherState.weatherEntity.getUpdatedTime();
			}
			// The reply arrives in onRequestSuccess or onRequestError, and both read the context
			// field.
			new WeatherRequest(RequestType.WIDGET_WEATHER, this).requestWeather(lat, lng, updatedTime);
		} else {
			Toast.makeText(context, context.getString(R.string.network), Toast.LENGTH_LONG).show();
			// Skipped once onUpdate has run for this instance.
			if (!fromUpdate) {
				showOfflineState(context);
			}
		}
	}

	private void loadAddresses(Context context) {
		addresses.clear();
		// Only one saved current-location address is read, and it goes ahead of the saved places
		// so that, when enabled, it is at index 0.
		boolean hasCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",
				context);
		Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
				new TypeToken<Address>() {
				}.getType(), context);
		if (hasCurrentLocation) {
			addresses.add(address);
		}
		// A null list of saved places adds nothing, so the list can end up empty.
		if (Preference.getAndress(context) != null) {
			addresses.addAll(Preference.getAndress(context));
		}
	}

	private void refreshWidget(Context context) {
		ComponentName componentName = new ComponentName(context, WidgetsProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Intent adapterIntent = new Intent(context, WidgetService.class);
		// This adapter intent has no widget id or data URI, unlike the per-instance ones built in
		// onUpdate.
		remoteViews.setRemoteAdapter(R.id.adapter_view_flipper, adapterIntent);
		int sizeAddresses = addresses.size();
		// Uses the list loaded by onReceive; with places, it shows the first one and fetches its
		// weather.
		if (sizeAddresses > 0) {
			loadWeather(context, 0);
			remoteViews.setViewVisibility(R.id.rl_widgets, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.rl_widgets, View.GONE);
			remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.VISIBLE);
			// Without places, it shows the current date and time, in 12-hour form with AM/PM when
			// that setting is on and 24-hour otherwise.
			String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
			if(is12HourFormat(context)){
				hour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
			}
			String day = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
			remoteViews.setTextViewText(R.id.tv_day_widgets_no_location, day);
			remoteViews.setTextViewText(R.id.tv_date_time_widgets_no_location, hour);
		}
		// loadWeather reloads the address list, so read its size again
		if (addresses.size() > 1) {
			remoteViews.setViewVisibility(R.id.iv_left, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.iv_right, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.iv_left, View.GONE);
			remoteViews.setViewVisibility(R.id.iv_right, View.GONE);
		}
		// A partial update across every instance of this provider, so the click handlers set in
		// onUpdate stay in place.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
	}

	private void reloadWeather(Context context) {
		// Re-fetches the selected place; loadWeather resets the selection to 0 if that place no
		// longer exists.
		loadWeather(context, WeatherState.currentPosition);
	}

	private void showOfflineState(Context context) {
		// Creates a blank shared entity if none exists, then keeps the place name but clears the
		// current conditions.
		if (WeatherState.weatherEntity == null) {
			WeatherState.weatherEntity = new WeatherEntity();
		}
		WeatherState.weatherEntity.setAddressFormatted(formattedAddress);
		WeatherState.weatherEntity.setCurrently(null);

		// A fresh RemoteViews carries only the icon change, so the partial update touches nothing
		// else.
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_viewpager);
		ComponentName componentName = new ComponentName(context, WidgetsProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		// Makes the host ask the flipper's adapter on every instance to reload its data.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);
		remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_refresh);
		appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
	}

	public void showNextLocation(Context context, RemoteViews remoteViews) {
		ComponentName componentName = new ComponentName(context, WidgetsProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int sizeAddresses = addresses.size();
		// Wraps forward: with three places, positions 0 and 1 advance by one and 2 returns to 0. A
		// position already past the end is left for loadWeather to reset.
		if (WeatherState.currentPosition < sizeAddresses - 1) {
			WeatherState.currentPosition++;
		} else if (WeatherState.currentPosition == sizeAddresses - 1) {
			WeatherState.currentPosition = 0;
		}
		loadWeather(context, WeatherState.currentPosition);
		// The flipper step goes to the RemoteViews passed in, not to the field, which
		// loadWeather's offline path can replace.
		remoteViews.showNext(R.id.adapter_view_flipper);

		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley failures take the same path as onRequestError.
		if (!fromUpdate) {
			showOfflineState(context);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts, including onUpdate, before
		// the custom actions below are checked.
		super.onReceive(context, intent);
		// Stored for the request callbacks, which have no Context parameter.
		this.context = context;
		// Places are loaded before the action checks because next, previous and refresh are
		// ignored when the list is empty.
		loadAddresses(context);

		// A fresh layout for partial updates; the arrow handlers step the flipper on this object.
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_viewpager);
		ComponentName componentName = new ComponentName(context, WidgetsProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Each custom action is compared on its own, and next and previous act only when at least
		// one place exists.
		if (intent.getAction().equals("tohsoft.com.widgetsexample.intent.action.ACTION_NEXT")
				&& addresses.size() > 0) {
			showNextLocation(context, remoteViews);
		}

		if (intent.getAction().equals("tohsoft.com.widgetsexample.intent.action.ACTION_PREVIEW")
				&& addresses.size() > 0) {
			showPreviousLocation(context, remoteViews);
		}

		// Swaps in the animated icon first so the user sees the refresh start before the request
		// goes out. onRequestSuccess restores the static icon. Without a place there is nothing to
		// refresh.
		if (intent.getAction().equals("tohsoft.com.widgetsexample.intent.action.ACTION_REFRESH")
				&& addresses.size() > 0) {
			remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_animation_refresh);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
			reloadWeather(context);
		}

		// Rebuilds visibility, the date text and the first place's weather without a full update.
		if (intent.getAction().equals("tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE")) {
			refreshWidget(context);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.appWidgetIds = appWidgetIds;
		fromUpdate = true;
		// Each instance gets its own layout, adapter and click templates; the list is reloaded and
		// the selection reset to the first place per instance, so N instances start N requests.
		for (int i = 0; i < appWidgetIds.length; i++) {
			loadAddresses(context);
			Intent adapterIntent = new Intent(context, WidgetService.class);
			adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Turning the intent into its own URI makes intents for different widget ids unequal,
			// since Intent equality ignores extras; without it the host would treat them as one
			// adapter.
			adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));

			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_viewpager);
			remoteViews.setRemoteAdapter(R.id.adapter_view_flipper, adapterIntent);

			// All three buttons broadcast back to this provider and are handled in onReceive.
			PendingIntent pendingNextIntent = createPendingIntent(context,
					"tohsoft.com.widgetsexample.intent.action.ACTION_NEXT");
			PendingIntent pendingPreviewIntent = createPendingIntent(context,
					"tohsoft.com.widgetsexample.intent.action.ACTION_PREVIEW");
			PendingIntent pendingRefreshIntent = createPendingIntent(context,
					"tohsoft.com.widgetsexample.intent.action.ACTION_REFRESH");

			remoteViews.setOnClickPendingIntent(R.id.iv_right, pendingNextIntent);
			remoteViews.setOnClickPendingIntent(R.id.iv_left, pendingPreviewIntent);
			remoteViews.setOnClickPendingIntent(R.id.iv_refresh, pendingRefreshIntent);

			// set pending item
			Intent itemIntent = new Intent(context, SettingActivity.class);
			// These flags open settings in a new task and clear any task that already exists.
			itemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Using the widget id as the request code keeps one PendingIntent per instance.
			PendingIntent settingIntent = PendingIntent.getActivity(context, appWidgetIds[i],
					itemIntent, 0);
			// Items in the flipper launch settings through this template.
			remoteViews.setPendingIntentTemplate(R.id.adapter_view_flipper, settingIntent);
			int sizeAddresses = addresses.size();
			if (sizeAddresses > 0) {
				WeatherState.currentPosition = 0;
				loadWeather(context, WeatherState.currentPosition);
				remoteViews.setViewVisibility(R.id.rl_widgets, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.GONE);
			} else {
				remoteViews.setViewVisibility(R.id.rl_widgets, View.GONE);
				remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.VISIBLE);
				// Honours the 12-hour setting, as refreshWidget does.
				String hour = new SimpleDateFormat(is12HourFormat(context) ? "hh:mm a" : "H:mm")
						.format(Calendar.getInstance().getTime());
				String day = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance()
						.getTime());
				remoteViews.setTextViewText(R.id.tv_day_widgets_no_location, day);
				remoteViews.setTextViewText(R.id.tv_date_time_widgets_no_location, hour);
			}
			// Unlike refreshWidget, this uses the size read before loadWeather reloads the list.
			if (sizeAddresses > 1) {
				remoteViews.setViewVisibility(R.id.iv_left, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.iv_right, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.iv_left, View.GONE);
				remoteViews.setViewVisibility(R.id.iv_right, View.GONE);
			}
			remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
			remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_refresh);
			// A full update replaces everything the host holds for this instance, and later
			// partial updates build on it.
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onRequestError(RequestType requestType, int code, String error) {
		// Responses for other request types are ignored.
		if (requestType.equals(RequestType.WIDGET_WEATHER)) {
			if (!fromUpdate) {
				showOfflineState(context);
			}
		}

	}

	@Override
	public void onRequestSuccess(RequestType requestType, String response) {
		if (requestType.equals(RequestType.WIDGET_WEATHER)) {
			// A new RemoteViews, so the partial update changes only the refresh icon.
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_viewpager);
			ComponentName componentName = new ComponentName(context, WidgetsProvider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
			WeatherEntity weatherEntity = Utils.parseWeatherEntity(response);
			// A response that fails to parse still restores the icon and reloads the adapter,
			// leaving whatever the shared entity held before.
			if (weatherEntity != null) {
				if (WeatherState.weatherEntity == null) {
					WeatherState.weatherEntity = new WeatherEntity();
				}
				// Only the update time, place name and current conditions are written; other
				// fields of the shared entity are not touched here.
				WeatherState.weatherEntity.setUpdatedTime(System.currentTimeMillis());
				WeatherState.weatherEntity.setAddressFormatted(formattedAddress);
				WeatherState.weatherEntity.setCurrently(weatherEntity.getCurrently());
			}
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);
			remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_refresh);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
		}
	}

	public boolean is12HourFormat(Context context) {
		// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
		// different stored value means 24-hour.
		return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", context));
	}

	public void showPreviousLocation(Context context, RemoteViews remoteViews) {
		ComponentName componentName = new ComponentName(context, WidgetsProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Wraps backward: with three places, position 0 goes to 2, and 2 goes to 1.
		if (WeatherState.currentPosition > 0) {
			WeatherState.currentPosition--;
		} else if (WeatherState.currentPosition == 0) {
			WeatherState.currentPosition = addresses.size() - 1;
		}
		loadWeather(context, WeatherState.currentPosition);
		// As in showNextLocation, the step goes to the RemoteViews passed in.
		remoteViews.showPrevious(R.id.adapter_view_flipper);
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
	}
}
