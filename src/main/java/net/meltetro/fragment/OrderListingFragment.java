/*
 * Lists marketplace orders with one status in a RecyclerView and loads them page by page. Requests
 * go through MarketplaceUtil, using the filters the host ManageOrdersActivity holds: orders of a
 * trade type when its advertisement id is empty, otherwise the orders of that one advertisement.
 * Results come back as local broadcasts, which readIntent merges into inProgressList before the
 * adapter is rebuilt or notified. isCallingAPI is set when a request starts and cleared by a
 * result for this status, so scrolling starts no new request while one is pending. Tapping a row
 * opens the order's chat through orderChat.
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

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.ManageOrdersActivity;
import net.meltetro.adapters.OrderListingAdapter;
import net.meltetro.model.Advertisement;
import net.meltetro.model.Order;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

public class OrderListingFragment extends Fragment implements OrderListingAdapter.OrderItemClick {

    private String tag = this.getClass().getSimpleName();
    /**
     * Static, so every instance of this fragment shares it; incoming results whose APIStatus
     * differs from it are ignored.
     */
    private static String status = "in_progress";
    private ManageOrdersActivity parentActivity;
    private RecyclerView rvOrderListing;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private OrderListingAdapter orderListingAdapter;
    private XunApplication application;
    private Context context;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private Dialog loadingDialog;
    /**
     * Holds only the most recent page read from a result broadcast; rows that stay on screen are
     * kept in inProgressList.
     */
    private List<Order> orderList = new ArrayList<>();
    /**
     * The list handed to the adapter on each reload; a first-page result clears it, a later page
     * is appended to it.
     */
    private List<Order> inProgressList = new ArrayList<>();
    private boolean isCallingAPI = false;
    /**
     * First visible position seen at the previous scroll-state change; comparing against it tells
     * whether the user scrolled down or up.
     */
    private int mLastFirstVisibleItem = 0;
    private String encodeStreamJID = "";
    private String type = "";
    /**
     * Left empty so that the first request and every reload-from-top ask for the first page.
     */
    private String lastId = "";
    private String pageSize = "30";
    private String orderBy = "";
    private TextView tvNoOrder;
    private LinearLayout llHasOrderListing;
    private LinearLayout llManageAdsOrderSummary;
    private ImageView ivCoinImage;
    private TextView tvAdsCreatedOn;
    private TextView tvLabelAdsTradeType;
    private ImageView ivAdsInfo;
    private String adsId = "";
    private Advertisement selectedAds = new Advertisement();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a ManageOrdersActivity, or the cast throws ClassCastException; the
        // loading dialog is the parent's own, so this fragment shows and dismisses the parent's
        // dialog.
        application = (XunApplication) getActivity().getApplication();
        context = getActivity();
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        parentActivity = (ManageOrdersActivity) getActivity();
        loadingDialog = parentActivity.loadingDialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_listing, container, false);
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

        recyclerviewLayoutManager = new LinearLayoutManager(context);

        // Registered before the first request is made, so a result broadcast sent for it finds the
        // receiver in place; onDestroyView removes it, keeping one registration per created view.
        setupBroadcastReceiver();

        encodeStreamJID = General.getEncodeStreamJID(getActivity(), application.getUsername());
        // Set before the first request so a scroll cannot start a second load until a result for
        // this status clears it.
        isCallingAPI = true;

        type = parentActivity.type;
        adsId = parentActivity.adsId;
        // An empty adsId selects the listing of all orders filtered by type; otherwise only the
        // selected advertisement's orders are requested and its details are kept for the summary
        // header.
        if (adsId.equals("")) {
            MarketplaceUtil.callXunAPIGetAdsOrderListing(getActivity(), encodeStreamJID, type, status, lastId, pageSize, orderBy, loadingDialog);
        } else {
            selectedAds = parentActivity.selectedAds;
            MarketplaceUtil.callXunAPIGetUserAdsOrderListing(getActivity(), encodeStreamJID, adsId, status, lastId, pageSize, orderBy, loadingDialog);
        }

        rvOrderListing.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(tag, "recyclerView onScrollStateChanged newState = " + newState);

                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                Log.i("testing", "loadddd: " + firstVisibleItem + " | " + visibleItemCount + " | " + totalItemCount + " | " + mLastFirstVisibleItem);

                // Runs only when scrolling settles or changes state, not on every pixel. Example:
                // the previous first position is 5, and now it is 12 with 8 rows visible out of
                // 20; since 5 < 12 and 12 + 8 = 20, the next page is requested after the last
                // loaded order.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    // reached the bottom: load the next page after the last order
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !isCallingAPI) {
                        isCallingAPI = true;

                        // The id of the last loaded order is the cursor for the next page; the
                        // request reads the parent's current type rather than the copy taken when
                        // the view was created.
                        Order lastOrder = inProgressList.get(inProgressList.size() - 1);
                        if (adsId.equals("")) {
                            MarketplaceUtil.callXunAPIGetAdsOrderListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastOrder.getId(), pageSize, orderBy, loadingDialog);
                        } else {
                            MarketplaceUtil.callXunAPIGetUserAdsOrderListing(getActivity(), encodeStreamJID, adsId, status, lastOrder.getId(), pageSize, orderBy, loadingDialog);
                        }

                        Log.i("testing", "loadddd: calling to API?");
                    }
                } else if (mLastFirstVisibleItem > firstVisibleItem) {
                    // back at the top: reload from the first page
                    if (firstVisibleItem == 0 && !isCallingAPI) {
                        isCallingAPI = true;

                        if (adsId.equals("")) {
                            MarketplaceUtil.callXunAPIGetAdsOrderListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        } else {
                            MarketplaceUtil.callXunAPIGetUserAdsOrderListing(getActivity(), encodeStreamJID, adsId, status, lastId, pageSize, orderBy, loadingDialog);
                        }

                        Log.i("testing", "loadddd: calling to API? mLastFirstVisibleItem>firstVisibleItem");
                    }
                }

                // Updated on every state change, including ones that started no request, so the
                // next comparison is against the latest position.
                mLastFirstVisibleItem = firstVisibleItem;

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
        // Balances the registration made in onViewCreated.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "GetAdsOrderListing":
                        // readIntent fills inProgressList first; the empty or non-empty APILastId
                        // then picks between building a fresh adapter and notifying the existing
                        // one.
                        readIntent(intent);
                        // check if press load more
                        if (intent.getStringExtra("APILastId").isEmpty()) {
                            notifyDataSetChanged("reload");
                        } else {
                            notifyDataSetChanged("append");
                        }

                        // Cleared only for this fragment's status; other tabs share the action.
                        if (status.equals(intent.getStringExtra("APIStatus"))) {
                            isCallingAPI = false;
                        }
                        // Dismissed for every result of this action, whatever its status.
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    case "GetUserAdsOrderListing":
                        readIntent(intent);
                        // check if press load more
                        if (intent.getStringExtra("APILastId").isEmpty()) {
                            notifyDataSetChanged("reload");
                        } else {
                            notifyDataSetChanged("append");
                        }
                        if (status.equals(intent.getStringExtra("APIStatus"))) {
                            isCallingAPI = false;
                        }
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    case "updateAdapterChanged":
                        // Get extra data included in the Intent
                        String advertisementId = intent.getStringExtra("advertisementId");
                        String orderId = intent.getStringExtra("orderId");
                        int unread = intent.getIntExtra("chatroomUnread", 0);

                        for (int i = 0; i < inProgressList.size(); i++) {
                            Order order = inProgressList.get(i);
                            if (order.getAdvertisementId().equals(advertisementId) && order.getId().equals(orderId)) {
                                order.setUnreadCount(unread);
                                inProgressList.set(i, order);
                                notifyDataSetChanged("update");
                                break;
                            }
                        }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GetAdsOrderListing");
        intentFilter.addAction("GetUserAdsOrderListing");
        intentFilter.addAction("updateAdapterChanged");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Does nothing unless the result's APIStatus equals this fragment's status; a result with an
     * empty APILastId is a first page and replaces the list.
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            if (intent.getStringExtra("APIStatus").equals(status)) {
                if (intent.getStringExtra("APILastId").isEmpty()) {
                    inProgressList.clear();
                }
                Bundle bundle = intent.getBundleExtra("bundle");
                // Results from the two endpoints store their orders under different bundle keys;
                // when neither key holds a list, the list and the views are left untouched.
                if (bundle.containsKey("ORDER_LIST")) {
                    orderList = (List<Order>) bundle.getSerializable("ORDER_LIST");
                } else {
                    orderList = (List<Order>) bundle.getSerializable("ADS_ORDER_LIST");
                }
                if (orderList != null) {
                    for (Order order : orderList) {

                        // get the type
                        if (intent.getStringExtra("APIType").isEmpty()) {
                            inProgressList.add(order);
                        } else if (intent.getStringExtra("APIType").equals(order.getType())) {
                            inProgressList.add(order);
                        }
                    }

                    // Shows the empty-state text or the list, based on the total rows after
                    // merging, not on the size of this page.
                    if (inProgressList.size() != 0) {
                        tvNoOrder.setVisibility(View.GONE);
                        llHasOrderListing.setVisibility(View.VISIBLE);
                    } else {
                        tvNoOrder.setVisibility(View.VISIBLE);
                        llHasOrderListing.setVisibility(View.GONE);
                    }

                    // The summary header only appears for a single advertisement's orders; its
                    // coin image is looked up by the lowercased currency short name and its label
                    // is the advertisement type followed by " Advertisement".
                    if (adsId.equals("")) {
                        llManageAdsOrderSummary.setVisibility(View.GONE);
                    } else {
                        llManageAdsOrderSummary.setVisibility(View.VISIBLE);

                        if (selectedAds != null) {
                            ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedAds.getCryptoCurrShortName().toLowerCase()));
                            tvAdsCreatedOn.setText(MarketplaceUtil.getLocalExpiredDate(selectedAds.getCreatedAt()));
                            tvLabelAdsTradeType.setText(selectedAds.getType() + " Advertisement");
                        }
                    }
                }
            }
        }
    }

    /**
     * "reload" builds a new adapter over inProgressList; "append" and "update" only notify the
     * adapter made by the latest reload, so one must have run before.
     */
    private void notifyDataSetChanged(String adapterFlag) {
        rvOrderListing.setLayoutManager(recyclerviewLayoutManager);
        if (adapterFlag.equals("reload")) {
            orderListingAdapter = new OrderListingAdapter(context, inProgressList, this);
            rvOrderListing.setAdapter(orderListingAdapter);
        }

        orderListingAdapter.notifyDataSetChanged();
    }

    @Override
    public void toOrderDetailPage(Order order) {
        Log.i("Tag", "getActivity for orderListingFragment = " + getActivity());
        // A non-empty adsId means the orders belong to the user's own advertisement, so the user
        // is passed to the chat as the advertisement's owner.
        startActivity(orderChat(getActivity(), order, !adsId.isEmpty()));
    }

    /**
     * The order's chat, as an order listing opens it (a marketplace notification too): the
     * order's details, and the advertisement's owner, the user when isMarketplaceAdvertisementOwner.
     */
    public static Intent orderChat(Context context, Order order, boolean isMarketplaceAdvertisementOwner) {
        XunApplication application = XunApplication.getInstance();
        // The chatroom id is the order number joined to the marketplace host, for example order
        // number A1 gives "A1@" followed by the configured host.
        String chatroomId = order.getOrderNo() + "@" + BuildConfig.marketplace_host;
        // When the user owns the advertisement, the owner name and nickname are the user's own;
        // otherwise they are taken from the order's counterpart.
        String marketplaceAdvertisementOwnerUserName = isMarketplaceAdvertisementOwner ? application.getUsername() : order.getUsername();
        String marketplaceAdvertisementOwnerUserNameNick = isMarketplaceAdvertisementOwner ? application.getDisplayName() : order.getNickname();
        Intent intent = new Intent(context, Chat2Activity.class);
        intent.putExtra("chatroomId", chatroomId);
        intent.putExtra("chatroomType", "marketplace");
        // If Chat2Activity is already in the task, the activities above it are closed and that
        // instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("advertisementId", order.getAdvertisementId());
        intent.putExtra("currency", order.getCurrency());
        intent.putExtra("status", order.getStatus());
        intent.putExtra("expiredAt", order.getExpiredAt());
        intent.putExtra("cryptoCurrency", order.getCryptoCurrency());
        intent.putExtra("type", order.getType());
        intent.putExtra("orderNo", order.getOrderNo());
        intent.putExtra("price", order.getPrice());
        intent.putExtra("username", order.getUsername());
        intent.putExtra("hasRated", order.getHasRated());
        intent.putExtra("nickname", order.getNickname());
        intent.putExtra("quantity", order.getQuantity());
        intent.putExtra("amount", order.getAmount());
        intent.putExtra("totalTrade", order.getTotalTrade());
        intent.putExtra("userRating", order.getUserRating());
        intent.putExtra("maxRating", order.getMaxRating());
        intent.putExtra("paymentMethod", order.getPaymentMethod());
        intent.putExtra("info", order.getInfo());
        intent.putExtra("remarks", order.getRemarks());
        intent.putExtra("marketplaceAdvertisementOwner", isMarketplaceAdvertisementOwner);
        intent.putExtra("marketplaceAdvertisementOwnerUserName", marketplaceAdvertisementOwnerUserName);
        intent.putExtra("marketplaceAdvertisementOwnerUserNameNick", marketplaceAdvertisementOwnerUserNameNick);
        return intent;
    }


}
