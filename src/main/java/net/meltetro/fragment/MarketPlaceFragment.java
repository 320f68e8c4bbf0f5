/*
 * Hosts the marketplace screen: a two-tab buy/sell pager plus a floating button that offers to
 * manage or create an advertisement. On attach it asks MarketplaceUtil for the currency lists, and
 * the local broadcast receiver set up in onCreate stores the "currencyListingAPIResult" reply in
 * shared XunApplication fields, picking a default accepted currency if none is stored. The tabs,
 * pager and scan button are built only once the wallet in XunApplication has an address, a key,
 * verification and a key backup. This first happens when the fragment becomes visible or init() is
 * called. Each time the fragment becomes visible, the upline check switches between the listings
 * and a force-scan layout.
 */
package net.meltetro.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ManageAdvertisementActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.ScanCodeScannerActivity;
import net.meltetro.adapters.MarketplaceListingPagerAdapter;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.util.MarketplaceUtil;

public class MarketPlaceFragment extends Fragment implements View.OnClickListener {

    private XunApplication application;
    private String tag = this.getClass().getSimpleName();
    private Navigation2Activity parentActivity;
    private Context context;

    /**
     * Inflated once and reused by later onCreateView calls, so the views found by the build steps
     * stay the ones on screen.
     */
    private View listingView;

    private TabLayout listingTabLayout;
    private ViewPager viewPager;
    private TextView tabChatTitle;

    private View xchangeforcescanupline, btnForceScan;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    private Dialog loadingDialog;
    /**
     * Stays true until initialiseMarketplaceFragmentView passes its wallet checks, so visibility
     * changes keep retrying the build until the wallet is ready and stop after that.
     */
    private boolean isFirstTime = true;

    private MarketplaceListingPagerAdapter marketplaceListingPagerAdapter;
    private FloatingActionButton newAdvertisementButton;

    /**
     * Casts the host to Navigation2Activity, which throws ClassCastException under any other
     * activity, and registers the currency-list receiver, which stays registered until onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) getActivity().getApplication();
        parentActivity = (Navigation2Activity) getActivity();
        context = getActivity();
        loadingDialog = MarketplaceUtil.setupLoadingDialog(getActivity());
        setupBroadcastReceiver();
    }

    /**
     * Starts the currency-list request on every attach, passing loadingDialog to the utility; the
     * lists this fragment uses are stored only when the receiver gets a currencyListingAPIResult
     * broadcast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(tag, "onAttach: called");
        MarketplaceUtil.callGetMarketplaceCurrencyList(context, loadingDialog);


    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume: ");

        super.onResume();
    }

    /**
     * Unregisters and nulls the receiver so it stops writing into XunApplication once the fragment
     * is gone; the null also lets setupBroadcastReceiver register a fresh one if it runs again on
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (localBroadcastManager != null && broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        // Goes through this class's override with false, which only logs and forwards to super, so
        // the fragment starts out not visible until its host sets the hint to true.
        setUserVisibleHint(false);
        if (listingView == null) {
            listingView = inflater.inflate(R.layout.fragment_marketplace_listing_pager, container, false);
        }
        return listingView;
    }

    /**
     * Runs when the host changes which page the user sees. On becoming visible it builds the
     * listing UI if that hasn't succeeded yet, then reruns the upline check every time; becoming
     * hidden only forwards to super.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(tag, "setUserVisibleHint: called");
        if (isVisibleToUser) {


            if (isFirstTime) {
                Log.d(tag, "marketplace fragment isvisibletouser");
                // we check that the fragment is becoming visible
                initialiseMarketplaceFragmentView();
            }
            xchangeForceScanChecking();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Lets the host build the listing UI directly; unlike the visibility path it doesn't check
     * isFirstTime, so each call that passes the wallet checks rebuilds the tabs and adapter and
     * adds the listeners again.
     */
    public void init() {
        initialiseMarketplaceFragmentView();
    }

    private void initialiseMarketplaceFragmentView() {

        // All four conditions must hold: a non-empty address and key, a verified wallet and a key
        // backup. If any fails, nothing is built and isFirstTime stays true, so the next visible
        // hint tries again.
        if (application.getCryptoPrivateAddress() != null && !application.getCryptoPrivateAddress().isEmpty() &&
                application.getCryptoPrivateKey() != null && !application.getCryptoPrivateKey().isEmpty() &&
                application.getWalletVerified() && application.getHasPrivateKeyBackup()) {
            // setupListener attaches listeners to both listingTabLayout and viewPager, so it must
            // run after initTabLayout and initViewPager have looked them up.
            initTabLayout();
            initViewPager();
            setupListener();

            initlayout();
            isFirstTime = false;
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(tag, "onClick: called");
        switch (v.getId()) {
            // Opens the scanner with FLAG_ACTIVITY_NEW_TASK, and CLEAR_TOP removes any activities
            // above a scanner already running in its task.
            case R.id.btnForceScan:
                Intent intent = new Intent(parentActivity, ScanCodeScannerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                parentActivity.startActivity(intent);
                break;

            case R.id.newAdvertisementButton:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setItems(new String[]{getString(R.string.marketplace_manage_advertiesment), getString(R.string.marketplace_create_advertisement)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int Item) {
                                // Item is the index into the items array above: 0 opens
                                // advertisement management, 1 starts creating one.
                                switch (Item) {
                                    case 0:
                                        Intent intent = new Intent(MarketPlaceFragment.this.getActivity(), ManageAdvertisementActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        Log.d(tag, "application.getMarketplaceDefaultAcceptCurrency()-->" + application.getMarketplaceDefaultAcceptCurrency() +
                                                " application.getMarketplaceCurrencyName(\"currencyCurrencyId\", application.getMarketplaceDefaultCryptoCurrency())-->" +
                                                application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultCryptoCurrency()));
                                        // Creating asks the utility for "Buy" advertisement
                                        // details, using the default accepted currency and the
                                        // currency id looked up from the default crypto currency,
                                        // with the "CreateAdvertisement" label.
                                        MarketplaceUtil.callGetPlaceAdvertisementDetailAPI("Buy", application.getMarketplaceDefaultAcceptCurrency(),
                                                application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultCryptoCurrency()), context, "CreateAdvertisement");
                                        break;
                                }
                            }
                        });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

        }
    }

    private void setupBroadcastReceiver() {
        // The null check builds and registers the receiver once, so repeated calls don't add
        // duplicate registrations.
        if (broadcastReceiver == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only intents matching the filter below, whose single action is
                    // "currencyListingAPIResult", reach this switch.
                    switch (action) {
                        case "currencyListingAPIResult":
                            // Only a "success" result updates state; any other value leaves the
                            // lists and the default currency as they were.
                            if (intent.getStringExtra("apiresult").equals("success")) {
                                Bundle listingdata = intent.getExtras();
                                application.marketplaceCurrencyList = (ArrayList<MarketplaceCurrencyListing>) listingdata.getSerializable("marketplaceCurrencyListing");
                                application.marketplaceCryptoCurrencyList = (ArrayList<MarketplaceCurrencyListing>) listingdata.getSerializable("marketplaceCryptoCurrencyListing");
                                application.marketplaceCryptoToAcceptList = (ArrayList<MarketplaceCurrencyListing>) listingdata.getSerializable("marketplaceCryptoToAcceptListing");

                                Log.d(tag, "is empty = " + application.marketplaceCurrencyList.isEmpty());
                                // An empty fiat list turns fiat off, and the default currency must
                                // then come from the crypto list.
                                if (application.marketplaceCurrencyList.isEmpty()) {
                                    application.isFiatEnabled = false;
                                } else {
                                    application.isFiatEnabled = true;
                                }
                                // this is for the default accepted currency crypto or fiat
                                // checking the default accepted currency
                                if (application.getMarketplaceDefaultAcceptCurrency().isEmpty()) {
                                    if (application.isFiatEnabled) {
                                        Log.d(tag, "fiat enabled currency? = " + application.marketplaceCurrencyList.get(0).getCurrencyId());
                                        application.setMarketplaceDefaultAcceptCurrency(application.marketplaceCurrencyList.get(0).getCurrencyId().toUpperCase());
                                    } else {
                                        // Without fiat, the crypto list is searched for an id that
                                        // lowercases to "usd2", which is stored upper-cased. The
                                        // loop doesn't break, so the last match wins, and with no
                                        // match the default stays empty.
                                        for (MarketplaceCurrencyListing data : application.marketplaceCryptoCurrencyList) {
                                            if (data.getCurrencyId().toLowerCase().equals("usd2")) {
                                                application.setMarketplaceDefaultAcceptCurrency(data.getCurrencyId().toUpperCase());
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("currencyListingAPIResult");

            localBroadcastManager.registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Wires the floating button for every created view, whatever the wallet state, and raises it
     * above its sibling views so it draws over the pager.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newAdvertisementButton = listingView.findViewById(R.id.newAdvertisementButton);
        newAdvertisementButton.bringToFront();
        newAdvertisementButton.setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager = listingView.findViewById(R.id.marketplaceListingViewPager);
        // The child fragment manager makes the buy and sell pages children of this fragment rather
        // than of the activity.
        marketplaceListingPagerAdapter = new MarketplaceListingPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(marketplaceListingPagerAdapter);
    }

    /**
     * Clears old tabs first so a rebuild still leaves exactly two: position 0 is buy and position
     * 1 is sell, matching the pager positions the listeners use.
     */
    private void initTabLayout() {
        if (listingTabLayout != null) {
            listingTabLayout.removeAllTabs();
        }
        listingTabLayout = listingView.findViewById(R.id.marketplace_listing_tablayout);
        listingTabLayout.addTab(listingTabLayout.newTab().setText(getString(R.string.marketplace_ads_buy)));
        listingTabLayout.addTab(listingTabLayout.newTab().setText(getString(R.string.marketplace_ads_sell)));
    }

    private void initlayout() {
        xchangeforcescanupline = listingView.findViewById(R.id.xchange_force_scan_uplinelayout);
        btnForceScan = listingView.findViewById(R.id.btnForceScan);

        btnForceScan.setOnClickListener(this);
    }

    private void xchangeForceScanChecking() {
        // Returns early until the pager exists, which means until the wallet checks have passed
        // once, since the tab layout and scan layout are looked up in that same build.
        if (viewPager == null) {
            return;
        }

        Log.d(tag, "xchangeForceScanChecking: called");
        // Without an upline the listings and button are hidden and the force-scan layout is shown;
        // with one, the reverse.
        if (!application.getisUplineAdded()) {
            viewPager.setVisibility(View.GONE);
            listingTabLayout.setVisibility(View.GONE);
            newAdvertisementButton.setVisibility(View.GONE);
            xchangeforcescanupline.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            listingTabLayout.setVisibility(View.VISIBLE);
            newAdvertisementButton.setVisibility(View.VISIBLE);
            xchangeforcescanupline.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps tabs and pages in step in both directions: a tab selection moves the pager, and a
     * swipe selects the matching tab and tells the adapter. A tab selected from onPageSelected
     * fires onTabSelected again, which sets the pager to the page it is already on.
     */
    private void setupListener() {
        listingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                application.getWalletCryptoFullName(application.getMarketplaceDefaultCryptoCurrency());
                if (application.getMarketplaceCurrencyName("cryptocurrencyName", application.getMarketplaceDefaultAcceptCurrency()).isEmpty()) {
                    application.getMarketplaceDefaultAcceptCurrency();
                }

                switch (tab.getPosition()) {
                    case 0:
                        // case where populate buy data
                        viewPager.setCurrentItem(tab.getPosition());
                        break;
                    case 1:
                        // case where populate sell data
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
                // Mirrors the swiped page into both the tab strip and the adapter's current tab,
                // so all three agree on the position.
                listingTabLayout.getTabAt(position).select();
                marketplaceListingPagerAdapter.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
