/*
 * Hosts a two-tab pager for creating sell or buy advertisements and closes itself when told to
 * redirect to the order listing. onCreate builds the tab layout and pager before setupListener,
 * which wires both, and then registers a local broadcast receiver that onDestroy unregisters. Tab
 * selection drives the pager and page swipes drive the tab strip, so both show the same index.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.AdvertisementViewPagerAdapter;

public class CreateAdvertisementActivity extends AppCompatActivity {
    /**
     * Index of the sell tab and page; the pager opens on it.
     */
    private static final int SELL_ADVERTISEMENT = 0;

    private XunApplication application;

    private Toolbar advertToolbar;
    private TabLayout advertTabLayout;
    private AdvertisementViewPagerAdapter advertisementViewPagerAdapter;
    private ViewPager viewPager;
    private TextView tabChatTitle;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        setContentView(R.layout.activity_create_advertisement);

        // Tab layout and pager must exist before setupListener attaches listeners to both.
        initTabLayout();
        initViewPager();
        setupListener();
        initToolbar();
        setupBroadcastReceiver();
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "marketplaceAdvertisementOrderMessageAction":
                        String redirect = intent.getStringExtra("redirect");
                        // Compared case-insensitively, so "OrderListing" also closes the screen;
                        // any other redirect keeps it open.
                        if (redirect.toLowerCase().equals("orderlisting")){
                            finish();
                        }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("marketplaceAdvertisementOrderMessageAction");
        // Registered with the local manager, so only broadcasts sent inside this app arrive.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration made in onCreate.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void initToolbar() {
        advertToolbar = findViewById(R.id.advertisement_toolbar);
        advertToolbar.setTitle(R.string.marketplace_create_advertisement);
        setSupportActionBar(advertToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initTabLayout() {
        advertTabLayout = findViewById(R.id.advertisement_tablayout);

        // Tab 0 is sell and tab 1 is buy, matching the pager indices the listeners map to.
        advertTabLayout.addTab(advertTabLayout.newTab().setText(R.string.marketplace_sell_advertisement));
        advertTabLayout.addTab(advertTabLayout.newTab().setText(R.string.marketplace_buy_advertisement));

        tabChatTitle = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_custom_badge_tab, null).findViewById(R.id.tab_title);
        tabChatTitle.setText(advertTabLayout.getTabAt(0).getText());
        // Selected before setupListener runs, so this selection triggers no page change.
        advertTabLayout.getTabAt(0).select();
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.advertisementViewPager);
        advertisementViewPagerAdapter = new AdvertisementViewPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(advertisementViewPagerAdapter);
        viewPager.setCurrentItem(SELL_ADVERTISEMENT);
    }

    private void setupListener() {
        advertTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is used directly as the page index; positions other than 0 or 1
                // are ignored.
                switch (tab.getPosition()) {
                    case 0:
                        viewPager.setCurrentItem(tab.getPosition());
                        break;

                    case 1:
                        viewPager.setCurrentItem(tab.getPosition());
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip following swipes and tells the adapter which tab is now
                // current.
                advertTabLayout.getTabAt(position).select();
                advertisementViewPagerAdapter.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes the activity rather than returning through the back stack.
        finish();
        return true;
    }
}
