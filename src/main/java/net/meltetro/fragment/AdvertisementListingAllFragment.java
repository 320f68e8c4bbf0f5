/*
 * Lists the user's advertisements for the value held in status, loading pages through
 * MarketplaceUtil and receiving them as local broadcasts. onViewCreated registers the receiver and
 * then requests the first page. Each GetUserAdsListing broadcast goes to readIntent, which clears
 * or extends allAdsList when the status matches, and then to notifyDataSetChanged, which rebuilds
 * or refreshes the adapter. The scroll listener requests the next page at the bottom and repeats
 * the first request at the top, and isCallingAPI blocks further scroll requests until this
 * listing's page arrives. Tapping an item opens ManageOrdersActivity for that advertisement.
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
 * Registered with the adapter as its click callback, so item taps arrive at toManageAdvertisement.
 */
public class AdvertisementListingAllFragment extends Fragment implements ManageAdvertisementAdapter.AdvertItemClick {

    private XunApplication application;
    private ManageAdvertisementActivity parentActivity;
    private Context context;
    private RecyclerView rvManageAdvertisement;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private ManageAdvertisementAdapter manageAdvertisementAdapter;
    /**
     * Receives each incoming page in turn; its items are then copied into allAdsList.
     */
    private List<Advertisement> advertisementList = new ArrayList<>();
    /**
     * Accumulates every loaded page and backs the adapter directly, so edits to it appear after
     * notifyDataSetChanged.
     */
    private List<Advertisement> allAdsList = new ArrayList<>();
    private Dialog loadingDialog;
    private TextView tvNoOrder;

    /**
     * True from the moment a request starts until a response with this status arrives; while it is
     * set, scrolling to either end sends nothing.
     */
    private boolean isCallingAPI = false;
    /**
     * Holds the first visible position from the previous scroll-state change, so a larger current
     * value means the list moved down.
     */
    private int lastFirstVisibleItem = 0;

    private String tag = getClass().getSimpleName();
    /**
     * Static and shared by all instances of this class; it is passed with every request and must
     * equal a broadcast's APIStatus for that broadcast to change the list.
     */
    private static String status = "";
    private String encodeStreamJID = "";
    private String type = "";
    /**
     * Not reassigned anywhere here, so each call that passes it sends this starting value.
     */
    private String lastId = "";
    private String pageSize = "30";
    private String orderBy = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the fragment as not visible to the user at creation; the override further down
        // simply calls the superclass.
        setUserVisibleHint(false);
        this.application = (XunApplication) this.getActivity().getApplication();
        this.context = application.getApplicationContext();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.getContext());
        // The cast requires the host to be ManageAdvertisementActivity, whose loadingDialog and
        // type fields this fragment reads.
        this.parentActivity = (ManageAdvertisementActivity) this.getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_advertisement, container, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rvManageAdvertisement = view.findViewById(R.id.rvManageAdvertisement);
        this.tvNoOrder = view.findViewById(R.id.tvNoOrder);
        this.recyclerviewLayoutManager = new LinearLayoutManager(this.context);
        // The same dialog object the parent activity holds, so dismissing it here closes the
        // activity's dialog.
        this.loadingDialog = parentActivity.loadingDialog;
        // The receiver must exist before the first request, or its response broadcast would have
        // no listener.
        setupBroadcastReceiver();

        this.encodeStreamJID = General.getEncodeStreamJID(this.getActivity(), this.application.getUsername());
        // Raised before the first request so scrolling cannot send a duplicate while the first
        // page is loading.
        isCallingAPI = true;
        type = parentActivity.type;
        MarketplaceUtil.callXunAPIGetUserAdsListing(this.getActivity(), this.encodeStreamJID, type, status, this.lastId, this.pageSize, this.orderBy, this.loadingDialog);

        this.rvManageAdvertisement.addOnScrollListener(new RecyclerView.OnScrollListener() {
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
                // Example: if the first visible position moves from 10 to 22 with 8 attached
                // children and 30 items, 22 + 8 equals 30, so the bottom is reached and the next
                // page is requested.
                if (lastFirstVisibleItem < firstVisibleItem) {
                    // Scroll Down
                    // Check if bottom has been reached
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        if (!isCallingAPI) {
                            isCallingAPI = true;
                            // The id of the last advertisement loaded marks where the next page
                            // should begin.
                            Advertisement lastAdvertisement = allAdsList.get(allAdsList.size() - 1);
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
                            // At the top the listing is requested again with the unchanged lastId,
                            // as on the first load.
                            MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API? mLastFirstVisibleItem>firstVisibleItem");
                    }
                }
                // Stored after every state change, even when no request is sent.
                lastFirstVisibleItem = firstVisibleItem;
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("tag", "orderlist in cancelled onDestroyview = " );
        // Undoes the registration from onViewCreated; each newly created view registers its own
        // receiver.
        this.localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void setupBroadcastReceiver() {
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "GetUserAdsListing":
                        // readIntent checks the status itself, so calling it before the check
                        // below leaves the list unchanged for other listings.
                        readIntent(intent);
                        // Responses for another status belong to another listing and leave this
                        // one untouched.
                        if (status.equals(intent.getStringExtra("APIStatus"))) {
                            // readIntent cleared the list for an empty APILastId, so a new adapter
                            // is built; for a non-empty one the page was appended and the current
                            // adapter is only refreshed.
                            if (intent.getStringExtra("APILastId").isEmpty()) {
                                notifyDataSetChanged("reload");
                            } else {
                                notifyDataSetChanged("append");
                            }
                            // Cleared only by a response for this fragment's status, so paging
                            // resumes once its own page has arrived.
                            isCallingAPI = false;
                        }
                        // Dismissed for every GetUserAdsListing broadcast, whatever its status.
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    case "updateAdapterChanged":
                        String callbackAdvertisementId = intent.getStringExtra("advertisementId");
                        // A missing extra gives an unread count of 0.
                        int callbackAdvertisementUnread = intent.getIntExtra("advertisementUnread", 0);

                        // Stops at the first advertisement with a matching id, refreshes the list
                        // and returns; when there is no match, nothing is refreshed.
                        for (int i = 0 ; i < allAdsList.size(); i++) {
                            Advertisement ads = allAdsList.get(i);
                            if (ads.getId().equals(callbackAdvertisementId)) {
                                ads.setUnreadCount(callbackAdvertisementUnread);
                                allAdsList.set(i, ads);
                                notifyDataSetChanged("update");
                                return;
                            }
                        }
                        break;
                    case "EndDeleteAdvertisement":
                        // A finished deletion triggers a fresh request from lastId, and the dialog
                        // is dismissed as soon as the call has been made.
                        MarketplaceUtil.callXunAPIGetUserAdsListing(parentActivity, encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        MarketplaceUtil.dismissLoadingDialogMP(parentActivity, loadingDialog);
                        break;
                }
            }
        };

        //Filter
        IntentFilter intentFilter = new IntentFilter();
        // Filters the receiver down to the three actions handled in onReceive.
        intentFilter.addAction("GetUserAdsListing");
        intentFilter.addAction("updateAdapterChanged");
        intentFilter.addAction("EndDeleteAdvertisement");

        //Register the receiver using the activity context
        this.localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void readIntent(Intent intent) {
        // A non-matching status skips all the work below; when the status matches, the APILastId
        // extra must be present.
        if (intent != null && intent.getStringExtra("APIStatus").equals(status)) {
            if (intent.getStringExtra("APILastId").isEmpty()) {
                allAdsList.clear();
            }

            Bundle bundle = intent.getBundleExtra("bundle");
            // The page is read as a Serializable from ADS_LIST inside the "bundle" extra; when it
            // is null no items are added, but the views below are still updated.
            this.advertisementList = (List<Advertisement>) bundle.getSerializable("ADS_LIST");

            if (this.advertisementList != null) {
                for(Advertisement advertisement : this.advertisementList) {
                    allAdsList.add(advertisement);
                }
            }

            // With nothing loaded, the empty-state text replaces the list.
            if (allAdsList.size() != 0) {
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
        this.rvManageAdvertisement.setLayoutManager(recyclerviewLayoutManager);

        // Only "reload" creates an adapter, so "append" and "update" need a reload to have run
        // before them.
        if (mode.equals("reload")) {
            this.manageAdvertisementAdapter = new ManageAdvertisementAdapter(this.context, allAdsList, this);
            this.rvManageAdvertisement.setAdapter(this.manageAdvertisementAdapter);
        }

        this.manageAdvertisementAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a one-item list with a fixed id, without calling the API.
     */
    private List<Advertisement> populateLocalAdvertisementList() {
        List<Advertisement> result = new ArrayList<>();

        Advertisement ads = new Advertisement();
        ads.setId("Advertisement1");
        result.add(ads);

        return result;
    }

    @Override
    public void toManageAdvertisement(Advertisement ads) {
        // To Manage Orders Activity
        Intent i = new Intent(getActivity(), ManageOrdersActivity.class);
        i.putExtra("adsId", ads.getId());
        i.putExtra("type", ads.getTypeReversed());
        i.putExtra("selectedAds", ads);
        // With this flag, if ManageOrdersActivity is already in the task, the activities above it
        // are closed before it takes this intent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
