/*
 * Shows the businesses the signed-in user follows in a list, with name search and a long-press
 * menu for details or unfollowing. onViewCreated fills the list from local database rows flagged
 * as followed, through loadBusinessList. handleWebserviceCallBack receives web responses by path:
 * the follow-list response rebuilds the list from server entries merged with local rows and writes
 * the result back to the database and image files. The unfollow response marks the stored business
 * as unfollowed and then reloads. followingListItems backs the adapter and is edited in place,
 * while tempFollowingListItems holds the full list that filter searches. The uuid field carries
 * the business being unfollowed from the menu action to its response.
 */
package net.meltetro.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.SearchBusinessListAdapter;

import org.json.JSONObject;

public class FollowingFragment extends Fragment {
    /**
     * Log tag taken from the runtime class's simple name, so a subclass logs under its own name.
     */
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Singleton consulted before web calls to choose between the server and the local database.
     */
    public NetworkConnection networkConnection = NetworkConnection.getInstance();

    public String parentFragment = "";

    private ListView followingList;
    /**
     * Backing list handed to the adapter. It is final and only ever cleared and refilled, so the
     * adapter keeps the same reference. After filter runs, it holds only the matching subset.
     */
    public final ArrayList<Business> followingListItems = new ArrayList<>();
    /**
     * Full, unfiltered copy of the last loaded list. filter reads from this copy and writes
     * matches into followingListItems. Each loader refreshes it at its end.
     */
    public ArrayList<Business> tempFollowingListItems = new ArrayList<>();
    public SearchBusinessListAdapter adapter;
    /**
     * True while a load or an unfollow request is pending. The Unfollow menu action returns early
     * while it is set.
     */
    public boolean isProcessing = false;
    /**
     * Set during the Business Info action and checked in onViewCreated: when true, the list is not
     * reloaded and only the cached footer size is reset. It is set back to false at the end of
     * both methods.
     */
    public boolean isNextPageClicked = false;

    public LinearLayout noRecordsLayout;
    public TextView noRecordsLabel, noRecordsDescription;
    /**
     * Measured size of the list, copied onto the empty-state layout so it fills the list area.
     * Zero means not measured yet.
     */
    private int contentWidth = 0, contentHeight = 0;

    /**
     * Context menu item IDs built from Menu.FIRST. onContextItemSelected compares against them.
     */
    private int menuBusinessInfo = Menu.FIRST + 0;
    private int menuUnfollow = Menu.FIRST + 1;

    /**
     * Business uuid and follow id of the pending unfollow. Inside loadBusinessList and the
     * follow-list branch of the callback, locals with the same names shadow these fields, so only
     * the unfollow branch reads the field uuid.
     */
    private String uuid = "", userUuid = "";

    public String searchText = "";
    public SearchView searchView;
    public boolean isSearching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        // Without this flag the host never calls onCreateOptionsMenu, and the search view would
        // not be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        // Cached here and used by the other methods for the username, so they depend on the view
        // having been created first.
        application = (XunApplication) getActivity().getApplication();

        View viewRoot = inflater.inflate(R.layout.activity_following, container, false);
        // Sets up the activity's bar for this screen: a title, a back arrow in place of the drawer
        // toggle, and a drawer locked closed so it can't be swiped open.
        application.setCurrentViewFragment("Following");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Following");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        followingList = view.findViewById(R.id.followingList);
        // The empty-state message lives in a list footer rather than a separate view, so it sits
        // where the rows would be. It is inflated with no parent, and its layout params are set
        // later.
        final View viewNoMoreRecords = LayoutInflater.from(getActivity()).inflate(R.layout.layout_no_chat, null, false);
        noRecordsLayout = viewNoMoreRecords.findViewById(R.id.noRecordsLayout);
        // Hidden until a load or filter finds zero items.
        noRecordsLayout.setVisibility(View.GONE);
        noRecordsLabel = viewNoMoreRecords.findViewById(R.id.noRecordsLabel);
        noRecordsDescription = viewNoMoreRecords.findViewById(R.id.noRecordsDescription);

        // Runs on every layout pass of the list but acts only while either cached dimension is
        // zero. It copies the list's size onto the empty-state layout. For example, a list laid
        // out at 1080 by 1600 gives the layout the same 1080 by 1600. The listener is never
        // removed. A params cast failure is caught and printed.
        followingList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can still fire after the fragment detaches, and the measurements are then
                // not needed.
                if (getActivity() == null) {
                    return;
                }
                try {
                    if (contentWidth == 0 || contentHeight == 0) {
                        contentWidth = followingList.getWidth();
                        contentHeight = followingList.getHeight();

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) noRecordsLayout.getLayoutParams();
                        params.width = contentWidth;
                        params.height = contentHeight;

                        noRecordsLayout.setLayoutParams(params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The false argument makes the footer unselectable, so tapping the empty-state area does
        // not reach the item click listener below.
        followingList.addFooterView(viewNoMoreRecords, null, false);

        adapter = new SearchBusinessListAdapter(followingListItems);
        followingList.setAdapter(adapter);
        followingList.setFastScrollEnabled(true);
        // Enables the long-press menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(followingList);

        followingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes followingListItems directly, so a tap during a search opens
                // the business from the filtered list.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).toBusinessDetailActivity("Following", followingListItems.get(position).getUuid(), null);
                }
            }
        });

        if (isNextPageClicked) {
            contentWidth = 0;
            contentHeight = 0;
        } else {
            // loadBusinessList clears this flag only when rows exist. onResume, which follows view
            // creation, clears it whenever the fragment is attached.
            isProcessing = true;

            try {
                URLEncoder.encode(application.getUsername(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Fills the list from the local database only. A server follow-list request is made
            // only after an unfollow.
            loadBusinessList();
        }
        isNextPageClicked = false;
    }

    /**
     * Rebuilds followingListItems from local rows with business_followed = 1. Values are read by
     * position in SELECT order: 0 id, 1 user uuid, 2 business uuid, 3 name, 4 image path, 5–13
     * email, website, address lines, city, state, postal, country, info, 14 verified, 15 status,
     * 16 company size, 17 created date, 18 block, 19 pin, 20 pin timestamp. Reordering the columns
     * means changing every index.
     */
    public void loadBusinessList() {
        Log.i(tag, "loadBusinessList()");

        // Cleared first so a repeated call does not append duplicates.
        followingListItems.clear();
        ArrayList<ArrayList<Object>> results = db.freeStyleSelect("SELECT id, business_user_uuid, business_uuid, business_name, business_image_path, business_email, business_website, " +
                "business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, " +
                "business_company_size, business_created_date, business_block, business_pin, business_pin_timestamp FROM business " +
                "WHERE business_followed = 1");
        Log.i(tag, " Information = " + results);
        if (!results.isEmpty()) {
            for (int i = 0; i < results.size(); i++) {
                Business business = new Business();

                String uuid = "", userUUID = "", name = "", email = "", website = "", address1 = "", address2 = "", city = "", state = "", postal = "", country = "", info = "", companySize = "";
                boolean block = false, pinned = false;
                int status = 0;
                byte[] image = null;
                Date createdDate = new Date();
                long pinnedTimestamp = 0;

                // Each column goes through toString before parsing. Only the image path, index 4,
                // is null-checked before that.
                business.setRowID(Long.valueOf(results.get(i).get(0).toString()));
                name = results.get(i).get(3).toString();
                Log.i(tag, " Information = " + results.get(i).get(1).toString());
                if (!results.get(i).get(1).toString().equals("")) {
                    userUUID = results.get(i).get(1).toString();
                }
                Log.i(tag, " Information = " + results.get(i).get(2).toString());
                if (!results.get(i).get(2).toString().equals("")) {
                    uuid = results.get(i).get(2).toString();
                }
                // Image bytes are loaded from the file path stored in the row. A null or empty
                // path leaves the image null.
                if (results.get(i).get(4) != null && !results.get(i).get(4).toString().equals("")) {
                    image = General.readImageFile(results.get(i).get(4).toString());
                }
                email = results.get(i).get(5).toString();
                website = results.get(i).get(6).toString();
                address1 = results.get(i).get(7).toString();
                address2 = results.get(i).get(8).toString();
                city = results.get(i).get(9).toString();
                state = results.get(i).get(10).toString();
                postal = results.get(i).get(11).toString();
                country = results.get(i).get(12).toString();
                info = results.get(i).get(13).toString();
                // Flags are stored as "1" for true. Any other text counts as false.
                if (results.get(i).get(14).toString().equals("1")) {
                    business.setVerified(true);
                } else {
                    business.setVerified(false);
                }
                status = Integer.valueOf(results.get(i).get(15).toString());
                companySize = results.get(i).get(16).toString();
                // Created dates are stored in seconds, and "0" keeps the current time from new
                // Date(). For example, 1500000000 becomes 1500000000000 milliseconds.
                if (!results.get(i).get(17).toString().equals("0")) {
                    createdDate.setTime(Long.valueOf(results.get(i).get(17).toString()) * 1000);
                }
                if (results.get(i).get(18).toString().equals("1")) {
                    block = true;
                } else {
                    block = false;
                }
                if (results.get(i).get(19).toString().equals("1")) {
                    pinned = true;
                } else {
                    pinned = false;
                }
                pinnedTimestamp = Long.valueOf(results.get(i).get(20).toString());

                business.setUserUuid(userUUID);
                business.setUuid(uuid);
                // Each item is tagged with the current username as its owner.
                business.setUserBelongID(application.getUsername());
                business.setName(name);
                business.setImage(image);
                business.setStatus(status);
                business.setCompanySize(companySize);
                business.setCreatedDate(createdDate);

                if (email != null && email.isEmpty() && email.equals("") && email == null) {
                    business.setEmail("");
                } else {
                    business.setEmail(email);
                }
                if (website != null && website.isEmpty() && website.equals("") && website == null) {
                    business.setWebsite("");
                } else {
                    business.setWebsite(website);
                }
                if (address1 != null && address1.isEmpty() && address1.equals("") && address1 == null) {
                    business.setAddress1("");
                } else {
                    business.setAddress1(address1);
                }
                if (address2 != null && address2.isEmpty() && address2.equals("") && address2 == null) {
                    business.setAddress2("");
                } else {
                    business.setAddress2(address2);
                }
                if (city != null && city.isEmpty() && city.equals("") && city == null) {
                    business.setCity("");
                } else {
                    business.setCity(city);
                }
                if (state != null && state.isEmpty() && state.equals("") && state == null) {
                    business.setState("");
                } else {
                    business.setState(state);
                }
                if (postal != null && postal.isEmpty() && postal.equals("") && postal == null) {
                    business.setPostal("");
                } else {
                    business.setPostal(postal);
                }
                if (country != null && country.isEmpty() && country.equals("") && country == null) {
                    business.setCountry("");
                } else {
                    business.setCountry(country);
                }
                if (info != null && info.isEmpty() && info.equals("") && info == null) {
                    business.setInfo("");
                } else {
                    business.setInfo(info);
                }

                // Every row here came from the followed filter, so the flag is set without reading
                // it.
                business.setFollowed(true);
                business.setBlock(block);
                business.setPinned(pinned);
                business.setPinnedTimestamp(pinnedTimestamp);

                followingListItems.add(business);
            }
            // The adapter refresh, the flag reset and the dialog dismissal run only when rows were
            // found. The empty case is handled below.
            adapter.notifyDataSetChanged();
            isProcessing = false;
            if (getActivity() != null) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
            }
        }

        Log.i(tag, " Tag...." + followingListItems.size());
        // Shows the empty-state footer with its label and hides the description line.
        if (followingListItems.size() == 0) {
            adapter.notifyDataSetChanged();
            noRecordsLayout.setVisibility(View.VISIBLE);
            noRecordsLabel.setVisibility(View.VISIBLE);
            noRecordsLabel.setText("No following businesses.");
            noRecordsDescription.setVisibility(View.GONE);
        } else {
            noRecordsLayout.setVisibility(View.GONE);
        }

        // Refreshes the search source. The visible list is not filtered again with searchText
        // here.
        tempFollowingListItems.clear();
        tempFollowingListItems.addAll(followingListItems);
    }

    /**
     * Chooses what to do by substring match on the request path. A follow-list response rebuilds
     * the list, and an unfollow response updates the stored business and reloads. Other paths are
     * ignored.
     */
    public void handleWebserviceCallBack(String path, CurlResponse response, Bundle params) {
        Map<String, Object> responseParams = response.getData();

        if (path.contains("/xun/business/follow/list/user")) {
            followingListItems.clear();
            String uuid = "", userUuid = "", name = "", email = "", website = "", address1 = "", address2 = "", city = "", state = "", postal = "", country = "", info = "", companySize = "";
            boolean verified = false, block = false, pinned = false;
            int status = 0;
            Date createdDate = new Date();
            long pinnedTimestamp = 0;

            // The response must hold this key, because size() is called on it outside the
            // per-entry try. Each element is cast to JSONObject inside the try, so an element of
            // another type is skipped.
            ArrayList<Object> xunBusinessFollow = (ArrayList<Object>) responseParams.get("xun_business_follow");
            String query = "";
            ArrayList<ArrayList<Object>> results = db.freeStyleSelect("SELECT business_uuid, business_name, business_image_path FROM business");
            Log.i(tag, "xunBusinessFollow = " + xunBusinessFollow);
            Log.i(tag, " Tag...Local = " + results.size());
            Log.i(tag, " Tag...Online = " + xunBusinessFollow.size());
            for (int i = 0; i < xunBusinessFollow.size(); i++) {
                try {
                    JSONObject object = (JSONObject) xunBusinessFollow.get(i);
                    Business business = new Business();

                    // Reset for every entry so values from the previous entry never fill in for a
                    // missing key or a missing local row.
                    uuid = "";
                    userUuid = "";
                    name = "";
                    email = "";
                    website = "";
                    address1 = "";
                    address2 = "";
                    city = "";
                    state = "";
                    postal = "";
                    country = "";
                    info = "";
                    companySize = "";
                    verified = false;
                    status = 0;
                    createdDate = new Date();
                    pinnedTimestamp = 0;
                    block = false;
                    pinned = false;

                    if (object.has("uuid")) {
                        userUuid = object.getString("uuid");
                    }
                    if (object.has("business_uuid")) {
                        uuid = object.getString("business_uuid");
                    }

                    // Looks up this user's stored row for the business so that fields absent from
                    // the server entry fall back to local values. The indexes differ from
                    // loadBusinessList: 0 id, 1 name, 2 image path, 3–11 email through info, 12
                    // verified, 13 status, 14 company size, 15 created date in seconds, 16 block,
                    // 17 pin, 18 pin timestamp.
                    ArrayList<ArrayList<Object>> businessInfo = db.freeStyleSelect("SELECT id, business_name, business_image_path, business_email, business_website, " +
                            "business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, " +
                            "business_company_size, business_created_date, business_block, business_pin, business_pin_timestamp FROM business " +
                            "WHERE business_user_belong_id = '" + escapeSqlString(application.getUsername()) + "' AND business_uuid = '" + escapeSqlString(uuid) + "'");
                    // With no stored row, the defaults above stay in place: empty strings, false
                    // flags, status 0 and the current time.
                    if (!businessInfo.isEmpty()) {
                        business.setRowID(Long.valueOf(businessInfo.get(0).get(0).toString()));
                        name = businessInfo.get(0).get(1).toString();
                        if (businessInfo.get(0).get(2) != null && !businessInfo.get(0).get(2).toString().equals("")) {
                            business.setImage(General.readImageFile(businessInfo.get(0).get(2).toString()));
                        }
                        email = businessInfo.get(0).get(3).toString();
                        website = businessInfo.get(0).get(4).toString();
                        address1 = businessInfo.get(0).get(5).toString();
                        address2 = businessInfo.get(0).get(6).toString();
                        city = businessInfo.get(0).get(7).toString();
                        state = businessInfo.get(0).get(8).toString();
                        postal = businessInfo.get(0).get(9).toString();
                        country = businessInfo.get(0).get(10).toString();
                        info = businessInfo.get(0).get(11).toString();
                        if (businessInfo.get(0).get(12).toString().equals("1")) {
                            verified = true;
                        } else {
                            verified = false;
                        }
                        status = Integer.valueOf(businessInfo.get(0).get(13).toString());
                        companySize = businessInfo.get(0).get(14).toString();
                        if (!businessInfo.get(0).get(15).toString().equals("0")) {
                            createdDate.setTime(Long.valueOf(businessInfo.get(0).get(15).toString()) * 1000);
                        }
                        if (businessInfo.get(0).get(16).toString().equals("1")) {
                            block = true;
                        } else {
                            block = false;
                        }
                        if (businessInfo.get(0).get(17).toString().equals("1")) {
                            pinned = true;
                        } else {
                            pinned = false;
                        }
                        pinnedTimestamp = Long.valueOf(businessInfo.get(0).get(18).toString());
                    }

                    // From here on, every field prefers the server value when its key is present
                    // and otherwise uses the local or default value.
                    if (object.has("uuid")) {
                        business.setUserUuid(object.getString("uuid"));
                    } else {
                        business.setUserUuid(userUuid);
                    }
                    if (object.has("business_uuid")) {
                        business.setUuid(object.getString("business_uuid"));
                    } else {
                        business.setUuid(uuid);
                    }
                    business.setUserBelongID(application.getUsername());
                    if (object.has("business_name")) {
                        business.setName(object.getString("business_name"));
                    } else {
                        business.setName(name);
                    }
                    // No key keeps the local row's image. An empty string, a single space or
                    // "undefined" gives null. Otherwise the URL must contain ".jpg" or ".png", and
                    // the downloaded bytes are kept only if BitmapFactory can decode them. A
                    // failed download throws into the per-entry catch, which skips the entry.
                    if (object.has("business_profile_picture_url")) {
                        Log.i(tag, "business profile picture url = " + object.getString("business_profile_picture_url"));
                        if (object.getString("business_profile_picture_url").equals("") ||
                                object.getString("business_profile_picture_url").equals("undefined") ||
                                object.getString("business_profile_picture_url").equals(" ")) {
                            business.setImage(null);
                        } else {
                            String profilePictureUrl = object.getString("business_profile_picture_url");
                            if (!profilePictureUrl.contains(".jpg") && !profilePictureUrl.contains(".png")) {
                                business.setImage(null);
                            } else {
                                byte[] business_profile_picture_url = General.fromUrlToByteArray(new URL(profilePictureUrl));
                                Bitmap bitmap = BitmapFactory.decodeByteArray(business_profile_picture_url, 0, business_profile_picture_url.length);

                                if (bitmap != null) {
                                    business.setImage(business_profile_picture_url);
                                } else {
                                    business.setImage(null);
                                }
                            }
                        }
                    }
                    if (object.has("business_email_address")) {
                        business.setEmail(object.getString("business_email_address"));
                    } else {
                        business.setEmail(email);
                    }
                    if (object.has("business_website")) {
                        business.setWebsite(object.getString("business_website"));
                    } else {
                        business.setWebsite(website);
                    }
                    if (object.has("business_address1")) {
                        business.setAddress1(object.getString("business_address1"));
                    } else {
                        business.setAddress1(address1);
                    }
                    if (object.has("business_address2")) {
                        business.setAddress2(object.getString("business_address2"));
                    } else {
                        business.setAddress2(address2);
                    }
                    if (object.has("business_city")) {
                        business.setCity(object.getString("business_city"));
                    } else {
                        business.setCity(city);
                    }
                    if (object.has("business_state")) {
                        business.setState(object.getString("business_state"));
                    } else {
                        business.setState(state);
                    }
                    if (object.has("business_postal")) {
                        business.setPostal(object.getString("business_postal"));
                    } else {
                        business.setPostal(postal);
                    }
                    if (object.has("business_country")) {
                        business.setCountry(object.getString("business_country"));
                    } else {
                        business.setCountry(country);
                    }
                    if (object.has("business_info")) {
                        business.setInfo(object.getString("business_info"));
                    } else {
                        business.setInfo(info);
                    }
                    if (object.has("business_verified")) {
                        // getInt accepts a JSON number or a numeric string. Only 1 means verified.
                        if (object.getInt("business_verified") == 1) {
                            business.setVerified(true);
                        } else {
                            business.setVerified(false);
                        }
                    } else {
                        business.setVerified(verified);
                    }
                    if (object.has("business_status")) {
                        business.setStatus(object.getInt("business_status"));
                    } else {
                        business.setStatus(status);
                    }
                    if (object.has("business_company_size")) {
                        business.setCompanySize(object.getString("business_company_size"));
                    } else {
                        business.setCompanySize(companySize);
                    }
                    if (object.has("business_created_date")) {
                        String businessCreatedDate = object.getString("business_created_date");
                        // The Z is quoted, so it is matched as literal text and the formatter's
                        // zone is set to UTC. On ParseException, the created date
                        // from the local row is not applied.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            Date parsedCreatedDate = sdf.parse(businessCreatedDate);
                            business.setCreatedDate(parsedCreatedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        business.setCreatedDate(createdDate);
                    }
                    // Block, pin and pin timestamp come only from the local row, because these
                    // server entries are not read for them.
                    business.setFollowed(true);
                    business.setBlock(block);
                    business.setPinned(pinned);
                    business.setPinnedTimestamp(pinnedTimestamp);

                    Log.i(tag, " Information = " + business.getUuid());
                    Log.i(tag, " Information = " + business.getUserUuid());
                    Log.i(tag, " Information = " + business.isFollowed());

                    // The merged business is handed to addBusiness before its image path is
                    // written, so the UPDATEs below find the row by owner and uuid.
                    db.addBusiness(business);

                    // File name is the part of the business uuid before the first "@":
                    // "shop42@host" gives "shop42", and a uuid without "@" is used whole. The
                    // backslash makes the regex match a literal @.
                    String fileName = business.getUuid().split("\\@")[0];
                    Log.i(tag, fileName);
                    // Both UPDATEs call writeImageFile with the same file name and bytes. The
                    // chatroom row for this business and the business row then store the returned
                    // path as text.
                    query = "UPDATE chatroom SET " +
                            "chatroom_image_path = '" + escapeSqlString(String.valueOf(General.writeImageFile(getContext(), fileName, business.getImage()))) + "' " +
                            "WHERE chatroom_belong_id = '" + escapeSqlString(application.getUsername()) + "' AND chatroom_business_uuid = '" + escapeSqlString(business.getUuid()) + "'";
                    db.freeStyleQuery(query);
                    query = "UPDATE business SET " +
                            "business_image_path = '" + escapeSqlString(String.valueOf(General.writeImageFile(getContext(), fileName, business.getImage()))) + "' " +
                            "WHERE business_user_belong_id = '" + escapeSqlString(application.getUsername()) + "' AND business_uuid = '" + escapeSqlString(business.getUuid()) + "'";
                    db.freeStyleQuery(query);
                    // Added only after every database step succeeds. Any exception in this entry
                    // jumps to the catch, and the business is left out of the list.
                    followingListItems.add(business);
                    Log.i(tag, " " + followingListItems);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Gives filter the freshly merged list as its source.
            tempFollowingListItems.clear();
            tempFollowingListItems.addAll(followingListItems);
            if (followingListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                noRecordsLabel.setText("No following businesses.");
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
            isProcessing = false;
            if (getActivity() != null) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
            }
        } else if (path.contains("/xun/business/unfollow")) {
            // Uses the uuid field saved when Unfollow was chosen. The stored business gets
            // followed = 0 and block = 1, so the local followed query no longer returns it.
            String query = "UPDATE business " +
                    "SET business_followed = 0, business_block = 1 " +
                    "WHERE business_user_belong_id = '" + escapeSqlString(application.getUsername()) + "' AND business_uuid = '" + escapeSqlString(uuid) + "'";
            db.freeStyleQuery(query);

            String username = "";
            try {
                // UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run.
                username = URLEncoder.encode(application.getUsername(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // When offline, the list is rebuilt from the local database right away. When online,
            // the follow list is requested, and its response comes back through the follow-list
            // branch above.
            if (!networkConnection.checkConnection()) {
                loadBusinessList();
            } else if (getActivity() != null) {
                ((MainActivity) getActivity()).callWebservice("/xun/business/follow/list/user?mobile=" + username, CurlWebService.RequestMethod.GET, "", null);
            }
            // Cleared once the request is sent, before the follow-list response arrives, so
            // Unfollow can be chosen again meanwhile.
            isProcessing = false;
            if (getActivity() != null) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
            }
        }
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL string literal.
    private static String escapeSqlString(String value) {
        // For example, O'Neil becomes O''Neil, so the quote stays inside the literal.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
        // The reused menu must contain an item with id search that has a support SearchView action
        // view, which the lines below cast and configure.
        inflater.inflate(R.menu.fragment_chatroom_list, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");
        // Looks up the view's built-in search button and swaps in the app's own icon.
        ImageView searchIcon = searchView.findViewById(R.id.search_button);

        searchIcon.setImageResource(R.drawable.search_icon);
        // Each keystroke stores the text and filters the list right away. Returning false on
        // submit leaves submit handling to the view.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;

                filter(newText);

                return true;
            }
        });
        // Opening the search box starts a fresh, empty query.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearching = true;

                searchText = "";
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;

                searchText = "";
                // Returning false lets the search view run its normal collapse after the state is
                // reset.
                return false;
            }
        });
        // Keeps the search field from holding focus, and showing the keyboard, when the menu is
        // first built.
        searchView.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int listPosition = info.position;
        int headerCount = followingList.getHeaderViewsCount();

        // The fourth argument sets display order: Business Info first, Unfollow second.
        menu.add(Menu.NONE, menuBusinessInfo, 0, "Business Info");
        menu.add(Menu.NONE, menuUnfollow, 1, "Unfollow");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Header views would shift adapter positions, so their count is subtracted to index
        // followingListItems.
        int listPosition = info.position - followingList.getHeaderViewsCount();

        if (item.getItemId() == menuBusinessInfo) {
            // Guards against a second Business Info action while one is being handled.
            if (isNextPageClicked) {
                return super.onContextItemSelected(item);
            }
            if (getActivity() != null) {
                isNextPageClicked = true;

                boolean isFollowed = false;
                String userUuid = "";
                // Follow state and user uuid are read fresh from the database rather than from the
                // list item, so the detail screen sees the stored values.
                String businessInfo = "SELECT business_user_uuid, business_followed FROM business " +
                        "WHERE business_user_belong_id = '" + escapeSqlString(application.getUsername()) + "' AND business_uuid = '" + escapeSqlString(followingListItems.get(listPosition).getUuid()) + "'";
                Log.i(tag, businessInfo);
                ArrayList<ArrayList<Object>> results = db.freeStyleSelect(businessInfo);
                Log.i(tag, "results.size() = " + results.size());
                if (!results.isEmpty()) {
                    userUuid = results.get(0).get(0).toString();
                    if (results.get(0).get(1).toString().equals("1")) {
                        isFollowed = true;
                    } else {
                        isFollowed = false;
                    }
                }

                // The detail fragment receives the item's fields under these keys. The created
                // date travels as epoch milliseconds.
                Bundle bundle = new Bundle();
                bundle.putString("parentFragment", "Following");
                bundle.putString("userUuid", userUuid);
                bundle.putString("uuid", followingListItems.get(listPosition).getUuid());
                bundle.putString("name", followingListItems.get(listPosition).getName());
                bundle.putByteArray("image", followingListItems.get(listPosition).getImage());
                bundle.putString("email", followingListItems.get(listPosition).getEmail());
                bundle.putString("website", followingListItems.get(listPosition).getWebsite());
                bundle.putString("address1", followingListItems.get(listPosition).getAddress1());
                bundle.putString("address2", followingListItems.get(listPosition).getAddress2());
                bundle.putString("city", followingListItems.get(listPosition).getCity());
                bundle.putString("state", followingListItems.get(listPosition).getState());
                bundle.putString("postal", followingListItems.get(listPosition).getPostal());
                bundle.putString("country", followingListItems.get(listPosition).getCountry());
                bundle.putString("info", followingListItems.get(listPosition).getInfo());
                bundle.putBoolean("verified", followingListItems.get(listPosition).isVerified());
                bundle.putInt("status", followingListItems.get(listPosition).getStatus());
                bundle.putString("companySize", followingListItems.get(listPosition).getCompanySize());
                bundle.putLong("createdDate", followingListItems.get(listPosition).getCreatedDate().getTime());
                bundle.putBoolean("followed", isFollowed);

                ((MainActivity) getActivity()).callFragment("Business Detail", bundle);
            }
            isNextPageClicked = false;
            tempFollowingListItems.clear();
        } else if (item.getItemId() == menuUnfollow) {
            if (isProcessing) {
                return super.onContextItemSelected(item);
            }
            if (getActivity() != null) {
                // Offline, the activity shows a network error and no request is made.
                if (!networkConnection.checkConnection()) {
                    ((MainActivity) getActivity()).displayNetworkErrorMessage(true);
                } else {
                    ((MainActivity) getActivity()).displayLoadingDialog(null);

                    isProcessing = true;

                    // The business uuid is kept in the field for the unfollow response. The follow
                    // id is URL-encoded as the id query parameter, so "a b" is sent as "a+b".
                    uuid = followingListItems.get(listPosition).getUuid();
                    userUuid = followingListItems.get(listPosition).getUserUuid();
                    String encodedUserUuid = "";
                    try {
                        encodedUserUuid = URLEncoder.encode(userUuid, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    new Gson();
                    ((MainActivity) getActivity()).callWebservice("/xun/business/unfollow?id=" + encodedUserUuid, CurlWebService.RequestMethod.GET, "", null);
                }
            }
        }
        // Every branch ends by returning the superclass result.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        // Brings the empty-state footer and adapter in line with the current list whenever the
        // fragment becomes visible. The loading dialog shown here is dismissed within the same
        // call.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).displayLoadingDialog(null);

            if (followingListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                noRecordsLabel.setText("No following businesses.");
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
            isProcessing = false;
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }

        super.onResume();
    }


    /**
     * Case-insensitive substring match on the business name, drawn from the unfiltered copy into
     * the visible list. For example, "caf" keeps "Blue Cafe" and drops "Book Shop". Lowercasing
     * uses the default locale, and an item with a null name would throw.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        followingListItems.clear();
        Log.i(tag, "temp for search = " + tempFollowingListItems.toString());
        Log.i(tag, "block for search = " + followingListItems.toString());
        if (charText.length() == 0) {
            // Empty text restores the whole copy, and the message tells the user no businesses are
            // followed.
            followingListItems.addAll(tempFollowingListItems);

            if (followingListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                noRecordsLabel.setText("No following businesses.");
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
                noRecordsLabel.setVisibility(View.GONE);
                noRecordsDescription.setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i < tempFollowingListItems.size(); i++) {
                if (tempFollowingListItems.get(i).getName().toLowerCase().contains(charText)) {
                    followingListItems.add(tempFollowingListItems.get(i));
                }
            }

            if (followingListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                // This label differs from the empty-list label, so a search with no matches reads
                // as such.
                noRecordsLabel.setText("No Search Results");
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
                noRecordsLabel.setVisibility(View.GONE);
                noRecordsDescription.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
