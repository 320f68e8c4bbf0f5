package net.meltetro.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.LiveChatUserListAdapter;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessStaffDBHelper;
import net.meltetro.helper.LiveChatDBHelper;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.interfaces.dialogForLiveChatUser;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChat;
import net.meltetro.model.LiveChatUser;
import net.meltetro.model.vCard;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Lists the live chat user rows of one business and tag, for the signed-in stream JID and the
 * current record type. Which chat statuses are shown comes from live_chat.filtering_conf. That is
 * a string of four '0'/'1' characters, in the order New, My Chat, In Progress, Closed. Both "0000"
 * and "1111" mean no status restriction. displayDialog is the dialogForLiveChatUser callback.
 */
public class LiveChatUserListingActivity extends AppCompatActivity implements dialogForLiveChatUser {

    /**
     * Broadcast action names; they must match the senders' strings exactly, including their
     * spelling.
     */
    private static final String LIVECHAT_UPDATE_BADGES = "updateLivaChatUserBadges";
    private static final String LIVECHAT_STOP_TYPING = "updateLiveChatStopTypingStatus";
    private static final String LIVECHAT_TYPING_STATUS = "updateLiveChatTypingStatus";
    private static final String UPDATE_LIVE_CHAT = "updateLiveChat";
    private static final String UPDATE_LIVE_CHAT_STATUS = "updateLiveChatStatus";
    private static final String UPDATE_LIVE_CHAT_MESSAGE = "updateLiveChatMessage";
    /**
     * Key passed to displayAlertDialog for the network error dialog.
     */
    public static final String NO_CONNECTION = "No Connection";

    private Toolbar businessIQListing;

    private vCardDBHelper VCardDBHelper;
    private LiveChatDBHelper liveChatDBHelper;
    private LiveChatUserDBHelper liveChatUserDBHelper;
    private BusinessAccountDBHelper businessAccountDBHelper;
    private String title = "";

    private String tag = getClass().getSimpleName();

    private ActionBar actionBar;
    private XunApplication application;
    private String businessJID = "";
    private String tagName = "";
    /**
     * -1 means no business account row was found for this business and stream JID.
     */
    private long businessAccountRowId = -1;

    private FloatingActionButton newEmployeeChatButton;
    private RecyclerView enquiryListingView;
    private LiveChatUserListAdapter liveChatUserListAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    private TextView filterType;
    private LinearLayout filterRow;
    private TextView noMessage;
    private TextView archive;
    private int countArchive = 0;

    private ArrayList<LiveChatUser> enquiryListItem = new ArrayList<>();
    private ArrayList<String> liveChatUserCol = new ArrayList<>();
    private ArrayList<LiveChat> liveChatArrayList = new ArrayList<>();

    private String whereConditionNew = "";
    private String whereConditionMyChat = "";
    private String whereConditionInProgress = "";
    private String whereConditionOnlyInProgress = "";
    private String whereConditionClosed = "";
    /**
     * Holds a complete WHERE clause when a non-default filter is active; filter holds the label
     * shown for it, which the receiver also reads.
     */
    private String whereCondition = "";
    private String filter = "";

    private String searchString = "";
    private String recordType = "";

    private SearchView searchView;

    @Override
    protected void onStop() {
        // Clears the adapter's next-page flag whenever the screen leaves the foreground.
        liveChatUserListAdapter.isNextPageClicked = false;
        super.onStop();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_enquiry);

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        Intent toBusinessEnquiryListingIntent = getIntent();
        // A businessID extra wins and is also stored on the application. Later launches without
        // the extra fall back to that stored value.
        if (toBusinessEnquiryListingIntent.getStringExtra("businessID") != null) {
            businessJID = toBusinessEnquiryListingIntent.getStringExtra("businessID");
            application.setBusinessID(businessJID);
            Log.i(tag, "Get From Intent = " + businessJID);
        } else {
            businessJID = application.getBusinessID();
            Log.i(tag, "Get From Application = " + businessJID);
        }

        // businessJID is resolved first because the new group chat screen is opened with it. The
        // chat activity starts before the rest of this screen is set up.
        if (toBusinessEnquiryListingIntent.getBundleExtra("bundleForNewLiveGroupChat") != null) {
            toChatActivityForNewLiveGroupChat(toBusinessEnquiryListingIntent.getBundleExtra("bundleForNewLiveGroupChat"));
        }

        // The manager must exist before setupBroadcastReceiver registers the receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setupBroadcastReceiver();

        tagName = toBusinessEnquiryListingIntent.getStringExtra("tagName");
        // The tagName extra is required. "Service Notification" shows the business name as title
        // and skips the vCard lookups below.
        if (tagName.equals("Service Notification")) {
            title = application.getBusinessName();
        } else {
            title = tagName;
        }
        Log.i(tag, "tagName = " + tagName);
        recordType = toBusinessEnquiryListingIntent.getStringExtra("recordType");

        //new filter compartment
        whereConditionNew = "chatroom_status ='standup' OR chatroom_status ='open' ";
        // Every status clause ends with a space, because later steps join them as clause + "OR " +
        // clause. A clause without its trailing space would run into the next "OR".
        whereConditionMyChat = "attended_staff_jid =" + sqlLiteral(application.getStaffID()) + " ";
        whereConditionInProgress = "chatroom_status ='accepted' ";
        whereConditionOnlyInProgress = "chatroom_status ='accepted' AND attended_staff_jid !=" + sqlLiteral(application.getStaffID()) + " ";
        whereConditionClosed = "chatroom_status ='closed' ";

        filterType = findViewById(R.id.filteredItem);

        newEmployeeChatButton = findViewById(R.id.newEmployeeChatButton);
        newEmployeeChatButton.setVisibility(View.GONE);

        liveChatDBHelper = new LiveChatDBHelper(this);
        filterRow = findViewById(R.id.filterRow);
        VCardDBHelper = new vCardDBHelper(this);
        enquiryListingView = findViewById(R.id.business_enquiry_list);
        liveChatUserDBHelper = new LiveChatUserDBHelper(this);
        businessAccountDBHelper = new BusinessAccountDBHelper(this);

        layoutManager = new LinearLayoutManager(this);
        enquiryListingView.setLayoutManager(layoutManager);

        // Must run after filterType and filterRow are looked up. isDefaultFilter, called inside,
        // changes their text and visibility.
        fetchFromLiveChatUser();

        if (!tagName.equals("Service Notification")) {
            fetchFromvCard(enquiryListItem);
        }
        // The row id and the archive count must both be loaded before the adapter is built,
        // because both are handed to it just below.
        getBusinessAccountRowId();
        selectArchiveCount();

        liveChatUserListAdapter = new LiveChatUserListAdapter(
                enquiryListItem, this, this, enquiryListItem, countArchive, tagName);
        liveChatUserListAdapter.setBusinessAccountRowId(businessAccountRowId);
        enquiryListingView.setAdapter(liveChatUserListAdapter);
        setupToolbar();

        liveChatUserListAdapter.notifyDataSetChanged();

        noMessage = findViewById(R.id.live_chat_list_empty_search_result);
        archive = findViewById(R.id.to_archive);

        // Runs after noMessage and archive are found and after the adapter exists, because it
        // touches all three.
        archiveLiveChatUserRow();

        archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toArchive = new Intent(LiveChatUserListingActivity.this, LiveChatArchiveActivity.class);
                toArchive.putExtra("tagName", tagName);
                startActivity(toArchive);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupBroadcastReceiver. The receiver therefore keeps
        // updating the list while the screen is stopped but not destroyed.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void setupToolbar() {
        businessIQListing = findViewById(R.id.business_enquiry_listing);
        setSupportActionBar(businessIQListing);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setTitle(title);
        }
    }

    private void fetchFromLiveChatUser() {
        liveChatUserCol.add("id");
        liveChatUserCol.add("unread_count");
        liveChatUserCol.add("attended_staff_jid");
        liveChatUserCol.add("business_jid");
        liveChatUserCol.add("chatroom_jid");
        liveChatUserCol.add("chatroom_status");
        liveChatUserCol.add("content_type");
        liveChatUserCol.add("message_body");
        liveChatUserCol.add("sender_jid");
        liveChatUserCol.add("sender_name");
        liveChatUserCol.add("stream_bare_jid");
        liveChatUserCol.add("tag_name");
        liveChatUserCol.add("outgoing_flag");
        liveChatUserCol.add("created_timestamp");
        liveChatUserCol.add("updated_timestamp");
        liveChatUserCol.add("topic_desc");

        if (isDefaultFilter()) {
            enquiryListItem = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                    liveChatUserCol,
                    "business_jid =" + sqlLiteral(businessJID) + " AND tag_name =" + sqlLiteral(tagName) +
                            " AND archive =0 AND " +
                            "stream_bare_jid = " + sqlLiteral(application.getUsername() + "@" + BuildConfig.host) + " AND " +
                            "record_type =" + sqlLiteral(recordType),
                    null,
                    "created_timestamp DESC",
                    null);
        } else {
            enquiryListItem = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                    liveChatUserCol,
                    whereCondition,
                    null,
                    "created_timestamp DESC",
                    null);

            filterRow.setVisibility(View.GONE);
        }

        if (!enquiryListItem.isEmpty()) {
            Log.i(tag, "enquiryListItem size = " + enquiryListItem.size());
            for (int i = 0; i < enquiryListItem.size(); i++) {
                // An empty body on image, document or video gets a type label. An empty body of
                // any other type stays empty.
                if (enquiryListItem.get(i).getMessageBody().equals("")) {
                    switch (enquiryListItem.get(i).getContentType()) {
                        case "image":
                            enquiryListItem.get(i).setMessageBody("Image");
                            break;
                        case "document":
                            enquiryListItem.get(i).setMessageBody("Document");
                            break;
                        case "video":
                            enquiryListItem.get(i).setMessageBody("Video");
                            break;
                    }
                } else {
                    if (enquiryListItem.get(i).getContentType().equals("voice")) {
                        // Voice bodies keep only the part inside the first parentheses. Example:
                        // "Voice (0:07)" splits into "Voice " and "0:07)", giving "0:07". A body
                        // with no "(" is kept whole.
                        String splitBody[] = enquiryListItem.get(i).getMessageBody().split("\\(");

                        if (splitBody.length == 1) {
                            enquiryListItem.get(i).setMessageBody(splitBody[0]);
                        } else {
                            enquiryListItem.get(i).setMessageBody(splitBody[1].replace(")", ""));
                        }

                        Log.i(tag, "voice body = " + enquiryListItem.get(i).getMessageBody());
                    }
                }
            }
        }
    }

    /**
     * Fills sender name and image for each non-guest row. The local vCard table is tried first. On
     * a miss the vCard is loaded through XMPP, cached in that table, and the nickname is written
     * back to the live chat user row. Any XMPP or JID error leaves the row as it was.
     */
    public void fetchFromvCard(ArrayList<LiveChatUser> enquiryListItem) {
        ArrayList<vCard> employeevCardList = new ArrayList<>();

        if (enquiryListItem.size() > 0) {
            ArrayList<String> vCardCol = new ArrayList<>();
            vCardCol.add("id");
            vCardCol.add("vcard_nickname");
            vCardCol.add("vcard_image_path");

            for (int a = 0; a < enquiryListItem.size(); a++) {
                // Drops the resource part of the JID, so "user@host/res" is looked up as
                // "user@host".
                String arr[] = enquiryListItem.get(a).getSenderJID().split("/");
                employeevCardList = VCardDBHelper.selectvCardTableQuery(vCardCol,
                        "user_id =" + sqlLiteral(arr[0]), null, null, null);
                // Guest senders on the public domain are skipped here; guestAccount, called after
                // this loop, resolves their names through the web service instead.
                if (!enquiryListItem.get(a).getSenderJID().contains("public.prod.chat.example")) {
                    if (employeevCardList.size() > 0) {
                        enquiryListItem.get(a).setSenderImg(employeevCardList.get(0).getvCardImg());
                        enquiryListItem.get(a).setSenderName(employeevCardList.get(0).getvCardNickname());
                        liveChatUserDBHelper.updateSenderNameQuery(
                                enquiryListItem.get(a).getSenderJID(),
                                employeevCardList.get(0).getvCardNickname()
                        );
                    } else {
                        VCard vCard = null;
                        try {
                            VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);

                            EntityBareJid userJid = JidCreate.entityBareFrom(arr[0]);
                            if (userJid != null) {
                                try {
                                    // Smack's loadVCard waits for the server reply or its timeout
                                    // before returning.
                                    vCard = vCardManager.loadVCard(userJid);
                                } catch (SmackException.NoResponseException e) {
                                    e.printStackTrace();
                                } catch (XMPPException.XMPPErrorException e) {
                                    e.printStackTrace();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }

                        if (vCard != null) {
                            vCard vCardObj = new vCard();

                            vCardObj.setvCardNickname(vCard.getNickName());

                            vCardObj.setUserID(arr[0]);

                            if (vCard.getAvatar() != null) {

                                File f = General.writeImageFile(this, enquiryListItem.get(a).getSenderJID(), vCard.getAvatar());
                                vCardObj.setvCardImg(String.valueOf(f));
                                enquiryListItem.get(a).setSenderImg(String.valueOf(f));
                            }

                            // The cache row is stored under the bare JID, so the next lookup for
                            // this sender is answered locally.
                            VCardDBHelper.insertvCard(vCardObj);

                            liveChatUserDBHelper.updateSenderNameQuery(enquiryListItem.get(a).getSenderJID(), vCard.getNickName());
                            enquiryListItem.get(a).setSenderName(vCard.getNickName());
                        }
                    }
                }
            }
            guestAccount(enquiryListItem);
        }
    }


    /**
     * For each row with an attended staff JID that has a staff entry for this business and tag,
     * one vCard request is sent per row. The row index travels in the bundle so the response can
     * update that item.
     */
    public void getEmployeevCard(ArrayList<LiveChatUser> enquiryListItem) {

        ArrayList<String> staffCol = new ArrayList<>();
        staffCol.add("employee_id");

        BusinessStaffDBHelper businessStaffDBHelper = new BusinessStaffDBHelper(this);

        if (!enquiryListItem.isEmpty()) {
            for (int a = 0; a < enquiryListItem.size(); a++) {
                if (!enquiryListItem.get(a).getAttendedStaffJID().equals("")) {
                    ArrayList<BusinessStaff> staffList = new ArrayList();
                    staffList = businessStaffDBHelper.selectBusinessStaffTableQuery(staffCol,
                            "business_jid =" + sqlLiteral(businessJID) + " AND " +
                                    "staff_jid =" + sqlLiteral(enquiryListItem.get(a).getAttendedStaffJID()) + " AND " +
                                    "tag_name =" + sqlLiteral(tagName), null, null, null);

                    if (staffList.size() > 0) {
                        String uriStreamJid = "";
                        String uriEmployeeJid = "";
                        try {
                            // UTF-8 is always supported by Java, so the catch never leaves these
                            // empty in practice.
                            uriStreamJid = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host, "UTF-8");
                            uriEmployeeJid = URLEncoder.encode(staffList.get(0).getEmployeeID(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        Bundle employeeInfo = new Bundle();
                        employeeInfo.putInt("index", a);
                        callWebService("/xun/app/business/employee/vcard/get" +
                                "?stream_jid=" + uriStreamJid + "&employee_jid=" + uriEmployeeJid, CurlWebService.RequestMethod.GET, "", employeeInfo);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_live_chat_user_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.liveChatUserMenu_search);
        searchView = (SearchView) menuItem.getActionView();
        searchThroughLiveChatUserList();

        if (tagName.equals("Service Notification")) {
            menu.findItem(R.id.starredMessage).setVisible(false);
            menu.findItem(R.id.newGroup).setVisible(false);
        } else {
            menu.findItem(R.id.starredMessage).setVisible(true);
            menu.findItem(R.id.newGroup).setVisible(true);
        }

        menu.findItem(R.id.starredMessage).setTitle(R.string.live_chat_user_listing_menu_title__starred_msg_tag_info);
        menu.findItem(R.id.newGroup).setTitle(R.string.live_chat_user_listing_menu_title_new_group_filter);
        menu.findItem(R.id.setting).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Badge totals are recomputed before the list is reloaded, so they reflect the stored
        // filter even after changes made on other screens.
        updateLiveChatFilterCount(returnBadgeUnread(businessJID, tagName, recordType), businessJID, tagName);

        fetchFromLiveChatUser();
        if (!tagName.equals("Service Notification")) {
            fetchFromvCard(enquiryListItem);
        }
        archiveLiveChatUserRow();

        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);
        Log.i(tag, "enquiryListItem size = " + enquiryListItem.size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (android.R.id.home):
                // onBackPressed already sets RESULT_OK and finishes.
                onBackPressed();
                finish();
                return true;

            case R.id.starredMessage:
                Intent starredMessageIntent = new Intent(this, BusinessTagInfoActivity.class);
                starredMessageIntent.putExtra("tag_name", tagName);
                startActivity(starredMessageIntent);
                break;
            case R.id.setting:
                Intent toSetting = new Intent(this, SettingsActivity.class);
                startActivity(toSetting);
                break;
            case R.id.newGroup:
                Bundle additionalData = new Bundle();
                additionalData.putString("type", "Filter");
                displayFilterDialog(
                        getString(R.string.all_dialog_cancel),
                        getString(R.string.all_dialog_OK),
                        additionalData,
                        LiveChatUserListingActivity.this
                );
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    public void displayFilterDialog(
            String negativeBtnText, String neutralBtnText, Bundle additionalData, Activity activity) {
        if (!isFinishing()) {
            // No dialog is shown for null button texts. Empty texts are replaced with the default
            // Cancel/OK strings further down.
            if (negativeBtnText == null || neutralBtnText == null) {
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.filter_menu, null);

            dialogBuilder.setMessage("Filter");
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);

            ArrayList<String> liveChatCol = new ArrayList<>();
            liveChatCol.add("filtering_conf");

            liveChatArrayList = liveChatDBHelper.selectLiveChatTableQuery(
                    liveChatCol,
                    "business_jid =" + sqlLiteral(businessJID) + " AND tag_name =" + sqlLiteral(tagName) + " AND " +
                            "record_type =" + sqlLiteral(recordType),
                    null,
                    null,
                    null);

            CheckBox chkNew = dialogView.findViewById(R.id.chkNew);
            CheckBox chkMyChat = dialogView.findViewById(R.id.chkMyChat);
            CheckBox chkInProgress = dialogView.findViewById(R.id.chkInProgress);
            CheckBox chkClosed = dialogView.findViewById(R.id.chkClosed);

            // Expects the live_chat row for this business, tag and record type to exist, with a
            // filtering_conf of at least four characters. Each character pre-checks one box in
            // order New, My Chat, In Progress, Closed.
            if (liveChatArrayList.get(0).getFilterConf().charAt(0) == '1') {
                chkNew.setChecked(true);
            }
            if (liveChatArrayList.get(0).getFilterConf().charAt(1) == '1') {
                chkMyChat.setChecked(true);
            }
            if (liveChatArrayList.get(0).getFilterConf().charAt(2) == '1') {
                chkInProgress.setChecked(true);
            }
            if (liveChatArrayList.get(0).getFilterConf().charAt(3) == '1') {
                chkClosed.setChecked(true);
            }

            chkNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chkNew.isChecked()) {
                        chkNew.setChecked(true);
                    } else {
                        chkNew.setChecked(false);
                    }
                }
            });

            chkMyChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chkMyChat.isChecked()) {
                        chkMyChat.setChecked(true);
                    } else {
                        chkMyChat.setChecked(false);
                    }
                }
            });

            chkInProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chkInProgress.isChecked()) {
                        chkInProgress.setChecked(true);
                    } else {
                        chkInProgress.setChecked(false);
                    }
                }
            });

            chkClosed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chkClosed.isChecked()) {
                        chkClosed.setChecked(true);
                    } else {
                        chkClosed.setChecked(false);
                    }
                }
            });

            negativeBtnText = (negativeBtnText.equals("")) ? getString(R.string.all_dialog_cancel) : negativeBtnText;
            neutralBtnText = (neutralBtnText.equals("")) ? getString(R.string.all_dialog_OK) : neutralBtnText;

            dialogBuilder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Only the "Filter" type gets an OK button; any other type shows a dialog that can
            // only be cancelled.
            if (additionalData.getString("type").equals("Filter")) {
                dialogBuilder.setPositiveButton(neutralBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        whereCondition = "";
                        filter = "";

                        if (whereCondition.equals("")) {
                            filterType.setText(filter);
                            // Only the first checked box, in the order New, My Chat, In Progress,
                            // Closed, seeds the condition and the label. The rest are appended
                            // below.
                            if (chkNew.isChecked() == true) {
                                whereCondition = whereConditionNew;
                                filter = "New";
                            } else if (chkMyChat.isChecked() == true) {
                                whereCondition = whereConditionMyChat;
                                filter = "My Accepted";
                            } else if (chkInProgress.isChecked() == true) {
                                whereCondition = whereConditionOnlyInProgress;
                                filter = "Others Accepted";
                            } else if (chkClosed.isChecked() == true) {
                                whereCondition = whereConditionClosed;
                                filter = "Closed";
                            }
                        }

                        String filterConf = "";
                        if (!whereCondition.equals("")) {
                            if (chkNew.isChecked() == true) {
                                filterConf += "1"; //in sequence of new, mychat, in progress, closed
                                // The first checked box above already seeded whereCondition, so
                                // that box must not be appended a second time. Example: New and
                                // Closed checked gives the seed "chatroom_status ='standup' OR
                                // chatroom_status ='open' " and label "New". The New step skips,
                                // Closed appends "OR chatroom_status ='closed' ", the label
                                // becomes "New, Closed" and filterConf becomes "1001".
                                if (!whereCondition.equals(whereConditionNew)) {
                                    whereCondition += "OR " + whereConditionNew;
                                    filter += ", New";
                                }
                            } else {
                                filterConf += "0";
                            }
                            if (chkMyChat.isChecked() == true) {
                                filterConf += "1";
                                if (!whereCondition.equals(whereConditionMyChat)) {
                                    whereCondition += "OR " + whereConditionMyChat;
                                    filter += ", My Chat";
                                }
                            } else {
                                filterConf += "0";
                            }
                            if (chkInProgress.isChecked() == true) {
                                filterConf += "1";
                                if (!whereCondition.equals(whereConditionOnlyInProgress)) {
                                    // When My Chat is already in the condition, all accepted chats
                                    // are added. Otherwise only chats accepted by other staff are
                                    // added, so "Others Accepted" alone never shows this staff
                                    // member's own accepted chats.
                                    if (!whereCondition.contains(whereConditionMyChat)) {
                                        whereCondition += "OR " + whereConditionOnlyInProgress;
                                    } else {
                                        whereCondition += "OR " + whereConditionInProgress;
                                    }
                                    filter += ", Others Accepted";
                                }
                            } else {
                                filterConf += "0";
                            }
                            if (chkClosed.isChecked() == true) {
                                filterConf += "1";
                                if (!whereCondition.equals(whereConditionClosed)) {
                                    whereCondition += "OR " + whereConditionClosed;
                                    filter += ", Closed";
                                }
                            } else {
                                filterConf += "0";
                            }
                        } else {
                            filterConf = "0000";
                        }

                        // "0000" and "1111" both fall back to the unrestricted clause.
                        // All-unchecked hides the filter row, and all-checked shows the combined
                        // label.
                        if (filterConf.equals("0000") || filterConf.equals("1111")) {
                            whereCondition = "business_jid =" + sqlLiteral(businessJID) + " AND " +
                                    "tag_name =" + sqlLiteral(tagName) +
                                    " AND archive =0 AND " +
                                    "stream_bare_jid =" + sqlLiteral(application.getUsername() + "@" + BuildConfig.host) + " "
                                    + "AND record_type =" + sqlLiteral(recordType);
                            filterType.setText(R.string.live_chat_user_listing_label_new_my_accepted);

                            if (filterConf.equals("0000")) {
                                filterRow.setVisibility(View.GONE);
                            } else {
                                filterRow.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // The OR-joined status clauses are wrapped in parentheses. Without
                            // them AND binds tighter than OR, and only the first status term would
                            // be limited to this business, tag, stream JID and record type.
                            whereCondition = "business_jid =" + sqlLiteral(businessJID) + " AND " +
                                    "tag_name =" + sqlLiteral(tagName) +
                                    " AND archive =0 AND " +
                                    "stream_bare_jid =" + sqlLiteral(application.getUsername() + "@" + BuildConfig.host) + " "
                                    + "AND record_type =" + sqlLiteral(recordType) + " AND (" + whereCondition + ")";

                            filterType.setText(filter);
                            filterRow.setVisibility(View.VISIBLE);
                        }

                        // Persisted so that isDefaultFilter rebuilds the same condition the next
                        // time this screen opens.
                        liveChatDBHelper.updateFilterConfQuery(businessJID, tagName, recordType, filterConf);

                        // enquiryListItem is cleared and refilled in place rather than replaced
                        // with a new list.
                        enquiryListItem.clear();
                        ArrayList<LiveChatUser> tempList = new ArrayList<>();
                        tempList = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                                liveChatUserCol,
                                whereCondition,
                                null,
                                "created_timestamp DESC",
                                null);

                        // Inside this loop, businessJID and tagName are per-row locals that shadow
                        // the fields. The tag check after the loop reads the field again.
                        for (int a = 0; a < tempList.size(); a++) {
                            long ID = tempList.get(a).getID();
                            int unreadCount = tempList.get(a).getUnreadCount();
                            String attendedStaffJID = tempList.get(a).getAttendedStaffJID();
                            String businessJID = tempList.get(a).getBusinessJID();
                            String chatroomJID = tempList.get(a).getChatroomJID();
                            String chatroomStatus = tempList.get(a).getChatroomStatus();
                            String contentType = tempList.get(a).getContentType();
                            String messageBody = tempList.get(a).getMessageBody();
                            String senderJID = tempList.get(a).getSenderJID();
                            String senderName = tempList.get(a).getSenderName();
                            String streamBareJID = tempList.get(a).getStreamBareJID();
                            String tagName = tempList.get(a).getTagName();
                            boolean outgoingFlag = tempList.get(a).isOutgoingFlag();
                            long createdTimestamp = tempList.get(a).getCreatedTimestamp();
                            long updatedTimestamp = tempList.get(a).getUpdatedTimestamp();
                            String topicDesc = tempList.get(a).getTopicDesc();
                            boolean unreadMark = tempList.get(a).isUnreadMark();

                            LiveChatUser liveChatUser = new LiveChatUser(
                                    ID, unreadCount, attendedStaffJID, businessJID, chatroomJID, chatroomStatus, contentType,
                                    messageBody, senderJID, senderName, streamBareJID, tagName, outgoingFlag,
                                    createdTimestamp, updatedTimestamp, topicDesc, unreadMark
                            );
                            enquiryListItem.add(liveChatUser);
                        }
                        if (!tagName.equals("Service Notification")) {
                            fetchFromvCard(enquiryListItem);
                        }

                        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);
                    }
                });
            }
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Returns true only when filtering_conf is "0000" or "1111". For those it also sets the filter
     * label and row visibility. Any other configuration rebuilds the whereCondition and filter
     * fields from the four flags and returns false. The caller then queries with whereCondition
     * instead of the default clause. No live_chat row also returns false. Reads charAt(0..3), so a
     * stored configuration needs at least four characters.
     */
    public boolean isDefaultFilter() {
        ArrayList<String> liveChatCol = new ArrayList<>();
        liveChatCol.add("filtering_conf");

        liveChatArrayList = liveChatDBHelper.selectLiveChatTableQuery(
                liveChatCol,
                "business_jid =" + sqlLiteral(businessJID) + " AND " +
                        "tag_name =" + sqlLiteral(tagName) + " AND " +
                        "record_type =" + sqlLiteral(recordType),
                null,
                null,
                null);

        if (!liveChatArrayList.isEmpty()) {
            if (liveChatArrayList.get(0).getFilterConf().equals("0000") || liveChatArrayList.get(0).getFilterConf().equals("1111")) {
                if (liveChatArrayList.get(0).getFilterConf().equals("1111")) {
                    filterType.setText(R.string.live_chat_user_listing_label_new_my_accepted);
                    filterRow.setVisibility(View.VISIBLE);
                } else {
                    filterRow.setVisibility(View.GONE);
                }
            } else {
                whereCondition = "";

                if (whereCondition.equals("")) {
                    filterType.setText(filter);
                    if (liveChatArrayList.get(0).getFilterConf().charAt(0) == '1') {
                        whereCondition = whereConditionNew;
                        filter = "New";
                    } else if (liveChatArrayList.get(0).getFilterConf().charAt(1) == '1') {
                        whereCondition = whereConditionMyChat;
                        filter = "My Accepted";
                    } else if (liveChatArrayList.get(0).getFilterConf().charAt(2) == '1') {
                        whereCondition = whereConditionOnlyInProgress;
                        filter = "Others Accepted";
                    } else if (liveChatArrayList.get(0).getFilterConf().charAt(3) == '1') {
                        whereCondition = whereConditionClosed;
                        filter = "Closed";
                    }
                }

                // The contains checks (not equals) let each flag add its clause at most once,
                // whichever flag seeded the condition. The label is guarded the same way.
                if (!whereCondition.equals("")) {
                    if (liveChatArrayList.get(0).getFilterConf().charAt(0) == '1') {
                        if (!whereCondition.contains(whereConditionNew)) {
                            whereCondition += "OR " + whereConditionNew;
                            if (!filter.contains("New"))
                                filter += ", New";
                        }
                    }
                    if (liveChatArrayList.get(0).getFilterConf().charAt(1) == '1') {
                        if (!whereCondition.contains(whereConditionMyChat)) {
                            whereCondition += "OR " + whereConditionMyChat;
                            if (!filter.contains("My Accepted"))
                                filter += ", My Accepted";
                        }
                    }
                    if (liveChatArrayList.get(0).getFilterConf().charAt(2) == '1') {
                        if (!whereCondition.contains(whereConditionOnlyInProgress)) {
                            // Same rule as in the dialog: the second flag (My Chat) set widens In
                            // Progress to every accepted chat, otherwise it stays limited to other
                            // staff.
                            if (liveChatArrayList.get(0).getFilterConf().charAt(1) == '1') {
                                whereCondition += "OR " + whereConditionInProgress;
                            } else {
                                whereCondition += "OR " + whereConditionOnlyInProgress;
                            }

                            if (!filter.contains("Others Accepted"))
                                filter += ", Others Accepted";
                        }
                    }
                    if (liveChatArrayList.get(0).getFilterConf().charAt(3) == '1') {
                        if (!whereCondition.contains(whereConditionClosed)) {
                            whereCondition += "OR " + whereConditionClosed;
                            if (!filter.contains("Closed"))
                                filter += ", Closed";
                        }
                    }
                }

                // Overwrites the OR list with the full clause, so from here whereCondition is a
                // complete WHERE usable by fetchFromLiveChatUser.
                whereCondition = "business_jid =" + sqlLiteral(businessJID) + " AND " +
                        "tag_name =" + sqlLiteral(tagName) + " AND " +
                        "stream_bare_jid =" + sqlLiteral(application.getUsername() + "@" + BuildConfig.host) + " AND " +
                        "archive =0 AND " +
                        "record_type =" + sqlLiteral(recordType) + " AND (" + whereCondition + ")";

                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * NO_CONNECTION gets the network error dialog; any other value shows the generic invalid
     * request message.
     */
    public void displayAlertDialog(String errorType) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        switch (errorType) {
            case NO_CONNECTION:
                alertDialogBuilder
                        .setTitle(R.string.all_dialog_title_network_problem)
                        .setMessage(R.string.all_dialog_message_network_connection_error)
                        .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;

            default:
                alertDialogBuilder
                        .setMessage(R.string.all_dialog_invalid_request)
                        .setCancelable(true)
                        .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void displayCreateLiveGroupChat() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.live_chat_listing2_dialog_title_send_message);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_create_live_group_chat, null);
        alertDialogBuilder.setView(dialogView);

        final EditText userPhoneNumber = dialogView.findViewById(R.id.userPhoneNumber);

        alertDialogBuilder
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                    dialog.dismiss();
                    JsonObject newGroupObj = new JsonObject();
                    newGroupObj.addProperty("stream_jid", application.getStaffID());
                    newGroupObj.addProperty("user_jid", userPhoneNumber.getText().toString() + "@" + BuildConfig.host);
                    Gson gson = new Gson();
                    String jsonInput = gson.toJson(newGroupObj);

                    Bundle createGroupChatData = new Bundle();
                    createGroupChatData.putString("userPhoneNumber", userPhoneNumber.getText().toString());

                    callWebService("/xun/app/livechat/group/create", CurlWebService.RequestMethod.POST, jsonInput, createGroupChatData);
                })
                .setNegativeButton(R.string.all_dialog_cancel, (dialog, id) -> {
                    dialog.dismiss();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void displayCustomMessageDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setTitle(message)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                    dialog.dismiss();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void displayDialog(String dialogType) {

        switch (dialogType) {
            case "noConnection":
                displayAlertDialog(NO_CONNECTION);
                break;

            default:
                break;
        }
    }

    /**
     * Takes the first matching account row. businessAccountRowId stays -1 when none matches.
     */
    private void getBusinessAccountRowId() {
        ArrayList<String> businessAccountCol = new ArrayList<>();
        businessAccountCol.add("id");

        ArrayList<BusinessAccount> businessAccountList = businessAccountDBHelper.selectBusinessAccountTableQuery(
                businessAccountCol,
                "business_jid = " + sqlLiteral(businessJID) + " AND " +
                        "stream_bare_jid = " + sqlLiteral(application.getUsername() + "@" + BuildConfig.host),
                null,
                null,
                "1");

        if (!businessAccountList.isEmpty()) {
            businessAccountRowId = businessAccountList.get(0).getRowID();
        }
    }

    private void searchThroughLiveChatUserList() {
        searchView.setQueryHint("Search");
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                liveChatUserListAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Queries longer than 255 characters are ignored, so the list keeps the result of
                // the last shorter query.
                if (s.length() <= 255) {
                    liveChatUserListAdapter.getFilter().filter(s);
                }
                return false;
            }
        });
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(tag, "broadcastReceiver: " + action);
                switch (action) {
                    case UPDATE_LIVE_CHAT:
                        // These locals shadow the businessJID and tagName fields; the query uses
                        // the values carried by the broadcast.
                        String businessJid = intent.getStringExtra("businessJid");
                        String tagName = intent.getStringExtra("tagName");
                        String senderJid = intent.getStringExtra("senderJid");

                        // A newly started chat is prepended only when no filter label is active or
                        // the label includes New, since a new chat has a New status. Index 0 keeps
                        // the newest-first order of created_timestamp DESC.
                        if(filter.contains("New") || filter.equals("")) {
                            ArrayList<LiveChatUser> tempNewUser = new ArrayList<>();
                            tempNewUser = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                                    liveChatUserCol,
                                    "business_jid =" + sqlLiteral(businessJid) +
                                            " AND tag_name =" + sqlLiteral(tagName) +
                                            " AND sender_jid =" + sqlLiteral(senderJid),
                                    null,
                                    null,
                                    null);

                            if (!tempNewUser.isEmpty()) {
                                enquiryListItem.add(0, tempNewUser.get(0));
                                Log.i(tag, "called update live chat broadcast");
                            }
                        }

                        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);
                        noMessage.setVisibility(View.GONE);

                        Log.i(tag, "checking 1");

                        break;

                    case UPDATE_LIVE_CHAT_STATUS:
                        String liveChatStatus = intent.getStringExtra("liveChatStatus");
                        String employeeID = intent.getStringExtra("employeeJid");
                        String chatInviteJid = intent.getStringExtra("chatroomId");
                        ArrayList<LiveChatUser> tempStatusUser = new ArrayList<>();
                        tempStatusUser = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                                liveChatUserCol,
                                "chatroom_jid =" + sqlLiteral(chatInviteJid),
                                null,
                                null,
                                null);

                        // The status is only changed on the matching item in memory. The item
                        // stays in the list even if the new status falls outside the active
                        // filter. Statuses other than these three leave the list untouched.
                        switch (liveChatStatus) {
                            case "accepted":
                                if (!tempStatusUser.isEmpty()) {
                                    Log.i(tag, "update accept here=>" + tempStatusUser.get(0).getSenderJID());
                                    for (int a = 0; a < enquiryListItem.size(); a++) {
                                        if (tempStatusUser.get(0).getChatroomJID().equals(enquiryListItem.get(a).getChatroomJID())) {
                                            enquiryListItem.get(a).setChatroomStatus(liveChatStatus);
                                        }
                                    }
                                }
                                break;

                            case "open":
                                if (!tempStatusUser.isEmpty()) {
                                    Log.i(tag, "update open here=>" + tempStatusUser.get(0).getSenderJID());
                                    for (int a = 0; a < enquiryListItem.size(); a++) {
                                        if (tempStatusUser.get(0).getChatroomJID().equals(enquiryListItem.get(a).getChatroomJID())) {
                                            enquiryListItem.get(a).setChatroomStatus(liveChatStatus);
                                        }
                                    }
                                }
                                break;

                            case "closed":
                                if (!tempStatusUser.isEmpty()) {
                                    Log.i(tag, "update closed here=>" + tempStatusUser.get(0).getSenderJID());
                                    for (int a = 0; a < enquiryListItem.size(); a++) {
                                        if (tempStatusUser.get(0).getChatroomJID().equals(enquiryListItem.get(a).getChatroomJID())) {
                                            enquiryListItem.get(a).setChatroomStatus(liveChatStatus);
                                        }
                                    }
                                }
                        }

                        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);

                        Log.i(tag, "update status here =>" + tempStatusUser.isEmpty());

                        break;

                    case UPDATE_LIVE_CHAT_MESSAGE:
                        String updateChatroomID = intent.getStringExtra("chatroomid");

                        Log.i(tag, "chatroom id = " + updateChatroomID);
                        Log.i(tag, "column size = " + liveChatUserCol.size());

                        ArrayList<LiveChatUser> tempMessageUser = new ArrayList<>();
                        tempMessageUser = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                                liveChatUserCol,
                                "chatroom_jid =" + sqlLiteral(updateChatroomID) + " ",
                                null,
                                null,
                                "1");

                        Log.i(tag, "column size = " + tempMessageUser.size());

                        if (!tempMessageUser.isEmpty()) {
                            // Only the first item with this chatroom JID is refreshed, because of
                            // the break below.
                            for (LiveChatUser listItem : enquiryListItem) {
                                if (listItem.getChatroomJID().equals(updateChatroomID)) {
                                    listItem.setMessageBody(tempMessageUser.get(0).getMessageBody());
                                    listItem.setCreatedTimestamp(tempMessageUser.get(0).getCreatedTimestamp());
                                    listItem.setContentType(tempMessageUser.get(0).getContentType());
                                    listItem.setAttendedStaffJID(tempMessageUser.get(0).getAttendedStaffJID());
                                    listItem.setChatroomStatus(tempMessageUser.get(0).getChatroomStatus());

                                    if (listItem.getMessageBody().equals("")) {
                                        switch (listItem.getContentType()) {
                                            case "image":
                                                listItem.setMessageBody("Image");
                                                break;
                                            case "document":
                                                listItem.setMessageBody("Document");
                                                break;
                                            case "video":
                                                listItem.setMessageBody("Video");
                                                break;
                                        }
                                    } else {
                                        if (listItem.getContentType().equals("voice")) {
                                            // For voice, the text after the first "(" is kept as
                                            // is. Example: "Voice (0:07)" becomes "0:07)".
                                            String splitBody[] = listItem.getMessageBody().split("\\(");

                                            if (splitBody.length == 1) {
                                                listItem.setMessageBody(splitBody[0]);
                                            } else {
                                                listItem.setMessageBody(splitBody[1]);
                                            }
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);
                        Log.i(tag, "update message here");
                        Log.i(tag, "checking 2");
                        break;

                    case LIVECHAT_TYPING_STATUS:

                        String typingJid = intent.getStringExtra("groupJid");
                        String typingName = intent.getStringExtra("tagName");
                        String typingEmployeeJid = intent.getStringExtra("businessID");

                        // Marks every item with the broadcast group JID; the matching stop action
                        // clears the flag the same way.
                        for (int a = 0; a < enquiryListItem.size(); a++) {
                            if (enquiryListItem.get(a).getChatroomJID().equals(typingJid)) {
                                enquiryListItem.get(a).setTypingStatus(true);
                            }
                        }

                        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);


                        break;

                    case LIVECHAT_STOP_TYPING:

                        Log.i("tag", "chatroomTypeStatus paused");

                        String typingEndJid = intent.getStringExtra("groupJid");
                        String typingEndName = intent.getStringExtra("tagName");
                        String typingEndEmployeeJid = intent.getStringExtra("businessID");

                        for (int a = 0; a < enquiryListItem.size(); a++) {
                            if (enquiryListItem.get(a).getChatroomJID().equals(typingEndJid)) {
                                enquiryListItem.get(a).setTypingStatus(false);
                            }
                        }

                        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);

                        break;
                    case LIVECHAT_UPDATE_BADGES:
                        String chatroomJid = intent.getStringExtra("chatroomJid");
                        ArrayList<LiveChatUser> tempChatroomUser = new ArrayList<>();

                        tempChatroomUser = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                                liveChatUserCol,
                                "chatroom_jid =" + sqlLiteral(chatroomJid),
                                null,
                                null,
                                null);

                        if (!tempChatroomUser.isEmpty()) {
                            for (int a = 0; a < enquiryListItem.size(); a++) {
                                // The unread count is copied from the database row. Every listed
                                // item with this chatroom JID gets it.
                                if (enquiryListItem.get(a).getChatroomJID().equals(chatroomJid)) {
                                    enquiryListItem.get(a).setUnreadCount(tempChatroomUser.get(0).getUnreadCount());
                                }
                            }
                        }

                        liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);

                        Log.i(tag, "checking 3");
                        break;
                    default:
                        break;
                }
            }
        };

        // This local is named like the filter field. onReceive above still sees the field, because
        // a local declared later is not in scope there. Moving this declaration above the receiver
        // would change what onReceive reads.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_LIVE_CHAT);
        filter.addAction(UPDATE_LIVE_CHAT_STATUS);
        filter.addAction(UPDATE_LIVE_CHAT_MESSAGE);
        filter.addAction(LIVECHAT_TYPING_STATUS);
        filter.addAction(LIVECHAT_STOP_TYPING);
        filter.addAction(LIVECHAT_UPDATE_BADGES);

        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    private void callWebService(String callurl, CurlWebService.RequestMethod method, String jsonInput, Bundle additionalData) {
        final CurlWebService curlWebService;
        curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i("tag", callurl + " at LiveChatUserListActivity (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at LiveChatUserListActivity (Code) => " + response.getCode());
                Log.i("tag", callurl + " at LiveChatUserListActivity (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at LiveChatUserListActivity (Data) => " + response.getData());

                Map<String, Object> data = response.getData();
                // Responses are routed by URL substring, so every endpoint used with
                // callWebService needs a distinct path fragment.
                if (callurl.contains("/xun/app/business/employee/vcard/get")) {
                    Log.i("tag", callurl + data.get("vcard"));
                    String jid = "";

                    byte[] imageBytes = null;

                    jid = (String) data.get("jid");
                    Map<String, Object> employeevCardObject = (Map<String, Object>) data.get("vcard");

                    //decode photo base64 data
                    try {
                        JsonParser jsonParser = new JsonParser();
                        JsonObject jsonObject = (JsonObject) jsonParser.parse(employeevCardObject.get("photo").toString());

                        if (!jsonObject.get("binval").toString().equals("")) {
                            imageBytes = Base64.decode(jsonObject.get("binval").toString(), Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    File f = null;
                    if (imageBytes != null && imageBytes.length > 0) {
                        // "index" is the position captured when the request was made. It only
                        // addresses the right row while enquiryListItem keeps that order.
                        enquiryListItem.get(additionalData.getInt("index")).setAttendedStaffImg(imageBytes);
                        f = General.writeImageFile(LiveChatUserListingActivity.this, jid, imageBytes);
                    }

                    ArrayList<vCard> employeevCardList = new ArrayList<>();
                    ArrayList<String> vCardCol = new ArrayList<>();
                    vCardCol.add("user_id");
                    employeevCardList = VCardDBHelper.selectvCardTableQuery(vCardCol, null, null, null, null);

                    vCard vCardObj = new vCard();
                    vCardObj.setUserID(jid);
                    String nickname = employeevCardObject != null && employeevCardObject.get("nickname") != null ? employeevCardObject.get("nickname").toString() : null;
                    vCardObj.setvCardNickname(nickname);

                    if (f != null) {
                        vCardObj.setvCardImg(String.valueOf(f));
                    }

                    // The whole vCard table is read and scanned for this JID. An existing row is
                    // updated, and its image path is set to "" when no photo was decoded.
                    if (!isExistingvCard(employeevCardList, jid)) {
                        VCardDBHelper.insertvCard(vCardObj);
                    } else {
                        if (f != null) {
                            VCardDBHelper.updatevCardQuery(nickname, String.valueOf(f), jid);
                        } else {
                            VCardDBHelper.updatevCardQuery(nickname, "", jid);
                        }
                    }

                    liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);
                }

                if (callurl.contains("/xun/user/public/details")) {
                    Log.i("tag", callurl + data.get("result"));
                    Map<String, Object> guestAccountInfo = (Map<String, Object>) data.get("result");

                    String jid = enquiryListItem.get(additionalData.getInt("index")).getSenderJID();
                    String nickname = guestAccountInfo.get("nickname").toString();

                    // With an "update" key, the row is read again using the businessID, tagName and
                    // senderID from the bundle, renamed in memory and appended. Otherwise the
                    // nickname is written to the database and to the item at index.
                    if (additionalData.get("update") != null) {
                        ArrayList<LiveChatUser> liveChatUsers = new ArrayList<>();
                        liveChatUsers = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                                liveChatUserCol,
                                "business_jid =" + sqlLiteral(additionalData.getString("businessID")) +
                                        " AND tag_name =" + sqlLiteral(additionalData.getString("tagName")) +
                                        " AND sender_jid =" + sqlLiteral(additionalData.getString("senderID")),
                                null,
                                null,
                                null);
                        if (liveChatUsers.size() > 0) {
                            liveChatUsers.get(0).setSenderName(nickname);
                            enquiryListItem.add(liveChatUsers.get(0));
                        }
                    } else {
                        liveChatUserDBHelper.updateSenderNameQuery(jid, nickname);
                        enquiryListItem.get(additionalData.getInt("index")).setSenderName(nickname);
                    }
                    liveChatUserListAdapter.updateLiveChatUser(enquiryListItem);
                }

                if (callurl.contains("/xun/app/livechat/group/create")) {
                    // Builds the local row for a group chat just created on the server. It goes
                    // under "Service Notification" with status "open", and the sender JID is built
                    // from the typed phone number.
                    LiveChatUser liveChatUser = new LiveChatUser();
                    liveChatUser.setAttendedStaffJID("");
                    liveChatUser.setBusinessJID(businessJID);
                    liveChatUser.setChatroomJID(data.get("chat_room_jid").toString());
                    liveChatUser.setChatroomStatus("open");
                    liveChatUser.setSenderJID(additionalData.getString("userPhoneNumber") + "@" + BuildConfig.host);
                    liveChatUser.setMessageBody("");
                    liveChatUser.setUnreadCount(0);
                    liveChatUser.setSenderName(additionalData.getString("userPhoneNumber"));
                    liveChatUser.setStreamBareJID(application.getUsername() + "@" + BuildConfig.host);
                    liveChatUser.setTagName("Service Notification");
                    liveChatUser.setOutgoingFlag(false);
                    liveChatUser.setUnreadMark(true);
                    liveChatUser.setArchive(false);
                    liveChatUser.setCreatedTimestamp(System.currentTimeMillis());

                    liveChatUserDBHelper.insertLiveChatUser(liveChatUser);

                    application.setCurrentChatroomID(liveChatUser.getChatroomJID());
                    Intent toChatIntent = new Intent(LiveChatUserListingActivity.this, Chat2Activity.class);
                    toChatIntent.putExtra("chatroomId", liveChatUser.getChatroomJID());
                    toChatIntent.putExtra("chatroomType", "livechat");
                    Bundle additionalData = new Bundle();
                    additionalData.putLong("accountId", businessAccountRowId);
                    additionalData.putString("businessJid", liveChatUser.getBusinessJID());
                    additionalData.putString("tagName", liveChatUser.getTagName());
                    toChatIntent.putExtra("bundle", additionalData);
                    toChatIntent.putExtra("tagID", liveChatUser.getBusinessJID() + "#$" + liveChatUser.getTagName());
                    toChatIntent.putExtra("chatroomStatus", liveChatUser.getChatroomStatus());
                    startActivity(toChatIntent);
                }
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i("tag", callurl + " at LiveChatUserListActivity (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at LiveChatUserListActivity (Code) => " + response.getCode());
                Log.i("tag", callurl + " at LiveChatUserListActivity (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at LiveChatUserListActivity (Data) => " + response.getData());

                // Only the group creation request shows its error to the user; other failures are
                // only logged.
                if (callurl.contains("/xun/app/livechat/group/create")) {
                    displayCustomMessageDialog(response.getMessage());
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.i("tag", "connection error");
            }
        });
        // The thread pool executor lets several requests, such as one per list row, run at once.
        // Their completions can arrive in any order.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void add() {
        liveChatUserCol.add("id");
        liveChatUserCol.add("unread_count");
        liveChatUserCol.add("attended_staff_jid");
        liveChatUserCol.add("business_jid");
        liveChatUserCol.add("chatroom_jid");
        liveChatUserCol.add("chatroom_status");
        liveChatUserCol.add("content_type");
        liveChatUserCol.add("message_body");
        liveChatUserCol.add("sender_jid");
        liveChatUserCol.add("sender_name");
        liveChatUserCol.add("stream_bare_jid");
        liveChatUserCol.add("tag_name");
        liveChatUserCol.add("outgoing_flag");
        liveChatUserCol.add("created_timestamp");
        liveChatUserCol.add("updated_timestamp");
        liveChatUserCol.add("topic_desc");

        ContentValues row = new ContentValues();
        row.put("unread_count", 3);
        row.put("updated_timestamp", System.currentTimeMillis());

        liveChatUserDBHelper.updateExistingLiveChatUser(row, "business_jid =" + sqlLiteral(businessJID), null);
    }

    /**
     * Sums the unread counts of the statuses enabled in filtering_conf. Example: "1010" gives new
     * + in progress. "0000" and "1111" both count all four. The live_chat lookup here is not
     * narrowed by record type, but the counts are.
     */
    private int returnBadgeUnread(String businessJID, String tagName, String recordType) {
        int countNew = 0;
        int countMyChat = 0;
        int countInProgress = 0;
        int countClosed = 0;

        ArrayList<LiveChat> tempLiveChatUserList = new ArrayList<>();
        ArrayList<String> liveChatUserColUpdate = new ArrayList<>();
        liveChatUserColUpdate.add("filtering_conf");

        tempLiveChatUserList = liveChatDBHelper.selectLiveChatTableQuery(
                liveChatUserColUpdate,
                "business_jid =" + sqlLiteral(businessJID) + " AND tag_name =" + sqlLiteral(tagName),
                null,
                null,
                null);

        Log.i(tag, "checking =>" + businessJID + tagName);
        if (!tempLiveChatUserList.isEmpty()) {
            if (tempLiveChatUserList.get(0).getFilterConf().equals("0000") || tempLiveChatUserList.get(0).getFilterConf().equals("1111")) {
                countNew = liveChatUserDBHelper.unreadCountNewChat(businessJID, tagName, recordType);
                countMyChat = liveChatUserDBHelper.unreadCountMyChat(businessJID, tagName, application.getStaffID(), recordType);
                countInProgress = liveChatUserDBHelper.unreadCountInProgress(businessJID, tagName, application.getStaffID(), recordType);
                countClosed = liveChatUserDBHelper.unreadCountClosed(businessJID, tagName, recordType);
            }

            if (tempLiveChatUserList.get(0).getFilterConf().charAt(0) == '1')
                countNew = liveChatUserDBHelper.unreadCountNewChat(businessJID, tagName, recordType); //new filter
            if (tempLiveChatUserList.get(0).getFilterConf().charAt(1) == '1')
                countMyChat = liveChatUserDBHelper.unreadCountMyChat(businessJID, tagName, application.getStaffID(), recordType);

            if (tempLiveChatUserList.get(0).getFilterConf().charAt(2) == '1')
                countInProgress = liveChatUserDBHelper.unreadCountInProgress(businessJID, tagName, application.getStaffID(), recordType);

            if (tempLiveChatUserList.get(0).getFilterConf().charAt(3) == '1')
                countClosed = liveChatUserDBHelper.unreadCountClosed(businessJID, tagName, recordType);
        }

        return countNew + countMyChat + countInProgress + countClosed;
    }

    /**
     * Stores the sum from returnBadgeUnread as filtered_count on the live_chat row for this
     * business, tag and signed-in stream JID.
     */
    public void updateLiveChatFilterCount(int filterCount, String businessJid, String tagName) {
        LiveChatDBHelper liveChatDBHelper = new LiveChatDBHelper(application.getApplicationContext());

        ContentValues row = new ContentValues();
        row.put("filtered_count", filterCount);

        liveChatDBHelper.updateExistingLiveChat(row,
                "business_jid =" + sqlLiteral(businessJid) +
                        " AND stream_bare_jid = " + sqlLiteral(application.getUsername() + "@" + BuildConfig.host) +
                        " AND tag_name =" + sqlLiteral(tagName), null);
    }

    /**
     * Quotes a value for inlining into the WHERE strings used throughout this class.
     * sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so it's
     * becomes 'it''s'. A null value first becomes the text "null" through String.valueOf, so it
     * matches the literal string 'null' and never SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * True when any entry has this user ID. It scans the whole list without stopping early.
     */
    public boolean isExistingvCard(ArrayList<vCard> list, String userID) {
        boolean isExisting = false;
        for (int a = 0; a < list.size(); a++) {
            if (list.get(a).getUserID().equals(userID)) {
                isExisting = true;
            }
        }
        return isExisting;
    }

    /**
     * Sends one public details request per guest sender, carrying the row index for the response.
     */
    public void guestAccount(ArrayList<LiveChatUser> enquiryListItem) {
        if (enquiryListItem.size() > 0) {
            for (int a = 0; a < enquiryListItem.size(); a++) {
                if (enquiryListItem.get(a).getSenderJID().contains("public.prod.chat.example")) {
                    String uriStreamJid = "";
                    String uriSenderJid = "";
                    try {
                        uriStreamJid = URLEncoder.encode(application.getStaffID(), "UTF-8");
                        uriSenderJid = URLEncoder.encode(enquiryListItem.get(a).getSenderJID(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Bundle guestAccountData = new Bundle();
                    guestAccountData.putInt("index", a);
                    callWebService("/xun/user/public/details" +
                            "?stream_jid=" + uriStreamJid + "&user_jid=" + uriSenderJid, CurlWebService.RequestMethod.GET, "", guestAccountData);
                }
            }
        }
    }

    /**
     * Three states. If archived chats exist and the list is empty, the archive link shows with its
     * count. If both are empty, the empty message shows. If the list has rows, both are hidden.
     * The adapter receives the archive count in every case.
     */
    public void archiveLiveChatUserRow() {
        selectArchiveCount();
        if (countArchive > 0 && enquiryListItem.isEmpty()) {
            //translate the static label
            archive.setVisibility(View.VISIBLE);
            String formattedString = getString(R.string.live_chat_user_listing_label_archived_chats_count, countArchive);
            archive.setText(formattedString);
            noMessage.setVisibility(View.GONE);
        } else if (countArchive < 1 && enquiryListItem.isEmpty()) {
            noMessage.setVisibility(View.VISIBLE);
            archive.setVisibility(View.GONE);
        } else {
            archive.setVisibility(View.GONE);
            noMessage.setVisibility(View.GONE);
        }
        liveChatUserListAdapter.updateArchiveCount(countArchive);
    }

    public void selectArchiveCount() {
        countArchive = liveChatUserDBHelper.countArchive(
                businessJID,
                tagName);
    }

    /**
     * Opens the chat of a newly created group chat under "Service Notification" with status
     * "open". The account id comes from the bundle and the business JID from this screen.
     */
    private void toChatActivityForNewLiveGroupChat(Bundle bundle) {
        application.setCurrentChatroomID(bundle.getString("liveGroupChatJid"));
        Intent toChatIntent = new Intent(this, Chat2Activity.class);
        toChatIntent.putExtra("chatroomId", bundle.getString("liveGroupChatJid"));
        toChatIntent.putExtra("chatroomType", "livechat");
        Bundle additionalData = new Bundle();
        additionalData.putLong("accountId", bundle.getLong("businessAccountRowId"));
        additionalData.putString("businessJid", businessJID);
        additionalData.putString("tagName", "Service Notification");
        toChatIntent.putExtra("bundle", additionalData);
        toChatIntent.putExtra("tagID", businessJID + "#$" + "Service Notification");
        toChatIntent.putExtra("chatroomStatus", "open");
        startActivity(toChatIntent);
    }
}
