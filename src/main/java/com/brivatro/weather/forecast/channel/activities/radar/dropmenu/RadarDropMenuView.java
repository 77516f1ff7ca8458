/*
 * Overlay menu listing the radar types given by RadarTypeHelper, in its order. A tap saves the
 * chosen type's key and then passes the type to the listener. Its close icon closes nothing itself
 * but clicks the radar screen's close button found through the root view.
 */
package com.brivatro.weather.forecast.channel.activities.radar.dropmenu;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.activities.radar.RadarTypeListener;
import com.brivatro.weather.forecast.channel.models.radar.RadarType;
import com.brivatro.weather.forecast.channel.utils.radar.RadarTypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar screen's overlay menu: picking a type saves it (read back by
 * PreferenceHelper.getRadarType) and hands it to the listener; the close icon closes the menu
 * through the screen's own close button (iv_close_radar).
 */
public class RadarDropMenuView extends FrameLayout {

    public RadarDropMenuView(Context context, final RadarTypeListener listener) {
        super(context);
        inflate(context, R.layout.view_radar_drop_menu, this);
        // Final because the item listener captures it to map a row back to its type.
        final List<RadarType> types = RadarTypeHelper.getRadarTypes(context);
        List<CharSequence> titles = new ArrayList<>();
        for (RadarType type : types) {
            titles.add(type.title);
        }
        ListView list = findViewById(R.id.lv_radar_types);
        // Titles are built in the types' order, so a row's position is also its index in types.
        list.setAdapter(new ArrayAdapter<>(context, R.layout.item_radar_type, R.id.tv_radar_type, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            RadarType type = types.get(position);
            // Saved before the listener runs, so whatever the listener reads through
            // PreferenceHelper.getRadarType already sees the new type.
            RadarTypeHelper.saveRadarType(getContext(), type.type);
            listener.onRadarTypeSelected(type);
        });
        findViewById(R.id.iv_close_drop_menu).setOnClickListener(v -> {
            // Looked up from the root view because the button belongs to the radar screen's
            // layout, not this menu; if it is absent the tap does nothing.
            View close = getRootView().findViewById(R.id.iv_close_radar);
            if (close != null) {
                close.performClick();
            }
        });
    }
}
