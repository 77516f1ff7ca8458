/*
 * Pages one HomeWeatherFragment per saved address in a ViewPager. With two or more addresses it
 * adds a wrap page at each end: position 0 mirrors the last address and position count+1 mirrors
 * the first, so the real addresses sit at positions 1 to count. Fragments are cached in a
 * SparseArray keyed by pager position. getRealPosition, prepareFragment and setFragmentData all
 * map a pager position back to an address index the same way. saveState returns null, so the base
 * adapter keeps no saved state of its own.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.brivatro.weather.forecast.channel.fragments.HomeWeatherFragment;
import com.brivatro.weather.models.Location.Address;

import java.util.ArrayList;

public class LocationPagerAdapter extends FragmentStatePagerAdapter
{
    private ArrayList<Address> addresses = new ArrayList<>();

    private boolean looping = true;

    /**
     * Keys are pager positions, not address indices; a null value means that page's fragment is
     * not created yet.
     */
    SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> addresses)
    {
        super(fm);
        this.addresses = addresses;
        if (this.addresses == null)
        {
            this.addresses = new ArrayList<>();
        }
        populateFragments();
    }

    private void populateFragments()
    {
        fragments.clear();
        int size = addresses.size();
        // Pre-fills one key per page, so the cache has the same size as getCount.
        if (size > 1)
        {
            size += 2;
        }
        for (int i = 0; i < size; i++)
        {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        int pos = getRealPosition(position);
        if (fragments.get(position) == null)
        {
            // The second argument is false only at pager position 1.
            fragments.put(position, HomeWeatherFragment.newInstance(addresses.get(pos),
                    position != 1, pos));
        }

        return fragments.get(position);
    }

    /**
     * With three addresses there are five pages: 0 maps to 2, 1 to 0, 3 to 2 and 4 to 0. With one
     * address, position 0 maps to index 0.
     */
    public int getRealPosition(int position)
    {
        int count = addresses.size();
        if (position == 0)
        {
            position = count - 1;
        }
        else if (position == count + 1)
        {
            position = 0;
        }
        else
        {
            position = position - 1;
        }
        return position;
    }

    @Override
    public int getCount()
    {
        int count = addresses.size();
        if (count > 1)
        {
            count += 2;
        }
        return count;
    }

    @Override
    public Parcelable saveState()
    {
        return null;
    }

    /**
     * Only real pages are reloaded and shown ads; the two wrap pages are left as they are. With a
     * single address, page 0 is its real page.
     */
    public void prepareFragment(int position)
    {
        int page = 0;
        int count = addresses.size();
        boolean reload = false;
        if (position == 0)
        {
            page = count - 1;
            reload = count == 1;
        }
        else if (position == count + 1)
        {
            page = 0;
            reload = false;
        }
        else
        {
            page = position - 1;
            reload = true;
        }
        if (fragments.get(position) != null && reload)
        {
            HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(position);
            fragment.updateAddress(addresses.get(page), page == 0);
            fragment.showNativeAds();
        }
    }

    /**
     * Applies the same mapping as prepareFragment, but it updates the wrap pages too and shows no
     * ads.
     */
    public void setFragmentData(int position)
    {
        int page = 0;
        int count = addresses.size();
        if (position == 0)
        {
            page = count - 1;
        }
        else if (position == count + 1)
        {
            page = 0;
        }
        else
        {
            page = position - 1;
        }

        if (fragments.get(position) != null)
        {
            ((HomeWeatherFragment) fragments.get(position)).updateAddress(
                    addresses.get(page), page == 0);
        }
    }

    /**
     * Unlike getCount, this excludes the two wrap pages.
     */
    public int getRealCount()
    {
        if (addresses == null) return 0;
        return addresses.size();
    }

    public void refreshFragment(int position)
    {
        int count = addresses.size();
        // Wrap pages are excluded, so ads are not shown on them; a single address has none.
        boolean reload = !((position == 0 && count > 1) || position == count + 1);
        if (fragments.get(position) != null && reload)
        {
            ((HomeWeatherFragment) fragments.get(position)).showNativeAds();
        }
    }
}
