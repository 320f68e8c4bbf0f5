package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.ScanCodeCustomQRFragment;
import net.meltetro.fragment.ScanCodeMyQRFragment;
import net.meltetro.fragment.ScanCodeScannerFragment;

/**
 * Scan-code screen: my QR, the scanner and the custom receive QR as three pages. The scanner is
 * page 1, the page WalletUtils.promptWalletBlocking opens for "scan now". On the receive page the
 * toolbar offers a new custom QR, the list of them and a receive QR for an amount.
 */
public class ScanCodeScannerActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private static final int SCANNER = 1;
    private static final int RECEIVE = 2;

    private XunApplication application;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    public ViewPager scan_code_scanner_view_pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_scanner);

        application = (XunApplication) getApplication();

        initUiVariables();
        setupToolbar();
        initViewListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.scanCodeScannerToolbar);
        tabLayout = findViewById(R.id.scanCodeScannerTabLayout);
        scan_code_scanner_view_pager = findViewById(R.id.scanCodeScannerViewPager);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.qr_my_qr));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.scan_code_scanner_tab_scan));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.scan_code_scanner_tab_receive));

        scan_code_scanner_view_pager.setOffscreenPageLimit(2);
        scan_code_scanner_view_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return ScanCodeMyQRFragment.newInstance();
                    case SCANNER:
                        return new ScanCodeScannerFragment();
                    default:
                        return ScanCodeCustomQRFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        scan_code_scanner_view_pager.setCurrentItem(SCANNER);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.qr_code_scanner_action_bar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void initViewListener() {
        scan_code_scanner_view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(scan_code_scanner_view_pager));
        tabLayout.getTabAt(SCANNER).select();
        scan_code_scanner_view_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_code_scanner_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.scanCodeScannerMenuReceive, scan_code_scanner_view_pager.getCurrentItem() == RECEIVE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.scanCodeScannerMenuCreateQr:
                findCustomQRFragment().goToCreateQr();
                return true;
            case R.id.scanCodeScannerMenuQrList:
                findCustomQRFragment().goToAddressListing();
                return true;
            case R.id.scanCodeScannerMenuAmount:
                startActivity(new Intent(this, ScanCodeReceiveActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private ScanCodeCustomQRFragment findCustomQRFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanCodeCustomQRFragment) {
                return (ScanCodeCustomQRFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
