/*
 * Shows and edits one group chat's details, members and notification settings, keyed by the JID in
 * the "groupJID" extra. onCreate reads the local SQLite tables for active state, admin role, mute
 * and ringtone, binds the views, then fills the header from getGroupInfo and getCreatorName.
 * onResume reloads the members. Changes to name, description, photo, admins and membership go two
 * ways: straight into local tables, and out through callWebservice or an XMPP vCard set, whose
 * callbacks then patch memberLists and the tables. Local broadcasts keep the member list and the
 * active and admin state current while the screen is open.
 */
package net.meltetro.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.Chat;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.GroupMember;
import net.meltetro.model.vCard;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.GroupMemberListAdapter;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import static android.content.ContentValues.TAG;

/**
 * Screen state lives in instance fields shared by view listeners, network callbacks, the local
 * broadcast receiver and background tasks, some of which read fields such as groupName and
 * groupImage off the UI thread. Each change path has to leave these fields consistent with the
 * tables it updates.
 */
public class GroupInfoActivity extends AppCompatActivity {

    public LinearLayout groupInfo, groupSetting, addParticipants, lineBelowAddParticipant, callbackURL, welcomeMessage;
    public LinearLayout groupMemberInfo, extiGroup, alreadyLeave, deletegroup, muteNotification, muteNotification2;
    public LinearLayout editGroupNameRow, soundsNotificationRow, clearChat;
    public RelativeLayout clickedLayout, encryptRow;
    public TextView participantsCount, cancelEditing, doneEditing, editLabel;
    public ImageView editGroupButton, searchIcon, emojiButton;
    public EmojiEditText editGroupName;
    public ImageView groupInfoImage;
    public TextView groupInfoCreator;
    public EmojiTextView groupInfoName;
    public ListView groupMember;
    public Toolbar groupInfoToolBar;
    public TextView dateDisplayer, noRecordsLabel, groupNameWordCount, noRecordsDescription, alertLabel, tvwelcomeMessageStatus;
    private TextView soundsNotificationSelected;
    private EmojiEditText eetDescription;
    public SwitchCompat alertSwitch;
    public ScrollView scrollView;
    public SearchView searchView;
    public MenuItem search;
    public Bitmap tempImageBitmap, imageBitmap;
    public LinearLayout noRecordsLayout;
    public EmojiPopup emojiPopup;

    /**
     * Local cache of member vCards, read by memberNickname before it asks the XMPP server.
     * setupDBHlper creates it at the start of onCreate. The first nickname lookups come from
     * loadMemberList in onResume, which runs later, so the helper is already set.
     */
    private vCardDBHelper vCardDBHelper;

    private String tag = this.getClass().getSimpleName();

    //Database
    private DatabaseHelper db = DatabaseHelper.getInstance();

    //Check Network Status 
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    //Exception Reporter
    public ExceptionReporter reporter;

    //List
    public ArrayList<GroupMember> memberLists = new ArrayList<GroupMember>();
    /**
     * Full, sorted member list from the last loadMemberList. memberLists, which the adapter shows,
     * is either a copy of it or, while a search is typed, only the entries whose names contain the
     * query. filter reads from here, so narrowing the query never loses members.
     */
    public ArrayList<GroupMember> tempmemberLists = new ArrayList<GroupMember>(); //temp store all the data
    /**
     * Built over memberLists in onCreate. Code here changes that list and then calls
     * notifyDataSetChanged on the UI thread so the ListView redraws.
     */
    public GroupMemberListAdapter adapter;

    private XunApplication application;
    private BroadcastReceiver broadcastReceiver;
    LinearLayout.LayoutParams layoutParams2 ;
    private Dialog loadingDialog;
    private TextView loadingText;

    //Group Variables
    public String groupJID = "";
    public String groupName = "";
    public String groupDescription = "";
    public String groupCallbackURL = "";
    public String groupWelcomeMessage = "";
    /**
     * Welcome-message switch as getGroupInfo reads it from groupinfo: 1 shows as ON and any other
     * value as OFF. It is handed to WelcomeMessageActivity, and the screen rereads it when that
     * activity returns.
     */
    private int groupWelcomeMessageStatus = 0;
    /**
     * Raw bytes of the group photo, read from the stored file path by getGroupInfo or taken from
     * the last JPEG of the crop flow. Null selects the default picture and limits the photo menu
     * to "add". With null, saveGroupInfoToVcard publishes no avatar.
     */
    public byte[] groupImage = null;
    public String groupCreator = "";
    /**
     * Creation time in epoch milliseconds from createdTimeStamp. While it is 0, the "created by"
     * line is not filled in.
     */
    public long groupCreatedTime = 0;
    public String groupCreatorName = "";
    /**
     * Starts true and stays true when groupinfo has no row for this JID. It turns false when this
     * user leaves or is removed, which hides editing, settings and member management and shows the
     * delete button instead.
     */
    public boolean groupActive = true;

    //Muting Notifications Variables
    public long muteTime = 0;
    /**
     * The mute end time above is in epoch milliseconds, with 0 meaning not muted. ringtone holds
     * chatroom_ringtone as stored: empty means follow the app-wide sound, "default" the system
     * default, "Silent" no sound, and anything else a ringtone URI. onCreate and the SOUND_PICKER
     * result resolve the first two forms to a real URI in memory only.
     */
    public String ringtone = "";
    /**
     * 1 shows notifications during a mute and 0 hides them. It is read from
     * chatroom_show_notification, set by the checkbox in the mute dialog and sent to the server
     * with the mute time.
     */
    public int showNotification = 1;
    public boolean notification = true;

    //Group Details
    public boolean isGroupAdmin = false;

    /**
     * Item ids for both context menus, the photo row's and each member row's.
     * onContextItemSelected matches on the id alone, so the six values must stay distinct.
     */
    private int menuMessage = 0;
    private int menuView = 1;
    private int menuMakeAdmin = 2;
    private int menuRemove = 3;
    private int menuDelete = 4;
    private int menuAddPhoto = 5;
    View noRecordsView = null;
    /**
     * Set by addAdmin, leaveGroup and removeMember just before their request, and cleared in the
     * matching branch of callWebservice or in either error listener. While it is set, those three
     * methods return at once, so at most one of these requests is in flight.
     */
    public boolean isProcessing = false;
    /**
     * isSearching is true while the toolbar search is expanded. searchString is the latest query
     * text; it is given to the adapter at creation and again when the search closes.
     */
    public boolean isSearching = false;
    String searchString = "";
    //Static Variable
    public static final int EDIT_GROUP_REQUEST_CODE = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The value 7
     * is also the permission request code in permissionDenied. That one is delivered to
     * onRequestPermissionsResult instead, so the two uses do not meet.
     */
    public static final int ADD_PARTICIPANTS_REQUEST_CODE = 2;
    public static final int CONTACT_PROFILE_REQUEST_CODE = 3;
    public static final int SOUND_PICKER = 4;
    public static final int CHAT_INBOX_REQUEST_CODE = 5;
    public static final int MAIN_ACTIVITY_REQUEST_CODE = 6;
    public static final int WELCOME_MESSAGE_REQUEST_CODE = 7;

    //Display Dialog
    public static final String MUTE_NOTIFICATION = "Mute Notification";
    /**
     * Keys for displayDialog, which switches on these exact strings. Any other value falls to the
     * "invalid request" dialog.
     */
    public static final String REMOVE_MEMBER = "Remove Member";
    public static final String CLEAR_CHAT = "Clear Chat";
    public static final String DELETE_GROUP = "Delete Group";
    public static final String LEAVE_GROUP = "Leave Group";
    public static final String ERROR = "Error ";
    public static final String NO_CONNECTION = "No Connection";
    public static final String DELETE_GROUP_IMAGE = "Delete Group Image";

    /**
     * State of the emoji button in the name editor: null, "Emoji", "Keyboard" or "EmojiKeyboard".
     * The emoji button's click listener moves it between these states.
     */
    private String buttonStatus;

    /**
     * Carries the four group events into broadcastReceiver and the "clearChats" event out of
     * clearChat.
     */
    public LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());

    /**
     * The group's stored public key, or empty when encryptionkey has no row or a NULL value.
     * clearChat adds the end-to-end notice message only when it is non-empty.
     */
    private String publicKey = "";

    /**
     * tempName and tempDescription hold the name and description as last saved. The done button
     * compares the edited values against them to decide which updates to send, then makes the new
     * values the baseline.
     */
    String tempName = "";
    String tempDescription = "";


    /**
     * Order matters here. The layout is set before any findViewById, groupJID is read before every
     * query, and getGroupInfo runs before getCreatorName because the latter reads groupCreator.
     * The member list itself is first loaded by onResume, which follows onCreate.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this screen as the application's current activity. The mute dialog's inflater
        // and the encryption info dialog take that reference as their context.
        application =(XunApplication) this.getApplication();
        application.setCurrentActivity(this);

        setContentView(R.layout.activity_group_info);

        setupDBHlper();
        //Loading Dialog
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // A full-screen translucent overlay that the back key cannot dismiss. Only
        // dismissLoadingDialog closes it, so every path that shows it must reach that call,
        // including the error listeners in callWebservice.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);

        // Inflated once here. Keeping loadingText lets displayLoadingDialog change or hide the
        // message on each call.
        LinearLayout inflatedLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        loadingText = inflatedLayout.findViewById(R.id.loadingText);
        loadingDialog.setContentView(inflatedLayout);

        // Every query, request and broadcast check below is scoped to this value. If the extra is
        // absent it stays null, and sqlQuote turns that into the quoted text 'null'.
        groupJID = getIntent().getStringExtra("groupJID");

        //get publickey
        ArrayList<ArrayList<Object>> rows = DatabaseHelper.freeStyleSelect("SELECT public_key FROM encryptionkey WHERE jid = " + sqlQuote(groupJID));
        // No row and a NULL column both leave publicKey empty, so later checks only need to test
        // for the empty string.
        if(!rows.isEmpty()){
            if(rows.get(0).get(0) != null){
                publicKey = rows.get(0).get(0).toString();
            }else{
                publicKey = "";
            }
        }else{
            publicKey = "";
        }

        //Exception Reporter
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        // One receiver serves four local actions. Each case first checks the "groupJid" extra
        // against this screen's groupJID, so events for other groups, or events without the extra,
        // are ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()){

                    // A member was promoted. The entry is marked Admin in memberLists, then this
                    // user's own role is reread, since the promoted member may be this user. "Add
                    // participants" is shown only to an admin of an active group.
                    case "updateGroupAdmin" :

                        if(intent.getStringExtra("groupJid") != null){
                            if(intent.getStringExtra("groupJid").equals(groupJID)){
                                functionUpdateAdmin(intent.getStringExtra("memberJid"));
                                checkAdmin();

                                if(isGroupAdmin && groupActive){
                                    addParticipants.setVisibility(View.VISIBLE);
                                }else{
                                    addParticipants.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;

                    // refreshMemberList drops the given JID. When that JID is this user's own, it
                    // also marks the group inactive and switches the layout.
                    case "removeMember" :
                        if(intent.getStringExtra("groupJid")!=null){
                            if(intent.getStringExtra("groupJid").equals(groupJID)){
                                refreshMemberList(intent.getStringExtra("removeMemberJid"));
                            }
                        }

                        break;

                    // addMember reads the new member from the groupmember table by JID, so the row
                    // must already be written when this broadcast arrives. If it is not, nothing
                    // is added, though the count is still refreshed.
                    case "addMember" :
                        if(intent.getStringExtra("groupJid")!=null){
                            if(intent.getStringExtra("groupJid").equals(groupJID)){
                                addMember(intent.getStringExtra("addmemberJid"));
                            }
                        }

                        break;

                    // Rejoining reloads the members from the table. groupActive is set true only
                    // when groupinfo now has groupActive = 1; this case never sets it false and
                    // only rebuilds the layout from the current value.
                    case "rejoinGroup" :
                        if(intent.getStringExtra("groupJid") != null){
                            if(intent.getStringExtra("groupJid").equals(groupJID)){

                                loadMemberList();

                                //check active group status
                                if (db.dbCountRecords("groupinfo", "groupJid = " + sqlQuote(groupJID) + " AND groupActive = 1") > 0) {
                                    groupActive = true;

                                }

                                //Check group active
                                if (groupActive) {
                                    alreadyLeave.setVisibility(View.GONE);
                                    extiGroup.setVisibility(View.VISIBLE);
                                    deletegroup.setVisibility(View.GONE);
                                    groupSetting.setVisibility(View.VISIBLE);
                                    addParticipants.setVisibility(View.VISIBLE);
                                    lineBelowAddParticipant.setVisibility(View.VISIBLE);
                                    editGroupButton.setVisibility(View.VISIBLE);
                                    clickedLayout.setEnabled(true);
                                    editLabel.setVisibility(View.VISIBLE);

                                } else {
                                    alreadyLeave.setVisibility(View.VISIBLE);
                                    extiGroup.setVisibility(View.GONE);
                                    deletegroup.setVisibility(View.VISIBLE);
                                    groupSetting.setVisibility(View.GONE);
                                    addParticipants.setVisibility(View.GONE);
                                    lineBelowAddParticipant.setVisibility(View.GONE);
                                    editGroupButton.setVisibility(View.GONE);
                                    clickedLayout.setEnabled(false);
                                    editLabel.setVisibility(View.GONE);
                                }

                                // The count comes from the groupmember table rather than from
                                // memberLists, so it stays correct even while a search filters the
                                // list.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //---update real-time participants count---
                                        int count = db.dbCountRecords("groupmember", "groupJid = " + sqlQuote(groupJID) + " AND memberActive = 1");
                                        participantsCount.setText(getString(R.string.group_info_label_participants_count,count));
                                        adapter.notifyDataSetChanged();

                                }
                                });

                            }
                        }
                        break;
                }
            }
        };

        // The receiver stays registered until finish() or onDestroy(), where it is released once
        // for all four filters.
        IntentFilter admin = new IntentFilter("updateGroupAdmin");
        // Each call registers the same receiver object for one more action, four in all.
        localBroadcastManager.registerReceiver(broadcastReceiver, admin);

        IntentFilter removeMember = new IntentFilter("removeMember");
        localBroadcastManager.registerReceiver(broadcastReceiver, removeMember);

        IntentFilter addMember = new IntentFilter("addMember");
        localBroadcastManager.registerReceiver(broadcastReceiver, addMember);

        IntentFilter rejoinGroup = new IntentFilter("rejoinGroup");
        localBroadcastManager.registerReceiver(broadcastReceiver, rejoinGroup);


         /*
          ** Check Group Status
          */
        ArrayList<ArrayList<Object>> statusRows = db.freeStyleSelect("SELECT groupActive from groupinfo WHERE groupJid = " + sqlQuote(groupJID));
        // groupActive keeps its default of true when there is no row or the column is NULL.
        // Otherwise only the exact text "1" counts as active, and any other value, such as "0",
        // marks the group inactive.
        if (!statusRows.isEmpty()) {
            if (statusRows.get(0).get(0) != null) {
                if (statusRows.get(0).get(0).toString().equals("1"))
                    groupActive = true;
                else
                    groupActive = false;
            }
        }

        // Runs before the views are bound; it only sets isGroupAdmin, which the visibility code
        // further down needs. If this user has no groupmember row, isGroupAdmin keeps its initial
        // false.
        checkAdmin();

        //----------------------Toolbar----------------------
        groupInfoToolBar = findViewById(R.id.groupInfoToolbar);
        // Installing the toolbar as the action bar makes onCreateOptionsMenu inflate into it. The
        // search item created there is the one searchIcon later expands.
        setSupportActionBar(groupInfoToolBar);
        getSupportActionBar().setTitle(R.string.group_info_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        editGroupButton = findViewById(R.id.editGroupButton);
        groupInfoCreator = findViewById(R.id.creatorInfo);
        groupInfoName = findViewById(R.id.groupName);
        tvwelcomeMessageStatus = findViewById(R.id.id_welcomeMessageStatus);
        groupInfoImage = findViewById(R.id.groupImage);
        addParticipants = findViewById(R.id.addParticipants);
        groupMember = findViewById(R.id.groupMember);
        participantsCount = findViewById(R.id.participantsCount);
        groupMemberInfo = findViewById(R.id.groupMemberInfo);
        extiGroup = findViewById(R.id.extiGroup);
        alreadyLeave = findViewById(R.id.alreadyLeave);
        groupSetting = findViewById(R.id.groupSetting);
        deletegroup = findViewById(R.id.deleteGroup);
        alertSwitch = findViewById(R.id.alertSwitch);
        dateDisplayer = findViewById(R.id.dateDisplayer);
        soundsNotificationSelected = findViewById(R.id.soundsNotificationSelected);
        soundsNotificationRow = findViewById(R.id.soundsNotificationRow);
        clearChat = findViewById(R.id.clearChat);
        lineBelowAddParticipant = findViewById(R.id.lineBelowAddParticipant);
        searchIcon = findViewById(R.id.searchIcon);
        groupInfo = findViewById(R.id.groupInfo);
        clickedLayout = findViewById(R.id.clickedLayout);
        groupNameWordCount = findViewById(R.id.groupNameWordCount);
        emojiButton = findViewById(R.id.emojiButton);
        editGroupName = findViewById(R.id.editGroupName);
        editGroupNameRow = findViewById(R.id.editGroupNameRow);
        doneEditing = findViewById(R.id.doneEditing);
        editLabel = findViewById(R.id.editLabel);
        cancelEditing = findViewById(R.id.cancelEditing);
        eetDescription = findViewById(R.id.eetDescription);
        //----No Records---
        noRecordsView = LayoutInflater.from(GroupInfoActivity.this).inflate(R.layout.layout_no_chat, null, false);
        noRecordsLayout = noRecordsView.findViewById(R.id.noRecordsLayout);
        noRecordsLayout.setVisibility(View.GONE);
        noRecordsLabel = noRecordsView.findViewById(R.id.noRecordsLabel);
        noRecordsDescription = noRecordsView.findViewById(R.id.noRecordsDescription);

        //--Mute Notification
        muteNotification = findViewById(R.id.muteNotification);
        alertLabel = findViewById(R.id.alertLabel);
        muteNotification2 = findViewById(R.id.muteNotification2);
        callbackURL = findViewById(R.id.callbackURL);
        welcomeMessage = findViewById(R.id.welcomeMessage);
        scrollView = findViewById(R.id.scrollView);


        //encryption method
        encryptionRow();

        // The toolbar's back arrow acts like the back key and also hides the soft keyboard that
        // name editing may have left open.
        groupInfoToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                closeKeyboard();
            }
        });


        //Check group active
        if (groupActive) {
            // Active groups get the leave, settings, add-participant and edit controls and a
            // tappable photo row. Inactive ones get the "already left" notice, the delete button
            // and a disabled photo row. A near-identical block appears in the rejoin handler, the
            // search-collapse listener and refreshMemberList, so a layout change must be made in
            // all four.
            alreadyLeave.setVisibility(View.GONE);
            extiGroup.setVisibility(View.VISIBLE);
            deletegroup.setVisibility(View.GONE);
            groupSetting.setVisibility(View.VISIBLE);
            addParticipants.setVisibility(View.VISIBLE);
            lineBelowAddParticipant.setVisibility(View.VISIBLE);
            editGroupButton.setVisibility(View.VISIBLE);
            clickedLayout.setEnabled(true);
            editLabel.setVisibility(View.VISIBLE);

        } else {
            alreadyLeave.setVisibility(View.VISIBLE);
            extiGroup.setVisibility(View.GONE);
            deletegroup.setVisibility(View.VISIBLE);
            groupSetting.setVisibility(View.GONE);
            addParticipants.setVisibility(View.GONE);
            lineBelowAddParticipant.setVisibility(View.GONE);
            editGroupButton.setVisibility(View.GONE);
            clickedLayout.setEnabled(false);
            editLabel.setVisibility(View.GONE);
        }

        // "Add participants" is further limited to admins, overriding the visibility set just
        // above for active groups.
        if (isGroupAdmin && groupActive) {
            addParticipants.setVisibility(View.VISIBLE);
        } else {
            addParticipants.setVisibility(View.GONE);
        }


        Log.i(tag, "check=>" + isGroupAdmin + groupActive);
        // Scrolls the page back to the top after the visibility changes above.
        scrollView.fullScroll(ScrollView.FOCUS_UP);


        //mute notification mode
        float fontScaleChatroomCheck = getResources().getConfiguration().fontScale;

        //get chatroom mute
        ArrayList<ArrayList<Object>> muteRows = db.freeStyleSelect("SELECT chatroom_mute_validity, chatroom_ringtone, chatroom_show_notification FROM chatroom WHERE chatroom_belong_id = " + sqlQuote(application.getUsername()) + " AND chatroom_id = " + sqlQuote(groupJID));
        // Column 0 is the mute end in milliseconds, 1 the ringtone and 2 the show-notification
        // flag. "0" is read as not muted. NULL columns leave the field defaults (0, empty, 1) in
        // place.
        if (!muteRows.isEmpty()) {
            if (muteRows.get(0).get(0) != null) {
                if (!muteRows.get(0).get(0).toString().equals("0")) {
                    muteTime = Long.valueOf(muteRows.get(0).get(0).toString());
                } else {
                    muteTime = 0;
                }
            }
            if (muteRows.get(0).get(1) != null) {
                ringtone = muteRows.get(0).get(1).toString();
            }
            if (muteRows.get(0).get(2) != null) {
                showNotification = Integer.valueOf(muteRows.get(0).get(2).toString());
            }
        }

        // Larger system font scales get taller rows. From 1.15 to 1.29 the mute and date labels
        // are 30 dp high, and from 1.3 up they are 25 dp. The mute rows get 60 dp and the sound
        // row 65 dp in both cases. Padding values are raw pixels, but heights go through
        // convertDpToPx, so at density 2.0 a 60 dp row is 120 px.
        if (fontScaleChatroomCheck >= 1.15f && fontScaleChatroomCheck <= 1.29f) {

            muteNotification.setPadding(25,3,0,3);

            ViewGroup.LayoutParams layoutParams = muteNotification.getLayoutParams();
            layoutParams.height = (int)convertDpToPx(this,60);
            muteNotification.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParams2 = muteNotification2.getLayoutParams();
            layoutParams2.height = (int)convertDpToPx(this,60);
            muteNotification2.setLayoutParams(layoutParams2);

            alertLabel.setHeight((int)convertDpToPx(this,30));

            dateDisplayer.setHeight((int)convertDpToPx(this,30));

            ViewGroup.LayoutParams layoutParams3 = soundsNotificationRow.getLayoutParams();
            layoutParams3.height = (int)convertDpToPx(this,65);
            soundsNotificationRow.setPadding(25,3,0,3);
            soundsNotificationRow.setLayoutParams(layoutParams3);


            Log.i(tag, "chatroomCheck=>4");
        }

        if (fontScaleChatroomCheck >= 1.3f) {

            muteNotification.setPadding(25,3,0,3);

            ViewGroup.LayoutParams layoutParams = muteNotification.getLayoutParams();
            layoutParams.height = (int)convertDpToPx(this,60);
            muteNotification.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParams2 = muteNotification2.getLayoutParams();
            layoutParams2.height = (int)convertDpToPx(this,60);
            muteNotification2.setLayoutParams(layoutParams2);

            alertLabel.setHeight((int)convertDpToPx(this,25));

            dateDisplayer.setHeight((int)convertDpToPx(this,25));

            ViewGroup.LayoutParams layoutParams3 = soundsNotificationRow.getLayoutParams();
            layoutParams3.height = (int)convertDpToPx(this,65);
            soundsNotificationRow.setPadding(25,3,0,3);
            soundsNotificationRow.setLayoutParams(layoutParams3);

            Log.i(tag, "chatroomCheck=>5");
        }

        /*
        **search chat
        */
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expands the hidden toolbar search item created in onCreateOptionsMenu. Attaching
                // its view then hides the info sections, leaving only the member list to search.
                search.expandActionView();
                groupMember.setFocusable(true);
            }
        });

        //Exit Group Button
        extiGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialog(LEAVE_GROUP, null, null);
            }
        });

        //Delete Group Button
        deletegroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialog(DELETE_GROUP, null, null);
            }
        });

        //Clear Chat Button
        clearChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                displayDialog(CLEAR_CHAT, null, null);
            }
        });

        //list popup menu on created
        adapter = new GroupMemberListAdapter(memberLists, searchString, getBaseContext());
        // The adapter gets memberLists and the current search text, which is "" at this point. The
        // search text is passed again through setSearchString only when the search closes.
        groupMember.setAdapter(adapter);
        // Registering the list lets a long-press, and listClicklistener's showContextMenu on a
        // tap, reach onCreateContextMenu with the row's position in the menu info.
        registerForContextMenu(groupMember);

        //show member menu on click
        listClicklistener();

        //fast scroll to switch alphabets
        groupMember.setFastScrollEnabled(true);

        //Add Participants Button
        addParticipants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult only logs a cancelled result for this request. onResume reloads
                // the member list when this screen comes back to the front.
                toAddParticipantsActivity(groupJID);
            }
        });

        //load groups
        getGroupInfo();
        // onCreate runs on the UI thread, so the runOnUiThread block inside getGroupInfo executes
        // immediately. groupCreator and the other group fields are therefore already set when this
        // line reads them.
        getCreatorName(groupCreator);

        if (this.groupName != null || !this.groupName.equals("")) {
            this.groupInfoName.setText(groupName);
        }

        if (this.groupImage != null) {
            // The stored bytes are decoded and given rounded corners before display. The local
            // imageBitmap here shadows the field of the same name and leaves it untouched.
            Bitmap imageBitmap = General.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(groupImage, 0, groupImage.length));
            this.groupInfoImage.setImageBitmap(imageBitmap);
        } else {
            this.groupInfoImage.setBackgroundResource(R.drawable.group_default_pic);
        }

        // The creator line needs both a resolved creator name and a non-zero time. "Today" and
        // "Yesterday" from getDate are lowercased to sit inside the sentence; other dates are used
        // exactly as getDate returns them.
        if (this.groupCreatorName != null && this.groupCreatedTime != 0) {

            if (DateTimeFormatting.getDate(this.groupCreatedTime).equals("Today") || DateTimeFormatting.getDate(this.groupCreatedTime).equals("Yesterday")) {

                groupInfoCreator.setText(getString(R.string.group_info_label_created_by_name_date_time, this.groupCreatorName,DateTimeFormatting.getDate(this.groupCreatedTime).toLowerCase(),DateTimeFormatting.getTime(this.groupCreatedTime)));

            } else {

                groupInfoCreator.setText(getString(R.string.group_info_label_created_by_name_date_time, this.groupCreatorName,DateTimeFormatting.getDate(this.groupCreatedTime),DateTimeFormatting.getTime(this.groupCreatedTime)));
            }
        }

        //set group description
        if (this.groupDescription != null || !this.groupDescription.equals("")) {
            eetDescription.setText(groupDescription);
        }

        //listen to profile pic button
        registerForContextMenu(clickedLayout);
        // Tapping the photo row opens the context menu built in onCreateContextMenu. The row is
        // disabled while the name is being edited and while the group is inactive.
        clickedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });

        //edit group name
        editGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Switches to edit mode. The name label gives way to the input row, the
                // description becomes editable, and the photo row is disabled until done or cancel
                // is pressed.
                editGroupNameRow.setVisibility(View.VISIBLE);
                groupInfoName.setVisibility(View.GONE);
                doneEditing.setVisibility(View.VISIBLE);
                editGroupButton.setVisibility(View.GONE);
                cancelEditing.setVisibility(View.VISIBLE);
                eetDescription.setEnabled(true);
                editGroupName.setText(groupInfoName.getText());
                clickedLayout.setEnabled(false);
                editGroupName.requestFocus();

                // A name of a single space is cleared so the field starts empty. Any other name
                // gets its remaining-character count shown.
                if (editGroupName.getText().toString().equals(" ")) {
                    editGroupName.setText("");
                } else {

                    //counting how many words left
                    int maxLength = XunApplication.maxDisplayNameLength;
                    // Remaining characters are the display-name limit minus the current length.
                    // With a limit of 25, "Family" leaves 25 − 6 = 19.
                    int totalLength = editGroupName.getText().toString().length();
                    int wordCount = maxLength - totalLength;
                    groupNameWordCount.setText(String.valueOf(wordCount));
                }
                openKeyboard();

            }
        });

        //old group name and old description
        tempName = groupInfoName.getText().toString();
        // Captured after the initial fill, so these are the values the first press of done
        // compares against.
        tempDescription = eetDescription.getText().toString();

        //welcomeMessageStatus
        if (groupWelcomeMessageStatus == 1) {
            tvwelcomeMessageStatus.setText("ON");
        } else {
            tvwelcomeMessageStatus.setText("OFF");
        }

        // All three callbacks recompute the counter. afterTextChanged also copies the trimmed text
        // into groupName, but only when the field is non-empty, so after the field is cleared
        // groupName keeps its last non-empty value. Done then refuses the save because it checks
        // the field itself.
        editGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Clearing the text from inside the watcher fires these callbacks again. On that
                // pass the text is empty, so the counter shows its blank-field value and no
                // further change is made.
                if (editGroupName.getText().toString().equals(" ")) {
                    editGroupName.setText("");
                }

                if (editGroupName.getText().toString().length() > 0) {

                    //counting how many words left
                    int maxLength = XunApplication.maxDisplayNameLength;
                    int totalLength = editGroupName.getText().toString().length();
                    int wordCount = maxLength - totalLength;
                    groupNameWordCount.setText(String.valueOf(wordCount));

                } else {

                    groupNameWordCount.setText("25");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (editGroupName.getText().toString().equals(" ")) {
                    editGroupName.setText("");
                }

                if (editGroupName.getText().toString().length() > 0) {
                    //counting how many words left
                    int maxLength = XunApplication.maxDisplayNameLength;
                    int totalLength = editGroupName.getText().toString().length();
                    int wordCount = maxLength - totalLength;
                    groupNameWordCount.setText(String.valueOf(wordCount));
                } else {
                    groupNameWordCount.setText("25");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (editGroupName.getText().toString().length() > 0) {

                    //counting how many words left
                    int maxLength = XunApplication.maxDisplayNameLength;
                    int totalLength = editGroupName.getText().toString().length();
                    int wordCount = maxLength - totalLength;
                    groupNameWordCount.setText(String.valueOf(wordCount));
                    groupName = editGroupName.getText().toString().trim();
                }
            }
        });

        //done
        doneEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A field that is empty after trimming is rejected.
                if (editGroupName.getText().toString().trim().length() == 0) {

                    Toast.makeText(getBaseContext(), R.string.group_info_toast_empty_group_name, Toast.LENGTH_SHORT).show();

                } else {

                    // Leaves edit mode and takes the description from its field. groupName already
                    // holds the trimmed name written by the text watcher.
                    groupInfoName.setVisibility(View.VISIBLE);
                    editGroupNameRow.setVisibility(View.GONE);
                    groupInfoName.setText(groupName);
                    doneEditing.setVisibility(View.GONE);
                    editGroupButton.setVisibility(View.VISIBLE);
                    cancelEditing.setVisibility(View.GONE);
                    clickedLayout.setEnabled(true);
                    eetDescription.setEnabled(false);
                    groupDescription = eetDescription.getText().toString();
                    closeKeyboard();

                    //for xmpp update group information
                    if (!groupName.equals(tempName)) {
                        // The name is written to groupinfo and to the chat list entry with bound
                        // parameters, so quotes in it need no escaping. It is then published as
                        // the group vCard's nickname on a background task.
                        DatabaseHelper.freeStyleQuery("UPDATE groupinfo SET groupName = ? WHERE groupJid = ?", new String[]{groupName, groupJID});
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_name = ? WHERE chatroom_id = ?", new String[]{groupName, groupJID});
                        saveGroupInfoToVcard();//for updating group nick name
                    }

                    // A changed description goes to the server first. groupinfo is updated only
                    // when callWebservice sees a SUCCESS status for that request.
                    if (!groupDescription.equals(tempDescription)) {
                        eetDescription.setText(groupDescription);
                        updateDescription();//store sqlite and group
                    }

                    // The saved values become the baseline for the next edit, whether or not the
                    // server calls have finished.
                    tempName = groupName;
                    tempDescription = groupDescription;
                }

            }
        });

        //cancel editing
        cancelEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel only switches the views back. The label still shows the last saved name,
                // because editing never changed it.
                groupInfoName.setVisibility(View.VISIBLE);
                editGroupNameRow.setVisibility(View.GONE);
                doneEditing.setVisibility(View.GONE);
                editGroupButton.setVisibility(View.VISIBLE);
                cancelEditing.setVisibility(View.GONE);
                clickedLayout.setEnabled(true);
                eetDescription.setEnabled(false);
                closeKeyboard();
            }
        });

        editGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key only hides the keyboard; returning false lets the editor's default
                // action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    closeKeyboard();
                }
                return false;
            }
        });

        //EMOJI LISTENER
        emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(android.R.id.content)).build(editGroupName);
        // The button steps through four states. null opens the emoji popup and shows a down arrow.
        // "Emoji" closes the popup and keyboard and returns to null. "Keyboard" and
        // "EmojiKeyboard" toggle the popup back and forth, switching the icon between keypad and
        // emoji.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(tag, "button status = " + getButtonStatus());
                if (getButtonStatus() == null) {
                    setButtonStatus("Emoji");
                    emojiButton.setBackgroundResource(R.drawable.arrow_down);
                    emojiPopup.toggle();
                } else if (getButtonStatus() == "Emoji") {
                    setButtonStatus(null);
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    emojiPopup.dismiss();
                    closeKeyboard();
                } else if (getButtonStatus() == "Keyboard") {
                    setButtonStatus("EmojiKeyboard");
                    emojiButton.setBackgroundResource(R.drawable.keypad);
                    emojiPopup.toggle();
                } else if (getButtonStatus() == "EmojiKeyboard") {
                    setButtonStatus("Keyboard");
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    emojiPopup.toggle();
                }
            }
        });

        //---------Mute Notifications Switch---------
        if (System.currentTimeMillis() >= muteTime) {
            // The chat counts as muted only while the current time is before muteTime, so 0 and
            // any past time leave the switch off. These setChecked calls run before the change
            // listener is attached further down, so the initial state opens no dialog and sends no
            // request.
            notification = true;
            dateDisplayer.setVisibility(View.GONE);
            alertSwitch.setChecked(false);
        } else {
            alertSwitch.setChecked(true);
            // The pattern gives day/month/year followed by the 12-hour time with am/pm for the
            // "until" label.
            String muteTimeDisplay = DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime);
            dateDisplayer.setVisibility(View.VISIBLE);
            dateDisplayer.setText(getString(R.string.group_info_label_until, muteTimeDisplay));
        }

        //---------Setting Ringtone--------

        if (ringtone.equals("")) {
            // An empty setting falls back to the app-wide notification sound, or to the default
            // sound when none is set. "default", in any letter case, maps straight to the default
            // sound. Only the in-memory value changes; the table keeps what it had.
            if (!application.getNotificationSound().equals("")) {
                ringtone = application.getNotificationSound();
            } else {
                ringtone = application.getDefaultNotificationSound();
            }
        } else if (ringtone.toLowerCase().equals("default")) {
            ringtone = application.getDefaultNotificationSound();
        }


        // "silent" in any letter case is shown as it is. Any other value is resolved as a ringtone
        // URI. If it no longer resolves, the default sound is used instead and ringtone is updated
        // to match.
        if (ringtone.toLowerCase().equals("silent")) {
            soundsNotificationSelected.setText(ringtone);
        } else {
            Ringtone tone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
            if (tone == null) {
                tone = RingtoneManager.getRingtone(this, Uri.parse(application.getDefaultNotificationSound()));
                ringtone = application.getDefaultNotificationSound();
            }
            soundsNotificationSelected.setText(tone.getTitle(this));
        }

        // Attached only after the initial state is set, so only user taps reach it. Checking the
        // switch opens the mute dialog; unchecking it unmutes at once, both locally and on the
        // server.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    displayDialog(MUTE_NOTIFICATION, null, null);

                } else {

                    // Unmuting writes 0 to chatroom_mute_validity. chatroompreference gets the
                    // current time instead, a moment already past by the time it is read, and the
                    // server receives that same moment.
                    notification = true;
                    long current = System.currentTimeMillis();
                    String resultDate = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", current);
                    String sqlQuery = "UPDATE chatroom SET chatroom_mute_validity = " + 0 + " WHERE chatroom_belong_id = " + sqlQuote(application.getUsername()) + " AND chatroom_id = " + sqlQuote(groupJID);
                    db.freeStyleQuery(sqlQuery);

                    //decide chatroom preference add or edit
                    ArrayList<ArrayList<Object>> chatroompreferencerows = db.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = " + sqlQuote(groupJID) + " AND tag = ''");
                    // The preference row for this chat is the one with an empty tag. It is
                    // inserted when absent and updated in place otherwise.
                    if (chatroompreferencerows.isEmpty()) {

                        ChatroomPreference chatroomPreference = new ChatroomPreference();
                        chatroomPreference.setChat_room_id(groupJID);
                        chatroomPreference.setShow_notification(1);
                        chatroomPreference.setMute_validity(current);
                        db.addChatroomPreference(chatroomPreference);


                    } else {
                        db.freeStyleQuery("UPDATE chatroompreference SET mute_validity = '"+current+"', show_notification = '1' WHERE chat_room_id = " + sqlQuote(groupJID) + " AND tag = ''");
                    }

                    dateDisplayer.setVisibility(View.GONE);

                    //web service
                    JsonObject data = new JsonObject();
                    // The server gets the mute validity as text in the yyyy-MM-dd'T'HH:mm:ss'Z'
                    // pattern, not as milliseconds, and show_notification as 1.
                    data.addProperty("mobile", application.getUsername());
                    data.addProperty("chat_room_id", groupJID);
                    data.addProperty("mute_validity", resultDate);
                    data.addProperty("show_notification", 1);
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(data);
                    callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, jsonString, null);

                }
            }
        });

        soundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySoundPicker();
            }
        });

        //business callback
        callbackURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: groupjid->"+groupJID);
                // The callback URL screen opens with the group's JID and current URL. It is not
                // started for a result; onResume rereads groupCallbackURL when this screen
                // returns.
                Intent intent = new Intent(GroupInfoActivity.this, SettingWalletCallbackActivity.class);
                intent.putExtra("type", "groupChatCallback");
                intent.putExtra("business_id", "");
                intent.putExtra("group_jid", groupJID);
                intent.putExtra("callbackURL", groupCallbackURL);
                startActivity(intent);
            }
        });

        //welcome message
        welcomeMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(GroupInfoActivity.this, WelcomeMessageActivity.class);
                intent.putExtra("group_jid", groupJID);
                intent.putExtra("groupWelcomeMessage", groupWelcomeMessage);
                intent.putExtra("groupWelcomeMessageStatus", groupWelcomeMessageStatus);
                // Started for a result, so on return the WELCOME_MESSAGE_REQUEST_CODE branch
                // rereads the group info and refreshes the ON/OFF label, whatever the result code.
                startActivityForResult(intent, WELCOME_MESSAGE_REQUEST_CODE);
            }
        });
    }

    /**
     * Sends the new description with this user's full JID as stream_jid. Nothing is written
     * locally here. The groupinfo update happens in the description branch of callWebservice on
     * SUCCESS, and a failure surfaces through its error dialogs.
     */
    private void updateDescription() {

        String jsonInput = "";

        JsonObject data = new JsonObject();
        data.addProperty("stream_jid",application.getUsername()+"@" + BuildConfig.host);
        data.addProperty("group_jid",groupJID);
        data.addProperty("description",groupDescription);

        Gson gson = new Gson();
        jsonInput = gson.toJson(data);
        callWebservice("/xun/group_chat/description/set", CurlWebService.RequestMethod.POST, jsonInput, null);
    }

    /**
     * Builds one of two menus, depending on the view that was long-pressed or asked to show its
     * menu: the photo row or a member row. Which member items appear depends on the row, the
     * group's active state and this user's admin role.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.clickedLayout) {

            menu.setHeaderTitle(R.string.group_info_menu_title_group_pic);

            // "Delete photo" is offered only when a group image is loaded.
            if (groupImage != null) {

                menu.add(Menu.NONE, menuDelete, 0, R.string.group_info_menu_delete_photo);
                menu.add(Menu.NONE, menuAddPhoto, 1, R.string.group_info_menu_add_new_photo);

            } else {

                menu.add(Menu.NONE, menuAddPhoto, 1, R.string.group_info_menu_add_new_photo);
            }

        } else if (v.getId() == R.id.groupMember) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Log.i(tag, "working good");
            // Subtracting the header views turns the adapter position into an index into
            // memberLists.
            int listPosition = info.position - groupMember.getHeaderViewsCount();

            // This user's own row gets no menu at all.
            if (memberLists.get(listPosition).getMemberJid().equals(application.getUsername() + "@" + BuildConfig.host)) {
                //Do Nothing
                return;
            }
            //Group has become inactive
            else if (!groupActive) {

                // In an inactive group, every other member can only be messaged or viewed.
                menu.add(Menu.NONE, menuMessage, 0, getString(R.string.group_info_menu_msg,memberLists.get(listPosition).getMemberName()));
                menu.add(Menu.NONE, menuView, 1, getString(R.string.group_info_menu_view,memberLists.get(listPosition).getMemberName()));

            }
            //group has not become inactive
            else {

                //If member jid is an admin
                if (memberLists.get(listPosition).getMemberType().equals("Admin")) {
                    //And current user is admin
                    if (isGroupAdmin) {

                        // An admin row can be removed by another admin but offers no "make admin",
                        // since it already is one.
                        menu.add(Menu.NONE, menuMessage, 0, getString(R.string.group_info_menu_msg,memberLists.get(listPosition).getMemberName()));
                        menu.add(Menu.NONE, menuView, 1, getString(R.string.group_info_menu_view,memberLists.get(listPosition).getMemberName()));
                        menu.add(Menu.NONE, menuRemove, 2, getString(R.string.group_info_menu_remove,memberLists.get(listPosition).getMemberName()));

                        //If current user is not an admin
                    } else {

                        menu.add(Menu.NONE, menuMessage, 0, getString(R.string.group_info_menu_msg,memberLists.get(listPosition).getMemberName()));
                        menu.add(Menu.NONE, menuView, 1, getString(R.string.group_info_menu_view,memberLists.get(listPosition).getMemberName()));

                    }
                    //If member jid not admin, but it is the current user
                } else if (memberLists.get(listPosition).getMemberJid().split("@")[0].equals(application.getUsername())) {

                    //Do nothing

                } else {
                    //If current user is admin
                    if (isGroupAdmin) {

                        // A non-admin row shown to an admin offers all four actions, in the order
                        // message, view, make admin, remove.
                        menu.add(Menu.NONE, menuMessage, 0, getString(R.string.group_info_menu_msg,memberLists.get(listPosition).getMemberName()));
                        menu.add(Menu.NONE, menuView, 1, getString(R.string.group_info_menu_view,memberLists.get(listPosition).getMemberName()));
                        menu.add(Menu.NONE, menuMakeAdmin, 2, R.string.group_info_menu_make_group_admin);
                        menu.add(Menu.NONE, menuRemove, 3, getString(R.string.group_info_menu_remove,memberLists.get(listPosition).getMemberName()));

                        //If current user is not an admin
                    } else {

                        menu.add(Menu.NONE, menuMessage, 0, getString(R.string.group_info_menu_msg,memberLists.get(listPosition).getMemberName()));
                        menu.add(Menu.NONE, menuView, 1, getString(R.string.group_info_menu_view,memberLists.get(listPosition).getMemberName()));

                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // For the photo row's menu this info is null; only the member items read it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == menuMessage) {

            int listPosition = info.position - groupMember.getHeaderViewsCount();
            // Opens a private chat, using the member's full JID as the chat room id.
            toChatActivity("GroupInfoActivity", memberLists.get(listPosition).getMemberJid(), "private", null);

        } else if (item.getItemId() == menuView) {

            int listPosition = info.position - groupMember.getHeaderViewsCount();
            toContactProfileActivity(memberLists.get(listPosition).getMemberJid().toString());

        } else if (item.getItemId() == menuMakeAdmin) {

            int listPosition = info.position - groupMember.getHeaderViewsCount();
            // The server takes the participant as the bare number, the part before '@'.
            addAdmin(memberLists.get(listPosition).getMemberJid().toString().split("@")[0]);

        } else if (item.getItemId() == menuRemove) {

            // The loading overlay goes up before the confirmation dialog; both of that dialog's
            // buttons dismiss it again.
            displayLoadingDialog(getString(R.string.group_info_dialog_loading_removing_participants));
            int listPosition = info.position - groupMember.getHeaderViewsCount();
            displayDialog(REMOVE_MEMBER, memberLists.get(listPosition).getMemberName(), memberLists.get(listPosition).getMemberJid().toString().split("@")[0]);

        } else if (item.getItemId() == menuDelete) {

            displayDialog(DELETE_GROUP_IMAGE, null, null);

        } else if (item.getItemId() == menuAddPhoto) {

            // The cropper needs storage read, storage write and camera access. If any one is not
            // granted, permissionDenied explains this and offers to request all three.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                openImageGallery();

            } else {

                permissionDenied();
            }

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the toolbar search. The item stays hidden and is expanded only through searchIcon.
     * Attaching or detaching its view switches the page between search mode and the normal layout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.activity_new_group_menu, menu);

        search = menu.findItem(R.id.search);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(info);
        searchView.setQueryHint("Search");
        search.setVisible(false).setActionView(searchView);
        // Collapse-action-view lets the search view expand into the toolbar and collapse again
        // with back.
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        //Search Listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each keystroke stores the text and filters memberLists; returning true marks the
                // change as handled.
                searchString = newText;
                filter(newText);
                return true;
            }
        });

        //Search Expanded Listener
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expanding starts a fresh search with an empty query.
                isSearching = true;
                searchString = "";
            }
        });

        //Search Collapsed Listener
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // The search view attaches to the window when it expands and detaches when it
            // collapses, so these two callbacks act as expand and collapse hooks.
            @Override
            public void onViewAttachedToWindow(View arg0) {
                // Search Expanded

                //Clean Up List
                editGroupButton.setVisibility(View.GONE);
                groupSetting.setVisibility(View.GONE);
                clearChat.setVisibility(View.GONE);
                groupInfo.setVisibility(View.GONE);
                extiGroup.setVisibility(View.GONE);
                addParticipants.setVisibility(View.GONE);
            }

            @Override
            public void onViewDetachedFromWindow(View arg0) {
                // Search Closed

                isSearching = false;
                // Clears the highlight text in the adapter and rebuilds the page from groupActive
                // and isGroupAdmin, the same way onCreate does.
                searchString = "";
                adapter.setSearchString(searchString);


                //Restore List
                groupInfo.setVisibility(View.VISIBLE);

                //Check group active
                if (groupActive) {
                    alreadyLeave.setVisibility(View.GONE);
                    extiGroup.setVisibility(View.VISIBLE);
                    deletegroup.setVisibility(View.GONE);
                    groupSetting.setVisibility(View.VISIBLE);
                    lineBelowAddParticipant.setVisibility(View.VISIBLE);
                    editGroupButton.setVisibility(View.VISIBLE);
                    clickedLayout.setEnabled(true);
                    editLabel.setVisibility(View.VISIBLE);

                    if (isGroupAdmin) {
                        addParticipants.setVisibility(View.VISIBLE);
                    } else {
                        addParticipants.setVisibility(View.GONE);
                    }

                } else {
                    alreadyLeave.setVisibility(View.VISIBLE);
                    extiGroup.setVisibility(View.GONE);
                    deletegroup.setVisibility(View.VISIBLE);
                    groupSetting.setVisibility(View.GONE);
                    addParticipants.setVisibility(View.GONE);
                    lineBelowAddParticipant.setVisibility(View.GONE);
                    editGroupButton.setVisibility(View.GONE);
                    clickedLayout.setEnabled(false);
                    editLabel.setVisibility(View.GONE);
                }
            }
        });

        searchView.setIconifiedByDefault(true);
        searchView.clearFocus();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 7:
                // Checks the three permissions afresh rather than reading grantResults. The
                // cropper opens only when all three are now granted; otherwise the explanation
                // dialog comes back.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    openImageGallery();

                } else {

                    permissionDenied();
                }
                break;
        }
    }

    /**
     * The receiver is released here, and also in onDestroy when the activity is destroyed
     * without finish().
     */
    @Override
    public void finish() {

        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All branches run inside one try. An exception in any of them, such as a failed bitmap
        // decode, is printed and the rest of that branch is skipped.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == EDIT_GROUP_REQUEST_CODE) {

                if (resultCode == RESULT_CANCELED) {

                    Log.i(tag, "Edit Group Activity ended with error.");

                } else if (resultCode == RESULT_OK) {

                    // A successful edit rereads the group fields into memory.
                    getGroupInfo();

                }
            } else if (requestCode == ADD_PARTICIPANTS_REQUEST_CODE) {

                if (resultCode == RESULT_CANCELED) {

                    Log.i(tag, "Add Participants Activity ended with error.");

                }

            } else if (requestCode == CONTACT_PROFILE_REQUEST_CODE) {

                if (resultCode == RESULT_CANCELED) {

                    Log.i(tag, "Contact Profile Activity ended with error.");

                }

            } else if (requestCode == CHAT_INBOX_REQUEST_CODE) {

                if (resultCode == RESULT_CANCELED) {

                    Log.i(tag, "Chat Inbox Activity ended with error");

                }

            } else if (requestCode == MAIN_ACTIVITY_REQUEST_CODE) {

                if (resultCode == RESULT_CANCELED) {

                    Log.i(tag, "Main Activity ended with error");

                }

            } else if (requestCode == SOUND_PICKER) {

                if (resultCode == RESULT_OK) {
                    Log.i(tag, "Picked ringtone = android.intent.extra.ringtone.PICKED_URI");
                    // The picker returns a null URI when Silent is chosen.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    Ringtone tone = null;
                    String selectTone;

                    if (uri != null) {
                        tone = RingtoneManager.getRingtone(this, uri);

                        Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + tone.getTitle(this));
                        selectTone = tone.getTitle(this);

                        //default ringtone setup
                        if (uri.toString().equals(application.getDefaultNotificationSound())) {
                            // Picking the default sound is stored as an empty string, so this chat
                            // follows the app-wide notification sound. The title comes from that
                            // app-wide sound, or from the default sound when it does not resolve.
                            ringtone = "";
                            tone = RingtoneManager.getRingtone(this, Uri.parse(application.getNotificationSound()));
                            //fail safe, if no default notification sound available
                            if (tone == null) {
                                tone = RingtoneManager.getRingtone(this, Uri.parse(application.getDefaultNotificationSound()));
                            }
                            // get title from default ringtone
                            selectTone = tone.getTitle(this);

                        } else {
                            Log.i(tag, "ringtone : " + (uri.toString().equals("") ? "Silent" : uri.toString()));
                            // Any other pick is stored as its URI; an empty URI string is stored
                            // as "Silent".
                            ringtone = (uri.toString().equals("") ? "Silent" : uri.toString());
                        }

                    } else {
                        ringtone ="Silent";
                        selectTone = ringtone;
                    }

                    // The table gets the raw setting, so an empty value keeps following the
                    // app-wide sound. The in-memory value is resolved to a real URI only
                    // afterwards, for the next picker launch.
                    String sqlQuery = "UPDATE chatroom SET chatroom_ringtone = " + sqlQuote(ringtone) + " WHERE chatroom_belong_id = " + sqlQuote(application.getUsername()) + " AND chatroom_id = " + sqlQuote(groupJID);
                    db.freeStyleQuery(sqlQuery);

                    // update screen
                    soundsNotificationSelected.setText(selectTone);

                    if (ringtone.equals("")) {
                        if (!application.getNotificationSound().equals("")) {
                            ringtone = application.getNotificationSound();
                        } else {
                            ringtone = application.getDefaultNotificationSound();
                        }
                    } else if (ringtone.toLowerCase().equals("default")) {
                        ringtone = application.getDefaultNotificationSound();
                    }
                }

            } else if (requestCode == 3) {

                // A camera result carries the picture as a "data" bitmap in the extras; a gallery
                // result carries a content URI instead. Either way the bitmap is scaled to the
                // app's maximum size and shown rounded, but groupImage and the tables are not
                // changed.
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    Log.i(tag, "data = " + data);
                    Log.i(tag, "data.getData() = " + data.getData());
                    Log.i(tag, "extras = " + extras);
                    if (extras != null) {
                        //Check if image was taken
                        imageBitmap = (Bitmap) extras.getParcelable("data");

                        //Resize to max allowed size
                        imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize());


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                        } else {
                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                        }

                    } else {
                        //Check if image was from gallery

                        imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

                        Matrix matrix = new Matrix();
                        matrix.setRectToRect(new RectF(0, 0, (float) imageBitmap.getWidth(), (float) imageBitmap.getHeight()), new RectF(0, 0, 200, 200), Matrix.ScaleToFit.CENTER);

                        //Resize to max allowed size
                        imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize());


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                        } else {
                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                        }

                    }

                    tempImageBitmap = General.getRoundedCornerBitmap(imageBitmap);
                    groupInfoImage.setImageBitmap(tempImageBitmap);

                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                    // The cropper's result URI is opened as a file path first, and through the
                    // content resolver if that fails. The stream is closed right after decoding.
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    InputStream cropStream = getInputStreamFromUri(result.getUri());
                    imageBitmap = BitmapFactory.decodeStream(cropStream);
                    if (cropStream != null) {
                        cropStream.close();
                    }
                    Log.i(tag, "imageBitmap = " + result);
                    Log.i(tag, "imageBitmap = " + result.getOriginalUri());
                    Log.i(tag, "imageBitmap = " + result.getOriginalBitmap());
                    Log.i(tag, "imageBitmap = " + result.getUri());
                    Log.i(tag, "imageBitmap = " + result.getBitmap());

                    //Resize to max allowed size
                    imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize());

                    byte[] imageBytes;
                    Bitmap compressedBitmap;
                    // The starting quality comes from the application. MAX_IMAGE_SIZE is a byte
                    // count, 5 × 1024.
                    int initialQuality = application.getImageQuality();
                    int qualityReduction = 0;
                    int step = 5;
                    int cQuality;
                    final int MAX_IMAGE_SIZE = 5120;
                    // Re-encodes as JPEG, lowering quality by 5 on each pass, until the bytes drop
                    // below 5120 or a pass runs at a quality under 10. Starting at 80 with a large
                    // image, the passes use 80, 75, … 10, 5, sixteen in all, and the quality-5
                    // bytes are kept.
                    do {
                        cQuality = initialQuality - qualityReduction;
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                        if (qualityReduction == 0) {
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, cQuality, outStream);
                        } else {
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, cQuality, outStream);
                        }

                        imageBytes = outStream.toByteArray();
                        compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));
                        qualityReduction = qualityReduction + step;
                        Log.i("ContentValues","looping");
                    } while (imageBytes.length >= MAX_IMAGE_SIZE && cQuality >= 10);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Log.i(tag, "image size = " + compressedBitmap.getAllocationByteCount());
                    } else {
                        Log.i(tag, "image size = " + compressedBitmap.getByteCount());
                    }

                    // The compressed bytes are decoded again, so the preview shows what is stored
                    // and published.
                    tempImageBitmap = General.getRoundedCornerBitmap(compressedBitmap);
                    groupInfoImage.setImageBitmap(tempImageBitmap);

                    if (imageBytes != null) {
                        groupImage = imageBytes;
                    }

                    // The bytes are written through General.writeImageFile with the group JID, and
                    // the returned path is stored in both groupinfo and the chat list entry.
                    DatabaseHelper.freeStyleSelect("UPDATE groupinfo SET " +
                            " groupImage = " + sqlQuote(General.writeImageFile(getBaseContext(), groupJID, groupImage)) +
                            " WHERE groupJid = " + sqlQuote(groupJID)
                    );

                    DatabaseHelper.freeStyleSelect("UPDATE chatroom SET " +
                            " chatroom_image_path = " + sqlQuote(General.writeImageFile(getBaseContext(), groupJID, groupImage)) +
                            " WHERE chatroom_id = " + sqlQuote(groupJID)
                    );

                    // Publishes the new avatar, together with the current name, as the group's
                    // vCard.
                    saveGroupInfoToVcard();//for updating group image

            } else if (requestCode == WELCOME_MESSAGE_REQUEST_CODE) {

                // The welcome screen may have changed the message or its status, so the group
                // fields are reread before the label is set.
                getGroupInfo();

                if (groupWelcomeMessageStatus == 1) {
                    tvwelcomeMessageStatus.setText("ON");
                } else {
                    tvwelcomeMessageStatus.setText("OFF");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

       // Reloads the members and group fields each time the screen returns, which also picks up
       // changes made in activities started from here.
       loadMemberList();
       getGroupInfo();
       getCreatorName(groupCreator);
    }

    /**
     * Runs one request on a background executor and reacts in callbacks, chosen by URL substring:
     * admin added, description set, participant removed, participant left. Connection and task
     * errors reset isProcessing, show a dialog and close the loading overlay.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod method, String jsonInput, Bundle bundle) {

        Log.i(tag, "callWebservice() at New Group Setup Activity");

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        //Need to set the url before processing the request
        curlWebService.setUrl(callurl);
        //Need to set the request method before processing the request
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput(jsonInput);

        //Start the web service call
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                //Update user interface here
                Log.i(tag, callurl + " at GroupInfo Activity (Status) => " + response.getStatus());
                Log.i(tag, callurl + " at GroupInfo Activity (Code) => " + response.getCode());
                Log.i(tag, callurl + " at GroupInfo Activity (Message) => " + response.getMessage());
                Log.i(tag, callurl + " at GroupInfo Activity (Data) => " + response.getData());

                // Response data. The admin and remove branches read "participant" from it as a
                // bare number and append the host to form the member JID.
                Map data = response.getData();

                //Successfully Made Admin
                if (callurl.contains("/xun/group_chat/admin/add")) {

                    if (response.getStatus().equals("SUCCESS")) {

                        long currentTimeStamp = System.currentTimeMillis();
                        // Marks the member as Admin and records this user's JID as the appointer
                        // and the current time in milliseconds as the appointment time.
                        String sqlQuery = "UPDATE groupmember SET" +
                                " memberType = 'Admin'," +
                                " appointerJid = " + sqlQuote(application.getUsername() + "@" + BuildConfig.host) + "," +
                                " appointedTimeStamp = '" + currentTimeStamp + "'" +
                                " WHERE memberJid = " + sqlQuote(data.get("participant") + "@" + BuildConfig.host) +
                                " AND groupJid = " + sqlQuote(groupJID);

                        db.freeStyleSelect(sqlQuery);

                        //Update Profile List
                        for (int i = 0; i < memberLists.size(); i++) {

                            // Updates the matching in-memory entry too, so the list shows the new
                            // role without a reload, and sort can place it by its new type.
                            if (memberLists.get(i).getMemberJid().equals(data.get("participant") + "@" + BuildConfig.host)) {
                                memberLists.get(i).setMemberType("Admin");
                            }
                        }

                        //sort list
                        sort();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                    //Successfully Updated Description
                } else if (callurl.contains("/xun/group_chat/description/set")) {
                    // The edited description is stored locally only on SUCCESS. groupDescription
                    // already holds it from the moment done was pressed.
                    if (response.getStatus().equals("SUCCESS")) {

                        Log.d(TAG, "onTaskCompleted: groupDescription->"+groupDescription);
                        try {
                            String sqlQuery = "UPDATE groupinfo SET" +
                                    " groupDescription = " + sqlQuote(groupDescription) +
                                    " WHERE groupJid = " + sqlQuote(groupJID);

                            db.freeStyleSelect(sqlQuery);
                        }catch (Exception e){
                            Log.d(TAG, "onTaskCompleted: e->"+e.getMessage());
                        }



                    }

                    //Successfully Removed Member
                } else if (callurl.contains("/xun/group_chat/participant/remove")) {

                    // On SUCCESS the member's row is deleted outright, not marked inactive. The
                    // entry is dropped from memberLists before the count and list height are
                    // refreshed.
                    if (response.getStatus().equals("SUCCESS")) {

                        long currentTimeStamp = System.currentTimeMillis();

                        String sqlQuery = "DELETE FROM groupmember WHERE groupJid = " + sqlQuote(groupJID) + " AND memberJid = " + sqlQuote(data.get("participant") + "@" + BuildConfig.host);
                        db.freeStyleSelect(sqlQuery);

                        //Update Profile List
                        for (int i = 0; i < memberLists.size(); i++) {

                            if (memberLists.get(i).getMemberJid().equals(data.get("participant") + "@" + BuildConfig.host)) {
                                memberLists.remove(memberLists.get(i));
                            }
                        }

                        //sort list
                        sort();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int count = db.dbCountRecords("groupmember", "groupJid = " + sqlQuote(groupJID) + " AND memberActive = 1");
                                participantsCount.setText(getString(R.string.group_info_label_participants_count,count));
                                adapter.notifyDataSetChanged();
                                setListViewHeightBasedOnChildren(groupMember, "groupMemberListAdapter");
                            }
                        });

                        isProcessing = false;

                        dismissLoadingDialog();
                    }

                } else if (callurl.contains("/xun/group_chat/participant/leave")) {

                    // Runs on any completed response, without a status check. This user's member
                    // row is deleted, the group is marked inactive, and the layout switches to the
                    // left-group state.
                    long currentTimeStamp = System.currentTimeMillis();
                    String sqlQuery = "DELETE FROM groupmember WHERE memberJid = " + sqlQuote(application.getUsername() + "@" + BuildConfig.host) + " AND groupJid = " + sqlQuote(groupJID) + " ";
                    db.freeStyleSelect(sqlQuery);

                    sqlQuery = "UPDATE groupinfo SET groupActive = '" + 0 + "' WHERE groupJid = " + sqlQuote(groupJID);
                    db.freeStyleSelect(sqlQuery);

                    alreadyLeave.setVisibility(View.VISIBLE);
                    extiGroup.setVisibility(View.GONE);
                    deletegroup.setVisibility(View.VISIBLE);
                    editGroupButton.setEnabled(false);
                    groupSetting.setVisibility(View.GONE);
                    addParticipants.setVisibility(View.GONE);

                    // refreshMemberList also sets groupActive to false, because the removed JID is
                    // this user's own.
                    refreshMemberList(application.getUsername() + "@" + BuildConfig.host);

                    dismissLoadingDialog();
                    isProcessing = false;

                } else if (callurl.contains("/xun/user/vcard/get")) {

                    if (response.getStatus().equals("SUCCESS")) {

                    }
                }
            }
        });
        // Network failure: resets isProcessing so the action can be tried again, shows the
        // no-connection dialog and closes the loading overlay.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                //Update user interface when there is an error connecting to the server.

                isProcessing = false;
                displayDialog(NO_CONNECTION, null, null);
                dismissLoadingDialog();
            }
        });
        // A task error from the server is handled like a connection error, but with the generic
        // error dialog.
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

                //Update user interface here when there is a task error connecting to the server
                Map data = response.getData();

                isProcessing = false;
                displayDialog(ERROR, null, null);
                dismissLoadingDialog();

            }
        });

        // The thread pool executor lets this request run alongside others, such as a mute update
        // started while an admin change is still pending.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //-------------------------------------------SOUND PICKER-------------------------------------------

    private void displaySoundPicker() {

        Log.i(tag, "displaySoundPicker()");

        // Asks the system ringtone picker for a notification sound, listing both a Default and a
        // Silent choice. The pick arrives in onActivityResult under SOUND_PICKER.
        Intent soundPickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        // Preselects the current choice: none for "Silent", the stored URI when it still resolves,
        // and otherwise the system default notification sound.
        if (ringtone.equals("Silent")) {

            Log.i(tag, "Silent");
            soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

        } else if (RingtoneManager.getRingtone(this, Uri.parse(ringtone)) != null) {

            Log.i(tag, ringtone);
            soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));

        } else {

            Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            soundPickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

        }

        startActivityForResult(soundPickerIntent, SOUND_PICKER);

    }

    //---------------------------------REFRESH LIST AS USER TYPES------------------------------------
    public void filter(String charText) {

        // Matching ignores case. The list is cleared first so that only matches remain.
        charText = charText.toLowerCase();

        memberLists.clear();

        // An empty query restores the full list by reloading it from the table.
        if (charText.length() == 0) {

            loadMemberList();

        } else {

            // Searches the full list in tempmemberLists for names containing the query anywhere.
            // Results keep that list's sorted order.
            for (int i = 0; i < tempmemberLists.size(); i++) {
                if (tempmemberLists.get(i).getMemberName().toLowerCase().contains(charText)) {

                    memberLists.add(tempmemberLists.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    //---------------------------------SET LISTVIEW HEIGHT IN SCROLLVIEW------------------------------------
    public void setListViewHeightBasedOnChildren(ListView listView, String listType) {

        // Sizes a ListView inside a ScrollView to its full content height, so the outer page
        // scrolls instead of the list.
        if (listType.equals("groupMemberListAdapter")) {
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Total height is the sum of the measured rows plus the dividers between them. Three
            // rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px.
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    //---------------------------------SETTING LISTVIEW ONCLICKLISTENER------------------------------------
    public void listClicklistener() {

        groupMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                // A tap on this user's own row does nothing. Any other row opens the same context
                // menu as a long-press.
                if (memberLists.get(position).getMemberJid().equals(application.getUsername() + "@" + BuildConfig.host)) {

                    //Do Nothing
                    return;

                } else {

                    view.showContextMenu();
                }
            }

        });
    }

    //---------------------------------LOAD MEMBER LIST------------------------------------
    public void loadMemberList() {

        // Rebuilds the member list from the groupmember table. It counts the active members,
        // builds a GroupMember per row, sorts them, then refills memberLists and resizes the list.
        Log.i(tag, "loadMemberlist");

        int count = db.dbCountRecords("groupmember", "groupJid = " + sqlQuote(groupJID) + " AND memberActive = 1");
        participantsCount.setText(getString(R.string.group_info_label_participants_count,count));

        // Cleared before reading, so a reload never duplicates entries.
        tempmemberLists.clear();
        ArrayList<ArrayList<Object>> rows = db.freeStyleSelect("SELECT id, groupJid, memberName, memberType, memberJid, memberImage FROM groupmember WHERE groupJid = " + sqlQuote(groupJID) +
                " AND memberActive = '1'");

        Log.i(tag,"qqq=>"+rows);

        if (!rows.isEmpty()) {


            try {
                for (int i = 0; i < rows.size(); i++) {

                    GroupMember member = new GroupMember();

                    if (rows.get(i).get(3) != null) {
                        member.setMemberType(rows.get(i).get(3).toString());
                    }

                    if (rows.get(i).get(4) != null) {

                        member.setMemberJid(rows.get(i).get(4).toString());

                        // The number is the part of the JID before '@'.
                        String msisdn = rows.get(i).get(4).toString().split("@")[0];
                        if (msisdn.equals(application.getUsername())) {

                            member.setMemberName("You");

                        } else {

                            //---retrieve contact from contact list---
                            ArrayList<ArrayList<Object>> contact = db.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = " + sqlQuote(msisdn));
                            // A saved contact's name is used when the contact list has this
                            // number. A NULL name leaves the member's name unset.
                            if (!contact.isEmpty()) {
                                if (contact.get(0).get(0) != null) {
                                    //Get member name from contacts
                                    member.setMemberName(contact.get(0).get(0).toString());
                                }
                            } else {
                                // Without a contact, the nickname is fetched on a background
                                // thread, since memberNickname may reach the XMPP server. The list
                                // is refreshed on the UI thread once the nickname is set.
                                final GroupMember nicknameMember = member;
                                final String nicknameId = msisdn;
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            nicknameMember.setMemberNickname(memberNickname(nicknameId));
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                //-----format local phone number to international format
                                String formattedPhoneNumber = msisdn;
                                // Meanwhile the name shows the number in international format,
                                // parsed against the user's country code. On a parse failure the
                                // raw number is shown.
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                try {
                                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(msisdn, application.getCountryCode().toUpperCase());
                                    formattedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                                } catch (NumberParseException e) {
                                    System.err.println("NumberParseException was thrown: " + e.toString());
                                }

                                member.setMemberName(formattedPhoneNumber);
                            }
                        }
                    }

                    if (rows.get(i).get(5) != null) {
                        // The image column holds a file path. The member gets the file's bytes, or
                        // null when there is no path.
                        member.setMemberImage(General.readImageFile(rows.get(i).get(5).toString()));
                    } else {
                        member.setMemberImage(null);
                    }
                    tempmemberLists.add(member);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //---sort member list by type and name, own entry last
        Log.i(tag, "woriking on sort");
        // Sorts with this user's own entry always last. The others are ordered by member type and
        // then by display name, both compared without regard to case.
        Collections.sort(tempmemberLists, new Comparator<GroupMember>() {
            public int compare(GroupMember m1, GroupMember m2) {

                int value = compareType(m1, m2);
                return value == 0 ? compareName(m1, m2) : value;
            }

            public int compareName(GroupMember m1, GroupMember m2) {
                // The own entry, matched by its JID, is pushed to the end.
                if (isOwnEntry(m1) && !isOwnEntry(m2)) {
                    return 1;
                } else if (!isOwnEntry(m1) && isOwnEntry(m2)) {
                    return -1;
                }
                return m1.getMemberName().compareToIgnoreCase(m2.getMemberName());
            }

            public int compareType(GroupMember m1, GroupMember m2) {
                if (isOwnEntry(m1) && !isOwnEntry(m2)) {
                    return 1;
                } else if (!isOwnEntry(m1) && isOwnEntry(m2)) {
                    return -1;
                }
                return m1.getMemberType().compareToIgnoreCase(m2.getMemberType());
            }
        });

        memberLists.clear();
        memberLists.addAll(tempmemberLists);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                adapter.notifyDataSetChanged();
            }
        });
        // Resized after every reload, because the row count may have changed.
        setListViewHeightBasedOnChildren(groupMember, "groupMemberListAdapter");

        Log.i(tag, "running4");

    }

    //---------------------------------SORT GROUP MEMBERS------------------------------------
    public void sort() {

        // Reorders memberLists in place by the same rules as loadMemberList. Callers notify the
        // adapter themselves.
        Log.i(tag, "woriking on sort");
        Collections.sort(memberLists, new Comparator<GroupMember>() {
            public int compare(GroupMember m1, GroupMember m2) {

                int value = compareType(m1, m2);
                return value == 0 ? compareName(m1, m2) : value;
            }

            public int compareName(GroupMember m1, GroupMember m2) {
                if (isOwnEntry(m1) && !isOwnEntry(m2)) {
                    return 1;
                } else if (!isOwnEntry(m1) && isOwnEntry(m2)) {
                    return -1;
                }
                return m1.getMemberName().compareToIgnoreCase(m2.getMemberName());
            }

            public int compareType(GroupMember m1, GroupMember m2) {
                if (isOwnEntry(m1) && !isOwnEntry(m2)) {
                    return 1;
                } else if (!isOwnEntry(m1) && isOwnEntry(m2)) {
                    return -1;
                }
                return m1.getMemberType().compareToIgnoreCase(m2.getMemberType());
            }
        });

    }

    // true when the member is the current user
    private boolean isOwnEntry(GroupMember m) {
        return (application.getUsername() + "@" + BuildConfig.host).equals(m.getMemberJid());
    }

    //---------------------------------OPEN CONTACT PROFILE ACTIVITY------------------------------------
    public void toContactProfileActivity(String chatroomId) {

        // Opens the member's profile. With CLEAR_TOP, if a profile screen is already in the task,
        // the activities above it are closed instead of a second one being stacked.
        Intent intent = new Intent(this, ContactProfileActivity.class);
        intent.putExtra("chatroomId", chatroomId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CONTACT_PROFILE_REQUEST_CODE);
    }

    //---------------------------------OPEN ADD PARTICIPANTS ACTIVITY------------------------------------
    public void toAddParticipantsActivity(String groupJID) {

        // Opens the add-participants screen for this group; onResume reloads the list when it
        // returns.
        Intent intent = new Intent(this, AddParticipantsActivity.class);
        intent.putExtra("groupJID", groupJID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, ADD_PARTICIPANTS_REQUEST_CODE);
    }

    //---------------------------------GET GROUP INFORMATION------------------------------------
    public void getGroupInfo() {

        // Reads this group's row from groupinfo into the fields. A NULL column leaves the field's
        // previous value, except the image, which becomes null.
        Log.i(tag, "getGroupInfo");

        String sqlQuery = "SELECT groupName, groupImage, groupCreatorJid, groupDescription, groupCallbackURL, groupWelcomeMessage, groupWelcomeMessageStatus, createdTimeStamp FROM groupinfo WHERE groupJid = " + sqlQuote(groupJID);
        final ArrayList<ArrayList<Object>> groupInfoRows = db.freeStyleSelect(sqlQuery);

        if (!groupInfoRows.isEmpty()) {

            // When called on the UI thread, as from onCreate, onResume and onActivityResult, this
            // runs inline, so callers can read the fields right after.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (groupInfoRows.get(0).get(0) != null) {
                        groupName = groupInfoRows.get(0).get(0).toString();
                    }

                    if (groupInfoRows.get(0).get(1) != null) {
                        groupImage = General.readImageFile(groupInfoRows.get(0).get(1).toString());
                    } else {
                        groupImage = null;
                    }

                    if (groupInfoRows.get(0).get(2) != null) {
                        groupCreator = groupInfoRows.get(0).get(2).toString();
                    }

                    if (groupInfoRows.get(0).get(3) != null) {
                        groupDescription = groupInfoRows.get(0).get(3).toString();
                    }

                    if (groupInfoRows.get(0).get(4) != null) {
                        groupCallbackURL = groupInfoRows.get(0).get(4).toString();
                    }

                    if (groupInfoRows.get(0).get(5) != null) {
                        groupWelcomeMessage = groupInfoRows.get(0).get(5).toString();
                    }

                    if (groupInfoRows.get(0).get(6) != null) {
                        // Parsed from text; a non-numeric value throws here.
                        groupWelcomeMessageStatus = Integer.parseInt(groupInfoRows.get(0).get(6).toString());
                    }

                    if (groupInfoRows.get(0).get(7) != null) {
                        groupCreatedTime = Long.parseLong(groupInfoRows.get(0).get(7).toString());
                    }
                }
            });
        }
    }

    //---------------------------------CREATOR NAME------------------------------------
    public void getCreatorName(String jid) {

        // Resolves the creator's display name: "You" for this user, the saved contact name, or
        // else the number in international format.
        Log.i(tag, "getCreatorName");

        // The creator JID is reduced to its number; an empty JID gives an empty number.
        String msisdn = jid.split("@")[0];
        if (msisdn.equals(application.getUsername())) {
            groupCreatorName = "You";
        } else {

            //Contact is not me
            ArrayList<ArrayList<Object>> contactRows = db.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = " + sqlQuote(msisdn));

            if (!contactRows.isEmpty()) {

                if (contactRows.get(0).get(0) != null) {
                    groupCreatorName = contactRows.get(0).get(0).toString();
                }

            } else {

                // Starts as the raw number, so a parse failure leaves it unformatted.
                groupCreatorName = msisdn;

                //---retrieve country code
                String country_code = application.getCountryCode();

                //--format phone number
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(groupCreatorName, country_code.toUpperCase());
                    groupCreatorName = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }
            }
        }
    }

    //---------------------------------ADD NEW ADMIN------------------------------------
    public void addAdmin(String participant) {

        // Ignored while another request is pending. Otherwise it shows the overlay, closes the
        // context menu and asks the server to make the number an admin. The local change happens
        // in callWebservice on SUCCESS.
        if (isProcessing) {
            return;
        }
        displayLoadingDialog(getString(R.string.group_info_dialog_loading_msg_processing));
        closeContextMenu();

        //1. Calling service web
        JsonObject data = new JsonObject();
        data.addProperty("mobile", application.getUsername());
        data.addProperty("participant", participant);
        data.addProperty("group_jid", groupJID);

        isProcessing = true;
        Gson gson = new Gson();
        String jsonString = gson.toJson(data);
        callWebservice("/xun/group_chat/admin/add", CurlWebService.RequestMethod.POST, jsonString, null);
    }

    //---------------------------------LEAVE GROUP------------------------------------
    public void leaveGroup() {

        // Asks the server to remove this user from the group. The local cleanup and layout switch
        // happen in callWebservice when the response arrives.
        if (isProcessing) {
            return;
        }
        displayLoadingDialog(getString(R.string.group_info_dialog_loading_msg_processing));
        closeContextMenu();


        //1. Calling web service
        JsonObject data = new JsonObject();
        data.addProperty("mobile", application.getUsername());
        data.addProperty("group_jid", groupJID);

        isProcessing = true;
        Gson gson = new Gson();
        String jsonString = gson.toJson(data);
        callWebservice("/xun/group_chat/participant/leave", CurlWebService.RequestMethod.POST, jsonString, null);
    }

    //---------------------------------REMOVE MEMBER------------------------------------
    public void removeMember(String memberJID) {

        // Asks the server to remove the member, given as a bare number. The row and the list entry
        // are removed in callWebservice on SUCCESS.
        if (isProcessing) {
            return;
        }
        displayLoadingDialog(getString(R.string.group_info_dialog_loading_msg_processing));
        closeContextMenu();

        //1. Calling web service
        JsonObject data = new JsonObject();
        data.addProperty("mobile", application.getUsername());
        data.addProperty("participant", memberJID);
        data.addProperty("group_jid", groupJID);

        isProcessing = true;
        Gson gson = new Gson();
        String jsonString = gson.toJson(data);
        callWebservice("/xun/group_chat/participant/remove", CurlWebService.RequestMethod.POST, jsonString, null);
    }

    //---------------------------------OPEN CHAT ACTIVITY------------------------------------
    public void toChatActivity(String parent, String chatroomID, String chatroomType, Bundle bundle) {

        // Passes the parent, room id and type as extras, and adds the bundle only when one is
        // given.
        Intent intent = new Intent(this, Chat2Activity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", chatroomID);
        intent.putExtra("chatroomType", chatroomType);

        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CHAT_INBOX_REQUEST_CODE);
    }

    //---------------------------------OPEN MAIN ACTIVITY------------------------------------
    public void toChatroomListingActivity() {

        // Opens the chat list with CLEAR_TOP; deleteGroup calls it last.
        Intent intent = new Intent(this, Navigation2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, MAIN_ACTIVITY_REQUEST_CODE);
    }

    //---------------------------------LOADING DIALOG------------------------------------
    public void displayLoadingDialog(String message) {
        // Shows the overlay only when the activity is not finishing and the overlay is not already
        // up, so a second call keeps the first message. A null message hides the text line.
        try {
            if (!isFinishing()) {
                if (loadingDialog != null) {
                    if (!loadingDialog.isShowing()) {
                        Log.i(tag, "Display Loading...");
                        if (message != null) {
                            loadingText.setVisibility(View.VISIBLE);
                            loadingText.setText(message);
                        } else {
                            loadingText.setVisibility(View.GONE);
                            loadingText.setText("");
                        }
                        loadingDialog.show();
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //---------------------------------DISMISS LOADING DIALOG------------------------------------
    public void dismissLoadingDialog() {
        // Dismisses only when the overlay is showing and the activity is not finishing. Exceptions
        // from the dismissal are printed and ignored.
        try{
            if (!isFinishing()) {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        Log.i(tag, "Dismiss Loading...");
                        loadingDialog.dismiss();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //---------------------------------DISPLAY DIALOG------------------------------------
    public void displayDialog(String type, String name, final String memberJID) {

        // Builds one alert for the given type. Only MUTE_NOTIFICATION and CLEAR_CHAT are
        // non-cancelable; the others can also be closed by back or an outside tap, which skips
        // their button handlers.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        switch (type) {

            case MUTE_NOTIFICATION:

                alertDialogBuilder.setTitle(R.string.all_dialog_title_mute_notification_for);
                alertDialogBuilder.setCancelable(false);

                // Inflated through the application's current activity, which onCreate set to this
                // screen.
                LayoutInflater inflater = LayoutInflater.from(application.getCurrentActivity());
                View view = inflater.inflate(R.layout.mute_notification_menu,null);
                alertDialogBuilder.setView(view);

               final RadioGroup muteMenuOption =view.findViewById(R.id.radioGroup1);

                AppCompatRadioButton option1 = view.findViewById(R.id.radio0);
                // The first option, 8 hours, is preselected.
                option1.setChecked(true);

                //show notification
                final AppCompatCheckBox show = view.findViewById(R.id.checkbox);

                alertDialogBuilder.setPositiveButton(R.string.all_dialog_OK,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (final DialogInterface dialog,int which){

                        JsonObject data = new JsonObject();
                        data.addProperty("mobile",application.getUsername());
                        data.addProperty("chat_room_id",groupJID);

                     long current =  System.currentTimeMillis();

                        long muteUntil = 0;
                        // muteUntil stays 0 only if no option is checked, which also hides the
                        // "until" label below.
                        switch (muteMenuOption.getCheckedRadioButtonId()){

                            case R.id.radio0:
                                //add 8 hours to current timestamp
                                muteUntil = current + 28800000;
                                data.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteUntil));
                                break;

                            case R.id.radio1:
                                //add 1 week to current timestamp
                                muteUntil = current + 604800000;
                                data.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteUntil));
                                break;

                            case R.id.radio2:
                                //add 1 year to current timestamp
                                muteUntil = current + 31536000000l;
                                data.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteUntil));
                                break;
                        }

                        if (show.isChecked()) {
                            showNotification = 1;
                            data.addProperty("show_notification", showNotification);
                        } else {
                            showNotification = 0;
                            data.addProperty("show_notification", showNotification);
                        }

                        // The field is updated so that the label and the next switch check match
                        // the new mute.
                        muteTime = muteUntil;

                        if(muteTime == 0){
                            dateDisplayer.setVisibility(View.GONE);
                        }else {
                            dateDisplayer.setVisibility(View.VISIBLE);
                            dateDisplayer.setText("Until "+DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime));
                        }

                        //update chatroom
                        String sqlQuery = "UPDATE chatroom SET chatroom_mute_validity = '" + muteUntil + "', chatroom_show_notification = '" + showNotification + "' WHERE chatroom_belong_id = " + sqlQuote(application.getUsername()) + " AND chatroom_id = " + sqlQuote(groupJID);
                        // The table stores the mute end in milliseconds together with the show
                        // flag.
                        db.freeStyleQuery(sqlQuery);

                        //decide chatroom preference add or edit
                        ArrayList<ArrayList<Object>> chatroompreferencerows = db.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = " + sqlQuote(groupJID) + " AND tag = ''");
                        // The same insert-or-update on the empty-tag preference row as in the
                        // unmute path, here with the chosen end time and flag.
                        if (chatroompreferencerows.isEmpty()) {

                            ChatroomPreference chatroomPreference = new ChatroomPreference();
                            chatroomPreference.setChat_room_id(groupJID);
                            chatroomPreference.setShow_notification(showNotification);
                            chatroomPreference.setMute_validity(muteUntil);
                            db.addChatroomPreference(chatroomPreference);

                        } else {
                            db.freeStyleQuery("UPDATE chatroompreference SET mute_validity = '"+ muteUntil + "', show_notification = '" + showNotification + "' WHERE chat_room_id = " + sqlQuote(groupJID) + " AND tag = ''");

                        }

                        //call web service
                        Gson gson = new Gson();
                        String jsonString = gson.toJson(data);
                        // The server gets the mute end as a formatted timestamp and the show flag.
                        callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, jsonString, null);
                    }
                });

                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick (DialogInterface dialog,int which){

                        dialog.dismiss();
                        // Unchecking the switch fires its change listener, which runs the unmute
                        // path. Cancelling therefore also writes 0 locally and sends an unmute
                        // request.
                        alertSwitch.setChecked(false);
                    }
                });

                break;

            case CLEAR_CHAT:

                // Clearing asks for confirmation, and this dialog cannot be dismissed by back.
                alertDialogBuilder.setMessage(R.string.group_info_dialog_msg_clear_group_msg_confirmation)
                    .setCancelable(false)
                    .setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.all_dialog_clear, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            clearChat();


                        }
                    });

                break;

            case NO_CONNECTION:

                // Shown by the connection error listener in callWebservice.
                alertDialogBuilder.setTitle(R.string.all_dialog_title_network_problem)
                    .setMessage(R.string.all_dialog_message_network_connection_error)
                    .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            dismissLoadingDialog();

                        }
                    });

                break;

            case REMOVE_MEMBER:

                // Confirming removes the member. Both buttons close the loading overlay that
                // onContextItemSelected put up, so it closes right after the request starts rather
                // than when it ends.
                alertDialogBuilder.setMessage(getString(R.string.group_info_dialog_msg_remove_group_member_confirmation,name, groupName))
                    .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            removeMember(memberJID);
                            dismissLoadingDialog();

                        }
                    })
                    .setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            dismissLoadingDialog();

                        }
                    });

                break;

            case ERROR:

                alertDialogBuilder.setTitle(R.string.all_dialog_title_error)
                    .setMessage(R.string.all_dialog_msg_some_errors_happened)
                    .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            dismissLoadingDialog();

                        }
                    });

                break;

            case LEAVE_GROUP:

                // Exit calls leaveGroup, which shows its own overlay until the response arrives.
                alertDialogBuilder.setMessage(getString(R.string.group_info_dialog_msg_leave_group_confirmation, groupName))
                    .setPositiveButton(R.string.group_info_dialog_exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            leaveGroup();

                        }
                    })
                    .setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    });

                break;

            case DELETE_GROUP:

                alertDialogBuilder.setMessage(getString(R.string.group_info_dialog_msg_delete_group_confirmation, groupName))
                    .setPositiveButton(R.string.all_dialog_delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The deletion is local only, and the screen ends on the chat list.
                            deleteGroup();
                            Toast.makeText(getBaseContext(), R.string.group_info_toast_group_is_deleted,
                                    Toast.LENGTH_SHORT).show();

                        }
                    })
                    .setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    });

                break;

            case DELETE_GROUP_IMAGE:

                alertDialogBuilder.setTitle(R.string.group_info_dialog_title_deleting_profile_pic)
                    .setMessage(R.string.group_info_dialog_msg_delete_group_image_confirmation)
                    .setNegativeButton(R.string.all_dialog_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(R.string.all_dialog_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Clears the avatar on the server in the background, then resets the
                            // image locally without waiting for the result.
                            deleteSetupVCard();

                            // All three image fields are cleared, so the photo menu offers only
                            // "add" next time.
                            imageBitmap = null;
                            tempImageBitmap = null;
                            groupImage = null;
                            groupInfoImage.setVisibility(View.VISIBLE);
                            groupInfoImage.setImageResource(R.drawable.group_default_pic);

                            //Update group image path in group info and chatroom
                            DatabaseHelper.freeStyleSelect("UPDATE groupinfo SET " +
                                    " groupImage = " + sqlQuote(General.writeImageFile(getBaseContext(), groupJID, groupImage)) +
                                    " WHERE groupJid = " + sqlQuote(groupJID)
                            );

                            // Both tables get whatever General.writeImageFile returns for null
                            // bytes.
                            DatabaseHelper.freeStyleSelect("UPDATE chatroom SET " +
                                    " chatroom_image_path = " + sqlQuote(General.writeImageFile(getBaseContext(), groupJID, groupImage)) +
                                    " WHERE chatroom_id = " + sqlQuote(groupJID)
                            );

                        }
                    });

                break;

            default:

                // Fallback for an unknown type.
                alertDialogBuilder.setMessage(R.string.all_dialog_invalid_request)
                        .setCancelable(true)
                        .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                break;
        }

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    //---------------------------------CLEAR CHAT------------------------------------
    public void clearChat() {

        // Wipes this group's messages locally. It resets the chat list entry, deletes the messages
        // and the per-message group status rows, adds the encryption notice when a key exists, and
        // tells other screens through a "clearChats" broadcast.
        displayLoadingDialog(null);
        // Resets the unread count, last-message preview and delivery flags on the chat list entry,
        // so it shows as an empty, read chat.
        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', " +
                "chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_read_status = 1, chatroom_last_msg_deleted = 0, " +
                "chatroom_is_sent = 0, chatroom_is_delivered = 0, chatroom_is_pending = 0, chatroom_last_msg_content_type = '', chatroom_last_msg_deleted = 0 " +
                "WHERE chatroom_belong_id = " + sqlQuote(application.getUsername()) +
                " AND chatroom_id = " + sqlQuote(groupJID));


        // Deletes only this user's copy of the messages, matched by owner and room.
        DatabaseHelper.freeStyleQuery("DELETE FROM chat " +
                "WHERE msg_chatroom_belong_id = " + sqlQuote(application.getUsername()) +
                " AND msg_chatroom_id = " + sqlQuote(groupJID));

        // Status rows are matched by group alone.
        DatabaseHelper.freeStyleQuery("DELETE FROM groupmessagestatus " +
                "WHERE group_jid = " + sqlQuote(groupJID));


        //create new message in chat
        if (publicKey != null && !publicKey.equals("")) {
            // When a key is stored, a sent and delivered message with content type " e2ee success"
            // is inserted at the current time, so the emptied chat starts with the end-to-end
            // notice.
            Chat chat = new Chat();

            long datetime = System.currentTimeMillis();

            chat.setChatroomID(groupJID);
            chat.setChatroomType("group");
            chat.setSenderID(application.getUsername());
            chat.setContentType(" e2ee success");
            chat.setChatroomBelongID(application.getUsername());
            chat.setUnread(false);
            chat.setSent(true);
            chat.setDelivered(true);
            chat.setTimestamp(datetime);
            chat.setContent(getString(R.string.all_msg_new_chat_end_to_end_encrypt));
            DatabaseHelper.addChat(chat);
        }

        //Send Local Broadcast to Chat Inbox Activity
        Intent intent = new Intent();
        // Other screens showing this chat receive the room id through a local "clearChats"
        // broadcast.
        intent.setAction("clearChats");
        intent.putExtra("chatroomId", groupJID);
        localBroadcastManager.sendBroadcast(intent);

        Toast.makeText(getBaseContext(), R.string.group_info_toast_chats_cleared_group,Toast.LENGTH_SHORT).show();

        dismissLoadingDialog();
    }

    //---------------------------------DELETE GROUP------------------------------------
    public void deleteGroup() {

        // Removes the group from four local tables (info, members, chat list entry, messages) with
        // no server request, then opens the chat list.
        displayLoadingDialog(getString(R.string.group_info_dialog_loading_deleting_group));
        DatabaseHelper.freeStyleSelect("DELETE FROM groupinfo WHERE groupJid = " + sqlQuote(groupJID));
        DatabaseHelper.freeStyleSelect("DELETE FROM groupmember WHERE groupJid = " + sqlQuote(groupJID));
        DatabaseHelper.freeStyleSelect("DELETE FROM chatroom WHERE chatroom_id = " + sqlQuote(groupJID));
        DatabaseHelper.freeStyleSelect("DELETE FROM chat WHERE msg_chatroom_id = " + sqlQuote(groupJID));

        dismissLoadingDialog();
        toChatroomListingActivity();
    }

    //--------------------------GET RESIZED BITMAP-------------------------------
    public Bitmap getResizedBitmap(Bitmap bm, int maxSize) {
        // Scales so the longer side equals maxSize and the aspect ratio is kept; images smaller
        // than maxSize are enlarged. With maxSize 500, 2000×1000 (ratio 2.0) becomes 500×250, and
        // 1000×2000 (ratio 0.5) becomes 250×500.
        int bitmapWidth = bm.getWidth();
        int bitmapHeight = bm.getHeight();
        float bitmapRatio = (float) bitmapWidth / bitmapHeight;
        int finalWidth;
        int finalHeight;
        // A square image has ratio 1 and takes the portrait branch, giving maxSize × maxSize.
        if (bitmapRatio > 1) {
            // landscape image
            finalWidth = maxSize;
            finalHeight = (int) (maxSize / bitmapRatio);
        } else {
            // portrait image
            finalHeight = maxSize;
            finalWidth = (int) (maxSize * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true);
    }

    private InputStream getInputStreamFromUri(Uri uri) {
        // Tries the URI's path as a local file first and falls back to the content resolver. It
        // returns null when both fail, and each failure is logged.
        InputStream inputStream = null;
        try {
            File file = new File(uri.getPath());
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "getInputStreamFromUri: exception while opening input stream from file. try from content resolver");

            try {
                inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException fileNotFoundException) {
                Log.e(TAG, "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
            }
        }
        return inputStream;
    }

    private Bitmap reduceByteCount(Bitmap originalBitmap, Bitmap.Config config,int MAX_BYTE_COUNT) {
        Bitmap  alteredBitmap = Bitmap.createBitmap(MAX_BYTE_COUNT,MAX_BYTE_COUNT, config);
        Canvas canvas = new Canvas(alteredBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        return alteredBitmap;
    }

    //--------------------------BUTTON STATUS-------------------------------
    public String getButtonStatus() {

        return this.buttonStatus;
    }

    //--------------------------SET BUTTON STATUS-------------------------------
    public void setButtonStatus(final String status) {

        Log.i(tag, "old button status = " + this.buttonStatus);
        Log.i(tag, "new button status = " + status);
        this.buttonStatus = status;

    }

    //----------------------------LAUNCH IMAGE CHOOSER--------------------------------
    public void openImageGallery() {

        // Closes the photo menu and starts the cropper with guidelines, a fixed aspect ratio and
        // no rotation or flipping. The cropped image returns under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        closeContextMenu();

        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setFixAspectRatio(true)
                .setAllowRotation(false)
                .setAllowFlipping(false)
                .start(this);

    }

    //--------------------------------CLOSE KEYBOARD--------------------------------
    public void closeKeyboard() {

        Log.i(tag, "closeKeyboard");
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token to hide the keyboard.
        inputManager.hideSoftInputFromWindow(editGroupName.getWindowToken(), 0);

    }

    //--------------------------------OPEN KEYBOARD--------------------------------
    public void openKeyboard() {

        Log.i(tag, "openKeyboard");
        editGroupName.requestFocus();
        editGroupName.setSelection(editGroupName.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles with SHOW_FORCED, so the keyboard appears after requestFocus even when the
        // system would not open it by itself. Calling this while the keyboard is already up hides
        // it instead.
        imm.toggleSoftInputFromWindow(editGroupName.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    public void saveGroupInfoToVcard() {

        // Publishes a vCard for the group on an AsyncTask, since saveVCard waits for the server's
        // reply. Errors are only printed; the local tables are not rolled back.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Get the vCard Manager
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);

                    EntityBareJid jid = JidCreate.entityBareFrom(groupJID);
                    // A fresh VCard is built, so only the JID, nickname and, when present, avatar
                    // set here are sent.
                    VCard vCard = new VCard();

                    vCard.setJabberId(jid.toString());
                    vCard.setNickName(groupName);

                    if (groupImage != null) {
                        vCard.setAvatar(groupImage);
                    }
                    saveVCard(vCard,jid);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        }.execute();
    }

    public void saveVCard(VCard vCard,Jid jid) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {

        // Sends the vCard as an IQ set addressed to the group's JID, with a fresh stanza id so the
        // reply can be matched.
        vCard.setTo(jid);
        vCard.setType(IQ.Type.set);
        vCard.setStanzaId(StanzaIdUtil.newStanzaId());

        StanzaCollector collector = MyXMPP.connection.createStanzaCollectorAndSend(vCard);

        // Blocks until the reply arrives, and throws on an error reply or when none comes within
        // the connection's reply timeout.
        collector.nextResultOrThrow();
    }

    public void deleteSetupVCard() {
        // Loads the group's current vCard, clears its avatar and saves it back, keeping the other
        // fields. It runs on an AsyncTask because loading and saving both wait on the server.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Get the vCard Manager
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);

                    EntityBareJid jid = JidCreate.entityBareFrom(groupJID);

                    // Load the current vCard
                    VCard vCard = vCardManager.loadVCard(jid);

                    vCard.setAvatar((byte[])null);
                    // Also clears the application's display picture.
                    application.setDisplayPicture(null);

                    saveVCard(vCard,jid);

                } catch (SmackException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (XMPPException e) {
                    e.printStackTrace();
                    return false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } return true;
            }
        }.execute();
    }

    public void functionUpdateAdmin(String memberjid){
        // Handles the "updateGroupAdmin" broadcast. It marks every entry with this JID as Admin,
        // re-sorts and redraws; the table is not touched here.
        Log.i(tag, "update Admin in group member");
        //Update Profile List
        for (int i = 0; i < memberLists.size(); i++) {

            if (memberLists.get(i).getMemberJid().equals(memberjid)) {
                memberLists.get(i).setMemberType("Admin");
            }
        }

        //sort list
        sort();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void refreshMemberList(String removeMemberJID){
        //Remove JID if exist in memberLists
        for (int i = 0; i < memberLists.size(); i++){
            // A matching entry is removed from the list, and the list is redrawn and resized at
            // once.
            if(memberLists.get(i).getMemberJid().equals(removeMemberJID)){
                memberLists.remove(memberLists.get(i));
                adapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(groupMember,"groupMemberListAdapter");
            }
        }
        sort();

        // Removing this user's own JID means this user is out of the group, so the screen switches
        // to the left-group layout.
        if (removeMemberJID.equals(application.getUsername() + "@" + BuildConfig.host)) {
            groupActive = false;

        }

        //group leave
        if (groupActive) {
            alreadyLeave.setVisibility(View.GONE);
            extiGroup.setVisibility(View.VISIBLE);
            deletegroup.setVisibility(View.GONE);
            groupSetting.setVisibility(View.VISIBLE);
            addParticipants.setVisibility(View.VISIBLE);
            lineBelowAddParticipant.setVisibility(View.VISIBLE);
            editGroupButton.setVisibility(View.VISIBLE);
            clickedLayout.setEnabled(true);
            editLabel.setVisibility(View.VISIBLE);

        } else {
            alreadyLeave.setVisibility(View.VISIBLE);
            extiGroup.setVisibility(View.GONE);
            deletegroup.setVisibility(View.VISIBLE);
            groupSetting.setVisibility(View.GONE);
            addParticipants.setVisibility(View.GONE);
            lineBelowAddParticipant.setVisibility(View.GONE);
            editGroupButton.setVisibility(View.GONE);
            clickedLayout.setEnabled(false);
            editLabel.setVisibility(View.GONE);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //---update real-time participants count---
                int count = db.dbCountRecords("groupmember", "groupJid = " + sqlQuote(groupJID) + " AND memberActive = 1");
                participantsCount.setText(getString(R.string.group_info_label_participants_count,count));
                adapter.notifyDataSetChanged();
            }
        });

    }

    public void addMember(String addJID){

        //Update Profile List
        ArrayList<ArrayList<Object>> rows = db.freeStyleSelect("SELECT id, groupJid, memberName, memberType, memberJid, memberImage FROM groupmember WHERE groupJid = " + sqlQuote(groupJID) +
                " AND memberActive = '1' AND memberJid = " + sqlQuote(addJID));

        // Only an active member row with this JID is read. When none exists nothing is added, but
        // the list is still re-sorted and the count refreshed.
        if (!rows.isEmpty()) {


            try {
                for (int i = 0; i < rows.size(); i++) {

                    GroupMember member = new GroupMember();
                    // When the memberName column is set, the display name is the formatted number
                    // or "You". Unlike loadMemberList, no saved contact name or nickname is looked
                    // up.
                    if (rows.get(i).get(2) != null) {

                        String number = rows.get(i).get(4).toString().split("@")[0];
                        if (number.equals(application.getUsername())) {
                            member.setMemberName("You");
                        } else {
                            String formattedPhoneNumber = number;
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            try {
                                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, application.getCountryCode().toUpperCase());
                                formattedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            } catch (NumberParseException e) {
                                System.err.println("NumberParseException was thrown: " + e.toString());
                            }
                            member.setMemberName(formattedPhoneNumber);
                        }
                    }

                    if (rows.get(i).get(3) != null) {
                        member.setMemberType(rows.get(i).get(3).toString());
                    }

                    if (rows.get(i).get(4) != null) {
                        member.setMemberJid(rows.get(i).get(4).toString());
                    }

                    if (rows.get(i).get(5) != null) {
                        member.setMemberImage(General.readImageFile(rows.get(i).get(5).toString()));
                    }

                    // Appended here and then placed by sort below.
                    memberLists.add(member);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sort();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //---update real-time participants count---
                int count = db.dbCountRecords("groupmember", "groupJid = " + sqlQuote(groupJID) + " AND memberActive = 1");
                participantsCount.setText(getString(R.string.group_info_label_participants_count,count));
                adapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(groupMember,"groupMemberListAdapter");
            }
        });

    }

    public void checkAdmin(){

        //Check Admin
        ArrayList<ArrayList<Object>> adminRows = db.freeStyleSelect("SELECT memberType from groupmember WHERE groupJid = " + sqlQuote(groupJID) + " AND memberJid = " + sqlQuote(application.getUsername() + "@" + BuildConfig.host));
        // isGroupAdmin becomes true only for memberType "Admin". With no row, or a NULL type, it
        // keeps its previous value.
        if (!adminRows.isEmpty()) {
            if (adminRows.get(0).get(0) != null) {
                if (adminRows.get(0).get(0).toString().equals("Admin")) {
                    isGroupAdmin = true;
                } else {
                    isGroupAdmin = false;
                }
            }
        }


    }

    // converting dp to pixel
    public float convertDpToPx(Context context,float dp){
        // Multiplies by the display density: 60 dp at density 2.0 is 120 px. Callers cast the
        // result to int.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    // quotes a value as an SQL string literal
    private static String sqlQuote(Object value) {
        // Wraps the text in single quotes and doubles any quote inside, so it's becomes 'it''s'. A
        // null value becomes 'null'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Binds the encryption row to an info dialog whose only button just closes it.
     */
    public void encryptionRow(){

        encryptRow = findViewById(R.id.encryptRow);
        encryptRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(application.currentActivity);
                builder.setMessage(R.string.group_info_dialog_msg_secured_chats)
                        .setCancelable(false)
                        .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Explains which access is not granted before asking for it; the icon and message depend on
     * which of the camera and storage permissions are denied. Continue requests all three under
     * code 7, which onRequestPermissionsResult handles.
     */
    public void permissionDenied(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_permission_chatroom_list_plus_button);
        dialog.show();

        ImageView dialogIcon = dialog.findViewById(R.id.dialogIcon);
        ImageView dialogCameraIcon = dialog.findViewById(R.id.dialogCameraIcon);
        ImageView dialogFolderIcon = dialog.findViewById(R.id.dialogFolderIcon);
        ImageView dialogFolderCameraIcon = dialog.findViewById(R.id.dialogFolderCameraIcon);
        TextView dialogMessage = dialog.findViewById(R.id.dialogMessage);

        // When all three permissions are denied, the dialog shows the combined camera-and-storage
        // message.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){

            //hide icon
            dialogIcon.setVisibility(View.GONE);
            dialogCameraIcon.setVisibility(View.GONE);
            dialogFolderIcon.setVisibility(View.GONE);

            //show icon
            dialogFolderCameraIcon.setVisibility(View.VISIBLE);
            dialogMessage.setText(R.string.all_dialog_msg_allow_access_to_capture_photos);

        }else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){

            //hide icon
            dialogIcon.setVisibility(View.GONE);
            // Reached when both storage permissions are denied but the camera is granted; the
            // dialog shows the photo-folder message.
            dialogCameraIcon.setVisibility(View.GONE);
            dialogFolderCameraIcon.setVisibility(View.GONE);

            //show icon
            dialogFolderIcon.setVisibility(View.VISIBLE);
            dialogMessage.setText(R.string.all_dialog_msg_allow_access_to_device_photo);

        }else if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){

            //hide icon
            dialogIcon.setVisibility(View.GONE);
            // Reached when only the camera is denied among the checked cases; the dialog shows the
            // camera message.
            dialogFolderIcon.setVisibility(View.GONE);
            dialogFolderCameraIcon.setVisibility(View.GONE);

            //show icon
            dialogCameraIcon.setVisibility(View.VISIBLE);
            dialogMessage.setText(R.string.all_dialog_msg_allow_access_to_camera);
        }

        TextView dialogNotNowBtn = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogNotNowBtn);
        dialogNotNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView dialogContinueBtn = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogContinueBtn);
        dialogContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Requests all three at once, even those already granted. The answer goes to
                // onRequestPermissionsResult with code 7.
                ActivityCompat.requestPermissions(GroupInfoActivity.this,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);

                dialog.dismiss();
            }
        });
    }

    private void setupDBHlper(){
        // Opens the vCard cache helper. It runs first in onCreate, before anything that reads
        // nicknames.
        vCardDBHelper = new vCardDBHelper(this);
    }

    private String memberNickname(String id){
        // Returns a member's nickname, looking first in the local vCard cache and, on a miss, on
        // the XMPP server. It may wait on the network, and in this code it is called only from a
        // background thread.
        String nickname = "";

        ArrayList<String> columns = new ArrayList<String>(){
            {
                add("vcard_nickname");
            }
        };

        // At most one cached row is read, matched on the full JID built from the number and the
        // host.
        ArrayList<vCard> rows = vCardDBHelper.selectvCardTableQuery(columns,"user_id = " + sqlQuote(id + "@" + BuildConfig.host),null,null,"1");
        if(!rows.isEmpty()){

            nickname = rows.get(0).getvCardNickname();

        }else{
            // On a miss, the server vCard is loaded, its avatar written to a file, and a cache row
            // inserted even when the server returns no vCard. The next lookup for this number then
            // returns "" from the cache without another request.
            VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
            vCard vCardNew = new vCard();
            try{
                VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(id + "@" + BuildConfig.host));
                vCardNew.setUserID(id + "@" + BuildConfig.host);
                if(vCard != null){
                    if(vCard.getAvatar() != null){
                        byte[] avatarBytes = vCard.getAvatar();
                        // The avatar is stored in the cache as a file path.
                        vCardNew.setvCardImg(String.valueOf(General.writeImageFile(application.getApplicationContext(), id + "@" + BuildConfig.host, avatarBytes)));
                    }else {
                        vCardNew.setvCardImg(null);
                    }
                    if(vCard.getNickName() != null){
                        nickname = vCard.getNickName();
                        vCardNew.setvCardNickname(nickname);
                    }
                }else {
                    vCardNew.setvCardImg(null);
                    nickname = "";
                    vCardNew.setvCardNickname(nickname);
                }

                // Inserted only when loading succeeded. Any caught exception skips the insert and
                // returns "".
                vCardDBHelper.insertvCard(vCardNew);

            } catch (XmppStringprepException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            }

        }

        // The result is "" when neither the cache nor the server has a nickname.
        return nickname;
    }

    //-----------------------GET NICKNAME FROM VCARD------------------------------
    private String getNicknameFromVcard(final String jid) {
        return jid;
    }
}
