/*
 * Shows a paged list of marketplace listings requested with type "sell" and opens an
 * advertisement's details when a row is tapped. Requests go out through MarketplaceUtil, and their
 * results come back as local broadcasts to the receiver built in setupBroadcastReceiver. That
 * receiver writes the rows into application.marketplaceBuyListing, which the adapter and the click
 * handler both read. apiLock keeps to one listing request at a time, and hasReachedNoMoreData
 * stops further paging. The receiver is registered in onCreate and removed in onDestroy, so it
 * outlives any recreation of the view.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.BuySellAdvertisementActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.adapters.MarketplaceListingAdapter;
import net.meltetro.model.MarketplaceListing;
import net.meltetro.util.MarketplaceUtil;

public class MarketplaceBuyListingFragment extends Fragment implements View.OnClickListener {
    private String tag = getClass().getSimpleName();
    private Context parentContext;
    private XunApplication application;
    private Context context;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private MarketplaceListingAdapter marketplaceListingAdapter;
    /**
     * The first visible row reported by the previous onScroll call, compared with the current one
     * to tell a downward scroll from an upward one.
     */
    private int mLastFirstVisibleItem;

    SwipeRefreshLayout pullToRefresh;
    ListView marketplaceListingLV;
    private Dialog loadingDialog;
    /**
     * True while a listing request is pending. It is set before each call and cleared only when a
     * "sell" listingAPIResult arrives, whether that result succeeded or failed.
     */
    private boolean apiLock = false;
    /**
     * Set when a next-page request returns a null or empty list, so scrolling stops asking for
     * more; a reload clears it.
     */
    private boolean hasReachedNoMoreData = false;
    TextView noResultTV;

    /**
     * Must run after localBroadcastManager is set. The receiver handles listing results, reload
     * triggers and advertisement-detail results for the six actions added to the filter below.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "listingAPIResult":
                        String apiStatus = intent.getStringExtra("apiresult");
                        String type = intent.getStringExtra("type");
                        String lastId = intent.getStringExtra("lastId");
                        // Expects "type", "apiresult" and "lastId" to be present as strings,
                        // because equals and isEmpty are called on them directly. An empty lastId
                        // marks a first-page result that replaces the list; any other lastId marks
                        // a next page that is appended.
                        if (type.equals("sell")) {
                            if (apiStatus.equals("success")) {
                                Log.i("marketplaceFragment", "success");
                                Bundle bundle = intent.getExtras();
                                if (lastId.isEmpty()) {
                                    application.marketplaceBuyListing = (ArrayList<MarketplaceListing>) bundle.getSerializable("marketplaceListing");
                                    notifyDataSetChanged("reload");
                                } else {
                                    // A null or empty next page means the end has been reached;
                                    // the list and adapter are left untouched.
                                    if (bundle.getSerializable("marketplaceListing") == null || ((ArrayList) bundle.getSerializable("marketplaceListing")).size() == 0) {
                                        hasReachedNoMoreData = true;
                                    } else {
                                        application.marketplaceBuyListing.addAll((ArrayList<MarketplaceListing>) bundle.getSerializable("marketplaceListing"));
                                        notifyDataSetChanged("append");
                                    }
                                }
                            } else if (lastId.isEmpty()) {
                                // On a first-page failure the list is emptied, so the reload
                                // shows the no-result text.
                                application.marketplaceBuyListing = new ArrayList<>();
                                notifyDataSetChanged("reload");
                            }
                            // Releasing the lock here covers a failed next-page request too: the
                            // list stays as it was, and the next scroll to the bottom may retry.
                            apiLock = false;
                        }
                        // Runs for every listingAPIResult, including results of other types, which
                        // leave the list and lock alone.
                        MarketplaceUtil.dismissLoadingDialogMP((Activity) parentContext, loadingDialog);
                        break;
                    case "currencyListingAPIResult":
                    case "marketplaceChangeDefaultCurrency":
                    case "marketplaceAdvertisementOrderMessageAction":
                    case "marketplaceAdvertisementBuyListingReload":
                        // Each of these actions restarts from the first page with an empty lastId,
                        // so its result replaces the list. The lock is taken without first
                        // checking whether another request is pending.
                        apiLock = true;
                        String cryptoCurrencyName = application.getWalletCryptoFullName(application.getMarketplaceDefaultCryptoCurrency());
                        String acceptedCurrencyName = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency());
                        // When no name is found for the default accepted currency, its raw default
                        // value is sent instead.
                        if (acceptedCurrencyName.isEmpty()) {
                            acceptedCurrencyName = application.getMarketplaceDefaultAcceptCurrency();
                        }
                        Log.d(tag, "onReceive: acceptedCurrencyName->(" + acceptedCurrencyName + ")");
                        MarketplaceUtil.callGetMarketplaceListingAPI("sell", acceptedCurrencyName, cryptoCurrencyName, "", "30", parentContext, loadingDialog);
                        break;
                    case "advertisementAPIResult":
                        // startActivity needs the fragment to be attached, so results arriving
                        // while it is detached are ignored, and the dialog is left as it is.
                        if (isAdded()) {
                            // The incoming intent is retargeted and reused, so all of its extras
                            // are passed on to BuySellAdvertisementActivity.
                            if (!intent.getStringExtra("type").isEmpty() && intent.getStringExtra("type").equals("sell")) {
                                intent.setClass(parentContext, BuySellAdvertisementActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            MarketplaceUtil.dismissLoadingDialogMP((Activity) parentContext, loadingDialog);
                        }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("listingAPIResult");
        intentFilter.addAction("currencyListingAPIResult");
        intentFilter.addAction("marketplaceChangeDefaultCurrency");
        intentFilter.addAction("advertisementAPIResult");
        intentFilter.addAction("marketplaceAdvertisementOrderMessageAction");
        intentFilter.addAction("marketplaceAdvertisementBuyListingReload");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the Activity casts in the receiver, so the host context must be an Activity.
        parentContext = context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = XunApplication.getInstance();
        context = this.getActivity();
        // Registering here rather than in onCreateView means broadcasts are still handled while
        // the view is torn down, for example while the fragment is on the back stack.
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        setupBroadcastReceiver();

        loadingDialog = MarketplaceUtil.setupLoadingDialog(context);
        // The first page is requested before the view exists. Its result is drawn by
        // notifyDataSetChanged through the receiver. Until the currency list has come, its
        // result asks for it.
        if (!application.marketplaceCryptoCurrencyList.isEmpty()) {
            apiLock = true;
            String cryptoCurrencyName = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultCryptoCurrency());
            String acceptedCurrencyName = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency());
            MarketplaceUtil.callGetMarketplaceListingAPI("sell", acceptedCurrencyName, cryptoCurrencyName, "", "30", context, loadingDialog);
        }
    }

    private View listingView;
    private Switch listingTypeSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated view reuses the same widgets; the listeners
        // below are attached again on each call.
        if (listingView == null) {
            listingView = inflater.inflate(R.layout.fragment_marketplace_listing, container, false);
        }

        pullToRefresh = listingView.findViewById(R.id.marketplace_pull_to_refresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe while a request is pending does nothing. Either way the swipe indicator
                // is switched off at once.
                if (!apiLock) {
                    apiLock = true;
                    String cryptoCurrencyName = application.getWalletCryptoFullName(application.getMarketplaceDefaultCryptoCurrency());
                    String acceptedCurrencyName = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency());
                    if (acceptedCurrencyName.isEmpty()) {
                        acceptedCurrencyName = application.getMarketplaceDefaultAcceptCurrency();
                    }
                    Log.d(tag, "onRefresh: acceptedCurrencyName->(" + acceptedCurrencyName + ")");
                    MarketplaceUtil.callGetMarketplaceListingAPI("sell", acceptedCurrencyName, cryptoCurrencyName, "", "30", context, loadingDialog);
                }
                pullToRefresh.setRefreshing(false);
            }
        });

        marketplaceListingLV = listingView.findViewById(R.id.marketplace_list);
        marketplaceListingLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Log.i("test", "Position::: " + scrollState);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.i("testing", "loadddd: " + firstVisibleItem + " | " + visibleItemCount + " | " + totalItemCount + " | " + mLastFirstVisibleItem);
                // scrolled down to the end of the list: load the next page
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        //check not more data, api lock
                        if (!hasReachedNoMoreData && !apiLock) {
                            apiLock = true;
                            // The ID of the last loaded listing is sent as lastId, which the
                            // result path uses to tell an append from a reload.
                            MarketplaceListing listing = application.marketplaceBuyListing.get(application.marketplaceBuyListing.size() - 1);
                            String cryptoCurrencyName = application.getWalletCryptoFullName(application.getMarketplaceDefaultCryptoCurrency());
                            String acceptedCurrencyName = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency());
                            if (acceptedCurrencyName.isEmpty()) {
                                acceptedCurrencyName = application.getMarketplaceDefaultAcceptCurrency();
                            }
                            Log.d(tag, "onScroll: acceptedCurrencyName->(" + acceptedCurrencyName + ")");
                            MarketplaceUtil.callGetMarketplaceListingAPI("sell", acceptedCurrencyName, cryptoCurrencyName, String.valueOf(listing.getID()), "30", context, loadingDialog);
                            Log.i("testing", "loadddd: calling to API?");
                        }
                    }
                }
                // Updated on every callback, including those that make no request.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
        marketplaceListingLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the shared list directly. The adapter holds that same list
                // object until the next reload replaces it.
                MarketplaceListing listing = application.marketplaceBuyListing.get(position);
                String advertisementID = String.valueOf(listing.getID());
                // The details come back as an advertisementAPIResult broadcast, which opens the
                // advertisement screen.
                MarketplaceUtil.callGetAdvertisementDetailAPI(advertisementID, context, loadingDialog);
            }
        });

        noResultTV = listingView.findViewById(R.id.noResultTV);

        return listingView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Removefiat", "onResume buylistingFragment");
        // Builds the title as accepted currency over crypto currency, both upper-cased; for
        // example, "abc" and "xyz" give "ABC/XYZ".
        String marketplaceBuyCurrency = application.getMarketplaceDefaultAcceptCurrency().toUpperCase() + "/" + application.getMarketplaceDefaultCryptoCurrency().toUpperCase();
        ((Navigation2Activity) application.getCurrentActivity()).updateMarketplaceToolbarTitle(marketplaceBuyCurrency);
        Log.d("Removefiat", "buylistingFragment title-->" + marketplaceBuyCurrency);
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onCreate through setupBroadcastReceiver.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * "reload" builds a new adapter over the current application list and clears the end flag.
     * "append" only notifies the existing adapter, which sees the new rows because addAll changed
     * the list it already holds. An append therefore needs an earlier reload to have created the
     * adapter.
     */
    private void notifyDataSetChanged(String type) {
        if (type.equals("reload")) {
            hasReachedNoMoreData = false;
            marketplaceListingAdapter = new MarketplaceListingAdapter(application.marketplaceBuyListing, context, application, "sell");
            marketplaceListingLV.setAdapter(marketplaceListingAdapter);
        }
        marketplaceListingAdapter.notifyDataSetChanged();

        // An empty list hides the list view and shows the no-result text instead.
        if (application.marketplaceBuyListing.size() > 0) {
            noResultTV.setVisibility(View.GONE);
            marketplaceListingLV.setVisibility(View.VISIBLE);
        } else {
            noResultTV.setVisibility(View.VISIBLE);
            marketplaceListingLV.setVisibility(View.GONE);
        }
    }
}
