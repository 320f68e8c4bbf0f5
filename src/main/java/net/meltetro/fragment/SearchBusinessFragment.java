/*
 * Lets the user search businesses by name from an action-bar SearchView and shows the matches in a
 * list that opens a detail screen on tap. A submitted query is URL-encoded and sent as a GET to
 * the business search path through MainActivity. The response comes back through
 * handleWebserviceCallBack, which turns each JSON item into a Business, downloads its picture,
 * appends it to the adapter's list and shows or hides the no-results footer. The isProcessing flag
 * is shared by submit and callback so that only one search runs at a time. onCreateOptionsMenu
 * must have created searchView, and onViewCreated the adapter, before a search can be submitted or
 * answered.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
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
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.SearchBusinessListAdapter;

import org.json.JSONObject;

public class SearchBusinessFragment extends Fragment {

    /*Log tag*/
    private String tag = getClass().getSimpleName();

    /*Variables that are shared in other methods*/
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Checked on every submit so that no request is sent, and the current list is kept, while
     * offline.
     */
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    private XunApplication application;
    public String parentFragment = "";
    public SearchBusinessListAdapter adapter;
    /**
     * The adapter is built on this same list instance, so clear() and addAll() here change what
     * the list shows once notifyDataSetChanged() is called.
     */
    public ArrayList<Business> businessListItems = new ArrayList<>();
    /**
     * Holds only the items parsed from the latest response, which are then appended to
     * businessListItems in one step.
     */
    public ArrayList<Business> tempBusinessListItems = new ArrayList<>();
    public SearchView searchView;
    /**
     * Set to the submitted query, and reset to empty when the search field is opened or closed.
     */
    public String searchText = "";
    /**
     * True from a submit until its callback finishes; while true, further submits are ignored.
     */
    public boolean isProcessing = false;
    /**
     * Set when the search icon is clicked and cleared when the search field closes.
     */
    public boolean isSearching = false;
    /**
     * When true at onViewCreated, the cached list size is reset so the footer is measured again;
     * the flag is cleared on every onViewCreated.
     */
    public boolean isNextPageClicked = false;
    /**
     * Zero means the list has not been measured yet; the layout listener keeps trying until both
     * dimensions are non-zero.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;

    /*Variables that are in views*/
    private ListView businessList;
    /**
     * Lives inside the list's footer view, so it is shown below any rows and fills the list area
     * when there are none.
     */
    public LinearLayout noRecordsLayout;
    public TextView noRecordsLabel;
    public TextView noRecordsDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, searchView stays null and no search
        // can be submitted.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        // Cached for the current-fragment marker here and for the username used in the row-click
        // lookup.
        application = (XunApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_search_business, container, false);

        /*Set current fragment*/
        application.setCurrentViewFragment("Search Business");

        /*Set options menu of action bar - icons*/
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.search_business_action_bar_ttile);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        /*Hide receiver info*/
        ((MainActivity) getActivity()).hideReceiverInfo();

        /*Disable sliding out of Navigation drawer*/
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Replaces the window background with a transparent one while this screen is shown.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Keeps the keyboard closed on entry and pans rather than resizes the window when it
        // opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
        businessList = rootView.findViewById(R.id.businessList);

        /*Add No Records View*/
        View noRecordsView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_no_chat, null, false);
        // The footer is inflated with no parent; this inner layout's params come from its own
        // parent in the layout file, which the cast in the layout listener relies on being a
        // LinearLayout.
        noRecordsLayout = noRecordsView.findViewById(R.id.noRecordsLayout);
        // Stays hidden until a search comes back with no results.
        noRecordsLayout.setVisibility(View.GONE);
        noRecordsLabel = noRecordsView.findViewById(R.id.noRecordsLabel);
        noRecordsDescription = noRecordsView.findViewById(R.id.noRecordsDescription);
        // The listener is never removed and runs on every layout pass, so the zero check below
        // makes it size the footer only once.
        businessList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() == null) {
                    return;
                }
                try {
                    // Example: if the first pass measures the list at 1080 by 1600, the footer
                    // layout is set to 1080 by 1600 so the message fills the empty list; later
                    // passes skip this. If a pass reports a zero dimension, both values are read
                    // again on the next pass.
                    if (contentWidth == 0 || contentHeight == 0) {
                        contentWidth = businessList.getWidth();
                        contentHeight = businessList.getHeight();

                        /*Set No Records Layout*/
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) noRecordsLayout.getLayoutParams();
                        layoutParams.width = contentWidth;
                        layoutParams.height = contentHeight;
                        noRecordsLayout.setLayoutParams(layoutParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Added as not selectable with no data, so the footer is not treated as a clickable row.
        businessList.addFooterView(noRecordsView, null, false);

        /*Set data to List View*/
        adapter = new SearchBusinessListAdapter(businessListItems);
        businessList.setAdapter(adapter);

        /*Enable fast scrolling*/
        businessList.setFastScrollEnabled(true);

        registerForContextMenu(businessList);
        // Combines the tapped search result with the locally stored follow state before opening
        // the business detail screen.
        businessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return;
                }
                // Defaults used when the local business table has no row for this user and
                // business: an empty user uuid and not followed.
                String userUuid = "";
                boolean followed = false;
                // Each value is wrapped in single quotes with any embedded quote doubled, so
                // O'Brien becomes O''Brien inside the SQL literal; String.valueOf turns a null
                // into the text null.
                String query = "SELECT business_user_uuid, business_followed FROM business" +
                        " WHERE business_user_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''") + "'" +
                        " AND business_uuid = '" + String.valueOf(businessListItems.get(position).getUuid()).replace("'", "''") + "'";
                Log.i(tag, query);
                ArrayList<ArrayList> results = DatabaseHelper.freeStyleSelect(query);
                Log.i(tag, "results.size() = " + results.size());

                // Only the first row is read; column 0 is the user uuid and column 1 is the
                // followed flag, where only the text 1 means followed.
                if (!results.isEmpty()) {
                    userUuid = results.get(0).get(0).toString();
                    if (results.get(0).get(1).toString().equals("1")) {
                        followed = true;
                    } else {
                        followed = false;
                    }
                }

                // Carries every field of the tapped Business, plus the looked-up user uuid and
                // follow state, to the detail screen.
                Bundle bundle = new Bundle();
                bundle.putString("parentFragment", "Search Business");
                bundle.putString("userUuid", userUuid);
                bundle.putString("uuid", businessListItems.get(position).getUuid());
                bundle.putString("name", businessListItems.get(position).getName());
                bundle.putByteArray("image", businessListItems.get(position).getImage());
                bundle.putString("email", businessListItems.get(position).getEmail());
                bundle.putString("website", businessListItems.get(position).getWebsite());
                bundle.putString("address1", businessListItems.get(position).getAddress1());
                bundle.putString("address2", businessListItems.get(position).getAddress2());
                bundle.putString("city", businessListItems.get(position).getCity());
                bundle.putString("state", businessListItems.get(position).getState());
                bundle.putString("postal", businessListItems.get(position).getPostal());
                bundle.putString("country", businessListItems.get(position).getCountry());
                bundle.putString("info", businessListItems.get(position).getInfo());
                bundle.putBoolean("verified", businessListItems.get(position).isVerified());
                bundle.putInt("status", businessListItems.get(position).getStatus());
                bundle.putString("companySize", businessListItems.get(position).getCompanySize());
                bundle.putLong("createdDate", businessListItems.get(position).getCreatedDate().getTime());
                bundle.putBoolean("followed", followed);
                ((MainActivity) getActivity()).toBusinessDetailActivity("Search Business", businessListItems.get(position).getUuid(), bundle);
            }
        });

        // Forces the layout listener to measure the list again after the view is rebuilt.
        if (isNextPageClicked) {
            contentWidth = 0;
            contentHeight = 0;
        }

        isNextPageClicked = false;
    }

    /**
     * Acts only when the function name contains the business search path; any other response is
     * ignored here.
     */
    public void handleWebserviceCallBack(String functionName, CurlResponse response, Bundle bundle) {
        Map<String, Object> map = response.getData();
        if (functionName.contains("/xun/business/search")) {
            // Cleared first so that only this response's items are appended below.
            tempBusinessListItems.clear();

            // The result entry is cast without a check and is expected to hold JSONObject items.
            ArrayList<JSONObject> result = (ArrayList) map.get("result");
            Log.i(tag, "result in search business = " + result);
            // Each item is parsed inside its own try block, so one malformed item is skipped and
            // the remaining items still load.
            for (int i = 0; i < result.size(); i++) {
                try {
                    JSONObject resultObject = result.get(i);
                    Business businessObject = new Business();
                    if (resultObject.has("uuid")) {
                        businessObject.setUuid(resultObject.getString("uuid"));
                    }
                    if (resultObject.has("business_name")) {
                        businessObject.setName(resultObject.getString("business_name"));
                    }
                    if (resultObject.has("business_profile_picture_url")) {
                        // An empty value, the text undefined or a single space are all treated as
                        // having no picture.
                        if (resultObject.getString("business_profile_picture_url").equals("")
                                || resultObject.getString("business_profile_picture_url").equals("undefined")
                                || resultObject.getString("business_profile_picture_url").equals(" ")
                                || resultObject.getString("business_profile_picture_url") == null) {
                            businessObject.setImage(null);
                        } else {
                            Log.i(tag, "business profile picture url = " + resultObject.getString("business_profile_picture_url"));
                            String url = resultObject.getString("business_profile_picture_url");
                            // Only URLs containing .jpg or .png are downloaded, one item at a time
                            // inside this loop; the bytes are kept only when BitmapFactory can
                            // decode them, since it returns null for data it cannot read.
                            if (url.contains(".jpg") || url.contains(".png")) {
                                byte[] bytes = General.fromUrlToByteArray(new URL(url));
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bitmap == null) {
                                    businessObject.setImage(null);
                                } else {
                                    businessObject.setImage(bytes);
                                }
                            } else {
                                businessObject.setImage(null);
                            }
                        }
                    } else {
                        businessObject.setImage(null);
                    }
                    if (resultObject.has("business_email_address")) {
                        businessObject.setEmail(resultObject.getString("business_email_address"));
                    }
                    if (resultObject.has("business_website")) {
                        businessObject.setWebsite(resultObject.getString("business_website"));
                    }
                    if (resultObject.has("business_address1")) {
                        businessObject.setAddress1(resultObject.getString("business_address1"));
                    }
                    if (resultObject.has("business_address2")) {
                        businessObject.setAddress2(resultObject.getString("business_address2"));
                    }
                    if (resultObject.has("business_city")) {
                        businessObject.setCity(resultObject.getString("business_city"));
                    }
                    if (resultObject.has("business_state")) {
                        businessObject.setState(resultObject.getString("business_state"));
                    }
                    if (resultObject.has("business_postal")) {
                        businessObject.setPostal(resultObject.getString("business_postal"));
                    }
                    if (resultObject.has("business_country")) {
                        businessObject.setCountry(resultObject.getString("business_country"));
                    }
                    if (resultObject.has("business_info")) {
                        businessObject.setInfo(resultObject.getString("business_info"));
                    }
                    // A value of 1 marks the business verified and any other number marks it not
                    // verified; when the key is missing the flag is left untouched.
                    if (resultObject.has("business_verified")) {
                        if (resultObject.getInt("business_verified") == 1) {
                            businessObject.setVerified(true);
                        } else {
                            businessObject.setVerified(false);
                        }
                    }
                    if (resultObject.has("business_status")) {
                        businessObject.setStatus(resultObject.getInt("business_status"));
                    }
                    if (resultObject.has("business_company_size")) {
                        businessObject.setCompanySize(resultObject.getString("business_company_size"));
                    }
                    if (resultObject.has("business_created_date")) {
                        String isoDate = resultObject.getString("business_created_date");
                        // The trailing Z is matched as a literal character, so the formatter's zone
                        // is set to UTC.
                        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date;
                        try {
                            // The pattern requires whole seconds followed directly by Z, so a
                            // value with fractional seconds fails here; the date is then left
                            // unset but the item is still added.
                            date = isoDateFormat.parse(isoDate);
                            businessObject.setCreatedDate(date);
                            Log.i(tag, "iso date format = " + resultObject.getString("business_created_date"));
                            Log.i(tag, "date = " + date.getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only when nothing in this item threw, so a failing item is left out
                    // of the list.
                    tempBusinessListItems.add(businessObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Appended rather than replacing the list; a new submit clears both lists first, so
            // each search starts from an empty list.
            businessListItems.addAll(tempBusinessListItems);

            // With no results, the footer shows the no-results label and hides the description.
            if (businessListItems.size() == 0) {
                noRecordsLayout.setVisibility(View.VISIBLE);
                noRecordsLabel.setVisibility(View.VISIBLE);
                noRecordsLabel.setText(R.string.search_business_label_no_search_results);
                noRecordsDescription.setVisibility(View.GONE);
            } else {
                noRecordsLayout.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
            // Releases the submit guard so the next query can be sent.
            isProcessing = false;
            // Focus is cleared only while attached, because getActivity() is null once the
            // fragment is detached.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
                searchView.clearFocus();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        inflater.inflate(R.menu.fragment_search_business, menu);

        /*Set Search Functions using SearchView*/
        MenuItem searchItem = menu.findItem(R.id.search);
        // Links the SearchView to the searchable configuration of the hosting activity.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");

        // Swaps the SearchView's built-in search icon for this app's icon.
        ImageView searchImgView = searchView.findViewById(R.id.search_button);
        searchImgView.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A query submitted while a request is pending is dropped; returning false leaves
                // the SearchView to run its default submit handling.
                if (isProcessing) {
                    return false;
                }

                searchView.clearFocus();

                if (getActivity() == null) {
                    return false;
                }

                // Checked before any state is changed, so an offline submit leaves the current
                // results and the guard as they were.
                if (!networkConnection.checkConnection()) {
                    ((MainActivity) getActivity()).displayNetworkErrorMessage(true);
                    return false;
                }

                searchText = query;

                // Both lists are emptied and the adapter refreshed before the request, so old rows
                // vanish while the loading dialog shows.
                businessListItems.clear();
                tempBusinessListItems.clear();
                adapter.notifyDataSetChanged();


                ((MainActivity) getActivity()).displayLoadingDialog(null);

                isProcessing = true;

                // Example: the query Joe's Cafe is encoded as Joe%27s+Cafe; if encoding failed, an
                // empty name would be sent.
                String queryEncoded = "";
                try {
                    queryEncoded = URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                ((MainActivity) getActivity()).callWebservice(("/xun/business/search?name=" + queryEncoded),
                        CurlWebService.RequestMethod.GET, "", null);

                // Returning false here also hands the submit to the SearchView's default handling
                // after the request has been sent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only changes the text; a search runs only when the query is submitted.
                return true;
            }
        });

        // Opening the search field starts a new search with an empty stored query.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearching = true;
                searchText = "";
            }
        });

        // Returning false lets the SearchView carry out its normal close behavior after the flags
        // are reset.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                searchText = "";
                return false;
            }
        });

        // Expands the search field as soon as the menu is built, instead of showing only the icon.
        searchView.onActionViewExpanded();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles no items itself, so every menu item is left to the base Fragment's handling.
        Log.i(tag, "onOptionsItemSelected()");
        return super.onOptionsItemSelected(item);
    }
}
