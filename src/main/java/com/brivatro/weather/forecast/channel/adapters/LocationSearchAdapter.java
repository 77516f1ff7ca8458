/*
 * Backs a list of address search results, one row per Address showing its formatted address. Rows
 * use the view-holder pattern through the view tag. A tap on a row's container is forwarded to the
 * ForecastItemListener as onDayItemClick with the row position.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;

import java.util.ArrayList;

public class LocationSearchAdapter extends BaseAdapter
{
    private Context context;
    private ForecastItemListener listener;
    private ArrayList<Address> addresses;

    public LocationSearchAdapter(Context context, ArrayList<Address> addresses,
                                 ForecastItemListener listener)
    {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return addresses.size();
    }

    @Override
    public Object getItem(int position)
    {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is simply its position, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LocationSearchViewHolder viewHolder;
        View view = convertView;
        // A new row is inflated only when no recycled view is supplied. The holder is stored in
        // the view's tag so later binds skip the findViewById lookups.
        if (convertView == null)
        {
            viewHolder = new LocationSearchViewHolder();
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_search_location, null);
            viewHolder.locationText = view.findViewById(R.id.tv_info_location_search);
            viewHolder.container = view.findViewById(R.id.ll_item_search);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (LocationSearchViewHolder) convertView.getTag();
        }

        final Address address = addresses.get(position);
        viewHolder.locationText.setText(address.getFormatted_address());
        // The click listener is replaced on every bind so it carries the current position.
        // listener is not null-checked here, so it must be set.
        viewHolder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onDayItemClick(v, position, false);
            }
        });
        return view;
    }

    public class LocationSearchViewHolder
    {
        TextView locationText;
        LinearLayout container;
    }
}
