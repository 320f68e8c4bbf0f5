/*
 * Shows the signed-in user's advertisements with status "inactive" as a list that is loaded one
 * page at a time through MarketplaceUtil, with each page coming back as a local broadcast.
 * onViewCreated registers a receiver, sends a first-page request with an empty lastId and installs
 * a scroll listener. That listener fetches the next page at the end of the list, or a new first
 * page when the user scrolls back up to the top. Responses whose APIStatus matches are merged into
 * inactiveAdsList by readIntent and then displayed by notifyDataSetChanged. The isCallingAPI flag
 * is shared between the listener and the receiver so the listener waits for a pending response
 * before requesting again.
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

public class AdvertisementListingInactiveFragment extends Fragment implements ManageAdvertisementAdapter.AdvertItemClick {
    private String tag = getClass().getSimpleName();
    private RecyclerView rvManageAdvertisement;
    private Context context;
    private XunApplication application;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    /**
     * Receives each response's page, replacing the previous page, before its items are copied into
     * inactiveAdsList.
     */
    private List<Advertisement> advertisementList = new ArrayList<>();
    /**
     * Backs the adapter directly, so it is cleared and extended in place rather than swapped for a
     * new list.
     */
    private List<Advertisement> inactiveAdsList = new ArrayList<>();
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private ManageAdvertisementAdapter manageAdvertisementAdapter;
    private ManageAdvertisementActivity parentActivity;
    /**
     * True from sending a listing request until a response with this fragment's status is handled.
     */
    private boolean isCallingAPI = false;
    private Dialog loadingDialog;
    /**
     * Position of the first visible row at the last scroll-state change, used to decide whether
     * the user scrolled down or up.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * lastId is never reassigned here and so always means "first page". pageSize is passed to the
     * request as a string.
     */
    private String encodeStreamJID = "", type = "", lastId = "", pageSize = "30", orderBy = "";
    private TextView tvNoOrder;
    /**
     * Sent with each request and matched against each response's APIStatus, since
     * AdvertisementListingExpiredFragment receives the same broadcasts.
     */
    private static String status = "inactive";

    /**
     * The activity is cast to ManageAdvertisementActivity, so this fragment can only be hosted
     * there. Its loadingDialog and type fields are read later.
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
        // Shares the parent activity's loading dialog, which MarketplaceUtil dismisses after
        // responses.
        loadingDialog = parentActivity.loadingDialog;
        // The receiver is registered before the request below is sent so that it can receive the
        // response broadcast.
        setupBroadcastReceiver();

        encodeStreamJID = General.getEncodeStreamJID(getActivity(), application.getUsername());
        // Marks the initial request as pending so scrolling cannot duplicate it.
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

                // Example for scrolling down: the first visible item goes from 0 to 22 with 8 rows
                // visible and 30 items in total. Since 22 + 8 = 30, the end is reached and the
                // next page is requested.
                if (lastFirstVisibleItem<firstVisibleItem) {
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        if (!isCallingAPI) {
                            isCallingAPI = true;

                            // The last item's id is the paging cursor. The response echoes it as a
                            // non-empty APILastId, so the new items are appended.
                            Advertisement lastAdvertisement = inactiveAdsList.get(inactiveAdsList.size() - 1);
                            MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastAdvertisement.getId(), pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API?");
                    }
                } else if (lastFirstVisibleItem>firstVisibleItem) {
                    // Reaching position 0 while scrolling up requests the first page again, which
                    // clears and rebuilds the list.
                    if (firstVisibleItem==0) {
                        if (!isCallingAPI) {
                            isCallingAPI = true;
                            MarketplaceUtil.callXunAPIGetUserAdsListing(getActivity(), encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        }
                        Log.i("testing", "loadddd: calling to API? mLastFirstVisibleItem>firstVisibleItem");
                    }
                }

                // Stored last so the next scroll-state change compares against this position.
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
                        // The list must be updated by readIntent before the adapter is notified
                        // below.
                        readIntent(intent);
                        if (status.equals(intent.getStringExtra("APIStatus"))) {
                            // An empty APILastId means a first page, which gets a new adapter. Any
                            // other value means appended items.
                            if (intent.getStringExtra("APILastId").isEmpty()) {
                                notifyDataSetChanged("reload");
                            } else {
                                notifyDataSetChanged("append");
                            }
                            // Reset only for a listing response to this fragment's status.
                            isCallingAPI = false;
                        }
                        // The dialog is dismissed for every listing broadcast, whichever status it
                        // carries.
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;

                    case "updateAdapterChanged":
                        // The first item with a matching id gets the new unread count, then the
                        // loop stops. The count defaults to 0 when the extra is absent.
                        String callbackAdvertisementId = intent.getStringExtra("advertisementId");
                        int callbackAdvertisementUnread = intent.getIntExtra("advertisementUnread", 0);
                        for (int i = 0; i < inactiveAdsList.size(); i++) {
                            Advertisement ads = inactiveAdsList.get(i);
                            if (ads.getId().equals(callbackAdvertisementId)) {
                                ads.setUnreadCount(callbackAdvertisementUnread);
                                inactiveAdsList.set(i, ads);
                                notifyDataSetChanged("update");
                                break;
                            }
                        }
                        break;

                    case "EndDeleteAdvertisement":
                        // Following a deletion, the first page is fetched again so the list is
                        // rebuilt from the response.
                        MarketplaceUtil.callXunAPIGetUserAdsListing(parentActivity, encodeStreamJID, parentActivity.type, status, lastId, pageSize, orderBy, loadingDialog);
                        MarketplaceUtil.dismissLoadingDialogMP(parentActivity, loadingDialog);
                        break;

                    default:
                        break;
                }
            }
        };

        // Every action handled in onReceive has to be added to the filter to be delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("GetUserAdsListing");
        filter.addAction("updateAdapterChanged");
        filter.addAction("EndDeleteAdvertisement");
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Ignores responses for other statuses. An empty APILastId clears the list first: a 30-item
     * list plus a 30-item next page holds 60 items, while a first page of 5 leaves 5.
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            if (intent.getStringExtra("APIStatus").equals(status)) {
                if (intent.getStringExtra("APILastId").isEmpty()) {
                    inactiveAdsList.clear();
                }
                Bundle bundle = intent.getBundleExtra("bundle");
                // If ADS_LIST is null, no items are added but visibility is still updated.
                advertisementList = (List<Advertisement>) bundle.getSerializable("ADS_LIST");
                if (advertisementList != null) {
                    for (Advertisement advertisement : advertisementList)
                        inactiveAdsList.add(advertisement);
                }
                // When the list is empty, tvNoOrder replaces the RecyclerView; otherwise the
                // RecyclerView is shown.
                if (inactiveAdsList.size()!=0) {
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
     * Sets the same layout manager again each time. "reload" creates an adapter over
     * inactiveAdsList. Any other action expects an adapter created by an earlier reload and just
     * notifies it.
     */
    private void notifyDataSetChanged(String action) {
        rvManageAdvertisement.setLayoutManager(recyclerviewLayoutManager);
        if (action.equals("reload")) {
            manageAdvertisementAdapter = new ManageAdvertisementAdapter(context, inactiveAdsList, this);
            rvManageAdvertisement.setAdapter(manageAdvertisementAdapter);
        }
        manageAdvertisementAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onViewCreated, keeping one registration per view.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Invoked by the adapter on item selection. It opens ManageOrdersActivity with the item's id,
     * reversed type and the item, and CLEAR_TOP drops any activities stacked above an existing
     * instance of it.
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
