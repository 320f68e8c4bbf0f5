/*
 * Shows a paged list of completed marketplace orders, either all of the user's orders or only
 * those of one ad picked in the parent activity. onViewCreated registers a local broadcast
 * receiver and then sends the first listing request through MarketplaceUtil. The results come back
 * later as local broadcasts: readIntent merges them into completedList, and notifyDataSetChanged
 * pushes that list to the adapter. A scroll listener asks for the next page, using the last
 * order's id, when the user scrolls to the end, and reloads from the start when they scroll back
 * to the top. isCallingAPI is shared by the listener and the receiver so that only one request is
 * pending at a time.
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

public class OrderListingCompletedFragment extends Fragment  implements OrderListingAdapter.OrderItemClick {
    private Context context;
    private XunApplication application;
    private String tag = this.getClass().getSimpleName();
    private BroadcastReceiver broadcastReceiver;
    private OrderListingAdapter orderListingAdapter;
    /**
     * Holds only the most recent page decoded from a broadcast; completedList collects the pages.
     */
    private List<Order> orderList = new ArrayList<>();
    /**
     * The list given to the adapter. It is cleared on a first-page response and added to on later
     * pages.
     */
    private List<Order> completedList = new ArrayList<>();
    /**
     * Set before every request and cleared only when a matching listing broadcast is handled, so
     * scroll events cannot stack requests.
     */
    private boolean isCallingAPI = false;
    /**
     * The first visible position at the previous scroll-state change, compared against the current
     * one to tell scroll direction.
     */
    private int lastFirstVisibleItem = 0;
    private LinearLayoutManager recyclerviewLayoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private TextView tvNoOrder;
    private RecyclerView rvOrderListing;
    private LinearLayout llHasOrderListing;
    private LinearLayout llManageAdsOrderSummary;
    private ImageView ivCoinImage;
    private TextView tvAdsCreatedOn;
    private TextView tvLabelAdsTradeType;
    private Dialog loadingDialog;
    private ManageOrdersActivity parentActivity;
    private ImageView ivAdsInfo;

    private String encodeStreamJID = "";
    private String type = "";
    /**
     * Sent with each request and also used to drop listing broadcasts whose APIStatus is
     * different.
     */
    private static String status = "completed";
    /**
     * Never reassigned in this class, so requests that pass it always ask for the first page.
     */
    private String lastId = "";
    private String pageSize = "30";
    private String orderBy = "";
    private String adsId = "";
    private Advertisement selectedAds = new Advertisement();


    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Both casts require the host to be a ManageOrdersActivity running under XunApplication,
        // otherwise a ClassCastException is thrown.
        application = (XunApplication) getActivity().getApplication();
        context = getActivity();

        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        parentActivity = (ManageOrdersActivity) getActivity();

        // Uses the parent's dialog, so the utility calls below show and dismiss the dialog the
        // activity owns.
        loadingDialog = parentActivity.loadingDialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_order_listing, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvOrderListing = view.findViewById(R.id.rvOrderListing);
        tvNoOrder = view.findViewById(R.id.tvNoOrder);
        llHasOrderListing = view.findViewById(R.id.llHasOrderListing);
        llManageAdsOrderSummary = view.findViewById(R.id.llManageAdsOrderSummary);
        ivCoinImage = view.findViewById(R.id.ivCoinImage);
        tvAdsCreatedOn = view.findViewById(R.id.tvAdsCreatedOn);
        tvLabelAdsTradeType = view.findViewById(R.id.tvLabelAdsTradeType);
        ivAdsInfo = view.findViewById(R.id.ivAdsInfo);

        // Not attached here. notifyDataSetChanged sets it on the RecyclerView each time results
        // arrive.
        recyclerviewLayoutManager = new LinearLayoutManager(context);

        // Receiver and other related setup
        setupBroadcastReceiver();

        encodeStreamJID = General.getEncodeStreamJID(getActivity(), application.getUsername());

        // Raised before the first response so that scrolling during the initial load cannot start
        // a second request.
        isCallingAPI = true;
        type = parentActivity.type;
        adsId = parentActivity.adsId;
        // An empty adsId means the user's own order listing; otherwise the chosen ad is copied
        // from the parent for the summary header and its order listing is requested.
        if("".equals(adsId)){
            // User Order Listing
            MarketplaceUtil.callXunAPIGetAdsOrderListing(getActivity(), encodeStreamJID, type, status, lastId, pageSize, orderBy, loadingDialog);
        }else{
            // Ads Order Listing
            selectedAds = parentActivity.selectedAds;
            MarketplaceUtil.callXunAPIGetUserAdsOrderListing(getActivity(), encodeStreamJID, adsId, status, lastId, pageSize, orderBy, loadingDialog);
        }

        rvOrderListing.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(tag, "recyclerView onScrollStateChanged newState = " + newState);

                // Example: first visible 25, 5 children visible, 30 items in total gives 25 + 5 ==
                // 30, so the end is reached and the next page is requested.
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                Log.i("testing", "loadddd: " + firstVisibleItem + " | " + visibleItemCount  + " | " + totalItemCount  + " | " + lastFirstVisibleItem );
                // Next-page loading runs only when the first visible position has grown since the
                // last state change, which means a downward scroll.
                if (lastFirstVisibleItem < firstVisibleItem) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && isCallingAPI == false) {
                        // LOAD MORE FROM LAST ID
                        isCallingAPI = true;
                        // Uses the id of the last loaded order as the cursor for the next page.
                        Order lastOrder = completedList.get(completedList.size() - 1);
                        if(adsId.equals("")){
                            // User Order Listing
                            MarketplaceUtil.callXunAPIGetAdsOrderListing(getActivity(), encodeStreamJID,  parentActivity.type, status, lastOrder.getId(), pageSize, orderBy, loadingDialog);
                        }else{
                            // Ads Order Listing
                            MarketplaceUtil.callXunAPIGetUserAdsOrderListing(getActivity(), encodeStreamJID, adsId, status, lastOrder.getId(), pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API?");
                    }
                } else if (lastFirstVisibleItem > firstVisibleItem) {
                    // RELOAD FROM FIRST ID
                    if(firstVisibleItem == 0 && isCallingAPI == false){
                        isCallingAPI = true;
                        if(adsId.equals("")){
                            // User Order Listing
                            MarketplaceUtil.callXunAPIGetAdsOrderListing(getActivity(), encodeStreamJID,  parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        }else{
                            // Ads Order Listing
                            MarketplaceUtil.callXunAPIGetUserAdsOrderListing(getActivity(), encodeStreamJID, adsId, status, lastId, pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API? mLastFirstVisibleItem>firstVisibleItem");
                    }
                }

                // Saved on every state change, so direction is always measured between two
                // consecutive state changes.
                lastFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.i(tag, "recyclerView onScrolled dx = " + dx);
                Log.i(tag, "recyclerView onScrolled dy = " + dy);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated so the receiver stops touching views that
        // no longer exist.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }


    private void setupAdapter() {

    }

    private void setupBroadcastReceiver(){
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    // Both listing actions are handled the same way. An empty APILastId marks a
                    // first page, which needs a new adapter; any other value only appends.
                    case "GetAdsOrderListing":
                        if(!status.equals(intent.getStringExtra("APIStatus")))
                            break;
                        readIntent(intent);
                        if(intent.getStringExtra("APILastId").isEmpty())
                            notifyDataSetChanged("reload");
                        else
                            notifyDataSetChanged("append");

                        // Cleared only after the data is applied, which lets the scroll listener
                        // send the next request.
                        isCallingAPI = false;
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    case "GetUserAdsOrderListing":
                        if(!status.equals(intent.getStringExtra("APIStatus")))
                            break;
                        readIntent(intent);
                        if(intent.getStringExtra("APILastId").isEmpty())
                            notifyDataSetChanged("reload");
                        else
                            notifyDataSetChanged("append");

                        isCallingAPI = false;
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    // Finds the order that matches both the advertisement id and the order id, and
                    // updates its unread chat count.
                    case "updateAdapterChanged":
                        String advertisementId = intent.getStringExtra("advertisementId");
                        String orderId = intent.getStringExtra("orderId");
                        int unreadCount = intent.getIntExtra("chatroomUnread",0);
                        int orderIndex = 0;
                        for(Order order: completedList){
                            if(order.getAdvertisementId().equals(advertisementId) &&
                                    order.getId().equals(orderId)){
                                order.setUnreadCount(unreadCount);

                                completedList.set(orderIndex, order);
                                notifyDataSetChanged("update");
                                // Leaves onReceive after the first match. If nothing matches, the
                                // list is not changed and the adapter is not notified.
                                return; // Exit if found
                            }
                            orderIndex++;
                        }

                        break;
                    default:
                        break;
                }
            }
        };

        // Create an IntentFilter to register the receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GetAdsOrderListing");
        intentFilter.addAction("GetUserAdsOrderListing");
        intentFilter.addAction("updateAdapterChanged");

        // Register the broadcast receiver to the intent filter
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void readIntent(Intent intent){
        // Repeats the status check so that only responses for this status change completedList.
        if(intent != null && intent.getStringExtra("APIStatus").equals(status)){
            // A first-page response replaces the list instead of adding to it.
            if(intent.getStringExtra("APILastId").isEmpty()){
                completedList.clear();
            }

            Bundle bundle = intent.getBundleExtra("bundle");
            // The two listing requests put their page under different bundle keys, so whichever
            // key is present is read.
            if(bundle.containsKey("ORDER_LIST")){
                orderList = (List<Order>) bundle.getSerializable("ORDER_LIST");
            }else{
                orderList = (List<Order>) bundle.getSerializable("ADS_ORDER_LIST");
            }

            if(orderList != null){
                for(Order order: orderList){
                    // An empty APIType accepts every order; otherwise only orders whose type
                    // equals it are kept.
                    if(intent.getStringExtra("APIType").isEmpty() == true){
                        completedList.add(order);
                    }else if(intent.getStringExtra("APIType").equals(order.getType())){
                        completedList.add(order);
                    }
                }
            }

            // Toggles between the empty-state message and the list, based on what has been
            // collected so far.
            if(completedList.size()!= 0){
                tvNoOrder.setVisibility(View.GONE);
                llHasOrderListing.setVisibility(View.VISIBLE);
            }else{
                tvNoOrder.setVisibility(View.VISIBLE);
                llHasOrderListing.setVisibility(View.GONE);
            }

            // The ad summary header appears only for a per-ad listing. It is filled with the coin
            // image (short name in lower case), the creation date and the trade type.
            if(adsId.equals("")){
                llManageAdsOrderSummary.setVisibility(View.GONE);
            }else{
                llManageAdsOrderSummary.setVisibility(View.VISIBLE);

                if(selectedAds != null) {
                    ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedAds.getCryptoCurrShortName().toLowerCase()));
                    tvAdsCreatedOn.setText(MarketplaceUtil.getLocalExpiredDate(selectedAds.getCreatedAt()));
                    tvLabelAdsTradeType.setText(selectedAds.getType()+" Advertisement");
                }
            }
        }
    }

    /**
     * A reload builds a new adapter around completedList. Append and update only notify the
     * current adapter, so an earlier reload must already have created one. The first request
     * always carries an empty lastId, which makes its response a reload.
     */
    private void notifyDataSetChanged(String stringAction){
        rvOrderListing.setLayoutManager(recyclerviewLayoutManager);
        if(stringAction.equals("reload") == true){
            orderListingAdapter = new OrderListingAdapter(context, completedList, OrderListingCompletedFragment.this);
            rvOrderListing.setAdapter(orderListingAdapter);
        }
        orderListingAdapter.notifyDataSetChanged();
    }

    /**
     * Builds Order objects with fixed ids without using any API response.
     */
    private List<Order> populateLocalOrderList(){
        List<Order> array = new ArrayList<>();
        Order temp = new Order();
        temp.setId("qwasr1");
        array.add(temp);
        temp.setId("Adasdaer2");
        array.add(temp);
        temp = new Order();
        temp.setId("Osdfsr3");
        array.add(temp);
        temp = new Order();
        temp.setId("oasd");
        array.add(temp);
        return array;
    }

    /**
     * Called by the adapter through OrderItemClick when an order is tapped. It opens the chat
     * screen that OrderListingFragment.orderChat builds for that order.
     */
    @Override
    public void toOrderDetailPage(Order currOrder) {
        Log.i("Tag", "getActivity for orderListingFragment = " + getActivity());
        // When the listing belongs to one of the user's own ads, the ad owner is the current user;
        // otherwise the owner is the user named on the order.
        startActivity(OrderListingFragment.orderChat(getActivity(), currOrder, !adsId.isEmpty()));
    }

}
