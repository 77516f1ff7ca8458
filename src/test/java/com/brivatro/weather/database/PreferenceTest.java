/*
 * Checks the stored list of places kept by Preference: null before anything is saved, insertion
 * order with duplicates kept, removal by index, and removal by name of every matching entry.
 */
package com.brivatro.weather.database;

import android.content.Context;

import com.brivatro.weather.models.Location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    /**
     * Joins the formatted addresses, each followed by ';' (e.g. "Oslo;Lima;"), so order and
     * duplicates show in one string.
     */
    private static String names(Context context) {
        StringBuilder names = new StringBuilder();
        for (Address address : Preference.getAndress(context)) {
            names.append(address.getFormatted_address()).append(';');
        }
        return names.toString();
    }

    @Test
    public void addRemoveAndRemoveByNameKeepTheStoredList() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing stored yet gives null, not an empty list.
        assertNull(Preference.getAndress(context));
        for (String name : new String[]{"Oslo", "Lima", "Oslo", "Pune"}) {
            Preference.addDataBase(context, new Address(name, false));
        }
        assertEquals("Oslo;Lima;Oslo;Pune;", names(context));
        // Index 1 is the first Lima. Removing "Oslo" by name then drops both Oslo entries, leaving
        // only Pune.
        Preference.removeDataBase(context, 1);
        assertEquals("Oslo;Oslo;Pune;", names(context));
        Preference.removeAddressInDB(context, "Oslo");
        assertEquals("Pune;", names(context));
    }
}
