/*
 * Shows the current user's blocked businesses in a list and lets each one be opened or unblocked.
 * onViewCreated builds the list, then either reads blocked rows from the local business table when
 * offline or asks MainActivity for the server's block list. handleWebserviceCallBack branches on
 * the request path: the list reply is merged with local rows, written back to the database and
 * shown, and the unblock reply clears the local block flag and reloads from the database.
 * blockedBusinessListItems is the list the adapter draws, and tempBlockedBusinessList is the
 * unfiltered copy that search works from. The flags isProcessing and isNextPageClicked are shared
 * by the load, navigation and unblock paths to ignore repeat actions while one is pending.
 */
package net.meltetro.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.Base64;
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
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.adapters.BusinessListAdapter;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class BlockBusinessFragment extends Fragment {

    /**
     * Log tag, taken from the runtime class name.
     */
    private String tag = this.getClass().getSimpleName();

    /**
     * Set in onCreateView. It supplies the username that scopes the business and chatroom queries,
     * the request parameters and the unblock payload.
     */
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    public NetworkConnection networkConnection = NetworkConnection.getInstance();
    public String parentFragment = "";
    /**
     * True while a list load or an unblock request is pending. The unblock menu item is ignored
     * while it is set. It is cleared when a reply is handled and again in onResume.
     */
    public boolean isProcessing = false;
    /**
     * Set just before a row opens the detail screen, so a second tap cannot open another one. If
     * the view is built again while it is still set, onViewCreated skips the reload and clears the
     * flag at its end.
     */
    public boolean isNextPageClicked = false;

    /**
     * Measured size of the list, copied once into the empty-state footer so its message fills the
     * list area. Zero means the size has not been measured yet.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;

    private ListView blockBusinessList;
    /**
     * These views belong to the footer inflated in onViewCreated, not to the fragment's own
     * layout.
     */
    public LinearLayout noRecordsLayout;
    public TextView noRecordsLabel;
    public TextView noRecordsDescription;
    public BusinessListAdapter adapter;
    public ArrayList<Business> blockedBusinessListItems = new ArrayList<>();
    /**
     * Source list for filter(). Each load replaces its contents.
     */
    ArrayList<Business> tempBlockedBusinessList = new ArrayList<>();
    /**
     * Item ids for the context menu, compared against getItemId in onContextItemSelected.
     */
    private int menuBusinessInfo = 1;
    private int menuUnblock = 2;
    /**
     * Business UUID of the unblock request in flight. It is set when the POST is sent and read
     * when the unblock reply arrives, and isProcessing keeps a second request from overwriting it
     * in between.
     */
    private String uuid = "";
    public SearchView searchView;
    /**
     * Updated by the search view listeners. filter() works on the text it is passed, not on these
     * fields.
     */
    public String searchText = "";
    public boolean isSearching = false;

    public BlockBusinessFragment() {
        // Required empty public constructor
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // A null value gives null back. For example "Joe's" becomes "Joe''s", which SQL reads back
        // as one quote inside the literal.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called, and the search item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        // The cast requires the activity's Application to be XunApplication. It must happen before
        // the queries that read the username.
        this.application = (XunApplication)getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_blocked_business, container, false);
        // The same "Blocked Business" string is sent as parentFragment in the bundles passed to
        // the detail screen.
        application.setCurrentViewFragment("Blocked Business");
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Blocked");
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity)getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
        blockBusinessList = view.findViewById(R.id.blockedBusinessList);

        LayoutInflater inf = LayoutInflater.from(getActivity());
        // The footer is inflated with no parent. The ListView gives it its own layout params when
        // it is added as a footer.
        View noRecordsView = inf.inflate(R.layout.layout_no_chat, null, false);

        noRecordsLayout = noRecordsView.findViewById(R.id.noRecordsLayout);
        // Hidden until a load or a filter finds no rows.
        noRecordsLayout.setVisibility(View.GONE);

        noRecordsLabel = noRecordsView.findViewById(R.id.noRecordsLabel);
        noRecordsDescription = noRecordsView.findViewById(R.id.noRecordsDescription);

        // Runs on every layout pass, but the zero check copies the size only once. Resetting both
        // sizes to 0 in onViewCreated makes the next pass measure again.
        blockBusinessList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Layout callbacks can still arrive after the fragment has left its activity.
                    if(getActivity() == null) {
                        return;
                    }

                    if(contentHeight == 0 || contentWidth == 0) {
                        contentWidth = blockBusinessList.getWidth();
                        contentHeight = blockBusinessList.getHeight();

                        // The cast needs noRecordsLayout's parent in the footer layout to be a
                        // LinearLayout. Any exception here is caught and printed, and the footer
                        // keeps its inflated size.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)noRecordsLayout.getLayoutParams();
                        params.width = contentWidth;
                        params.height = contentHeight;
                        noRecordsLayout.setLayoutParams(params);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // With isSelectable false the footer raises no item clicks. Because it is a footer, item
        // positions still start at 0 and match indexes in blockedBusinessListItems.
        blockBusinessList.addFooterView(noRecordsView, null, false);

        // The adapter shows blockedBusinessListItems, which the loads and filter() change in
        // place. Rows are acted on through the context menu, so the row's popup does nothing.
        adapter = new BusinessListAdapter(blockedBusinessListItems, null, (listHolderUuid, listHolderName, block, position, businessUuid) -> { }, getActivity());
        // The adapter holds the same list object, so every clear and add on
        // blockedBusinessListItems shows after notifyDataSetChanged.
        blockBusinessList.setAdapter(adapter);

        blockBusinessList.setFastScrollEnabled(true);

        // A long press on a row now calls onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(blockBusinessList);

        blockBusinessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // Ignores taps while a detail screen is already being opened.
                if (isNextPageClicked)
                    return;

                if(getActivity() == null)
                    return;

                // Stays set through the move to the detail screen and is cleared by the next
                // onViewCreated.
                isNextPageClicked = true;

                boolean followed = false;
                boolean blocked = false;

                String userUuid = "";

                // Reads followed and blocked from the database rather than from the Business
                // object, so the detail screen gets the stored flags. Columns come back in order:
                // 0 user UUID, 1 followed, 2 block.
                String sql = "SELECT business_user_uuid, business_followed, business_block FROM business WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(blockedBusinessListItems.get(position).getUuid()) + "'";
                Log.i(tag, sql);

                ArrayList result = db.freeStyleSelect(sql);
                Log.i(tag, "results.size() = " + result.size());

                // With no matching local row, userUuid stays "" and both flags stay false.
                if(!result.isEmpty()) {

                    userUuid = ((ArrayList)result.get(0)).get(0).toString();

                    // A flag counts as true only when the column text is exactly "1".
                    if(((ArrayList)result.get(0)).get(1).toString().equals("1"))
                        followed = true;
                    else
                        followed = false;

                    if(((ArrayList)result.get(0)).get(2).toString().equals("1"))
                        blocked = true;
                    else
                        blocked = false;


                }

                // Carries every shown field of the tapped row to the "Business Detail" screen
                // under fixed keys.
                Bundle mBundle = new Bundle();

                mBundle.putString("parentFragment", "Blocked Business");
                mBundle.putString("userUuid", userUuid);
                mBundle.putString("uuid", blockedBusinessListItems.get(position).getUuid());
                mBundle.putString("name", blockedBusinessListItems.get(position).getName());
                mBundle.putByteArray("image", blockedBusinessListItems.get(position).getImage());
                mBundle.putString("email", blockedBusinessListItems.get(position).getEmail());
                mBundle.putString("website", blockedBusinessListItems.get(position).getWebsite());
                mBundle.putString("address1", blockedBusinessListItems.get(position).getAddress1());
                mBundle.putString("address2", blockedBusinessListItems.get(position).getAddress2());
                mBundle.putString("city", blockedBusinessListItems.get(position).getCity());
                mBundle.putString("state", blockedBusinessListItems.get(position).getState());
                mBundle.putString("postal", blockedBusinessListItems.get(position).getPostal());
                mBundle.putString("country", blockedBusinessListItems.get(position).getCountry());
                mBundle.putString("info", blockedBusinessListItems.get(position).getInfo());
                mBundle.putBoolean("verified", blockedBusinessListItems.get(position).isVerified());
                mBundle.putInt("status", blockedBusinessListItems.get(position).getStatus());
                mBundle.putString("companySize", blockedBusinessListItems.get(position).getCompanySize());
                // The created date travels as milliseconds since the epoch via getTime. It
                // requires the row to have a created date set.
                mBundle.putLong("createdDate", blockedBusinessListItems.get(position).getCreatedDate().getTime());
                mBundle.putBoolean("followed", followed);
                mBundle.putBoolean("blocked", blocked);

                ((MainActivity) getActivity()).callFragment("Business Detail", mBundle);
            }
        });

        // Returning from the detail screen keeps the existing items without reloading. Only the
        // sizes are reset, so the footer is measured again.
        if (isNextPageClicked) {
            contentWidth = 0;
            contentHeight = 0;
        } else {
            // Marks a load as pending until a reply handler clears it.
            isProcessing = true;

            String url = "";

            String username = "";

            try {
                // The username is URL-encoded for the query string, so "+6012" becomes "%2B6012".
                // UTF-8 is a charset every Java platform supports, so the catch is not expected to
                // run.
                username = URLEncoder.encode(application.getUsername(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = "/xun/business/block/list/?mobile=" + username;

            // Offline, the list comes from the local database straight away. Online, a GET is
            // sent, and its reply is handled by the first branch of handleWebserviceCallBack.
            if (!networkConnection.checkConnection()) {
                loadBlockBusinessList();
            }else {
                ((MainActivity) getActivity()).callWebservice(url, CurlWebService.RequestMethod.GET, "", null);
            }
        }

        // Cleared on both paths so a later row tap can navigate again.
        isNextPageClicked = false;
    }

    /**
     * Rebuilds the list only from local business rows that belong to the current user and have
     * business_block = 1. Unlike the server path, nothing is written back to the database.
     */
    public void loadBlockBusinessList() {

        Log.i(tag, "loadBlockBusinessList()");
        // Cleared first so a reload replaces the rows instead of appending to them.
        blockedBusinessListItems.clear();
        String sql;

        // Column order for the index reads below: 0 id, 1 user UUID, 2 business UUID, 3 name, 4
        // image path, 5 to 13 email through info, 14 verified, 15 status, 16 company size, 17
        // created date in seconds, 18 followed, 19 pin, 20 pin timestamp.
        sql = "SELECT id, business_user_uuid, business_uuid, business_name, business_image_path, business_email, business_website, business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, business_company_size, business_created_date, business_followed, business_pin, business_pin_timestamp FROM business WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_block = 1";

        ArrayList list = db.freeStyleSelect(sql);
        Log.i(tag, " Information = " + list);

        if(!list.isEmpty()) {

            for(int i = 0; i < list.size(); i++) {
                Business c = new Business();

                String name = "";
                String email = "";
                String address1 = "";
                String address2 = "";
                String city = "";
                String state = "";
                String postal = "";
                String country = "";
                String info = "";
                String companySize = "";
                boolean verified = false;
                boolean followed = false;
                int status = 0;
                byte[] image = null;
                String userUuid = "";
                String uuid = "";
                String website = "";
                boolean isPinned = false;
                long pinnedTimestamp = 0;
                Date createdDate = new Date();

                // There is no per-row try here. A non-numeric id, status or pin timestamp throws
                // out of the whole method, so none of the remaining rows load.
                c.setRowID(Long.valueOf(((ArrayList)list.get(i)).get(0).toString()));
                name = ((ArrayList)list.get(i)).get(3).toString();
                Log.i(tag, " Information = " +((ArrayList)list.get(i)).get(1).toString());
                if(!((ArrayList)list.get(i)).get(1).toString().equals("")) {
                    userUuid = ((ArrayList) list.get(i)).get(1).toString();
                }
                Log.i(tag, " Information = " +((ArrayList)list.get(i)).get(2).toString());
                if(!((ArrayList)list.get(i)).get(2).toString().equals("")) {
                    uuid = ((ArrayList) list.get(i)).get(2).toString();
                }

                // The image is read only when the path column is non-null and non-empty. Otherwise
                // it stays null.
                if(((ArrayList)list.get(i)).get(4) != null) {
                    if(!((ArrayList)list.get(i)).get(4).toString().equals(""))
                        image = General.readImageFile(((ArrayList)list.get(i)).get(4).toString());
                }

                email = ((ArrayList) list.get(i)).get(5).toString();

                website = ((ArrayList) list.get(i)).get(6).toString();

                address1 = ((ArrayList) list.get(i)).get(7).toString();

                address2 = ((ArrayList) list.get(i)).get(8).toString();

                city = ((ArrayList) list.get(i)).get(9).toString();

                state = ((ArrayList) list.get(i)).get(10).toString();

                postal = ((ArrayList) list.get(i)).get(11).toString();

                country = ((ArrayList) list.get(i)).get(12).toString();

                info = ((ArrayList) list.get(i)).get(13).toString();

                verified = ((ArrayList) list.get(i)).get(14).toString().equals("1");

                status = Integer.valueOf(((ArrayList)list.get(i)).get(15).toString());

                companySize = ((ArrayList)list.get(i)).get(16).toString();

                // The stored value is in seconds, so 1700000000 becomes 1700000000000 ms. A stored
                // "0" leaves createdDate at the time of loading.
                if(!((ArrayList)list.get(i)).get(17).toString().equals("0")) {
                    createdDate.setTime(Long.valueOf(((ArrayList)list.get(i)).get(17).toString())*1000);
                }

                followed = ((ArrayList) list.get(i)).get(18).toString().equals("1");

                isPinned = ((ArrayList) list.get(i)).get(19).toString().equals("1");
                // The pin timestamp must be numeric text, or Long.valueOf throws.
                pinnedTimestamp = Long.valueOf(((ArrayList) list.get(i)).get(20).toString());

                c.setUserUuid(userUuid);
                c.setUuid(uuid);
                // Each row is tagged with the current username, the same value the query filtered
                // on.
                c.setUserBelongID(application.getUsername());
                c.setName(name);
                c.setImage(image);
                c.setVerified(verified);
                c.setStatus(status);
                c.setCompanySize(companySize);
                c.setCreatedDate(createdDate);

                if(!email.isEmpty() || !email.equals("") || email != null)
                    c.setEmail(email);
                else
                    c.setEmail("");

                if(!website.isEmpty() || !website.equals("") || website != null)
                    c.setWebsite(website);
                else
                    c.setWebsite("");

                if(!address1.isEmpty() || !address1.equals("") || address1 != null)
                    c.setAddress1(address1);
                else
                    c.setAddress1("");

                if(!address2.isEmpty() || !address2.equals("") || address2 != null)
                    c.setAddress2(address2);
                else
                    c.setAddress2("");

                if(!city.isEmpty() || !city.equals("") || city != null)
                    c.setCity(city);
                else
                    c.setCity("");

                if(!state.isEmpty() || !state.equals("") || state != null)
                    c.setState(state);
                else
                    c.setState("");

                if(!postal.isEmpty() || !postal.equals("") || postal != null)
                    c.setPostal(postal);
                else
                    c.setPostal("");

                if(!country.isEmpty() || !country.equals("") || country != null)
                    c.setCountry(country);
                else
                    c.setCountry("");

                if(!info.isEmpty() || !info.equals("") || info != null)
                    c.setInfo(info);
                else
                    c.setInfo("");

                c.setFollowed(followed);
                // Every row here came from the business_block = 1 query, so it is marked blocked.
                c.setBlock(true);

                c.setPinned(isPinned);
                c.setPinnedTimestamp(pinnedTimestamp);

                blockedBusinessListItems.add(c);
            }

            // The adapter is told once, after all rows are added, rather than once per row.
            adapter.notifyDataSetChanged();
            tempBlockedBusinessList.addAll(blockedBusinessListItems);

            // This sits inside the non-empty branch. With no rows, isProcessing is not cleared and
            // the loading dialog is not dismissed here.
            isProcessing = false;

            if(getActivity() != null) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
            }

        }

        Log.i(tag, " Tag...." + blockedBusinessListItems.size());

        // Shows the empty-list message in the footer and hides the description line.
        if(blockedBusinessListItems.size() == 0) {
            adapter.notifyDataSetChanged();
            noRecordsLayout.setVisibility(View.VISIBLE);
            noRecordsLabel.setVisibility(View.VISIBLE);
            noRecordsLabel.setText(R.string.blocked_business_label_empty_list);
            noRecordsDescription.setVisibility(View.GONE);
        }else {
            noRecordsLayout.setVisibility(View.GONE);
        }

        // The unfiltered snapshot for filter() is taken after the rows are built, so search covers
        // every loaded row.
        tempBlockedBusinessList.clear();
        tempBlockedBusinessList.addAll(blockedBusinessListItems);
    }

    /**
     * Other result paths fall through both branches and are ignored. The list branch matches any
     * URL containing its path, including the query string, while the unblock branch needs an exact
     * match.
     */
    public void handleWebserviceCallBack(String resultURL, CurlResponse response, Bundle data) {
        // For the list reply, the "result" entry is expected to be a list of JSONObject rows.
        Map<String, Object> responseData = response.getData();

        if(resultURL.contains("/xun/business/block/list/")) {

            // The server's list replaces the shown rows completely, not only the ones that
            // changed.
            blockedBusinessListItems.clear();
            ArrayList xunBusinessBlock  = (ArrayList)responseData.get("result");

            // This query is used only for the logged count below, and it counts business rows for
            // every user.
            ArrayList check = db.freeStyleSelect("SELECT business_uuid, business_name, business_image_path FROM business");

            Log.i(tag, "xunBusinessBlock = " + xunBusinessBlock);
            Log.i(tag, " Tag...Local = " + check.size());
            Log.i(tag, " Tag...Online = " + xunBusinessBlock.size());

            for(int i = 0; i < xunBusinessBlock.size(); i++) {
                // Each server row has its own try, so one bad row (unparsable number, failed
                // image write) is skipped without stopping the rest of the list.
                try{
                    // An element that is not a JSONObject throws here and is skipped by the
                    // per-row catch.
                    JSONObject tupleJson = (JSONObject)xunBusinessBlock.get(i);
                    Business c = new Business();
                    String name = "";
                    String email = "";
                    String address1 = "";
                    String address2 = "";
                    String city = "";
                    String state = "";
                    String postal = "";
                    String country = "";
                    String info = "";
                    String companySize = "";
                    boolean verified = false;
                    boolean followed = false;
                    int status = 0;
                    byte[] image = null;
                    String userUuid = "";
                    String businessUuid = "";
                    String website = "";
                    boolean isPinned = false;
                    long pinnedTimestamp = 0;
                    Date createdDate = new Date();

                    // The "uuid" key holds the user UUID and "business_uuid" holds the business
                    // UUID. A missing key leaves "".
                    if(tupleJson.has("uuid"))
                        userUuid = tupleJson.getString("uuid");

                    if(tupleJson.has("business_uuid"))
                        businessUuid = tupleJson.getString("business_uuid");

                    // A matching local row supplies the fallback value for each field the server
                    // row omits. Its column order is: 0 id, 1 name, 2 image path, 3 to 11 email
                    // through info, 12 verified, 13 status, 14 company size, 15 created seconds,
                    // 16 followed, 17 pin, 18 pin timestamp. With no local row, the row id is not
                    // set and the fallbacks are the defaults above.
                    ArrayList checkLU = db.freeStyleSelect("SELECT id, business_name, business_image_path, business_email, business_website, business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, business_company_size, business_created_date, business_followed, business_pin, business_pin_timestamp FROM business WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '"+escapeSql(businessUuid)+"'");
                    if(!checkLU.isEmpty()) {
                        Log.i(tag, "check=>" + checkLU);

                        c.setRowID(Long.valueOf(((ArrayList) checkLU.get(0)).get(0).toString()));
                        name = ((ArrayList) checkLU.get(0)).get(1).toString();

                        if(((ArrayList) checkLU.get(0)).get(2) != null) {
                            if(!((ArrayList) checkLU.get(0)).get(2).toString().equals(""))
                                image = General.readImageFile(((ArrayList) checkLU.get(0)).get(2).toString());
                        }

                        email = ((ArrayList) checkLU.get(0)).get(3).toString();
                        website = ((ArrayList) checkLU.get(0)).get(4).toString();
                        address1 = ((ArrayList) checkLU.get(0)).get(5).toString();
                        address2 = ((ArrayList) checkLU.get(0)).get(6).toString();
                        city = ((ArrayList) checkLU.get(0)).get(7).toString();
                        state = ((ArrayList) checkLU.get(0)).get(8).toString();
                        postal = ((ArrayList) checkLU.get(0)).get(9).toString();
                        country = ((ArrayList) checkLU.get(0)).get(10).toString();
                        info = ((ArrayList) checkLU.get(0)).get(11).toString();
                        verified = ((ArrayList) checkLU.get(0)).get(12).toString().equals("1");
                        status = Integer.valueOf(((ArrayList) checkLU.get(0)).get(13).toString());
                        companySize = ((ArrayList) checkLU.get(0)).get(14).toString();
                        if(!((ArrayList) checkLU.get(0)).get(15).toString().equals("0")) {
                            createdDate.setTime(Long.valueOf(((ArrayList) checkLU.get(0)).get(15).toString())*1000);
                        }
                        followed = ((ArrayList) checkLU.get(0)).get(16).toString().equals("1");

                        isPinned = ((ArrayList) checkLU.get(0)).get(17).toString().equals("1");
                        pinnedTimestamp = Long.valueOf(((ArrayList)checkLU.get(0)).get(18).toString());


                    }

                    // For each field, a value present in the server row wins over the local value.
                    // For example, a server name "New Name" replaces a local "Old Name".
                    if(tupleJson.has("uuid"))
                        c.setUserUuid(tupleJson.getString("uuid"));
                    else c.setUserUuid(userUuid);

                    if(tupleJson.has("business_uuid"))
                        c.setUuid(tupleJson.getString("business_uuid"));
                    else c.setUuid(businessUuid);

                    c.setUserBelongID(application.getUsername());

                    if(tupleJson.has("business_name"))
                        c.setName(tupleJson.getString("business_name"));
                    else c.setName(name);

                    // A picture is decoded only when the value is present, non-empty and not
                    // "undefined". It is written to a file named after the business UUID and read
                    // back. In every other case the local image, or null, is kept. Bad Base64
                    // throws, and the whole row is skipped.
                    if(tupleJson.has("business_profile_picture")) {
                        String temp = tupleJson.getString("business_profile_picture");

                        if(temp != null) {

                            if(!temp.equals("")) {
                                // Keeps only what follows the first comma, then drops every comma.
                                // For example "data:image/png;base64,QUJD" becomes "QUJD", which
                                // is what Base64.decode receives. A value with no comma makes
                                // indexOf return -1, so the whole value is kept.
                                temp = tupleJson.getString("business_profile_picture").substring(tupleJson.getString("business_profile_picture").indexOf(",") + 1);
                                temp = temp.replace(",","");

                                if(!tupleJson.getString("business_profile_picture").equals("undefined")) {
                                    byte[] img = Base64.decode(temp, Base64.DEFAULT);
                                    String path =String.valueOf(General.writeImageFile(this.getContext(), c.getUuid(), img));
                                    image = General.readImageFile(path);
                                }
                            }
                        }
                    }

                    c.setImage(image);

                    if(tupleJson.has("business_email_address"))
                        c.setEmail(tupleJson.getString("business_email_address"));
                    else
                        c.setEmail(email);

                    if(tupleJson.has("business_website"))
                        c.setWebsite(tupleJson.getString("business_website"));
                    else c.setWebsite(website);

                    if(tupleJson.has("business_address1"))
                        c.setAddress1(tupleJson.getString("business_address1"));
                    else c.setAddress1(address1);

                    if(tupleJson.has("business_address2"))
                        c.setAddress2(tupleJson.getString("business_address2"));
                    else c.setAddress2(address2);

                    if(tupleJson.has("business_city"))
                        c.setCity(tupleJson.getString("business_city"));
                    else c.setCity(city);

                    if(tupleJson.has("business_state"))
                        c.setState(tupleJson.getString("business_state"));
                    else c.setState(state);

                    if(tupleJson.has("business_postal"))
                        c.setPostal(tupleJson.getString("business_postal"));
                    else c.setPostal(postal);

                    if(tupleJson.has("business_country"))
                        c.setCountry(tupleJson.getString("business_country"));
                    else c.setCountry(country);

                    if(tupleJson.has("business_info"))
                        c.setInfo(tupleJson.getString("business_info"));
                    else c.setInfo(info);

                    // Only the integer 1 counts as verified. A non-numeric value makes getInt
                    // throw, and the row is skipped.
                    if(tupleJson.has("business_verified")) {
                        int verifiedInt = tupleJson.getInt("business_verified");

                        if(verifiedInt == 1) { // true
                            c.setVerified(true);
                        }else {
                            c.setVerified(false);
                        }

                    }else c.setVerified(verified);

                    if(tupleJson.has("business_status"))
                        c.setStatus(tupleJson.getInt("business_status"));
                    else c.setStatus(status);

                    if(tupleJson.has("business_company_size"))
                        c.setCompanySize(tupleJson.getString("business_company_size"));
                    else c.setCompanySize(companySize);

                    // The quoted 'Z' in the pattern is matched as a literal letter, not as a zone.
                    // The formatter's zone is therefore set to UTC explicitly. If parsing
                    // fails, no created date is set from this row, and the local fallback is not
                    // used either.
                    if(tupleJson.has("business_created_date")) {
                        String business_created_date = tupleJson.getString("business_created_date");

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try
                        {
                            // Only a successful parse sets the created date.
                            Date stringToDate = sdf.parse(business_created_date);
                            c.setCreatedDate(stringToDate);

                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }else {
                        c.setCreatedDate(createdDate);
                    }
                    // Followed and pin state come only from the local row. Without a local row
                    // they are false and 0.
                    c.setFollowed(followed);
                    // Every row returned by the block-list endpoint is marked blocked, whatever
                    // the local flag says.
                    c.setBlock(true);

                    c.setPinned(isPinned);
                    c.setPinnedTimestamp(pinnedTimestamp);

                    Log.i(tag, " Information Uuid = "+c.getUuid());
                    Log.i(tag, " Information Useruuid = "+c.getUserUuid());
                    Log.i(tag, " Information isBlocked = "+c.isBlocked());

                    // The merged row is handed to the database before the image paths are written.
                    // The two updates below match on the business UUID, so they depend on a row
                    // for it existing.
                    db.addBusiness(c);

                    // Takes the part of the business UUID before the first '@', e.g. "abc123@host"
                    // gives "abc123". A UUID with no '@' is used whole. This shorter key names the
                    // image file and matches the chatroom row below; the business row is matched
                    // by the full UUID it was stored under.
                    String charRoomRefeNo = c.getUuid().split("\\@")[0];

                    // The image is written under the short key, and that path is stored on this
                    // user's chatroom row whose business UUID equals the short key.
                    String imgPath = String.valueOf(General.writeImageFile(this.getContext(), charRoomRefeNo, c.getImage()));
                    String sqlChatroom = "UPDATE chatroom SET chatroom_image_path = '"+ escapeSql(imgPath) +"' WHERE chatroom_belong_id = '"+escapeSql(application.getUsername())+"' AND chatroom_business_uuid = '"+escapeSql(charRoomRefeNo)+"'";
                    db.freeStyleQuery(sqlChatroom);

                    // Writes the image under the same short key again and stores that path on the
                    // business row matched by the full UUID.
                    String sqlBusiness = "UPDATE business SET business_image_path = '"+ escapeSql(String.valueOf(General.writeImageFile(this.getContext(), charRoomRefeNo, c.getImage()))) +"' WHERE business_user_belong_id = '"+escapeSql(application.getUsername())+"' AND business_uuid = '"+escapeSql(c.getUuid())+"'";
                    db.freeStyleQuery(sqlBusiness);

                    // A row is added only when every step above succeeded for it.
                    blockedBusinessListItems.add(c);
                    Log.i(tag, " " + blockedBusinessListItems);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Refreshes the snapshot so a search after this reply filters the server's rows.
            tempBlockedBusinessList.clear();
            tempBlockedBusinessList.addAll(blockedBusinessListItems);

            // Shows the same empty-list message as the local load when the server returns no rows
            // or every row failed.
            if(blockedBusinessListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                noRecordsLabel.setText(R.string.blocked_business_label_empty_list);
                noRecordsDescription.setVisibility(View.GONE);
            }else {
                noRecordsLayout.setVisibility(View.GONE);
            }

            // The adapter is told once after the whole reply is processed. The pending flag and
            // the dialog are then cleared.
            adapter.notifyDataSetChanged();
            isProcessing = false;

            if(getActivity() != null) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
            }
        }else if (resultURL.equals("/xun/business/unblock")){

            // Removes every copy of the unblocked UUID from the application-wide block list. For
            // example ["a","b","a"] with uuid "a" becomes ["b"].
            ArrayList<String> BusinessBlockIds = (ArrayList)application.getBusinessBlockList();
            ArrayList<String> tmp = new ArrayList<>();

            for (int i = 0; i<BusinessBlockIds.size();i++){
                if (!BusinessBlockIds.get(i).equals(uuid)){
                    tmp.add(BusinessBlockIds.get(i));
                }
            }

            application.setBusinessBlockList(tmp);

            String sql;

            // Clears the local block flag. The reload that follows selects only business_block =
            // 1, so the unblocked business drops out of the list.
            sql = "UPDATE business SET business_block = 0 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(uuid) + "'";
            db.freeStyleQuery(sql);

            loadBlockBusinessList();

            // Also cleared here because the reload clears it only when rows remain.
            isProcessing = false;

            if(getActivity() != null) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the chat list menu. It must contain an item R.id.search whose action view is a
        // support SearchView, or the lookups below fail.
        inflater.inflate(R.menu.fragment_chatroom_list, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
        // Links the search box to the hosting activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");

        // Looks up the SearchView's own icon view by its support library id to swap the image.
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit to the default handling. Filtering already happens
                // on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;

                // Every keystroke filters again. Clearing the text to "" brings back the full
                // snapshot.
                filter(newText);
                return true;
            }
        });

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
                // Returning false lets SearchView run its default close behaviour as well.
                return false;
            }
        });

        searchView.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // Shows and then dismisses the loading dialog, and applies the empty state to whatever
        // items are already held. It also clears isProcessing, so a request still pending when the
        // fragment resumes no longer blocks unblocking.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).displayLoadingDialog(null);

            if (blockedBusinessListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                noRecordsLabel.setText(R.string.blocked_business_label_empty_list);
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
            isProcessing = false;
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
        // Runs after the fragment's own work. The footer views it uses were set up earlier in
        // onViewCreated.
        super.onResume();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        int headerViewsCount = blockBusinessList.getHeaderViewsCount();

        // Every row gets the same two items, in the order info then unblock.
        menu.add(0, menuBusinessInfo, 0, R.string.block_business_menu_item_business_info);
        menu.add(0, menuUnblock, 1, R.string.block_business_menu_item_unblock);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int headerViewsCount = blockBusinessList.getHeaderViewsCount();
        // The header count is subtracted to turn a list position into an item index. No headers
        // are added here, so position 3 gives index 3.
        int selectedItemPosition = info.position - headerViewsCount;

        if (item.getItemId() == menuBusinessInfo) {

            // Uses the same guard as a row tap. Returning the superclass result leaves the event
            // to default handling.
            if(isNextPageClicked)
                return super.onContextItemSelected(item);

            if(getActivity() == null)
                return super.onContextItemSelected(item);

            isNextPageClicked = true;

            boolean followed = false;
            boolean blocked = false;

            String userUuid = "";

            // Uses the same database lookup as a row tap, so both paths open the detail screen
            // with the same data.
            String sql = "SELECT business_user_uuid, business_followed, business_block FROM business WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(blockedBusinessListItems.get(selectedItemPosition).getUuid()) + "'";
            Log.i(tag, sql);

            ArrayList result = db.freeStyleSelect(sql);
            Log.i(tag, "results.size() = " + result.size());

            if(!result.isEmpty()) {

                Log.i(tag, "userUuid in results= " + ((ArrayList)result.get(0)).get(0).toString());
                userUuid = ((ArrayList)result.get(0)).get(0).toString();

                if(((ArrayList)result.get(0)).get(1).toString().equals("1"))
                    followed = true;
                else
                    followed = false;

                if(((ArrayList)result.get(0)).get(2).toString().equals("1"))
                    blocked = true;
                else
                    blocked = false;

            }

            Bundle mBundle = new Bundle();

            mBundle.putString("parentFragment", "Blocked Business");
            mBundle.putString("userUuid", userUuid);
            mBundle.putString("uuid", blockedBusinessListItems.get(selectedItemPosition).getUuid());
            mBundle.putString("name", blockedBusinessListItems.get(selectedItemPosition).getName());
            mBundle.putByteArray("image", blockedBusinessListItems.get(selectedItemPosition).getImage());
            mBundle.putString("email", blockedBusinessListItems.get(selectedItemPosition).getEmail());
            mBundle.putString("website", blockedBusinessListItems.get(selectedItemPosition).getWebsite());
            mBundle.putString("address1", blockedBusinessListItems.get(selectedItemPosition).getAddress1());
            mBundle.putString("address2", blockedBusinessListItems.get(selectedItemPosition).getAddress2());
            mBundle.putString("city", blockedBusinessListItems.get(selectedItemPosition).getCity());
            mBundle.putString("state", blockedBusinessListItems.get(selectedItemPosition).getState());
            mBundle.putString("postal", blockedBusinessListItems.get(selectedItemPosition).getPostal());
            mBundle.putString("country", blockedBusinessListItems.get(selectedItemPosition).getCountry());
            mBundle.putString("info", blockedBusinessListItems.get(selectedItemPosition).getInfo());
            mBundle.putBoolean("verified", blockedBusinessListItems.get(selectedItemPosition).isVerified());
            mBundle.putInt("status", blockedBusinessListItems.get(selectedItemPosition).getStatus());
            mBundle.putString("companySize", blockedBusinessListItems.get(selectedItemPosition).getCompanySize());
            mBundle.putLong("createdDate", blockedBusinessListItems.get(selectedItemPosition).getCreatedDate().getTime());
            mBundle.putBoolean("followed", followed);
            mBundle.putBoolean("blocked", blocked);
            Log.i(tag, "bundle in blocked = " +mBundle);

            ((MainActivity) getActivity()).callFragment("Business Detail", mBundle);

        }else  if(item.getItemId() == menuUnblock) {

            // Allows only one unblock at a time. It also refuses while the first list load is
            // still pending.
            if(isProcessing)
                return super.onContextItemSelected(item);

            if(getActivity() == null)
                return super.onContextItemSelected(item);

            // Offline, only an error is shown. isProcessing stays unset, so the user can try
            // again.
            if(!networkConnection.checkConnection()) {
                ((MainActivity) getActivity()).displayNetworkErrorMessage(true);
            }else {

                ((MainActivity) getActivity()).displayLoadingDialog(null);
                // Set before the request so the unblock reply finds the UUID.
                isProcessing = true;
                uuid = blockedBusinessListItems.get(selectedItemPosition).getUuid();
                String unblockUrl = "/xun/business/unblock";

                // The POST body is {"mobile": username, "business_id": uuid}. The reply goes to
                // the unblock branch of handleWebserviceCallBack.
                JsonObject jPayload = new JsonObject();
                jPayload.addProperty("mobile", application.getUsername());
                jPayload.addProperty("business_id", uuid);

                Gson gson = new Gson();
                ((MainActivity)getActivity()).callWebservice(unblockUrl, CurlWebService.RequestMethod.POST, gson.toJson(jPayload), null);
            }
        }

        // Returns the superclass result even for the items handled above.
        return super.onContextItemSelected(item);
    }

    /**
     * Rebuilds the shown list from tempBlockedBusinessList. Empty text restores every row.
     * Otherwise a name matches when it contains the text, ignoring case, so "caf" matches "Blue
     * Cafe". Each name must be non-null.
     */
    public void filter(String charText) {

        // Lowercases the query here and each name below with the default locale, so the match
        // ignores case.
        charText = charText.toLowerCase();
        // Clearing the shown list leaves the snapshot untouched, because they are separate list
        // objects. The snapshot must already hold the full set.
        blockedBusinessListItems.clear();
        Log.i(tag, "temp for search = "+ tempBlockedBusinessList.toString());
        Log.i(tag, "block for search = "+ blockedBusinessListItems.toString());

        if (charText.length() == 0) {
            blockedBusinessListItems.addAll(tempBlockedBusinessList);

            if (blockedBusinessListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                noRecordsLabel.setText(R.string.blocked_business_label_empty_list);
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
                noRecordsLabel.setVisibility(View.GONE);
                noRecordsDescription.setVisibility(View.GONE);
            }

        } else {

            for (int i = 0; i < tempBlockedBusinessList.size(); i++) {
                if (tempBlockedBusinessList.get(i).getName().toLowerCase().contains(charText)) {
                    blockedBusinessListItems.add(tempBlockedBusinessList.get(i));
                }
            }

            if (blockedBusinessListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                // An empty search result gets its own message, separate from an empty block list.
                noRecordsLabel.setText(R.string.block_business_label_no_search_results);
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
                noRecordsLabel.setVisibility(View.GONE);
                noRecordsDescription.setVisibility(View.GONE);
            }
        }
        // One notification after the rebuild covers both branches.
        adapter.notifyDataSetChanged();
    }
}
