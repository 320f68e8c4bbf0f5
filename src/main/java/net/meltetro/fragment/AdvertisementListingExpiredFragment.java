/*
 * Shows the signed-in user's advertisements with status "expired" in a vertical list that is
 * loaded page by page through MarketplaceUtil, with each page coming back as a local broadcast.
 * onViewCreated registers the receiver, sends the first request with an empty lastId and attaches
 * a scroll listener. The listener asks for the next page at the bottom, or for a fresh first page
 * when the user scrolls back to the top. Each response is checked against this fragment's status,
 * merged into expiredAdsList by readIntent and shown through notifyDataSetChanged. The
 * isCallingAPI flag, shared by the listener and the receiver, stops the listener from sending a
 * request while an earlier one is pending.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ManageAdvertisementActivity;
import net.meltetro.activity.ManageOrdersActivity;
import net.meltetro.adapters.ManageAdvertisementAdapter;
import net.meltetro.model.Advertisement;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

public class AdvertisementListingExpiredFragment extends Fragment implements ManageAdvertisementAdapter.AdvertItemClick {
    private String tag = getClass().getSimpleName();
    private RecyclerView rvManageAdvertisement;
    private Context context;
    private XunApplication application;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    /**
     * Holds only the most recent page taken from a response; readIntent replaces it each time and
     * copies its items into expiredAdsList.
     */
    private List<Advertisement> advertisementList = new ArrayList<>();
    /**
     * The list shown on screen. The adapter is built over this same instance, so it is changed in
     * place and never replaced.
     */
    private List<Advertisement> expiredAdsList = new ArrayList<>();
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private ManageAdvertisementAdapter manageAdvertisementAdapter;
    private ManageAdvertisementActivity parentActivity;
    /**
     * Becomes true when a listing request is sent and false again when a response carrying this
     * fragment's status arrives.
     */
    private boolean isCallingAPI = false;
    private Dialog loadingDialog;
    /**
     * First visible position at the previous scroll-state change, compared with the current one to
     * tell the scroll direction.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * This class never reassigns lastId, so requests that pass it always ask for the first page.
     * The response echoes it as an empty APILastId, which triggers a full reload.
     */
    private String encodeStreamJID = "", type = "", lastId = "", pageSize = "30", orderBy = "";
    private TextView tvNoOrder;
    /**
     * Sent with every request and compared with the APIStatus extra on every response, because
     * other fragments such as AdvertisementListingInactiveFragment listen for the same broadcast
     * action.
     */
    private static String status = "expired";

    /**
     * The cast means the hosting activity must be a ManageAdvertisementActivity, otherwise it
     * throws ClassCastException.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) getActivity().getApplication();
        context = application.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        parentActivity = (ManageAdvertisementActivity) getActivity();
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_advertisement, container, false);
    }

    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvManageAdvertisement = view.findViewById(R.id.rvManageAdvertisement);
        tvNoOrder = view.findViewById(R.id.tvNoOrder);
        recyclerviewLayoutManager = new LinearLayoutManager(context);
        // The loading dialog belongs to the parent activity and is shared with it. This fragment
        // only dismisses it, through MarketplaceUtil.
        loadingDialog = parentActivity.loadingDialog;
        // Registered before the first request is sent, so the receiver is already in place when
        // the response is broadcast.
        setupBroadcastReceiver();

        encodeStreamJID = General.getEncodeStreamJID(getActivity(), application.getUsername());
        // Set before the first request so the scroll listener cannot start another one until that
        // response arrives.
        isCallingAPI = true;
        type = parentActivity.type;
        MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, type, status, lastId, pageSize, orderBy, loadingDialog);

        rvManageAdvertisement.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(tag, "recyclerView onScrollStateChanged newState = " + newState);
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                Log.i("testing", "loadddd: "+firstVisibleItem+" | "+visibleItemCount+" | "+totalItemCount+" | "+lastFirstVisibleItem);

                // Example for scrolling down: the first visible item moves from 5 to 20 with 10
                // rows visible and 30 in total. Since 20 + 10 = 30, the next page is requested.
                if (lastFirstVisibleItem<firstVisibleItem) {
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        if (!isCallingAPI) {
                            isCallingAPI = true;

                            // The id of the last loaded item acts as the cursor. Its non-empty
                            // echo in APILastId makes the response append rather than reload.
                            Advertisement lastAdvertisement = expiredAdsList.get(expiredAdsList.size() - 1);
                            MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastAdvertisement.getId(), pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API?");
                    }
                } else if (lastFirstVisibleItem>firstVisibleItem) {
                    // Scrolling upward until position 0 is visible sends a first-page request,
                    // whose response clears and rebuilds the list.
                    if (firstVisibleItem==0) {
                        if (!isCallingAPI) {
                            isCallingAPI = true;
                            MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API? mLastFirstVisibleItem>firstVisibleItem");
                    }
                }

                // Saved after the comparisons so the next state change is measured against this
                // one. Equal positions trigger no request.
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

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "GetUserAdsListing":
                        // readIntent runs first so the list already holds the new items before the
                        // adapter is told about them.
                        readIntent(intent);
                        if (status.equals(intent.getStringExtra("APIStatus"))) {
                            // An empty APILastId marks a first-page response, which needs a new
                            // adapter. A later page only needs the existing adapter notified.
                            if (intent.getStringExtra("APILastId").isEmpty()) {
                                notifyDataSetChanged("reload");
                            } else {
                                notifyDataSetChanged("append");
                            }
                            // Cleared only by a response for this fragment's status.
                            isCallingAPI = false;
                        }
                        // Runs for every listing broadcast, including those for other statuses
                        // that this fragment ignores.
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;

                    case "updateAdapterChanged":
                        // Updates the unread count of the first item whose id matches, then stops.
                        // If no item matches, nothing changes. A missing count extra defaults to
                        // 0.
                        String callbackAdvertisementId = intent.getStringExtra("advertisementId");
                        int callbackAdvertisementUnread = intent.getIntExtra("advertisementUnread", 0);
                        for (int i = 0; i < expiredAdsList.size(); i++) {
                            Advertisement ads = expiredAdsList.get(i);
                            if (ads.getId().equals(callbackAdvertisementId)) {
                                ads.setUnreadCount(callbackAdvertisementUnread);
                                expiredAdsList.set(i, ads);
                                notifyDataSetChanged("update");
                                break;
                            }
                        }
                        break;

                    case "EndDeleteAdvertisement":
                        // After a deletion the first page is requested again, and its empty lastId
                        // makes the response rebuild the list.
                        MarketplaceUtil.callXunAPIGetUserAdsListing(parentActivity, encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        MarketplaceUtil.dismissLoadingDialogMP(parentActivity, loadingDialog);
                        break;

                    default:
                        break;
                }
            }
        };

        // The filter must list each action handled by the switch above, or that case never runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction("GetUserAdsListing");
        filter.addAction("updateAdapterChanged");
        filter.addAction("EndDeleteAdvertisement");
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Acts only on responses for this status. An empty APILastId clears the list before adding, so
     * a first page replaces it and later pages extend it: 30 items plus a 30-item page gives 60,
     * while a reload with 12 items gives 12.
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            if (intent.getStringExtra("APIStatus").equals(status)) {
                if (intent.getStringExtra("APILastId").isEmpty()) {
                    expiredAdsList.clear();
                }
                Bundle bundle = intent.getBundleExtra("bundle");
                // A null ADS_LIST adds nothing, but the empty-view toggle below still runs.
                advertisementList = (List<Advertisement>) bundle.getSerializable("ADS_LIST");
                if (advertisementList != null) {
                    for (Advertisement advertisement : advertisementList)
                        expiredAdsList.add(advertisement);
                }

                // If no items remain, tvNoOrder is shown and the list is hidden; otherwise the
                // reverse.
                if (expiredAdsList.size()!=0) {
                    tvNoOrder.setVisibility(View.GONE);
                    rvManageAdvertisement.setVisibility(View.VISIBLE);
                } else {
                    tvNoOrder.setVisibility(View.VISIBLE);
                    rvManageAdvertisement.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The same layout manager is set again on each call. "reload" builds a new adapter over
     * expiredAdsList; "append" and "update" only notify the existing adapter, which can still be
     * null before the first reload.
     */
    private void notifyDataSetChanged(String action) {
        rvManageAdvertisement.setLayoutManager(recyclerviewLayoutManager);
        if (action.equals("reload")) {
            manageAdvertisementAdapter = new ManageAdvertisementAdapter(context, expiredAdsList, this);
            rvManageAdvertisement.setAdapter(manageAdvertisementAdapter);
        }
        if (manageAdvertisementAdapter != null) {
            manageAdvertisementAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onViewCreated, so each view creation has exactly one
        // receiver registered.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Called by the adapter when an item is chosen. It passes the item's id, its reversed type and
     * the item itself. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
     * ManageOrdersActivity in the task.
     */
    @Override
    public void toManageAdvertisement(Advertisement advertisement) {
        Intent intent = new Intent(getActivity(), ManageOrdersActivity.class);
        intent.putExtra("adsId", advertisement.getId());
        intent.putExtra("type", advertisement.getTypeReversed());
        intent.putExtra("selectedAds", advertisement);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
