/*
 * Lists the signed-in user's advertisements in four tabs (all, active, inactive, expired) shown by
 * a ViewPager, with an options menu that filters by advertisement type. onCreate binds the views
 * and encodes the user's JID once. It then builds the toolbar and adds the tabs before wiring the
 * adapter and the two listeners that keep tab and page in step. The filter fields type, status,
 * lastId, pageSize and orderBy are shared by the tab listener and the menu handler, and both pass
 * them to MarketplaceUtil.callXunAPIGetUserAdsListing along with loadingDialog.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ManageAdvertisementViewPagerAdapter;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

public class ManageAdvertisementActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private ManageAdvertisementViewPagerAdapter manageAdvertisementViewPager;
    private Toolbar manageAdvertToolbar;
    private TabLayout tabLayoutManageAds;
    /**
     * Created once in onCreate and handed to every listing request made from this screen.
     */
    public Dialog loadingDialog;
    private XunApplication application;
    private String tag = getClass().getSimpleName();

    private String encodeStreamJID = "";
    /**
     * These constants serve both as tab positions and as ViewPager page indices, so the tab order
     * built in initTabLayout must match them.
     */
    private static final int ALL = 0;
    private static final int ACTIVE = 1;
    private static final int INACTIVE = 2;
    private static final int EXPIRED = 3;

    /**
     * An empty string means all types; the options menu sets it to "buy" or "sell", and the value
     * persists across tab changes.
     */
    public String type = "";
    /**
     * Holds "", "active", "inactive" or "expired", matching the selected tab or page.
     */
    private String status = "";
    /**
     * Reset to "" by each menu choice; tab selection passes its current value unchanged.
     */
    private String lastId = "";
    private String pageSize = "30";
    private String orderBy = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_advertisement);

        application = (XunApplication) getApplication();
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);

        // initLocalVariable needs application, assigned above. initTabLayout must run before
        // setupViewPagerAdapter, because the page listener selects tabs by index.
        initUiVariable();
        initLocalVariable();
        initToolbar();
        initTabLayout();
        setupViewPagerAdapter();
    }

    private void initUiVariable() {
        viewPager = findViewById(R.id.manageAdvertisementViewPager);
        manageAdvertToolbar = findViewById(R.id.manage_advertisement_toolbar);
        tabLayoutManageAds = findViewById(R.id.manage_advertisement_tablayout);
    }

    private void initLocalVariable() {
        // Computed once from the username and reused for every listing request.
        encodeStreamJID = General.getEncodeStreamJID(this, application.getUsername());
    }

    private void initViewPager() {
        manageAdvertisementViewPager = new ManageAdvertisementViewPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(manageAdvertisementViewPager);
        viewPager.setCurrentItem(ALL);
    }

    private void initToolbar() {
        manageAdvertToolbar.setTitle(R.string.marketplace_manage_all_advertisement);
        setSupportActionBar(manageAdvertToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Closes this screen instead of navigating to a declared parent.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initTabLayout() {
        tabLayoutManageAds.addTab(tabLayoutManageAds.newTab().setText(R.string.marketplace_manage_all));
        tabLayoutManageAds.addTab(tabLayoutManageAds.newTab().setText(R.string.marketplace_manage_active));
        tabLayoutManageAds.addTab(tabLayoutManageAds.newTab().setText(R.string.marketplace_manage_inactive));
        tabLayoutManageAds.addTab(tabLayoutManageAds.newTab().setText(R.string.marketplace_manage_expired));
    }

    private void setupViewPagerAdapter() {
        manageAdvertisementViewPager = new ManageAdvertisementViewPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(manageAdvertisementViewPager);
        // The page is set before the listeners are attached, so this initial selection triggers no
        // listing request.
        viewPager.setCurrentItem(ALL);

        tabLayoutManageAds.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position maps one to one to a page and a status; for example, tab 2 shows
                // page 2 with status "inactive". The type stays as last chosen from the menu.
                switch (tab.getPosition()) {
                    case ALL:
                        viewPager.setCurrentItem(ALL);
                        status = "";
                        break;

                    case ACTIVE:
                        viewPager.setCurrentItem(ACTIVE);
                        status = "active";
                        break;

                    case INACTIVE:
                        viewPager.setCurrentItem(INACTIVE);
                        status = "inactive";
                        break;

                    case EXPIRED:
                        viewPager.setCurrentItem(EXPIRED);
                        status = "expired";
                        break;

                }
                // Runs after the switch, so each tab selection reloads the listing with the
                // current type and the new status.
                MarketplaceUtil.callXunAPIGetUserAdsListing(ManageAdvertisementActivity.this, encodeStreamJID, type, status, lastId, pageSize, orderBy, loadingDialog);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Swiping pages selects the matching tab, whose listener then sets status and
                // requests the listing. The adapter is also told which tab is current.
                tabLayoutManageAds.getTabAt(position).select();
                manageAdvertisementViewPager.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_manage_advertisement_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Status is re-derived from the visible page because the menu can be used on any page; any
        // index other than 0 to 2 counts as expired.
        if (viewPager.getCurrentItem() == ALL) {
            status = "";
        } else if (viewPager.getCurrentItem() == ACTIVE) {
            status = "active";
        } else if (viewPager.getCurrentItem() == INACTIVE) {
            status = "inactive";
        } else {
            status = "expired";
        }

        // Each filter choice clears lastId so the listing starts from the beginning, retitles the
        // toolbar, and requests the listing with the chosen type.
        switch (item.getItemId()) {
            case R.id.miAllAdverts:
                type = "";
                lastId = "";
                manageAdvertToolbar.setTitle(R.string.menu_mp_manage_orders_title_all_ads);
                MarketplaceUtil.callXunAPIGetUserAdsListing(this, encodeStreamJID, type, status, lastId, pageSize, orderBy, loadingDialog);
                return true;

            case R.id.miBuyAdverts:
                type = "buy";
                lastId = "";
                manageAdvertToolbar.setTitle(R.string.menu_mp_manage_orders_title_buy_ads);
                MarketplaceUtil.callXunAPIGetUserAdsListing(this, encodeStreamJID, type, status, lastId, pageSize, orderBy, loadingDialog);
                return true;

            case R.id.miSellAdverts:
                type = "sell";
                lastId = "";
                manageAdvertToolbar.setTitle(R.string.menu_mp_manage_orders_title_sell_ads);
                MarketplaceUtil.callXunAPIGetUserAdsListing(this, encodeStreamJID, type, status, lastId, pageSize, orderBy, loadingDialog);
                return true;
        }
        // Items other than the three filters go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
