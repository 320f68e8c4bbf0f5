package net.meltetro.activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.model.DownloadFile;
import net.meltetro.model.MediaFile;
import net.meltetro.util.ContactObserver;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;

public class MainActivity extends AppCompatActivity
        implements
        View.OnClickListener {

    private String tag = this.getClass().getSimpleName();
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private XunApplication application;
    public Toolbar toolbar;
    public Toolbar subToolbar;
    public Toolbar chatrommListToolbar;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private LinearLayout receiverChatroomInfo;
    private ImageButton moreOption;
    public EmojiTextView businessDepartmentName;
    public ImageView businessIcon;
    private EmojiTextView receiverName;
    public ContactObserver contentObserver;
    private RelativeLayout receiverPhotoColumn;
    public LinearLayout businessInfoRow;
    private TextView receiverInitial;
    private ImageView receiverPhoto;
    private TextView subSelCount;
    private TextView chatroomListSelCount;

    public DrawerLayout drawer;
    private RelativeLayout leftDrawer;
    private TextView userInitial;
    private ImageView userPhoto;
    private TextView userName;
    private TextView userInfo;
    private TextView changePhoto;
    private RelativeLayout networkErrorMessageLayout;

    private TextView loadingText;
    private Dialog loadingDialog;

    public static ExceptionReporter reporter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        doBindService();
        Log.i(tag, "on2aaaaa");

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        contentObserver = new ContactObserver(getApplicationContext(), application);
        contentObserver.fetchContactList("Refresh Contact List");

        // Receiver for the broadcasts registered below
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatch on the broadcast action
                switch (intent.getAction()) {
                    case "authenticated":
                        loadVcardToSetup();
                        sendonline();
                        application.setActionBarConnectivityStatus(getString(R.string.main_action_bar_title_chats));
                        break;
                    case "reconnecting":
                        application.setActionBarConnectivityStatus(getString(R.string.main_action_bar_title_connecting));
                        businessInfoRow.setVisibility(View.GONE);
                        Log.i(tag, "running 22");
                        break;
                    case "connectionClosed":
                        application.setActionBarConnectivityStatus(getString(R.string.main_action_bar_title_connecting));
                        businessInfoRow.setVisibility(View.GONE);
                        Log.i(tag, "running 23");
                        break;
                    case "isLogin":
                        isAlreadyLogin();
                        break;
                    case "getSentStatus":
                        ChatInboxFragment chatInboxFragmentTemp = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                        ChatroomListFragment chatroomListFragmentTemp = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatInboxFragmentTemp != null) {
                            chatInboxFragmentTemp.updateStatus(intent.getStringExtra("msgID"));
                        }
                        if (chatroomListFragmentTemp != null) {
                            chatroomListFragmentTemp.updateSentStatus(intent.getStringExtra("msgContent"), intent.getLongExtra("msgTimeStamp", 0));
                        }
                        break;
                    case "refreshChats":
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            chatroomListFragment.loadChatroomList();
                        }
                        break;
                    case "getIQ":
                        String chatroomID = intent.getStringExtra("chatroomID");
                        if (chatroomID != null) {
                            afterUpdateChatroomImage(chatroomID);
                        }
                        break;
                    case "getOnlineStatus":
                        setOnlineStatus(intent.getStringExtra("from"));
                        break;
                    case "getOfflineStatus":
                        setOfflineStatus(intent.getStringExtra("from"));
                        break;
                    case "afterInsertChat":
                        afterInsertChat(intent.getStringExtra("chatroomID"), intent.getIntExtra("messageID", -1));
                        break;
                    case "setChatInboxMessageId":
                        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                        if (chatInboxFragment != null) {
                            chatInboxFragment.setMessageId(Integer.parseInt(intent.getStringExtra("messageID")), intent.getStringExtra("stanzaID"));
                        }
                        break;
                    case "updateChatroomListSentStatus":
                        ChatroomListFragment chatroomListFragment2 = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatroomListFragment2 != null) {
                            chatroomListFragment2.setChatroomListSentStatus(intent.getStringExtra("chatroomID"));
                        }
                        break;
                    case "updateTypingStatus":
                        updateTypingStatus(intent.getStringExtra("fromReceiver"));
                        break;
                    case "updateStopTyping":
                        updateStopTyping(intent.getStringExtra("fromReceiver"), intent.getStringExtra("fromWithOnline"));
                        break;
                    case "updateDeletedMessageFromXMPPRequest":
                        Log.i(tag, "updateDeletedMessageFromXMPPRequest called from MainActivity");
                        updateDeletedMessageFromMultipleRequests(intent.getStringExtra("chatroomIdFromStanza"), intent.getStringExtra("messageIdToDelete"), intent.getBundleExtra("bundle"));
                        break;
                    case "afterInsertChat2":
                        Log.i(tag, "hello=>3");
                        afterInsertChat(intent.getStringExtra("chatroomType"), intent.getStringExtra("chatroomID"), intent.getStringExtra("businessUuid"), intent.getStringExtra("tagID"), intent.getStringExtra("message"), intent.getStringExtra("messageSenderId"), intent.getStringExtra("messageDepartmentName"), intent.getLongExtra("messageTimestamp", 0), intent.getStringExtra("messageContentType"));
                        break;
                    case "announcementBroadcast":
                        ChatroomListFragment chatroomListFragmentTemp2 = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatroomListFragmentTemp2 != null) {
                            chatroomListFragmentTemp2.loadChatroomList();
                        }
                        break;
                    case "updateGroupTypingStatus":
                        if (intent.getStringExtra("groupJid") != null && intent.getStringExtra("memberPhoneNo") != null) {// from group typing status
                            updateGroupTypingStatus(intent.getStringExtra("groupJid"), intent.getStringExtra("memberPhoneNo"));
                        }
                        break;
                    case "updateGroupStopTypingStatus":
                        if (intent.getStringExtra("groupJid") != null && intent.getStringExtra("memberPhoneNo") != null) {// from group stop typing status
                            updateGroupStopTypingStatus(intent.getStringExtra("groupJid"), intent.getStringExtra("memberPhoneNo"));
                        }
                        break;
                    case "addMedia":
                        // Escape quotes so the message id cannot break out of the SQL literal
                        if (DatabaseHelper.dbCountRecords("mediafile", "msg_id = '" + String.valueOf(intent.getStringExtra("msgID")).replace("'", "''") + "'") < 1) {
                            MediaFile mf = new MediaFile();
                            mf.setMsgID(intent.getStringExtra("msgID"));
                            mf.setMsgChatroomID(intent.getStringExtra("chatroomId"));
                            mf.setFileS3GetPath(intent.getStringExtra("url"));
                            mf.setFileExt(intent.getStringExtra("extension"));
                            db.addMediaFile(mf);
                        }
                        Log.i(tag, "checkDownload=>" + intent.getStringExtra("msgID") + intent.getStringExtra("chatroomId") + intent.getStringExtra("type") + intent.getStringExtra("url"));
                        DownloadFile downloadFile = new DownloadFile(MainActivity.this);
                        downloadFile.setMsgID(intent.getStringExtra("msgID"));
                        downloadFile.setChatroomId(intent.getStringExtra("chatroomId"));
                        downloadFile.setType(intent.getStringExtra("type"));
                        downloadFile.setAesKey(intent.getStringExtra("aesKey"));
                        downloadFile.execute(intent.getStringExtra("url"));
                        Log.i(tag, "document 9");
                        Log.i(tag, "ya running download");
                        break;
                    case "replaceDecryptedMessage":
                        Log.i(tag, "replaceDecryptedMessage");
                        String chatroomIDToBeReplaced = intent.getStringExtra("chatroomID");
                        Bundle bundle = intent.getBundleExtra("bundle");
                        if (bundle != null) {
                            if (chatroomIDToBeReplaced != null) {
                                ChatroomListFragment chatroomListFragment3 = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                if (chatroomListFragment3 != null) {
                                    chatroomListFragment3.replaceDecryptedMessage(chatroomIDToBeReplaced, bundle);
                                }
                            }
                        }
                        break;
                }
            }
        };

        // Register to receive messages.
        IntentFilter intentFilter;

        intentFilter = new IntentFilter("authenticated");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("refreshChats");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("reconnecting");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("connectionClosed");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("isLogin");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("getSentStatus");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("getIQ");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("getOnlineStatus");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("getOfflineStatus");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("afterInsertChat");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("afterInsertChat2");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("setChatInboxMessageId");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("updateChatroomListSentStatus");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("updateTypingStatus");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("updateStopTyping");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("updateDeletedMessageFromXMPPRequest");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("announcementBroadcast");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("addMedia");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("updateGroupTypingStatus");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("updateGroupStopTypingStatus");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        intentFilter = new IntentFilter("replaceDecryptedMessage");
        this.registerReceiver(broadcastReceiver, intentFilter);

        // App launch - flag all chats with msg_app_launched = 1
        DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_app_launched = 1");

        if (MyXMPP.connection == null) {
            Log.i(tag, "My XMPP Connection is Null");
            application.updateFCMAccessToken();
            application.getUserChatroomPreference("MainActivity");
        }

        if (application.getUsername().equals("") || application.getPassword().equals("")) {
            // Check shared preferences to determine whether the user login to the app or not
            // If the username & password details are retrieved, restore the details from SharedPreferences
            // to make the app act as already login to the app
            // Otherwise, switch to Login Page by calling goToLogin()
            SharedPreferences sharedPref = this.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);

            if (!sharedPref.getString("username", "").equals("") && !sharedPref.getString("password", "").equals("")) {
                application.loadUserDataFromLocal();
            } else {

                // Since the user did not login to the app, reset user details
                application.setUsername("");
                application.setPassword("");
                application.setCountryCode("");
                application.setCountryPhoneCode("");
                application.setMobileNumber("");
                application.setDisplayName("");
                application.setDisplayPicture(null);
                application.setIsRegistered(false);
                application.setIsProfileSet(false);
                application.setPublicKey("");
                application.setPrivateKey("");

                goToLogin();
            }
        }

        application.uploadRSAPublicKeyToServer();

        reporter = ExceptionReporter.register(this, this.application.getUsername(), application.isSendCrashReportOnOff());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        try {
            Log.i(tag, "Cancel All Notification 3");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            application.notificationCollection.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);

        drawer = (DrawerLayout) findViewById(R.id.drawer);

        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Leave search mode of the chatroom list when the drawer opens
                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                if (chatroomListFragment != null) {
                    if (chatroomListFragment.isSearching) {
                        chatroomListFragment.isSearching = false;
                        chatroomListFragment.searchText = "";
                        chatroomListFragment.searchView.onActionViewCollapsed();
                        chatroomListFragment.filter(chatroomListFragment.searchText);
                    }
                }
                leftDrawer.bringToFront();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        subToolbar = (Toolbar) findViewById(R.id.toolbar_sub);
        chatrommListToolbar = (Toolbar) findViewById(R.id.toolbar_chatroomlist);

        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);

        receiverChatroomInfo = (LinearLayout) findViewById(R.id.receiverChatroomInfo);
        moreOption = (ImageButton) findViewById(R.id.moreOption);
        receiverName = (EmojiTextView) findViewById(R.id.receiverName);
        subSelCount = (TextView) findViewById(R.id.sel_count);
        chatroomListSelCount = (TextView) findViewById(R.id.count_chatroomlist);

        findViewById(R.id.back_sub).setOnClickListener(this);
        findViewById(R.id.reply_sub).setOnClickListener(this);
        findViewById(R.id.rate_sub).setOnClickListener(this);
        findViewById(R.id.delete_sub).setOnClickListener(this);
        findViewById(R.id.copy_sub).setOnClickListener(this);
        findViewById(R.id.forward_sub).setOnClickListener(this);

        findViewById(R.id.back_chatroomlist).setOnClickListener(this);
        findViewById(R.id.pin_chatroomlist).setOnClickListener(this);
        findViewById(R.id.unpin_chatroomlist).setOnClickListener(this);
        findViewById(R.id.delete_chatroomlist).setOnClickListener(this);
        findViewById(R.id.mute_chatroomlist).setOnClickListener(this);
        findViewById(R.id.unmute_chatroomlist).setOnClickListener(this);
        findViewById(R.id.archive_chatroomlist).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        findViewById(R.id.info_sub).setOnClickListener(this);
        findViewById(R.id.archive_chatroomlist).setVisibility(View.GONE);

        businessInfoRow = (LinearLayout) findViewById(R.id.businessInfoRow);
        businessDepartmentName = (EmojiTextView) findViewById(R.id.businessDepartmentName);
        businessIcon = (ImageView) findViewById(R.id.businessIcon);

        receiverPhotoColumn = (RelativeLayout) findViewById(R.id.receiverPhotoColumn);

        receiverInitial = (TextView) findViewById(R.id.receiverInitial);
        receiverPhoto = (ImageView) findViewById(R.id.receiverPhoto);

        userInitial = (TextView) findViewById(R.id.userInitial);
        userPhoto = (ImageView) findViewById(R.id.userPhoto);
        userName = (TextView) findViewById(R.id.userName);
        userInfo = (TextView) findViewById(R.id.userInfo);
        changePhoto = (TextView) findViewById(R.id.changeUserPhoto);
        networkErrorMessageLayout = (RelativeLayout) findViewById(R.id.networkErrorMessageLayout);
        networkErrorMessageLayout.setVisibility(View.GONE);
        TextView networkErrorMessageText = (TextView) findViewById(R.id.networkErrorMessageText);
        LinearLayout networkErrorMessageIcon = (LinearLayout) findViewById(R.id.networkErrorMessageIcon);
        networkErrorMessageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNetworkErrorMessage();
            }
        });

        setupLeftDrawer();

        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        loadingText = (TextView) linearLayout.findViewById(R.id.loadingText);

        loadingDialog.setContentView(linearLayout);

        if (getIntent().getExtras() != null) {
            try {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    Log.i(tag, String.format("%s %s (%s)", key,
                            value.toString(), value.getClass().getName()));
                }

                if (getIntent().getExtras().getString("other_data") != null) {
                    Log.i(tag, "@@@Other data = " + getIntent().getExtras().getString("other_data"));
                } else {
                    Log.i(tag, "@@@Other data = ");
                }

                navigateThroughIntent(getIntent());
            } catch (Exception e) {
                e.printStackTrace();
                // Fall back to the chatroom list
                Bundle b = new Bundle();
                b.putString("parentFragment", "");
                b.putBoolean("isToNewPage", false);
                callFragment("Chatroom List", b);
            }
        } else {
            // Nothing to navigate to, show the chatroom list
            Bundle b = new Bundle();
            b.putString("parentFragment", "");
            b.putBoolean("isToNewPage", false);
            callFragment("Chatroom List", b);
        }
    }
}
