/*
 * Shows one business's profile screen and lets the user follow or unfollow it, mute its chat,
 * choose a notification tone, clear its chat history and pick a live-chat topic. onCreate loads
 * the business row from the local database into selectedBusiness. onResume fetches the vCard
 * avatar and the server profile, then builds the views and listeners from that row. Server replies
 * arrive in callWebservice's listeners, which dispatch on the request URL, rewrite the local
 * business, chatroom, tag and chat tables, and refresh the views. The public fields such as name,
 * image, followed and muteTime are shared by the loaders, the update methods and the UI code, so
 * each step reads what an earlier one stored.
 */
package net.meltetro.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.helper.LiveChatTopicDBHelper;
import net.meltetro.helper.MessageDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChatTopic;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The screen reads the intent extras "parent", "uuid" and "bundle" and returns a "Clear Chat"
 * boolean in its result intent. Much of its behaviour depends on which parent screen opened it.
 */
public class BusinessDetailActivity extends AppCompatActivity {
    /**
     * Log tag; it takes the runtime class's simple name, so a subclass logs under its own name.
     */
    private String tag = this.getClass().getSimpleName();
    /**
     * Full-screen, non-cancellable overlay, built in onCreate and shown while a follow, unfollow
     * or profile request is pending.
     */
    private Dialog loadingDialog;
    /**
     * Optional message line inside the loading overlay; displayLoadingDialog hides it when no
     * message is given.
     */
    private TextView loadingText;

    //Constants
    public static final String NO_CONNECTION = "No Connection";
    /**
     * Dialog type shown when no business row could be loaded; its OK button leaves the screen.
     */
    private static final String EMPTY_RESULT = "Result not found";
    /**
     * The follow button label is the upper-cased form of these strings, e.g. "UnFollow" is shown
     * as "UNFOLLOW".
     */
    private static final String FOLLOW_BUTTON = "Follow";
    private static final String UNFOLLOW_BUTTON = "UnFollow";
    /**
     * Same text as the extra key used in onBackPressed, so callers can read the flag with this
     * constant.
     */
    public static final String CLEAR_CHAT= "Clear Chat";
    public static final String BLOCK_USER = "Block User";
    public static final String MUTE_NOTIFICATION = "Mute Notification";
    public static final String TAG_SELECTION = "Tag Selection";
    /**
     * Request code passed to startActivityForResult by displaySoundPicker and checked again in
     * onActivityResult.
     */
    public static final int SOUND_PICKER = 4;
    private static final int BUSINESS_SOUND_PICKER = 5;

    //Layout Variables
    public TextView businessInitial;
    public ImageView businessPhoto;
    public EmojiTextView businessName;
    public LinearLayout verifiedColumn;
    public TextView businessInfo;
    public TextView businessWebsite;
    public TextView businessEmail;
    public TextView businessCountry;
    /**
     * Row holding the mute switch; setupFollowRelatedUI shows it only while the business is
     * followed.
     */
    private LinearLayout businessNotificationsRow;
    public SwitchCompat alertSwitch;
    private LinearLayout muteNotificationRow;
    /**
     * Row that opens the tone picker; it is shown for followed businesses and its label shows the
     * chosen tone's title.
     */
    LinearLayout soundsNotificationRow;
    private TextView soundsNotificationSelected;
    public LinearLayout clearBusinessChatRow;
    public Button businessFollowBtn;
    public Toolbar businessDetailToolbar;
    private ImageButton startNewTag;
    private LinearLayout infoLayout;
    private LinearLayout countryLayout;
    private LinearLayout websiteLayout;

    //Variables
    private XunApplication application;
    /**
     * Used to send the "clearChats" broadcast after the chat history is wiped.
     */
    public LocalBroadcastManager localBroadcastManager;
    private BusinessDBHelper businessDBHelper;
    private MessageDBHelper messageDBHelper;
    private ChatroomDBHelper chatroomDBHelper;
    private BusinessAccountDBHelper businessAccountDBHelper;
    private LiveChatTopicDBHelper liveChatTopicDBHelper;

    /**
     * Search results passed by the caller; loadFromBusiness uses it only when the business is not
     * stored locally and the parent is "Search Business".
     */
    public Bundle bundle;
    /**
     * Business id from the intent; chatroomId, the web requests and most SQL filters are built
     * from it.
     */
    public String uuid = "";
    /**
     * Display name; the update methods overwrite it from server data and pass it to
     * displayBusinessPicture together with image.
     */
    public String name = "";
    /**
     * Picture bytes, written by the vCard loader and the two update methods and read when the
     * picture is drawn. Null leads displayBusinessPicture to be called with no picture data.
     */
    public byte[] image = null;
    public String email = "";
    public String website = "";
    /**
     * These profile fields act as fallbacks: when a server reply lacks a key, the update methods
     * keep the value held here.
     */
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String postal = "";
    public String country = "";
    public String info = "";
    public boolean verified = false;
    public int status = 0;
    public String companySize = "";
    public boolean followed = false;
    /**
     * Id returned by the follow request and sent, URL-encoded, as the id of the unfollow request.
     */
    public String userUuid = "";
    /**
     * Mute expiry in epoch milliseconds; a value at or before the current time, including 0, means
     * notifications are on.
     */
    public long muteTime = 0;
    public boolean notification = false;
    /**
     * Tone URI string, or "Silent" or "default"; setupRingtoneView and onActivityResult resolve
     * the last two and the empty case.
     */
    public String ringtone = "";
    /**
     * Full chatroom id, the business id plus "@" and the build's host, e.g. "abc" becomes "abc@"
     * followed by the host; loadFromChatroom may replace it with the stored chatroom's id.
     */
    public String chatroomId = "";
    /**
     * 1 or 0, taken from the checkbox in the mute dialog and written to the chatroom and
     * preference tables and to the server.
     */
    public int showNotification = 1;
    /**
     * Starts as the current time and is replaced only when a server reply carries a creation date
     * that parses.
     */
    public Date createdDate = new Date();
    public boolean blocked = false;

    /**
     * The row loaded in onCreate; it stays null when no row was found, and onResume then builds no
     * views.
     */
    private Business selectedBusiness;
    /**
     * Chatroom row linked to this business; loadFromChatroom supplies an empty Chatroom when none
     * is stored.
     */
    private Chatroom businessRelatedChatroom;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    public ExceptionReporter reporter;

    /**
     * Results of the three local queries, kept as fields so the UI setup methods can read them
     * after loading.
     */
    private ArrayList<Business> resultFromDBRetrieval = new ArrayList<>();
    private ArrayList<Chat>resultFromChatDB = new ArrayList<>();
    private ArrayList<Chatroom> resultFromChatroomDB = new ArrayList<>();

    //Name of the screen that opened this activity
    public String parent = "";

    private static final String FOLLOWING_PARENT = "Following";
    private static final String BLOCKED_PARENT = "Blocked";
    private static final String LIVECHAT_PARENT = "LiveChatListing";
    private static final String CHAT_PARENT = "Chat";
    private static final String CHATROOM_PARENT = "ChatroomListing";


    /**
     * Set when the user confirms clearing the chat, and returned to the caller by onBackPressed.
     */
    public boolean clearChat = false;
    /**
     * Guards the follow button against a second tap while a request is in flight; onResume also
     * sets it while the profile request runs, so taps are ignored until that reply comes back.
     */
    public boolean isProcessing = false;

    /**
     * Columns read from the business table by loadFromBusiness; the list is filled in an
     * instance-initializer block of an anonymous ArrayList subclass.
     */
    private ArrayList<String> columnList = new ArrayList<String>() {
        {
            add("id");
            add("business_uuid");
            add("business_name");
            add("business_image_path");
            add("business_email");
            add("business_website");
            add("business_address_1");
            add("business_address_2");
            add("business_city");
            add("business_state");
            add("business_postal");
            add("business_country");
            add("business_info");
            add("business_verified");
            add("business_status");
            add("business_company_size");
            add("business_followed");
            add("business_created_date");
            add("business_user_uuid");
            add("business_block");
        }
    };


    //**************************************************************************************************************
    // --- Method Applications
    //**************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before setupToolbar and initViews look up their views by
        // id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_detail);

        localBroadcastManager = LocalBroadcastManager.getInstance(BusinessDetailActivity.this);
        // The translucent full-screen theme together with the mask colour dims the whole screen
        // behind the loading content.
        loadingDialog =new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // Non-cancellable so Back cannot hide the overlay while a request is running;
        // dismissLoadingDialog is the way to close it.
        loadingDialog.setCancelable(false);

        businessDBHelper = new BusinessDBHelper(BusinessDetailActivity.this);
        messageDBHelper = new MessageDBHelper(BusinessDetailActivity.this);
        chatroomDBHelper = new ChatroomDBHelper(BusinessDetailActivity.this);
        businessDBHelper = new BusinessDBHelper(BusinessDetailActivity.this);
        businessAccountDBHelper = new BusinessAccountDBHelper(BusinessDetailActivity.this);
        liveChatTopicDBHelper = new LiveChatTopicDBHelper(BusinessDetailActivity.this);

        LayoutInflater mInflater = LayoutInflater.from(this);
        LinearLayout mRelativeLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_loading, null, false);
        loadingText = mRelativeLayout.findViewById(R.id.loadingText);
        loadingDialog.setContentView(mRelativeLayout);

        // Registering as the current activity lets the dialogs inflate their layouts from
        // application.getCurrentActivity().
        application = (XunApplication) getApplication();
        application.setCurrentActivity(BusinessDetailActivity.this);

        this.parent = getIntent().getStringExtra("parent");
        this.uuid = getIntent().getStringExtra("uuid");
        Log.i(tag, "uuid in Business Detail Activity = " +uuid);
        // chatroomId is built only from a non-empty id; otherwise it keeps its empty default.
        if( this.uuid != null && !this.uuid.equals("")) {
            this.chatroomId = this.uuid + "@" + BuildConfig.host;
        }


        this.bundle = getIntent().getBundleExtra("bundle");
        // Must run after parent, uuid and bundle are read, because the query and the search
        // fallback depend on all three.
        loadFromBusiness();

        // Runs the application's business-name request on a background thread; its result is not
        // used here.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                application.apiGetBusinessName(uuid);
                return null;
            }
        }.execute();


        // setToolbarTitle reads selectedBusiness, so the toolbar is set up only after
        // loadFromBusiness has run.
        setupToolbar();
        businessDetailToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Registers the crash reporter with the signed-in user and their setting for sending crash
        // reports.
        reporter = ExceptionReporter.register(BusinessDetailActivity.this, application.getUsername(), application.isSendCrashReportOnOff());

        // When no row was found, selectedBusiness is null and this call throws; the catch leaves
        // userUuid empty.
        try {
            userUuid = selectedBusiness.getUserUuid();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK; the caller decides from the "Clear Chat" flag whether to
        // refresh its chat list.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Clear Chat", clearChat);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
    //**************************************************************************************************************
    //--- Initialization Methods
    //**************************************************************************************************************
    private void initViews() {
        businessInitial = findViewById(R.id.businessInitial);
        businessPhoto = findViewById(R.id.businessPhoto);
        businessName = findViewById(R.id.businessName);
        verifiedColumn = findViewById(R.id.verifiedColumn);
        businessInfo = findViewById(R.id.businessInfo);
        businessWebsite = findViewById(R.id.businessWebsite);
        businessEmail = findViewById(R.id.businessEmail);
        businessNotificationsRow = findViewById(R.id.businessNotificationsRow);
        muteNotificationRow = findViewById(R.id.businessMuteRow);
        alertSwitch = findViewById(R.id.alertSwitch);
        soundsNotificationRow = findViewById(R.id.soundsNotificationRow);
        soundsNotificationSelected = findViewById(R.id.soundsNotificationSelected);
        clearBusinessChatRow = findViewById(R.id.clearBusinessChatRow);
        businessFollowBtn = findViewById(R.id.businessFollowBtn);
        businessCountry = findViewById(R.id.businessCountry);
        startNewTag = findViewById(R.id.startNewTag);
        infoLayout = findViewById(R.id.infoLayout);
        countryLayout = findViewById(R.id.countryLayout);
        websiteLayout = findViewById(R.id.websiteLayout);

        // The picture is set through runOnUiThread; cancelling any pending Picasso load first
        // stops an earlier request from drawing over this one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Picasso.with(getApplicationContext()).cancelRequest(businessPhoto);
                General.displayBusinessPicture(getApplicationContext(), application.getScreenDensity(), businessInitial, businessPhoto, selectedBusiness.getImage(), name);
            }
        });

        // The verified badge mirrors the stored flag.
        if ( selectedBusiness.isVerified()) {
            verifiedColumn.setVisibility(View.VISIBLE);
        } else {
            verifiedColumn.setVisibility(View.GONE);
        }

        businessName.setText(selectedBusiness.getName());
        businessEmail.setText(selectedBusiness.getEmail());
        // Empty or null optional fields hide their whole row rather than show a blank label; info,
        // country and website each follow this rule.
        if (selectedBusiness.getInfo() != null && !selectedBusiness.getInfo().equals("")){
            businessInfo.setText(selectedBusiness.getInfo());
        } else {
            businessInfo.setText("");
            infoLayout.setVisibility(View.GONE);
        }

        if (selectedBusiness.getCountry() != null && !selectedBusiness.getCountry().equals("")){
            businessCountry.setText(selectedBusiness.getCountry());
        } else {
            businessCountry.setText("");
            countryLayout.setVisibility(View.GONE);
        }

        if (selectedBusiness.getWebsite() != null && !selectedBusiness.getWebsite().equals("")){
            businessWebsite.setText(selectedBusiness.getWebsite());
            // The URL check only feeds the log; the website text is shown either way.
            boolean isUrl = URLUtil.isValidUrl(selectedBusiness.getWebsite());
            Log.i(tag , "isurlvalid " +isUrl);
        } else {
            businessWebsite.setText("");
            websiteLayout.setVisibility(View.GONE);
        }

        // Tapping the new-tag button asks the server for the business's tag list; the reply is
        // handled in callWebservice, which stores the topics and opens the topic picker.
        startNewTag.setOnClickListener(v -> callWebservice("/xun/app/business/tag/list/?mobile=" + application.getUsername() + "&business_id=" +uuid, CurlWebService.RequestMethod.GET, "", null));

    }

    /**
     * Uses the toolbar as the action bar and swaps the up arrow for the app's back drawable.
     */
    private void setupToolbar() {
        businessDetailToolbar = findViewById(R.id.businessDetailToolbar);
        setSupportActionBar(businessDetailToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        setToolbarTitle();
    }

    /**
     * Following, live-chat and blocked parents get the fixed title; the chat-related parents get
     * the business name. Other parents keep the default title.
     */
    private void setToolbarTitle() {
        if (parent.equals(FOLLOWING_PARENT) || parent.equals(LIVECHAT_PARENT) || parent.equals(BLOCKED_PARENT)) {
            getSupportActionBar().setTitle(R.string.business_detail_action_bar_title);
        }

        // Guarded on selectedBusiness, because the lookup may have found nothing.
        if (this.selectedBusiness != null && (parent.equals(CHAT_PARENT) || parent.equals(CHATROOM_PARENT) || parent.equals(XunApplication.ACTIVTY_BUSINESS_DEPARTMENT_CHATROOM_LIST))) {
            getSupportActionBar().setTitle(this.selectedBusiness.getName());
        }
    }
    //**************************************************************************************************************
    //--- Loading Methods
    //**************************************************************************************************************
    private void loadFromBusiness() {
        //Query SELECT from Business table
        String selections = "";
        // Live-chat screens look the business up by id alone; every other parent also requires the
        // row to belong to the signed-in user.
        if ( parent.equals(LIVECHAT_PARENT)) {
            selections = "business_uuid = '" + this.uuid +"'";
        } else {
            selections = "business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + this.uuid +"'";
        }
        // The trailing "1" is the row limit, so at most one business is expected back.
        resultFromDBRetrieval = businessDBHelper.selectBusinessTableQuery(columnList, selections, null, null, "1");
        if ( resultFromDBRetrieval.isEmpty() && parent.equals("Search Business") && bundle != null ) {
            // A business found by search and not stored here shows what the search result carries.
            Business found = new Business();
            found.setUuid(bundle.getString("uuid"));
            found.setUserUuid(bundle.getString("userUuid"));
            found.setName(bundle.getString("name"));
            found.setImage(bundle.getByteArray("image"));
            found.setEmail(bundle.getString("email"));
            found.setWebsite(bundle.getString("website"));
            found.setCountry(bundle.getString("country"));
            found.setInfo(bundle.getString("info"));
            found.setVerified(bundle.getBoolean("verified"));
            found.setFollowed(bundle.getBoolean("followed"));
            resultFromDBRetrieval.add(found);
        }
        // With no row and no search bundle to fall back on, the error dialog offers OK, which
        // closes the screen.
        if ( resultFromDBRetrieval.isEmpty() == true ) {
            //Returns an empty result from the database
            this.displayDialog(EMPTY_RESULT, null);
        }

        // Only an exact single match is used; selectedBusiness stays null otherwise.
        if ( resultFromDBRetrieval.size() == 1 ) {
            this.selectedBusiness = resultFromDBRetrieval.get(0);
        }

        if ( resultFromDBRetrieval.size() > 1 ) {
            Log.e(tag, "Select query from Business table resulted in " + resultFromDBRetrieval.size() + "results");
        }
    }

    /**
     * Loads only message ids for this chatroom; the count of results decides whether the
     * clear-chat row appears.
     */
    private void loadFromMessage() {
        ArrayList<String> coloumnList = new ArrayList<String>() {
            {
                add("id");
            }
        };

        // Matches on chatroomId, so it depends on the id set in onCreate or by loadFromChatroom.
        String selection = "msg_chatroom_id = '" + this.chatroomId + "'";
        resultFromChatDB = messageDBHelper.queryChatTable(coloumnList, selection, null, null, null);
        setupClearChatUI();
    }

    /**
     * Loads the chatroom tied to this business to get its id, mute expiry and tone.
     */
    private void loadFromChatroom() {
        //Query SELECT from Chatroom table
        ArrayList<String> columnList = new ArrayList<String>() {
            {
                add("chatroom_id");
                add("chatroom_mute_validity");
                add("chatroom_ringtone");
            }
        };

        // Filters by the business id, not by chatroomId, and limits the result to one row.
        String whereClause = "chatroom_business_uuid = '" + uuid +"'";
        resultFromChatroomDB = chatroomDBHelper.selectChatroomTable(columnList, whereClause, null, null, "1", null);
        // An empty Chatroom keeps businessRelatedChatroom non-null, so setupFollowRelatedUI can
        // read its mute time safely.
        if ( this.resultFromChatroomDB.isEmpty() == true ) {
            Log.e(tag, "Retrieval from Chatroom DB resulted in an empty array.");
            this.businessRelatedChatroom = new Chatroom();
        }

        // Adopts the stored chatroom id and tone, replacing the values derived in onCreate.
        if ( resultFromChatroomDB.size() == 1 ) {
            this.businessRelatedChatroom = resultFromChatroomDB.get(0);
            this.ringtone = businessRelatedChatroom.getRingtone();
            this.chatroomId = businessRelatedChatroom.getID();
        }

        if ( resultFromChatroomDB.size() > 1 ) {
            Log.e(tag, "[Unexpected] Retrieval from Chatroom DB resulted in an array of " + resultFromChatroomDB.size() + " in size.");
        }
    }

    /**
     * Employee (live-chat) view: the tone comes from the business-account table rather than the
     * chatroom.
     */
    private void loadFromBusinessAccount() {
        //Query SELECT from Business Account table
        ArrayList<String> columnList = new ArrayList<String>() {
            {
                add("custom_ringtone");
            }
        };

        // Rows are keyed by the full business id, e.g. "abc@" followed by the host.
        String whereClause = "business_jid = '" + uuid +"@" + BuildConfig.host + "'";
        ArrayList<BusinessAccount> listOfBusinessAccount = businessAccountDBHelper.selectBusinessAccountTableQuery(columnList, whereClause, null, null, null);
        // No row clears the tone, and setupRingtoneView then falls back to the app's notification
        // sound.
        if ( listOfBusinessAccount.isEmpty() == true ) {
            this.ringtone="";
        }

        if ( listOfBusinessAccount.size() == 1 ) {
            this.ringtone = listOfBusinessAccount.get(0).getCustomRingtone();
        }

        if ( listOfBusinessAccount.size() > 1 ) {
            Log.e(tag, "[Unexpected] SELECT query result from Business Account table resulted in more than one result");
        }
    }

    //**************************************************************************************************************
    //--- UI Methods
    //**************************************************************************************************************
    private void setupClearChatUI() {
        // The row stays hidden when there are no messages to clear.
        if ( this.resultFromChatDB.isEmpty() == true ){
            clearBusinessChatRow.setVisibility(View.GONE);
        } else {
            clearBusinessChatRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the follow button and the notification rows from the business's follow state; the mute
     * and tone rows exist only for followed businesses.
     */
    private void setupFollowRelatedUI() {
        this.followed = this.selectedBusiness.isFollowed();
        Log.i(tag,"businessID compare =" + this.selectedBusiness.getUuid() +",1");
        // The business with id "1" gets no follow button.
        if (this.selectedBusiness.getUuid().equals("1")){
            this.businessFollowBtn.setVisibility(View.GONE);
        }
        if ( selectedBusiness.isFollowed()) {
            this.businessNotificationsRow.setVisibility(View.VISIBLE);
            this.soundsNotificationRow.setVisibility(View.VISIBLE);
            findViewById(R.id.lineAboveCustomTone).setVisibility(View.VISIBLE);

            // The chatroom is loaded only when followed, since its mute time and tone matter only
            // then.
            this.loadFromChatroom();
            if ( this.businessRelatedChatroom != null ) {
                this.muteTime = businessRelatedChatroom.getMuteTime();
            } else {
                this.muteTime = 0;
            }

            // Example: a muteTime of 0 or of an hour ago leaves notifications on and the switch
            // off; a muteTime eight hours ahead turns the switch on.
            if ( System.currentTimeMillis() >= this.muteTime) {
                this.notification = true;
                this.alertSwitch.setChecked(false);
            } else {
                this.notification = false;
                this.alertSwitch.setChecked(true);
            }

            this.setupRingtoneView();
            this.businessFollowBtn.setBackgroundResource(R.drawable.selector_grey_rounded_corner_btn);
            // Padding is 10 dp converted to pixels, e.g. a density of 2.0 gives 20 px on each
            // side.
            this.businessFollowBtn.setPadding((int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()));
            this.businessFollowBtn.setText(UNFOLLOW_BUTTON.toUpperCase());
        } else {
            this.businessNotificationsRow.setVisibility(View.GONE);
            this.soundsNotificationRow.setVisibility(View.GONE);
            findViewById(R.id.lineAboveCustomTone).setVisibility(View.GONE);
            this.businessFollowBtn.setBackgroundResource(R.drawable.selector_green_rounded_corner_btn);
            this.businessFollowBtn.setPadding((int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()));
            this.businessFollowBtn.setText(FOLLOW_BUTTON.toUpperCase());
        }
    }

    /**
     * Turns the stored tone into a playable URI and a label: empty uses the app's chosen sound or
     * else its default, "default" uses the default, and "silent" is shown as text.
     */
    private void setupRingtoneView() {
        if (TextUtils.isEmpty(this.ringtone)) {
            if( !application.getNotificationSound().equals("")) {
                ringtone = application.getNotificationSound();
            } else {
                ringtone = application.getDefaultNotificationSound();
            }
        } else if ( this.ringtone.toLowerCase().equals("default")) {
            this.ringtone = application.getDefaultNotificationSound();
        }
        if (this.ringtone.toLowerCase().equals("silent")) {
            this.soundsNotificationSelected.setText(this.ringtone);
        } else {
            // A URI that RingtoneManager cannot resolve is replaced by the default sound, and the
            // field is updated so later steps see the fallback.
            Ringtone yourRingtone = RingtoneManager.getRingtone(this, Uri.parse(this.ringtone));
            if (yourRingtone == null) {
                yourRingtone = RingtoneManager.getRingtone(this, Uri.parse(application.getDefaultNotificationSound()));
                this.ringtone = application.getDefaultNotificationSound();
            }
            Log.i(tag,"Ringtone is " + yourRingtone.getTitle(this));
            this.soundsNotificationSelected.setText(yourRingtone.getTitle(this));
        }
    }

    /**
     * Live-chat parents see the business as staff, so following, muting, clearing chat and
     * starting a tag are hidden and only the tone row is set up.
     */
    private void setupEmployeeView() {
        this.startNewTag.setVisibility(View.GONE);
        this.muteNotificationRow.setVisibility(View.GONE);
        this.businessFollowBtn.setVisibility(View.GONE);
        this.clearBusinessChatRow.setVisibility(View.GONE);
        findViewById(R.id.lineAboveCustomTone).setVisibility(View.GONE);
        loadFromBusinessAccount();
        this.setupRingtoneView();
    }
    //**************************************************************************************************************
    //--- Listener Methods
    //**************************************************************************************************************
    private void setupListeners() {
        this.soundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySoundPicker();
            }
        });

        // Turning the switch on only opens the mute-duration dialog; the dialog's buttons write
        // the result. Turning it off unmutes at once.
        this.alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    displayDialog(MUTE_NOTIFICATION, null);
                } else {
                    // Unmuting sets the chatroom's mute expiry to 0 and records the current time
                    // as the preference's expiry, so either value reads as already expired.
                    notification = true;
                    long timeStamp = System.currentTimeMillis();
                    String formattedDate = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", timeStamp);
                    String queryChatroom = "UPDATE chatroom SET chatroom_mute_validity = 0 WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroomId +"'";
                    DatabaseHelper.freeStyleQuery(queryChatroom);
                    // The chatroom preference row for the chat itself has an empty tag; it is
                    // inserted if missing and updated otherwise.
                    ArrayList<ArrayList> preferenceResult = DatabaseHelper.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = '" + uuid + "' AND tag = ''");
                    if ( preferenceResult.isEmpty()) {
                        ChatroomPreference chatroomPreference = new ChatroomPreference();
                        chatroomPreference.setChat_room_id(uuid);
                        chatroomPreference.setShow_notification(1);
                        chatroomPreference.setMute_validity(timeStamp);
                        DatabaseHelper.addChatroomPreference(chatroomPreference);
                    } else {
                        String query = "UPDATE chatroompreference SET mute_validity = '" +timeStamp+ "', show_notification = '1' WHERE chat_room_id = '"+uuid+"' AND tag = ''";
                        DatabaseHelper.freeStyleQuery(query);
                    }

                    // The server gets the same unmute as an expiry of now, formatted as a UTC
                    // timestamp string.
                    JsonObject jsonRequest = new JsonObject();
                    jsonRequest.addProperty("mobile", application.getUsername());
                    jsonRequest.addProperty("chat_room_id", uuid);
                    jsonRequest.addProperty("mute_validity", formattedDate);
                    jsonRequest.addProperty("show_notification", 1);
                    Gson gson = new Gson();
                    callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, gson.toJson(jsonRequest), null);
                }
            }
        });

        // Clearing the chat asks for confirmation first; the confirm button does the deletions.
        this.clearBusinessChatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayDialog(CLEAR_CHAT, null);
            }
        });

        this.businessFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap is ignored while a follow or unfollow request is running.
                if ( isProcessing == true ) return;

                if ( networkConnection.checkConnection() == false ) {
                    displayDialog(NO_CONNECTION, null);
                    return;
                }
                // The flag and the overlay are cleared by the matching branch in callWebservice's
                // listeners once the reply or the error arrives.
                isProcessing = true;
                displayLoadingDialog(null);

                // followed picks the request: not followed posts a follow, followed sends an
                // unfollow with the id from the follow reply.
                if ( followed == false ) {
                    // Follow
                    JsonObject jsonRequest = new JsonObject();
                    jsonRequest.addProperty("business_id", uuid);
                    jsonRequest.addProperty("mobile", application.getUsername());
                    Gson gson = new Gson();
                    callWebservice("/xun/business/follow", CurlWebService.RequestMethod.POST, gson.toJson(jsonRequest), null);
                } else {
                    // Unfollow
                    String encodedUserUuid = "";
                    try {
                        // If encoding fails, the unfollow is sent with an empty id.
                        encodedUserUuid = URLEncoder.encode(userUuid, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    callWebservice("/xun/business/unfollow?id=" + encodedUserUuid, CurlWebService.RequestMethod.GET, "", null);
                }
            }
        });
    }

    /**
     * Opens the system notification-tone picker with "default" and "silent" choices, preselecting
     * the current tone where possible.
     */
    private void displaySoundPicker() {
        Log.i(tag, "displaySoundPicker()");
        Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        // Only the exact string "Silent" preselects the silent choice, which the picker receives
        // as a null existing URI.
        if (this.ringtone.equals("Silent")) {
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else if(RingtoneManager.getRingtone(this, Uri.parse(this.ringtone)) != null){
            Log.i(tag, this.ringtone);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,  Uri.parse(this.ringtone));
        } else {
            Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        startActivityForResult(intent, SOUND_PICKER);
    }

    //**************************************************************************************************************
    //--- Event Handler
    //**************************************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled picker, is ignored.
        if (requestCode == SOUND_PICKER && resultCode == RESULT_OK) {
            try {
                Uri uri = null;
                String name = "";

                Log.i(tag, "Picked ringtone = " + RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // A null picked URI means the user chose silent.
                if ( uri != null ) {
                    Ringtone pickedRingtone = RingtoneManager.getRingtone(BusinessDetailActivity.this, uri);
                    Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + pickedRingtone.getTitle(BusinessDetailActivity.this));
                    name = pickedRingtone.getTitle(BusinessDetailActivity.this);
                    // Picking the app's default sound stores an empty tone, and the label shows
                    // the app's chosen sound, or the default if that cannot be resolved.
                    if (uri.toString().equals(application.getDefaultNotificationSound())) {
                        ringtone = "";
                        Ringtone yourRingtone = RingtoneManager.getRingtone(BusinessDetailActivity.this, Uri.parse(application.getNotificationSound()));
                        if( yourRingtone == null ) {
                            yourRingtone = RingtoneManager.getRingtone(BusinessDetailActivity.this, Uri.parse(application.getDefaultNotificationSound()));
                        }
                        name = yourRingtone.getTitle(BusinessDetailActivity.this);
                    } else {
                        Log.i(tag, "ringtone : " + (uri.toString().equals("")?"Silent":uri.toString()));
                        ringtone = uri.toString().equals("")?"Silent":uri.toString();
                    }
                } else {
                    ringtone = "Silent";
                    name = "Silent";
                }
                this.soundsNotificationSelected.setText(name);
                Log.i(tag, "Picked ringtone = 2" + soundsNotificationSelected.getText());

                // The empty and "default" values are resolved to real URIs before saving, the same
                // way setupRingtoneView resolves them.
                if ( ringtone.equals("")) {
                    if( !application.getNotificationSound().equals("")) {
                        ringtone = application.getNotificationSound();
                    } else {
                        ringtone = application.getDefaultNotificationSound();
                    }
                } else  if ( ringtone.toLowerCase().equals("default")) {
                    ringtone = application.getDefaultNotificationSound();
                }

                ContentValues chatroomValues = new ContentValues();
                // Live-chat parents save the tone on the business-account row matched by the
                // application's business id; others save it on this user's chatroom row.
                if ( this.parent.equals(LIVECHAT_PARENT)) {
                    chatroomValues.put("custom_ringtone", ringtone);
                    businessAccountDBHelper.updateExistingBusinessAccount(chatroomValues, "business_jid = ?", new String[]{application.getBusinessID()});
                } else {
                    chatroomValues.put("chatroom_ringtone", ringtone);
                    chatroomDBHelper.updateExistingChatroom(chatroomValues, "chatroom_belong_id = ? AND chatroom_id = ?", new String[]{application.getUsername(), chatroomId});
                }

            } catch ( Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds and shows an alert for the given type; tagItem is used only by TAG_SELECTION. An
     * unknown type shows the invalid-request message.
     */
    public void displayDialog(String dialogType, final ArrayList <String> tagItem){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BusinessDetailActivity.this);
        // A one-element array so the anonymous listeners can write the chosen topic name that the
        // OK button reads later.
        final String[] checkValue = {""};
        switch (dialogType) {
            case CLEAR_CHAT:
                alertDialog.setMessage(R.string.business_detail_dialog_msg_clear_business_msg);
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                });
                alertDialog.setPositiveButton(R.string.all_dialog_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        clearChat = true;
                        // Resets this chatroom's summary columns (unread count, last message,
                        // sender and sent state) so the chat list shows it as empty and read.
                        String query1 = "UPDATE chatroom" +
                                " SET chatroom_unread = '0'" +
                                ", chatroom_last_msg = ''" +
                                ", chatroom_last_msg_sender_id = ''" +
                                ", chatroom_last_msg_sender_name = ''" +
                                ", chatroom_last_msg_timestamp = '0'" +
                                ", chatroom_department_name = ''" +
                                ", chatroom_read_status = 1" +
                                ", chatroom_last_msg_deleted = 0" +
                                ", chatroom_is_sent = 0" +
                                ", chatroom_is_delivered = 0" +
                                ", chatroom_is_pending = 0" +
                                " WHERE chatroom_belong_id = '" +application.getUsername()+
                                "'" + "AND chatroom_id = '" + chatroomId + "'";
                        DatabaseHelper.freeStyleQuery(query1);

                        // Deletes every stored message of this chatroom for the signed-in user.
                        String query2 = "DELETE FROM chat" +
                                " WHERE msg_chatroom_belong_id = '" + application.getUsername()+ "'" +
                                " AND msg_chatroom_id = '" +chatroomId+ "'";
                        DatabaseHelper.freeStyleQuery(query2);

                        // Tags of the business get the same reset as the chatroom summary.
                        String query3 = "UPDATE tag" +
                                " SET tag_unread = '0'" +
                                ", tag_last_msg = ''" +
                                ", tag_last_msg_sender_id = ''" +
                                ", tag_last_msg_sender_name = ''" +
                                ",tag_last_msg_timestamp = '0'" +
                                ", tag_read_status = 1" +
                                ", tag_shown = 1" +
                                " WHERE business_uuid = '" +uuid+"'";
                        DatabaseHelper.freeStyleQuery(query3);

                        // Broadcasts the cleared chatroom id so other open screens can drop their
                        // messages.
                        Intent i = new Intent();
                        i.setAction("clearChats");
                        i.putExtra("chatroomId", chatroomId);
                        localBroadcastManager.sendBroadcast(i);

                        clearBusinessChatRow.setVisibility(View.GONE);
                    }
                });
                break;
            case NO_CONNECTION:
                alertDialog.setTitle("");
                alertDialog.setMessage(R.string.all_dialog_message_network_connection_error);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            // Shown by loadFromBusiness when nothing could be loaded; OK leaves the screen,
            // because there is nothing to display.
            case EMPTY_RESULT:
                alertDialog.setMessage(R.string.business_detail_dialog_msg_retrieve_fail);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                break;
            // Asks for a mute length; OK stores it in the chatroom, the chatroom preference and on
            // the server.
            case MUTE_NOTIFICATION: {
                alertDialog.setTitle(R.string.all_dialog_title_mute_notification_for);
                alertDialog.setCancelable(false);
                LayoutInflater inflater = LayoutInflater.from(application.getCurrentActivity());
                View view = inflater.inflate(R.layout.mute_notification_menu, null);
                alertDialog.setView(view);
                final RadioGroup muteMenuOption = view.findViewById(R.id.radioGroup1);
                AppCompatRadioButton eightHours = view.findViewById(R.id.radio0);
                // Eight hours is preselected, so the default branch is reached only if no option
                // is checked.
                eightHours.setChecked(true);
                AppCompatRadioButton oneWeek = view.findViewById(R.id.radio1);
                AppCompatRadioButton oneYear = view.findViewById(R.id.radio2);

                AppCompatCheckBox checkboxValue = view.findViewById(R.id.checkbox);

                // The expiry is the current time plus the chosen length, in milliseconds.
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        JsonObject jsonRequest = new JsonObject();
                        jsonRequest.addProperty("mobile", application.getUsername());
                        jsonRequest.addProperty("chat_room_id", uuid);
                        long timeStamp = System.currentTimeMillis();
                        switch (muteMenuOption.getCheckedRadioButtonId()){
                            case R.id.radio0:
                                // Eight hours adds 8 × 3,600,000 = 28,800,000 ms.
                                timeStamp = timeStamp + (8 * AlarmManager.INTERVAL_HOUR);
                                String date1 = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", timeStamp);
                                jsonRequest.addProperty("mute_validity", date1);
                                break;
                            case R.id.radio1:
                                // One week adds 7 × 86,400,000 = 604,800,000 ms.
                                timeStamp = timeStamp + (7 * AlarmManager.INTERVAL_DAY);
                                String date2 = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", timeStamp);
                                jsonRequest.addProperty("mute_validity", date2);
                                break;
                            case R.id.radio2:
                                // One year adds 365 × 86,400,000 = 31,536,000,000 ms; the value is
                                // held as a long.
                                timeStamp = timeStamp + (365 * AlarmManager.INTERVAL_DAY);
                                String date3 = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", timeStamp);
                                jsonRequest.addProperty("mute_validity", date3);
                                break;
                            default:
                                // With no option checked the expiry becomes 0 and no mute_validity
                                // key is sent.
                                timeStamp = 0;
                                break;
                        }

                        // The checkbox decides whether notifications are still shown while muted:
                        // 1 if checked, 0 if not.
                        if (checkboxValue.isChecked()) {

                            showNotification = 1;
                            jsonRequest.addProperty("show_notification", showNotification);
                        } else {

                            showNotification = 0;
                            jsonRequest.addProperty("show_notification", showNotification);
                        }

                        muteTime = timeStamp;
                        String query = "UPDATE chatroom SET chatroom_mute_validity = '" + timeStamp + "', chatroom_show_notification = '" + showNotification + "' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroomId + "'" ;
                        DatabaseHelper.freeStyleQuery(query);

                        ArrayList<ArrayList> preferenceResult = DatabaseHelper.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = '" + uuid + "' AND tag = ''");
                        if ( preferenceResult.isEmpty()) {
                            ChatroomPreference chatroomPreference = new ChatroomPreference();
                            // Removing "@" and the host from chatroomId gives back the bare
                            // business id used as the preference key.
                            chatroomPreference.setChat_room_id(chatroomId.replace("@" + BuildConfig.host, ""));
                            chatroomPreference.setShow_notification(showNotification);
                            chatroomPreference.setMute_validity(timeStamp);
                            DatabaseHelper.addChatroomPreference(chatroomPreference);
                        } else {
                            String query1 = "UPDATE chatroompreference SET mute_validity = '" + timeStamp + "', show_notification = '" + showNotification + "' WHERE chat_room_id = '" + chatroomId.replace("@" + BuildConfig.host, "") + "' AND tag = ''";
                            DatabaseHelper.freeStyleQuery(query1);
                        }

                        Gson gson = new Gson();
                        callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, gson.toJson(jsonRequest), null);
                    }
                });
                alertDialog.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        // Unchecking the switch fires its listener's unmute branch, so cancelling
                        // also writes the unmuted state and posts it to the server.
                        alertSwitch.setChecked(false);
                    }
                });
            }
            break;
            // Lists the given topic names as radio buttons; OK opens a chat for the checked topic.
            case TAG_SELECTION:
                alertDialog.setTitle(R.string.business_detail_dialog_title_choose_category);
                alertDialog.setCancelable(false);
                LayoutInflater inflater = LayoutInflater.from(application.getCurrentActivity());
                View view = inflater.inflate(R.layout.display_tag_selection, null);
                Log.i("tag", application.getCurrentActivity()+" find here");
                alertDialog.setView(view);
                RadioGroup radioGroup = view.findViewById(R.id.radioGroup1);
                ArrayList<String> createRadioButton = new ArrayList<>();
                // Copies the names into a second list and then adds one RadioButton per name, in
                // the same order.
                for(int radioSize=0;radioSize<tagItem.size();radioSize++) {
                    createRadioButton.add(tagItem.get(radioSize).toString());
                }
                for(int i=0; i<createRadioButton.size();i++) {
                    RadioButton tagRadioButton = new RadioButton(this);
                    tagRadioButton.setText(createRadioButton.get(i));
                    radioGroup.addView(tagRadioButton);
                }
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        int childCount = radioGroup.getChildCount();
                        for (int x = 0; x < childCount; x++) {
                            RadioButton btn = (RadioButton) radioGroup.getChildAt(x);
                            if (btn.getId() == i) {
                                Log.i(tag, "selected RadioButton->"+btn.getText().toString());
                                checkValue[0] = btn.getText().toString();

                            }
                        }
                    }
                });

                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();//Dismiss the dialog
                        Log.i(tag, "checkValue=>"+checkValue[0]);
                        // OK with no topic checked just closes the dialog.
                        if (checkValue[0] != null && !checkValue[0].equals("")) {
                            toChatActivity(checkValue[0]);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                alertDialog.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                });
                break;
            default:
                alertDialog.setMessage(R.string.all_dialog_invalid_request);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
        }

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Shows the overlay unless the activity is finishing or it is already up; a null message hides
     * the text line.
     */
    public void displayLoadingDialog( String message ) {
        try {
            if (!isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
                Log.i(tag, "Display Loading...");
                if ( message != null ) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText( message );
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

    /**
     * Closes the overlay only when it is showing and the activity is not finishing; any exception
     * is printed, not thrown.
     */
    public void dismissLoadingDialog(){
        try {
            if ( !isFinishing() && loadingDialog != null && loadingDialog.isShowing() ) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one request on the thread pool; its three listeners pick their handling by testing
     * which path the URL contains, so a URL must match only one path. The bundle argument is not
     * read.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String inputData, Bundle bundle) {
        Log.i(tag, "callWebservice() at BusinessDetailActivity");
        CurlWebService curlWebService;
        curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(inputData);

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, callurl+" at BusinessDetailActivity (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl+" at BusinessDetailActivity (Code) => " + curlResponse.getCode());
                Log.i(tag, callurl+" at BusinessDetailActivity (Message) => " + curlResponse.getMessage());
                Log.i(tag, callurl+" at BusinessDetailActivity (Data) => " + curlResponse.getData());

                Map<String, Object> returnMap = curlResponse.getData();
                // "/xun/business/unfollow" does not contain "/xun/business/follow", so each of the
                // two requests reaches only its own branch.
                if (callurl.contains("/xun/business/follow")) {
                    followed = true;
                    Map<String, Object> xun_business_follow = (Map<String,Object>)returnMap.get("xun_business_follow");
                    Map<String, Object> xun_business = (Map<String,Object>)returnMap.get("xun_business");
                    // As with the profile below, the update downloads the picture off the main thread.
                    new Thread(() -> {
                        updateFollowStatus( xun_business_follow, xun_business );
                        runOnUiThread(() -> { dismissLoadingDialog(); isProcessing = false; });
                    }).start();
                    return;
                }

                // A successful unfollow marks the business as not followed and blocked locally,
                // marks its chatroom, tags and messages read, and turns the button back into
                // "Follow".
                if (callurl.contains("/xun/business/unfollow")) {
                    followed = false;
                    businessDBHelper.updateBusinessTableQuery("business_block = 1, business_followed = 0", "business_uuid = '" + uuid + "' AND business_user_belong_id = '"+application.getUsername()+"'");

                    String query1 = "UPDATE chatroom SET chatroom_unread = 0, chatroom_read_status" +
                            " = 1 WHERE chatroom_id ='" + chatroomId + "'";
                    DatabaseHelper.freeStyleQuery(query1);

                    String query2 = "UPDATE tag SET tag_unread" +
                            " = 0, tag_read_status = 1 WHERE "
                            + "business_uuid = '" +uuid+"'";
                    DatabaseHelper.freeStyleQuery(query2);

                    String query3 = "UPDATE chat SET msg_unread = 0 WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = '" + chatroomId + "'";
                    DatabaseHelper.freeStyleQuery(query3);

                    businessFollowBtn.setBackgroundResource(R.drawable.selector_green_rounded_corner_btn);
                    businessFollowBtn.setPadding((int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()));
                    businessFollowBtn.setText(R.string.business_detail_btn_follow);
                }

                if (callurl.contains("/xun/business/profile/get")) {
                    Map<String, Object> xun_business = (Map<String,Object>)returnMap.get("xun_business");
                    // The update downloads the business's picture, so it runs off the main thread
                    // and the loading ends when it is done.
                    new Thread(() -> {
                        updateLastestStatus( xun_business );
                        runOnUiThread(() -> { dismissLoadingDialog(); isProcessing = false; });
                    }).start();
                    return;
                }
                // Each topic in "result" is stored locally with its name, description and
                // priority, then the names are offered in the topic dialog.
                if (callurl.contains("/xun/app/business/tag/list")) {
                    Log.i(tag, "getData=>"+curlResponse.getData());
                    if(returnMap.get("result") != null) {
                        Log.i(tag, "dataGet"+returnMap.get("result"));
                        ArrayList<String> tagNames = new ArrayList<>();
                        ArrayList<String> tagDescriptions = new ArrayList<>();
                        ArrayList<String> listsGet = new ArrayList<>();
                        ArrayList<String> listsGets = new ArrayList<>();
                        ArrayList<String> listsGets2 = new ArrayList<>();
                        ArrayList<JSONObject> tagItemList = (ArrayList<JSONObject>) returnMap.get("result");
                        for(int i=0;i<tagItemList.size();i++) {
                            JSONObject checkTag = tagItemList.get(i);
                            String tagName = "";
                            // Missing keys leave the name or description empty and the priority 0;
                            // JSON read errors are printed and the loop goes on.
                            if (checkTag.has("tag")) {
                                try {
                                    tagNames.add(checkTag.getString("tag"));
                                    tagName= checkTag.getString("tag");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            String tagDescription = "";
                            if (checkTag.has("tag_description")) {
                                try {
                                    tagDescriptions.add(checkTag.getString("tag_description"));
                                    tagDescription = checkTag.getString("tag_description");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (checkTag.has("working_hour_to")) {
                                try {
                                    String workingHourTo =checkTag.getString("working_hour_to");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (checkTag.has("working_hour_from")) {
                                try {
                                    String workingHourFrom = checkTag.getString("working_hour_from");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            int tagPriority = 0;
                            if (checkTag.has("priority")) {
                                try {
                                    tagPriority = checkTag.getInt("priority");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The business id is passed as the topic's business key and the user's
                            // name as its stream id, which selectDBFromLiveChatTopic later reads
                            // back by business id.
                            liveChatTopicFromDB(uuid, 1, application.getUsername(), tagDescription, tagName, tagPriority);
                        }
                        Log.i(tag, "dataGet =>"+tagNames);
                        Log.i(tag, "dataGet =>"+tagDescriptions);
                        displayDialog(TAG_SELECTION, tagNames);
                    }
                }

                // Shared ending for every reply that did not return early above.
                dismissLoadingDialog();
                isProcessing = false;
            }
        });

        // Without a connection the tag list falls back to the topics stored by an earlier
        // successful request.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                isProcessing = false;
                dismissLoadingDialog();
                if (callurl.contains("/xun/app/business/tag/list")) {
                    selectDBFromLiveChatTopic(uuid);
                }
            }
        });

        // On a server error the follow branch still runs updateFollowStatus on whatever data came
        // back, and the unfollow branch applies the same local changes as a successful unfollow.
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Map<String, Object> returnMap = curlResponse.getData();
                if (callurl.contains("/xun/business/follow")) {
                    followed = true;
                    blocked = false;
                    Map<String, Object> xun_business_follow = (Map<String,Object>)returnMap.get("xun_business_follow");
                    Map<String, Object> xun_business = (Map<String,Object>)returnMap.get("xun_business");
                    updateFollowStatus( xun_business_follow, xun_business );
                }

                if (callurl.contains("/xun/business/unfollow")) {
                    followed = false;
                    blocked = true;
                    String query1 = "UPDATE business SET business_block = 1, business_followed = 0 WHERE business_uuid = '" +uuid + "'";
                    DatabaseHelper.freeStyleQuery(query1);

                    String query2 = "UPDATE chatroom SET chatroom_unread = 0, chatroom_read_status" +
                            " = 1 WHERE chatroom_id ='" + chatroomId + "'";
                    DatabaseHelper.freeStyleQuery(query2);

                    String query3 = "UPDATE tag SET tag_unread" +
                            " = 0, tag_read_status = 1 WHERE "
                            + "business_uuid = '" +uuid+"'";
                    DatabaseHelper.freeStyleQuery(query3);

                    String query4 = "UPDATE chat SET msg_unread = 0 WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = '" + chatroomId + "'";
                    DatabaseHelper.freeStyleQuery(query4);

                    businessFollowBtn.setBackgroundResource(R.drawable.selector_green_rounded_corner_btn);
                    businessFollowBtn.setPadding((int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()));
                    businessFollowBtn.setText(R.string.business_detail_btn_follow);
                }

                isProcessing = false;
                dismissLoadingDialog();
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Merges the server profile into a Business and saves it, then copies the name into the
     * chatroom, business and business-account tables and refreshes the views. For each field a
     * missing key keeps the value already held in the matching field.
     */
    public void updateLastestStatus(Map<String, Object> business) {
        Log.i(tag, "updateLastestStatus()");
        Business business_update = new Business();
        // If a stored row exists its id is set, so addBusiness gets the existing row id rather
        // than none.
        ArrayList<ArrayList> businessDB = DatabaseHelper.freeStyleSelect("SELECT id FROM business WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + uuid + "'");
        if ( businessDB.isEmpty() == false ) {
            business_update.setRowID(Long.valueOf(businessDB.get(0).get(0).toString()));
        }
        business_update.setUserUuid(userUuid);
        business_update.setUserBelongID(application.getUsername());

        if (business.get("uuid") != null) {
            business_update.setUuid(business.get("uuid").toString());
        } else {
            business_update.setUuid(uuid);
        }
        business_update.setUserBelongID(application.getUsername());

        // The profile reply names the e-mail key "business_email_address", while
        // updateFollowStatus reads "business_email".
        if (business.get("business_email_address") != null) {
            email = business.get("business_email_address").toString();
            business_update.setEmail(business.get("business_email_address").toString());
        } else {
            business_update.setEmail(email);
        }

        if (business.get("business_name") != null) {
            name = business.get("business_name").toString();
            business_update.setName(business.get("business_name").toString());
        } else {
            business_update.setName(name);
        }

        if (business.get("business_website") != null) {
            website = business.get("business_website").toString();
            business_update.setWebsite(business.get("business_website").toString());
        } else {
            business_update.setWebsite(website);
        }

        if (business.get("business_phone_number") != null) {
            business_update.setPhoneNumber(business.get("business_phone_number").toString());
        }

        if (business.get("contactUsUrl") != null) {
            business_update.setContactUsUrl(business.get("contactUsUrl").toString());
        }

        try {
            if (business.get("business_profile_picture_url") != null) {
                // An empty string, "undefined" or a single space counts as no picture.
                if ( business.get("business_profile_picture_url").toString().equals("") || business.get("business_profile_picture_url").toString().equals("undefined") || business.get("business_profile_picture_url").toString().equals(" ")) {
                    business_update.setImage(null);
                    image = null;
                } else {
                    String url = business.get("business_profile_picture_url").toString();
                    // Only URLs containing ".jpg" or ".png" are downloaded; others clear the
                    // picture.
                    if ( url.contains(".jpg") || url.contains(".png")) {
                        byte[] temp = General.fromUrlToByteArray(new URL(url));
                        // The bytes are kept only if they decode to a Bitmap, so a failed download
                        // or non-image data clears the picture.
                        Bitmap bitmap = temp != null ? BitmapFactory.decodeByteArray(temp, 0, temp.length) : null;
                        if ( bitmap != null ) {
                            business_update.setImage(temp);
                            image = temp;
                        } else {
                            business_update.setImage(null);
                            image = null;
                        }
                    } else {
                        business_update.setImage(null);
                        image = null;
                    }
                }
            } else {
                business_update.setImage(null);
                image = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            business_update.setImage(null);
            image = null;
        }

        if (business.get("business_address1") != null) {
            address1 = business.get("business_address1").toString();
            business_update.setAddress1(business.get("business_address1").toString());
        } else {
            business_update.setAddress1(address1);
        }

        if (business.get("business_address2") != null) {
            address2 = business.get("business_address2").toString();
            business_update.setAddress2(business.get("business_address2").toString());
        } else {
            business_update.setAddress2(address2);
        }

        if (business.get("business_city") != null) {
            city = business.get("business_city").toString();
            business_update.setCity(business.get("business_city").toString());
        } else {
            business_update.setCity(city);
        }

        if (business.get("business_state") != null) {
            state = business.get("business_state").toString();
            business_update.setState(business.get("business_state").toString());
        } else {
            business_update.setState(state);
        }

        if (business.get("business_postal") != null) {
            postal = business.get("business_postal").toString();
            business_update.setPostal(business.get("business_postal").toString());
        } else {
            business_update.setPostal(postal);
        }

        if (business.get("business_country") != null) {
            country = business.get("business_country").toString();
            business_update.setCountry(business.get("business_country").toString());
        } else {
            business_update.setCountry(country);
        }

        if (business.get("business_info") != null) {
            info = business.get("business_info").toString();
            business_update.setInfo(business.get("business_info").toString());
        } else {
            business_update.setInfo(info);
        }

        // Only the string "1" counts as verified; any other value that is present clears the flag.
        if (business.get("business_verified") != null) {
            if (business.get("business_verified").toString().equals("1")){
                verified = true;
                business_update.setVerified(true);
            } else {
                verified = false;
                business_update.setVerified(false);
            }
        } else {
            business_update.setVerified(verified);
        }

        if (business.get("business_status") != null) {
            // A status that is not a whole number makes Integer.valueOf throw, and that exception
            // is not caught here.
            status = Integer.valueOf(business.get("business_status").toString());
            business_update.setStatus(Integer.valueOf(business.get("business_status").toString()));
        } else {
            business_update.setStatus(status);
        }

        if (business.get("business_company_size") != null) {
            companySize = business.get("business_company_size").toString();
            business_update.setCompanySize(business.get("business_company_size").toString());
        } else {
            business_update.setCompanySize(companySize);
        }

        if (business.get("business_created_date") != null) {
            String business_created_date = business.get("business_created_date").toString();
            // Dates are parsed as UTC in the form yyyy-MM-dd'T'HH:mm:ss'Z'; a date that fails to
            // parse is printed and no date is set on the update.
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                createdDate = input.parse(business_created_date);
                business_update.setCreatedDate(createdDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            business_update.setCreatedDate(createdDate);
        }

        // Follow and block flags come from the fields, which the follow and unfollow handlers keep
        // current.
        business_update.setFollowed(followed);
        business_update.setBlock(blocked);
        db.addBusiness(business_update);

        String businessJid = business_update.getUuid();
        // Takes the part before "@", e.g. "abc@host" becomes "abc"; an id without "@" is used
        // whole.
        String number = businessJid.split("\\@")[0];
        // Quotes in the name are doubled so they stay inside the SQL string literal
        String escapedName = business_update.getName().replace("'", "''");
        String query1 ="UPDATE chatroom SET chatroom_name = '"+escapedName+"' WHERE chatroom_belong_id = '"+ application.getUsername()+"' AND chatroom_business_uuid = '"+number+"'";
        DatabaseHelper.freeStyleQuery(query1);

        String query2 ="UPDATE business SET business_name = '"+escapedName+"' WHERE business_user_belong_id = '"+ application.getUsername()+"' AND business_uuid = '"+number+"'";
        DatabaseHelper.freeStyleQuery(query2);

        String query3 = "UPDATE businessaccount SET business_name ='"+escapedName+"'"+" WHERE business_jid ='"+number+"@"+BuildConfig.host+"'";
        DatabaseHelper.freeStyleSelect(query3);

        System.out.println("Check db update==>"+query1);
        System.out.println("Check db update==>"+query2);

        // The views are set on the main thread, as the caller runs this off it.
        runOnUiThread(() -> {
            Picasso.with(getApplicationContext()).cancelRequest(businessPhoto);
            General.displayBusinessPicture(getApplicationContext(), application.getScreenDensity(), businessInitial, businessPhoto, image, name);
            businessName.setText(name);
            if ( verified ) {
                verifiedColumn.setVisibility(View.VISIBLE);
            } else {
                verifiedColumn.setVisibility(View.GONE);
            }
            if (country != null && !country.equals("")){
                businessCountry.setText(country);
            } else {
                businessCountry.setText("");
            }
            businessInfo.setText(info);
            businessWebsite.setText(website);
            businessEmail.setText(email);
        });
    }

    /**
     * Saves the business as followed and not blocked using the follow reply, stores the picture
     * file path on the chatroom and business rows, and switches the button to "Unfollow".
     */
    public void updateFollowStatus(Map<String, Object> xun_business_follow, Map<String, Object> business) {
        // The follow record's uuid becomes userUuid, which a later unfollow sends to the server.
        if (xun_business_follow.get("uuid") != null) {
            userUuid = xun_business_follow.get("uuid").toString();
        }
        Business business_update = new Business();
        // Reuses the stored row id when the business already exists for this user.
        ArrayList<ArrayList> businessDB = DatabaseHelper.freeStyleSelect("SELECT id FROM business WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + uuid + "'");
        if ( businessDB.isEmpty() == false ) {
            business_update.setRowID(Long.valueOf(businessDB.get(0).get(0).toString()));
        }
        if (xun_business_follow.get("uuid") != null) {
            business_update.setUserUuid(xun_business_follow.get("uuid").toString());
        } else {
            business_update.setUserUuid(userUuid);
        }
        business_update.setUuid(uuid);
        business_update.setUserBelongID(application.getUsername());

        if (business.get("business_email") != null) {
            email = business.get("business_email").toString();
            business_update.setEmail(business.get("business_email").toString());
        } else {
            business_update.setEmail(email);
        }

        if (business.get("business_name") != null) {
            name = business.get("business_name").toString();
            business_update.setName(business.get("business_name").toString());
        } else {
            business_update.setName(name);
        }

        if (business.get("business_website") != null) {
            website = business.get("business_website").toString();
            business_update.setWebsite(business.get("business_website").toString());
        } else {
            business_update.setWebsite(website);
        }

        if (business.get("business_address1") != null) {
            address1 = business.get("business_address1").toString();
            business_update.setAddress1(business.get("business_address1").toString());
        } else {
            business_update.setAddress1(address1);
        }

        if (business.get("business_address2") != null) {
            address2 = business.get("business_address2").toString();
            business_update.setAddress2(business.get("business_address2").toString());
        } else {
            business_update.setAddress2(address2);
        }

        if (business.get("business_city") != null) {
            city = business.get("business_city").toString();
            business_update.setCity(business.get("business_city").toString());
        } else {
            business_update.setCity(city);
        }

        if (business.get("business_state") != null) {
            state = business.get("business_state").toString();
            business_update.setState(business.get("business_state").toString());
        } else {
            business_update.setState(state);
        }

        if (business.get("business_postal") != null) {
            postal = business.get("business_postal").toString();
            business_update.setPostal(business.get("business_postal").toString());
        } else {
            business_update.setPostal(postal);
        }

        if (business.get("business_country") != null) {
            country = business.get("business_country").toString();
            business_update.setCountry(business.get("business_country").toString());
        } else {
            business_update.setCountry(country);
        }

        if (business.get("business_info") != null) {
            info = business.get("business_info").toString();
            business_update.setInfo(business.get("business_info").toString());
        } else {
            business_update.setInfo(info);
        }

        if (business.get("business_verified") != null) {
            if (business.get("business_verified").toString().equals("1")){
                verified = true;
                business_update.setVerified(true);
            } else {
                verified = false;
                business_update.setVerified(false);
            }
        } else {
            business_update.setVerified(verified);
        }

        if (business.get("business_status") != null) {
            status = Integer.valueOf(business.get("business_status").toString());
            business_update.setStatus(Integer.valueOf(business.get("business_status").toString()));
        } else {
            business_update.setStatus(status);
        }

        if (business.get("business_company_size") != null) {
            companySize = business.get("business_company_size").toString();
            business_update.setCompanySize(business.get("business_company_size").toString());
        } else {
            business_update.setCompanySize(companySize);
        }

        if (business.get("business_created_date") != null) {
            String business_created_date = business.get("business_created_date").toString();
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                createdDate = input.parse(business_created_date);
                business_update.setCreatedDate(createdDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            business_update.setCreatedDate(createdDate);
        }

        try {
            if (business.get("business_profile_picture_url") != null) {
                if ( business.get("business_profile_picture_url").toString().equals("") || business.get("business_profile_picture_url").toString().equals("undefined") || business.get("business_profile_picture_url").toString().equals(" ")) {
                    business_update.setImage(null);
                    image = null;
                } else {
                    String url = business.get("business_profile_picture_url").toString();
                    if ( url.contains(".jpg") || url.contains(".png")) {
                        byte[] temp = General.fromUrlToByteArray(new URL(url));
                        // Unlike updateLastestStatus, a download that returns null leaves both the
                        // update's picture and the image field as they were.
                        if ( temp != null ) {
                            business_update.setImage(temp);
                            image = temp;
                        }
                    } else {
                        business_update.setImage(null);
                        image = null;
                    }
                }
            } else {
                business_update.setImage(null);
                image = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            business_update.setImage(null);
            image = null;
        }

        // Written as followed and unblocked whatever the reply says, matching the follow request
        // just made.
        business_update.setFollowed(true);
        business_update.setBlock(false);
        db.addBusiness(business_update);

        // The picture is written to a file named by the business id, and its path is stored on the
        // chatroom and then on the business row.
        String queryChatroom = "UPDATE chatroom SET chatroom_image_path = '" + General.writeImageFile(getApplicationContext(), uuid, image) + "' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_business_uuid = '" + uuid +"'";
        DatabaseHelper.freeStyleQuery(queryChatroom);

        String queryBusiness = "UPDATE business SET business_image_path = '" + General.writeImageFile(getApplicationContext(), uuid, image) + "' WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + uuid +"'";
        DatabaseHelper.freeStyleQuery(queryBusiness);

        // The views are set on the main thread, as the completion listener runs this off it.
        runOnUiThread(() -> {
            General.displayBusinessPicture(getApplicationContext(), application.getScreenDensity(), businessInitial, businessPhoto, image, name);
            businessName.setText(name);
            if ( verified ) {
                verifiedColumn.setVisibility(View.VISIBLE);
            } else {
                verifiedColumn.setVisibility(View.GONE);
            }

            if (country != null && !country.equals("")){
                businessCountry.setText(country);
            } else {
                businessCountry.setText("");
            }

            businessInfo.setText(info);
            businessWebsite.setText(website);
            businessEmail.setText(email);

            businessFollowBtn.setBackgroundResource(R.drawable.selector_grey_rounded_corner_btn);
            businessFollowBtn.setPadding((int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()), (int)(10 * application.getScreenDensity()));
            businessFollowBtn.setText(R.string.business_detail_btn_unfollow);
        });
    }

    /**
     * On each resume, except for search results, it starts the avatar and profile requests, then
     * rebuilds the views if a business row was loaded.
     */
    @Override
    protected void onResume() {
        if ( !this.parent.equals("Search Business")) {
            // Blocks the follow button until the profile reply clears the flag.
            isProcessing = true;
            loadBusinessVCard();
            String encodedAddress = "";
            try {
                // If encoding fails the profile is requested with an empty id.
                encodedAddress = URLEncoder.encode(uuid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            callWebservice("/xun/business/profile/get?business_id=" + encodedAddress, CurlWebService.RequestMethod.GET, "", null);
        }
        super.onResume();
        // With no loaded business, views, listeners and follow state are left unset; the
        // empty-result dialog is the only way out.
        if ( this.selectedBusiness != null ) {
            this.initViews();
            this.loadFromMessage();
            // Live-chat parents get the staff view; all others get the follow controls.
            if ( parent.equals(BusinessDetailActivity.LIVECHAT_PARENT ) == false ) {
                setupFollowRelatedUI();
            } else {
                setupEmployeeView();
            }
            this.setupListeners();
        }
    }

    /**
     * Loads the business's XMPP vCard in the background to refresh the stored avatar, falling back
     * to the saved image file when the vCard cannot be loaded.
     */
    public void loadBusinessVCard() {
        if(parent.equals("Search Business")){
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                VCard vCard = null;
                try {
                    // Any XMPP or JID error leaves vCard null, which selects the saved-file
                    // fallback.
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                    EntityBareJid jid = JidCreate.entityBareFrom(chatroomId);
                    vCard = vCardManager.loadVCard(jid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if ( vCard != null ) {
                    image = vCard.getAvatar();
                    Log.i(tag, "name:" + image);
                    // An avatar is written to a file named by the part of chatroomId before "@",
                    // and that path is stored; a vCard with no avatar clears the stored path.
                    if ( image != null ) {
                        String fileName = chatroomId + ".png";
                        String[] separated = chatroomId.split("\\@");
                        String fileNameAcc = separated[0];
                        Log.i(tag, fileNameAcc);

                        String queryChatroom = "UPDATE chatroom SET chatroom_image_path = '" + General.writeImageFile(application.getApplicationContext(),fileNameAcc, image) + "' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroomId +"'";
                        DatabaseHelper.freeStyleQuery(queryChatroom);
                    } else {
                        String queryChatroom = "UPDATE chatroom SET chatroom_image_path = '' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroomId +"'";
                        DatabaseHelper.freeStyleQuery(queryChatroom);
                    }
                } else {
                    ArrayList<ArrayList> chatroomDB = DatabaseHelper.freeStyleSelect("SELECT chatroom_image_path FROM chatroom WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroomId +"'");
                    // The saved file is read only when the chatroom row exists and has a non-empty
                    // path.
                    if ( chatroomDB.isEmpty() == false && chatroomDB.get(0).get(0) != null && !chatroomDB.get(0).get(0).toString().equals("")){
                        image = General.readImageFile(chatroomDB.get(0).get(0).toString());
                    }
                }

                // The picture view is touched only on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(getApplicationContext()).cancelRequest(businessPhoto);
                        General.displayBusinessPicture(getApplicationContext(), application.getScreenDensity(), businessInitial, businessPhoto, image, name);
                    }
                });

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Opens the chat screen for this business under the chosen topic, with a random colour from
     * the default palette for the topic.
     */
    public void toChatActivity(final String text){
        Intent intent = new Intent(this,Chat2Activity.class);
        Bundle bundleTag = new Bundle();
        try {
            String[] colorArray = getResources().getStringArray(R.array.default_color);
            Random random = new Random();
            int randomItem = random.nextInt(colorArray.length);
            bundleTag.putString("tagDefaultColor", colorArray[randomItem]);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The topic id joins the chatroom id and the topic with "#$", e.g. "abc@" + host +
        // "#$Sales" for the topic "Sales".
        bundleTag.putString("tagId", uuid+"@" + BuildConfig.host + "#$" + text);
        bundleTag.putString("tagName", text);
        Log.i(tag, "checkBundle=>"+bundleTag);
        intent.putExtra("chatroomId", uuid+"@" + BuildConfig.host);
        intent.putExtra("chatroomType", "business");
        intent.putExtra("bundle", bundleTag);
        // CLEAR_TOP reuses an existing chat screen in the task and closes those above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Stores one topic, keeping at most one row per business and topic: an existing match is
     * deleted and a fresh row inserted with the current time.
     */
    public void liveChatTopicFromDB(String businessJid, int active, String streamBareJid, String topicDescription, String topic, int tagPriority) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> columnList = new ArrayList<String>() {
            {
                add("id");
                add("business_jid");
                add("topic");
                add("active");
                add("stream_bare_jid");
                add("topic_desc");
                add("created_timestamp");
                add("priority");
            }
        };

        long timeStamp = System.currentTimeMillis();
        // Both values go through sqlEscapeString, so quotes in a topic name stay inside the SQL
        // literals.
        String whereClause = "business_jid = " + DatabaseUtils.sqlEscapeString(businessJid) + " AND topic = " + DatabaseUtils.sqlEscapeString(topic);
        LiveChatTopic liveChatTopic = new LiveChatTopic();
        ArrayList<LiveChatTopic> existingTopic = liveChatTopicDBHelper.selectLiveChatTopic(columnList,whereClause,null,null,null,null);
        if ( existingTopic.isEmpty() == true ) {
            liveChatTopic.setBusinessJid(businessJid);
            liveChatTopic.setActive(active);
            liveChatTopic.setTimeStamp(timeStamp);
            liveChatTopic.setStreamBareJid(streamBareJid);
            liveChatTopic.setTopicDesc(topicDescription);
            liveChatTopic.setTopic(topic);
            liveChatTopic.setPriority(tagPriority);
            liveChatTopicDBHelper.insertNewTopic(liveChatTopic);
        } else {
            liveChatTopicDBHelper.deleteExistingLiveChatTopic(whereClause, null);
            liveChatTopic.setBusinessJid(businessJid);
            liveChatTopic.setActive(active);
            liveChatTopic.setTimeStamp(timeStamp);
            liveChatTopic.setStreamBareJid(streamBareJid);
            liveChatTopic.setTopicDesc(topicDescription);
            liveChatTopic.setTopic(topic);
            liveChatTopic.setPriority(tagPriority);
            liveChatTopicDBHelper.insertNewTopic(liveChatTopic);
        }
    }

    /**
     * Offers the stored topics of a business in the topic dialog; nothing is shown when there are
     * none.
     */
    public void selectDBFromLiveChatTopic(String businessJid) {
        ArrayList<String> listsGet = new ArrayList<>();
        ArrayList<String> columnList = new ArrayList<String>() {
            {
                add("id");
                add("business_jid");
                add("topic");
                add("active");
                add("stream_bare_jid");
                add("topic_desc");
                add("created_timestamp");
            }
        };

        long timeStamp = System.currentTimeMillis();
        String whereClause = "business_jid = " + DatabaseUtils.sqlEscapeString(businessJid);

        LiveChatTopic liveChatTopic = new LiveChatTopic();
        ArrayList<String> list = new ArrayList<String>();
        // Topics come back in the helper's order and are listed by name only.
        ArrayList<LiveChatTopic> existingTopic = liveChatTopicDBHelper.selectLiveChatTopic(columnList,whereClause,null,null,null,null);
        if ( existingTopic.isEmpty() == false ) {
            for (int i = 0; i < existingTopic.size(); i++) {
                list.add(existingTopic.get(i).getTopic());
            }
            displayDialog(TAG_SELECTION, list);
        }


    }
}
