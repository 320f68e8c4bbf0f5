package net.meltetro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import net.meltetro.R;
import net.meltetro.fragment.OrderListingCancelledFragment;
import net.meltetro.fragment.OrderListingCompletedFragment;
import net.meltetro.fragment.OrderListingFragment;
import net.meltetro.model.Advertisement;
import net.meltetro.util.MarketplaceUtil;

/**
 * Orders of one advertisement (or of all of them when adsId is empty): in progress, completed and
 * cancelled pages. The pages read type, adsId, selectedAds and the loading dialog from here.
 */
public class ManageOrdersActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    public String type = "";
    public String adsId = "";
    public Advertisement selectedAds = new Advertisement();
    public Dialog loadingDialog;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_orders);

        initLocalVariables();
        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
        initViewListener();
    }

    private void initLocalVariables() {
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);
    }

    private void readIntent(Intent intent) {
        if (intent.getStringExtra("adsId") != null) {
            adsId = intent.getStringExtra("adsId");
        }
        if (intent.getStringExtra("type") != null) {
            type = intent.getStringExtra("type");
        }
        if (intent.getSerializableExtra("selectedAds") != null) {
            selectedAds = (Advertisement) intent.getSerializableExtra("selectedAds");
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.manageOrdersToolbar);
        tabLayout = findViewById(R.id.manageOrdersTabLayout);
        viewPager = findViewById(R.id.manageOrdersViewPager);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.manage_orders_tab_in_progress));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.manage_orders_tab_completed));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.manage_orders_tab_cancelled));

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return new OrderListingCompletedFragment();
                    case 2:
                        return new OrderListingCancelledFragment();
                    default:
                        return new OrderListingFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.manage_orders_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
