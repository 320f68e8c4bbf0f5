/*
 * Supplies the four advertisement-listing fragments of the manage pager, one per tab, building
 * each one when the pager first needs that page.
 */
package net.meltetro.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.meltetro.fragment.AdvertisementListingAllFragment;
import net.meltetro.fragment.AdvertisementListingActiveFragment;
import net.meltetro.fragment.AdvertisementListingInactiveFragment;
import net.meltetro.fragment.AdvertisementListingExpiredFragment;


/**
 * Manage-advertisement pages: all, active, inactive and expired, in the tab order. The host tells it which page is showing through setCurrentTab.
 */
public class ManageAdvertisementViewPagerAdapter extends FragmentPagerAdapter {

    private String tag = getClass().getSimpleName();

    private Activity activity;
    private int currentTab = 0;

    /**
     * Takes the Activity first and the FragmentManager second, the reverse of the
     * create-advertisement adapter's constructor.
     */
    public ManageAdvertisementViewPagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions must match the tab order. A new tab needs a new case here and a higher
        // getCount, or the extra page gets null.
        switch (position) {
            case 0:
                return new AdvertisementListingAllFragment();
            case 1:
                return new AdvertisementListingActiveFragment();
            case 2:
                return new AdvertisementListingInactiveFragment();
            case 3:
                return new AdvertisementListingExpiredFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Pages 0 to 3, matching the four cases in getItem.
        return 4;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }
}
