/*
 * Lists the numbers stored in the local blocked-user table and unblocks them through the server.
 * onCreate gets the application and the table helper. onCreateView inflates the page and sets up
 * MainActivity's toolbar. onViewCreated wires the views and fills the list from the table, adding
 * names and pictures from the contact list. A confirmed unblock posts a request through
 * MainActivity, which later calls handleWebserviceCallBack; that deletes the local row and reloads
 * the list. Two flags keep a double tap from sending a second request or opening a second page.
 */
package net.meltetro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.helper.BlockedUserDBHelper;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.BlockedListAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

/**
 * MainActivity's "Blocked" page (opened from Account): the blocked numbers stored locally. A tap
 * asks to unblock the number; the plus button opens "Add Block Contact".
 */
public class BlockedFragment extends Fragment {
    private String tag = getClass().getSimpleName();

    private XunApplication application;
    private BlockedUserDBHelper blockedUserDBHelper;
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    private ListView blockedList;
    private TextView noBlockedLabel;

    private ArrayList<BlockedUser> blockedUsers = new ArrayList<>();
    private BlockedListAdapter adapter;

    /**
     * Set just before the unblock request is sent and cleared in handleWebserviceCallBack whatever
     * the action; while it is true, further unblock confirmations do nothing.
     */
    public boolean isProcessing = false;
    /**
     * Set by the add button so a second tap cannot open a second page; onViewCreated clears it, so
     * the button works again once this page's view is rebuilt.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        application = (XunApplication) getActivity().getApplication();
        blockedUserDBHelper = new BlockedUserDBHelper(application);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_blocked, container, false);

        application.setCurrentViewFragment("Blocked");
        setupToolbar();

        return view;
    }

    private void setupToolbar() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(R.string.blocked_list_action_bar_title);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        mainActivity.hideReceiverInfo();
        // Locked closed, so the drawer cannot be swiped open on this page.
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        initUiVariables(view);
        initViewListener(view);

        loadBlockedList();

        isNextPageClicked = false;
    }

    private void initUiVariables(View view) {
        blockedList = view.findViewById(R.id.blockedList);
        noBlockedLabel = view.findViewById(R.id.noBlockedLabel);

        // The adapter gets this same list instance, so loadBlockedList can clear and refill it and
        // then notify the adapter.
        adapter = new BlockedListAdapter(blockedUsers);
        blockedList.setAdapter(adapter);
    }

    private void initViewListener(View view) {
        view.findViewById(R.id.addBlockedButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNextPageClicked || getActivity() == null) {
                    return;
                }
                isNextPageClicked = true;

                Bundle bundle = new Bundle();
                bundle.putString("parentFragment", "Blocked");
                ((MainActivity) getActivity()).callFragment("Add Block Contact", bundle);
            }
        });

        blockedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                displayUnblockDialog(blockedUsers.get(position));
            }
        });
    }

    /**
     * Reads the blocked numbers, with the name and picture of the matching contact when there is
     * one.
     */
    private void loadBlockedList() {
        // Cleared first, so a reload after an unblock does not list rows twice.
        blockedUsers.clear();

        ArrayList<String> columns = new ArrayList<>();
        columns.add("id");
        columns.add("blocked_number");
        columns.add("blocked_date");
        // No selection or limit is given, so every stored row is read, newest block date first.
        ArrayList<BlockedUser> rows = blockedUserDBHelper.selectBlockedUserTableQuery(columns, null, null, "blocked_date DESC", null);

        for (int i = 0; i < rows.size(); i++) {
            BlockedUser blockedUser = rows.get(i);
            // The number is the fallback label, kept when no contact has this number or the
            // contact's name is null.
            blockedUser.setName(blockedUser.getBlockedContactNumber());

            ArrayList<ArrayList<Object>> contact = DatabaseHelper.freeStyleSelect(
                    "SELECT name, image FROM contactlist WHERE phone_number = ?", new String[]{blockedUser.getBlockedContactNumber()});
            if (!contact.isEmpty()) {
                // The columns come back in the order selected: index 0 is the name and index 1 is
                // the image path.
                if (contact.get(0).get(0) != null) {
                    blockedUser.setName(contact.get(0).get(0).toString());
                }
                if (contact.get(0).get(1) != null) {
                    blockedUser.setImage(General.readImageFile(contact.get(0).get(1).toString()));
                }
            }
            blockedUsers.add(blockedUser);
        }

        adapter.notifyDataSetChanged();
        // The empty-list label shows only when no blocked numbers remain, for example right after
        // the last one is unblocked.
        noBlockedLabel.setVisibility(blockedUsers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void displayUnblockDialog(final BlockedUser blockedUser) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.blocked_dialog_msg_unblock, blockedUser.getName()))
                .setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.main_label_unblock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unblock(blockedUser.getBlockedContactNumber());
                    }
                })
                .show();
    }

    // The answer comes back through MainActivity to handleWebserviceCallBack.
    private void unblock(String blockedNumber) {
        if (isProcessing || getActivity() == null) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        if (!networkConnection.checkConnection()) {
            mainActivity.displayNetworkErrorMessage(false);
            return;
        }

        isProcessing = true;
        mainActivity.displayLoadingDialog(null);

        JsonObject jsonInput = new JsonObject();
        jsonInput.addProperty("mobile", application.getUsername());
        jsonInput.addProperty("block_mobile", blockedNumber);

        // The number travels with the request, so the callback knows which local row to delete
        // without parsing the response.
        Bundle extras = new Bundle();
        extras.putString("blockedNumber", blockedNumber);

        mainActivity.callWebservice("/xun/user/unblock", CurlWebService.RequestMethod.POST, new Gson().toJson(jsonInput), extras);
    }

    public void handleWebserviceCallBack(String action, CurlResponse response, Bundle bundle) {
        Log.i(tag, "handleWebserviceCallBack() " + action);

        // The local row is deleted only for the unblock action and only when the extras came back;
        // with no bundle the list stays as it was.
        if (action.equals("/xun/user/unblock") && bundle != null) {
            // The empty default means a missing key is passed to the delete as an empty number.
            blockedUserDBHelper.deleteBlockedUserQuery(bundle.getString("blockedNumber", ""));
            loadBlockedList();
        }

        // Cleared for any action, so the next unblock can be sent even after an unrelated
        // response.
        isProcessing = false;

        if (getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }
}
