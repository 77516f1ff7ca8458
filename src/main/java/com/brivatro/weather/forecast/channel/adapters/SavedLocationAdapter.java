/*
 * Lists saved addresses in a RecyclerView in one of two modes. In normal mode each row shows a
 * delete icon, and a tap on the row goes to the ForecastItemListener. In selection mode the icons
 * are hidden, and a tap toggles the row's formatted address in selectedAddresses, which is
 * highlighted. Deletion goes through a confirmation dialog: in selection mode each selected
 * address is removed from Preference by its text; otherwise the single row is removed from the
 * list and from Preference by index. Either path then calls the DataChangeListener.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;

import java.util.ArrayList;
import java.util.List;

public class SavedLocationAdapter extends RecyclerView.Adapter<SavedLocationAdapter.SavedLocationViewHolder>
{
    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();

    private ForecastItemListener itemListener;

    private boolean selectionMode = false;
    /**
     * Selection is keyed by formatted address text, so two saved addresses with equal text are
     * selected and highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    private DataChangeListener dataChangeListener;

    public SavedLocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode,
                                ForecastItemListener itemListener, DataChangeListener dataChangeListener)
    {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.itemListener = itemListener;
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * Returns the live list, so changes made by the caller affect this adapter directly.
     */
    public List<String> getSelected()
    {
        return selectedAddresses;
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so highlights update only on the
     * next bind.
     */
    public void setSelected(List<String> items)
    {
        selectedAddresses = items;
    }

    public void setSelectionMode(boolean selectionMode)
    {
        this.selectionMode = selectionMode;
        // Any mode switch, even to the same mode, clears the selection and rebinds every row.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty()
    {
        return selectedAddresses.isEmpty();
    }

    @Override
    public SavedLocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_location,
                viewGroup, false);
        return new SavedLocationViewHolder(view);
    }

    public static class SavedLocationViewHolder extends RecyclerView.ViewHolder
    {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public SavedLocationViewHolder(View v)
        {
            super(v);
            addressText = v.findViewById(R.id.tvInfoLocation);
            deleteIcon = v.findViewById(R.id.ivDelete);
            container = v.findViewById(R.id.ll_my_location);
        }
    }

    @Override
    public void onBindViewHolder(final SavedLocationViewHolder viewHolder, final int position)
    {
        // The background is reset first because a recycled holder may still carry the highlight
        // from another row.
        viewHolder.container.setBackgroundColor(Color.TRANSPARENT);
        if (selectionMode)
        {
            viewHolder.deleteIcon.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address()))
            {
                viewHolder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        }
        else
        {
            viewHolder.deleteIcon.setVisibility(View.VISIBLE);
        }
        viewHolder.addressText.setText(addresses.get(position).getFormatted_address());
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmDelete(position);
            }
        });
        viewHolder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectionMode)
                {
                    toggleSelection(addresses.get(position).getFormatted_address());
                }
                else
                {
                    itemListener.onDayItemClick(v, position, false);
                }
            }
        });
    }

    /**
     * Lookup and removal use String equality, and the whole list is rebound so the highlight
     * follows.
     */
    private void toggleSelection(String address)
    {
        if (selectedAddresses.contains(address))
        {
            selectedAddresses.remove(address);
        }
        else
        {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    public void confirmDelete(final int position)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.dialog_delete_address);
        dialog.setMessage(R.string.dialog_msg_delete_address);

        dialog.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The mode at confirmation time picks the path, so in selection mode the position
                // passed in is ignored.
                if (selectionMode)
                {
                    deleteSelected();
                }
                else
                {
                    deleteAt(position);
                }
            }
        });
        dialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        dialog.show();
    }

    private void deleteSelected()
    {
        // Only Preference is updated here. The adapter's own addresses list is left as it is, and
        // onDataChanged is signalled after the selection is cleared.
        for (int i = 0; i < selectedAddresses.size(); i++)
        {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        dataChangeListener.onDataChanged();
    }

    private void deleteAt(int position)
    {
        // The in-memory list and Preference are both changed at the same index, so the two must
        // stay in the same order.
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        // Rebinding from position onward refreshes the positions captured by the click listeners:
        // deleting index 1 of four rows leaves three, and rebinding starts at index 1.
        notifyItemRangeChanged(position, addresses.size());

        dataChangeListener.onDataChanged();
    }

    @Override
    public int getItemCount()
    {
        return addresses.size();
    }

    public interface DataChangeListener
    {
        void onDataChanged();
    }
}
