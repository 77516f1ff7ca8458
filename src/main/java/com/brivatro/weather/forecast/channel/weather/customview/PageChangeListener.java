package com.brivatro.weather.forecast.channel.weather.customview;

import android.support.v4.view.ViewPager;

import com.brivatro.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.brivatro.weather.forecast.channel.custom.CustomViewPager;
import com.brivatro.weather.models.Location.Address;

import java.util.ArrayList;

/**
 * Loads the page that becomes selected and keeps the home pager looping: with N >= 2 places the
 * adapter adds a copy of the last place at page 0 and of the first at page N + 1, and once
 * scrolling settles on one of those copies the pager jumps, without animation, to the real page
 * (0 -> N, N + 1 -> 1).
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final CustomViewPager pager;
    private final LocationPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public PageChangeListener(CustomViewPager pager, LocationPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        adapter.prepareFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = addresses.size();
        if (state != ViewPager.SCROLL_STATE_IDLE || count < 2) {
            return;
        }
        int position = pager.getCurrentItem();
        if (position == 0) {
            pager.setCurrentItem(count, false);
        } else if (position == count + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
