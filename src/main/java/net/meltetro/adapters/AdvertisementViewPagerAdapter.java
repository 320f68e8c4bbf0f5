/*
 * Supplies the two fragments of the create-advertisement pager, building a fragment only when the
 * pager asks for that page.
 */
package net.meltetro.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.meltetro.fragment.AdvertisementSellFragment;
import net.meltetro.fragment.AdvertisementBuyFragment;


/**
 * Create-advertisement pages: sell (0) and buy (1). The host tells it which page is showing through setCurrentTab.
 */
public class AdvertisementViewPagerAdapter extends FragmentPagerAdapter {

    private String tag = getClass().getSimpleName();

    private Activity activity;
    private int currentTab = 0;

    public AdvertisementViewPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when the FragmentManager does not already hold a
        // fragment for the position, so each page is normally created once and kept.
        switch (position) {
            case 0:
                return new AdvertisementSellFragment();
            case 1:
                return new AdvertisementBuyFragment();
            default:
                // Not reached while getCount is 2, since the pager asks only for positions 0 and
                // 1.
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }
}
