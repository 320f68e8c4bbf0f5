/*
 * Shows the user's advertisements with status "active" in a list that loads page by page through
 * MarketplaceUtil and is filled from local broadcasts. onViewCreated registers a receiver and then
 * requests the first page. Each GetUserAdsListing broadcast with a matching status goes through
 * readIntent, which clears or extends activeAdsList, and then through notifyDataSetChanged, which
 * rebuilds or refreshes the adapter. The scroll listener asks for the next page at the bottom and
 * for the first page again at the top, and isCallingAPI stops scrolling from starting a request
 * while one is pending. Tapping an item opens ManageOrdersActivity for that advertisement.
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

/**
 * Also acts as the adapter's click callback, so ManageAdvertisementAdapter calls
 * toManageAdvertisement on this fragment.
 */
public class AdvertisementListingActiveFragment extends Fragment implements ManageAdvertisementAdapter.AdvertItemClick {

    private XunApplication application;
    private ManageAdvertisementActivity parentActivity;
    private Context context;
    private RecyclerView rvManageAdvertisement;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private ManageAdvertisementAdapter manageAdvertisementAdapter;
    /**
     * Holds only the most recent page read from a broadcast; readIntent replaces it each time and
     * copies its items into activeAdsList.
     */
    private List<Advertisement> advertisementList = new ArrayList<>();
    /**
     * Every page loaded so far, in arrival order; the adapter is built over this same list, so
     * changes show once notifyDataSetChanged runs.
     */
    private List<Advertisement> activeAdsList = new ArrayList<>();
    private Dialog loadingDialog;
    private TextView tvNoOrder;

    /**
     * Set before the initial and scroll-triggered requests, and cleared when a matching response
     * arrives; while it is true, reaching either end of the list starts no request.
     */
    private boolean isCallingAPI = false;
    /**
     * First visible position seen at the previous scroll-state change; comparing it with the
     * current position gives the scroll direction.
     */
    private int lastFirstVisibleItem = 0;

    private String tag = getClass().getSimpleName();
    /**
     * Static, so every instance of this class shares it; it is sent with each request and compared
     * with the APIStatus extra so that responses for other listings are skipped.
     */
    private static String status = "active";
    private String encodeStreamJID = "";
    private String type = "";
    /**
     * Never reassigned here, so every request that passes it sends this starting value; the
     * next-page request passes the last advertisement's id instead.
     */
    private String lastId = "";
    private String pageSize = "30";
    private String orderBy = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the fragment marked as not visible to the user; the override below only forwards
        // to the superclass.
        setUserVisibleHint(false);
        // The host must be a ManageAdvertisementActivity, because the activity is cast to it and
        // its loadingDialog and type are read later.
        this.application = (XunApplication) this.getActivity().getApplication();
        this.context = application.getApplicationContext();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.getContext());
        this.parentActivity = (ManageAdvertisementActivity) this.getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_advertisement, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rvManageAdvertisement = view.findViewById(R.id.rvManageAdvertisement);
        this.tvNoOrder = view.findViewById(R.id.tvNoOrder);
        this.recyclerviewLayoutManager = new LinearLayoutManager(this.context);
        // Shares the parent activity's dialog, so dismissing it here affects the dialog the
        // activity holds.
        this.loadingDialog = parentActivity.loadingDialog;
        // Registered before the first request, so the response broadcast has a listener when it
        // arrives.
        setupBroadcastReceiver();

        this.encodeStreamJID = General.getEncodeStreamJID(this.getActivity(), this.application.getUsername());
        // Set before the first request so a scroll event cannot start a second request before the
        // first page arrives.
        isCallingAPI = true;
        type = parentActivity.type;
        MarketplaceUtil.callXunAPIGetUserAdsListing(this.getActivity(), this.encodeStreamJID, type, status, this.lastId, this.pageSize, this.orderBy, this.loadingDialog);

        rvManageAdvertisement.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.i(tag, "recyclerView onScrolled dx = " + dx);
                Log.i(tag, "recyclerView onScrolled dy = " + dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(tag, "recyclerView onScrollStateChanged newState = " + newState);

                // Scroll Down or Up
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                Log.i("testing", "loadddd: " + firstVisibleItem+ " | " + visibleItemCount + " | " + totalItemCount + " | " + lastFirstVisibleItem);
                // Example: if the previous first position was 20 and it is now 25, the list moved
                // down; with 5 attached children and 30 items in the adapter, 25 + 5 equals 30, so
                // the next page is requested.
                if (lastFirstVisibleItem < firstVisibleItem) {
                    // Scroll Down
                    // Check if bottom has been reached
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        if (!isCallingAPI) {
                            isCallingAPI = true;
                            // The next page is asked for after the last loaded advertisement,
                            // whose id serves as the paging cursor.
                            Advertisement lastAdvertisement = activeAdsList.get(activeAdsList.size() - 1);
                            MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastAdvertisement.getId(), pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API?");
                    }
                } else if (lastFirstVisibleItem > firstVisibleItem) {
                    // Scroll Up
                    // Check if the top has been reached
                    if (firstVisibleItem == 0) {
                        if (!isCallingAPI) {
                            isCallingAPI = true;
                            // Reaching the top repeats the initial request with the unchanged
                            // lastId.
                            MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API? mLastFirstVisibleItem>firstVisibleItem");
                    }
                }
                // Updated on every state change, including those that start no request.
                lastFirstVisibleItem = firstVisibleItem;
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onViewCreated; each new view registers a fresh
        // receiver.
        this.localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void setupBroadcastReceiver() {
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "GetUserAdsListing":
                        // A response for another status is ignored entirely, leaving the list, the
                        // dialog and isCallingAPI as they are.
                        if (!status.equals(intent.getStringExtra("APIStatus"))) {
                            break;
                        }
                        readIntent(intent);
                        // An empty APILastId marks a first page: readIntent has already cleared
                        // the list, so a new adapter is built; otherwise the page was appended and
                        // the existing adapter is refreshed.
                        if (intent.getStringExtra("APILastId").isEmpty()) {
                            notifyDataSetChanged("reload");
                        } else {
                            notifyDataSetChanged("append");
                        }
                        // Runs only for GetUserAdsListing broadcasts carrying this listing's status,
                        // so only those responses unblock paging.
                        isCallingAPI = false;
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    case "updateAdapterChanged":
                        String callbackAdvertisementId = intent.getStringExtra("advertisementId");
                        // Defaults to 0 when the extra is missing.
                        int callbackAdvertisementUnread = intent.getIntExtra("advertisementUnread", 0);

                        // Only the first advertisement whose id matches is updated, and then the
                        // receiver returns; if no id matches, nothing changes.
                        for (int i = 0 ; i < activeAdsList.size() ; i++) {
                            Advertisement ads = activeAdsList.get(i);
                            if (ads.getId().equals(callbackAdvertisementId)) {
                                ads.setUnreadCount(callbackAdvertisementUnread);
                                activeAdsList.set(i, ads);
                                notifyDataSetChanged("update");
                                return;
                            }
                        }
                        break;
                    case "EndDeleteAdvertisement":
                        // After a deletion the listing is requested again from lastId, and the
                        // dialog is dismissed as soon as the call has been made.
                        MarketplaceUtil.callXunAPIGetUserAdsListing(parentActivity, encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        MarketplaceUtil.dismissLoadingDialogMP(parentActivity, loadingDialog);
                        break;
                }
            }
        };

        //Filter
        IntentFilter intentFilter = new IntentFilter();
        // Only these three actions reach onReceive.
        intentFilter.addAction("GetUserAdsListing");
        intentFilter.addAction("updateAdapterChanged");
        intentFilter.addAction("EndDeleteAdvertisement");

        //Register the receiver using the activity context
        this.localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void readIntent(Intent intent) {
        // Checks the status again, so a non-matching response leaves the list and the views
        // untouched; APIStatus and APILastId must both be present.
        if (intent != null && intent.getStringExtra("APIStatus").equals(status)) {
            if (intent.getStringExtra("APILastId").isEmpty()) {
                activeAdsList.clear();
            }

            Bundle bundle = intent.getBundleExtra("bundle");
            // The page arrives as a Serializable under ADS_LIST inside the "bundle" extra; a null
            // value adds nothing but still updates the empty-state views.
            this.advertisementList = (List<Advertisement>) bundle.getSerializable("ADS_LIST");

            if (this.advertisementList != null) {
                for(Advertisement advertisement : this.advertisementList) {
                    activeAdsList.add(advertisement);
                }
            }

            // Shows the empty-state text when no advertisements are loaded, and the list
            // otherwise.
            if (activeAdsList.size() != 0) {
                tvNoOrder.setVisibility(View.GONE);
                rvManageAdvertisement.setVisibility(View.VISIBLE);
            } else {
                tvNoOrder.setVisibility(View.VISIBLE);
                rvManageAdvertisement.setVisibility(View.GONE);
            }
        }
    }

    private void notifyDataSetChanged(String mode) {
        // Attach the layout manager, and a new adapter on reload
        rvManageAdvertisement.setLayoutManager(this.recyclerviewLayoutManager);

        // "append" and "update" only notify the current adapter, so they rely on an earlier
        // "reload" having created it.
        if (mode.equals("reload")) {
            this.manageAdvertisementAdapter = new ManageAdvertisementAdapter(this.context, activeAdsList, this);
            rvManageAdvertisement.setAdapter(this.manageAdvertisementAdapter);
        }

        this.manageAdvertisementAdapter.notifyDataSetChanged();
    }

    @Override
    public void toManageAdvertisement(Advertisement ads) {
        // To Manage Orders Activity
        Intent i = new Intent(getActivity(), ManageOrdersActivity.class);
        i.putExtra("adsId", ads.getId());
        i.putExtra("type", ads.getTypeReversed());
        i.putExtra("selectedAds", ads);
        // If ManageOrdersActivity is already in this task, the activities above it are closed
        // before it receives this intent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
