/*
 * Shows the signed-in user's followed, unblocked businesses from the local database in a list, and
 * lets the user block one after confirming in a dialog. onCreateView builds the views and the
 * adapter, and each onStart reloads the rows, switches between the list and an empty message, and
 * sets the click handler. A popup menu choice stores the chosen business in fields and opens the
 * confirmation dialog. Its OK button sends an unfollow request, and on success the local row is
 * marked unfollowed and blocked and the item is removed from the adapter on the UI thread.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.BusinessDetailActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.adapters.BusinessListAdapter;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.model.Business;
import net.meltetro.util.CurlWebService;

public class Following2Fragment extends Fragment implements BusinessListAdapter.SearchBusinessResult, BusinessListAdapter.PopupMenuIemSelect {
    private static final String TAG = "Following2Fragment";

    /**
     * Alert type codes passed to displayMessageDialog, which picks the title, message and buttons
     * by them.
     */
    private static final int API_CALL_ERROR = 1;
    private static final int CONNECTION_ERROR = 2;
    private static final int BLOCK_CONFIRMATION = 3;

    private XunApplication application;
    private BusinessDBHelper businessDB;
    private Navigation2Activity parentActivity;

    Toolbar followingToolbar;
    TextView emptyListViewMessage;
    ListView switchableListView;
    ArrayList<Business> followingList = new ArrayList<>();
    BusinessListAdapter adapter;
    String selectedFollowBusiness;
    String selectedBusinessName;
    int selectedPositionInAdapter;
    String selectedBusinessId;
    String searchString;

    /**
     * Columns read for each business row; the double-brace initializer fills the list through an
     * anonymous subclass.
     */
    ArrayList<String> columnList = new ArrayList<String>() {
        {
            add("business_user_uuid");
            add("business_uuid");
            add("business_name");
            add("business_image_path");
            add("business_verified");
            add("business_followed");
            add("business_block");
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the username for the query and is passed to each
        // CurlWebService.
        application = (XunApplication) getActivity().getApplication();
        businessDB = new BusinessDBHelper(this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_following, container, false);

        //Setup the ListView.
        followingToolbar = view.findViewById(R.id.businessFollowingToolbar);
        followingToolbar.setVisibility(View.GONE);
        emptyListViewMessage = view.findViewById(R.id.businessFollowingEmptyFollowList);
        switchableListView = view.findViewById(R.id.followingList);
        // The adapter starts with followingList, which is still empty here; this fragment serves
        // as both the search result listener and the popup menu listener.
        adapter = new BusinessListAdapter(followingList, this, this, this.getContext());
        switchableListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        //Load the list from the local database and setup the list view accordingly.
        loadListFromDB();
        setupListView();
        // Setting the listener again on each start replaces the previous one rather than adding to
        // it.
        setClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        Log.i("Tag", "onAttach()");
        parentActivity = (Navigation2Activity) getActivity();
        super.onAttach(context);
    }

    /**
     * Search result count changes are ignored here.
     */
    @Override
    public void onResultChange(int resultsCount) {

    }

    @Override
    public void onPopupMenuItemSelected(String businessUUID, String businessName, boolean isFollow, int position, String businessId) {
        // These values are kept in fields because the confirmation dialog reads them later. The
        // request keeps its own copy of the business id, so a second selection does not change it.
        selectedFollowBusiness = businessUUID;
        selectedBusinessName = businessName;
        selectedPositionInAdapter = position;
        selectedBusinessId = businessId;

        displayMessageDialog(BLOCK_CONFIRMATION);
    }

    public void loadListFromDB() {
        Log.i("Following2Fragment", "loadListFromDB()");
        followingList.clear();
        // The username goes through sqlEscapeString, which quotes it and doubles inner quotes, so
        // O'Neil becomes 'O''Neil'; String.valueOf turns a null username into the text null.
        String query = "business_followed = '1' AND business_block = '0' AND business_user_belong_id = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(application.getUsername()));
        // Sorted by name ignoring case; the result replaces the list object, so the clear above
        // acts only on the previous list.
        followingList = businessDB.selectBusinessTableQuery(columnList, query, null, "business_name COLLATE NOCASE ASC", null);
    }

    public void setupListView() {
        // An empty result shows the message and hides the list; otherwise the adapter is switched
        // to the newly loaded list.
        if(followingList.isEmpty()) {
            emptyListViewMessage.setVisibility(View.VISIBLE);
            switchableListView.setVisibility(View.GONE);
            emptyListViewMessage.setText(R.string.following2_label_empty_list_message);
        } else {
            emptyListViewMessage.setVisibility(View.GONE);
            switchableListView.setVisibility(View.VISIBLE);
            adapter.switchList(followingList);
        }
    }

    private void setClickListeners() {
        switchableListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), BusinessDetailActivity.class);
            intent.putExtra("parent", "Following");
            // The position indexes followingList as loaded by the last loadListFromDB call.
            intent.putExtra("uuid", followingList.get(position).getUuid());
            startActivity(intent);
        });
    }

    /*OTHER METHODS*/
    private void callWebservice(String url, CurlWebService.RequestMethod requestMethod, String jsonToSend) {
        CurlWebService webService = new CurlWebService(application);
        final String businessId = selectedBusinessId;

        webService.setUrl(url);
        webService.setRequestMethod(requestMethod);
        webService.setJSONInput(jsonToSend);
        webService.setTaskCompletedListener((response) -> {
            // Any status other than SUCCESS leaves the database and list unchanged.
            if (response.getStatus().equals("SUCCESS")) {
                // Only the unfollow path changes local data; other URLs would succeed silently.
                if (url.contains("/xun/business/unfollow")) {
                    //Update changes in the local database first.
                    String query = "business_uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(businessId));
                    // Clearing followed, setting block and emptying the user uuid makes the row
                    // fail the filter in loadListFromDB, so it stays hidden on later loads.
                    businessDB.updateBusinessTableQuery("business_followed = '0', business_block = '1', business_user_uuid = ''"
                            , query);

                    //Remove the item from the list
                    Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached; the database is
                    // still updated, but the list is not touched.
                    if (activity != null) {
                        // Found by uuid, as an earlier removal may have shifted its position.
                        activity.runOnUiThread(() -> {
                            for (int i = 0; i < adapter.getCount(); i++) {
                                if (businessId.equals(((Business) adapter.getItem(i)).getUuid())) {
                                    adapter.removeItemfromList(i);
                                    break;
                                }
                            }
                        });
                    }
                }
            }
        });

        // A connection failure shows the network dialog and logs the status.
        webService.setConnectionErrorListener(response -> {
            displayMessageDialog(CONNECTION_ERROR);
            Log.i(TAG, response.getStatus());
        });

        webService.setTaskErrorListener((response) -> {
            // The log reads selectedFollowBusiness at the time of the error, which is the latest
            // selection, not necessarily the one sent.
            Log.e(TAG, response.getMessage() + "The UUID is " + selectedFollowBusiness);
            displayMessageDialog(API_CALL_ERROR);
        });

        webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An alertType matching no case still shows a dialog, with no title, message or buttons.
     */
    private void displayMessageDialog(int alertType) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());

        switch (alertType) {
            case API_CALL_ERROR:
                alertDialog.setTitle(R.string.all_dialog_title_error);
                alertDialog.setMessage(R.string.all_dialog_msg_error_occured);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> dialogInterface.dismiss());
                break;
            case CONNECTION_ERROR:
                alertDialog.setTitle(R.string.all_dialog_title_network_problem);
                alertDialog.setMessage(R.string.all_dialog_msg_check_phone_internet);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> dialogInterface.dismiss());
                break;
            case BLOCK_CONFIRMATION:
                // The confirmation text is filled in with the name stored by
                // onPopupMenuItemSelected.
                alertDialog.setMessage(getString(R.string.following2_dialog_msg_block_business, selectedBusinessName));
                alertDialog.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    //CALL THE WEB SERVICE
                    callWebservice("/xun/business/unfollow?id=" + selectedFollowBusiness, CurlWebService.RequestMethod.GET, "");
                });
                // Cancel only closes the dialog, so no request is sent and the stored selection
                // stays as it was.
                alertDialog.setNegativeButton(R.string.all_dialog_cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                break;

        }

        alertDialog.create().show();
    }
}
