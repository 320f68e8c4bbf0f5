/*
 * Shows the marketplace listings requested with type "buy" as a paged list, refreshed by
 * pull-to-refresh and extended by scrolling to the bottom. Requests go out through
 * MarketplaceUtil, and results come back as local broadcasts that the receiver registered in
 * onCreate handles. apiLock is set when a request starts and cleared when a "buy" listing result
 * arrives, so refresh and paging requests don't overlap. Rows live in the shared
 * application.marketplaceSellListing, which notifyDataSetChanged either rebinds ("reload") or
 * refreshes ("append"). Tapping a row asks for that advertisement's detail, and the
 * "advertisementAPIResult" broadcast then opens BuySellAdvertisementActivity.
 */
package net.meltetro.fragment;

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

public class MarketplaceSellListingFragment extends Fragment implements View.OnClickListener {
    private String tag = getClass().getSimpleName();
    private XunApplication application;

    private View listingView;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * parentContext is the context handed to onAttach and is used by the broadcast-triggered
     * requests; context is the activity captured in onCreate and is used by the view-driven
     * requests and the adapter.
     */
    private Context parentContext, context;
    private Dialog loadingDialog;
    private Switch listingTypeSwitch;
    SwipeRefreshLayout pullToRefresh;

    ListView marketplaceListingLV;
    TextView noResultTV;

    private MarketplaceListingAdapter marketplaceListingAdapter;
    /**
     * First visible row position from the previous onScroll call, compared with the new one to
     * tell a downward scroll from an upward one.
     */
    private int mLastFirstVisibleItem;
    /**
     * apiLock is true while a listing request is in flight. hasReachedNoMoreData is set by an
     * empty appended page and cleared by each reload, and it stops further paging in between.
     */
    private boolean apiLock = false, hasReachedNoMoreData = false;

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionName = intent.getAction();

                // The currency list, currency-change, order-message and reload actions refetch the
                // first page: an empty last ID with a page size of "30".
                switch (actionName) {
                    case "currencyListingAPIResult":
                    case "marketplaceChangeDefaultCurrency":
                    case "marketplaceAdvertisementOrderMessageAction":
                    case "marketplaceAdvertisementSellListingReload":
                        // The crypto name comes from the wallet's full-name lookup. The accept
                        // currency is looked up by id, and it falls back to the raw default code
                        // when that lookup returns an empty string.
                        String cryptoCurrency =  application.getWalletCryptoFullName(
                                application.getMarketplaceDefaultCryptoCurrency());

                        String acceptCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency());
                        acceptCurrency = acceptCurrency.isEmpty() ? application.getMarketplaceDefaultAcceptCurrency() : acceptCurrency;
                        // A request is only sent while the fragment is attached to its activity,
                        // because the receiver can still fire outside that window.
                        if (isAdded()) {
                            apiLock = true;
                            MarketplaceUtil.callGetMarketplaceListingAPI("buy",
                                    acceptCurrency, cryptoCurrency, "", "30", parentContext, loadingDialog);
                        }

                        break;
                    case "listingAPIResult":
                        String apiStatus = intent.getStringExtra("apiresult");
                        String type = intent.getStringExtra("type");
                        String lastId = intent.getStringExtra("lastId");

                        // Results of any other type leave the list and apiLock untouched, but they
                        // still reach the dialog dismissal below.
                        if (type.equals("buy")) {
                            if (apiStatus.equals("success")) {
                                Log.i("marketplaceFragment", "success");
                                Bundle bundle = intent.getExtras();
                                // An empty lastId marks a first-page result, which replaces the
                                // shared list object. A non-empty lastId marks a next page, which
                                // is appended. For example, after scrolling to a last row with ID
                                // 120, the request carries "120" and the returned rows are added
                                // after it.
                                if (lastId.isEmpty()) {
                                    application.marketplaceSellListing = (ArrayList<MarketplaceListing>)bundle.getSerializable("marketplaceListing");
                                    notifyDataSetChanged("reload");
                                }
                                else {
                                    // A null or empty appended page sets hasReachedNoMoreData so
                                    // the scroll listener stops asking, and it leaves the list as
                                    // it is.
                                    if (bundle.getSerializable("marketplaceListing") != null && ((ArrayList<MarketplaceListing>)bundle.getSerializable("marketplaceListing")).size() != 0) {
                                        application.marketplaceSellListing.addAll((ArrayList<MarketplaceListing>)bundle.getSerializable("marketplaceListing"));
                                        notifyDataSetChanged("append");
                                    }
                                    else {
                                        hasReachedNoMoreData = true;
                                    }
                                }
                            }
                            else if (lastId.isEmpty()) {
                                // A failed first-page request shows an empty list and the
                                // no-result text rather than keeping stale rows.
                                application.marketplaceSellListing = new ArrayList<>();
                                notifyDataSetChanged("reload");
                            }
                            // The lock is cleared for every "buy" result, success or failure,
                            // first page or not, so the next refresh or page request can start. A
                            // failed next-page result keeps the rows already shown.
                            apiLock = false;
                        }

                        // The loading dialog is dismissed for every listing result, whatever its
                        // type or status.
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    case "advertisementAPIResult":
                        // Only buy-type details open the detail screen. The received intent is
                        // reused with its extras, and FLAG_ACTIVITY_CLEAR_TOP returns to an
                        // existing BuySellAdvertisementActivity in the task instead of stacking
                        // another one.
                        String getAdvertisementType = !intent.getStringExtra("type").isEmpty() ? intent.getStringExtra("type") : "";

                        if (getAdvertisementType.equals("buy")) {
                            intent.setClass(getActivity(), BuySellAdvertisementActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                }
            }
        };

        // Only these six actions reach onReceive, so any new case in the switch also needs its
        // action added here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("listingAPIResult");
        intentFilter.addAction("currencyListingAPIResult");
        intentFilter.addAction("marketplaceChangeDefaultCurrency");
        intentFilter.addAction("advertisementAPIResult");
        intentFilter.addAction("marketplaceAdvertisementOrderMessageAction");
        intentFilter.addAction("marketplaceAdvertisementSellListingReload");
        // Registered once per fragment instance in onCreate and unregistered in onDestroy.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Save top level activity context for later use
        parentContext = context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // application, context and the broadcast manager must be set before setupBroadcastReceiver
        // and before the first request, since both use them.
        application = (XunApplication) getActivity().getApplication();
        context = getActivity();

        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        setupBroadcastReceiver();

        loadingDialog = MarketplaceUtil.setupLoadingDialog(getActivity());
        // The dialog opened here is dismissed when the listing result broadcast arrives. Until
        // the currency list has come, its result asks for the first page.
        MarketplaceUtil.displayLoadingDialogMP("Loading",  getActivity(), loadingDialog );
        // With the currency list already loaded, the first page is requested at once. Unlike the
        // other request sites, the crypto name here comes from the currency-name lookup, and the
        // accept currency has no fallback when its lookup is empty.
        if (!application.marketplaceCryptoCurrencyList.isEmpty()) {
            apiLock = true;
            String cryptoCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultCryptoCurrency());
            MarketplaceUtil.callGetMarketplaceListingAPI("buy",
                    application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency()),
                    cryptoCurrency, "", "30", context, loadingDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when onCreateView runs again. The view
        // lookups and listeners below are still rebound on each call.
        if (listingView == null)
            listingView = inflater.inflate(R.layout.fragment_marketplace_listing, container, false);

        pullToRefresh = listingView.findViewById(R.id.marketplace_pull_to_refresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh is skipped while another request is in flight, and the refresh spinner
                // is cleared right away either way.
                if (!apiLock) {
                    apiLock = true;
                    String cryptoCurrency = application.getWalletCryptoFullName(
                            application.getMarketplaceDefaultCryptoCurrency());

                    String acceptCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency());
                    acceptCurrency = acceptCurrency.isEmpty() ? application.getMarketplaceDefaultAcceptCurrency() : acceptCurrency;
                    MarketplaceUtil.callGetMarketplaceListingAPI("buy",
                            acceptCurrency, cryptoCurrency, "",
                            "30", context, loadingDialog);
                }

                pullToRefresh.setRefreshing(false);
            }
        });

        marketplaceListingLV = listingView.findViewById(R.id.marketplace_list);
        marketplaceListingLV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself, so only the first layout change after onCreateView
                // is logged.
                marketplaceListingLV.removeOnLayoutChangeListener(this);
                Log.e("here", "updated listview finish");
            }
        });

        marketplaceListingLV.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.i("test","Position::: "+scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging triggers only on a downward scroll that makes the last row visible. For
                // example, with 30 rows and 8 visible, moving the first visible row from 21 to 22
                // gives 22 + 8 == 30, so the next page is requested.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    if((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        // scrolled down to the end of the list, load the next page

                        if (!hasReachedNoMoreData && !apiLock) {
                            apiLock = true;
                            // The last row's ID becomes the lastId cursor, which the result
                            // handler uses to tell an append from a reload.
                            MarketplaceListing lastListing = application.marketplaceSellListing.get(application.marketplaceSellListing.size() - 1);

                            String cryptoCurrency =  application.getWalletCryptoFullName(
                                    application.getMarketplaceDefaultCryptoCurrency());

                            String acceptCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultAcceptCurrency());
                            acceptCurrency = acceptCurrency.isEmpty() ? application.getMarketplaceDefaultAcceptCurrency() : acceptCurrency;
                            MarketplaceUtil.callGetMarketplaceListingAPI("buy",
                                acceptCurrency, cryptoCurrency, String.valueOf(lastListing.getID()), "30", context, loadingDialog);
                        }
                    }
                }

                // The position is recorded on every callback, including upward scrolls, so the
                // next comparison is always against the latest position.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        marketplaceListingLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            // The adapter is built on this same shared list, and
                                                            // appends add to that list in place, so the clicked
                                                            // position indexes the list directly.
                                                            MarketplaceListing listingModel = application.marketplaceSellListing.get(position);
                                                            String advertisementID = String.valueOf(listingModel.getID());

                                                            MarketplaceUtil.callGetAdvertisementDetailAPI(advertisementID, context, loadingDialog);
                                                        }
                                                    }
        );

        noResultTV = listingView.findViewById(R.id.noResultTV);
        return listingView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Removefiat","onResume selllistingFragment");

        // Show the selected currency pair in the activity toolbar
        String marketplaceSellCurrency = application.getMarketplaceDefaultAcceptCurrency().toUpperCase()+"/"+application.getMarketplaceDefaultCryptoCurrency().toUpperCase();

        ((Navigation2Activity)application.getCurrentActivity()).updateMarketplaceToolbarTitle(marketplaceSellCurrency);
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate, so broadcasts stop reaching this receiver once the
        // fragment is destroyed.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }


    /**
     * "reload" builds a new adapter because a first-page result replaces the shared list object,
     * which an older adapter would still reference. It also clears hasReachedNoMoreData. "append"
     * only notifies the existing adapter, so it needs an earlier reload. Either way, the list or
     * the no-result text is shown depending on whether rows exist.
     */
    private void notifyDataSetChanged(String type) {
        if (type.equals("reload")) {
            hasReachedNoMoreData = false;
            marketplaceListingAdapter = new MarketplaceListingAdapter(application.marketplaceSellListing, context, application, "buy");
            marketplaceListingLV.setAdapter(marketplaceListingAdapter);
        }

        marketplaceListingAdapter.notifyDataSetChanged();

        if (application.marketplaceSellListing.size() > 0) {
            noResultTV.setVisibility(View.GONE);
            marketplaceListingLV.setVisibility(View.VISIBLE);
        }
        else {
            noResultTV.setVisibility(View.VISIBLE);
            marketplaceListingLV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
