/*
 * Shows the user's blocked numbers as a list and lets them unblock one or open a screen to block
 * another. onCreate sets up the database helpers. initialReference then loads the blocked numbers
 * through fetchData, matches each one against the contact table, and hands the resulting
 * blockedContacts list to the RecyclerView adapter. setVisibility then switches between that list
 * and an empty-state help text. The adapter calls back through showDialog to open the unblock
 * prompt (which posts the unblock request through the adapter), to show or close a loading
 * overlay, or to show a no-connection alert. Adding a block first needs the contacts permission;
 * once it is granted, the activity opens AddBlockContactActivity and finishes.
 */
package net.meltetro.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.BlockedUserDBHelper;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.interfaces.UnblockDialogInterface;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.Contact;
import net.meltetro.util.BlockedListRecyclerAdapter;
import net.meltetro.util.ContactObserver;
import net.meltetro.util.CurlWebService;

/**
 * Implements UnblockDialogInterface so the list adapter, which receives this activity in its
 * constructor, can ask it for dialogs through showDialog.
 */
public class BlockedListActivity extends AppCompatActivity implements UnblockDialogInterface {
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private BlockedUserDBHelper blockedListHelper;
    private ContactListDBHelper contactListHelper;
    private TextView noBlockedList;
    private TextView explanation;
    public RecyclerView blockedList;
    /**
     * Shared by reference with blockedListAdapter, so filling or changing this list and then
     * notifying the adapter is what updates the screen.
     */
    public ArrayList<Contact> blockedContacts = new ArrayList<>();
    public BlockedListRecyclerAdapter blockedListAdapter;
    private Dialog loadingDialog;
    private Dialog unblockDialog;
    private LinearLayout unblockLayout;
    private TextView unblockText;
    private TextView loadingText;
    /**
     * Used both as the type key that displayDialog switches on and as the value showDialog passes
     * for "no connection"; it must stay a constant to be usable as a case label.
     */
    public static final String NO_CONNECTION = "No Internet Connection";

    public Toolbar toolbar;
    public ContactObserver contactObserver;
    public static ExceptionReporter reporter;
    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult; being final and initialised with a constant lets it serve as a
     * case label.
     */
    public final int READ_CONTACT_PERMISSION = 1;
    private int menuUnblockID = 1;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);

        getIntent();
        Log.i(tag, "onCreated()");
        // The helpers must exist before initialReference runs, because fetchData reads both tables
        // from inside it.
        blockedListHelper = new BlockedUserDBHelper(this);
        contactListHelper = new ContactListDBHelper(this);
        application = (XunApplication) getApplication();
        contactObserver = new ContactObserver(getApplicationContext(), application);
        contactObserver.fetchContactList("Refresh Contact List");
        // fetchData appends to this list without clearing it, so it is emptied first to keep rows
        // from being added twice.
        blockedContacts.clear();

        // The dialogs are built after the list because they are only needed once the user taps a
        // row.
        initialReference();
        setupLoadingDialog();
        unblockDialog();

        // report exception
        reporter = ExceptionReporter.register(this, application.getUsername(),
                application.isSendCrashReportOnOff());
    }

    /**
     *
     * Initial references of views
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initialReference(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.blocked_list_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);



        // handle no blocked

        noBlockedList = findViewById(R.id.blockedListHelpLebel);
        // put the add icon into the help text
        SpannableString sb = new SpannableString(noBlockedList.getText());
        ImageSpan span = new ImageSpan(this, R.drawable.small_add);
        // Replaces the single character at index 4 of the help text with the small add icon, so
        // the text must be at least five characters long.
        sb.setSpan(span, 4, 5, 1);
        noBlockedList.setText(sb);

        explanation = findViewById(R.id.blockedListExplanation); // Explanation

        blockedList = findViewById(R.id.recyclerBlockedList); // Blocked Contact RecyclerView
        // Runs before the adapter is created and before setVisibility, so the adapter wraps an
        // already filled list and the empty check sees the real count.
        fetchData(0); // get Blocked user list from DB

        blockedListAdapter = new BlockedListRecyclerAdapter(blockedContacts,this,this); // set adapter for blocked list

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(BlockedListActivity.this); // set layout manager for blocked list
        blockedList.setLayoutManager(layoutManager);
        blockedList.setAdapter(blockedListAdapter);
        blockedListAdapter.notifyDataSetChanged();

        // With no blocked entries, this hides the RecyclerView and shows the help label and
        // explanation instead.
        setVisibility();

    }

    /**
     *
     * settle Visibility depends on Blocked Contact list situation
     */
    public void setVisibility(){

        // The two branches are exact opposites. After any change to blockedContacts, this has to
        // be called again or the empty-state text and the list can disagree.
        if (blockedContacts.size() > 0){

            blockedList.setVisibility(View.VISIBLE);
            noBlockedList.setVisibility(View.GONE);
            explanation.setVisibility(View.GONE);
        } else {

            blockedList.setVisibility(View.GONE);
            noBlockedList.setVisibility(View.VISIBLE);
            explanation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * fetch saved blocked contact from db
     * get all blocked contact number and match from contact list db
     */
    private void fetchData(int page){
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<String> contactColumns = new ArrayList<String>();
        columns.add("blocked_number");
        contactColumns.add("id");
        contactColumns.add("name");
        contactColumns.add("phone_number");
        contactColumns.add("image");
        contactColumns.add("is_registered");
        // No selection is passed, so every stored blocked number is read, in the order the helper
        // returns them.
        ArrayList<BlockedUser> blockedUsersDBArray = blockedListHelper.selectBlockedUserTableQuery(columns, null, null, null, null);
        for (int i = 0; i < blockedUsersDBArray.size(); i++) {
            String blockedNumber = blockedUsersDBArray.get(i).getBlockedContactNumber();
            // Each blocked number is looked up in the contact list table, and only the first
            // matching row is copied into the displayed Contact. A number blocked from a chat
            // with someone not in the contacts has no row and is shown by its number.
            ArrayList<Contact>contacts = contactListHelper.selectContactListTableQuery(contactColumns,
                    "phone_number ='" + blockedNumber+"'", null,null, null);
            if (contacts.isEmpty()) {
                // For a number with no contact row, e.g. "5551234", a bare Contact carrying only
                // that number stands in, so the copy below still reads index 0. The name, path and
                // registered flag keep whatever defaults Contact gives them.
                contacts.add(new Contact());
                contacts.get(0).setContactNumber(blockedNumber);
            }
            // A new Contact receives only the name, number, image path and registered flag; the
            // queried id column is not carried over.
            Contact c = new Contact();
            c.setName(contacts.get(0).getName());
            String name =contacts.get(0).getName();
            c.setContactNumber(contacts.get(0).getContactNumber());
            String number = contacts.get(0).getContactNumber();
            c.setPath(contacts.get(0).getPath());
            c.setRegistered(contacts.get(0).isRegistered());
            blockedContacts.add(c);
        }
    }

    /**
     * Create menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the action bar shows only the home-as-up arrow.
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Menu Item Click event
     * handle ActionBar back
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: // click ActionBar Back
                // Routes the toolbar arrow through onBackPressed, so both ways of leaving end in
                // the same finish() call.
                this.onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * handle plus button click event
     * if permission allowed, start activity
     * else display permission dialog
     */
    public void addNewBlockContact(View v){

        // Without READ_CONTACTS, a custom prompt comes first; the system permission request is
        // only made if the user taps continue.
        if (ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_CONTACTS)
                != PermissionChecker.PERMISSION_GRANTED) {
            final Dialog dialog = new Dialog(BlockedListActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_no_permission_chatroom_list_plus_button);
            dialog.show();
            TextView notNow = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogNotNowBtn);
            notNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            TextView goSetting = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogContinueBtn);
            goSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // WRITE_CONTACTS is requested as well, but only the first result, for
                    // READ_CONTACTS, is checked when the answer arrives.
                    ActivityCompat.requestPermissions(BlockedListActivity.this, new String[]{
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS}, READ_CONTACT_PERMISSION);
                }
            });
        } else {
            startActivity(new Intent(BlockedListActivity.this, AddBlockContactActivity.class));
            // This screen is finished rather than kept on the back stack, so coming back means a
            // new instance whose onCreate reloads the list from the database.
            finish();
        }
    }

    /**
     * handle request permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case READ_CONTACT_PERMISSION:
                // An empty grantResults array, or a denial, does nothing and the user stays on
                // this list.
                if (grantResults.length > 0
                        && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                    // if allowed then refresh contact list and open add block contact page
                    refreshContactList();
                    startActivity(new Intent(BlockedListActivity.this, AddBlockContactActivity.class));
                    finish();
                }
        }
    }

    /**
     * handle back pressed
     */
    @Override
    public void onBackPressed() {

        // Calls finish() directly instead of super, so this activity is always closed rather than
        // left to default back handling.
        finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }



    public void setupLoadingDialog() {
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // Not cancelable, so the Back key cannot close the overlay; only dismissLoadingDialog
        // closes it.
        loadingDialog.setCancelable(false);

        LinearLayout linearLayout =
                (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);

        loadingText = linearLayout.findViewById(R.id.loadingText);
        loadingDialog.setContentView(linearLayout);
    }

    public void unblockDialog() {
        unblockDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        unblockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        unblockDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // Cancelable, unlike the loading overlay, so Back closes the unblock prompt without
        // sending anything.
        unblockDialog.setCancelable(true);

        unblockLayout =
                (LinearLayout) LayoutInflater.from(this).inflate(R.layout.unblock_button, null, false);

        unblockText = unblockLayout.findViewById(R.id.unblockText);
        unblockDialog.setContentView(unblockLayout);
    }

    public void displayLoadingDialog(String msg) {
        try {
            // These checks keep repeated calls from stacking a second show and skip showing once
            // the activity is finishing. Any exception is only printed, so callers carry on.
            if (!isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
                Log.i(tag, "Display Loading...");

                // A null message hides the text line, leaving just the loading layout.
                if (msg != null) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(msg);
                } else {
                    loadingText.setVisibility(View.GONE);
                    loadingText.setText("");
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoadingDialog() {
        try {
            if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayUnblockDialog(String msg,final String phone) {
        try {
            // If the prompt is already showing, the call is ignored and the listeners keep the
            // phone number from the earlier call.
            if (!isFinishing() && unblockDialog != null && !unblockDialog.isShowing()) {
                Log.i(tag, "Display Loading...");

                if (msg != null) {
                    unblockText.setVisibility(View.VISIBLE);
                    // The shown text is "Unblock " plus the passed message, e.g. "Unblock
                    // 5551234".
                    unblockText.setText("Unblock "+ msg);
                } else {
                    unblockText.setVisibility(View.GONE);
                    unblockText.setText("");
                }
                unblockDialog.show();

                // Listeners are set again on each show so the tap sends the phone number from this
                // call, not from an earlier row.
                unblockText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(tag,"phone number = "+phone);
                        JsonObject toServer = new JsonObject();
                        // The request body pairs the logged-in username as "mobile" with the
                        // number to unblock as "block_mobile".
                        toServer.addProperty("mobile", application.getUsername());
                        toServer.addProperty("block_mobile", phone);
                        Gson g = new Gson();
                        // The request goes through the adapter's callWebService rather than a call
                        // made here.
                        blockedListAdapter.callWebService("/xun/user/unblock",
                                CurlWebService.RequestMethod.POST, g.toJson(toServer), null);
                        // The loading overlay stays up until a "close loading" request reaches
                        // showDialog.
                        displayLoadingDialog("Please wait a moment");
                        dismissUnlockDialog();
                    }
                });

                // A tap on the layout outside the text closes the prompt without sending anything.
                unblockLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissUnlockDialog();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissUnlockDialog() {
        try {
            if (!isFinishing() && unblockDialog != null && unblockDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                unblockDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showDialog(String type, String phone, String msg) {
        // An empty type, or a type that matches none of the four keys, leaves the screen
        // unchanged.
        if (!type.equals("")) {
            if (type.equals("unblock")) {
                displayUnblockDialog(msg,phone);
            } else if (type.equals("loading")) {
                // The msg argument is used only for "unblock"; the loading case always shows the
                // string resource instead.
                displayLoadingDialog(getString(R.string.all_dialog_please_wait_a_moment));
            } else if (type.equals("close loading")) {
                dismissLoadingDialog();
            }
            else if (type.equals("no connection")) {
                displayDialog(NO_CONNECTION);
            }
        }
    }

    /**
     * display dialog
     */
    public void displayDialog(String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BlockedListActivity.this);
        // Any message other than NO_CONNECTION falls to the default branch and shows the generic
        // invalid-request text with no title.
        switch (msg)
        {
            case NO_CONNECTION:
                alertDialog.setTitle(R.string.all_dialog_title_network_problem);
                alertDialog.setMessage(R.string.blocked_list_dialog_no_internet_could_not_block);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;

            default:
                alertDialog.setMessage(R.string.all_dialog_invalid_request);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
        }
        alertDialog.create().show();

    }

    private void refreshContactList() {
        // The second argument makes the observer fire for changes under any URI beneath the
        // contacts URI, not just that exact one.
        getApplicationContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true,
                contactObserver);
    }

}
