/*
 * Lists the contacts stored in the local database so the user can pick ones to block, and shows
 * network-error and loading dialogs on request. onCreate registers the activity with the
 * application, opens the contact and blocked-user database helpers, then builds the toolbar and
 * list before preparing the loading dialog. Contacts are read once, and any whose number appears
 * in the blocked table has its number replaced by "Already Blocked" before the adapter receives
 * the list. showDialog, which the activity passes to the adapter as its callback, maps fixed
 * message strings onto the dialog methods.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.BlockedUserDBHelper;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.interfaces.showDialogInterface;
import net.meltetro.model.Contact;
import net.meltetro.util.AddBlockContactRecyclerAdapter;

public class AddBlockContactActivity extends AppCompatActivity implements showDialogInterface{

    private XunApplication application;
    private String tag = getClass().getSimpleName();
    private ContactListDBHelper contactListHelper;
    private BlockedUserDBHelper blockedUserDBHelper;
    public Toolbar toolbar;
    private RecyclerView recyclerView;

    // dialog
    private Dialog loadingDialog;
    private TextView loadingText;

    /**
     * Starts empty but is replaced wholesale by fetchDataToList, so whatever list is assigned when
     * the adapter is built is the one the screen shows.
     */
    private ArrayList<Contact> contactsList = new ArrayList<>();
    private AddBlockContactRecyclerAdapter addBlockContactAdapter;
    /**
     * Serves both as the argument showDialog passes and as a case label in displayDialog, which is
     * why it must stay a compile-time constant.
     */
    public static final String NO_CONNECTION = "No Internet Connection";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_block_contact);
        Log.i(tag, "onCreated()");
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        getIntent();

        contactListHelper = new ContactListDBHelper(AddBlockContactActivity.this);
        blockedUserDBHelper = new BlockedUserDBHelper(AddBlockContactActivity.this);
        initialize();
        // Runs after initialize, so loadingDialog and loadingText stay null until here;
        // displayLoadingDialog checks loadingDialog for null and does nothing if called earlier.
        setupLoadingDialog();
    }

    // initialize activity
    private void initialize() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.add_block_contact_dialog_title_all_contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // Must come before the adapter is built, because fetchDataToList reassigns contactsList
        // and an adapter built first would keep the old empty list.
        fetchDataToList(); // retrieve contact list data from DB
        recyclerView = findViewById(R.id.recyclerContactList);
        addBlockContactAdapter = new AddBlockContactRecyclerAdapter(contactsList, this, AddBlockContactActivity.this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AddBlockContactActivity.this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(addBlockContactAdapter);
        addBlockContactAdapter.notifyDataSetChanged();
    }

    // get contact list from local DB
    private void fetchDataToList() {
        ArrayList<String> DBItemKey = new ArrayList<>();
        DBItemKey.add("id");
        DBItemKey.add("name");
        DBItemKey.add("phone_number");
        DBItemKey.add("image");
        DBItemKey.add("is_registered");

        // The column names above choose which fields are read for each contact; the four nulls add
        // no further clauses to the query.
        contactsList = contactListHelper.selectContactListTableQuery(DBItemKey, null, null, null, null);

        // Runs one blocked-table query per contact, so N contacts cost N lookups. A blocked
        // contact keeps its name but loses its real number in this list, e.g. a contact whose
        // number is in the table is shown with "Already Blocked" instead.
        for(int i = 0 ; i < contactsList.size() ; i++){
            if(isBlocked(contactsList.get(i).getContactNumber())){
                contactsList.get(i).setContactNumber("Already Blocked");
            }
        }
    }

    // create toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // when items on menu are clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here, closing the screen; every other item falls
        // through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // check if contact number is blocked
    public boolean isBlocked(String contactNumber){
        ArrayList<String> items = new ArrayList<>();
        items.add("blocked_number");
        // escape single quotes so the number cannot break out of the SQL literal
        String escapedNumber = String.valueOf(contactNumber).replace("'", "''");
        // True when the blocked table returns at least one matching row, so duplicate rows for one
        // number still count as a single match.
        return blockedUserDBHelper.selectBlockedUserTableQuery(items, "blocked_number ='" + escapedNumber + "'", null, null, null).size() > 0;
    }

    // Call dialog interface
    @Override
    public void showDialog(String message) {
        // Matching is exact and case-sensitive; a message that matches none of the three strings
        // is ignored.
        if(message.equals("no connection")){
            displayDialog(NO_CONNECTION); // Internet not connected
        }else if(message.equals("show loading")){
            displayLoadingDialog(getString(R.string.dialog_please_wait_a_moment)); // Show loading dialog
        }else if(message.equals("dismiss loading")){
            dismissLoadingDialog(); // Dismiss loading dialog
        }
    }

    // display dialog
    public void displayDialog(String errorType){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(AddBlockContactActivity.this);
        // A String switch compares with equals, so only the exact text of NO_CONNECTION picks the
        // network branch; any other text shows the generic invalid-request message.
        switch (errorType){
            case NO_CONNECTION:
                mBuilder.setTitle(R.string.all_dialog_title_network_problem);
                mBuilder.setMessage(R.string.add_block_contact_dialog_retry_connection_msg);
                mBuilder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // dismiss dialog
                    }
                });
                break;
            default:
                mBuilder.setMessage(R.string.all_dialog_invalid_request);
                // Only this branch sets cancelable explicitly; the network branch keeps the
                // builder's default.
                mBuilder.setCancelable(true);
                mBuilder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
        }
        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }

    // Setup loading dialog background and layout
    public void setupLoadingDialog() {
        // The full-screen translucent theme plus the mask colour covers the whole activity, and
        // setCancelable(false) stops the back key from closing it, so only dismissLoadingDialog
        // removes it.
        loadingDialog = new Dialog(AddBlockContactActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);
        LinearLayout innerView = (LinearLayout) LayoutInflater.from(AddBlockContactActivity.this)
                .inflate(R.layout.dialog_loading, null, false);
        // Kept in a field so displayLoadingDialog can change or hide the text each time without
        // inflating the layout again.
        loadingText = innerView.findViewById(R.id.loadingText);
        loadingDialog.setContentView(innerView);
    }

    // Display loading dialog
    public void displayLoadingDialog(String msg) {
        try {
            // Skips showing while the activity is finishing or when the dialog is already up, so
            // repeated "show loading" calls do not stack; any exception is printed, not rethrown.
            if (!isFinishing() && loadingDialog != null
                    && !loadingDialog.isShowing()) {
                Log.i(tag, "Display Loading...");
                // A null message hides the text view, leaving only the rest of the loading layout
                // visible.
                if(msg != null){
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(msg);
                }else{
                    loadingText.setVisibility(View.GONE);
                    loadingText.setText("");
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Dismiss loading dialog
    public void dismissLoadingDialog() {
        try {
            // Mirrors the show guard: nothing happens if the dialog was never shown, is already
            // gone, or the activity is finishing.
            if (!isFinishing() && loadingDialog != null
                    && loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
