/*
 * Shows the signed-in user's cancelled marketplace orders in a paged list inside
 * ManageOrdersActivity, either across all ads of one trade type or for one selected ad.
 * onViewCreated registers a local broadcast receiver and then asks MarketplaceUtil for the first
 * page; results come back only as broadcasts, which readIntent merges into cancelledList before
 * notifyDataSetChanged refreshes the RecyclerView. Scrolling to the bottom asks for the next page
 * after the last shown order, and scrolling back to the top asks for the first page again. The
 * isCallingAPI flag stays set from each request until a matching response arrives, so at most one
 * scroll-triggered request is in flight.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ManageOrdersActivity;
import net.meltetro.adapters.OrderListingAdapter;
import net.meltetro.model.Advertisement;
import net.meltetro.model.Order;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

/**
 * Receives row taps from OrderListingAdapter through OrderItemClick and opens the chat for the
 * tapped order.
 */
public class OrderListingCancelledFragment extends Fragment implements OrderListingAdapter.OrderItemClick {
     /*
               UI.
              */
    private RecyclerView rvOrderListing;
    /**
     * Shown instead of the list when cancelledList is empty after a response.
     */
    private TextView tvNoOrder;
    /**
     * llManageAdsOrderSummary is the header for a single ad and is visible only when adsId is
     * non-empty.
     */
    private LinearLayout llHasOrderListing, llManageAdsOrderSummary;
    private ImageView ivCoinImage, ivAdsInfo;
    private TextView tvAdsCreatedOn, tvLabelAdsTradeType;

    private XunApplication application;
    private Context context;
    private LocalBroadcastManager localBroadcastManager;
    private ManageOrdersActivity parentActivity;
    private Dialog loadingDialog;
    /**
     * Created on a reload response; append and update responses only notify this existing
     * instance.
     */
    private OrderListingAdapter orderListingAdapter;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private BroadcastReceiver broadcastReceiver;

    private String tag = getClass().getSimpleName();
    /**
     * Holds the raw page last read from a broadcast, before the type filter copies orders into
     * cancelledList.
     */
    private List<Order> orderList = new ArrayList<>();
    /**
     * The list actually displayed: each adapter is built over this same list, which is then
     * changed in place before notifying.
     */
    private List<Order> cancelledList = new ArrayList<>();

    /**
     * Set before every request and cleared only by a response whose APIStatus is "cancelled";
     * while set, scroll events start no new request.
     */
    private boolean isCallingAPI = false;
    /**
     * First visible position seen at the previous scroll-state change, compared with the current
     * one to tell scrolling down from scrolling up.
     */
    private int lastFirstVisibleItem = 0;
    private String encodeStreamJID = "";
    private String type = "";
    /**
     * Only ever assigned here, so requests that pass lastId always ask for the first page.
     */
    private String lastId = "";
    private String pageSize = "30";
    private String orderBy = "";
    private String adsId = "";
    /**
     * Sent with every request and compared with each response's APIStatus, so this fragment
     * ignores order pages meant for other status tabs.
     */
    private static String status = "cancelled";
    /**
     * Replaced by the parent's selected ad only when adsId is non-empty; it supplies the coin
     * image, date and trade type in the summary header.
     */
    private Advertisement selectedAds = new Advertisement();

    /**
     * Whenever the fragment needs to be created,
     * the system calls onCreate().
     * Initialize the activity or object.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ManageOrdersActivity with a XunApplication, or these casts throw
        // ClassCastException.
        application = (XunApplication) getActivity().getApplication();
        context = getActivity();
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        parentActivity = (ManageOrdersActivity) getActivity();
        // The loading dialog is shared with the activity and the other tabs, so any listing
        // response may dismiss it.
        loadingDialog = parentActivity.loadingDialog;
    }

    /**
     * onCreateView() will be called when the activity fragment layout is to be created.
     * You must inflate your layout in this method and return the View it creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the layout without attaching it; the fragment manager adds it to container.
        return inflater.inflate(R.layout.fragment_order_listing, container, false);
    }

    /**
     * All initialization of views
     * and any listeners should be
     * done after onCreate().
     */

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init views
        {
            rvOrderListing = view.findViewById(R.id.rvOrderListing);
            tvNoOrder = view.findViewById(R.id.tvNoOrder);
            llHasOrderListing = view.findViewById(R.id.llHasOrderListing);
            llManageAdsOrderSummary = view.findViewById(R.id.llManageAdsOrderSummary);
            ivCoinImage = view.findViewById(R.id.ivCoinImage);
            tvAdsCreatedOn = view.findViewById(R.id.tvAdsCreatedOn);
            tvLabelAdsTradeType = view.findViewById(R.id.tvLabelAdsTradeType);
            ivAdsInfo = view.findViewById(R.id.ivAdsInfo);
        }

        // Built here but attached to the RecyclerView only in notifyDataSetChanged, so the list
        // has no layout manager until the first response.
        recyclerviewLayoutManager = new LinearLayoutManager(context);

        //Broadcast Receiver
        {
            // Registered before the first request so the response broadcast cannot arrive before
            // the receiver exists.
            setupBroadcastReceiver();
        }

        {
            encodeStreamJID = General.getEncodeStreamJID(getActivity(), application.getUsername());
            // Marks the initial load as in flight so scroll events cannot start a second request
            // before the first page arrives.
            isCallingAPI = true;

            type = parentActivity.type;
            adsId = parentActivity.adsId;

            // An empty adsId means the activity is listing orders of every ad filtered by type;
            // otherwise it lists the orders of that one ad, whose details are also copied for the
            // header.
            if("".equals(adsId)){
                MarketplaceUtil.callXunAPIGetAdsOrderListing(
                        getActivity(),
                        encodeStreamJID,
                        type,
                        status,
                        lastId,
                        pageSize,
                        orderBy,
                        loadingDialog
                );
            }else{
                selectedAds = parentActivity.selectedAds;
                MarketplaceUtil.callXunAPIGetUserAdsOrderListing(
                        getActivity(),
                        encodeStreamJID,
                        adsId,
                        status,
                        lastId,
                        pageSize,
                        orderBy,
                        loadingDialog
                );
            }
        }
        rvOrderListing.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(tag, "recyclerView onScrollStateChanged newState = " + newState);
                // These casts assume the RecyclerView uses a LinearLayoutManager, which
                // notifyDataSetChanged sets before any items can be scrolled.
                int currentFirstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                Log.i("testing", "loadddd: " + currentFirstVisibleItem + " | " + visibleItemCount +
                        " | " + totalItemCount + " | " + lastFirstVisibleItem);

                // Moving down: the first visible position grew since the previous scroll-state
                // change.
                if (lastFirstVisibleItem < currentFirstVisibleItem) {
                    // The end is reached when the visible window touches the last item; with 30
                    // items, first visible 25 and 5 children, 25 + 5 == 30 triggers the next page.
                    if(currentFirstVisibleItem + visibleItemCount == totalItemCount){
                        if(!isCallingAPI) {
                            //End has been reached, Do something
                            isCallingAPI = true;

                            // The last displayed order's id is the paging cursor, so the server
                            // returns the orders that follow it; the response then takes the
                            // append path because its last id is non-empty.
                            Order lastOrder = cancelledList.get(cancelledList.size() -1);
                            if (adsId.equals("")){
                                MarketplaceUtil.callXunAPIGetAdsOrderListing(
                                        getActivity(),
                                        encodeStreamJID,
                                        parentActivity.type,
                                        status,
                                        lastOrder.getId(),
                                        pageSize,
                                        orderBy,
                                        loadingDialog
                                );
                            }else {
                                MarketplaceUtil.callXunAPIGetUserAdsOrderListing(
                                        getActivity(),
                                        encodeStreamJID,
                                        adsId,
                                        status,
                                        lastOrder.getId(),
                                        pageSize,
                                        orderBy,
                                        loadingDialog
                                );
                            }
                            Log.i("testing", "loadddd: calling to API?");
                        }
                    }
                } else if (lastFirstVisibleItem > currentFirstVisibleItem){
                    if(currentFirstVisibleItem == 0) {
                        if(!isCallingAPI) {
                            //Start has been reached, Do something
                            isCallingAPI = true;
                            if (adsId.equals("")){
                                MarketplaceUtil.callXunAPIGetAdsOrderListing(
                                        getActivity(),
                                        encodeStreamJID,
                                        parentActivity.type,
                                        status,
                                        lastId,
                                        pageSize,
                                        orderBy,
                                        loadingDialog
                                );
                            }else{
                                MarketplaceUtil.callXunAPIGetUserAdsOrderListing(
                                        getActivity(),
                                        encodeStreamJID,
                                        adsId,
                                        status,
                                        lastId,
                                        pageSize,
                                        orderBy,
                                        loadingDialog
                                );
                            }
                            Log.i("testing", "loadddd: calling to API? mLastFirstVisibleItem>firstVisibleItem");
                        }
                    }
                }
                // Saved after every state change so the next change compares against this
                // position, even when no request was made.
                lastFirstVisibleItem = currentFirstVisibleItem;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Log.i(tag, "recyclerView onScrolled dx = " + dx);
                Log.i(tag, "recyclerView onScrolled dy = " + dy);
            }
        });
    }

    /**
     * Called when the fragment's view is destroyed.
     * Stops listening for broadcasts.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("tag", "orderlist in cancelled onDestroyview = ");
        // Pairs with the registration in onViewCreated, so each view lifetime has one live
        // receiver and responses arriving after the view is gone are no longer delivered here.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the three actions added to the filter below reach this receiver; any other
                // action matches no case.
                String action = intent.getAction();

                switch (action) {
                    case "GetAdsOrderListing":
                        // readIntent ignores responses for other statuses, but the refresh below
                        // still runs for them and simply redraws the unchanged cancelledList.
                        readIntent(intent);

                        // An empty APILastId marks a first-page response, so the whole adapter is
                        // rebuilt; otherwise the page was appended to cancelledList and only a
                        // notify is needed.
                        if(intent.getStringExtra("APILastId").isEmpty()){
                            notifyDataSetChanged("reload");
                        }else {
                            notifyDataSetChanged("append");
                        }
                        // The dialog is dismissed for every listing broadcast, but the request
                        // flag is cleared only for ones whose status matches this fragment's.
                        if (status.equals(intent.getStringExtra("APIStatus"))) {
                            isCallingAPI = false;
                        }

                        MarketplaceUtil.dismissLoadingDialogMP(
                                getActivity(),
                                loadingDialog);
                        break;
                    case "GetUserAdsOrderListing":
                        readIntent(intent);

                        if(intent.getStringExtra("APILastId").isEmpty()){
                            notifyDataSetChanged("reload");
                        }else {
                            notifyDataSetChanged("append");
                        }
                        if (status.equals(intent.getStringExtra("APIStatus"))) {
                            isCallingAPI = false;
                        }

                        MarketplaceUtil.dismissLoadingDialogMP(
                                getActivity(),
                                loadingDialog);
                        break;

                    case "updateAdapterChanged":
                    {
                        // Sent when a chat's unread count changes; the matching row is found by
                        // both advertisement id and order id, and a missing count extra becomes 0.
                        String advertisementId = intent.getStringExtra("advertisementId");
                        String orderId = intent.getStringExtra("orderId");
                        int chatroomUnread = intent.getIntExtra("chatroomUnread", 0);
                        for(int i=0; i<cancelledList.size() ;i++){
                            Order order = cancelledList.get(i);
                            if(order.getAdvertisementId().equals(advertisementId) &&
                                    order.getId().equals(orderId)){
                                order.setUnreadCount(chatroomUnread);
                                cancelledList.set(i, order);
                                notifyDataSetChanged("update");
                                // Only the first matching order is updated, so at most one refresh
                                // is made per broadcast.
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        };
        // set filters for action that wish to be listened
        IntentFilter filter = new IntentFilter();
        filter.addAction("GetAdsOrderListing");
        filter.addAction("GetUserAdsOrderListing");

        //GENERIC BROADCAST
        filter.addAction("updateAdapterChanged");

        // register with a filter to the receiver broadcast through intent
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    private void readIntent(Intent intent){
        // Responses for other status tabs share these actions, so only pages whose APIStatus is
        // "cancelled" touch this fragment's list and views.
        if(intent != null && intent.getStringExtra("APIStatus").equals(status)){

            // A first-page response replaces the list instead of extending it, which also covers
            // the re-request made when scrolling back to the top.
            if(intent.getStringExtra("APILastId").isEmpty()){
                cancelledList.clear();
            }

            Bundle bundleExtra = intent.getBundleExtra("bundle");
            // The two endpoints put the page under different bundle keys; ORDER_LIST is preferred
            // when present, else ADS_ORDER_LIST is read, which may be null.
            if (bundleExtra.containsKey("ORDER_LIST")){
                orderList = (List<Order>) bundleExtra.getSerializable("ORDER_LIST");
            }else{
                orderList = (List<Order>) bundleExtra.getSerializable("ADS_ORDER_LIST");
            }
            if(orderList != null){
                for (Order order : orderList ){
                    // An empty APIType keeps every order; otherwise only orders whose type equals
                    // it are kept, so a page of 30 may add fewer than 30 rows.
                    if(intent.getStringExtra("APIType").isEmpty()) {
                        cancelledList.add(order);
                    }else if(intent.getStringExtra("APIType").equals(order.getType())){
                        cancelledList.add(order);
                    }
                }
            }
            // The empty message and the list swap visibility after every merge, so an append that
            // adds nothing keeps the list showing earlier pages.
            if(cancelledList.size() != 0){
                tvNoOrder.setVisibility(View.GONE);
                llHasOrderListing.setVisibility(View.VISIBLE);
            }else{
                tvNoOrder.setVisibility(View.VISIBLE);
                llHasOrderListing.setVisibility(View.GONE);
            }

            if(adsId.equals("")){
                llManageAdsOrderSummary.setVisibility(View.GONE);
            }else{
                llManageAdsOrderSummary.setVisibility(View.VISIBLE);
                if(selectedAds != null) {
                    ivCoinImage.setImageBitmap(
                            WalletUtils.getWalletImageDrawable(selectedAds.getCryptoCurrShortName().toLowerCase()));
                    tvAdsCreatedOn.setText(MarketplaceUtil.getLocalExpiredDate(selectedAds.getCreatedAt()));
                    // The label is the ad's type followed by " Advertisement".
                    tvLabelAdsTradeType.setText(selectedAds.getType() + " Advertisement");
                }
            }
        }
    }

    /**
     * Builds the adapter and layout manager in one step and attaches both to the RecyclerView.
     */
    private void setupAdapter(){
        orderListingAdapter = new OrderListingAdapter(context, cancelledList, this);
        recyclerviewLayoutManager = new LinearLayoutManager(context);
        rvOrderListing.setAdapter(orderListingAdapter);
        rvOrderListing.setLayoutManager(recyclerviewLayoutManager);
    }

    /**
     * Re-attaching the saved layout manager each time makes sure the list has one before the first
     * rows appear.
     */
    private void notifyDataSetChanged(String action){
        rvOrderListing.setLayoutManager(recyclerviewLayoutManager);
        switch (action){
            // Only "reload" builds a new adapter over cancelledList; "append" and "update" fall
            // through to notifying the current adapter, which must already exist.
            case "reload":
                orderListingAdapter = new OrderListingAdapter(context, cancelledList, this);
                rvOrderListing.setAdapter(orderListingAdapter);
                break;
        }
        orderListingAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a fixed four-entry list with hard-coded ids; the first Order instance is added twice,
     * so both of those entries are one object whose id ends as "wrwwer3".
     */
    private List<Order> populateLocalOrderList(){
        List<Order> orderList = new ArrayList<>();
        Order order = new Order();
        order.setId("hnhnnn6");
        orderList.add(order);
        order.setId("wrwwer3");
        orderList.add(order);
        Order order2 = new Order();
        order2.setId("fgttt5");
        orderList.add(order2);
        Order order3 = new Order();
        order3.setId("qqq123");
        orderList.add(order3);
        return orderList;
    }

    @Override
    public void toOrderDetailPage(Order order) {
        Log.i("Tag", "getActivity for orderListingFragment = " + getActivity());
        // The flag tells the chat screen whether the order was opened from a single ad's listing,
        // which holds when adsId is non-empty.
        startActivity(OrderListingFragment.orderChat(getActivity(), order, !adsId.isEmpty()));
    }
}
