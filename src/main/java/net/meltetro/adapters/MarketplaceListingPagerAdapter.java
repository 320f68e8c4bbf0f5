/*
 * Supplies a view pager with two pages, a new buy-listing fragment at position 0 and a new
 * sell-listing fragment at position 1. It also keeps the host activity and the tab index the host
 * last reported.
 */
package net.meltetro.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.meltetro.fragment.MarketplaceBuyListingFragment;
import net.meltetro.fragment.MarketplaceSellListingFragment;


/**
 * Marketplace listing pages: buy (0) and sell (1). The host tells it which page is showing through setCurrentTab.
 */
public class MarketplaceListingPagerAdapter extends FragmentPagerAdapter {

    private String tag = getClass().getSimpleName();

    private FragmentActivity activity;
    private int currentTab = 0;

    public MarketplaceListingPagerAdapter(FragmentManager fm, FragmentActivity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new MarketplaceBuyListingFragment();
            case 1:
                return new MarketplaceSellListingFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The pager only asks for positions below this count, so getItem is called with 0 or 1.
        return 2;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }
}
