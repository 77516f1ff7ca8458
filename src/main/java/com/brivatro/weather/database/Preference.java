/*
 * Keeps the user's saved places as one JSON array of Address objects under WEATHER_LIST in a
 * private SharedPreferences file. Every change reads the whole list through getAndress, edits that
 * copy and writes the whole list back with saveDataBase. Callers therefore index by the order of
 * the stored array. An empty store reads as null rather than as an empty list.
 */
package com.brivatro.weather.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.brivatro.weather.models.Location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class luu trữ danh sách các vị trí
 */
public class Preference {
    /**
     * Name of the private preferences file that holds the list; WEATHER_LIST is the single key
     * inside it.
     */
    public static final String PREFS_NAME = "com.dailyforecast.weather.WEATHER_APP";
    public static final String WEATHER_LIST = "WEATHER_LIST";

    /**
     * Lưu dữ liệu
     */
    public static void saveDataBase(Context context, List<Address> favorites) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);
        editor.putString(WEATHER_LIST, jsonFavorites);

        // commit writes synchronously, so the next getAndress sees the new list.
        editor.commit();
    }

    /**
     * Thêm mới một phần tử vào danh sach
     */
    public static void addDataBase(Context context, Address address) {
        List<Address> favorites = getAndress(context);
        if (favorites == null) {
            // Nothing is stored yet, so a new list is started. Duplicates are not checked, so the
            // same place can be added twice.
            favorites = new ArrayList<>();
        }
        favorites.add(address);
        saveDataBase(context, favorites);
    }

    /**
     * Xóa phần tử
     */
    public static void removeDataBase(Context context, int position) {
        List<Address> favorites = getAndress(context);
        if (favorites != null) {
            // position indexes the stored order. A position outside it throws
            // IndexOutOfBoundsException, and nothing is saved.
            favorites.remove(position);
            saveDataBase(context, favorites);

        }
    }

    /**
     * Removes every saved place with this address.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        List<Address> favorites = getAndress(context);
        if (favorites != null) {
            // Walks from the end so that a removal does not shift entries not yet visited. With
            // [A, B, A] and A's address, index 2 goes and then index 0, leaving [B].
            for (int i = favorites.size() - 1; i >= 0; i--) {
                if (formattedAddress.equals(favorites.get(i).getFormatted_address())) {
                    favorites.remove(i);
                }
            }
            // Saves even when nothing matched.
            saveDataBase(context, favorites);
        }
    }

    /**
     * Lấy dữ liệu
     */
    public static ArrayList<Address> getAndress(Context context) {
        SharedPreferences settings;
        ArrayList<Address> favorites = null;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings.contains(WEATHER_LIST)) {
            String jsonFavorites = settings.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] favoriteItems = gson.fromJson(jsonFavorites, Address[].class);

            // Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can add
            // to and remove from.
            List<Address> favoriteList = Arrays.asList(favoriteItems);
            favorites = new ArrayList<Address>(favoriteList);
        }

        return favorites;
    }
}
