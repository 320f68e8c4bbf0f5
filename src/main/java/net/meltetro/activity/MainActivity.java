package net.meltetro.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vanniktech.emoji.EmojiTextView;
import de.quist.app.errorreporter.ExceptionReporter;
import java.util.HashMap;
import java.util.Map;
import net.meltetro.BuildConfig;
import net.meltetro.XunApplication;
import net.meltetro.service.LocalBinder;
import net.meltetro.service.MyService;
import net.meltetro.util.ContactObserver;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import net.meltetro.R;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.model.DownloadFile;
import net.meltetro.model.MediaFile;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import net.meltetro.fragment.AboutFragment;
import net.meltetro.fragment.AddContactFragment;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.EditNameFragment;
import net.meltetro.fragment.FollowingFragment;
import net.meltetro.fragment.ForwardBusinessDepartmentChatroomFragment;
import net.meltetro.fragment.ForwardChatroomFragment;
import net.meltetro.fragment.FragmentStorageUsageTag;
import net.meltetro.fragment.HelpsFragment;
import net.meltetro.fragment.LogFragment;
import net.meltetro.fragment.SearchBusinessFragment;
import net.meltetro.fragment.SettingsFragment;
import net.meltetro.fragment.StorageDetailFragment;
import net.meltetro.fragment.TnCFragment;
import net.meltetro.fragment.ViewProfileFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import net.meltetro.fragment.AccountFragment;
import net.meltetro.fragment.AddBlockContactFragment;
import net.meltetro.fragment.ArchiveChatroomListFragment;
import net.meltetro.fragment.BlockBusinessFragment;
import net.meltetro.fragment.BlockedFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatSettingFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.fragment.InviteFriendFragment;
import net.meltetro.fragment.MemoryUsageFragment;
import net.meltetro.fragment.MessageInfoFragment;
import net.meltetro.fragment.NetworkUsageFragment;
import net.meltetro.fragment.NotificationFragment;
import net.meltetro.fragment.StarredMessageFragment;
import net.meltetro.fragment.StorageUsageFragment;
import net.meltetro.fragment.TagInfoFragment;
import net.meltetro.fragment.UsageFragment;
import android.graphics.Color;
import android.os.AsyncTask;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import com.google.gson.JsonObject;
import net.meltetro.util.WebService;
import net.meltetro.model.Business;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import java.util.List;
import android.widget.Toast;
import com.google.gson.Gson;
import java.util.Arrays;
import me.leolin.shortcutbadger.ShortcutBadger;
import net.meltetro.model.BlockedUser;
import android.app.ActivityManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.google.gson.JsonArray;
import java.util.Date;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import net.meltetro.model.IQCustomVCard;
import net.meltetro.util.CustomStanza;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import android.content.ContentProviderOperation;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import java.util.Random;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityFullJid;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.widget.RadioGroup;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.util.DateTimeFormatting;
import android.app.Activity;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.Tag;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import android.util.Base64;
import fr.arnaudguyon.xmltojsonlib.XmlToJson;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import org.jivesoftware.smack.packet.ExtensionElement;
import android.widget.PopupMenu;
import android.os.Handler;


public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	public static final int CHAT_INBOX_REQUEST_CODE = 3;
	public static final int NEW_GROUP_REQUEST_CODE = 4;
	public static final int BUSINESS_DETAIL_REQUEST_CODE = 2;
	public static final int DELETE_ACCOUNT_REQUEST_CODE = 5;
	public static final int GROUP_INFO_REQUEST_CODE = 6;
	public static final int CONTACT_PROFILE_REQUEST_CODE = 1;
	private static final int CHATROOM_BUSINESS_REQUEST_CODE = 6;
	private static final int TAG_INFO_REQUEST_CODE = 5;
	public static final int CHANGE_NUMBER_REQUEST_CODE = 7;
	public static final int VERIFICATION_REQUEST_CODE = 8;
	public static final int START_CHAT_REQUEST_CODE = 9;
	public static final int INVITE_FRIEND_REQUEST_CODE = 10;
	public Toolbar toolbar;
	public Toolbar subToolbar;
	public Toolbar chatrommListToolbar;
	public ContactObserver contentObserver;
	public LinearLayout businessInfoRow;
	public DrawerLayout drawer;
	public EmojiTextView businessDepartmentName;
	public ImageView businessIcon;
	Context context;
	private TextView chatroomListSelCount, subSelCount;
	private String tag = getClass().getSimpleName();
	private DatabaseHelper db = DatabaseHelper.getInstance();
	private ImageView userPhoto, receiverPhoto;
	private MyService mService;
	private boolean mBounded;
	private TextView receiverInitial, userInitial, userName, loadingText, changePhoto, userInfo;
	private ImageButton moreOption, back;
	private LinearLayout  receiverChatroomInfo;
	private RelativeLayout receiverPhotoColumn, leftDrawer, networkErrorMessageLayout;
	private LocalBroadcastManager localBroadcastManager;
	private XunApplication application;
	private Dialog loadingDialog;
	public NetworkConnection networkConnection = NetworkConnection.getInstance();
	public static ExceptionReporter reporter;
	private boolean isSessionExpiredDialogShown = false;
	private boolean isDeepSleep = false;
	private boolean isScreenOn = true;
	private CountDownTimer sleepTimer;
	private EmojiTextView receiverName;
	private String currentViewFragment = "";
	private String lastMessageStanzaID = "";
	private ReceiptReceivedListener receiptReceivedListener;
	private Map<String, String> contactMapList = new HashMap<>();
	private boolean startAnotherActivity = false;
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Android needs this public no-argument constructor to create the activity itself.
	 */
	public MainActivity() {
	}

	/**
	 * Only stores the context. The activity is not started and no views are created.
	 */
	public MainActivity(Context context) {
		this.context = context;
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(tag, "@OnNewIntent");
		super.onNewIntent(intent);

		// Set here as well because everything below uses application, and onNewIntent can be the
		// first place this field is read.
		if(application == null){
			application = (XunApplication)getApplication();
		}

		// A missing XMPP connection is taken to mean the service must be bound again.
		if (MyXMPP.connection == null) {
			doBindService();

			// No XMPP connection: update FCM token again
			application.updateFCMAccessToken();
		}

		// Registered only once because each new intent would otherwise add another observer and
		// fire duplicate callbacks. The `true` argument also reports changes to any single contact
		// under the contacts URI.
		if (contentObserver == null) {
			contentObserver = new ContactObserver(getApplicationContext(), application);
			getApplicationContext ().getContentResolver().registerContentObserver (ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
		}

		// Any failure while clearing notifications is caught and logged, so routing by the
		// intent's extras still runs afterwards.
		try {
			Log.i(tag, "Cancel All Notification 4");
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

			// Cleared after cancelAll so the app's notification record matches the now-empty tray.
			application.notificationCollection.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Route to the screen requested by the intent's extras
		if (intent.getExtras() != null) {
			navigateThroughIntent(intent);
		} else {
			Log.i(tag, "@Intent extras is null...");
		}

	}

	private final ServiceConnection sConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only if the service returns a LocalBinder. This holds for a binder
			// from the same process.
			mService = (MyService) ((LocalBinder) service).getService();
			mBounded = true;
			Log.i(tag, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both fields are reset together, so callers can check mBounded before using mService.
			mService = null;
			mBounded = false;
			Log.i(tag, "onServiceDisconnected");
		}
	};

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
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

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

        drawer = findViewById(R.id.drawer);

        leftDrawer = findViewById(R.id.left_drawer);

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

        toolbar = findViewById(R.id.toolbar);
        subToolbar = findViewById(R.id.toolbar_sub);
        chatrommListToolbar = findViewById(R.id.toolbar_chatroomlist);

        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);

        receiverChatroomInfo = findViewById(R.id.receiverChatroomInfo);
        moreOption = findViewById(R.id.moreOption);
        back = findViewById(R.id.back);
        receiverName = findViewById(R.id.receiverName);
        subSelCount = findViewById(R.id.sel_count);
        chatroomListSelCount = findViewById(R.id.count_chatroomlist);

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

        businessInfoRow = findViewById(R.id.businessInfoRow);
        businessDepartmentName = findViewById(R.id.businessDepartmentName);
        businessIcon = findViewById(R.id.businessIcon);

        receiverPhotoColumn = findViewById(R.id.receiverPhotoColumn);

        receiverInitial = findViewById(R.id.receiverInitial);
        receiverPhoto = findViewById(R.id.receiverPhoto);

        userInitial = findViewById(R.id.userInitial);
        userPhoto = findViewById(R.id.userPhoto);
        userName = findViewById(R.id.userName);
        userInfo = findViewById(R.id.userInfo);
        changePhoto = findViewById(R.id.changeUserPhoto);
        networkErrorMessageLayout = findViewById(R.id.networkErrorMessageLayout);
        networkErrorMessageLayout.setVisibility(View.GONE);
        TextView networkErrorMessageText = findViewById(R.id.networkErrorMessageText);
        LinearLayout networkErrorMessageIcon = findViewById(R.id.networkErrorMessageIcon);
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
        loadingText = linearLayout.findViewById(R.id.loadingText);

        loadingDialog.setContentView(linearLayout);

        if (getIntent().getStringExtra("fragment") != null) {
            // Opened from another screen for one of its pages, e.g. "View Profile"
            callFragment(getIntent().getStringExtra("fragment"), getIntent().getBundleExtra("bundle"));
        } else if (getIntent().getExtras() != null) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(tag,"onCreateOptionsMenu()");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(tag,"onOptionsItemSelected()");

		int id = item.getItemId();

		if (id == R.id.newGroup) {
			toNewGroupActivity(null);
		}

		if (id == R.id.starredMessage) {
			toStarredMessageActivity(null);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		Log.i(tag,"onSupportNavigateUp()");
		String currentFragment = this.application.getCurrentViewFragment();
		// The back and up handling is keyed on the name from getCurrentViewFragment(), which must
		// match the tag each fragment was added under for findFragmentByTag to find it. That name
		// must not be null, or equals throws.
		if (currentFragment.equals("Chatroom List")) {
			drawer.openDrawer(leftDrawer);
		}
		else if (this.application.getCurrentViewFragment().equals("Chat Inbox")) {
			// This clears the keyboard, the emoji popup and the button status before calling
			// onBackPressed. With the status null, one press leaves the chat instead of only
			// closing an overlay. If the fragment is missing, up does nothing.
			ChatInboxFragment chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
			if(chatInboxFragment != null) {
				chatInboxFragment.closeKeyboard();
				chatInboxFragment.emojiButton.setBackgroundResource(R.drawable.emoji);
				chatInboxFragment.emojiPopup.dismiss();
				Log.i(tag,"change button status 1");
				chatInboxFragment.setButtonStatus(null);
				onBackPressed();
			}
		}
		else {
			onBackPressed();
		}

		// Up is always reported as handled, even when nothing was done.
		return true;
	}

	@Override
	public void onBackPressed() {
		Log.i(tag,"onBackPressed()");


		// Back undoes the innermost transient state first, such as search, selection or an
		// overlay, and pops the screen only when none is active.
		if (this.application.getCurrentViewFragment().equals("Chatroom List")) {
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			ChatroomListFragment chatroomListFragment = (ChatroomListFragment) supportFragmentManager.findFragmentByTag("Chatroom List");

			if (chatroomListFragment != null) {
				if (chatroomListFragment.isSearching) {
					chatroomListFragment.isSearching = false;
					chatroomListFragment.searchText = "";
					chatroomListFragment.searchView.onActionViewCollapsed();
					// Filtering with the emptied search text restores the full list.
					chatroomListFragment.filter(chatroomListFragment.searchText);
				}
				else if (!chatroomListFragment.adapter.isSelectionAction()) {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}

		}
		else if (this.application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
			BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");

			if (businessDepartmentChatroomListFragment != null) {
				if (businessDepartmentChatroomListFragment.isSearching) {
					businessDepartmentChatroomListFragment.isSearching = false;
					businessDepartmentChatroomListFragment.searchView.onActionViewCollapsed();
				}
				else {
					// mark the department's messages and tags as shown
					DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_shown = 1 WHERE msg_chatroom_id = "+DatabaseUtils.sqlEscapeString(businessDepartmentChatroomListFragment.uuid+"@" + BuildConfig.host));
					DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_shown = 1 WHERE business_uuid = "+DatabaseUtils.sqlEscapeString(String.valueOf(businessDepartmentChatroomListFragment.uuid)));
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Chat Inbox")) {
			ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");


			if (chatInboxFragment != null) {
				if (chatInboxFragment.selectionAction) {
					chatInboxFragment.selectionAction = false;
					chatInboxFragment.selectionActionType = "";
					// Leaving selection mode restores the normal chat header. selectionAction is
					// already false when it is passed to displayReceiverInfo, so the header is
					// drawn in its non-selection form.
					getSupportActionBar().setTitle("");
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image, chatInboxFragment.defaultColor, chatInboxFragment.departmentName, chatInboxFragment.chatroomType, chatInboxFragment.selectionAction);
					// Inside a chat the drawer stays locked closed, even after selection mode
					// ends.
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

					if (chatInboxFragment.delete != null)
						chatInboxFragment.delete.setVisible(false);

					if (chatInboxFragment.forward != null)
						chatInboxFragment.forward.setVisible(false);

					chatInboxFragment.chatBar.setVisibility(View.VISIBLE);
					chatInboxFragment.emojiPopup.dismiss();
					chatInboxFragment.disableChatBar.setVisibility(View.GONE);

					// Every item is deselected before the adapter is refreshed, so no row keeps
					// its highlight.
					for(int i=0;i<chatInboxFragment.chatInboxListItems.size();i++) {
						chatInboxFragment.chatInboxListItems.get(i).setSelected(false);
					}

					chatInboxFragment.adapter.setSelectionAction(chatInboxFragment.selectionAction);
					chatInboxFragment.adapter.notifyDataSetChanged();
				}
				else {
					if (chatInboxFragment.getButtonStatus() == "Emoji" || chatInboxFragment.getButtonStatus() == "EmojiKeyboard") {
						chatInboxFragment.emojiButton.setBackgroundResource(R.drawable.emoji);
						chatInboxFragment.emojiPopup.dismiss();
						Log.i(tag, "change button status 2");
						chatInboxFragment.setButtonStatus(null);
					}
					else if (chatInboxFragment.getButtonStatus() == "Keyboard") {
						chatInboxFragment.chatBar.setVisibility(View.VISIBLE);
						chatInboxFragment.closeKeyboard();
						chatInboxFragment.emojiButton.setBackgroundResource(R.drawable.emoji);
						chatInboxFragment.emojiPopup.dismiss();
						Log.i(tag, "change button status 3");
						chatInboxFragment.setButtonStatus(null);
					}
					else {
						// Clearing the chatroom id marks that no chat is open any more.
						this.application.setCurrentChatroomID("");
						hideReceiverInfo();

						if (chatInboxFragment.parentFragment.equalsIgnoreCase("Archived Chatroom List")) {
							// If archived chats remain, the archived list activity is opened and
							// this screen is popped. If none remain, two entries are popped at
							// once, so back does not land on an empty archived list.
							if(ChatroomListFragment.countArchivedChats(application) > 0) {
								startActivity(new Intent(MainActivity.this,ArchivedChatActivity.class));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MainActivity.super.onBackPressed();
									}
								});
							}
							else {
								getSupportFragmentManager().popBackStackImmediate();
								getSupportFragmentManager().popBackStackImmediate();
							}
						}
						else {
							super.onBackPressed();
						}


					}
				}
			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Forward Chatroom")) {
			ForwardChatroomFragment forwardChatroomFragment = (ForwardChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Chatroom");

			if (forwardChatroomFragment != null) {
				if (forwardChatroomFragment.isSearching) {
					forwardChatroomFragment.isSearching = false;
					forwardChatroomFragment.searchView.onActionViewCollapsed();
					forwardChatroomFragment.selectionBtnRow.setVisibility(View.VISIBLE);
				}
				else {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Forward Business Department Chatroom")) {
			ForwardBusinessDepartmentChatroomFragment forwardBusinessDepartmentChatroomFragment = (ForwardBusinessDepartmentChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Business Department Chatroom");

			if (forwardBusinessDepartmentChatroomFragment != null) {
				if (forwardBusinessDepartmentChatroomFragment.isSearching) {
					forwardBusinessDepartmentChatroomFragment.isSearching = false;
					forwardBusinessDepartmentChatroomFragment.searchView.onActionViewCollapsed();
				}
				else {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Add Contact")) {
			AddContactFragment addContactFragment = (AddContactFragment) getSupportFragmentManager().findFragmentByTag("Add Contact");

			if (addContactFragment != null) {
				if (addContactFragment.isSearching) {
					addContactFragment.isSearching = false;
					addContactFragment.searchView.onActionViewCollapsed();
				}
				else {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Search Business")) {
			SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) getSupportFragmentManager().findFragmentByTag("Search Business");

			if (searchBusinessFragment != null) {
				if (searchBusinessFragment.isSearching) {
					searchBusinessFragment.isSearching = false;
					searchBusinessFragment.searchText = "";
					searchBusinessFragment.searchView.clearFocus();
					searchBusinessFragment.searchView.onActionViewCollapsed();
				}
			}

			// Unlike the other search screens, this always pops, even on the press that only
			// collapsed the search.
			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Following")) {
			FollowingFragment followingFragment = (FollowingFragment) getSupportFragmentManager().findFragmentByTag("Following");

			if (followingFragment != null) {
				// The drawer is unlocked and opened before the pop, so the user returns to the
				// drawer these screens were opened from.
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Settings")) {
			SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");

			if (settingsFragment != null) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Helps")) {
			HelpsFragment helpsFragment = (HelpsFragment) getSupportFragmentManager().findFragmentByTag("Helps");

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("TnC")) {
			TnCFragment tncFragment = (TnCFragment) getSupportFragmentManager().findFragmentByTag("TnC");

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("View Profile")) {
			ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");

			if (viewProfileFragment != null) {
				// The editing flags are reset so the profile does not reopen in edit mode.
				viewProfileFragment.hideSoftKeyboard();
				viewProfileFragment.isEditing = false;
				viewProfileFragment.isDone = false;
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Edit Name")) {
			EditNameFragment editNameFragment = (EditNameFragment) getSupportFragmentManager().findFragmentByTag("Edit Name");

			if (editNameFragment != null) {
				editNameFragment.hideSoftKeyboard();
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Log")) {
			LogFragment logFragment = (LogFragment) getSupportFragmentManager().findFragmentByTag("Log");

			if (logFragment != null) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("About")) {
			AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("About");

			if (aboutFragment != null) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Storage Detail")) {
			StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");

			if (storageDetailFragment != null) {
				// The receiver info bar is hidden so it does not stay over the screen below.
				hideReceiverInfo();
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Storage Usage Tag")) {
			FragmentStorageUsageTag fragmentStorageUsageTag = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");

			if (fragmentStorageUsageTag != null) {
				hideReceiverInfo();
			}

			super.onBackPressed();
		}
		else {
			// For any other screen, pop a back stack entry if one exists. Otherwise the default
			// back finishes the activity.
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				Log.i(tag,"popBackStackInMainActivity");
				getSupportFragmentManager().popBackStack();
			}
			else {
				Log.i(tag,"onBackPressedInMainActivity");
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Fragment fragment;
		Bundle bundle;

		// Request codes: 1 is contacts from the chatroom list, 2 is contacts from add contact, 3
		// is the profile image gallery, and 4 is the contact auto add. Only the first grant result
		// is checked. An empty result, as when the request is cancelled, counts as denied.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fragment = getSupportFragmentManager().findFragmentByTag("Chatroom List");
					if (fragment != null) {
						((ChatroomListFragment)fragment).goToAddContactFragment();
					}

				}
				else {
					// On denial, the dialog carries the action "Selection Settings" so that it can
					// offer the settings screen.
					bundle = new Bundle();
					bundle.putString("action", "Selection Settings");
					displayCommonDialog(getString(R.string.main_doalog_msg_allow_access_contact_list), bundle);
				}
				return;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fragment = getSupportFragmentManager().findFragmentByTag("Add Contact");
					if (fragment != null) {
						((AddContactFragment)fragment).goToInviteFriendFragment();
					}

				}
				else {
					bundle = new Bundle();
					bundle.putString("action", "Selection Settings");
					displayCommonDialog(getString(R.string.main_doalog_msg_allow_access_contact_list), bundle);
				}
			}
			// falls through to the profile gallery check
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fragment = getSupportFragmentManager().findFragmentByTag("View Profile");
					if (fragment != null) {
						((ViewProfileFragment)fragment).openImageGallery();
					}

				}
				// A denied gallery or auto add request is dropped without any message.
				return;
			}
			case 4: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					autoAddContact();

				}
				return;
			}
		}
	}

    /**
     * Single navigation entry point. type selects the fragment and is also its manager tag and the
     * name stored in the application. Lookups by tag in this method depend on these strings
     * matching exactly. bundle is passed unchanged as the new fragment's arguments and may be
     * null.
     */
    public void callFragment(String type, Bundle bundle) {
        // A loading dialog left over from the previous page would otherwise stay over the new one.
        dismissLoadingDialog();
        Log.i(tag, "callFragment()");
        Log.i(tag, "Type = " + type);

        try {
            // Each page starts with the keyboard hidden and the window resizing for it. This
            // overrides any input mode a previous page set.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Pages reached through Chatroom List or Chat Inbox, and pages left from Chat Inbox,
            // switch without animation. setCustomAnimations only applies to operations added after
            // it, so it must stay ahead of the replace calls.
            if (!type.equals("Chatroom List") && !type.equals("Chat Inbox")
                    && !application.getCurrentViewFragment().equals("Chat Inbox")) {
                // enter and exit play on the forward replace. pop_enter and pop_exit play when the
                // back stack entry is popped.
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            }

            // Reset the search state of the fragment being left
            if (application.getCurrentViewFragment().equals("Chatroom List")) {
                // This runs before setCurrentViewFragment, so getCurrentViewFragment still names
                // the outgoing page. The lookup tag equals the type string used when that page was
                // added.
                ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                if (fragment != null) {
                    // The search is reset only when the list was searching. An idle list is left
                    // as is.
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                        // Only the chatroom list re-runs its filter with the empty text, which
                        // restores the full list. The other search pages below only collapse the
                        // search view.
                        fragment.filter(fragment.searchText);
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Archived Chatroom List")) {
                // Nothing to reset
            } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                // Collapses the search but, unlike the chatroom list, does not re-filter.
                BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

                if (fragment != null) {
                    // Emoji states: the popup is closed, the button icon restored and the status
                    // cleared to null. A page left with the popup open would otherwise keep it
                    // showing.
                    if (fragment.getButtonStatus() == "Emoji" || fragment.getButtonStatus() == "EmojiKeyboard") {
                        fragment.emojiButton.setBackgroundResource(R.drawable.emoji);
                        fragment.emojiPopup.dismiss();

                        Log.i(tag, "change button status 4");

                        // A null status means neither the emoji popup nor the keyboard is active.
                        fragment.setButtonStatus(null);
                    } else if (fragment.getButtonStatus() == "Keyboard") {
                        fragment.chatBar.setVisibility(View.VISIBLE);
                        fragment.closeKeyboard();
                        fragment.emojiButton.setBackgroundResource(R.drawable.emoji);
                        fragment.emojiPopup.dismiss();

                        Log.i(tag, "change button status 5");

                        fragment.setButtonStatus(null);
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                AddContactFragment fragment = (AddContactFragment) getSupportFragmentManager().findFragmentByTag("Add Contact");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                AddBlockContactFragment fragment = (AddBlockContactFragment) getSupportFragmentManager().findFragmentByTag("Add Block Contact");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Blocked Business")) {
                BlockBusinessFragment fragment = (BlockBusinessFragment) getSupportFragmentManager().findFragmentByTag("Blocked Business");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Following")) {
                FollowingFragment fragment = (FollowingFragment) getSupportFragmentManager().findFragmentByTag("Following");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Invite Friend")) {
                InviteFriendFragment fragment = (InviteFriendFragment) getSupportFragmentManager().findFragmentByTag("Invite Friend");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Search Business")) {
                SearchBusinessFragment fragment = (SearchBusinessFragment) getSupportFragmentManager().findFragmentByTag("Search Business");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                ForwardChatroomFragment fragment = (ForwardChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Chatroom");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                        // The forward list also makes its selection button row visible again along
                        // with the search reset.
                        fragment.selectionBtnRow.setVisibility(View.VISIBLE);
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Forward Business Department Chatroom")) {
                ForwardBusinessDepartmentChatroomFragment fragment = (ForwardBusinessDepartmentChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Business Department Chatroom");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            }

            //Set Current View Fragment
            application.setCurrentViewFragment(type);

            // The current view name already equals type from here on. If anything below throws,
            // the catch block resets the requested page rather than the one being left. If type is
            // unknown, no fragment is replaced, but the name has still been switched to it.
            if (type.equals("Chatroom List")) {
                //Chatroom List Fragment
                ChatroomListFragment chatroomListFragment = new ChatroomListFragment();
                chatroomListFragment.setArguments(bundle);
                // Tagged with type so the lookups by tag above and in the catch block find this
                // instance.
                fragmentTransaction.replace(R.id.mainFrame, chatroomListFragment, type);

                // Chatroom List is the root page. It is not added to the back stack, and every
                // back stack entry is popped first. Back from the list then has no earlier page to
                // return to. The pop is queued before the commit below, so the stack is cleared
                // before the replace runs.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (type.equals("Archived Chatroom List")) {
                ArchiveChatroomListFragment fragment = new ArchiveChatroomListFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                // Pages other than Chatroom List are added to the back stack, so Back returns to
                // the page that opened them.
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Business Detail")) {
                //Business Detail Fragment
                BusinessDetailFragment fragment = new BusinessDetailFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Following")) {
                //Following Fragment
                FollowingFragment fragment = new FollowingFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Blocked Business")) {
                //Block Business Fragment
                BlockBusinessFragment blockBusinessFragment = new BlockBusinessFragment();
                blockBusinessFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, blockBusinessFragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Business Department Chatroom List")) {
                //Business Department Chatroom List Fragment
                BusinessDepartmentChatroomListFragment fragment = new BusinessDepartmentChatroomListFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Edit Name")) {
                //Edit Name
                EditNameFragment fragment = new EditNameFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Chat Inbox")) {
                //Chat Inbox Fragment
                ChatInboxFragment chatInboxFragment = new ChatInboxFragment();
                chatInboxFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, chatInboxFragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Add Contact")) {
                //Add Contact Fragment
                AddContactFragment fragment = new AddContactFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Add Block Contact")) {
                //Add Block Contact Fragment
                AddBlockContactFragment fragment = new AddBlockContactFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Account")) {
                AccountFragment fragment = new AccountFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Contact Profile")) {
                ContactProfileFragment fragment = new ContactProfileFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Tag Info")) {
                TagInfoFragment fragment = new TagInfoFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Invite Friend")) {
                InviteFriendFragment fragment = new InviteFriendFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("TnC")) {
                TnCFragment fragment = new TnCFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Helps")) {
                HelpsFragment fragment = new HelpsFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Search Business")) {
                SearchBusinessFragment fragment = new SearchBusinessFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Settings")) {
                SettingsFragment fragment = new SettingsFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("View Profile")) {
                ViewProfileFragment fragment = new ViewProfileFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Chat Setting")) {
                ChatSettingFragment fragment = new ChatSettingFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Notification")) {
                NotificationFragment fragment = new NotificationFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Blocked")) {
                BlockedFragment fragment = new BlockedFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("About")) {
                AboutFragment fragment = new AboutFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Log")) {
                LogFragment fragment = new LogFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Forward Chatroom")) {
                ForwardChatroomFragment fragment = new ForwardChatroomFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Forward Business Department Chatroom")) {
                ForwardBusinessDepartmentChatroomFragment fragment = new ForwardBusinessDepartmentChatroomFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Usage")) {
                UsageFragment fragment = new UsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Memory Usage")) {
                MemoryUsageFragment fragment = new MemoryUsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Storage Usage")) {
                StorageUsageFragment fragment = new StorageUsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Network Usage")) {
                NetworkUsageFragment fragment = new NetworkUsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Storage Detail")) {
                StorageDetailFragment fragment = new StorageDetailFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Storage Usage Tag")) {
                FragmentStorageUsageTag fragment = new FragmentStorageUsageTag();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Starred Message")) {
                StarredMessageFragment fragment = new StarredMessageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Message Info")) {
                MessageInfoFragment fragment = new MessageInfoFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }

            // Add Contact uses commitAllowingStateLoss. A commit after the activity has saved its
            // state does not throw, but the change can be lost if the activity is recreated. Every
            // other page uses commit(), which throws IllegalStateException in that case, and the
            // catch block handles it.
            if (type.equals("Add Contact")) {
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            // Any failure, including a null type hitting equals above, lands here. The page named
            // as current gets isNextPageClicked cleared, so its next tap can navigate again
            // instead of staying blocked.
            e.printStackTrace();

            // Allow the current fragment to open the next page again
            if (application.getCurrentViewFragment().equals("Chatroom List")) {
                ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                AddContactFragment fragment = (AddContactFragment) getSupportFragmentManager().findFragmentByTag("Add Contact");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                AddBlockContactFragment fragment = (AddBlockContactFragment) getSupportFragmentManager().findFragmentByTag("Add Block Contact");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                TagInfoFragment fragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Invite Friend")) {
                InviteFriendFragment fragment = (InviteFriendFragment) getSupportFragmentManager().findFragmentByTag("Invite Friend");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Edit Name")) {
                EditNameFragment fragment = (EditNameFragment) getSupportFragmentManager().findFragmentByTag("Edit Name");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Settings")) {
                SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");
            } else if (application.getCurrentViewFragment().equals("View Profile")) {
                ViewProfileFragment fragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Chat Setting")) {
                ChatSettingFragment fragment = (ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Blocked")) {
                BlockedFragment fragment = (BlockedFragment) getSupportFragmentManager().findFragmentByTag("Blocked");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("About")) {
                AboutFragment fragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("About");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Helps")) {
                HelpsFragment fragment = (HelpsFragment) getSupportFragmentManager().findFragmentByTag("Helps");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("TnC")) {
                TnCFragment fragment = (TnCFragment) getSupportFragmentManager().findFragmentByTag("TnC");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Log")) {
                LogFragment fragment = (LogFragment) getSupportFragmentManager().findFragmentByTag("Log");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                ForwardChatroomFragment fragment = (ForwardChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Chatroom");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Forward Business Department Chatroom")) {
                ForwardBusinessDepartmentChatroomFragment fragment = (ForwardBusinessDepartmentChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Business Department Chatroom");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Usage")) {
                UsageFragment fragment = (UsageFragment) getSupportFragmentManager().findFragmentByTag("Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Memory Usage")) {
                MemoryUsageFragment fragment = (MemoryUsageFragment) getSupportFragmentManager().findFragmentByTag("Memory Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Network Usage")) {
                NetworkUsageFragment fragment = (NetworkUsageFragment) getSupportFragmentManager().findFragmentByTag("Network Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Storage Usage")) {
                StorageUsageFragment fragment = (StorageUsageFragment) getSupportFragmentManager().findFragmentByTag("Storage Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Storage Detail")) {
                StorageDetailFragment fragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Storage Usage Tag")) {
                FragmentStorageUsageTag fragment = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Starred Message")) {
                StarredMessageFragment fragment = (StarredMessageFragment) getSupportFragmentManager().findFragmentByTag("Starred Message");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Message Info")) {
                MessageInfoFragment fragment = (MessageInfoFragment) getSupportFragmentManager().findFragmentByTag("Message Info");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
        }
    }

    /**
     * Shows the loading dialog with an optional label. Nothing happens while the activity is
     * finishing or before the dialog exists. If the dialog is already showing, the call is ignored
     * and the old label stays. Exceptions are printed and swallowed.
     */
    public void displayLoadingDialog(String text) {
        try {
            // Showing a dialog on a finishing activity can fail, so it is skipped instead.
            if (isFinishing() == true || loadingDialog == null) {
                return;
            }

            if (loadingDialog.isShowing() == false) {
                Log.i(tag, "Display Loading...");

                // A null text hides the label and clears it, so no label is carried over from an
                // earlier call.
                if (text != null) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(text);
                } else {
                    loadingText.setVisibility(View.GONE);
                    // Cleared as well as hidden, so a later call with a text starts from an empty
                    // label.
                    loadingText.setText("");
                }

                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the loading dialog if it is showing. It is a no-op while finishing, before the dialog
     * exists, or when already hidden, so it can be called freely, as callFragment does on every
     * navigation.
     */
    public void dismissLoadingDialog() {
        try {
            if (isFinishing() == true || loadingDialog == null) {
                return;
            }

            // Dismissing only a visible dialog keeps repeated calls from logging or dismissing
            // twice.
            if (loadingDialog.isShowing() == true) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // doubles quotes so the value stays inside its SQL string literal
    private static String escapeSql(Object value) {
        // Example: it's becomes it''s. A null value stays null, and when the caller concatenates
        // it the four letters null end up between the quotes instead of SQL NULL.
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Sends one request to callurl on a background executor. The response is routed by URL for the
     * contact list update, and otherwise by the application's current view fragment. Connection
     * and task errors are routed the same way.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String jsonInput, final Bundle extras) {
        Log.i(tag, "callWebservice() at MainActivity");
        // A network message left over from an earlier failure is cleared before the new request is
        // sent.
        dismissNetworkErrorMessage();

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.i(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.i(tag, callurl + " (Data) => " + curlResponse.getData());

                final Map<String, Object> data = curlResponse.getData();

                if (callurl.equals("/xun/user/contactlist/update")) {
                    try {
                        // The casts assume the response shape: a map under "xun_user_contact" that
                        // holds a string list under "registered_contact". A null data map or a
                        // missing key throws here and is caught below.
                        Map<String, Object> xunUserContact = (Map<String, Object>)data.get("xun_user_contact");
                        Log.i(tag, "mobile = " + xunUserContact.get("mobile"));
                        Log.i(tag, "registered_contact = " + xunUserContact.get("registered_contact"));

                        final ArrayList<String> registeredContact = (ArrayList<String>)xunUserContact.get("registered_contact");

                        // This local hides the field of the same name. The background task reads
                        // the application's map, not this activity's field.
                        Map<String, String> contactMapList = application.getContactMapList();

                        // execute() returns at once, so everything after this block (the fragment
                        // refreshes and setContactProcessing(false)) runs before this task has
                        // stored the new lists. The Add Contact refresh below therefore copies
                        // whatever application.getContactList() held at that moment.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... arg0) {
                                String xunRegisteredContact = "";
                                ArrayList<Contact> newContactList = new ArrayList<>();
                                ArrayList<Contact> otherContactList = application.getOtherContactList();

                                // Builds the '*'-separated list that is saved under
                                // "registeredXunList". Example: ["a", "b", "c"] gives "a*b*c", and
                                // an empty list gives "".
                                for(int i = 0; i < registeredContact.size(); i++) {
                                    if (!xunRegisteredContact.equals("")) {
                                        xunRegisteredContact += "*";
                                    }

                                    xunRegisteredContact += registeredContact.get(i);

                                    Contact contact = new Contact();
                                    contact.setUsername(registeredContact.get(i));
                                    // The name is null when the username has no entry in the map.
                                    // The chatroom update below then stores the text null as the
                                    // room name.
                                    contact.setName(contactMapList.get(registeredContact.get(i)));
                                    contact.setRegistered(true);

                                    String imageFromDB = null;

                                    // get contact image from database
                                    String contactquery = "SELECT image FROM contactlist WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                    ArrayList<ArrayList> result1 = DatabaseHelper.freeStyleSelect(contactquery);
                                    if (!result1.isEmpty() && result1.get(0).get(0) != null) {
                                        Log.i(tag, "image from db = " + result1.toString());
                                        imageFromDB = result1.get(0).get(0).toString();
                                    }

                                    // escape quotes in the contact name for the SQL literal
                                    String escapedName = contact.getName() == null ? null : contact.getName().replace("'", "''");
                                    // Chatroom ids are the username followed by "@chat.example". A
                                    // row is only renamed when an id in that exact form exists.
                                    String query3 = "UPDATE chatroom SET chatroom_name = '" + escapedName + "' WHERE chatroom_id = '" + escapeSql(contact.getUsername()) + "@" + BuildConfig.host + "'";
                                    DatabaseHelper.freeStyleQuery(query3);

                                    DatabaseHelper.addContact(contact);

                                    VCard vcard = null;
                                    MyXMPP.connection.isAuthenticated();

                                    if(vcard != null) {
                                        byte[] image = vcard.getAvatar();
                                        contact.setImage(image);

                                        if(image != null) {
                                            String fileName = contact.getUsername();
                                            File profilePicPath = General.writeImageFile(application.getApplicationContext(), fileName, image);
                                            if (profilePicPath != null) {
                                                String query = "UPDATE contactlist SET image = '" + escapeSql(profilePicPath) + "' WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                                DatabaseHelper.freeStyleQuery(query);
                                            } else {
                                                // set contact image to null if delete from server
                                                String query = "UPDATE contactlist SET image = NULL WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                                DatabaseHelper.freeStyleQuery(query);
                                            }
                                        } else {
                                            // set contact image to null if delete from server
                                            String query = "UPDATE contactlist SET image = NULL WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                            DatabaseHelper.freeStyleQuery(query);
                                        }

                                        Log.i(tag, "abc=>" + image);
                                    } else {
                                        // set contact image back from database
                                        String query = "UPDATE contactlist SET image = '" + escapeSql(imageFromDB) + "' WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                        DatabaseHelper.freeStyleQuery(query);
                                    }

                                    newContactList.add(contact);

                                    // Only the first matching entry is removed because of the
                                    // break. A username listed twice in otherContactList keeps its
                                    // second entry.
                                    for(int j = 0; j < otherContactList.size(); j ++) {
                                        if(otherContactList.get(j).getUsername().equals(registeredContact.get(i))) {
                                            otherContactList.remove(j);
                                            break;
                                        }
                                    }
                                }

                                Log.i(tag, "xunRegisteredContact = " + xunRegisteredContact);

                                SharedPreferences properties = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = properties.edit();
                                editor.putString("registeredXunList", xunRegisteredContact);
                                editor.apply();
                                editor.commit();

                                // The application lists are replaced from the background thread.
                                // The registered list holds only contacts from this response.
                                application.setContactList(newContactList);
                                application.setOtherContactList(otherContactList);

                                // These snapshots are taken after the application lists were set,
                                // so the cleanup below compares against this run's registered
                                // list.
                                ArrayList<Contact> tempNewContactList = new ArrayList<>();
                                ArrayList<Contact> tempOtherContactList = new ArrayList<>();
                                tempNewContactList.addAll(newContactList);
                                tempOtherContactList.addAll(otherContactList);

                                // start delete contact from device
                                String contactquery1 = "SELECT phone_number FROM contactlist WHERE is_registered = '1'";
                                ArrayList<ArrayList> result1 = DatabaseHelper.freeStyleSelect(contactquery1);
                                if (!result1.isEmpty()) {
                                    // Rows are removed while iterating. The x-- keeps the index on
                                    // the element that shifted into the removed slot. Example:
                                    // rows [A, B, C] and new list [A, C]: A is removed and x
                                    // returns to 0, B stays, then C is removed. Only B is left to
                                    // delete.
                                    for(int x = 0; x < result1.size(); x++) {
                                        for(int y = 0; y < tempNewContactList.size(); y++) {
                                            if(result1.get(x).get(0).toString().equals(tempNewContactList.get(y).getUsername())) {
                                                result1.remove(x);
                                                x--;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Whatever is left is a registered row that the server no longer
                                // lists, and it is deleted from the local table.
                                if(result1.size()>0) {
                                    for(int x = 0; x < result1.size(); x++) {
                                        // The is_registered = '1' condition keeps this delete away
                                        // from unregistered rows that share the same phone number.
                                        String contactdeletequery1 = "DELETE FROM contactlist WHERE phone_number = '" + escapeSql(result1.get(x).get(0)) + "' AND is_registered = '1'";
                                        DatabaseHelper.freeStyleQuery(contactdeletequery1);
                                    }
                                }
                                // end delete contact from device

                                return null;
                            }
                        }.execute();

                        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        // These lookups only find fragments that were added with exactly these tag
                        // strings. Fragments that are not attached are skipped.
                        AddContactFragment addContactFragment = (AddContactFragment)fragmentManager.findFragmentByTag("Add Contact");
                        if (addContactFragment != null) {
                            addContactFragment.contactList.clear();
                            addContactFragment.tempContactList.clear();
                            addContactFragment.contactList.addAll(application.getContactList());
                            addContactFragment.loadContactList();
                            dismissLoadingDialog();
                        }

                        android.support.v4.app.FragmentManager fragmentManager3 = getSupportFragmentManager();
                        InviteFriendFragment inviteFriendFragment = (InviteFriendFragment)fragmentManager3.findFragmentByTag("Invite Friend");
                        if (inviteFriendFragment != null) {
                            inviteFriendFragment.contactList.clear();
                            inviteFriendFragment.tempContactList.clear();
                            ArrayList<Contact> tempContactList = new ArrayList<>();
                            tempContactList.addAll(application.getOtherContactList());
                            for(int i = 0; i < tempContactList.size(); i++) {
                                // The user's own number is left out of the invite list.
                                if(!tempContactList.get(i).getUsername().equals(application.getUsername())) {
                                    inviteFriendFragment.contactList.add(tempContactList.get(i));
                                }
                            }

                            //sort the contact according to name
                            Collections.sort(inviteFriendFragment.contactList, new Comparator<Contact>() {
                                @Override
                                public int compare(Contact o1, Contact o2) {
                                    // CASE_INSENSITIVE_ORDER throws on a null name. That exception
                                    // is caught below and ends the refresh.
                                    int i = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                                    if (i == 0) i = compareName(o1, o2);
                                    return i;
                                }

                                // case-sensitive tie-breaker
                                public int compareName(Contact o1, Contact o2) {
                                    return o1.getName().compareTo(o2.getName());
                                }
                            });
                            inviteFriendFragment.tempContactList.addAll(inviteFriendFragment.contactList);
                            inviteFriendFragment.adapter.notifyDataSetChanged();
                            dismissLoadingDialog();
                        }

                        android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment)fragmentManager9.findFragmentByTag("Business Department Chatroom List");
                        if (departmentChatroomListFragment != null) {
                            departmentChatroomListFragment.loadChatroomList();
                        }

                        android.support.v4.app.FragmentManager fragmentManager13 = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment)fragmentManager13.findFragmentByTag("Chatroom List");
                        if(chatroomListFragment != null) {
                            chatroomListFragment.updateChatroomNameInListing();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This runs whether or not the block above threw, so the contact-processing
                    // flag is always cleared once the response arrives. It does not wait for the
                    // background task.
                    application.setContactProcessing(false);
                } else if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment)fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    android.support.v4.app.FragmentManager fragmentManager4 = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment)fragmentManager4.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment)fragmentManager10.findFragmentByTag("Business Department Chatroom List");
                    if (departmentChatroomListFragment != null) {
                        departmentChatroomListFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    android.support.v4.app.FragmentManager fragmentManager1 = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment)fragmentManager1.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager2 = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment)fragmentManager2.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    android.support.v4.app.FragmentManager fragmentManager5 = getSupportFragmentManager();
                    TagInfoFragment tagInfoFragment = (TagInfoFragment)fragmentManager5.findFragmentByTag("Tag Info");
                    if (tagInfoFragment != null) {
                        tagInfoFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    android.support.v4.app.FragmentManager fragmentManager6 = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment)fragmentManager6.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager7 = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment)fragmentManager7.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    android.support.v4.app.FragmentManager fragmentManager8 = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment)fragmentManager8.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked Business")) {
                    android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                    BlockBusinessFragment blockBusinessFragment = (BlockBusinessFragment)fragmentManager9.findFragmentByTag("Blocked Business");
                    if (blockBusinessFragment != null) {
                        blockBusinessFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment)fragmentManager10.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    android.support.v4.app.FragmentManager fragmentManager11 = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment)fragmentManager11.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager12 = getSupportFragmentManager();
                    AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment)fragmentManager12.findFragmentByTag("Add Block Contact");
                    if (addBlockContactFragment != null) {
                        addBlockContactFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager13 = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment)fragmentManager13.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else {
                    if(callurl.equals("/xun/user/contactlist/update")) {
                        Log.i(tag, "running");
                        String query = "UPDATE groupmember SET memberActive = '0' WHERE memberJid = '" + escapeSql(application.getUsername()) + "@" + BuildConfig.host + "' AND groupJid = '" + escapeSql(data.get("group_jid")) + "' ";
                        DatabaseHelper.freeStyleSelect(query);

                        String query1 = "UPDATE groupinfo SET groupActive = '0' WHERE groupJid = '" + escapeSql(data.get("group_jid")) + "'";
                        DatabaseHelper.freeStyleSelect(query1);
                    }
                }

                // This runs after every branch of the success handler, including the contact
                // update path, which may already have dismissed the dialog.
                dismissLoadingDialog();
            }
        });

        // A connection error clears isProcessing on the fragment for the current view, so that
        // fragment can send another request.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse connectionErrorResponse) {
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment)fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    android.support.v4.app.FragmentManager fragmentManager4 = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment)fragmentManager4.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment)fragmentManager10.findFragmentByTag("Business Department Chatroom List");
                    if (departmentChatroomListFragment != null) {
                        departmentChatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    android.support.v4.app.FragmentManager fragmentManager1 = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment)fragmentManager1.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager2 = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment)fragmentManager2.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    android.support.v4.app.FragmentManager fragmentManager6 = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment)fragmentManager6.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager7 = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment)fragmentManager7.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    android.support.v4.app.FragmentManager fragmentManager8 = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment)fragmentManager8.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment)fragmentManager10.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    android.support.v4.app.FragmentManager fragmentManager11 = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment)fragmentManager11.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager13 = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment)fragmentManager13.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                dismissLoadingDialog();

                // display network error message
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    displayNetworkErrorMessage(false);
                } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ForwardChatroomFragment forwardChatroomFragment = (ForwardChatroomFragment)fragmentManager.findFragmentByTag("Forward Chatroom");
                    if (forwardChatroomFragment != null) {
                        // true is passed whenever the selection row is not GONE, meaning it is
                        // either VISIBLE or INVISIBLE.
                        if (forwardChatroomFragment.selectionBtnRow.getVisibility() == View.VISIBLE || forwardChatroomFragment.selectionBtnRow.getVisibility() == View.INVISIBLE) {
                            displayNetworkErrorMessage(true);
                        } else {
                            displayNetworkErrorMessage(false);
                        }
                    } else {
                        displayNetworkErrorMessage(false);
                    }
                } else {
                    connectErrorDialog();
                }
            }
        });

        // Task errors are responses the server returned with an error. An errorCode of "-100" on
        // follow, unfollow, block or unblock is handled as if the request had taken effect: the
        // fragment field, the business or contact state and the view are set to the requested
        // value.
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse taskErrorResponse) {

                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager2 = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager2.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    android.support.v4.app.FragmentManager fragmentManager3 = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) fragmentManager3.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;

                        Map<String, Object> data = taskErrorResponse.getData();
                        if(callurl.equals("/xun/business/follow/add")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.followed = true;

                                // The row is matched on both the owning user and the business
                                // uuid, so other users' copies of the same business are not
                                // changed.
                                String query = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setFollowingStatus();

                                // The bundle carries every detail field with followed or blocked
                                // already updated. "type" is always sent empty here.
                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        } else if(callurl.contains("/xun/business/follow/delete")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.followed = false;

                                String query = "UPDATE business SET business_followed = 0 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setFollowingStatus();

                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        } else if(callurl.equals("/xun/business/block")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = true;

                                ArrayList<String> businessBlockList = application.getBusinessBlockList();
                                // The contains() check keeps the uuid from being added twice when
                                // the same error arrives again.
                                if(!businessBlockList.contains(businessDetailFragment.uuid)) {
                                    businessBlockList.add(businessDetailFragment.uuid);
                                    application.setBusinessBlockList(businessBlockList);
                                }

                                String query = "UPDATE business SET business_block = 1 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setBlockedStatus();

                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        } else if(callurl.equals("/xun/business/unblock")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = false;

                                ArrayList<String> businessBlockList = application.getBusinessBlockList();

                                // The list is rebuilt without the uuid, which drops every
                                // occurrence. Example: [u1, u2, u1] without u1 gives [u2].
                                ArrayList<String> tempBusinessBlockList = new ArrayList<String>();
                                for(int i = 0; i < businessBlockList.size(); i++) {
                                    if(!businessBlockList.get(i).equals(businessDetailFragment.uuid)) {
                                        tempBusinessBlockList.add(businessBlockList.get(i));
                                    }
                                }

                                application.setBusinessBlockList(tempBusinessBlockList);

                                String query = "UPDATE business SET business_block = 0 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setBlockedStatus();

                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager4 = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager4.findFragmentByTag("Business Department Chatroom List");
                    if (departmentChatroomListFragment != null) {
                        departmentChatroomListFragment.isProcessing = false;

                        Map<String, Object> data = taskErrorResponse.getData();
                        if (callurl.equals("/xun/business/follow/add")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                departmentChatroomListFragment.followed = true;

                                String query = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(departmentChatroomListFragment.uuid) + "'";
                                db.freeStyleQuery(query);

                                // The follow prompt row is hidden and the list is reloaded so the
                                // view reflects the followed state.
                                departmentChatroomListFragment.xunFollowBusinessRow.setVisibility(View.GONE);

                                departmentChatroomListFragment.loadChatroomList();

                                // This callback passes no bundle. The receiver gets null for this
                                // tag.
                                onFragmentCallBack("Business Department Chatroom List", null);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    android.support.v4.app.FragmentManager fragmentManager5 = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager5.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager6 = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) fragmentManager6.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;

                        Map<String, Object> data = taskErrorResponse.getData();
                        if(callurl.equals("/xun/user/block")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = true;
                                // Block and unblock switch the same label, text colour and icon
                                // between their two states.
                                contactProfileFragment.blockUserLabel.setText("Unblock");
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block_grey);

                                // The bundle reports the updated blocked flag along with the
                                // current image, notification, ringtone and mute settings.
                                Bundle b = new Bundle();
                                b.putByteArray("image", contactProfileFragment.image);
                                b.putBoolean("notification", contactProfileFragment.notification);
                                b.putString("ringtone", contactProfileFragment.ringtone);
                                b.putBoolean("blocked", contactProfileFragment.blocked);
                                b.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", b);
                            }
                        } else if(callurl.equals("/xun/user/unblock")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = false;
                                contactProfileFragment.blockUserLabel.setText(R.string.main_label_block);
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block);

                                Bundle b = new Bundle();
                                b.putByteArray("image", contactProfileFragment.image);
                                b.putBoolean("notification", contactProfileFragment.notification);
                                b.putString("ringtone", contactProfileFragment.ringtone);
                                b.putBoolean("blocked", contactProfileFragment.blocked);
                                b.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", b);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    android.support.v4.app.FragmentManager fragmentManager7 = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) fragmentManager7.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager8 = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment) fragmentManager8.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment) fragmentManager9.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment) fragmentManager9.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment) fragmentManager10.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager11 = getSupportFragmentManager();
                    AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment) fragmentManager11.findFragmentByTag("Add Block Contact");
                    if (addBlockContactFragment != null) {
                        addBlockContactFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager12 = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment) fragmentManager12.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                // This runs after the per-fragment handling. The server message is then shown in a
                // dialog for every task error, including the "-100" cases above.
                dismissLoadingDialog();

                Log.i(tag, callurl + " (Status) => " + taskErrorResponse.getStatus());
                Log.i(tag, callurl + " (Code) => " + taskErrorResponse.getCode());
                Log.i(tag, callurl + " (Message) => " + taskErrorResponse.getMessage());
                displayCommonDialog(taskErrorResponse.getMessage(), null);
            }
        });

        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the serial queue that plain execute() uses.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Call web service when app needs to talk to the server via HTTP request
     * @param urlString URL that will be access to interact with server
     * @param method Get/Post methods for sending data through
     * @param json Type of data format - json
     * @param extras Any extra data we want to pass along to retrieve later on
     */
    public void callWebserviceRetrofit(String urlString, WebService.RequestMethod method, JsonObject json, final Bundle extras) {
        // The listeners below compare the path passed in with exact strings such as
        // "/xun/user/contactlist/update". A caller that sends the same endpoint spelled
        // differently skips the contact sync and goes to the per-fragment dispatch instead.
        Log.i(tag, "callWebservice() at MainActivity");
        Log.d("test retro before", System.currentTimeMillis()+"");
        // The listener classes below capture this copy. All URL matching uses this copy rather
        // than anything taken from the response.
        final String callurl = urlString;
        WebService webService = new WebService(getApplicationContext());
        webService.setUrl(urlString);
        webService.setRequestMethod(method);
        webService.setJSONInput(json);
        webService.setTaskCompletedListener(new WebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // Paired with the log line before the request, so the two timestamps bracket the
                // round trip.
                Log.d("test retro after", System.currentTimeMillis()+"");

                Log.i(tag, callurl + " (Status) => " + response.getStatus());
                Log.i(tag, callurl + " (Code) => " + response.getCode());
                Log.i(tag, callurl + " (Message) => " + response.getMessage());
                Log.i(tag, callurl + " (Data) => " + response.getData());
                Map data = response.getData();
                // The contact-list update is handled here for every screen. Every other URL is
                // handed only to the fragment whose name matches the current view.
                if (callurl.equals("/xun/user/contactlist/update")) {
                    // Any exception in this block abandons the rest of the sync. Examples are a
                    // missing key, an unexpected type, a null name during sorting, or an unset
                    // XMPP connection. Rows already written stay written. The
                    // dismissLoadingDialog() call after the if/else still runs.
                    try {
                        Map<String, Object> xunContactMap = (Map<String, Object>) data.get("xun_user_contact");
                        Log.i(tag, "mobile = " + xunContactMap.get("mobile"));
                        Log.i(tag, "registered_contact = " + xunContactMap.get("registered_contact"));

                        // The cast is unchecked. A value that is not a list fails when it is first
                        // used, and the catch below handles that.
                        ArrayList<String> registeredContactList = (ArrayList<String>) xunContactMap.get("registered_contact");

                        String xunRegisteredContact = "";

                        // This local map shadows the field of the same name. Names come from the
                        // application's map, keyed by phone number.
                        Map<String, String> contactMapList = application.getContactMapList();

                        ArrayList<Contact> updatedContactList = new ArrayList<>();
                        // Numbers found registered are removed from this list below. The list is
                        // then handed back to the application as the new "other" contacts.
                        ArrayList<Contact> updatedOtherContactList = application.getOtherContactList();

                        // The registered numbers are joined with "*" and no trailing separator,
                        // e.g. ["a", "b", "c"] gives "a*b*c". An empty list leaves the string "".
                        for (int i = 0; i < registeredContactList.size(); i++) {
                            if (!xunRegisteredContact.equals("")) {
                                xunRegisteredContact += "*";
                            }
                            xunRegisteredContact += registeredContactList.get(i);
                            Contact contact = new Contact();
                            contact.setUsername(registeredContactList.get(i));
                            // The name is null when the number is not in the map.
                            contact.setName(contactMapList.get(registeredContactList.get(i)));
                            contact.setRegistered(true);

                            String profilePicPath = null;

                            // Only the first column of the first row is used. A missing row or a
                            // NULL image leaves profilePicPath null.
                            String ownerQuery = "SELECT image FROM contactlist WHERE phone_number = " + sqlLiteral(contact.getUsername());
                            ArrayList<ArrayList> select = DatabaseHelper.freeStyleSelect(ownerQuery);
                            if (!select.isEmpty()) {
                                if (select.get(0).get(0) != null) {
                                    Log.i(tag, "image from db = " + select.toString());
                                    profilePicPath = select.get(0).get(0).toString();
                                }
                            }

                            // The name's quotes are doubled by hand, as sqlLiteral() would do, so
                            // a name such as O'Neil stays a single literal. The chatroom id is the
                            // username with "@" + BuildConfig.host appended.
                            String empUpdateQuery = "UPDATE chatroom SET chatroom_name = '" + (contact.getName() == null ? null : contact.getName().replace("'", "''")) + "' WHERE chatroom_id = " + sqlLiteral(contact.getUsername() + "@" + BuildConfig.host);
                            DatabaseHelper.freeStyleQuery(empUpdateQuery);
                            // Runs after the chatroom rename and before the image column is set.
                            // The image UPDATEs below act on the contact row by phone number.
                            db.addContact(contact);

                            VCard vcard = null;

                            MyXMPP.connection.isAuthenticated();

                            // With no vCard, the branch below writes back whatever path was read
                            // from the table earlier.
                            if (vcard != null) {
                                byte[] imageByte = vcard.getAvatar();
                                contact.setImage(imageByte);
                                if (imageByte != null) {
                                    // The image file is named after the username, so each contact
                                    // has at most one file.
                                    String fileName = contact.getUsername();

                                    File image = General.writeImageFile(application.getApplicationContext(), fileName, imageByte);
                                    if (image != null) {
                                        String empimage = image + "";


                                        String empUpdateQuery1 = "UPDATE contactlist SET image = " + sqlLiteral(empimage) + " WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                        DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                                    } else {
                                        String empUpdateQuery1 = "UPDATE contactlist SET image = NULL WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                        DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                                    }
                                } else {
                                    String empUpdateQuery1 = "UPDATE contactlist SET image = NULL WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                    DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                                }
                                Log.i(tag, "abc=>" + imageByte);
                            } else {
                                // Writes back the image path read at the start of this iteration.
                                String empUpdateQuery1 = "UPDATE contactlist SET image = " + sqlLiteral(profilePicPath) + " WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                            }


                            // Added to the new registered list whatever happened with the image.
                            updatedContactList.add(contact);

                            //Remove from other contact list
                            for (int j = 0; j < updatedOtherContactList.size(); j++) {
                                // Only the first matching entry is removed. The break stops the
                                // loop right after remove(), so the index shift caused by the
                                // removal is never stepped over.
                                if (updatedOtherContactList.get(j).getUsername().equals(registeredContactList.get(i))) {
                                    updatedOtherContactList.remove(j);
                                    break;
                                }
                            }
                        }

                        // Replaces the application's registered list wholesale with the contacts
                        // built in this pass.
                        application.setContactList(updatedContactList);

                        FragmentManager manager = getSupportFragmentManager();
                        // Fragments are looked up by the tag they were added with. These strings
                        // must match those tags exactly, or the refresh is skipped.
                        AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                        if (addContactFragment != null) {
                            addContactFragment.contactList.clear();
                            addContactFragment.tempContactList.clear();
                            // The fragment is reloaded from the list just stored in the
                            // application, so setContactList() must stay above this.
                            addContactFragment.contactList.addAll(application.getContactList());
                            addContactFragment.loadContactList();
                            dismissLoadingDialog();
                        }

                        // Stored after the Add Contact refresh. The Invite Friend refresh below
                        // reads it from the application, so it must stay before that block.
                        application.setOtherContactList(updatedOtherContactList);

                        // Copies of the new lists. The cleanup below compares against these
                        // copies.
                        ArrayList<Contact> tempUpdatedContactList = new ArrayList<>();
                        ArrayList<Contact> tempUpdatedOtherContactList = new ArrayList<>();
                        tempUpdatedContactList.addAll(updatedContactList);
                        tempUpdatedOtherContactList.addAll(updatedOtherContactList);

                        // Every number currently flagged registered in the local table. These are
                        // pruned below against the registered list built in this pass.
                        String registeredQuery = "SELECT phone_number FROM contactlist WHERE is_registered = '1'";
                        ArrayList<ArrayList> registeredSelect = DatabaseHelper.freeStyleSelect(registeredQuery);

                        //Keep only the stored registered numbers that are no longer registered
                        if (!registeredSelect.isEmpty()) {
                            for (int i = 0; i < registeredSelect.size(); i++) {
                                for (int j = 0; j < tempUpdatedContactList.size(); j++) {
                                    if (registeredSelect.get(i).get(0).toString().equals(tempUpdatedContactList.get(j).getUsername())) {
                                        // After remove(i), the next row shifts into slot i. The
                                        // i-- makes the outer loop check that row instead of
                                        // skipping it. For example, rows [A, B, C] checked against
                                        // [B] leave [A, C].
                                        registeredSelect.remove(i);
                                        i--;
                                        break;
                                    }
                                }
                            }
                        }

                        // Whatever rows remain were registered before this sync but are missing
                        // from the server's list.
                        if (registeredSelect.size() > 0) {
                            for (int i = 0; i < registeredSelect.size(); i++) {
                                // The is_registered condition limits the delete to registered
                                // rows, so an unregistered row with the same number survives.
                                String deleteContactQuery = "DELETE FROM contactlist WHERE phone_number = " + sqlLiteral(registeredSelect.get(i).get(0)) + " AND is_registered = '1'";
                                DatabaseHelper.freeStyleQuery(deleteContactQuery);
                            }
                        }

                        Log.i(tag, "xunRegisteredContact = " + xunRegisteredContact);

                        // The joined number string is saved under "registeredXunList" in the
                        // private "xunPreferences" file.
                        SharedPreferences sharedpreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("registeredXunList", xunRegisteredContact);
                        editor.apply();
                        // apply() queues an asynchronous write. commit() then writes synchronously
                        // and returns a result that is ignored here.
                        editor.commit();

                        FragmentManager manager1 = getSupportFragmentManager();
                        InviteFriendFragment inviteFriendFragment = (InviteFriendFragment) manager1.findFragmentByTag("Invite Friend");
                        if (inviteFriendFragment != null) {
                            inviteFriendFragment.contactList.clear();
                            inviteFriendFragment.tempContactList.clear();
                            // Works on a copy so that filtering out the user's own number leaves
                            // the application's list unchanged.
                            ArrayList<Contact> tempContactList = new ArrayList<>();
                            tempContactList.addAll(application.getOtherContactList());
                            for (int j = 0; j < tempContactList.size(); j++) {
                                // The signed-in user's own number is never offered as someone to
                                // invite.
                                if (!tempContactList.get(j).getUsername().equals(application.getUsername())) {
                                    inviteFriendFragment.contactList.add(tempContactList.get(j));
                                }
                            }

                            // Sorted case-insensitively by name. Names that differ only in case,
                            // e.g. "anna" and "Anna", are then ordered case-sensitively so their
                            // order is stable. A null name makes the comparison throw.
                            Collections.sort(inviteFriendFragment.contactList, new Comparator<Contact>() {
                                @Override
                                public int compare(Contact lhs, Contact rhs) {
                                    int ret = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                                    if (ret == 0) {
                                        ret = compareName(lhs, rhs);
                                    }
                                    return ret;
                                }

                                public int compareName(Contact lhs, Contact rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                            // The temporary list mirrors the sorted list after sorting, so both
                            // hold the same order.
                            inviteFriendFragment.tempContactList.addAll(inviteFriendFragment.contactList);
                            inviteFriendFragment.adapter.notifyDataSetChanged();
                            // dismissLoadingDialog() can run up to three times in one callback:
                            // here, for Add Contact, and once more after the if/else.
                            dismissLoadingDialog();
                        }

                        FragmentManager manager2 = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager2.findFragmentByTag("Business Department Chatroom List");
                        if (businessDepartmentChatroomListFragment != null) {
                            // The chatroom lists are reloaded because contact names written into
                            // the chatroom table may have changed.
                            businessDepartmentChatroomListFragment.loadChatroomList();
                        }

                        FragmentManager manager3 = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager3.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            chatroomListFragment.loadChatroomList();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only the fragment named by the current view receives the response. If the
                    // current view has no entry in this chain, or its fragment is not found by
                    // tag, the response is dropped.
                    if (application.getCurrentViewFragment().equals("Chatroom List")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            chatroomListFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) manager.findFragmentByTag("Business Detail");
                        if (businessDetailFragment != null) {
                            businessDetailFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager.findFragmentByTag("Business Department Chatroom List");
                        if (businessDepartmentChatroomListFragment != null) {
                            businessDepartmentChatroomListFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) manager.findFragmentByTag("Chat Inbox");
                        if (chatInboxFragment != null) {
                            chatInboxFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ContactProfileFragment contactProfileFragment = (ContactProfileFragment) manager.findFragmentByTag("Contact Profile");
                        if (contactProfileFragment != null) {
                            contactProfileFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    }else if (application.getCurrentViewFragment().equals("Tag Info")) {
                        FragmentManager manager = getSupportFragmentManager();
                        TagInfoFragment tagInfoFragment = (TagInfoFragment) manager.findFragmentByTag("Tag Info");
                        if (tagInfoFragment != null) {
                            tagInfoFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Search Business")) {
                        FragmentManager manager = getSupportFragmentManager();
                        SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) manager.findFragmentByTag("Search Business");
                        if (searchBusinessFragment != null) {
                            searchBusinessFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("View Profile")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ViewProfileFragment viewProfileFragment = (ViewProfileFragment) manager.findFragmentByTag("View Profile");
                        if (viewProfileFragment != null) {
                            viewProfileFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Following")) {
                        FragmentManager manager = getSupportFragmentManager();
                        FollowingFragment followingFragment = (FollowingFragment) manager.findFragmentByTag("Following");
                        if (followingFragment != null) {
                            followingFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Blocked Business")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BlockBusinessFragment blockedBusinessFragment = (BlockBusinessFragment) manager.findFragmentByTag("Blocked Business");
                        if (blockedBusinessFragment != null) {
                            blockedBusinessFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Blocked")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BlockedFragment blockedFragment = (BlockedFragment) manager.findFragmentByTag("Blocked");
                        if (blockedFragment != null) {
                            blockedFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    }  else if (application.getCurrentViewFragment().equals("About")) {
                        FragmentManager manager = getSupportFragmentManager();
                        AboutFragment aboutFragment = (AboutFragment) manager.findFragmentByTag("About");
                        if (aboutFragment != null) {
                            aboutFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                        FragmentManager manager = getSupportFragmentManager();
                        AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment) manager.findFragmentByTag("Add Block Contact");
                        if (addBlockContactFragment != null) {
                            addBlockContactFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                        FragmentManager manager = getSupportFragmentManager();
                        AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                        if (addContactFragment != null) {
                            addContactFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    }
                }

                // Runs for every successful response, on both branches, even if the sync above
                // threw.
                dismissLoadingDialog();
            }
        });
        webService.setConnectionErrorListener(new WebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // isProcessing is cleared on the fragment named by the current view, so that
                // fragment can send a new request.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) manager.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager.findFragmentByTag("Business Department Chatroom List");
                    if (businessDepartmentChatroomListFragment != null) {
                        businessDepartmentChatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) manager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) manager.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    FragmentManager manager = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) manager.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment) manager.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    FragmentManager manager = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment) manager.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment) manager.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment) manager.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                // Chatroom List and Forward Chatroom show the network-error message. Every other
                // screen gets the connection error dialog instead.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    displayNetworkErrorMessage(false);
                } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                    //Check forward chatroom page content to see what to pass in here
                    FragmentManager manager = getSupportFragmentManager();
                    ForwardChatroomFragment forwardChatroomFragment = (ForwardChatroomFragment) manager.findFragmentByTag("Forward Chatroom");
                    if (forwardChatroomFragment != null) {
                        // Anything but GONE counts as showing the selection row, so INVISIBLE
                        // passes true just as VISIBLE does.
                        if (forwardChatroomFragment.selectionBtnRow.getVisibility() == View.VISIBLE || forwardChatroomFragment.selectionBtnRow.getVisibility() == View.INVISIBLE) {
                            displayNetworkErrorMessage(true);
                        } else {
                            displayNetworkErrorMessage(false);
                        }
                    } else {
                        displayNetworkErrorMessage(false);
                    }
                } else {
                    connectErrorDialog();
                }
            }
        });
        webService.setTaskErrorListener(new WebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                // Every branch clears isProcessing on the fragment for the current view. A few
                // branches also act on particular server responses.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) manager.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;

                        Map data = response.getData();

                        // An errorCode of "-100" is the only case that continues with the local
                        // update. Any other error only clears the flag and shows the dialog below.
                        if (callurl.equals("/xun/business/follow/add")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                //Continue processing
                                businessDetailFragment.followed = true;

                                // Restricted to the current user's rows, so the same business
                                // saved under another account on this device is left unchanged.
                                String updateQuery = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                // The screen is refreshed after both the fragment field and the
                                // local table have been updated.
                                businessDetailFragment.setFollowingStatus();

                                // The bundle carries the fragment's current state, with the new
                                // followed flag, to onFragmentCallBack(). "type" is always sent
                                // empty.
                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        } else if (callurl.contains("/xun/business/follow/delete")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                //Continue processing
                                businessDetailFragment.followed = false;

                                String updateQuery = "UPDATE business SET business_followed = 0 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                businessDetailFragment.setFollowingStatus();

                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        } else if (callurl.equals("/xun/business/block")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = true;
                                //Add to list of blocked businesses
                                ArrayList<String> businessBlockList = application.getBusinessBlockList();
                                // Checked first, so the same uuid is never added to the block list
                                // twice.
                                if (!businessBlockList.contains(businessDetailFragment.uuid)) {
                                    businessBlockList.add(businessDetailFragment.uuid);
                                    application.setBusinessBlockList(businessBlockList);
                                }

                                //Continue processing
                                String updateQuery = "UPDATE business SET business_block = 1 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                businessDetailFragment.setBlockedStatus();
                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        } else if (callurl.equals("/xun/business/unblock")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = false;
                                //Remove from list of blocked businesses
                                ArrayList businessBlockList = application.getBusinessBlockList();
                                // The new list drops every entry equal to this uuid, not just the
                                // first.
                                ArrayList<String> tempBusinessBlockList = new ArrayList<>();
                                for (int i = 0; i < businessBlockList.size(); i++) {
                                    if (!businessBlockList.get(i).equals(businessDetailFragment.uuid)) {
                                        // The cast is to String because the list is read through a
                                        // raw ArrayList.
                                        tempBusinessBlockList.add((String) businessBlockList.get(i));
                                    }
                                }

                                application.setBusinessBlockList(tempBusinessBlockList);

                                //Continue processing
                                String updateQuery = "UPDATE business SET business_block = 0 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                businessDetailFragment.setBlockedStatus();

                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager.findFragmentByTag("Business Department Chatroom List");
                    if (businessDepartmentChatroomListFragment != null) {
                        businessDepartmentChatroomListFragment.isProcessing = false;

                        Map data = response.getData();

                        if (callurl.equals("/xun/business/follow/add")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                //Continue processing
                                businessDepartmentChatroomListFragment.followed = true;

                                String updateQuery = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDepartmentChatroomListFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                // The follow row is hidden and the chatroom list reloaded before
                                // the fragment callback runs.
                                businessDepartmentChatroomListFragment.xunFollowBusinessRow.setVisibility(View.GONE);
                                businessDepartmentChatroomListFragment.loadChatroomList();
                                onFragmentCallBack("Business Department Chatroom List", null);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) manager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) manager.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;

                        Map data = response.getData();

                        // Only an errorCode of "-100" changes the block state. On block, the
                        // label, its grey colour and the grey icon all switch together.
                        if (callurl.equals("/xun/user/block")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = true;
                                contactProfileFragment.blockUserLabel.setText(R.string.main_label_unblock);
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block_grey);
                                // The bundle carries the profile's image, notification, ringtone,
                                // mute time and the new blocked flag.
                                Bundle bundle = new Bundle();
                                bundle.putByteArray("image", contactProfileFragment.image);
                                bundle.putBoolean("notification", contactProfileFragment.notification);
                                bundle.putString("ringtone", contactProfileFragment.ringtone);
                                bundle.putBoolean("blocked", contactProfileFragment.blocked);
                                bundle.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", bundle);
                            }
                        } else if (callurl.equals("/xun/user/unblock")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = false;
                                contactProfileFragment.blockUserLabel.setText(R.string.main_label_block);
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block);
                                Bundle bundle = new Bundle();
                                bundle.putByteArray("image", contactProfileFragment.image);
                                bundle.putBoolean("notification", contactProfileFragment.notification);
                                bundle.putString("ringtone", contactProfileFragment.ringtone);
                                bundle.putBoolean("blocked", contactProfileFragment.blocked);
                                bundle.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", bundle);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    FragmentManager manager = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) manager.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment) manager.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    FragmentManager manager = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment) manager.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment) manager.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment) manager.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment) manager.findFragmentByTag("Add Block Contact");
                    if (addBlockContactFragment != null) {
                        addBlockContactFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                // The loading dialog is dismissed before the error dialog is shown.
                dismissLoadingDialog();

                Log.i(tag, callurl + " (Status) => " + response.getStatus());
                Log.i(tag, callurl + " (Code) => " + response.getCode());
                Log.i(tag, callurl + " (Message) => " + response.getMessage());
                // Every task error ends with the server's message in a common dialog, including
                // the "-100" cases handled above.
                displayCommonDialog(response.getMessage(), null);
            }
        });
        // All three listeners are set before the request is sent, so whichever outcome arrives has
        // a handler.
        webService.callAPI();
    }

    /**
     * Turns any value into a quoted SQL literal, with embedded quotes doubled. For example, O'Neil
     * becomes 'O''Neil'. A null value goes through String.valueOf, so it is stored as the text
     * 'null', not as SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Passes data reported by a fragment on to the other fragments that show it
     * @param type the fragment that reports
     * @param data the reported data
     */
    public void onFragmentCallBack(String type, Bundle data) {
        // type must be non-null, because every branch calls type.equals. data must be non-null for
        // "Business Detail", "Add Contact", both forward types and "Storage Detail", which read it
        // without a check. The other branches test data for null first.
        Log.i(tag, "Type = " + type + ", Data = " + data);

        if(type.equals("Business Detail")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if (chatInboxFragment != null) {
                // Only the inbox showing the same business takes the detail fields. A missing
                // "uuid" becomes "", so it matches only a fragment whose uuid is also "". The
                // "Clear Chat" and "parentFragment" checks below run whatever the uuid.
                if (data.getString("uuid", "").equals(chatInboxFragment.uuid)) {
                    chatInboxFragment.email = data.getString("email", "");
                    chatInboxFragment.name = data.getString("name", "");
                    chatInboxFragment.website = data.getString("website", "");
                    chatInboxFragment.address1 = data.getString("address1", "");
                    chatInboxFragment.address2 = data.getString("address2", "");
                    chatInboxFragment.city = data.getString("city", "");
                    chatInboxFragment.state = data.getString("state", "");
                    chatInboxFragment.postal = data.getString("postal", "");
                    chatInboxFragment.country = data.getString("country", "");
                    chatInboxFragment.info = data.getString("info", "");
                    chatInboxFragment.verified = data.getBoolean("verified", false);
                    chatInboxFragment.status = data.getInt("status", 0);
                    chatInboxFragment.companySize = data.getString("companySize", "");
                    chatInboxFragment.followed = data.getBoolean("followed", false);
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);
                }
                if (data.getString("type", "").equals("Clear Chat")) {
                    chatInboxFragment.chatInboxListItems.clear();
                }
                if (data.getString("parentFragment", "").equals("Chat Inbox")) {
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    // Notification settings are applied only when the detail screen was opened
                    // from the inbox. A missing "ringtone" falls back to the application's default
                    // sound.
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                }
            }

            TagInfoFragment tagInfoFragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
            if (tagInfoFragment != null) {
                // The tag info screen takes only notification, block and mute settings, and only
                // for a matching uuid.
                if(data.getString("uuid", "").equals(tagInfoFragment.uuid)) {
                    tagInfoFragment.notification = data.getBoolean("notification", true);
                    tagInfoFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    tagInfoFragment.blocked = data.getBoolean("blocked", false);
                    tagInfoFragment.muteTime = data.getLong("muteNotification", 0);
                }
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            if (businessDepartmentChatroomListFragment != null) {
                if (data.getString("uuid", "").equals(businessDepartmentChatroomListFragment.uuid)) {
                    businessDepartmentChatroomListFragment.email = data.getString("email", "");
                    businessDepartmentChatroomListFragment.name = data.getString("name", "");
                    businessDepartmentChatroomListFragment.website = data.getString("website", "");
                    businessDepartmentChatroomListFragment.address1 = data.getString("address1", "");
                    businessDepartmentChatroomListFragment.address2 = data.getString("address2", "");
                    businessDepartmentChatroomListFragment.city = data.getString("city", "");
                    businessDepartmentChatroomListFragment.state = data.getString("state", "");
                    businessDepartmentChatroomListFragment.postal = data.getString("postal", "");
                    businessDepartmentChatroomListFragment.country = data.getString("country", "");
                    businessDepartmentChatroomListFragment.info = data.getString("info", "");
                    businessDepartmentChatroomListFragment.verified = data.getBoolean("verified", false);
                    businessDepartmentChatroomListFragment.status = data.getInt("status", 0);
                    businessDepartmentChatroomListFragment.companySize = data.getString("companySize", "");
                    businessDepartmentChatroomListFragment.followed = data.getBoolean("followed", false);
                    businessDepartmentChatroomListFragment.notification = data.getBoolean("notification", true);
                    businessDepartmentChatroomListFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    businessDepartmentChatroomListFragment.blocked = data.getBoolean("blocked", false);
                    businessDepartmentChatroomListFragment.muteTime = data.getLong("muteNotification", 0);
                    businessDepartmentChatroomListFragment.departmentName = data.getString("departmentName", "");
                }
                // The chatroom list reloads even when the uuid does not match, so department lists
                // for other businesses still refresh.
                businessDepartmentChatroomListFragment.loadChatroomList();
                Log.i(tag, "get=>" + data);
            }

            FollowingFragment followingFragment = (FollowingFragment) getSupportFragmentManager().findFragmentByTag("Following");
            if(followingFragment != null) {
                // A missing "followed" key counts as false, so a bundle without it removes the
                // business from the list. Only the first item with that uuid is removed.
                if(!data.getBoolean("followed", false)) {
                    for(int i = 0; i < followingFragment.followingListItems.size(); i++) {
                        if(data.getString("uuid", "").equals(followingFragment.followingListItems.get(i).getUuid())) {
                            followingFragment.followingListItems.remove(i);
                            break;
                        }
                    }
                    followingFragment.adapter.notifyDataSetChanged();
                } else {
                    // Only the profile fields and the follow and block flags are copied.
                    // Notification, ringtone and mute settings do not reach the Business entry.
                    Business business = new Business();
                    business.setUuid(data.getString("uuid", ""));
                    business.setEmail(data.getString("email", ""));
                    business.setName(data.getString("name", ""));
                    business.setWebsite(data.getString("website", ""));
                    business.setAddress1(data.getString("address1", ""));
                    business.setAddress2(data.getString("address2", ""));
                    business.setCity(data.getString("city", ""));
                    business.setState(data.getString("state", ""));
                    business.setPostal(data.getString("postal", ""));
                    business.setCountry(data.getString("country", ""));
                    business.setInfo(data.getString("info", ""));
                    business.setVerified(data.getBoolean("verified", false));
                    business.setStatus(data.getInt("status", 0));
                    business.setCompanySize(data.getString("companySize", ""));
                    business.setFollowed(data.getBoolean("followed", false));
                    business.setBlock(data.getBoolean("blocked", false));

                    // An add happens only when no item already has this uuid. Starting from [A,
                    // B], "followed" = true for B leaves [A, B], and "followed" = false for B
                    // gives [A]. Every item in the list must have a non-null uuid, since getUuid()
                    // is dereferenced.
                    boolean addBusiness = true;
                    for(int i = 0; i < followingFragment.followingListItems.size(); i++) {
                        if(followingFragment.followingListItems.get(i).getUuid().equals(data.getString("uuid", ""))) {
                            addBusiness = false;
                        }
                    }
                    if(addBusiness) {
                        followingFragment.followingListItems.add(business);
                    }
                    followingFragment.adapter.notifyDataSetChanged();
                }
            }

            BlockBusinessFragment blockBusinessFragment = (BlockBusinessFragment) getSupportFragmentManager().findFragmentByTag("Blocked Business");
            if(blockBusinessFragment != null) {
                // Same add/remove rule as the following list, keyed on "blocked". A missing key
                // counts as unblocked and removes the entry.
                if(!data.getBoolean("blocked", false)) {
                    for(int i = 0; i < blockBusinessFragment.blockedBusinessListItems.size(); i++) {
                        if(data.getString("uuid", "").equals(blockBusinessFragment.blockedBusinessListItems.get(i).getUuid())) {
                            blockBusinessFragment.blockedBusinessListItems.remove(i);
                            break;
                        }
                    }
                    blockBusinessFragment.adapter.notifyDataSetChanged();
                } else {
                    Business business = new Business();
                    business.setUuid(data.getString("uuid", ""));
                    business.setEmail(data.getString("email", ""));
                    business.setName(data.getString("name", ""));
                    business.setWebsite(data.getString("website", ""));
                    business.setAddress1(data.getString("address1", ""));
                    business.setAddress2(data.getString("address2", ""));
                    business.setCity(data.getString("city", ""));
                    business.setState(data.getString("state", ""));
                    business.setPostal(data.getString("postal", ""));
                    business.setCountry(data.getString("country", ""));
                    business.setInfo(data.getString("info", ""));
                    business.setVerified(data.getBoolean("verified", false));
                    business.setStatus(data.getInt("status", 0));
                    business.setCompanySize(data.getString("companySize", ""));
                    business.setFollowed(data.getBoolean("followed", false));
                    business.setBlock(data.getBoolean("blocked", false));

                    boolean addBusiness = true;
                    for(int i = 0; i < blockBusinessFragment.blockedBusinessListItems.size(); i++) {
                        if(blockBusinessFragment.blockedBusinessListItems.get(i).getUuid().equals(data.getString("uuid", ""))) {
                            addBusiness = false;
                        }
                    }
                    if(addBusiness) {
                        blockBusinessFragment.blockedBusinessListItems.add(business);
                    }
                    blockBusinessFragment.adapter.notifyDataSetChanged();
                }
            }

            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }

        } else if(type.equals("View Profile")) {
            // popBackStack throws IllegalStateException once the activity state has been saved.
            // That case is ignored here and the screen stays as it is.
            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Chat Inbox")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if (chatInboxFragment != null) {
                if(data != null) {
                    chatInboxFragment.image = data.getByteArray("image");
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);

                    // "Clear Chat" empties the inbox's message list in memory. The same check
                    // appears in the "Contact Profile" and "Tag Info" branches.
                    if (data.getString("type", "").equals("Clear Chat")) {
                        chatInboxFragment.chatInboxListItems.clear();
                    }
                }
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            if (businessDepartmentChatroomListFragment != null) {
                businessDepartmentChatroomListFragment.loadChatroomList();
            }

            // Any exception from refreshing the chatroom list is printed and dropped, so the
            // earlier inbox and department updates stay in place.
            try {
                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                if (chatroomListFragment != null) {
                    chatroomListFragment.loadChatroomList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(type.equals("Add Contact")) {
            Bundle bundle = new Bundle();
            bundle.putString("parentFragment", "Chatroom List");
            // The application's current chatroom is set before the inbox opens. It is "" when the
            // bundle has no "chatroomID".
            application.setCurrentChatroomID(data.getString("chatroomID", ""));
            bundle.putString("chatroomID", data.getString("chatroomID", ""));
            bundle.putString("name", data.getString("name", ""));
            bundle.putByteArray("image", data.getByteArray("image"));
            bundle.putString("chatroomType", data.getString("chatroomType", ""));
            bundle.putString("defaultColor", data.getString("defaultColor", ""));
            bundle.putBoolean("notification", data.getBoolean("notification", true));
            bundle.putString("ringtone", data.getString("ringtone", application.getDefaultNotificationSound()));
            bundle.putLong("muteNotification", data.getLong("muteNotification", 0));
            bundle.putBoolean("blocked", data.getBoolean("blocked", false));

            // callFragment sits in the same try as the pop. If the pop throws, the inbox is not
            // opened either.
            try {
                getSupportFragmentManager().popBackStack();
                callFragment("Chat Inbox", bundle);
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Contact Profile")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

            if (chatInboxFragment != null) {
                if(data != null) {
                    chatInboxFragment.image = data.getByteArray("image");
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);

                    if (data.getString("type", "").equals("Clear Chat")) {
                        chatInboxFragment.chatInboxListItems.clear();
                    }
                }
            }

            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if(type.equals("Chatroom List")) {
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
                // The adapter is notified right after the reload, unlike the other branches that
                // only call loadChatroomList.
                chatroomListFragment.adapter.notifyDataSetChanged();
            }
        } else if(type.equals("Business Department Chatroom List")) {
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            if (businessDepartmentChatroomListFragment != null) {
                if(data != null) {
                    businessDepartmentChatroomListFragment.image = data.getByteArray("image");
                    businessDepartmentChatroomListFragment.notification = data.getBoolean("notification", true);
                    businessDepartmentChatroomListFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    businessDepartmentChatroomListFragment.blocked = data.getBoolean("blocked", false);
                    // getString without a default gives null when "name" or "departmentName" is
                    // absent. Other fields here fall back to "" or false instead.
                    businessDepartmentChatroomListFragment.name = data.getString("name");
                    businessDepartmentChatroomListFragment.departmentName = data.getString("departmentName");
                    businessDepartmentChatroomListFragment.muteTime = data.getLong("muteNotification", 0);
                    businessDepartmentChatroomListFragment.followed = data.getBoolean("followed", false);

                    businessDepartmentChatroomListFragment.loadChatroomList();
                }
            }
        } else if(type.equals("Tag Info")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if (chatInboxFragment != null) {
                if(data != null) {
                    chatInboxFragment.image = data.getByteArray("image");
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.name = data.getString("name");
                    chatInboxFragment.departmentName = data.getString("departmentName");
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);

                    if (data.getString("type", "").equals("Clear Chat")) {
                        chatInboxFragment.chatInboxListItems.clear();
                    }
                }
            }

            TagInfoFragment tagInfoFragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
            if (tagInfoFragment != null) {
                if(data != null) {
                    tagInfoFragment.image = data.getByteArray("image");
                    tagInfoFragment.notification = data.getBoolean("notification", true);
                    tagInfoFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    tagInfoFragment.blocked = data.getBoolean("blocked", false);
                    tagInfoFragment.name = data.getString("name");
                    tagInfoFragment.departmentName = data.getString("departmentName");
                    tagInfoFragment.muteTime = data.getLong("muteNotification", 0);
                }
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            // The department chatroom list is emptied only for a "Clear Chat" bundle, before its
            // settings are copied and the list reloads.
            if (businessDepartmentChatroomListFragment != null && data != null && data.getString("type", "").equals("Clear Chat")) {
                businessDepartmentChatroomListFragment.chatroomListItems.clear();
            }

            if (businessDepartmentChatroomListFragment != null) {
                if(data != null) {
                    businessDepartmentChatroomListFragment.image = data.getByteArray("image");
                    businessDepartmentChatroomListFragment.notification = data.getBoolean("notification", true);
                    businessDepartmentChatroomListFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    businessDepartmentChatroomListFragment.blocked = data.getBoolean("blocked", false);
                    businessDepartmentChatroomListFragment.departmentName = data.getString("departmentName");
                    businessDepartmentChatroomListFragment.muteTime = data.getLong("muteNotification", 0);

                    businessDepartmentChatroomListFragment.loadChatroomList();
                }
            }

            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if(type.equals("Forward Chatroom")) {
            // Read from the inbox on screen before anything is popped. It stays "" when there is
            // no inbox, and that takes the two-pop path.
            String chatroomType = "";
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if(chatInboxFragment != null) {
                chatroomType = chatInboxFragment.chatroomType;
            }

            Bundle bundle = new Bundle();
            bundle.putString("parentFragment", "Chatroom List");
            application.setCurrentChatroomID(data.getString("chatroomID", ""));
            bundle.putString("chatroomID", data.getString("chatroomID", ""));
            bundle.putString("name", data.getString("name", ""));
            bundle.putByteArray("image", data.getByteArray("image"));
            // Defaults differ from the "Add Contact" branch. A missing "chatroomType" becomes
            // "private", a missing "pinned" or "blocked" becomes true, and a missing
            // "defaultColor" takes the chatroom_default_color resource.
            bundle.putString("chatroomType", data.getString("chatroomType", "private"));
            bundle.putString("defaultColor", data.getString("defaultColor", getResources().getString(R.string.chatroom_default_color)));
            bundle.putBoolean("notification", data.getBoolean("notification", true));
            bundle.putString("ringtone", data.getString("ringtone", application.getDefaultNotificationSound()));
            bundle.putBoolean("pinned", data.getBoolean("pinned", true));
            bundle.putLong("pinnedTimestamp", data.getLong("pinnedTimestamp", 0));
            bundle.putBoolean("blocked", data.getBoolean("blocked", true));
            bundle.putStringArrayList("forwardMessage", data.getStringArrayList("forwardMessage"));


            try {
                // A business chatroom pops three back-stack entries before opening the inbox. Any
                // other chatroom type pops two. The counts must match how many screens sit above
                // the destination.
                if(chatroomType.equals("business")) {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    callFragment("Chat Inbox", bundle);
                } else {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    callFragment("Chat Inbox", bundle);
                }
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Forward Business Department Chatroom")) {
            String chatroomType = "";
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if(chatInboxFragment != null) {
                chatroomType = chatInboxFragment.chatroomType;
            }

            // Send to first destination (Top)
            Bundle bundle = new Bundle();
            bundle.putString("parentFragment", "Chatroom List");
            bundle.putString("userUuid", data.getString("userUuid", ""));
            bundle.putString("uuid", data.getString("uuid", ""));
            bundle.putString("name", data.getString("name", ""));
            if(data.getByteArray("image") != null) {
                bundle.putByteArray("image", data.getByteArray("image"));
            } else {
                bundle.putByteArray("image", null);
            }
            bundle.putString("email", data.getString("email", ""));
            bundle.putString("website", data.getString("website", ""));
            bundle.putString("address1", data.getString("address1", ""));
            bundle.putString("address2", data.getString("address2", ""));
            bundle.putString("city", data.getString("city", ""));
            bundle.putString("state", data.getString("state", ""));
            bundle.putString("postal", data.getString("postal", ""));
            bundle.putString("country", data.getString("country", ""));
            bundle.putString("info", data.getString("info", ""));
            bundle.putBoolean("verified", data.getBoolean("verified", false));
            bundle.putInt("status", data.getInt("status", 0));
            bundle.putString("companySize", data.getString("companySize", ""));
            bundle.putLong("createdDate", data.getLong("createdDate", 0));
            bundle.putBoolean("followed", data.getBoolean("followed", false));
            bundle.putBoolean("pinned", data.getBoolean("pinned", true));
            bundle.putLong("pinnedTimestamp", data.getLong("pinnedTimestamp", 0));
            bundle.putBoolean("blocked", data.getBoolean("blocked", true));

            // No default is given, so the application's current chatroom becomes null when
            // "chatroomID" is missing.
            application.setCurrentChatroomID(data.getString("chatroomID"));

            // Send to second destination
            Bundle bundle1 = new Bundle();
            bundle1.putString("parentFragment", "Business Department Chatroom List");
            bundle1.putString("chatroomID", data.getString("chatroomID", ""));
            bundle1.putString("userUuid", data.getString("userUuid", ""));
            bundle1.putString("uuid", data.getString("uuid", ""));
            bundle1.putString("email", data.getString("email", ""));
            bundle1.putString("name", data.getString("name", ""));
            bundle1.putString("departmentName", data.getString("departmentName", ""));
            if(data.getByteArray("image") != null) {
                bundle1.putByteArray("image", data.getByteArray("displayPicture"));
            } else {
                data.putByteArray("image", null);
            }
            bundle1.putString("chatroomType", data.getString("chatroomType", ""));
            bundle1.putString("defaultColor", data.getString("defaultColor", getResources().getString(R.string.chatroom_default_color)));
            bundle1.putBoolean("notification", data.getBoolean("notification", false));
            bundle1.putString("ringtone", data.getString("ringtone", application.getDefaultNotificationSound()));
            bundle1.putString("website", data.getString("website", ""));
            bundle1.putString("address1", data.getString("address1", ""));
            bundle1.putString("address2", data.getString("address2", ""));
            bundle1.putString("city", data.getString("city", ""));
            bundle1.putString("state", data.getString("state", ""));
            bundle1.putString("postal", data.getString("postal", ""));
            bundle1.putString("country", data.getString("country", ""));
            bundle1.putString("info", data.getString("info", ""));
            bundle1.putBoolean("verified", data.getBoolean("verified", false));
            bundle1.putInt("status", data.getInt("status", 0));
            bundle1.putString("companySize", data.getString("companySize", ""));
            bundle1.putLong("createdDate", data.getLong("createdDate", 0));
            bundle1.putBoolean("followed", data.getBoolean("followed", false));
            bundle1.putBoolean("pinned", data.getBoolean("pinned", true));
            bundle1.putLong("pinnedTimestamp", data.getLong("pinnedTimestamp", 0));
            bundle1.putBoolean("blocked", data.getBoolean("blocked", true));
            bundle1.putStringArrayList("forwardMessage", data.getStringArrayList("forwardMessage"));

            try {
                // One more entry is popped than in "Forward Chatroom", on both paths: four for
                // business and three otherwise. Two screens are then pushed.
                if(chatroomType.equals("business")) {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    // The department list is opened first, so the inbox ends up on top and going
                    // back returns to the list.
                    callFragment("Business Department Chatroom List", bundle);
                    callFragment("Chat Inbox", bundle1);
                } else {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    callFragment("Business Department Chatroom List", bundle);
                    callFragment("Chat Inbox", bundle1);
                }
            } catch (IllegalStateException e) {

            }
        } else if (type.equals("Blocked")) {
            BlockedFragment blockedFragment = (BlockedFragment) getSupportFragmentManager().findFragmentByTag("Blocked");

            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Chat Setting")) {
            // "Chat Setting" and "Notification" only refresh the chatroom list. data is not read.
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if(chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if (type.equals("Notification")) {
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if(chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if(type.equals("Storage Usage")) {
            StorageUsageFragment storageUsageFragment = (StorageUsageFragment) getSupportFragmentManager().findFragmentByTag("Storage Usage");
            if(storageUsageFragment != null) {
                // The storage list reloads and redraws even when the pop throws, because that call
                // sits outside the try.
                try {
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {

                }

                storageUsageFragment.loadList();
                storageUsageFragment.adapter.notifyDataSetChanged();
            }
        } else if (type.equals("Storage Detail")) {
            // A missing "hasTagMsgs" counts as true. With tag messages, one entry is popped and
            // the tag storage list reloads. Without them, two entries are popped and the overall
            // storage list reloads instead.
            if(data.getBoolean("hasTagMsgs", true)) {
                FragmentStorageUsageTag fragmentStorageUsageTag = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");
                if(fragmentStorageUsageTag != null) {
                    try {
                        getSupportFragmentManager().popBackStack();
                        // The reload is inside the try, so it is skipped when the pop throws.
                        fragmentStorageUsageTag.loadList();
                    } catch (IllegalStateException e) {

                    }
                }
            } else {
                StorageUsageFragment storageUsageFragment = (StorageUsageFragment) getSupportFragmentManager().findFragmentByTag("Storage Usage");
                if (storageUsageFragment != null) {
                    try {
                        getSupportFragmentManager().popBackStack();
                        getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {

                    }

                    storageUsageFragment.loadList();
                    storageUsageFragment.adapter.notifyDataSetChanged();
                }
            }
        } else if(type.equals("Storage Usage Tag")) {
            FragmentStorageUsageTag fragmentStorageUsageTag = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");
            if (fragmentStorageUsageTag != null) {
                try {
                    // Here the tag list reloads before two entries are popped. Neither pop runs if
                    // loadList throws IllegalStateException.
                    fragmentStorageUsageTag.loadList();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {

                }
            }
        }
    }

    public void displayNetworkErrorMessage(boolean selectionTab)
    {
        // Layout params and visibility may only be changed on the UI thread, so this can be called
        // from any thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The cast requires the layout to sit inside a RelativeLayout, or it throws
                // ClassCastException.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkErrorMessageLayout.getLayoutParams();

                if(selectionTab)
                {
                    // Converts 50 dp to pixels, truncated. For example, density 1.5 gives 75 px
                    // and 2.0 gives 100 px.
                    params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                }
                else
                {
                    params.setMargins(0, 0, 0, 0);
                }

                networkErrorMessageLayout.setLayoutParams(params);

                networkErrorMessageLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same margin rule as above, applied to a layout the caller passes in.
     */
    public void displayNetworkErrorMessage(final RelativeLayout layout, final boolean selectionTab)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();

                if(selectionTab)
                {
                    params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                }
                else
                {
                    params.setMargins(0, 0, 0, 0);
                }

                layout.setLayoutParams(params);

                layout.setVisibility(View.GONE);
            }
        });
    }

    // Sets the top margin of the network error message layout according to the current screen and hides the layout.
    public void displayNetworkErrorMessage()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Matching is by exact string against getCurrentViewFragment(). A null or unlisted
                // name falls through to a zero margin.
                List<String> forwardTabs = new ArrayList<String>();
                forwardTabs.add("Forward Chatroom");

                List<String> detailTabs = new ArrayList<String>();
                detailTabs.add("Business Detail");
                detailTabs.add("Contact Profile");
                detailTabs.add("View Profile");

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkErrorMessageLayout.getLayoutParams();

                // Requires getCurrentActivity() to be non-null, or equals throws.
                if(application.getCurrentActivity().equals("Chatroom List"))
                {
                    // The fragment is null when nothing with this tag is attached. That case gets
                    // no offset.
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                    if(chatroomListFragment != null)
                    {
                        // Only a searching chatroom list pushes the layout down by 50 dp.
                        if(chatroomListFragment.isSearching)
                        {
                            params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                        }
                        else
                        {
                            params.setMargins(0, 0, 0, 0);
                        }
                    }
                    else
                    {
                        params.setMargins(0, 0, 0, 0);
                    }
                }
                else if(forwardTabs.contains(application.getCurrentViewFragment()))
                {
                    params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                }
                else if(detailTabs.contains(application.getCurrentViewFragment()))
                {
                    // Detail screens need a deeper offset. For example, 95 dp at density 3.0 is
                    // 285 px.
                    params.setMargins(0, (int) (application.getScreenDensity() * 95), 0, 0);
                }
                else
                {
                    params.setMargins(0, 0, 0, 0);
                }

                networkErrorMessageLayout.setLayoutParams(params);

                networkErrorMessageLayout.setVisibility(View.GONE);
            }
        });
    }

    public void dismissNetworkErrorMessage()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                networkErrorMessageLayout.setVisibility(View.GONE);
            }
        });
    }

    public void dismissNetworkErrorMessage(final RelativeLayout layout)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                layout.setVisibility(View.GONE);
            }
        });
    }

    public void displayCommonDialog(String cause, Bundle additionalData)
    {
        // A finishing activity can no longer host a dialog window, so nothing is shown then.
        if(!isFinishing())
        {
            // A null or empty cause shows no dialog at all.
            if(cause == null)                               return;
            if(cause.equals(""))                            return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(cause);
            // Back press and outside touches do not close it, so only a button can dismiss it.
            builder.setCancelable(false);
            builder.setPositiveButton(
                    R.string.all_dialog_OK,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    }
            );

            if(additionalData != null)
            {
                // The "" default means a Bundle without "action" adds no second button.
                String action = additionalData.getString("action", "");

                if(action.equals("Selection Settings"))
                {
                    builder.setNegativeButton(
                            R.string.all_dialog_settings,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();

                                    // The "package:" URI opens this app's own system details page.
                                    Intent newActivity = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    startActivity(newActivity);
                                }
                            }
                    );
                }
            }

            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        }
    }

    /**
     * Shows a non-cancelable confirmation dialog whose buttons depend on two keys: the screen name
     * from application.getCurrentViewFragment() and bundle's "type" string. A null message,
     * cancelText or actionText, or an empty message, shows nothing. Empty button labels fall back
     * to the app's default Cancel/OK strings. Every branch except "Notification" and the
     * unknown-screen fallback reads bundle.getString("type"), so callers must pass a bundle
     * carrying that key.
     */
    public void displayConfirmationDialog(String message, String cancelText, String actionText, final Bundle bundle){
        // A dialog cannot be attached to an activity that is finishing, so no dialog is shown once
        // finish has begun.
        if (isFinishing()) {
            return;
        }
        // Empty button labels are allowed and replaced with defaults below, but null labels
        // suppress the dialog entirely.
        if (message != null && cancelText != null && actionText != null) {
            if (!message.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                // Back and outside touches cannot close the dialog, so one of the two buttons
                // always runs. The negative handlers that reset isProcessing depend on this.
                builder.setCancelable(false);
                if (cancelText.equals("")) {
                    cancelText = getString(R.string.all_dialog_cancel);
                }
                if (actionText.equals("")) {
                    actionText = getString(R.string.all_dialog_OK);
                }
                // This default negative button only dismisses. The Block, Ignore and Chat Inbox
                // branches call setNegativeButton again later, and the builder keeps only the last
                // one set.
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // The screen names compared here are the same strings used as fragment tags in
                // findFragmentByTag. Renaming a tag means changing both places.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    if (bundle.getString("type").equals("Delete")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                    // The fragment is looked up when the button is pressed, not
                                    // when the dialog is built. If it has been removed by then,
                                    // the confirm does nothing.
                                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                    if (chatroomListFragment != null) {
                                        chatroomListFragment.deleteChatroom(bundle);
                                        // Leaves long-press selection mode after the delete, then
                                        // closes the selection toolbar, so the list returns to
                                        // normal browsing.
                                        chatroomListFragment.adapter.setSelectionAction(false);
                                        chatroomListFragment.clearSelection();
                                        chatroomListFragment.adapter.isLongPress = false;
                                        closeToolbar();
                                    }
                            }
                        });
                    }else if (bundle.getString("type").equals("Delete Group")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                    if (chatroomListFragment != null) {
                                        chatroomListFragment.deleteChatroom(bundle);
                                        // For each group id in chatroomIdList, its groupinfo and
                                        // groupmember rows are removed after deleteChatroom. An
                                        // empty list removes no rows but still clears the
                                        // selection.
                                        for (int i = 0; i < bundle.getStringArrayList("chatroomIdList").size(); i++) {
                                            // quotes are doubled so the id stays a single SQL literal
                                            String query = "DELETE FROM groupinfo WHERE groupJid ='" + String.valueOf(bundle.getStringArrayList("chatroomIdList").get(i)).replace("'", "''") + "'";
                                            DatabaseHelper.freeStyleSelect(query);
                                            String query2 = "DELETE FROM groupmember WHERE groupJid = '" + String.valueOf(bundle.getStringArrayList("chatroomIdList").get(i)).replace("'", "''") + "'";
                                            DatabaseHelper.freeStyleSelect(query2);
                                        }
                                        chatroomListFragment.clearSelection();
                                        closeToolbar();
                                    }
                            }
                        });
                    }else if (bundle.getString("type").equals("Exit Group")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                if (chatroomListFragment != null) {
                                    displayLoadingDialog("Processing");
                                    // Sends one leave request per selected group, each carrying
                                    // the current user's mobile and that group's jid. An empty
                                    // list sends no request.
                                    for (int i = 0; i < bundle.getStringArrayList("chatroomIdList").size(); i++) {
                                        JsonObject jsonInput = new JsonObject();
                                        jsonInput.addProperty("mobile",application.getUsername());
                                        jsonInput.addProperty("group_jid", bundle.getStringArrayList("chatroomIdList").get(i));
                                        Gson gson = new Gson();
                                        callWebservice("/xun/group_chat/participant/leave", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput),null);
                                    }
                                    chatroomListFragment.clearSelection();
                                    closeToolbar();
                                }
                            }
                        });
                    }else if (bundle.getString("type").equals("Archive")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                if (chatroomListFragment != null) {
                                    // Archive resets the adapter the same way Delete does, so the
                                    // list leaves selection mode after the archive.
                                    chatroomListFragment.archiveChatroom(bundle);
                                    chatroomListFragment.adapter.setSelectionAction(false);
                                    chatroomListFragment.clearSelection();
                                    chatroomListFragment.adapter.isLongPress = false;
                                    closeToolbar();
                                }
                            }
                        });
                    }else{
                        // Any Chatroom List type other than Delete, Delete Group, Exit Group or
                        // Archive runs the sign-out sequence. A new type must get its own branch
                        // above this one, or confirming it signs the user out.
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                if (chatroomListFragment != null) {
                                    // The loading dialog covers the disconnect and cleanup and is
                                    // dismissed before the splash screen starts.
                                    displayLoadingDialog(null);
                                    try {
                                        Log.d(tag, "Disconnecting...");
                                        // Disconnecting and clearing notifications each sit in
                                        // their own try block. A failure in either still lets the
                                        // stored identity below be wiped and the splash screen
                                        // open.
                                        MyXMPP.connection.disconnect();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // cancel all notification
                                    try {
                                        Log.d(tag, "Cancel All Notification 2");
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancelAll();
                                        application.notificationCollection.clear();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Blanks every stored identity field and both flags so the
                                    // next launch treats the device as unregistered. The
                                    // crash-report setting goes back to on rather than being left
                                    // as it was.
                                    application.setUsername("");
                                    application.setPassword("");
                                    application.setCountryCode("");
                                    application.setCountryPhoneCode("");
                                    application.setMobileNumber("");
                                    application.setDisplayName("");
                                    application.setDisplayPicture(null);
                                    application.setIsRegistered(false);
                                    application.setIsProfileSet(false);
                                    application.setSendCrashReportOnOff(true);
                                    dismissLoadingDialog();

                                    // The launcher badge is reset to zero only when the current
                                    // launcher package is not listed in the miui_launcher array
                                    // resource.
                                    List<String> miuiLauncher = Arrays.asList(MainActivity.this.getResources().getStringArray(R.array.miui_launcher));
                                    if(!miuiLauncher.contains(application.getLauncherPackageName())){
                                        ShortcutBadger.applyCount(getApplicationContext(), 0);
                                    }

                                    Intent sendBackToMainSplash = new Intent(MainActivity.this, SplashActivity.class);
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing SplashActivity
                                    // and removes everything above it in the task. The finish()
                                    // that follows also closes this activity, so Back cannot
                                    // return to the signed-out screen.
                                    sendBackToMainSplash.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(sendBackToMainSplash);
                                    finish();
                                }
                            }
                        });
                    }
                }else{
                    if (application.getCurrentViewFragment().equals("Contact Profile")) {
                        if (bundle.getString("type").equals("Block")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                        ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                                        if (contactProfileFragment != null) {
                                            displayLoadingDialog(null);
                                            dialog.dismiss();
                                            JsonObject jsonInput = new JsonObject();
                                            jsonInput.addProperty("mobile", application.getUsername());
                                            // Stripping the chat domain suffix from the chatroom
                                            // id leaves the bare number. That number is sent as
                                            // block_mobile and stored as the blocked contact.
                                            jsonInput.addProperty("block_mobile", contactProfileFragment.chatroomID.replace("@" + BuildConfig.host, ""));
                                            Log.i(tag, "check=>" + contactProfileFragment.chatroomID.replace("@" + BuildConfig.host, ""));
                                            BlockedUser blockedUser = new BlockedUser();
                                            blockedUser.setBlockedContactNumber(contactProfileFragment.chatroomID.replace("@" + BuildConfig.host, ""));
                                            // Stored in whole seconds: 5,250 ms becomes 5.
                                            long currentTimestamp = System.currentTimeMillis() / 1000;
                                            blockedUser.setBlockedTimestamp(currentTimestamp);
                                            // The local blocked-user record and the chatroom_block
                                            // flag are written before the block request is sent.
                                            db.addBlockedUser(blockedUser);

                                            // quotes are doubled so the values stay single SQL literals
                                            String query = "UPDATE chatroom SET chatroom_block = 1 WHERE chatroom_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''") + "' AND chatroom_id = '" + contactProfileFragment.chatroomID.replace("'", "''") + "'";
                                            DatabaseHelper.freeStyleQuery(query);

                                            Gson gson = new Gson();
                                            callWebservice("/xun/user/block", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
                                        }
                                }
                            });
                            // Replaces the default cancel button so that declining a block also
                            // clears the profile's isProcessing flag, letting another action
                            // start.
                            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                                    // Because the dialog cannot be cancelled, this is the only
                                    // path besides confirming that resets isProcessing.
                                    contactProfileFragment.isProcessing = false;
                                }
                            });
                        } else if (bundle.getString("type").equals("Clear")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                                    if (contactProfileFragment != null) {
                                        // Clearing is left to the fragment, which receives the
                                        // same bundle the caller passed in.
                                        contactProfileFragment.clearChatroom(bundle);
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                        if (bundle.getString("type").equals("Delete")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                        if (businessDepartmentChatroomListFragment != null) {
                                            businessDepartmentChatroomListFragment.deleteChatroom(bundle);
                                        }
                                }
                            });
                        } else if (bundle.getString("type").equals("Ignore")) {
                            // For "Ignore", the positive button only closes the dialog. The
                            // negative button is the one that acts: it pops the back stack and
                            // leaves the screen.
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                    if (businessDepartmentChatroomListFragment != null) {
                                        // The pop happens only while the Business Department
                                        // Chatroom List fragment is still attached.
                                        getSupportFragmentManager().popBackStack();
                                    }
                                }
                            });
                        } else {
                            // Any Business Department Chatroom List type other than Delete or
                            // Ignore deletes the whole business.
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                    if (businessDepartmentChatroomListFragment != null) {
                                        businessDepartmentChatroomListFragment.deleteBusiness();
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                        if (bundle.getString("type").equals("Clear")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
                                    if (businessDetailFragment != null) {
                                        businessDetailFragment.clearBusinessChatroom(bundle);
                                    }
                                }
                            });
                        } else if (bundle.getString("type").equals("Block")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                        BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
                                        if (businessDetailFragment != null) {
                                            displayLoadingDialog(null);
                                            dialog.dismiss();

                                            JsonObject jsonInput = new JsonObject();
                                            jsonInput.addProperty("mobile", application.getUsername());
                                            // The business is identified to the server by the
                                            // fragment's uuid together with the current user's
                                            // mobile.
                                            jsonInput.addProperty("business_id", businessDetailFragment.uuid);

                                            Gson gson = new Gson();
                                            callWebservice("/xun/business/block", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
                                        }
                                }
                            });
                        } else {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // This fallback looks up the Business Department Chatroom List
                                    // fragment by tag. If that fragment is not attached,
                                    // confirming does nothing.
                                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                    if (businessDepartmentChatroomListFragment != null) {
                                        businessDepartmentChatroomListFragment.deleteBusiness();
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                        if (bundle.getString("type").equals("Clear")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    TagInfoFragment tagInfoFragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
                                    if (tagInfoFragment != null) {
                                        tagInfoFragment.clearTag(bundle);
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Chat Setting")) {
                        if (bundle.getString("type").equals("Delete")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ChatSettingFragment chatSettingFragment = (ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
                                    if (chatSettingFragment != null) {
                                        // deleteAllChats runs between showing and dismissing the
                                        // loading dialog, and the success toast appears only after
                                        // it returns.
                                        displayLoadingDialog(null);
                                        chatSettingFragment.deleteAllChats();
                                        dismissLoadingDialog();
                                        Toast.makeText(MainActivity.this, "Deleted all chats message successfully!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ChatSettingFragment chatSettingFragment = (ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
                                    if (chatSettingFragment != null) {
                                        chatSettingFragment.clearAllChats();
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Notification")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                                NotificationFragment fragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("Notification");
                                if (fragment != null) {
                                    displayLoadingDialog(null);
                                    // The Notification screen has a single action, so the bundle
                                    // is not read here. Confirming always resets the notification
                                    // settings.
                                    fragment.resetNotificationSetting();
                                    dismissLoadingDialog();
                                    Toast.makeText(MainActivity.this, R.string.main_toast_reset_success, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                        // Chat Inbox types Unblock, Block and Clear each get their own positive
                        // button. Any other type keeps the builder's default positive button with
                        // actionText as its label.
                        if(bundle.getString("type").equals("Unblock")){
                            Log.i(tag,"unblock dialog");
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                        if (chatInboxFragment != null) {
                                            chatInboxFragment.unblockContactThroughInbox();
                                        }
                                }
                            });
                        }else if(bundle.getString("type").equals("Block")){
                            Log.i(tag,"block dialog");
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                        displayLoadingDialog(null);
                                        dialog.dismiss();

                                        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                        if (chatInboxFragment != null) {
                                            displayLoadingDialog(null);

                                            BlockedUser blockedUser = new BlockedUser();
                                            // Same local block record as on Contact Profile: the
                                            // bare number with the domain suffix stripped, plus
                                            // the time in seconds.
                                            blockedUser.setBlockedContactNumber(chatInboxFragment.chatroomID.replace("@" + BuildConfig.host, ""));
                                            long currentTimestamp = System.currentTimeMillis() / 1000;
                                            blockedUser.setBlockedTimestamp(currentTimestamp);
                                            db.addBlockedUser(blockedUser);

                                            JsonObject jsonInput = new JsonObject();
                                            jsonInput.addProperty("mobile", application.getUsername());
                                            jsonInput.addProperty("block_mobile", chatInboxFragment.chatroomID.replace("@" + BuildConfig.host, ""));
                                            Gson gson = new Gson();
                                            callWebservice("/xun/user/block", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
                                        }
                                }
                            });
                        }else if(bundle.getString("type").equals("Clear")){
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                    if (chatInboxFragment != null) {
                                        // Only "private" chatrooms use clearChatroom. Every other
                                        // type goes through clearTagChatroom. Both then reload the
                                        // history so the cleared messages leave the screen.
                                        if (chatInboxFragment.chatroomType.equals("private")) {
                                            chatInboxFragment.clearChatroom(bundle);
                                            chatInboxFragment.loadChatHistory();
                                        } else {
                                            chatInboxFragment.clearTagChatroom(bundle);
                                            chatInboxFragment.loadChatHistory();
                                        }
                                    }
                                }
                            });
                        }
                        // One cancel handler serves every Chat Inbox type. It clears the inbox's
                        // isProcessing flag so the next action can begin.
                        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                chatInboxFragment.isProcessing = false;
                            }
                        });
                    }else{
                        // For screens with no branch of their own, the dialog only offers a button
                        // that closes it.
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Clears the stored credentials and profile, then shows a dialog that ends in login. It does
     * nothing once the activity is finishing, and calls made while the dialog is up are ignored.
     * The clearing runs on the caller's thread; only the dialog is posted to the UI thread.
     */
    public void displaySessionExpiredDialog() {
        if (!isFinishing()) {
            if (isSessionExpiredDialogShown) {
                return;
            }
            // The flag is set before the dialog is posted, so a second call that arrives before
            // the dialog is built is already turned away.
            isSessionExpiredDialogShown = true;
            application.setUsername("");
            application.setPassword("");
            MyXMPP.setLoginUser("");
            MyXMPP.setPasswordUser(" ");
            application.setCountryCode("");
            application.setCountryPhoneCode("");
            application.setMobileNumber("");
            application.setDisplayName("");
            application.setDisplayPicture(null);
            application.setIsRegistered(false);
            application.setIsProfileSet(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // With cancelable false, back presses and outside taps do not close the
                    // dialog. The cancel listener runs only if the dialog is cancelled some other
                    // way, and that path still ends in login.
                    builder.setCancelable(false);
                    builder.setMessage(R.string.all_dialog_msg_duplicate_log_on);

                    builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reset before leaving, so a later session expiry can show the dialog
                            // again.
                            isSessionExpiredDialogShown = false;
                            goToLogin();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isSessionExpiredDialogShown = false;
                            goToLogin();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });


        }
    }


    /**
     * Rebuilds the drawer header and row handlers from the profile stored in the application. It
     * is posted to the UI thread, so any thread may call it. Repeated calls replace the click
     * listeners rather than adding more.
     */
    public void setupLeftDrawer () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Cancel any Picasso load still pending into this view, so an older request cannot
                // overwrite the picture drawn below.
                Picasso.with(getApplicationContext()).cancelRequest(userPhoto);

                Log.i(tag, "update display picture xx1");

                General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto, application.getDisplayPicture(), application.getDisplayName(), application.getDefaultColor(), application.getCurrentChatroomID());
                userName.setText(application.getDisplayName());

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // The username holds the number without its leading plus. The plus is added so
                    // the number parses as international, and the country code is the default
                    // region. For example, "442079460958" formats as "+44 20 7946 0958".
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + application.getUsername(), application.getCountryCode().toUpperCase());
                    String nationalPhone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    userInfo.setText(nationalPhone);
                } catch (NumberParseException e) {
                    // If parsing fails, the raw username is shown unformatted.
                    userInfo.setText(application.getUsername());
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }


                LinearLayout productButton = findViewById(R.id.productRow);
                TextView productText = findViewById(R.id.productText);
                productButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(MainActivity.this, BlockedBusinessActivity.class);
	                    startActivity(intent);

                    }
                });


                LinearLayout contactButton = findViewById(R.id.contactRow);
                TextView contactText = findViewById(R.id.contactText);
                contactButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick (View v) {


                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            // Ignore the tap while a page change from the chatroom list is
                            // pending. The flag is set before callFragment, so a quick second tap
                            // is dropped. Nothing opens when the chatroom list fragment is not
                            // present.
                            if (chatroomListFragment.isNextPageClicked) {
                                return;
                            }
                            chatroomListFragment.isNextPageClicked = true;
                            callFragment("Search Business", null);
                        }

	                }
                });



                LinearLayout settingButton = findViewById(R.id.settingRow);
                TextView settingText = findViewById(R.id.settingText);
                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {



                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a SettingsActivity already in the task,
                        // delivering the intent through onNewIntent instead of stacking a second
                        // copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);


                    }
                });


                LinearLayout aboutButton = findViewById(R.id.aboutRow);
                TextView aboutText = findViewById(R.id.HelpText);
                aboutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            if (chatroomListFragment.isNextPageClicked) {
                                return;
                            }
                            chatroomListFragment.isNextPageClicked = true;
                            Bundle bundle = new Bundle();
                            // Records the chatroom list as the page the new page was opened from.
                            bundle.putString("parentFragment", "Chatroom List");
                            callFragment("About", bundle);
                        }

                    }
                });


                final LinearLayout addTestingButton = findViewById(R.id.addTestingRow);
		        addTestingButton.setVisibility(View.GONE);
                TextView addTestingText = findViewById(R.id.addTestingText);
		        addTestingButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {
                        autoAddContact();
			        }
		        });


		        // only shown in the development build
		        LinearLayout logButton = findViewById(R.id.logRow);
		        // The log and logout rows are visible only when the package name is the
		        // development build's id.
		        if (getApplicationContext().getPackageName().equals("com.xun.dev")) {
			        logButton.setVisibility(View.VISIBLE);
		        } else {
			        logButton.setVisibility(View.GONE);
		        }
		        TextView logText = findViewById(R.id.logText);
		        logButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            if (chatroomListFragment.isNextPageClicked) {
                                return;
                            }
                            chatroomListFragment.isNextPageClicked = true;
                            Bundle bundle = new Bundle();
                            bundle.putString("parentFragment", "Chatroom List");
                            callFragment("Log", bundle);
                        }

			        }
		        });


		        // only shown in the development build
		        LinearLayout logoutButton = findViewById(R.id.logoutRow);
		        if (getApplicationContext().getPackageName().equals("com.xun.dev")) {
			        logoutButton.setVisibility(View.VISIBLE);
		        } else {
			        logoutButton.setVisibility(View.GONE);
		        }
		        TextView logoutText = findViewById(R.id.logoutText);
		        logoutButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {

                        Bundle bundle = new Bundle();
						bundle.putString("type", "Logout");
						// Logout goes through a confirmation dialog. The "type" entry tells the
						// dialog which action it confirms.
						displayConfirmationDialog(getString(R.string.main_dialog_msg_logout_confirmation), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_logout), bundle);

			        }
		        });

		        LinearLayout sendLogsButton = findViewById(R.id.sendLogRow);
		        TextView sendLogs = findViewById(R.id.sendLogText);
		        sendLogsButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {
			        }
		        });
		        sendLogsButton.setVisibility(View.GONE);
            }

        });

    }


    public void setBack() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Fills the toolbar header for an open chat. Any chatroomType other than "business" is drawn
     * as a person. Business rooms also show the department row. chatroomType must not be null.
     */
    public void displayReceiverInfo(String name, final byte[] image, String defaultColor, String departmentName, String chatroomType, boolean dbSelectionAction) {
        getSupportActionBar().setTitle("");
        receiverChatroomInfo.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);

        receiverName.setText(name);

        // Cancel the pending load first so a previous chat's picture cannot land on this header.
        Picasso.with(getApplicationContext()).cancelRequest(receiverPhoto);
        if (!(chatroomType.equals("business"))) {

            General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, name, defaultColor, null);
        } else {
            businessInfoRow.setVisibility(View.VISIBLE);
            businessDepartmentName.setText(departmentName);

            General.displayBusinessDepartment(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, departmentName, defaultColor);

        }

        // Tapping the header opens the profile for the inbox's chatroom, but only when the inbox
        // fragment exists and no page change is pending.
        receiverChatroomInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager.findFragmentByTag("Chat Inbox");
                if (chatInboxFragment != null) {
                    if (chatInboxFragment.isNextPageClicked) {
                        return;
                    }
                    chatInboxFragment.isNextPageClicked = true;
                    toContactProfileActivity(chatInboxFragment.chatroomID);
                }
            }
        });
    }

    /**
     * Both branches show the department row with the business icon hidden. "private" rooms draw a
     * personal picture. Other rooms draw the business picture, given searchQuery where
     * displayReceiverInfo passes the department name.
     */
    public void displayInfo(String name, final byte[] image, String defaultColor, String searchQuery, String chatroomType, String departmentName) {
        getSupportActionBar().setTitle("");
        receiverChatroomInfo.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);

        receiverName.setText(name);

        Picasso.with(getApplicationContext()).cancelRequest(receiverPhoto);

        if ((chatroomType.equals("private"))) {

            businessInfoRow.setVisibility(View.VISIBLE);
            businessIcon.setVisibility(View.GONE);
            businessDepartmentName.setText(departmentName);

            General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, name, defaultColor, null);

        } else {
            businessInfoRow.setVisibility(View.VISIBLE);
            businessIcon.setVisibility(View.GONE);
            businessDepartmentName.setText(departmentName);

            General.displayBusinessDepartment(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, searchQuery, defaultColor);
        }
    }

    public void hideReceiverInfo() {
        receiverChatroomInfo.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
    }

    /**
     * Acts on the views passed in rather than this activity's own fields.
     */
    public void hideReceiverInfo(LinearLayout receiverChatroomInfo, ImageButton back) {
        receiverChatroomInfo.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
    }

    /**
     * Matches by full class name. Since Android O, getRunningServices reports only the caller's
     * own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }



    /**
     * Called after a chat is stored. The open inbox is updated only if it shows that chatroom, and
     * both chatroom lists reload. Skipped once the activity is finishing.
     */
    public void afterInsertChat(final String chatroomID, final int newChatID) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        Log.i(tag, "re = " + chatInboxFragment.chatroomID + "," + chatroomID);
                        if (chatInboxFragment.chatroomID.equals(chatroomID)) {
                            Log.i(tag, "newChatID = " + newChatID);
                            chatInboxFragment.updateInsertedRecord(newChatID);
                            Log.i(tag, "send6");
                        }
                    }

                    fragmentManager = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag("Business Department Chatroom List");
                    if (businessDepartmentChatroomListFragment != null) {
                        businessDepartmentChatroomListFragment.loadChatroomList();
                    }

                    fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.loadChatroomList();
                    }
                }
            });
        }
    }



    /**
     * Unlike the other two overloads, this one does not post to the UI thread. The fragment calls
     * run on whichever thread calls it. The business department list reloads only when it shows
     * the same business uuid; the chatroom list always receives the update.
     */
    public void afterInsertChat(final String chatroomType, final String chatroomID, final String businessUuid, final String businessName, final String initial, final String name, final String message, final long timestamp, final String currentChatroomID) {
        if (!isFinishing()) {

            if (chatroomType.equals("business")) {


                FragmentManager fragmentManager = getSupportFragmentManager();
                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag("Business Department Chatroom List");
                if (businessDepartmentChatroomListFragment != null) {
                    if (businessDepartmentChatroomListFragment.uuid.equals(businessUuid)) {
                        businessDepartmentChatroomListFragment.loadChatroomList();
                    }
                }
            }


            FragmentManager fragmentManager = getSupportFragmentManager();
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.updateChatroom(chatroomType, chatroomID, initial, name, message, timestamp, currentChatroomID);
            }
        }
    }



    /**
     * Runs after a chatroom is created or changed. It patches the names and images held by the
     * open detail, profile and inbox fragments whose ids match, then reloads the lists. For
     * business rooms, businessName is the business and fullName the department. For other rooms,
     * fullName is the person.
     */
    public void afterInsertChat(final String chatroomType, final String createChatroomID, final String fullName, final byte[] image, final String businessUuid, final String businessName, final String chatroomID, final String department, final long timestamp) {
        Log.i(tag, "afterInsertChat2");
        Log.i(tag, "run?2");
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonObject obj = new JsonObject();

                    if (chatroomType.equals("business")) {


                        FragmentManager fragmentManager = getSupportFragmentManager();
                        BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) fragmentManager.findFragmentByTag("Business Detail");
                        if (businessDetailFragment != null) {
                            if (businessDetailFragment.parentFragment.equals("Chat Inbox")) {


                                if (businessDetailFragment.uuid.equals(businessUuid)) {
                                    businessDetailFragment.name = businessName;
                                    businessDetailFragment.departmentName = fullName;
                                    businessDetailFragment.businessName.setText(businessDetailFragment.name);

                                    if (businessDetailFragment.chatroomID.equals(createChatroomID)) {

                                        obj.addProperty("chat_room_id", createChatroomID.replace("@" + BuildConfig.host, ""));
                                        businessDetailFragment.businessDepartmentName.setText(businessDetailFragment.departmentName);
                                    }

                                }
                            }
                        }
                    } else {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ContactProfileFragment contactProfileFragment = (ContactProfileFragment) fragmentManager.findFragmentByTag("Contact Profile");
                        if (contactProfileFragment != null) {
                            if (contactProfileFragment.chatroomID.equals(createChatroomID)) {

                                obj.addProperty("chat_room_id", createChatroomID.replace("@" + BuildConfig.host, ""));
                                contactProfileFragment.name = fullName;
                                contactProfileFragment.image = image;
                                contactProfileFragment.userName.setText(contactProfileFragment.name);


	                            General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), contactProfileFragment.userInitial, contactProfileFragment.userPhoto, contactProfileFragment.image, contactProfileFragment.name, contactProfileFragment.defaultColor, contactProfileFragment.chatroomID);
                            }
                        }
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        // Runs for any chatroom, before the ids are compared, so the inbox leaves
                        // its processing state even when the event is for another room.
                        chatInboxFragment.isProcessing = false;
                        chatInboxFragment.updateChatInboxContent();
                        if (chatInboxFragment.chatroomID.equals(createChatroomID)) {
                            if (chatroomType.equals("business")) {
                                chatInboxFragment.name = businessName;
                                chatInboxFragment.departmentName = fullName;
                                chatInboxFragment.image = image;
                            } else {
                                chatInboxFragment.name = fullName;
                                chatInboxFragment.image = image;
                            }

                            String fragment = application.getCurrentViewFragment();
                            // The header is redrawn only while the inbox is the current view, so
                            // another screen's toolbar is not overwritten.
                            if (fragment.equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image, chatInboxFragment.defaultColor, chatInboxFragment.departmentName, chatInboxFragment.chatroomType, chatInboxFragment.selectionAction);
                            }
                        } else if (chatInboxFragment.chatroomID.equals(chatroomID)) {
                            if (chatroomType.equals("business")) {
                                chatInboxFragment.name = businessName;
                                chatInboxFragment.departmentName = fullName;
                                chatInboxFragment.image = image;
                            }
                            String fragment = application.getCurrentViewFragment();
                            if (fragment.equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image, chatInboxFragment.defaultColor, chatInboxFragment.departmentName, chatInboxFragment.chatroomType, chatInboxFragment.selectionAction);
                            }
                        }
                    }

                    if (chatroomType.equals("business")) {

                        fragmentManager = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag("Business Department Chatroom List");
                        if (businessDepartmentChatroomListFragment != null) {
                            // The department list reloads whatever its uuid. Only its name is
                            // limited to the matching business.
                            businessDepartmentChatroomListFragment.loadChatroomList();
                            if (businessDepartmentChatroomListFragment.uuid.equals(businessUuid)) {
                                businessDepartmentChatroomListFragment.name = businessName;
                                String fragment = application.getCurrentViewFragment();
                                fragment.equals("Business Department Chatroom List");
                            }
                        }
                    }


                    fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.loadChatroomList();
                    }
                }
            });
        }
    }
    
    public void afterUpdateBusiness() {
        // Nothing is posted once the activity is finishing. The refresh runs on the UI thread
        // because it touches views, so this method may be called from a background thread.
        if (!isFinishing()) runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fragmentManager;
                BusinessDetailFragment businessDetailFragment;
                Date date;

                fragmentManager = getSupportFragmentManager();
                // findFragmentByTag returns null when no fragment is added under this tag. Each
                // block below checks for that on its own, so any mix of open screens gets
                // refreshed.
                businessDetailFragment = (BusinessDetailFragment) fragmentManager.findFragmentByTag("Business Detail");

                if (businessDetailFragment != null) {
                    ArrayList<ArrayList> results;
                    // Both the username and the uuid go through quote so a quote character inside
                    // them cannot end the string literal early.
                    String selectSQL = "SELECT id, business_user_uuid, business_name, business_image_path," +
                            "business_email, business_website, " +
                            "business_address_1, business_address_2, business_city, " +
                            "business_state, business_postal, business_country, " +
                            "business_info, business_verified, " +
                            "business_status, business_company_size, " +
                            "business_created_date, business_followed, business_block " +
                            "FROM business WHERE business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(businessDetailFragment.uuid);
                    // Row cells follow the SELECT column order, so 2 is the name, 3 the image path
                    // and 13 the verified flag. Only the first row is used. Only the image path
                    // cell is null-checked, so every other cell read below must be non-null.
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    // When no row matches, the fragment keeps its previous fields and views
                    // unchanged.
                    if (!results.isEmpty()) {
                        businessDetailFragment.name = results.get(0).get(2).toString();

                        if (results.get(0).get(3) != null) {
                            if (!results.get(0).get(3).toString().equals("")) {
                                businessDetailFragment.image = General.readImageFile(results.get(0).get(3).toString());
                            } else {
                                businessDetailFragment.image = null;
                            }
                        } else {
                            businessDetailFragment.image = null;
                        }

                        businessDetailFragment.email = results.get(0).get(4).toString();
                        businessDetailFragment.website = results.get(0).get(5).toString();
                        businessDetailFragment.address1 = results.get(0).get(6).toString();
                        businessDetailFragment.address2 = results.get(0).get(7).toString();
                        businessDetailFragment.city = results.get(0).get(8).toString();
                        businessDetailFragment.state = results.get(0).get(9).toString();
                        businessDetailFragment.postal = results.get(0).get(10).toString();
                        businessDetailFragment.country = results.get(0).get(11).toString();
                        businessDetailFragment.info = results.get(0).get(12).toString();

                        // Only the exact text "1" counts as verified; "0", "true" or anything else
                        // gives false.
                        if (results.get(0).get(13).toString().equals("1")) {
                            businessDetailFragment.verified = true;
                        } else {
                            businessDetailFragment.verified = false;
                        }
                        // The status column must hold integer text, or Integer.valueOf throws
                        // NumberFormatException and the rest of this refresh is skipped.
                        businessDetailFragment.status = Integer.valueOf(results.get(0).get(14).toString());
                        businessDetailFragment.companySize = results.get(0).get(15).toString();

                        date = new Date();
                        if (!results.get(0).get(16).toString().equals("0")) {
                            // business_created_date is stored in seconds, and Date needs
                            // milliseconds. For example, 1500000000 becomes 1500000000000. A
                            // stored "0" skips this step, so createdDate stays at the current
                            // time. Any text that is not a number throws NumberFormatException.
                            date.setTime(Long.valueOf(results.get(0).get(16).toString()) * 1000);
                        }
                        businessDetailFragment.createdDate = date;

                        if (results.get(0).get(17).toString().equals("1")) {
                            businessDetailFragment.followed = true;
                        } else {
                            businessDetailFragment.followed = false;
                        }

                        //Load business image
                        Picasso.with(getApplicationContext()).cancelRequest(businessDetailFragment.businessPhoto);
                        // The pending Picasso load into businessPhoto is cancelled just before
                        // this call. Without that, an older request could finish later and replace
                        // what is drawn here.
                        General.displayBusinessDepartment(
                                getApplicationContext(),
                                application.getScreenDensity(),
                                businessDetailFragment.businessInitial,
                                businessDetailFragment.businessPhoto,
                                null,
                                businessDetailFragment.name,
                                null);
                        businessDetailFragment.businessName.setText(businessDetailFragment.name);
                        // GONE rather than INVISIBLE, so the row takes no space for unverified
                        // businesses.
                        if (businessDetailFragment.verified) {
                            businessDetailFragment.verifiedColumn.setVisibility(View.VISIBLE);
                        } else {
                            businessDetailFragment.verifiedColumn.setVisibility(View.GONE);
                        }

                        if (businessDetailFragment.country != null && !businessDetailFragment.country.equals("")) {
                            businessDetailFragment.businessCountryRow.setVisibility(View.VISIBLE);
                            businessDetailFragment.businessCountry.setText("");
                        } else {
                            businessDetailFragment.businessCountryRow.setVisibility(View.VISIBLE);
                            businessDetailFragment.businessCountry.setText("");
                        }

                        businessDetailFragment.businessInfo.setText(businessDetailFragment.info);
                        businessDetailFragment.businessWebsite.setText(businessDetailFragment.website);
                    }
                }

                // Get chat inbox fragment
                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

                if (chatInboxFragment != null) {
                    ArrayList<ArrayList> results;

                    // This query matches the first one except that business_block is dropped.
                    // Indexes 0 to 17 therefore mean the same columns, and the parsing below
                    // mirrors the Business Detail block.
                    String selectSQL = "SELECT id, business_user_uuid, business_name, " +
                            "business_image_path,business_email, business_website, " +
                            "business_address_1, business_address_2, business_city, " +
                            "business_state, business_postal, business_country, " +
                            "business_info, business_verified, " +
                            "business_status, business_company_size, business_created_date, business_followed " +
                            "FROM business WHERE business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(chatInboxFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        chatInboxFragment.name = results.get(0).get(2).toString();
                        if (results.get(0).get(3) != null) {
                            if (!results.get(0).get(3).toString().equals("")) {
                                chatInboxFragment.image = General.readImageFile(results.get(0).get(3).toString());
                            } else {
                                chatInboxFragment.image = null;
                            }
                        } else {
                            chatInboxFragment.image = null;
                        }
                        chatInboxFragment.email = results.get(0).get(4).toString();
                        chatInboxFragment.website = results.get(0).get(5).toString();
                        chatInboxFragment.address1 = results.get(0).get(6).toString();
                        chatInboxFragment.address2 = results.get(0).get(7).toString();
                        chatInboxFragment.city = results.get(0).get(8).toString();
                        chatInboxFragment.state = results.get(0).get(9).toString();
                        chatInboxFragment.postal = results.get(0).get(10).toString();
                        chatInboxFragment.country = results.get(0).get(11).toString();
                        chatInboxFragment.info = results.get(0).get(12).toString();

                        if (results.get(0).get(13).toString().equals("1")) {
                            chatInboxFragment.verified = true;
                        } else {
                            chatInboxFragment.verified = false;
                        }
                        chatInboxFragment.status = Integer.valueOf(results.get(0).get(14).toString());
                        chatInboxFragment.companySize = results.get(0).get(15).toString();

                        // Same rule as above: the stored value is in seconds and is scaled by
                        // 1000, and "0" keeps the current time.
                        date = new Date();
                        if (!results.get(0).get(16).toString().equals("0")) {
                            date.setTime(Long.valueOf(results.get(0).get(16).toString()) * 1000);
                        }
                        chatInboxFragment.createdDate = date;

                        if (results.get(0).get(17).toString().equals("1")) {
                            chatInboxFragment.followed = true;
                        } else {
                            chatInboxFragment.followed = false;
                        }

                        // Display business contact name info
                        if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                            // Only the fields are refreshed when the inbox is not the visible
                            // view. The header is redrawn only when the app reports Chat Inbox as
                            // the current view.
                            displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image,
                                    chatInboxFragment.defaultColor,
                                    chatInboxFragment.departmentName,
                                    chatInboxFragment.chatroomType,
                                    chatInboxFragment.selectionAction);
                        }
                    }
                }

                // Get business department chatroom list fragment
                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager()
                        .findFragmentByTag("Business Department Chatroom List");

                if (businessDepartmentChatroomListFragment != null) {
                    ArrayList<ArrayList> results;

                    String selectSQL = "SELECT id, business_user_uuid, business_name, business_image_path, " +
                            "business_email, business_website, " +
                            "business_address_1, business_address_2, business_city, " +
                            "business_state, business_postal, business_country, " +
                            "business_info, business_verified, " +
                            "business_status, business_company_size, business_created_date, business_followed " +
                            "FROM business WHERE business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(businessDepartmentChatroomListFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        businessDepartmentChatroomListFragment.name = results.get(0).get(2).toString();
                        if (results.get(0).get(3) != null) {
                            if (!results.get(0).get(3).toString().equals("")) {
                                businessDepartmentChatroomListFragment.image = General.readImageFile(results.get(0).get(3).toString());
                            } else {
                                businessDepartmentChatroomListFragment.image = null;
                            }
                        } else {
                            businessDepartmentChatroomListFragment.image = null;
                        }
                        businessDepartmentChatroomListFragment.email = results.get(0).get(4).toString();
                        businessDepartmentChatroomListFragment.website = results.get(0).get(5).toString();
                        businessDepartmentChatroomListFragment.address1 = results.get(0).get(6).toString();
                        businessDepartmentChatroomListFragment.address2 = results.get(0).get(7).toString();
                        businessDepartmentChatroomListFragment.city = results.get(0).get(8).toString();
                        businessDepartmentChatroomListFragment.state = results.get(0).get(9).toString();
                        businessDepartmentChatroomListFragment.postal = results.get(0).get(10).toString();
                        businessDepartmentChatroomListFragment.country = results.get(0).get(11).toString();
                        businessDepartmentChatroomListFragment.info = results.get(0).get(12).toString();

                        if (results.get(0).get(13).toString().equals("1")) {
                            businessDepartmentChatroomListFragment.verified = true;
                        } else {
                            businessDepartmentChatroomListFragment.verified = false;
                        }
                        businessDepartmentChatroomListFragment.status = Integer.valueOf(results.get(0).get(14).toString());
                        businessDepartmentChatroomListFragment.companySize = results.get(0).get(15).toString();

                        date = new Date();
                        if (!results.get(0).get(16).toString().equals("0")) {
                            date.setTime(Long.valueOf(results.get(0).get(16).toString()) * 1000);
                        }
                        businessDepartmentChatroomListFragment.createdDate = date;

                        if (results.get(0).get(17).toString().equals("1")) {
                            businessDepartmentChatroomListFragment.followed = true;
                        } else {
                            businessDepartmentChatroomListFragment.followed = false;
                        }

                        // When the business is not followed, the follow row is shown and the
                        // chatroom list is emptied. notifyDataSetChanged must come after clear so
                        // the list view stops showing the removed items.
                        if (businessDepartmentChatroomListFragment.followed == false) {
                            businessDepartmentChatroomListFragment.xunFollowBusinessRow.setVisibility(View.VISIBLE);
                            businessDepartmentChatroomListFragment.chatroomListItems.clear();
                            businessDepartmentChatroomListFragment.adapter.notifyDataSetChanged();
                        } else {
                            // Load chatroom list
                            businessDepartmentChatroomListFragment.loadChatroomList();
                        }
                    }
                }

                // Get chatroomListFragment fragment
                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                if (chatroomListFragment != null) {
                    // The chatroom list is reloaded whenever that fragment exists; no database
                    // check happens here.
                    chatroomListFragment.loadChatroomList();
                }
            }
        });
    }

    /**
     * Refreshes every open screen that shows a business or chatroom image. chatroomId is only
     * passed on to the chatroom list; the other fragments look up their own uuid or chatroomID. It
     * is final so the anonymous Runnable can capture it.
     */
    public void afterUpdateChatroomImage(final String chatroomId) {
        if (!isFinishing()) runOnUiThread(new Runnable() {
            public void run() {
                // Get business detail fragment
                BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager()
                        .findFragmentByTag("Business Detail");

                if (businessDetailFragment != null) {
                    ArrayList<ArrayList> results;
                    // This narrower query returns only id, name and image path, so the indexes
                    // here are 1 and 2. They are not the 2 and 3 used in afterUpdateBusiness.
                    String selectSQL = "SELECT id, business_name, business_image_path FROM business WHERE " +
                            "business_user_belong_id = " + quote(application.getUsername()) + " AND " +
                            "business_uuid = " + quote(businessDetailFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        businessDetailFragment.name = results.get(0).get(1).toString();

                        // A null or empty image path both clear the cached image instead of
                        // reading a file.
                        if (results.get(0).get(2) != null) {
                            if (!results.get(0).get(2).toString().equals("")) {
                                businessDetailFragment.image = General.readImageFile(results.get(0).get(2).toString());
                            } else {
                                businessDetailFragment.image = null;
                            }
                        } else {
                            businessDetailFragment.image = null;
                        }

                        //Load business image
                        Picasso.with(getApplicationContext()).cancelRequest(businessDetailFragment.businessPhoto);
                        General.displayBusinessDepartment(
                                getApplicationContext(),
                                application.getScreenDensity(),
                                businessDetailFragment.businessInitial,
                                businessDetailFragment.businessPhoto,
                                null,
                                businessDetailFragment.name,
                                null);
                        businessDetailFragment.businessName.setText(businessDetailFragment.name);
                    }
                }

                // Get contact profile fragment
                ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager()
                        .findFragmentByTag("Contact Profile");

                if (contactProfileFragment != null) {
                    ArrayList<ArrayList> results;
                    // Personal chatroom images live in the chatroom table, keyed by owner and
                    // chatroom_id rather than by business uuid.
                    String selectSQL = "SELECT id, chatroom_image_path FROM chatroom WHERE " +
                            "chatroom_belong_id = " + quote(application.getUsername()) + " AND " +
                            "chatroom_id = " + quote(contactProfileFragment.chatroomID);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        if (results.get(0).get(1) != null) {
                            if (!results.get(0).get(1).toString().equals("")) {
                                contactProfileFragment.image = General.readImageFile(results.get(0).get(1).toString());
                            } else {
                                contactProfileFragment.image = null;
                            }
                        } else {
                            contactProfileFragment.image = null;
                        }

                        // Update the profile photo
                        if (application.getCurrentViewFragment().equals("Contact Profile")) {
                            // The profile photo is redrawn only while Contact Profile is the
                            // current view, though the cached image above is always updated.
                            Picasso.with(getApplicationContext()).cancelRequest(userPhoto);
                            General.displayPersonalPicture(
                                    getApplicationContext(),
                                    application.getScreenDensity(),
                                    contactProfileFragment.userInitial,
                                    contactProfileFragment.userPhoto,
                                    contactProfileFragment.image,
                                    contactProfileFragment.name,
                                    contactProfileFragment.defaultColor,
                                    contactProfileFragment.chatroomID);
                        }
                    }
                }

                // Get chat inbox fragment
                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

                if (chatInboxFragment != null) {
                    ArrayList<ArrayList> results;
                    String selectSQL;

                    // The text "business" selects the business table by uuid. Any other value,
                    // including a different letter case, takes the personal branch. chatroomType
                    // must be non-null here, or equals throws.
                    if (chatInboxFragment.chatroomType.equals("business")) {
                        // Chatroom type is business
                        selectSQL = "SELECT id, business_name, business_image_path FROM business WHERE " +
                                "business_user_belong_id = " + quote(application.getUsername()) +
                                " AND business_uuid = " + quote(chatInboxFragment.uuid);
                        results = DatabaseHelper.freeStyleSelect(selectSQL);

                        if (!results.isEmpty()) {
                            // In the business branch the name is refreshed from the business row.
                            // The personal branch below leaves the name as it was.
                            chatInboxFragment.name = results.get(0).get(1).toString();
                            if (results.get(0).get(2) != null) {
                                if (!results.get(0).get(2).toString().equals("")) {
                                    chatInboxFragment.image = General.readImageFile(results.get(0).get(2).toString());
                                } else {
                                    chatInboxFragment.image = null;
                                }
                            } else {
                                chatInboxFragment.image = null;
                            }

                            // Display business contact name info
                            if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image,
                                        chatInboxFragment.defaultColor,
                                        chatInboxFragment.departmentName,
                                        chatInboxFragment.chatroomType,
                                        chatInboxFragment.selectionAction);
                            }
                        }
                    } else {
                        // Chatroom type is personal
                        selectSQL = "SELECT id, chatroom_image_path FROM chatroom WHERE " +
                                "chatroom_belong_id = " + quote(application.getUsername()) + " AND " +
                                "chatroom_id = " + quote(chatInboxFragment.chatroomID);
                        results = DatabaseHelper.freeStyleSelect(selectSQL);

                        // The personal branch updates only the image, because this query returns
                        // no name column.
                        if (!results.isEmpty()) {
                            if (results.get(0).get(1) != null) {
                                if (!results.get(0).get(1).toString().equals("")) {
                                    chatInboxFragment.image = General.readImageFile(results.get(0).get(1).toString());
                                } else {
                                    chatInboxFragment.image = null;
                                }
                            } else {
                                chatInboxFragment.image = null;
                            }

                            // Display personal contact name info
                            if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image,
                                        chatInboxFragment.defaultColor,
                                        chatInboxFragment.departmentName,
                                        chatInboxFragment.chatroomType,
                                        chatInboxFragment.selectionAction);
                            }
                        }
                    }
                }

                // Get business department chatroom list fragment
                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager()
                        .findFragmentByTag("Business Department Chatroom List");

                if (businessDepartmentChatroomListFragment != null) {
                    ArrayList<ArrayList> results;

                    String selectSQL = "SELECT id, business_name, business_image_path FROM business WHERE " +
                            "business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(businessDepartmentChatroomListFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    // Only the cached name and image fields change for this fragment; no view is
                    // redrawn in this method.
                    if (!results.isEmpty()) {
                        businessDepartmentChatroomListFragment.name = results.get(0).get(1).toString();

                        if (results.get(0).get(2) != null) {
                            if (!results.get(0).get(2).toString().equals("")) {
                                businessDepartmentChatroomListFragment.image = General.readImageFile(results.get(0).get(2).toString());
                            } else {
                                businessDepartmentChatroomListFragment.image = null;
                            }
                        } else {
                            businessDepartmentChatroomListFragment.image = null;
                        }
                    }
                }

                // Get chatroomListFragment fragment
                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                // Only the list entry for chatroomId is updated, not the whole list.
                if (chatroomListFragment != null) {
                    chatroomListFragment.updateChatroomImageInListing(chatroomId);
                }
            }
        });
    }

    /**
     * Sends the local phone numbers to the server, posting a body like
     * {"mobile":"<username>","contact_list":["<n1>","<n2>"]}. An empty phone list still sends
     * "contact_list":[]. The request is built and started from the UI thread.
     */
    public void afterUpdateContactList() {
        if (!isFinishing()) runOnUiThread(new Runnable() {
            public void run() {
                // Synchronize contact list with backend
                final JsonObject jsonInput = new JsonObject();
                jsonInput.addProperty("mobile", application.getUsername());

                final JsonArray contactList = new JsonArray();
                ArrayList<String> phoneNumberList = application.getPhoneNumberList();
                // Numbers are sent in list order, and duplicates are sent as they are.
                for (int i = 0; i < phoneNumberList.size(); i++) {
                    contactList.add(phoneNumberList.get(i));
                }
                jsonInput.add("contact_list", contactList);

                final Gson gson = new Gson();

                // The JSON is serialized once here and sent as the request body of a POST.
                callWebservice("/xun/user/contactlist/update", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
            }
        });
    }

    /**
     * Escapes the value for direct use in the SQL text by wrapping it in single quotes and
     * doubling any quote inside it. For example, O'Neil becomes 'O''Neil'. A null value goes
     * through String.valueOf first, so it is matched as the literal text 'null' rather than SQL
     * NULL.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

	/**
	 * May be called from any thread. The text is only applied when the "Log" fragment is the one
	 * on screen. Otherwise the update is dropped, not queued.
	 */
	public void updateLog(final String updateText){
		if(!isFinishing()){
			runOnUiThread(new Runnable(){public void run(){
				String cFragment = application.getCurrentViewFragment();
				// The current view fragment is reset to "" in onDestroy, so it must never be set
				// to null or this call throws.
				if(cFragment.equals("Log")){
					FragmentManager fragmentManager = getSupportFragmentManager();
					LogFragment logFragment = (LogFragment) fragmentManager.findFragmentByTag("Log");
					if (logFragment != null) {
						logFragment.updateLogText(updateText);
					}
				}
			}});
		}
	}
	
	public void failedToUpdateFCM(){
		if(!isFinishing()){
			runOnUiThread(new Runnable(){public void run(){
				Toast.makeText(getApplicationContext(), R.string.main_toast_unable_to_update_server, Toast.LENGTH_SHORT).show();
			}});
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// When startAnotherActivity is true, leaving for another screen of the app skips the
		// offline message, the read-flag updates and the notification clearing below.
		if(!startAnotherActivity) {
			Log.i(tag, "onPause()");

			application.setAppInBackground(true);

			DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_app_launched = 1");
			DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_shown = 1");
			DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_shown = 1");
			DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_app_launched = 1");
			// Receive indicator 1 is moved to 2 and no other value is touched. Rows already at 2
			// stay at 2, so running this again on onDestroy changes nothing more.
			DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_receive_indicator = 2 WHERE chatroom_receive_indicator = 1");
			DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_receive_indicator = 2 WHERE tag_receive_indicator = 1");

			sendOffline();

			try {
				Log.i(tag, "Cancel All Notification 5");
				ShortcutBadger.applyCount(getApplicationContext(), 0);
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				application.notificationCollection.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		Log.i(tag, "onResume()");

		application.setCurrentActivity(this);


		// A running service is sent "Disconnect" over the local broadcast. Only when it is not
		// running is it bound here.
		if (isMyServiceRunning(MyService.class)) {
			Intent intent = new Intent();
			intent.setAction("Disconnect");
			localBroadcastManager.sendBroadcast(intent);
		} else {
			doBindService();
		}

		super.onResume();

		try {
			Log.i(tag, "Cancel All Notification 5");
			ShortcutBadger.applyCount(getApplicationContext(), 0);
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			application.notificationCollection.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Empty in-memory credentials are first restored from "xunPreferences". Only if that is
		// also empty is the whole session cleared and login shown.
		if (application.getUsername().equals("") || application.getPassword().equals("")) {
			SharedPreferences sp = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
			if (!sp.getString("username", "").equals("") && !sp.getString("password", "").equals("")) {
				application.loadUserDataFromLocal();
			} else {
				application.setUsername("");
				application.setPassword("");
				application.setCountryCode("");
				application.setCountryPhoneCode("");
				application.setMobileNumber("");
				application.setDisplayName("");
				application.setDisplayPicture(null);
				application.setIsRegistered(false);
				application.setIsProfileSet(false);
				// finish() does not return from this method. The fragment refresh, sendonline()
				// and the nickname update below still run against the cleared session.
				goToLogin();
			}

		}

		//Refresh Business Chatroom List
		FragmentManager fragmentManager = getSupportFragmentManager();
		// This local shadows the tag field used for logging. Log calls placed after it in this
		// method would use the fragment tag instead.
		String tag = "Business Department Chatroom List";
		BusinessDepartmentChatroomListFragment businessFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag(tag);
		if (businessFragment != null) {
			businessFragment.loadChatroomList();
		}

		//Refresh Chatroom List
		fragmentManager = getSupportFragmentManager();
		tag = "Chatroom List";
		ChatroomListFragment chatroomFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag(tag);
		if (chatroomFragment != null) {
			chatroomFragment.loadChatroomList();
		}

		// The app is marked as foreground only after the lists are reloaded and the online state
		// is sent.
		sendonline();
		application.setAppInBackground(false);

		updateUserNickname();
	}

	private void updateUserNickname (){
		userName.setText(application.getDisplayName());
		General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(),
				userInitial, userPhoto, application.getDisplayPicture(), application.getDisplayName(),
				application.getDefaultColor(), application.getCurrentChatroomID());
	}

	@Override
	public void onDestroy(){
		Log.i(tag, "onDestroy()");

		FragmentManager fragmentManager = getSupportFragmentManager();
		String tag = "Chatroom List";
		// The fragment is looked up before the session fields are reset. Its selection is cleared
		// after the receiver is unregistered.
		ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag(tag);

		sendOffline();
		doUnbindService();
		application.setCurrentActivity(null);
		application.setContactProcessing(false);
		application.setCurrentViewFragment("");
		application.setCurrentChatroomID("");

		DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_app_launched = 1");
		DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_shown = 1");
		DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_shown = 1");
		DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_app_launched = 1");
		DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_receive_indicator = 2 WHERE chatroom_receive_indicator = 1");
		DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_receive_indicator = 2 WHERE tag_receive_indicator = 1");

		// Unregistering is only safe if the receiver was registered. A second unregister of the
		// same receiver throws.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);

		if (chatroomListFragment != null) {
			chatroomListFragment.clearSelection();
		}

		super.onDestroy();
	}

	public void goToLogin(){
		Log.i(tag, "goToLogin()");

		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void navigateThroughIntent(Intent intent){
		Bundle extra = intent.getExtras();
		Log.i(tag, "@Navigate through intent... " + extra.getString("category"));

		String chatroomID = "";
		// A missing "chatroomID" extra becomes "", which matches no row. That sends the
		// empty-result path to the catch below.
		if (extra.getString("chatroomID") != null) {
			chatroomID = extra.getString("chatroomID");
		}
		Log.i(tag, "@Chatroom ID  = " + chatroomID);

		// Quotes are doubled so that values cannot break out of the SQL string literals
		String chatroomQuery = "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, " +
				"chatroom_type, chatroom_default_color, chatroom_notification, chatroom_ringtone, " +
				"chatroom_business_uuid, chatroom_pin, chatroom_pin_timestamp " +
				"FROM chatroom WHERE chatroom_belong_id = '" + application.getUsername().replace("'", "''") +
				"' AND chatroom_id = '" + chatroomID.replace("'", "''") + "'";
		Log.i(tag, chatroomQuery);
		ArrayList<ArrayList<Object>> chatroomResults = DatabaseHelper.freeStyleSelect(chatroomQuery);
		Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());

		try {
			Bundle data = new Bundle();

			data.putString("parentFragment", "");
			data.putBoolean("isToNewPage", true);

			// An empty result throws IndexOutOfBoundsException here. It is caught at the end and
			// opens "Chatroom List" with null data.
			data.putString("chatroomID", chatroomResults.get(0).get(1).toString());
			data.putString("name", chatroomResults.get(0).get(2).toString());
			// A null or empty image path gives a null picture, so the file is never read.
			if (chatroomResults.get(0).get(3) != null) {
				if (!chatroomResults.get(0).get(3).toString().equals("")) {
					data.putByteArray("displayPicture", General.readImageFile(chatroomResults.get(0).get(3).toString()));
				} else {
					data.putByteArray("displayPicture", null);
				}
			} else {
				data.putByteArray("displayPicture", null);
			}
			data.putString("chatroomType", chatroomResults.get(0).get(4).toString());
			data.putString("defaultColor", chatroomResults.get(0).get(5).toString());

			// Only the stored value "1" enables notifications. Any other value, such as "0",
			// disables them.
			if (chatroomResults.get(0).get(6).toString().equals("1")) {
				data.putBoolean("notification", true);
			} else {
				data.putBoolean("notification", false);
			}

			data.putString("ringtone", chatroomResults.get(0).get(7).toString());

            // Business chatrooms also carry the business row, looked up by the chatroom's
            // business_uuid at column 8.
            if (chatroomResults.get(0).get(4).toString().equals("business")) {
				data.putString("departmentName", extra.getString("departmentName", ""));

                String businessQuery = "SELECT id, business_user_uuid, business_uuid, " +
                        "business_name, business_image_path, business_email, business_website, " +
                        "business_address_1, business_address_2, business_city, business_state, " +
                        "business_postal, business_country, business_info, business_verified, " +
                        "business_status, business_company_size, business_created_date, " +
                        "business_followed, business_pin, business_pin_timestamp " +
                        "FROM business WHERE business_user_belong_id = '" + application.getUsername().replace("'", "''") +
                        "' AND business_uuid = '" + chatroomResults.get(0).get(8).toString().replace("'", "''") + "'";
                Log.i(tag, businessQuery);
                ArrayList<ArrayList<Object>> businessResults = DatabaseHelper.freeStyleSelect(businessQuery);
                Log.i(tag, "businessResult.size() = " + businessResults.size());
                try {
                    data.putString("userUuid", businessResults.get(0).get(1).toString());
                    data.putString("uuid", businessResults.get(0).get(2).toString());
                    // This replaces the chatroom name put under "name" above, so business chats
                    // open with the business name.
                    data.putString("name", businessResults.get(0).get(3).toString());
                    if(businessResults.get(0).get(4) != null){
                        if(!businessResults.get(0).get(4).toString().equals("")){
                            data.putByteArray("image", General.readImageFile(businessResults.get(0).get(4).toString()));
                        } else {
                            data.putByteArray("image", null);
                        }
                    } else {
                        data.putByteArray("image", null);
                    }
                    data.putString("email", businessResults.get(0).get(5).toString());
                    data.putString("website", businessResults.get(0).get(6).toString());
                    data.putString("address1", businessResults.get(0).get(7).toString());
                    data.putString("address2", businessResults.get(0).get(8).toString());
                    data.putString("city", businessResults.get(0).get(9).toString());
                    data.putString("state", businessResults.get(0).get(10).toString());
                    data.putString("postal", businessResults.get(0).get(11).toString());
                    data.putString("country", businessResults.get(0).get(12).toString());
                    data.putString("info", businessResults.get(0).get(13).toString());
					if(businessResults.get(0).get(14).toString().equals("1")){
						data.putBoolean("verified", true);
                    } else {
						data.putBoolean("verified", false);
					}
                    // A non-numeric status or created date throws NumberFormatException. That is
                    // caught by the inner catch, leaving data with only the keys set so far.
                    data.putInt("status", Integer.valueOf(businessResults.get(0).get(15).toString()));
                    data.putString("companySize", businessResults.get(0).get(16).toString());
                    data.putLong("createdDate", Long.valueOf(businessResults.get(0).get(17).toString()));
					if(businessResults.get(0).get(18).toString().equals("1")){
						data.putBoolean("followed", true);
                    } else {
						data.putBoolean("followed", false);
					}

					// A null pin value means not pinned, and a null timestamp becomes 0. This lets
					// rows without pin data still open.
					if(businessResults.get(0).get(19) != null){
						if(businessResults.get(0).get(19).toString().equals("1")){
							data.putBoolean("pinned", true);
						} else {
							data.putBoolean("pinned", false);
						}
					} else {
						data.putBoolean("pinned", false);
					}
					if(businessResults.get(0).get(20) != null){
						data.putLong("pinnedTimestamp", Long.valueOf(businessResults.get(0).get(20).toString()));
					} else {
						data.putLong("pinnedTimestamp", 0);
					}

					// A missing "tagID" extra becomes "".
					data.putString("tagID", extra.getString("tagID", ""));
				} catch (Exception e){
                    e.printStackTrace();
					callFragment("Chatroom List", data);
                }
            } else {
				if(chatroomResults.get(0).get(8) != null){
					if(chatroomResults.get(0).get(8).toString().equals("1")){
						data.putBoolean("pinned", true);
					} else {
						data.putBoolean("pinned", false);
					}
				} else {
					data.putBoolean("pinned", false);
				}

				if(chatroomResults.get(0).get(9) != null){
					data.putLong("pinnedTimestamp", Long.valueOf(chatroomResults.get(0).get(9).toString()));
				} else {
					data.putLong("pinnedTimestamp", 0);
				}
			}
			callFragment("Chatroom List", data);
		} catch (Exception e){
			e.printStackTrace();
			callFragment("Chatroom List", null);
        }
	}

    /**
     * Makes sure the connection is up and logged in, shows the new name and picture locally, then
     * writes them into the user's vCard on the server. A null displayPicture keeps the server's
     * avatar, re-encoded as PNG. The task yields false on any exception in the save block.
     */
    public void loadVCard(final String displayName, final byte[] displayPicture) {
        Log.i(tag, "loadvcard");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                if (!MyXMPP.connection.isConnected()) {
                    Log.i(tag,"ty1");
                    try {
                        Log.i(tag, "XMPP Connect");

                        // The reply timeout is set before connect so the connect and the later
                        // waits on this connection use the application's period.
                        MyXMPP.connection.setReplyTimeout(application.packageTimeoutPeriod);
                        MyXMPP.connection.connect();

                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!MyXMPP.connection.isAuthenticated()) {
                    Log.i(tag, "XMPP Login");
                    MyXMPP.addLog("XMPP Login");

                    try {
                        MyXMPP.connection.login();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        try {
                            Log.i(tag,"authenticated = "+MyXMPP.connection.isAuthenticated());
                            // The session-expired dialog appears only when login failed and the
                            // network check passes. A login that fails while offline is only
                            // logged.
                            if (!MyXMPP.connection.isAuthenticated()) {
                                if (networkConnection.checkConnection()) {
                                    displaySessionExpiredDialog();
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This is posted before the vCard is saved. The new name and picture appear
                // locally and the loading dialog closes whatever the save later returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(tag, "Dismiss Loading 1");
                        dismissLoadingDialog();

                        application.setDisplayName(displayName);
                        if (displayPicture != null) {
                            application.setDisplayPicture(displayPicture);
                        }

                        // Fragments are found by tag string. A fragment added under a different
                        // tag is never found, and its updates are skipped.
                        final ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                        if (viewProfileFragment != null) {
                            viewProfileFragment.isProcessing = false;

                            // Setup left drawer
                            setupLeftDrawer();

                            if (application.getCurrentViewFragment().equals("View Profile")) {
                                // Cancelling any pending Picasso load into this view first stops
                                // an older request from finishing later and replacing the picture
                                // drawn next.
                                Picasso.with(getApplicationContext()).cancelRequest(viewProfileFragment.userPhoto);
                                General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), viewProfileFragment.userInitial, viewProfileFragment.userPhoto, application.getDisplayPicture(), application.getDisplayName(), application.getDefaultColor(), application.getCurrentChatroomID());
                            }
                        }
                        Log.i(tag,"ty2"+MyXMPP.connection.getReplyTimeout());
                    }
                });

                try {
                    application.setDisplayName(displayName);
                    if (displayPicture != null) {
                        application.setDisplayPicture(displayPicture);
                    }
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                    org.jxmpp.jid.EntityBareJid entityBareJid = JidCreate.entityBareFrom(MyXMPP.getLoginUser() + "@" + BuildConfig.host);
                    // The current vCard is loaded first and only nickname and avatar are changed,
                    // so the other fields the server holds go back unchanged when the whole vCard
                    // is saved.
                    VCard vCard = vCardManager.loadVCard(entityBareJid);
                    Log.i(tag,"cc"+vCard);
                    vCard.setNickName(displayName);
                    if (displayPicture != null) {
                        vCard.setAvatar(displayPicture);
                    } else {
                        if (vCard.getAvatar() != null) {
                            // Re-encode the existing avatar as PNG
                            byte[] tempImage = vCard.getAvatar();
                            // decodeByteArray returns null for bytes it cannot decode. The
                            // compress call then throws, the last catch takes it, and the task
                            // reports false without saving.
                            Bitmap imageBitmap = BitmapFactory.decodeByteArray(tempImage, 0, tempImage.length);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // PNG is lossless, so Android ignores the quality argument for this
                            // format.
                            imageBitmap.compress(Bitmap.CompressFormat.PNG, application.getImageQuality(), bytes);
                            tempImage = bytes.toByteArray();
                            vCard.setAvatar(tempImage);
                        }
                    }

                    Log.i(tag, "profile picture processing 1");

                    vCardManager.saveVCard(vCard);

                    // Errors from this follow-up IQ are only logged, so the task still returns
                    // true once the vCard has been saved.
                    try {
                        org.jxmpp.jid.Jid to = JidCreate.from(MyXMPP.getLoginUser() + "@" + BuildConfig.host);
                        MyXMPP.connection.sendStanza(new IQCustomVCard(to, to));
                        Log.i(tag, "profile picture processing 2");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                if (isSuccessful) {
                    // onPostExecute already runs on the UI thread, so runOnUiThread here runs its
                    // Runnable at once rather than posting it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag, "Dismiss Loading 1");
                            dismissLoadingDialog();

                            final ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                            if (viewProfileFragment != null) {
                                // Clearing isProcessing on every outcome lets the profile screen
                                // start another update.
                                viewProfileFragment.isProcessing = false;

                                // Setup left drawer
                                setupLeftDrawer();

                                if (application.getCurrentViewFragment().equals("View Profile")) {
                                    Picasso.with(getApplicationContext()).cancelRequest(viewProfileFragment.userPhoto);
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag,"Dismiss Loading 2");
                            dismissLoadingDialog();

                            final ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                            if (viewProfileFragment != null) {
                                viewProfileFragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * newChatID is the local chat row id. After sending, that row is marked sent with the stanza
     * id, the chatroom row is cleared of pending, and any open inbox and chatroom list fragments
     * are updated.
     */
    public void sendMessageToPrivateChatroom(final long newChatID, final String receiverUsername, final String message) {
        Log.i(tag, "sendMessageToPrivateChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "receiverUsername = " +receiverUsername);
        Log.i(tag, "message = " +message);
        Log.i(tag, "send3");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("XUN", "Trying to send message to server");

                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);

                    ChatManager chatManager = ChatManager.getInstanceFor(MyXMPP.connection);

                    ChatStateManager chatStateManager = ChatStateManager.getInstance(MyXMPP.connection);

                    try {
                        String url = "123";
                        String type = "123";
                        String elementText = "123";

                        // Url extension
                        CustomStanza urlExtensionElement = new CustomStanza("url", url,elementText);
                        // Type extension
                        CustomStanza typeExtensionElement = new CustomStanza("type", type, elementText);

                        Message chatMessage = new Message();
                        chatMessage.addExtension(urlExtensionElement);
                        chatMessage.addExtension(typeExtensionElement);
                        chatMessage.setBody(message);
                        chatMessage.setTo(jid);

                        // Send the message
                        MyXMPP.connection.sendStanza(chatMessage);

                        // The stanza id stored as msg_id links the local row (id = newChatID) to
                        // the id the server sees for this message. It is read after sendStanza, so
                        // an exception from sendStanza leaves the row with msg_sent unchanged.
                        String updateChatQuery = "UPDATE chat SET msg_sent = 1, msg_id = '" + chatMessage.getStanzaId() + "' WHERE id = '" + newChatID + "'";
                        DatabaseHelper.freeStyleQuery(updateChatQuery);
                        final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                        if (chatInboxFragment != null) {
                            // Rows are matched by their local row id, since the stanza id is only
                            // known after sending. The adapter is notified on the UI thread
                            // because views may only be changed there.
                            for (int i=0 ; i < chatInboxFragment.chatInboxListItems.size() ; i++) {
                                if (chatInboxFragment.chatInboxListItems.get(i).getRowID() == newChatID) {
                                    chatInboxFragment.chatInboxListItems.get(i).setID(chatMessage.getStanzaId());
                                }
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    chatInboxFragment.adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        // sqlEscapeString quotes the value and doubles single quotes, so a JID
                        // like a'b@host becomes 'a''b@host' inside the statement.
                        String  updateChatroomQuery = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ="+ DatabaseUtils.sqlEscapeString(receiverUsername);
                        DatabaseHelper.freeStyleSelect(updateChatroomQuery);

                        final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            for (int i = 0; i < chatroomListFragment.chatroomListItems.size(); i++) {
                                if (chatroomListFragment.chatroomListItems.get(i).getID() == chatMessage.getStanzaId()) {
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessagePending(false);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageSent(true);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageDelivered(false);
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chatroomListFragment.adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        Log.i("XUN", "Message sent");
                    } catch (InterruptedException e) {
                        Log.d("XUN", "Trying InterruptedException = " + e);
                        e.printStackTrace();
                        return false;
                    } catch (SmackException.NotConnectedException e) {
                        Log.d("XUN", "Trying NotConnectedException = " + e);
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("XUN", "Trying Exception = " + e);
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                // The chatroom lists reload here so they show the chatroom flags written during
                // the send. The inbox refreshes only the row just sent.
                if (isSuccessful) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                chatInboxFragment.updateInsertedRecord(newChatID);
                                Log.i(tag, "send4");

                            }
                            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (businessDepartmentChatroomListFragment != null) {
                                businessDepartmentChatroomListFragment.loadChatroomList();
                            }
                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomListFragment != null) {
                                chatroomListFragment.loadChatroomList();
                            }


                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissLoadingDialog();
                            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        }.execute();
    }


    /**
     * Works like sendMessageToPrivateChatroom but adds a "reply" element that quotes the original
     * message: its id, sender, body, type and media. It also hides the inbox's reply panel.
     */
    public void sendReplyMessageToPrivateChatroom(final long newChatID, final String receiverUsername, final String message,
                                                         final String type, final String messageID, final String sender,
                                                         final String originalMsg, final String media) {

        Log.i(tag, "sendMessageReplyToPrivateChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "receiverUsername = " +receiverUsername);
        Log.i(tag, "message = " +message);


        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("XUN", "Trying to send message to server");
                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);

                    try {
                        String url = "url";
                        String typeName = "type";
                        String elementText = "123 ";

                        // Url extension
                        CustomStanza urlExtensionElement = new CustomStanza("url", url, elementText);
                        // Type extension
                        CustomStanza typeExtensionElement = new CustomStanza("type", typeName, elementText);

                        Message chatMessage = new Message();
                        chatMessage.addExtension(urlExtensionElement);
                        chatMessage.addExtension(typeExtensionElement);

                        // for plain text
                        chatMessage.setBody(message);

                        // Create custom Xml element to represent reply message sent by user
                        String byteMedia;
                        // A null media still yields an empty "media" child, so the reply element
                        // always has the same three children.
                        if (media == null) {
                            byteMedia = "";
                        } else {
                            byteMedia = String.valueOf(media);
                        }

                        // The element name and the namespace are both "reply". The caller's
                        // message type goes in a "type" child, while the "type" attribute is
                        // always "chat".
                        StandardExtensionElement reply = StandardExtensionElement.builder("reply", "reply")
                                .addElement("body", originalMsg)
                                .addElement("media",byteMedia)
                                .addElement("type", type)
                                .addAttribute("type", "chat")
                                .addAttribute("id", messageID)
                                .addAttribute("from", sender)
                                .build();

                        chatMessage.addExtension(reply);
                        chatMessage.setTo(jid);
                        // Send the message
                        MyXMPP.connection.sendStanza(chatMessage);
                        Log.i(tag,"get=>"+chatMessage);
                        String updateChatQuery = "UPDATE chat SET msg_sent = 1, msg_id = '" + chatMessage.getStanzaId() + "' WHERE id = '" + newChatID + "'";
                        DatabaseHelper.freeStyleQuery(updateChatQuery);
                        final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                        if (chatInboxFragment != null) {

                            chatInboxFragment.chatReply.setVisibility(View.GONE);

                            for (int i=0 ; i < chatInboxFragment.chatInboxListItems.size() ; i++) {
                                if (chatInboxFragment.chatInboxListItems.get(i).getRowID() == newChatID) {
                                    chatInboxFragment.chatInboxListItems.get(i).setID(chatMessage.getStanzaId());
                                }
                            }
                        }

                        String  updateChatroomQuery = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ="+ DatabaseUtils.sqlEscapeString(receiverUsername);
                        DatabaseHelper.freeStyleSelect(updateChatroomQuery);

                        final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            for (int i = 0; i < chatroomListFragment.chatroomListItems.size(); i++) {
                                if (chatroomListFragment.chatroomListItems.get(i).getID() == chatMessage.getStanzaId()) {
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessagePending(false);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageSent(true);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageDelivered(false);
                                }
                            }

                        }

                        // One UI post refreshes both adapters, and each is guarded because either
                        // fragment may not be attached.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (chatInboxFragment != null) {
                                    chatInboxFragment.adapter.notifyDataSetChanged();
                                }
                                if (chatroomListFragment != null) {
                                    chatroomListFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        Log.i("XUN", "Message sent");

                    } catch (InterruptedException e) {
                        Log.d("XUN", "Trying InterruptedException = " + e);
                        e.printStackTrace();
                        return false;
                    } catch (SmackException.NotConnectedException e) {
                        Log.d("XUN", "Trying NotConnectedException = " + e);
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("XUN", "Trying Exception = " + e);
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                if (isSuccessful) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                chatInboxFragment.updateInsertedRecord(newChatID);

                            }
                            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (businessDepartmentChatroomListFragment != null) {
                                businessDepartmentChatroomListFragment.loadChatroomList();
                            }
                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomListFragment != null) {
                                chatroomListFragment.loadChatroomList();
                            }


                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissLoadingDialog();
                            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    /*------------- XMPP Section Start -------------*/

    public void sendMessageToBusinessChatroom(final long newChatID, final String receiverUsername, final String message, final String departmentName) {
        Log.i(tag, "sendMessageToBusinessChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "receiverUsername = " + receiverUsername);
        Log.i(tag, "message = " + message);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("XUN", "Trying to send message to server");

                try {
                    // receiverUsername must parse as a bare JID. A parse failure is caught by the
                    // outer handler and reported as false.
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);
                    // The department name travels as an extension element next to the plain body.
                    CustomStanza departmentNameExtensionElement = new CustomStanza("tag", "tag", departmentName);
                    Message businessMessage = new Message();
                    businessMessage.setBody(message);
                    businessMessage.addExtension(departmentNameExtensionElement);
                    businessMessage.setTo(jid);

                    // msg_sent is set to 1 only after sendStanza returns without throwing. On any
                    // exception the row is left unsent and the task returns false.
                    MyXMPP.connection.sendStanza(businessMessage);
                    Log.i(tag, "Business Message Stanza = " + businessMessage.toString());

                    // Update message status to "Sent"
                    String checkChatQuery = "UPDATE chat SET msg_sent = 1 WHERE id = '" + newChatID + "'";
                    DatabaseHelper.freeStyleQuery(checkChatQuery);

                    Log.i("XUN", "Message sent");
                } catch (Exception ex) {
                    Log.d("XUN", "Trying Exception = " + ex);
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On success the loading dialog is left as it is. Only the failure branch
                // dismisses it.
                if (success) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                fragment.updateInsertedRecord(newChatID);
                            }

                            BusinessDepartmentChatroomListFragment departmentFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (departmentFragment != null) {
                                departmentFragment.loadChatroomList();
                            }

                            ChatroomListFragment chatroomFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomFragment != null) {
                                chatroomFragment.loadChatroomList();
                            }
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.dismissLoadingDialog();
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        };
        task.execute();
    }

    public void sendMessageToGroupChatroom(final long newChatID, final String roomID, final String message) {
        Log.i(tag, "sendMessageToGroupChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "roomID = " + roomID);
        Log.i(tag, "message = " + message);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // roomID is parsed as a bare JID. The manager returns the MultiUserChat for
                    // that room address.
                    EntityBareJid jid = JidCreate.entityBareFrom(roomID);
                    MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(MyXMPP.connection);
                    MultiUserChat multiUserChat = manager.getMultiUserChat(jid);

                    try {
                        // Only a normal return marks the row sent. Interrupted and not-connected
                        // errors, and any other exception from the outer block, all return false.
                        multiUserChat.sendMessage(message);

                        // Update message status to "Sent"
                        String checkChatQuery = "UPDATE chat SET msg_sent = 1 WHERE id = '" + newChatID + "'";
                        DatabaseHelper.freeStyleQuery(checkChatQuery);

                        Log.i("XUN", "Message sent");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                fragment.updateInsertedRecord(newChatID);
                            }

                            BusinessDepartmentChatroomListFragment departmentFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (departmentFragment != null) {
                                departmentFragment.loadChatroomList();
                            }

                            ChatroomListFragment chatroomFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomFragment != null) {
                                chatroomFragment.loadChatroomList();
                            }
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.dismissLoadingDialog();
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        };
        task.execute();
    }

    public void deleteReceiverMessage(final String messageIdToDelete, final String receiverUsername) {
        // There is no onPostExecute, so the result is ignored and no fragment is refreshed after a
        // deletion.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Log.d("XUN", "Trying to send stanza to server to delete message at " + receiverUsername);

                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);
                    try {
                        Message message = new Message();
                        // Sent as a correction, in the message-correct namespace, pointing at
                        // messageIdToDelete. The receiver matches it to the original message by
                        // that id.
                        StandardExtensionElement replaceElement = StandardExtensionElement.builder("replace", "urn:xmpp:message-correct:0")
                                .addAttribute("id", messageIdToDelete)
                                .build();
                        message.addExtension(replaceElement);
                        message.setTo(jid);
                        message.setType(Message.Type.chat);
                        message.setStanzaId(null);

                        // The local row is marked deleted, and no longer pending, only after
                        // sendStanza returns. If it throws, msg_deleted_pending keeps its current
                        // value.
                        MyXMPP.connection.sendStanza(message);
                        // Escape quotes so the message id cannot break out of the SQL literal
                        String updateChatQuery = "UPDATE chat SET msg_deleted = 1, msg_deleted_pending = 0 WHERE msg_id = '" + String.valueOf(messageIdToDelete).replace("'", "''") + "'";
                        DatabaseHelper.freeStyleQuery(updateChatQuery);
                        Log.i("XUN", "Message sent");
                    } catch (InterruptedException e) {
                        Log.d("XUN", "Trying InterruptedException = " + e);
                        e.printStackTrace();
                        return false;
                    } catch (SmackException.NotConnectedException e) {
                        Log.d("XUN", "Trying NotConnectedException = " + e);
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception ex) {
                    Log.d("XUN", "Trying Exception = " + ex);
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }
        };
        task.execute();
    }

    public void sendFileToChatroom(final long newChatID, final String roomID, final File file) {
        Log.i(tag, "sendMessageToGroupChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "roomID = " + roomID);
        Log.i(tag, "file = " + file);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // XMPP connect
                if (!application.mConnection.isConnected()) {
                    try {
                        Log.i(tag, "XMPP Connect");
                        application.addLog("XMPP Connect");
                        // The reply timeout is set before connect() so that it also applies to the
                        // connect and login round-trips.
                        application.mConnection.setReplyTimeout(application.packageTimeoutPeriod);
                        application.mConnection.connect();
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // XMPP login
                if (!application.mConnection.isAuthenticated()) {
                    Log.i(tag, "XMPP Login");
                    application.addLog("XMPP Login");
                    try {
                        application.mConnection.login();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        try {
                            Log.i(tag, "authenticated = " + application.mConnection.isAuthenticated());
                            // A login error while the network is reachable is taken to mean the
                            // session has expired. With no network, the error is only logged.
                            if (!application.mConnection.isAuthenticated() && networkConnection.checkConnection()) {
                                // SASL authenticated error but connection available, user session expired
                                displaySessionExpiredDialog();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // File Transfer
                    EntityFullJid jid = JidCreate.entityFullFrom(roomID);
                    OutgoingFileTransfer outgoingFileTransfer = application.fileTransferManager.createOutgoingFileTransfer(jid);
                    String description = "test_file";
                    outgoingFileTransfer.sendFile(file, description);
                    // Wait until the transfer is done
                    while (!outgoingFileTransfer.isDone()) {
                        if (outgoingFileTransfer.getStatus().equals(FileTransfer.Status.error)) {
                            Log.i(tag, "ERROR!!! " + outgoingFileTransfer.getError());
                        } else if (outgoingFileTransfer.getStatus().equals(FileTransfer.Status.cancelled)
                                || outgoingFileTransfer.getStatus().equals(FileTransfer.Status.refused)) {
                            Log.i(tag,  "Cancelled!!! " + outgoingFileTransfer.getError());
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The final status is only logged here. The task returns true whenever no
                    // exception was thrown, even if the transfer was refused, cancelled or
                    // errored.
                    if(outgoingFileTransfer.getStatus().equals(FileTransfer.Status.refused) || outgoingFileTransfer.getStatus().equals(FileTransfer.Status.error) || outgoingFileTransfer.getStatus().equals(FileTransfer.Status.cancelled)) {
                        Log.i(tag,  "refused cancelled error " + outgoingFileTransfer.getError());
                    } else {
                        Log.i(tag,  "Success");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                fragment.updateInsertedRecord(newChatID);
                            }

                            BusinessDepartmentChatroomListFragment departmentFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (departmentFragment != null) {
                                departmentFragment.loadChatroomList();
                            }

                            ChatroomListFragment chatroomFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomFragment != null) {
                                chatroomFragment.loadChatroomList();
                            }
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.dismissLoadingDialog();
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        };
        task.execute();
    }

    /*------------- XMPP Section End -------------*/

    /*------------- Add contact section Start -------------*/

    public void autoAddContact() {
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
        // Without WRITE_CONTACTS nothing is inserted. The permission is requested instead, and the
        // user has to start this again once it is granted.
        if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
            drawer.closeDrawer(leftDrawer);
            displayLoadingDialog(null);
            // Loading Async Task
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        ArrayList<String> newPhoneList = new ArrayList<>();

                        // Adds 2000 phone rows in one background task. The loading dialog stays up
                        // until every iteration has finished.
                        for (int i = 0; i < 2000; i++) {
                            Log.i(tag, "Adding Contact " + i);
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                            Random generator = new Random();

                            // Used as RAW_CONTACT_ID, in the range 0 to 999999. It is drawn once
                            // per contact and never checked for repeats, so two inserts can share
                            // a raw contact id.
                            int randomID = generator.nextInt(1000000);
                            // 0119999999
                            // Minimum amount of random number is "10" so "1" has 2 more digit after it
                            String newPhoneNumber = "";

                            // Draws again while the number is already in newPhoneList, so the
                            // numbers are unique within one run. contains() is a linear scan, so
                            // each check costs more as the list grows toward 2000.
                            do {
                                int firstNumber = generator.nextInt(10);
                                int secondNumber = generator.nextInt(10000000);
                                String firstNumberString = "";
                                String secondNumberString = "";

                                // A leading 1 always gets one more random digit, so prefixes run
                                // "10" to "19". The comment above gives "10" as the smallest.
                                if (firstNumber == 1) {
                                    firstNumberString = String.valueOf(firstNumber) + String.valueOf(generator.nextInt(10));
                                } else {
                                    firstNumberString = String.valueOf(firstNumber);
                                }

                                // Left-pads secondNumber with zeros to exactly seven digits. 0
                                // becomes "0000000" and 9999999 stays as it is.
                                if (secondNumber >= 1000000) {
                                    secondNumberString = String.valueOf(secondNumber);
                                } else if (secondNumber >= 100000) {
                                    secondNumberString = "0" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 10000) {
                                    secondNumberString = "00" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 1000) {
                                    secondNumberString = "000" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 100) {
                                    secondNumberString = "0000" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 10) {
                                    secondNumberString = "00000" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 1) {
                                    secondNumberString = "000000" + String.valueOf(secondNumber);
                                } else {
                                    secondNumberString = "0000000";
                                }

                                // Numbers always start with "01", then the prefix, then seven
                                // digits. For example, prefix 3 and 4521 give "0130004521" (10
                                // digits), and prefix 1 with extra digit 7 and 4521 give
                                // "01170004521" (11 digits).
                                newPhoneNumber = "01" + firstNumberString + secondNumberString;
                            } while (newPhoneList.contains(newPhoneNumber));

                            newPhoneList.add(newPhoneNumber);

                            Log.i(tag, "Testing " + i + " (" + randomID + ") => " + newPhoneNumber);

                            ops.add(ContentProviderOperation.newInsert(
                                    ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID,
                                            randomID)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhoneNumber)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Testing" + i)
                                    .build()
                            );
                            // Each contact is applied in its own batch. A failed insert is only
                            // logged, and the loop moves on to the next index.
                            try {
                                // ops - an ArrayList of operation
                                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs whether or not individual inserts failed, because every exception is
                    // caught inside doInBackground.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissLoadingDialog();
                        }
                    });
                }
            };
            task.execute();
        } else {
            // Request code 4 identifies this request in the permission result callback.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_CONTACTS}, 4);
        }
    }

    /*------------- Add contact section End -------------*/

    /*------------- Dialog Section Start -------------*/

    public void connectErrorDialog() {
        // A single OK button only closes the dialog. No retry is attempted from here.
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(MainActivity.this);
        alertdialog.setTitle(R.string.all_dialog_title_network_problem);
        alertdialog.setMessage(R.string.all_dialog_message_network_connection_error);
        alertdialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertdialog.show();
    } //track which fragment is the current top view

    /**
     * Shows the mute dialog. For "Chatroom List", data must carry "chatroomIdList". For "Business
     * Department Chatroom List" and "Chat Inbox", data may carry "position", which defaults to 0.
     * Other views read their ids from their own fragment.
     */
    public void displayMuteNotification(final Bundle data) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.all_dialog_title_mute_notification_for);

        // Each fragment is looked up by a tag equal to its view name, so the names compared below
        // must match the tags used when the fragments were added.
        final FragmentManager fm = this.getSupportFragmentManager();
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View promptsView = inflater.inflate(R.layout.mute_notification_menu, null, false);
        builder.setView(promptsView);
        final RadioGroup muteMeuOption = promptsView.findViewById(R.id.radioGroup1);
        AppCompatRadioButton radio0 = promptsView.findViewById(R.id.radio0);
        // Preselecting the first option means one radio case always runs, so muteTime is set
        // before it is saved.
        radio0.setChecked(true);
        AppCompatRadioButton radio1 = promptsView.findViewById(R.id.radio1);
        AppCompatRadioButton radio2 = promptsView.findViewById(R.id.radio2);

        final AppCompatCheckBox showCheckBox = promptsView.findViewById(R.id.checkbox);

        // The dialog can only be closed with OK or Cancel, so one of the two handlers always
        // settles the caller's switch state.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Single mode fills updateObj and chatroomID. List mode fills updateObjList and
                // its parallel lists, which hold one entry per index j and must stay the same
                // length.
                JsonObject updateObj = new JsonObject();
                updateObj.addProperty("mobile", application.getUsername());

                ArrayList<JsonObject> updateObjList = new ArrayList<>();
                ArrayList<String> updateChatroomIDList = new ArrayList<>();
                ArrayList<Long> updateMuteTimeList = new ArrayList<>();
                ArrayList<Integer> updateShowNotiList = new ArrayList<>();

                long muteTime = 0;
                String chatroomID = "";
                String departmentName = "";

                // Used for both the single POST and each list POST.
                String updateAPI = "/xun/user/setting/notification/chatroom/message/mute/update";

                // The server gets ids without the "@chat.example" suffix, while the local chatroom
                // table is keyed by the full id.
                if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    ContactProfileFragment fragment = (ContactProfileFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    updateObj.addProperty("chat_room_id", fragment.chatroomID.replace("@" + BuildConfig.host, ""));
                    chatroomID = fragment.chatroomID;
                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    TagInfoFragment tagFragment = ((TagInfoFragment) fm.findFragmentByTag(application.getCurrentViewFragment()));
                    if (tagFragment.tagID.contains("#$")) {
                        String splitArr[] = tagFragment.tagID.split("#\\$");
                        String deptNameArr[] = splitArr[0].split("\\@");

                        updateObj.addProperty("chat_room_id", deptNameArr[0]);
                        chatroomID = splitArr[0];
                        // In this view the department name comes from the fragment, not from the
                        // split.
                        departmentName = tagFragment.departmentName;

                    } else {
                        updateObj.addProperty("chat_room_id", tagFragment.tagID);
                        chatroomID = tagFragment.tagID;
                    }
                } else if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    // List mode leaves chatroomID empty, which skips the single-row database
                    // branch below.
                    ArrayList<String> checkedChatroomIDList = data.getStringArrayList("chatroomIdList");

                    for (int j = 0; j < checkedChatroomIDList.size(); j++) {
                        JsonObject updateObjAddOn = new JsonObject();
                        updateObjAddOn.addProperty("mobile", application.getUsername());
                        // Each selected chatroom gets its own request body, because the endpoint
                        // takes one chat_room_id per call.
                        updateObjAddOn.addProperty("chat_room_id", checkedChatroomIDList.get(j).replace("@" + BuildConfig.host, ""));

                        updateChatroomIDList.add(checkedChatroomIDList.get(j));

                        updateObjList.add(updateObjAddOn);
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    ChatInboxFragment inboxFragment = ((ChatInboxFragment) fm.findFragmentByTag("Chat Inbox"));
                    if (inboxFragment.chatroomType.equals("private")) {
                        data.getString("chatroomID", " ");
                        updateObj.addProperty("chat_room_id", inboxFragment.chatroomID.replace("@" + BuildConfig.host, ""));
                        chatroomID = inboxFragment.chatroomID;

                    } else if (inboxFragment.chatroomType.equals("business")) {
                        data.getString("tagID", " ");
                        updateObj.addProperty("chat_room_id", inboxFragment.tagID.replace("@" + BuildConfig.host, ""));
                        // Only the part before "#$" is kept for the local tables. The department
                        // is carried separately in departmentName.
                        chatroomID = inboxFragment.tagID.split("#\\$")[0];
                        departmentName = inboxFragment.departmentName;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    int position = data.getInt("position", 0);
                    BusinessDepartmentChatroomListFragment departmentListFragment = (BusinessDepartmentChatroomListFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    String passedTagID = departmentListFragment.chatroomListItems.get(position).getTagID();
                    if (passedTagID.contains("#$")) {
                        String splitArr[] = passedTagID.split("#\\$");
                        String deptNameArr[] = splitArr[0].split("\\@");
                        updateObj.addProperty("chat_room_id", deptNameArr[0]);
                        chatroomID = splitArr[0];
                        departmentName = splitArr[1];
                    } else {
                        updateObj.addProperty("chat_room_id", departmentListFragment.chatroomListItems.get(position).getTagID());
                        chatroomID = departmentListFragment.chatroomListItems.get(position).getTagID();
                    }
                    departmentListFragment.loadChatroomList();
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    BusinessDetailFragment businessDetailFragment =
                            (BusinessDetailFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    updateObj.addProperty("chat_room_id", businessDetailFragment.uuid);
                    // uuid is the bare id, so the suffix is appended to match the full id in the
                    // local chatroom table.
                    chatroomID = businessDetailFragment.uuid + "@" + BuildConfig.host;

                }

                // Mute times are epoch seconds. Example: now = 1,000,000 gives 1,028,800 for the
                // 8-hour option.
                long currentUTCTime = System.currentTimeMillis() / 1000;
                switch (muteMeuOption.getCheckedRadioButtonId()) {
                    case R.id.radio0: {
                        // 8 hours = 28,800 seconds.
                        muteTime = currentUTCTime + (60 * 60 * 8);
                        // The same instant is sent to the server as an ISO-style text with a
                        // literal 'Z'. Locally it is stored as raw seconds.
                        String dateTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteTime);
                        if (updateObjList.size() > 0) {
                            for (int j = 0; j < updateObjList.size(); j++) {
                                updateObjList.get(j).addProperty("mute_validity", dateTime);
                                // One mute time is added per list entry to keep updateMuteTimeList
                                // aligned with updateObjList.
                                updateMuteTimeList.add(muteTime);
                            }
                        } else {
                            updateObj.addProperty("mute_validity", dateTime);
                        }

                    }
                    break;

                    case R.id.radio1: {
                        // 7 days = 604,800 seconds.
                        muteTime = currentUTCTime + (60 * 60 * 24 * 7);
                        String dateTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteTime);

                        if (updateObjList.size() > 0) {
                            for (int j = 0; j < updateObjList.size(); j++) {
                                updateObjList.get(j).addProperty("mute_validity", dateTime);
                                updateMuteTimeList.add(muteTime);
                            }
                        } else {
                            updateObj.addProperty("mute_validity", dateTime);
                        }
                    }
                    break;

                    case R.id.radio2: {
                        // 365 days = 31,536,000 seconds.
                        muteTime = currentUTCTime + (60 * 60 * 24 * 365);
                        String dateTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteTime);

                        if (updateObjList.size() > 0) {
                            for (int j = 0; j < updateObjList.size(); j++) {
                                updateObjList.get(j).addProperty("mute_validity", dateTime);
                                updateMuteTimeList.add(muteTime);
                            }
                        } else {
                            updateObj.addProperty("mute_validity", dateTime);
                        }
                    }
                    break;
                }

                // Stored as 1 or 0 in the request and the local tables. 1 means notifications
                // still show while muted.
                int showNotification = 0;

                if (showCheckBox.isChecked()) {
                    showNotification = 1;
                    if (updateObjList.size() > 0) {
                        for (int j = 0; j < updateObjList.size(); j++) {
                            updateObjList.get(j).addProperty("show_notification", 1);
                            // One value is added per list entry so updateShowNotiList lines up
                            // with the other lists.
                            updateShowNotiList.add(1);
                        }
                    } else {
                        updateObj.addProperty("show_notification", 1);
                    }
                } else {
                    showNotification = 0;
                    if (updateObjList.size() > 0) {
                        for (int j = 0; j < updateObjList.size(); j++) {
                            updateObjList.get(j).addProperty("show_notification", 0);
                            updateShowNotiList.add(0);
                        }
                    } else {
                        updateObj.addProperty("show_notification", 0);
                    }
                }

                // Only the single request carries "tag". List requests never have a department.
                if (departmentName != null && !departmentName.equals("")) {
                    updateObj.addProperty("tag", departmentName);
                }

                // Pushes the chosen values back into the visible fragment so its display matches
                // without a reload.
                if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    ContactProfileFragment fragment = (ContactProfileFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    fragment.showNotificationStatus = showNotification;
                    fragment.suggestedMuteTime = muteTime;
                    // Shows the mute end as a local date and time, for example "dd/MM/yyyy, h:mm
                    // a".
                    fragment.dateDisplayer.setText(getString(R.string.main_label_until,
                            DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime)));

                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    TagInfoFragment tagFragment =
                            (TagInfoFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    tagFragment.showNotificationStatus = showNotification;
                    tagFragment.suggestedMuteTime = muteTime;
                    tagFragment.dateDisplayer.setText(getString(R.string.main_label_until,
                            DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime)));

                } else if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    ChatroomListFragment chatroomListFragment =
                            (ChatroomListFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    if (chatroomListFragment != null) {
                        chatroomListFragment.setMute(updateChatroomIDList, updateMuteTimeList);
                        // Clears the multi-selection and leaves selection mode once the mute is
                        // applied.
                        chatroomListFragment.adapter.clearSelections();
                        chatroomListFragment.adapter.setSelectionAction(false);

                        closeToolbar();
                    }

                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    BusinessDepartmentChatroomListFragment businessChatroomListFragment =
                            (BusinessDepartmentChatroomListFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    if (businessChatroomListFragment != null) {
                        businessChatroomListFragment.setMuteBusiness(data.getInt("position", 0), muteTime);

                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    // The inbox updates the department list behind it, if that list exists, using
                    // the same position that opened the dialog.
                    BusinessDepartmentChatroomListFragment businessChatroomListFragment =
                            (BusinessDepartmentChatroomListFragment) fm.findFragmentByTag("Business Department Chatroom List");
                    if (businessChatroomListFragment != null) {
                        businessChatroomListFragment.setMuteBusiness(data.getInt("position", 0), muteTime);

                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {

                    BusinessDetailFragment businessDetailFragment =
                            (BusinessDetailFragment) fm.findFragmentByTag(application.getCurrentViewFragment());

                    businessDetailFragment.showNotificationStatus = showNotification;
                    businessDetailFragment.suggestedMuteTime = muteTime;

                }

                //update the db for single update
                if (!chatroomID.equals("")) {
                    // An empty departmentName marks a plain chatroom. A non-empty one marks a
                    // department tag row.
                    if (departmentName != null) {
                        if (departmentName.equals("")) {

                            // Single quotes are doubled so ids containing ' stay inside the SQL
                            // string literal.
                            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_mute_validity = '" + muteTime
                                    + "', chatroom_show_notification = '" + showNotification + "' WHERE chatroom_belong_id = '"
                                    + application.getUsername().replace("'", "''") + "' AND chatroom_id = '" + chatroomID.replace("'", "''") + "'");


                            // chatroompreference rows are keyed by the stripped chatroom id plus
                            // tag, where tag '' is the chatroom-level row. A row is inserted if
                            // none exists, otherwise updated.
                            String sqlCommand = "SELECT id FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@" + BuildConfig.host, "").replace("'", "''") + "' AND tag = ''";

                            if (DatabaseHelper.freeStyleSelect(sqlCommand).isEmpty()) {
                                ChatroomPreference createChatroomPrefer = new ChatroomPreference();
                                createChatroomPrefer.setChat_room_id(chatroomID.replace("@" + BuildConfig.host, ""));
                                createChatroomPrefer.setShow_notification(showNotification);
                                createChatroomPrefer.setMute_validity(muteTime);

                                DatabaseHelper.addChatroomPreference(createChatroomPrefer);

                            } else {
                                DatabaseHelper.freeStyleQuery("UPDATE chatroompreference SET " +
                                        "mute_validity = '" + muteTime + "', show_notification = '" + showNotification + "' " +
                                        "WHERE chat_room_id = '" + chatroomID.replace("@" + BuildConfig.host, "").replace("'", "''") + "' AND tag = ''");

                            }


                        } else {
                            // Rebuilds the combined "<chatroom id>#$<department>" form used as
                            // tag_id in the tag table.
                            DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_mute_validity = '" + muteTime
                                    + "', tag_show_notification = '" + showNotification + "' WHERE tag_id = '"
                                    + chatroomID.replace("'", "''") + "#$" + departmentName.replace("'", "''") + "'");


                            // Department preference rows use the same stripped id but carry the
                            // department as the tag, so they are kept apart from the
                            // chatroom-level row.
                            String sqlCommand = "SELECT id FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@" + BuildConfig.host, "").replace("'", "''") + "' AND tag = '" + departmentName.replace("'", "''") + "'";

                            if (DatabaseHelper.freeStyleSelect(sqlCommand).isEmpty()) {
                                ChatroomPreference createChatroomPrefer = new ChatroomPreference();
                                createChatroomPrefer.setChat_room_id(chatroomID.replace("@" + BuildConfig.host, ""));
                                createChatroomPrefer.setShow_notification(showNotification);
                                createChatroomPrefer.setMute_validity(muteTime);
                                createChatroomPrefer.setTag(departmentName);

                                DatabaseHelper.addChatroomPreference(createChatroomPrefer);

                            } else {
                                DatabaseHelper.freeStyleQuery("UPDATE chatroompreference SET " +
                                        "mute_validity = '" + muteTime + "', show_notification = '" + showNotification + "' " +
                                        "WHERE chat_room_id = '" + chatroomID.replace("@" + BuildConfig.host, "").replace("'", "''") + "' AND tag = '" + departmentName.replace("'", "''") + "'");

                            }
                        }
                    }

                }

                //update for list update
                if (updateObjList.size() > 0) {
                    for (int j = 0; j < updateObjList.size(); j++) {
                        // Index j reads the parallel lists, which all hold one entry per selected
                        // chatroom.
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_mute_validity = '" + updateMuteTimeList.get(j)
                                + "', chatroom_show_notification = '" + updateShowNotiList.get(j) + "' WHERE chatroom_belong_id = '"
                                + application.getUsername().replace("'", "''") + "' AND chatroom_id = '" + updateChatroomIDList.get(j).replace("'", "''") + "'");

                        // Same insert-or-update on the chatroom-level preference row as in single
                        // mode, once per selected chatroom.
                        String sqlCommand = "SELECT id FROM chatroompreference WHERE chat_room_id = '" + updateChatroomIDList.get(j).replace("@" + BuildConfig.host, "").replace("'", "''") + "' AND tag = ''";

                        if (DatabaseHelper.freeStyleSelect(sqlCommand).isEmpty()) {
                            ChatroomPreference createChatroomPrefer = new ChatroomPreference();
                            createChatroomPrefer.setChat_room_id(updateChatroomIDList.get(j).replace("@" + BuildConfig.host, ""));
                            createChatroomPrefer.setShow_notification(updateShowNotiList.get(j));
                            createChatroomPrefer.setMute_validity(updateMuteTimeList.get(j));

                            DatabaseHelper.addChatroomPreference(createChatroomPrefer);

                        } else {
                            DatabaseHelper.freeStyleQuery("UPDATE chatroompreference SET " +
                                    "mute_validity = '" + updateMuteTimeList.get(j) + "', show_notification = '" +
                                    updateShowNotiList.get(j) + "' " +
                                    "WHERE chat_room_id = '" + updateChatroomIDList.get(j).replace("@" + BuildConfig.host, "").replace("'", "''") + "' AND tag = ''");
                        }
                    }
                }



                // Local tables are written before the server calls, so the local state reflects
                // the choice whether or not the requests succeed.
                if (updateObjList.size() > 0) {
                    for (int j = 0; j < updateObjList.size(); j++) {
                        Gson gson = new Gson();

                        // One POST per selected chatroom, each carrying its own chat_room_id.
                        callWebservice(updateAPI, CurlWebService.RequestMethod.POST, gson.toJson(updateObjList.get(j)), null);
                    }
                } else {
                    Gson gson = new Gson();

                    // Single mode sends one POST, which includes "tag" when a department was set.
                    callWebservice(updateAPI, CurlWebService.RequestMethod.POST, gson.toJson(updateObj), null);
                }

            }
        });
        builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Cancelling turns the caller's alert switch back off, so it does not show a mute
                // that was never saved.
                if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    ContactProfileFragment contactProfileFragment =
                            (ContactProfileFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    contactProfileFragment.alertSwitch.setChecked(false);

                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    TagInfoFragment tagInfoFragment =
                            (TagInfoFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    tagInfoFragment.tagAlertSwicth.setChecked(false);

                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    BusinessDetailFragment businessDetailFragment =
                            (BusinessDetailFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    businessDetailFragment.alertSwitch.setChecked(false);

                }
            }
        });
        builder.create().show();
    }

    /**
     * Shows the mute dialog for the chatroom of the currently visible fragment. On OK it stores
     * the mute time and notification flag locally and posts them to the server. The bundle is
     * passed on to onFragmentCallBack and read for the list position.
     */
    public void muteAllBusiness(final Activity pActivity, final Bundle bundle) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pActivity);

        alertDialogBuilder.setTitle(R.string.all_dialog_title_mute_notification_for);

        LayoutInflater inflater = LayoutInflater.from(pActivity);
        View dialogview = inflater.inflate(R.layout.mute_notification_menu, null);

        alertDialogBuilder.setView(dialogview);

        final RadioGroup rg = dialogview.findViewById(R.id.radioGroup1);
        AppCompatRadioButton radio0 = dialogview.findViewById(R.id.radio0);
        // Preselecting the first option means the OK handler normally sees one of the three known
        // ids.
        radio0.setChecked(true);

        AppCompatRadioButton radio1 = dialogview.findViewById(R.id.radio1);
        AppCompatRadioButton radio2 = dialogview.findViewById(R.id.radio2);

        final AppCompatCheckBox checkbox = dialogview.findViewById(R.id.checkbox);

        // Back and outside taps cannot close the dialog, so it ends only through OK or Cancel.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.all_dialog_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        JsonObject _msg_param = new JsonObject();
                        _msg_param.addProperty("mobile", application.getUsername());

                        // Stays empty when the current fragment tag matches none of the three
                        // branches. The UPDATE then matches chatroom_business_uuid = '' and no
                        // chat_room_id is sent.
                        String uuid = "";

                        // These strings must equal the tags the fragments were added with, or
                        // findFragmentByTag returns null.
                        if (application.getCurrentViewFragment().equals("Chatroom List")) {
                            // The position defaults to 0 when the bundle has none. The bundle
                            // itself must be non-null on this path.
                            int position = bundle.getInt("position", 0);

                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                            // The server gets the uuid with the chat domain suffix removed. The
                            // local table is keyed by the full uuid kept in the next assignment.
                            _msg_param.addProperty("chat_room_id",
                                    chatroomListFragment.chatroomListItems.get(position).getUuid().replace("@" + BuildConfig.host, ""));

                            uuid = chatroomListFragment.chatroomListItems.get(position).getUuid();
                        }else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")){
                            BusinessDepartmentChatroomListFragment  businessDepartmentChatroomListFragment =
                                    (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().
                                            findFragmentByTag("Business Department Chatroom List");

                            _msg_param.addProperty("chat_room_id",
                                    businessDepartmentChatroomListFragment.uuid.replace("@" + BuildConfig.host, ""));

                            uuid = businessDepartmentChatroomListFragment.uuid;

                            onFragmentCallBack("Business Department Chatroom List", bundle);

                        }else if (application.getCurrentViewFragment().equals("Business Detail")){
                            BusinessDetailFragment  businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                            _msg_param.addProperty("chat_room_id",
                                    businessDetailFragment.uuid.replace("@" + BuildConfig.host, ""));

                            uuid = businessDetailFragment.uuid;

                            onFragmentCallBack("Business Detail", bundle);

                        }

                        // Times here are whole seconds since the epoch, not milliseconds. The
                        // three offsets are 8 h (28800 s), 7 days (604800 s) and 365 days
                        // (31536000 s). For example, 1000000 becomes 1028800 for the first choice.
                        // The date sent to the server is formatted from milliseconds.
                        long currentTime = System.currentTimeMillis() / 1000;
                        // Stays 0 if no radio button is checked. In that case no mute_validity is
                        // sent and the chatroom row is stored with 0.
                        long muteUntilTime = 0;
                        switch (rg.getCheckedRadioButtonId()) {
                            case R.id.radio0:
                                muteUntilTime = currentTime + 28800;
                                _msg_param.addProperty("mute_validity",
                                        DateTimeFormatting.getDateTime("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", muteUntilTime * 1000));
                                break;
                            case R.id.radio1:
                                muteUntilTime = currentTime + 7 * 86400;
                                _msg_param.addProperty("mute_validity",
                                        DateTimeFormatting.getDateTime("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", muteUntilTime * 1000));
                                break;
                            case R.id.radio2:
                                muteUntilTime = currentTime + 365 * 24 * 60 * 60;
                                _msg_param.addProperty("mute_validity",
                                        DateTimeFormatting.getDateTime("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", muteUntilTime * 1000));
                                break;
                            default:
                                break;
                        }

                        // The same 0/1 value goes into both the request body and the local row, so
                        // the two stay consistent.
                        int showNotification = 0;
                        if (checkbox.isChecked()) {
                            showNotification = 1;
                            _msg_param.addProperty("show_notification", 1);
                        }else{
                            _msg_param.addProperty("show_notification", 0);
                        }

                        if (application.getCurrentViewFragment().equals("Chatroom List")) {
                            int position = bundle.getInt("position", 0);
                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                        }else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")){
                            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment =
                                    (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().
                                            findFragmentByTag(application.getCurrentViewFragment());

                            if (businessDepartmentChatroomListFragment != null) {
                                uuid = businessDepartmentChatroomListFragment.uuid;
                                businessDepartmentChatroomListFragment.loadChatroomList();
                                businessDepartmentChatroomListFragment.setMuteAllBusiness(muteUntilTime);

                                if (businessDepartmentChatroomListFragment.parentFragment.equals("Business Detail")){
                                    businessDepartmentChatroomListFragment.loadChatroomList();
                                }
                            }

                        }else if (application.getCurrentViewFragment().equals("Business Detail")){
                            BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                            if (businessDetailFragment != null) {
                                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment =
                                        (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().
                                                findFragmentByTag("Business Department Chatroom List");

                                // Rebuilds the list fragment's arguments from the detail
                                // fragment's current state. Only muteNotification takes the newly
                                // chosen time.
                                Bundle args = new Bundle();
                                args.putString("type", "");
                                args.putByteArray("image", businessDetailFragment.image);
                                args.putBoolean("notification", businessDetailFragment.notification);
                                args.putString("ringtone", businessDetailFragment.ringtone);
                                args.putBoolean("blocked", businessDetailFragment.blocked);
                                args.putBoolean("followed", businessDetailFragment.followed);
                                args.putLong("muteNotification", muteUntilTime);
                                args.putInt("showNotification", businessDetailFragment.showNotification);
                                onFragmentCallBack("Business Department Chatroom List", args);

                                if (businessDepartmentChatroomListFragment != null) {
                                    businessDepartmentChatroomListFragment.setMuteAllBusiness(muteUntilTime);
                                }
                            }
                        }

                        // quotes are doubled so the values stay inside their SQL string literals
                        DatabaseHelper.freeStyleQuery(
                                "UPDATE chatroom SET  chatroom_mute_validity = '" + muteUntilTime
                                        + "', chatroom_show_notification = '" + showNotification
                                        + "' WHERE chatroom_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''")
                                        + "' AND chatroom_business_uuid = '" + String.valueOf(uuid).replace("'", "''") + "'");

                        Gson gson = new Gson();
                        callWebservice("/xun/user/setting/notification/chatroom/message/mute/update",
                                CurlWebService.RequestMethod.POST, gson.toJson(_msg_param), null);
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.all_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (application.getCurrentViewFragment().equals("Business Detail")) {
                            BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());
                            // Cancelling sets no mute, so the detail screen's switch is turned
                            // back off to match.
                            businessDetailFragment.alertSwitch.setChecked(false);
                        }

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void doBindService() {
        Intent intent = new Intent(this, MyService.class);
        // BIND_AUTO_CREATE starts the service if needed and keeps it alive while this binding
        // exists.
        bindService(intent, sConnection, BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        // Unbinding happens only when a connection object exists.
        if (sConnection != null) {
            unbindService(sConnection);
        }

    }

    /**
     * Returns null until mService is assigned, so callers must check it.
     */
    public MyService getmService() {
        return mService;
    }

    public void processReceivedMessage(String sender, String senderJid, Message message, String chatroomID, String senderName)
    {
        // ignore messages without a body
        if(message.getBody() == null) {
            return;
        }

        Log.d(tag, "Receiving Message");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();


        String jidParts[] = chatroomID.split("@");

        String chatroomType = "";
        String contactName = "";

        String tagID = "";

        if (jidParts[1].equals(BuildConfig.conference_host)) {
            chatroomType = "group";
            contactName = senderName;
        } else {
            Log.d(tag, "subject = " + message.getSubject());
            if (message.getSubject() != null) {
                //split to see whether private or business chat
                String[] subject;
                subject = message.getSubject().split("#\\$");

                if (subject.length > 1) {
                    if (subject[0].equals("business")) {
                        chatroomType = "business";
                        //this subject must be department name
                        contactName = subject[1];
                        tagID = chatroomID + "#$" + contactName;// Create tag id for business
                    } else {
                        //user has blocked the sender, will not show notification
                        if (dbHelper.dbCountRecords("blockeduser", "blocked_number = ?", new String[]{jidParts[0]}) > 0) {
                            Log.d(tag, "Receiving Message 33");
                            return;
                        }
                        chatroomType = "private";
                        contactName = senderName;
                    }
                } else {
                    //user has blocked the sender, will not show notification
                    if (dbHelper.dbCountRecords("blockeduser", "blocked_number = ?", new String[]{jidParts[0]}) > 0) {
                        Log.d(tag, "Receiving Message 65");
                        return;
                    }
                    contactName = senderName;
                    chatroomType = "private";
                }

            } else {


                if (sender.equals(application.getUsername())) {
                    chatroomType = "self private";
                } else {
                    chatroomType = "private";
                }

                //user has blocked the sender, will not show notification
                if (dbHelper.dbCountRecords("blockeduser", "blocked_number = ?", new String[]{jidParts[0]}) > 0) {
                    Log.d(tag, "Receiving Message 22154");
                    return;
                }

                contactName = senderName;

            }
        }

        String businessUserFollowed = "";
        //checking if user has unfollowed business
        if (chatroomType.equals("business")) {
            ArrayList<ArrayList<Object>> businessRows = dbHelper.freeStyleSelect("SELECT business_followed FROM business WHERE business_user_belong_id = ? AND business_uuid = ?", new String[]{application.getUsername(), sender});
            if (!businessRows.isEmpty()) {
                businessUserFollowed = businessRows.get(0).get(0).toString();
            }
        }


        Date timestampDate = new Date();
        long timestampLong = 0;
        DelayInformation inf = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        if (inf != null) {
            timestampDate = inf.getStamp();
            Log.i(tag, "date: " + timestampDate);
        }


        timestampLong = timestampDate.getTime() / 1000;

        long lastTimestamp = 0;

        ArrayList<ArrayList<Object>> chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT chatroom_last_msg_timestamp FROM chatroom WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroomID + "'");

        if (!chatroomPrivateRows.isEmpty()) {
            if(chatroomPrivateRows.get(0).get(0) != null)
                lastTimestamp = Long.valueOf(chatroomPrivateRows.get(0).get(0).toString());
        }

        VCard vCard = null;

        if (((timestampDate.getTime() / 1000) - lastTimestamp) >= 60*3 || lastTimestamp ==0){
            try {
                Log.i(tag, "loadvcardXmpp");
                VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(senderJid));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        ArrayList<ArrayList<Object>> chatRows = dbHelper.freeStyleSelect("SELECT id FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_id = '" + String.valueOf(message.getStanzaId()).replace("'", "''") + "'");
        if (!chatRows.isEmpty()) {
            Log.i(tag, "get");
            //already exists in database. do nothing
        } else {
            Log.i(tag, "get2");

            final Chat chat = new Chat();
            chat.setID(message.getStanzaId());

            chat.setChatroomID(chatroomID);

            if(chatroomType.equals("business"))
                chat.settagID(tagID);

            chat.setChatroomBelongID(application.getUsername());
            chat.setChatroomType(chatroomType);
            chat.setContent(message.getBody());
            chat.setSenderID(sender);
            chat.setStorageSize(message.getBody().toString().getBytes().length);


            StandardExtensionElement replyElement = (StandardExtensionElement) message.getExtension("reply", "reply");
            if (replyElement != null) {
                if (replyElement.getAttributeValue("from") != null) {
                    chat.setMsgFrom(replyElement.getAttributeValue("from"));
                }
                if (replyElement.getAttributeValue("id") != null) {
                    chat.setOriginalMsgID(replyElement.getAttributeValue("id"));
                }
                if (replyElement.getElements() != null) {
                    List<StandardExtensionElement> replyContentElements = replyElement.getElements();
                    chat.setOriginalMsgContent(replyContentElements.get(0).getText());
                    try {
                        chat.setMedia(replyContentElements.get(1).getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        chat.setMedia(null);
                    }
                    chat.setMsgType(replyContentElements.get(2).getText());
                }

            }


            // get received message's sender name
            if (chatroomType.equals("business")) {
                if (vCard != null) {
                    if (vCard.getNickName() != null) {
                        chat.setSenderName(vCard.getNickName());
                    } else {
                        chat.setSenderName(sender);
                    }
                } else {
                    chat.setSenderName(sender);
                }
            } else  {
                if (application.getContactMapList().get(sender) != null) {
                    chat.setSenderName(application.getContactMapList().get(sender));
                } else {
                    chat.setSenderName(sender);
                }
            }

            chat.setTimestamp(timestampLong);
            chat.setDate(DateTimeFormatting.getDate(timestampLong));
            chat.setTime(DateTimeFormatting.getTime(timestampLong));
            chat.setUnread(true);
            chat.setSent(true);


            if (application.isAppInBackground()) {
                chat.setAppLaunched(false);
            } else {
                chat.setAppLaunched(true);
            }

            chat.setShown(false);


            dbHelper.addChat(chat);

            Log.i(tag, "xun process chat chatroomid = " + chat.getChatroomID());


            Log.i(tag, "xun process chat tagid = " + chat.getTagID());


            Chatroom chatroom = new Chatroom();
            Tag tag_ = new Tag();

            String chatroomDefaultColor = getResources().getString(R.string.chatroom_default_color);
            String tagDefaultColor = getResources().getString(R.string.chatroom_default_color);
            boolean chatroomShowNotification = true;
            boolean tagShowNotification = true;
            String chatroomRingtone = application.notificationSound;
            String tagRingtone = application.notificationSound;
            long chatroomMuteValidity = 0;
            long tagMuteValidity = 0;
            boolean chatroomPinned = false;
            long chatroomPinnedTimestamp = 0;
            boolean chatroomBlocked = false;
            byte[] image = null;
            boolean tagPinned = false;
            long tagPinnedTimestamp = 0;

            //load the notification settings of private, group and self chatrooms
            if (chatroomType.equals("private") || chatroomType.equals("group") || chatroomType.equals("self private")) {

                chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT id, chatroom_default_color, chatroom_show_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_mute_validity, chatroom_block, chatroom_image_path, chatroom_read_status FROM chatroom WHERE chatroom_id = '" + chatroomID + "'");
                if (!chatroomPrivateRows.isEmpty()) {
                    chatroom.setRowID(Long.valueOf(chatroomPrivateRows.get(0).get(0).toString()));

                    if (chatroomPrivateRows.get(0).get(1) != null) {
                        chatroomDefaultColor = chatroomPrivateRows.get(0).get(1).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(2) != null) {
                        if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                            chatroomShowNotification = true;
                        } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                            chatroomShowNotification = false;

                        } else {
                            //set default to true
                            chatroomShowNotification = true;
                        }
                    } else {
                        //set default to true
                        chatroomShowNotification = true;
                    }
                    if (chatroomPrivateRows.get(0).get(3) != null) {
                        chatroomRingtone = chatroomPrivateRows.get(0).get(3).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(4) != null) {
                        if (chatroomPrivateRows.get(0).get(4).toString().equals("1")) {
                            chatroomPinned = true;
                        } else if (chatroomPrivateRows.get(0).get(4).toString().equals("0")) {
                            chatroomPinned = false;
                        } else {
                            //set default to false
                            chatroomPinned = false;
                        }
                    } else {
                        //set default to false
                        chatroomPinned = false;
                    }
                    if (chatroomPrivateRows.get(0).get(5) != null) {
                        chatroomPinnedTimestamp = Long.valueOf(chatroomPrivateRows.get(0).get(5).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(6) != null) {
                        chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(6).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(7) != null) {
                        if (chatroomPrivateRows.get(0).get(7).toString().equals("1")) {
                            chatroomBlocked = true;
                        } else if (chatroomPrivateRows.get(0).get(7).toString().equals("0")) {
                            chatroomBlocked = false;
                        } else {
                            //set default to false
                            chatroomBlocked = false;
                        }
                    } else {
                        //set default to false
                        chatroomBlocked = false;
                    }
                    if (chatroomPrivateRows.get(0).get(8) != null) {
                        image = General.readImageFile(chatroomPrivateRows.get(0).get(8).toString());
                    }
                } else {
                    try {
                        //new chatroom's chatroom setting will follow chatroompreference
                        String randomColors[] = getResources().getStringArray(R.array.default_color);
                        Random rnd = new Random();
                        chatroomDefaultColor = randomColors[rnd.nextInt(randomColors.length)];

                        chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT ringtone, mute_validity, show_notification FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@" + BuildConfig.host, "") + "' ORDER BY modified_date DESC");
                        if (!chatroomPrivateRows.isEmpty()) {
                            if (chatroomPrivateRows.get(0).get(0) != null) {
                                if (!chatroomPrivateRows.get(0).get(0).toString().equals("default")) {
                                    chatroomRingtone = chatroomPrivateRows.get(0).get(0).toString();
                                }
                            }
                            if (chatroomPrivateRows.get(0).get(2) != null) {
                                if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                                    chatroomShowNotification = true;
                                } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                                    chatroomShowNotification = false;

                                } else {
                                    //set default to true
                                    chatroomShowNotification = true;
                                }
                            } else {
                                //set default to true
                                chatroomShowNotification = true;
                            }
                            if (chatroomPrivateRows.get(0).get(1) != null) {
                                chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(1).toString());
                                if (System.currentTimeMillis() / 1000 >= chatroomMuteValidity) {
                                    chatroomShowNotification = true;
                                    chatroomMuteValidity = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            //load the business chatroom and tag settings
            if (chatroomType.equals("business")) {

                //get business's settings
                chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT id, chatroom_default_color, chatroom_show_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_mute_validity, chatroom_block , chatroom_image_path, chatroom_read_status FROM chatroom WHERE chatroom_id = '" + chatroomID + "'");
                if (!chatroomPrivateRows.isEmpty()) {
                    chatroom.setRowID(Long.valueOf(chatroomPrivateRows.get(0).get(0).toString()));

                    if (chatroomPrivateRows.get(0).get(1) != null) {
                        chatroomDefaultColor = chatroomPrivateRows.get(0).get(1).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(2) != null) {
                        if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                            chatroomShowNotification = true;
                        } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                            chatroomShowNotification = false;

                        }
                    }
                    if (chatroomPrivateRows.get(0).get(3) != null) {
                        chatroomRingtone = chatroomPrivateRows.get(0).get(3).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(4) != null) {
                        if (chatroomPrivateRows.get(0).get(4).toString().equals("1")) {
                            chatroomPinned = true;
                        } else if (chatroomPrivateRows.get(0).get(4).toString().equals("0")) {
                            chatroomPinned = false;
                        }
                    }
                    if (chatroomPrivateRows.get(0).get(5) != null) {
                        chatroomPinnedTimestamp = Long.valueOf(chatroomPrivateRows.get(0).get(5).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(6) != null) {
                        chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(6).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(7) != null) {
                        if (chatroomPrivateRows.get(0).get(7).toString().equals("1")) {
                            chatroomBlocked = true;
                        } else if (chatroomPrivateRows.get(0).get(7).toString().equals("0")) {
                            chatroomBlocked = false;
                        }
                    }

                    if (chatroomPrivateRows.get(0).get(8) != null) {
                        if (chatroomPrivateRows.get(0).get(8).toString().length() > 0) {
                            image = General.readImageFile(chatroomPrivateRows.get(0).get(8).toString());
                        }
                    }
                } else {
                    try {
                        String randomColors[] = getResources().getStringArray(R.array.default_color);
                        Random rnd = new Random();
                        chatroomDefaultColor = randomColors[rnd.nextInt(randomColors.length)];

                        //new chatroom's notification settings will follow business's notification settings
                        chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT ringtone, mute_validity, show_notification FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@" + BuildConfig.host, "") + "' AND tag = '' ORDER BY modified_date DESC");
                        if (!chatroomPrivateRows.isEmpty()) {

                            if (chatroomPrivateRows.get(0).get(0) != null) {
                                Log.i(tag, "chatroomRingtone = " + chatroomPrivateRows.get(0).get(0).toString());
                                if (!chatroomPrivateRows.get(0).get(0).toString().equals("default")) {
                                    chatroomRingtone = chatroomPrivateRows.get(0).get(0).toString();
                                }
                            }
                            if (chatroomPrivateRows.get(0).get(2) != null) {
                                Log.i(tag, "chatroomShowNotification = " + chatroomPrivateRows.get(0).get(2).toString());
                                if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                                    chatroomShowNotification = true;
                                } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                                    chatroomShowNotification = false;

                                }
                            }
                            if (chatroomPrivateRows.get(0).get(1) != null) {
                                chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(1).toString());
                                Log.i(tag, "chatroomMuteValidity = " + chatroomMuteValidity);
                                if (System.currentTimeMillis() / 1000 >= chatroomMuteValidity) {
                                    chatroomShowNotification = true;
                                    chatroomMuteValidity = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //get tag's settings
                ArrayList<ArrayList<Object>> tagRows = dbHelper.freeStyleSelect("SELECT id, tag_default_color, tag_show_notification, tag_ringtone, tag_pinned, tag_pinned_timestamp, tag_mute_validity, tag_read_status FROM tag WHERE tag_id = '" + tagID.replace("'", "''") + "'");
                if (!tagRows.isEmpty()) {
                    tag_.setRowID(Long.valueOf(tagRows.get(0).get(0).toString()));
                    if (tagRows.get(0).get(1) != null) {
                        tagDefaultColor = tagRows.get(0).get(1).toString();
                    }
                    if (tagRows.get(0).get(2) != null) {
                        if (tagRows.get(0).get(2).toString().equals("1")) {
                            tagShowNotification = true;
                        } else if (tagRows.get(0).get(2).toString().equals("0")) {
                            tagShowNotification = false;

                        } else {
                            //set default to true
                            tagShowNotification = true;
                        }
                    } else {
                        //set default to true
                        tagShowNotification = true;
                    }
                    if (tagRows.get(0).get(3) != null) {
                        tagRingtone = tagRows.get(0).get(3).toString();
                    }
                    if (tagRows.get(0).get(4) != null) {
                        if (tagRows.get(0).get(4).toString().equals("1")) {
                            tagPinned = true;
                        } else if (tagRows.get(0).get(4).toString().equals("0")) {
                            tagPinned = false;
                        } else {
                            //set default to false
                            tagPinned = false;
                        }
                    } else {
                        //set default to false
                        tagPinned = false;
                    }

                    if (tagRows.get(0).get(5) != null) {
                        tagPinnedTimestamp = Long.valueOf(tagRows.get(0).get(5).toString());
                    }
                    if (tagRows.get(0).get(6) != null) {
                        tagMuteValidity = Long.valueOf(tagRows.get(0).get(6).toString());
                    }
                } else {
                    try {
                        String randomColors[] = getResources().getStringArray(R.array.default_color);
                        Random rnd = new Random();
                        tagDefaultColor = randomColors[rnd.nextInt(randomColors.length)];

                        //get tag's settings
                        ArrayList<ArrayList<Object>> chatroomPreferenceRows = dbHelper.freeStyleSelect("SELECT ringtone, mute_validity, show_notification FROM chatroompreference WHERE chat_room_id = '"
                                + chatroomID.replace("@" + BuildConfig.host, "") + "' AND tag = '"
                                + contactName.replace("'", "''") + "' ORDER BY modified_date DESC");

                        if (!chatroomPreferenceRows.isEmpty()) {
                            if (chatroomPreferenceRows.get(0).get(0) != null) {
                                Log.i(tag, "tagRingtone = " + chatroomPreferenceRows.get(0).get(0).toString());
                                if (!chatroomPreferenceRows.get(0).get(0).toString().equals("default")) {
                                    tagRingtone = chatroomPreferenceRows.get(0).get(0).toString();
                                }
                            }
                            if (chatroomPreferenceRows.get(0).get(2) != null) {
                                Log.i(tag, "tagShowNotification = " + chatroomPreferenceRows.get(0).get(2).toString());
                                if (chatroomPreferenceRows.get(0).get(2).toString().equals("1")) {
                                    tagShowNotification = true;
                                } else if (chatroomPreferenceRows.get(0).get(2).toString().equals("0")) {
                                    tagShowNotification = false;

                                } else {
                                    //set default to true
                                    tagShowNotification = true;
                                }
                            } else {
                                //set default to true
                                tagShowNotification = true;
                            }
                            if (chatroomPreferenceRows.get(0).get(1) != null) {
                                tagMuteValidity = Long.valueOf(chatroomPreferenceRows.get(0).get(1).toString());
                                if (System.currentTimeMillis() / 1000 >= tagMuteValidity) {
                                    tagShowNotification = true;
                                    tagMuteValidity = 0;
                                }
                                Log.i(tag, "tagMuteValidity = " + tagMuteValidity);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            chatroom.setID(chatroomID);

            if (chatroomType.equals("business")) {

                tag_.setTagName(contactName);

                tag_.setTagID(tagID);

                chatroom.setDepartmentName(contactName);

                if (vCard != null) {

                    chatroom.setName(vCard.getNickName());//this is business name

                    String businessUUID = chatroomID.split("\\@")[0];

                    //convert vCard Byte[] into the chatroom byte[]
                    byte[] originalImageBytes = vCard.getAvatar();
                    String imageName = businessUUID;
                    String imagePath = String.valueOf(General.writeImageFile(getBaseContext(), imageName, originalImageBytes));

                    //its for insert in database
                    image = General.readImageFile(imagePath);
                    chatroom.setImage(image);
                } else {
                    chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT id, chatroom_name  FROM chatroom WHERE chatroom_id = '" + chatroomID + "'");
                    if (!chatroomPrivateRows.isEmpty()) {
                        if (chatroomPrivateRows.get(0).get(1) != null) {
                            chatroom.setName(chatroomPrivateRows.get(0).get(1).toString());
                        }
                    }

                    if (image != null) {
                        String businessUUID = chatroomID.split("\\@")[0];
                        chatroom.setImage(image);
                    } else {
                        chatroom.setImage(null);
                        image = null;
                    }
                }
            } else if (chatroomType.equals("group")) {
                //contactName is the name of group
                chatroom.setName(contactName);
                //for group chat, not set image yet
                chatroom.setImage(null);

                Log.d(tag, "First senderID = " + sender);
                Log.d(tag, "First contactMapList.get(senderID) = " + application.getContactMapList().get(sender));
                Log.d(tag, "First contactMapList.get(senderID) = " + chatroom.getName());
            } else {
                Log.d(tag, "Second senderID = " + sender);

                //check from contact list
                ArrayList<ArrayList<Object>> contactNameRows= dbHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = ?", new String[]{sender});
                if(!contactNameRows.isEmpty()) {
                    contactNameRows.get(0).get(0).toString();
                    chatroom.setName(contactNameRows.get(0).get(0).toString());
                }else{
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber numberProto = phoneUtil.parse(sender, application.getCountryCode().toUpperCase());
                        String newSenderID = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        chatroom.setName(newSenderID);

                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                        chatroom.setName(sender);
                    }
                }

                Log.d(tag, "Second Name = " + chatroom.getName());

                //set image to chatroom
                if (vCard != null) {
                    String businessUUID = chatroomID.split("\\@")[0];

                    //convert vCard Byte[] into the chatroom byte[]
                    byte[] originalImageBytes = vCard.getAvatar();
                    String imageName = businessUUID;
                    String imagePath = String.valueOf(General.writeImageFile(getBaseContext(), imageName, originalImageBytes));

                    //its for insert in database
                    image = General.readImageFile(imagePath);
                    chatroom.setImage(image);
                } else {
                    if (image != null) {
                        String businessUUID = chatroomID.split("\\@")[0];
                        chatroom.setImage(image);
                    } else {
                        chatroom.setImage(null);
                        image = null;
                    }
                }
            }

            chatroom.setBelongID(application.getUsername());


            int chatroomUnread = 0;
            int tag_Unread = 0;

            if (chatroomType.equals("business")) {
                tag_Unread = dbHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = '" + tagID.replace("'", "''") + "' AND msg_unread = 1");
            } else {
                chatroomUnread = dbHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = '" + chatroomID + "' AND msg_unread = 1");
            }


            Log.i(tag, "chatroom unread = " + chatroomUnread);
            Log.i(tag, "tag unread = " + tag_Unread);


            //business chatroom's unread is set from its tags below
            if (!chatroomType.equals("business")) {
                chatroom.setUnread(chatroomUnread);
            }

            chatroom.setType(chatroomType);

            chatroom.setDefaultColor(chatroomDefaultColor);

            chatroom.setLastMessage(message.getBody());

            chatroom.setLastMessageSenderID(sender);

            if (chatroomType.equals("business")) {

                tag_.setTagUnread(tag_Unread);

                tag_.setTagDefaultColor(tagDefaultColor);

                tag_.setTagLastMsg(message.getBody());

                tag_.setTagLastMsgSenderId(sender);
            }

            Log.d(tag, "Last MSG = " + message.getBody());

            if (chatroomType.equals("business")) {
                if (vCard != null) {
                    if (vCard.getNickName() != null) {
                        chatroom.setLastMessageSenderName(vCard.getNickName());
                        tag_.setTagLastMsgSenderName(vCard.getNickName());
                    } else {
                        chatroom.setLastMessageSenderName(sender);
                        tag_.setTagLastMsgSenderName(sender);
                    }
                } else {
                    chatroom.setLastMessageSenderName(sender);
                    tag_.setTagLastMsgSenderName(sender);
                }
            } else {
                //Update for every private and group chat
                String contactList = ((contactMapList.get(sender) != null) ? contactMapList.get(sender) : sender);
                chatroom.setLastMessageSenderName(contactList);
            }
            chatroom.setLastMessageTimestamp(timestampLong);

            //convert to int for database table
            if (chatroomShowNotification) {
                chatroom.setShowNotification(1);
            } else {
                chatroom.setShowNotification(0);
            }
            chatroom.setReadStatus(false);
            chatroom.setRingtone(chatroomRingtone);
            chatroom.setMuteTime(chatroomMuteValidity);




            if (chatroomType.equals("business")) {
                tag_.setTagLastMsgTimestamp(timestampLong);

                //convert to int for database table
                if (tagShowNotification) {
                    tag_.setTagShowNotification(1);
                } else {
                    tag_.setTagShowNotification(0);
                }
                tag_.setTagRingtone(tagRingtone);
                tag_.setTagMuteValidity(tagMuteValidity);
                tag_.setReadStatus(false);
            }

            if (chatroomType.equals("business")) {
                chatroom.setUuid(sender);
                tag_.setTagBusinessUuid(sender);
            } else {
                chatroom.setUuid("");
            }


            chatroom.setPinned(chatroomPinned);
            chatroom.setPinnedTimestamp(chatroomPinnedTimestamp);

            if (chatroomType.equals("business")) {
                tag_.setTagPinned(tagPinned);
                tag_.setTagPinnedTimestamp(tagPinnedTimestamp);
            }

            if (chatroomType.equals("business")) {
                chatroom.setBlocked(false);
            } else {
                chatroom.setBlocked(chatroomBlocked);
            }


            if (chatroomType.equals("business")) {
                tag_.setShown(false);
                //Add into TABLE_TAG

                dbHelper.addTag(tag_);
            }

            chatroom.setAppLaunched(false);


            //Add into TABLE_CHATROOM
            if (chatroomType.equals("business")) {
                // number of this business's tags that have unread messages
                chatroom.setUnread(dbHelper.dbCountRecords("tag", "business_uuid = ? AND tag_unread > 0", new String[]{sender}));
                dbHelper.addChatroom(chatroom);
            } else {
                dbHelper.addChatroom(chatroom);
            }



            //update the image path of the chatroom with the real path of the image in local
            String businessUUID = chatroom.getID().split("\\@")[0];
            String updateQuery = "UPDATE chatroom SET chatroom_image_path = '" + General.writeImageFile(getBaseContext(), businessUUID, image) + "' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroom.getID() + "'";
            dbHelper.freeStyleQuery(updateQuery);


            //insert business row if new.
            if (chatroomType.equals("business")) {
                Business business = new Business();
                //check if the business already exists, if it exists then update the business
                ArrayList<ArrayList<Object>> businessRows = dbHelper.freeStyleSelect("SELECT id, business_user_uuid, business_name, business_image_path, business_email, business_website, business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, business_company_size, business_created_date, business_followed, business_pin, business_pin_timestamp FROM business WHERE business_user_belong_id = ? AND business_uuid = ?", new String[]{application.getUsername(), sender});
                if (!businessRows.isEmpty()) {
                    //if business already exists then insert data in the existing row id
                    Log.d(tag, "2 business row ID = " + businessRows.get(0).get(0).toString());
                    business.setRowID(Long.valueOf(businessRows.get(0).get(0).toString()));

                    business.setUserUuid(businessRows.get(0).get(1).toString());
                    business.setUserBelongID(application.getUsername());
                    business.setUuid(sender);
                    business.setName(businessRows.get(0).get(2).toString());
                    if (businessRows.get(0).get(3) != null) {
                        //this means that business picture exists in local if it is not empty
                        if (!businessRows.get(0).get(3).toString().equals("")) {
                            business.setImage(General.readImageFile((businessRows.get(0).get(3).toString())));
                        } else {
                            //this means that business image is not in local
                            business.setImage(null);
                        }
                    } else {
                        //this means that business image is not in local
                        business.setImage(null);
                    }
                    business.setEmail(businessRows.get(0).get(4).toString());
                    business.setWebsite(businessRows.get(0).get(5).toString());
                    business.setAddress1(businessRows.get(0).get(6).toString());
                    business.setAddress2(businessRows.get(0).get(7).toString());
                    business.setCity(businessRows.get(0).get(8).toString());
                    business.setState(businessRows.get(0).get(9).toString());
                    business.setPostal(businessRows.get(0).get(10).toString());
                    business.setCountry(businessRows.get(0).get(11).toString());
                    business.setInfo(businessRows.get(0).get(12).toString());

                    if (businessRows.get(0).get(13).toString().equals("1")) {
                        business.setVerified(true);
                    } else {
                        business.setVerified(false);
                    }

                    business.setStatus(Integer.valueOf(businessRows.get(0).get(14).toString()));
                    business.setCompanySize(businessRows.get(0).get(15).toString());

                    Date date = new Date();

                    //keep the current date for a zero timestamp
                    if (!businessRows.get(0).get(16).toString().equals("0")) {
                        date.setTime(Long.valueOf(businessRows.get(0).get(16).toString()) * 1000);
                    }

                    business.setCreatedDate(date);

                    if (businessRows.get(0).get(17).toString().equals("1")) {
                        business.setFollowed(true);
                    } else {
                        business.setFollowed(false);
                    }


                    if (businessRows.get(0).get(18) != null) {
                        if (businessRows.get(0).get(18).toString().equals("1")) {
                            business.setPinned(true);
                        } else {
                            business.setPinned(false);
                        }
                    } else {
                        business.setPinned(false);
                    }
                    if (businessRows.get(0).get(19) != null) {
                        business.setPinnedTimestamp(Long.valueOf(businessRows.get(0).get(19).toString()));
                    } else {
                        business.setPinnedTimestamp(0L);
                    }
                } else {
                    business.setUserUuid("");
                    business.setUserBelongID(application.getUsername());
                    business.setUuid(sender);
                    if (vCard != null) {
                        if (vCard.getNickName() != null) {
                            String BusinessName = vCard.getNickName();
                            business.setName(vCard.getNickName());
                        } else {
                            business.setName(sender);
                        }
                    } else {
                        business.setName(sender);
                    }



                    if (vCard != null) {

                        String businessUUID2 = business.getUuid().split("\\@")[0];

                        //convert vCard Byte[] into the chatroom byte[]
                        byte[] originalImageBytes = vCard.getAvatar();
                        String imageName = businessUUID2;
                        String imagePath = String.valueOf(General.writeImageFile(getBaseContext(), imageName, originalImageBytes));

                        //its for insert in database
                        business.setImage(General.readImageFile(imagePath));
                    } else {
                        business.setImage(null);
                    }

                    business.setEmail("");
                    business.setWebsite("");
                    business.setAddress1("");
                    business.setAddress2("");
                    business.setCity("");
                    business.setState("");
                    business.setPostal("");
                    business.setCountry("");
                    business.setInfo("");
                    business.setVerified(false);
                    business.setStatus(0);
                    business.setCompanySize("");
                    business.setCreatedDate(new Date());
                    business.setFollowed(false);
                    business.setPinned(false);
                    business.setPinnedTimestamp(0L);
                }

                dbHelper.addBusiness(business);

                //update the image path of the chatroom and business with the real path of the image in local
                if (business.getImage() != null) {
                    if (business.getImage() != null) {

                        String businessUUID2 = business.getUuid().split("\\@")[0];

                        dbHelper.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = ? WHERE chatroom_belong_id = ? AND chatroom_business_uuid = ?", new String[]{String.valueOf(General.writeImageFile(getBaseContext(), businessUUID2, business.getImage())), application.getUsername(), businessUUID2});

                        dbHelper.freeStyleQuery("UPDATE business SET business_image_path = ? WHERE business_user_belong_id = ? AND business_uuid = ?", new String[]{String.valueOf(General.writeImageFile(getBaseContext(), businessUUID2, business.getImage())), application.getUsername(), businessUUID2});
                    }

                }
            }


            if (application.getFcmAccessToken().equals("")) {
                if (chatroomType.equals("business")) {
                }
            }

            int totalUnread = dbHelper.dbCountRecords("chatroom", "chatroom_belong_id = '" + application.getUsername() + "'AND chatroom_app_launched = 0");
            Log.i(tag, "unread for badge = " + Integer.toString(totalUnread));

            ShortcutBadger.applyCount(getApplicationContext(), 0);
            ShortcutBadger.applyCount(getApplicationContext(), totalUnread);

            if (application.currentActivity instanceof MainActivity) {
            } else if (application.currentActivity instanceof ContactProfileActivity) {
            }
        }
    }

	public void processMessage() {
		if (MyXMPP.connection.isAuthenticated()) {
			Log.w("app", "mConnection is authenticated");
			Roster roster = Roster.getInstanceFor(MyXMPP.connection);
			roster.setSubscriptionMode(org.jivesoftware.smack.roster.Roster.SubscriptionMode.accept_all);
			sendonline();

			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						VCardManager manager = VCardManager.getInstanceFor(MyXMPP.connection);
						EntityBareJid jid = JidCreate.entityBareFrom(application.getUsername()+"@" + BuildConfig.host);
						VCard vcard = manager.loadVCard(jid);
						application.setDisplayName(vcard.getNickName());
						application.setDisplayPicture(vcard.getAvatar());

						if (application.getCurrentActivity() instanceof MainActivity) {
							setupLeftDrawer();
						}
					}catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Set actionbar connectivity status
			application.setActionBarConnectivityStatus("Chats");




			// Resend pending messages
			DatabaseHelper db = DatabaseHelper.getInstance();
			ArrayList<ArrayList> userList;
			userList = db.freeStyleSelect("SELECT id, msg_chatroom_id, msg_content, msg_tag_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_media, msg_reply_from FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_sender_id = '" + application.getUsername() + "' AND msg_sent = '0'");

			if(!userList.isEmpty()) {
				for(int i = 0; i < userList.size(); i++) {
					int messageID = Integer.valueOf(userList.get(i).get(0).toString());
					final String chatroomID = userList.get(i).get(1).toString().split("#\\$")[0];
					final String msgContent = userList.get(i).get(2).toString();
					String msgTag = "";
					if(userList.get(i).get(3) != null && userList.get(i).get(3).toString().length() > 0) {
						msgTag = userList.get(i).get(3).toString();
					}

					Log.i("tag", "re=>"+chatroomID + " " + messageID);
					Log.i("tag", "re=>"+msgTag + " " + messageID);
					final String replyID = userList.get(i).get(4).toString();
					final String replyContent = userList.get(i).get(5).toString();
					final String replyType = userList.get(i).get(6).toString();
					final String replyMedia = userList.get(i).get(7).toString();
					final String replyFrom = userList.get(i).get(8).toString();

					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								EntityBareJid jid = null;
								try {
									jid = JidCreate.entityBareFrom(chatroomID);
								} catch (XmppStringprepException e1) {
									e1.printStackTrace();
								}
								
								try {
									Log.i(tag, "reply=>"+replyID);
									if(!replyID.isEmpty()){
										Log.i(tag, "reply=>"+replyID);
										CustomStanza url = new CustomStanza("url", "url", "123 ");
										CustomStanza type = new CustomStanza("type", "type", "123 ");
										Message message = new Message();
										message.addExtension(url);
										message.addExtension(type);
										message.setBody(msgContent);

										StandardExtensionElement repliedContent = StandardExtensionElement.builder("reply", "reply")
														.addElement("body", replyContent)
														.addElement("media", String.valueOf(replyMedia))
														.addElement("type", replyType)
														.addAttribute("type", "chat")
														.addAttribute("id", replyID)
														.addAttribute("from", replyFrom)
														.build();
										
										message.addExtension(repliedContent);

										message.setTo(jid);
										MyXMPP.connection.sendStanza(message);

										// Update message as sent
										String update_query = "UPDATE chat SET msg_sent = 1, msg_id = '" + message.getStanzaId() + "' WHERE id = '" + messageID + "'";
										DatabaseHelper.freeStyleQuery(update_query);

										// Update chatroom
										String update_chatroom_query = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ='" + chatroomID + "'";
										DatabaseHelper.freeStyleSelect(update_chatroom_query);

										// Set the stanza ID on the matching chat inbox row
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(chatInboxFragment != null) {
											for(int index = 0; index < chatInboxFragment.chatInboxListItems.size(); index++) {
												if(chatInboxFragment.chatInboxListItems.get(index).getRowID() == messageID) {
													chatInboxFragment.chatInboxListItems.get(index).setID(message.getStanzaId());
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatInboxFragment.adapter.notifyDataSetChanged();
												}
											});
										}

										final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
										if (chatroomListFragment != null) {
											for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
												if (chatroomListFragment.chatroomListItems.get(index).getID() == message.getStanzaId()) {
													chatroomListFragment.chatroomListItems.get(index).setLastMessagePending(false);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageSent(true);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageDelivered(false);
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatroomListFragment.adapter.notifyDataSetChanged();
												}
											});
										}
										
										Log.i("XUN", "Message sent");
									}else{
										CustomStanza url = new CustomStanza("url", "url", "123");
										CustomStanza type = new CustomStanza("type", "type", "123");
										Message message = new Message();
										message.addExtension(url);
										message.addExtension(type);
										message.setBody(msgContent);
										message.setTo(jid);
										MyXMPP.connection.sendStanza(message);

										// Update message as sent
										String update_query = "UPDATE chat SET msg_sent = 1, msg_id = '" + message.getStanzaId() + "' WHERE id = '" + messageID + "'";
										DatabaseHelper.freeStyleQuery(update_query);

										// Set the stanza ID on the matching chat inbox row
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(chatInboxFragment != null) {
											for(int index = 0; index < chatInboxFragment.chatInboxListItems.size(); index++) {
												if(chatInboxFragment.chatInboxListItems.get(index).getRowID() == messageID) {
													chatInboxFragment.chatInboxListItems.get(index).setID(message.getStanzaId());
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatInboxFragment.adapter.notifyDataSetChanged();
												}
											});
										}

										// Update chatroom
										String update_chatroom_query = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ='" + chatroomID + "'";
										DatabaseHelper.freeStyleSelect(update_chatroom_query);

										final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
										if (chatroomListFragment != null) {
											for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
												if (chatroomListFragment.chatroomListItems.get(index).getID() == message.getStanzaId()) {
													chatroomListFragment.chatroomListItems.get(index).setLastMessagePending(false);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageSent(true);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageDelivered(false);
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatroomListFragment.adapter.notifyDataSetChanged();
												}
											});
										}
										
										Log.d("XUN", "Message sent");
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
									return false;
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
									return false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result) {
								// Check if MainActivity is the current activity
								if (application.getCurrentActivity() instanceof MainActivity) {
									afterInsertChat(chatroomID, messageID);
									Log.i(tag, "send7");
								}
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}

			}

			// Resend delete message request if there is any pending ones
			ArrayList<ArrayList> deleteMessageList;
			deleteMessageList = DatabaseHelper.freeStyleSelect("SELECT msg_chatroom_id, msg_id FROM chat WHERE msg_deleted_pending = 1");
			if(!deleteMessageList.isEmpty()) {
				for(int i = 0; i < deleteMessageList.size(); i++) {
					if(deleteMessageList.get(i).get(1) != null && !deleteMessageList.get(i).get(1).toString().equals("")) {
						final String messageStanzaId = deleteMessageList.get(i).get(1).toString();
						final String messageChatroomID = deleteMessageList.get(i).get(0).toString();
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									Log.i(tag, "Trying to resend stanza to server to delete message at " + messageChatroomID);
									EntityBareJid jid = JidCreate.entityBareFrom(messageChatroomID);

									try {
										Message message = new Message();
										StandardExtensionElement replace = StandardExtensionElement.builder("replace", "urn:xmpp:message-correct:0")
												.addAttribute("id", messageStanzaId)
												.build();
										message.addExtension(replace);
										message.setTo(jid);
										message.setType(Message.Type.chat);
										message.setStanzaId(null);

										MyXMPP.connection.sendStanza(message);

										// Update message in database
										String update_query = "UPDATE chat SET msg_deleted = 1, msg_deleted_pending = 0 WHERE msg_id = '" + messageStanzaId.replace("'", "''") + "'";
										DatabaseHelper.freeStyleQuery(update_query);

										Log.i("XUN", "Delete message stanza sent");
									} catch (InterruptedException e) {
										Log.d("XUN", "Trying InterruptedException = " + e);
										e.printStackTrace();
										return false;
									} catch (SmackException.NotConnectedException e) {
										Log.d("XUN", "Trying NotConnectedException = " + e);
										e.printStackTrace();
										return false;
									}

								} catch (Exception e) {
									Log.d("XUN", "Trying Exception = " + e);
									e.printStackTrace();
									return false;
								}
								return true;
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}





			///////////////////////////////////////////////////////
			// Receive Presence Listener
			///////////////////////////////////////////////////////
			MultiUserChatManager.getInstanceFor(MyXMPP.connection);
			StanzaTypeFilter presenceFilter = new StanzaTypeFilter(Presence.class);
			MyXMPP.connection.addSyncStanzaListener(new StanzaListener() {

				@Override
				public void processStanza(Stanza packet)
						throws SmackException.NotConnectedException, InterruptedException {
					Log.i("app", "Presence received from packet");
					Presence from = (Presence) packet;
					application.addLog("XMPP Presence Received\n" +
							"Presence = " + from.toString() + "\n" +
							"From = " + from.getFrom().toString() + "\n" +
							"Available = " + from.isAvailable() + "\n" +
							"Away = " + from.isAway() + "\n" +
							"Type = " + from.getType() + "\n" +
							"Status = " + from.getStatus() + "\n" +
							"Priority = " + from.getPriority() + "\n" +
							"Mode = " + from.getMode());
					if(MyXMPP.connection.isConnected()) {
						Log.w("app", "Presence = " + from.toString());
						Log.w("app", "From = " + from.getFrom().toString());
						Log.w("app", "Available = " + from.isAvailable());
						Log.w("app", "Away = " + from.isAway());
						Log.w("app", "Type = " + from.getType());
						Log.w("app", "Status = " + from.getStatus());
						Log.w("app", "Priority = " + from.getPriority());
						Log.w("app", "Mode = " + from.getMode());
					}

					Roster roster = Roster.getInstanceFor(MyXMPP.connection);
					roster.setSubscriptionMode(org.jivesoftware.smack.roster.Roster.SubscriptionMode.accept_all);

					Presence received = roster.getPresence(from.getFrom().asBareJid());

					if(received.getType().equals(Presence.Type.subscribe)) {
						received.setType(Presence.Type.subscribed);
						received.setMode(Presence.Mode.fromString("chat"));
						MyXMPP.connection.sendStanza(received);
					}
					if(received.getType().equals(Presence.Type.subscribed)) {
						received.setStatus("hello word");
						received.setMode(Presence.Mode.fromString("chat"));
						try {
							MyXMPP.connection.sendStanza(received);
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

					if (received.isAvailable()) {
						if (received.getMode().toString().equals("chat")) {

							if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
								Log.i(tag, "i am online=>"+chatInboxFragment.chatroomID );
								runOnUiThread(new Runnable() {
									public void run() {
										Log.i(tag, "onuithread");
										businessInfoRow.setVisibility(LinearLayout.VISIBLE);
										businessIcon.setVisibility(View.GONE);
										businessDepartmentName.setVisibility(View.VISIBLE);
										businessDepartmentName.setText(R.string.main_label_online);
									}
								});
							}
						} else if (received.getMode().toString().equals(Presence.Mode.xa)) {

							if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
								runOnUiThread(new Runnable() {
									public void run() {
										businessInfoRow.setVisibility(LinearLayout.GONE);
										businessDepartmentName.setVisibility(View.GONE);
									}
								});
							}
						}else{
							Log.i(tag, "i am offline=>"+received.isAvailable());

							if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
								runOnUiThread(new Runnable() {
									public void run() {
										businessInfoRow.setVisibility(LinearLayout.GONE);
										businessDepartmentName.setVisibility(View.GONE);
									}
								});
							}
						}

					}else{

						if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
							runOnUiThread(new Runnable() {
								public void run() {
									businessInfoRow.setVisibility(LinearLayout.GONE);
									businessDepartmentName.setVisibility(View.GONE);
								}
							});

						}
					}
				}
			}, presenceFilter);


			///////////////////////////////////////////////////////
			// Receive IQ Listener
			///////////////////////////////////////////////////////

			StanzaTypeFilter iqFilter = new StanzaTypeFilter(IQ.class);
			MyXMPP.connection.addSyncStanzaListener(new StanzaListener() {

				@Override
				public void processStanza(Stanza packet)
						throws SmackException.NotConnectedException, InterruptedException {
					Log.i("app", "IQ received from packet");
					Log.i(tag, "setSubscribed2");
					IQ from = (IQ) packet;
					application.addLog("XMPP IQ Received\n" +
							"IQ = " + from.toString() + "\n" +
							"From = " + from.getFrom().toString() + "\n" +
							"Type = " + from.getType() + "\n" +
							"XML = " + from.toXML(null));
					if(MyXMPP.connection.isConnected()) {
						Log.w("app", "IQ = " + from.toString());
						Log.w("app", "From = " + from.getFrom().toString());
						Log.w("app", "Type = " + from.getType());
						Log.w("app", "XML = " + from.toXML(null));

						try {
							XmlToJson xmlToJson = new XmlToJson.Builder(from.toXML(null).toString()).build();
							JSONObject jsonObject = xmlToJson.toJson();
							Log.i("tag","json => "+jsonObject.toString());
							JSONObject iqJsonObject  = jsonObject.getJSONObject("iq");
							if(iqJsonObject.has("vCard")){
								JSONObject vCardJsonObject  = iqJsonObject.getJSONObject("vCard");
								vCardJsonObject.getString("NICKNAME");
								byte[] data = vCardJsonObject.getJSONObject("PHOTO").getString("BINVAL").equals(null) ? null : Base64.decode(vCardJsonObject.getJSONObject("PHOTO").getString("BINVAL"), Base64.DEFAULT);
								DatabaseHelper db = DatabaseHelper.getInstance();
								final String chatroomID = from.getFrom().toString();
								String fileName = "";
								fileName += ".png";
								String[] parts = chatroomID.split("\\@");
								String part1 = parts[0];
								Log.i("tag",part1);
								db.freeStyleQuery("UPDATE contactlist SET image = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE phone_number = '" + part1.replace("'", "''") + "'");
								db.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + from.getFrom().toString().replace("'", "''") + "'");
								db.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_business_uuid = '" + part1.replace("'", "''") + "'");
								db.freeStyleQuery("UPDATE business SET business_image_path = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + part1.replace("'", "''") + "'");


								if (application.getCurrentActivity() instanceof MainActivity) {
									afterUpdateChatroomImage("");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, iqFilter);

			///////////////////////////////////////////////////////
			// Receive Chat Message Listener
			///////////////////////////////////////////////////////
			StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
			MyXMPP.connection.addSyncStanzaListener(new StanzaListener() {

				@Override
				public void processStanza(Stanza packet)
						throws SmackException.NotConnectedException, InterruptedException {
					Log.i("app", "Message received from packet");
					Message from = (Message) packet;

					// Check if message (error) has an id
					if(from.getStanzaId() == null) {

						// Get full chatroom ID from message stanza
						String chatroomID = "";
						lastMessageStanzaID = "";
						String messageID = "";
						if(from.getFrom() != null) {
							String toArray[] = from.getFrom().toString().split("/");
							chatroomID = toArray[0];
						}
						final String xml = from.toXML(null).toString();
						Log.i(tag, "Stanza Id From XMPP Received Message is null");


						// For error/warning message element

						if(from.getType().equals(Message.Type.error)) {
							Log.i(tag, "error");
						}

						else {
							new AsyncTask<Void, Void, Void>(){
								@Override
								protected Void doInBackground(Void ... params) {
									if(xml.contains(ChatState.composing.toString())) {
										if(application.getCurrentViewFragment().equals("Chatroom List")) {

											final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
											if (chatroomListFragment != null) {
												for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
													if (from.getFrom().toString().split("/")[0].equals(chatroomListFragment.chatroomListItems.get(index).getID())) {
														chatroomListFragment.chatroomListItems.get(index).setTyping(true);
														break;
													}
												}
												// Refresh the list view
												runOnUiThread(new Runnable() {
													public void run() {
														chatroomListFragment.adapter.notifyDataSetChanged();
													}
												});
											}
										}
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(application.getCurrentViewFragment().equals("Chat Inbox") && chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])) {
											runOnUiThread(new Runnable() {
												public void run() {
													businessInfoRow.setVisibility(LinearLayout.VISIBLE);
													businessIcon.setVisibility(View.GONE);
													businessDepartmentName.setText(R.string.main_label_typing);
												}
											});
											Log.i(tag, "typing...");
										}
									}else if(xml.contains(ChatState.paused.toString())){

										if(application.getCurrentViewFragment().equals("Chatroom List")){
											final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
											if(chatroomListFragment != null) {
												for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
													if(from.getFrom().toString().split("/")[0].equals(chatroomListFragment.chatroomListItems.get(index).getID())) {
														chatroomListFragment.chatroomListItems.get(index).setTyping(false);
														break;
													}
												}
												// Refresh the list view
												runOnUiThread(new Runnable() {
													public void run() {
														chatroomListFragment.adapter.notifyDataSetChanged();
													}
												});
											}
										}
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(application.getCurrentViewFragment().equals("Chat Inbox")) {
											runOnUiThread(new Runnable() {
												public void run() {
													Roster roster = Roster.getInstanceFor(MyXMPP.connection);
													Presence received = roster.getPresence(from.getFrom().asBareJid());
													if(received.isAvailable()){
														if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(received.getFrom().toString().split("/")[0])){
															if(received.getMode().equals(Presence.Mode.chat)){
																businessDepartmentName.setVisibility(View.VISIBLE);
																businessDepartmentName.setText(R.string.main_label_online);
															}else if(received.getMode().equals(Presence.Mode.xa)){
																Log.i(tag, "isoffline");
																businessInfoRow.setVisibility(LinearLayout.GONE);
															}else{
																Log.i(tag, "isoffline2");
																businessInfoRow.setVisibility(LinearLayout.GONE);
															}
														}

													}else{
														Log.i(tag, "isoffline3");
														businessInfoRow.setVisibility(LinearLayout.GONE);
													}
												}
											});
											Log.i(tag, "stop typing");
										}
									}

									return null;

								}
							}.execute();
						}

						// Check if it is a delete message instruction
						MessageCorrectExtension deleteStanzaElement = (MessageCorrectExtension) from.getExtension("replace", "urn:xmpp:message-correct:0");
						if(deleteStanzaElement != null) {
							messageID = "";
							// Get message ID to delete
							if(deleteStanzaElement.getIdInitialMessage() != null) {
								messageID = deleteStanzaElement.getIdInitialMessage();
							}

							if(!messageID.equals("")) {
								String msgContent = "";
								String msgSenderID = "";
								String msgSenderName = "";
								long msgTimeStamp = 0;
								int deleted = 0;

								// Find the message in database and mark it as deleted
								String update_query = "UPDATE chat SET msg_deleted = 1 WHERE msg_id ='" + messageID.replace("'", "''") + "'";
								DatabaseHelper.freeStyleQuery(update_query);

								// Update last message info in chatroom list
								String seek_query = "SELECT msg_deleted, id FROM chat WHERE msg_chatroom_id = '" + chatroomID.replace("'", "''") + "' ORDER BY msg_timestamp DESC";
								ArrayList<ArrayList> result = DatabaseHelper.freeStyleSelect(seek_query);
								if(!result.isEmpty()) {
									if(result.get(0).get(0).toString().equals("1")) {
										String select_message_query = "SELECT msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_deleted FROM chat WHERE id = " + Integer.valueOf(result.get(0).get(1).toString());
										ArrayList<ArrayList> query_result = DatabaseHelper.freeStyleSelect(select_message_query);
										if(!query_result.isEmpty()) {
											msgContent = query_result.get(0).get(0).toString();
											msgSenderID = query_result.get(0).get(1).toString();
											msgSenderName = query_result.get(0).get(2).toString();
											msgTimeStamp = Long.valueOf(query_result.get(0).get(3).toString());
											deleted = Integer.valueOf(query_result.get(0).get(4).toString());

											// Update chatroom info
											String chatroom_update_query = "UPDATE chatroom SET chatroom_last_msg = '" + msgContent.replace("'", "''") + "', " +
													"chatroom_last_msg_sender_id = '" + msgSenderID.replace("'", "''") + "', " +
													"chatroom_last_msg_sender_name = '" + msgSenderName.replace("'", "''") + "', " +
													"chatroom_last_msg_timestamp = " + msgTimeStamp + " , " +
													"chatroom_last_msg_deleted = " + deleted + " " +
													"WHERE chatroom_id = '" + chatroomID.replace("'", "''") + "'";
											DatabaseHelper.freeStyleQuery(chatroom_update_query);
										}
									}
									// Check if last message info is not empty
									if(!msgContent.equals("")) {
										Bundle bundle = new Bundle();
										bundle.putString("msgContent", msgContent);
										bundle.putString("msgSenderId", msgSenderID);
										bundle.putString("msgSenderName", msgSenderName);
										bundle.putLong("msgTimestamp", msgTimeStamp);
										bundle.putInt("deleted", deleted);
										updateDeletedMessageFromMultipleRequests(chatroomID, messageID, bundle);
									}
								}
							}
						}
					}
					// The message should contains an id
					else {
						// create a delivery receipt manager instance with a connection
						final DeliveryReceiptManager deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(MyXMPP.connection);

						// Listen for delivery receipts; the listener added with the previous message is replaced, so the manager holds one
						deliveryReceiptManager.removeReceiptReceivedListener(receiptReceivedListener);
						receiptReceivedListener = new ReceiptReceivedListener() {
							@Override
							public void onReceiptReceived(final Jid fromJid, final Jid toJid, final String receiptId, final Stanza receipt) {
								Log.i(tag,"OnReceiptReceived fromJid: " + fromJid + " toJid: " + toJid + " receiptId: " + receipt + " receiptId: " + receiptId);

								// Get timestamp
								long timestamp = System.currentTimeMillis() / 1000;

										if(!"received".isEmpty()) {
											final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
											Log.i(tag, "gee=>"+receiptId);
											runOnUiThread(new Runnable() {
												public void run() {
													if(chatInboxFragment != null){
														chatInboxFragment.updateStatus(receiptId);
													}
												}
											});
											String update_query = "UPDATE chat SET msg_delivered = 1, msg_delivered_time ='" + timestamp + "' WHERE msg_id ='" + receiptId.replace("'", "''") + "'";
											DatabaseHelper.freeStyleSelect(update_query);

											// Update recent sent message as delivered in chatroom list fragment
											String msgContent = "";
											String msgSenderID = "";
											String msgSenderName = "";
											long msgTimeStamp = 0;

											ArrayList<ArrayList> result;
											String seek_query = "SELECT msg_sent, id, msg_delivered FROM chat WHERE msg_chatroom_id = '" + fromJid.toString().split("/")[0].replace("'", "''") + "' ORDER BY msg_timestamp DESC";
											result = DatabaseHelper.freeStyleSelect(seek_query);

											if(!result.isEmpty()) {
												if(result.get(0).get(0).toString().equals("1")) {
													ArrayList<ArrayList> userList;
													int pending;
													String sql = "SELECT msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_sent, msg_delivered FROM chat WHERE id = '" + result.get(0).get(1).toString() + "'";
													userList = DatabaseHelper.freeStyleSelect(sql);
													if (!userList.isEmpty()) {
														msgContent = userList.get(0).get(0).toString();
														msgSenderID = userList.get(0).get(1).toString();
														msgSenderName = userList.get(0).get(2).toString();
														msgTimeStamp = Long.valueOf(userList.get(0).get(3).toString());
														int sent = Integer.valueOf(userList.get(0).get(4).toString());
														int isdeliver = Integer.valueOf(userList.get(0).get(5).toString());
														// Either way the message counts as sent and no longer pending
														if (isdeliver == 1) {
															sent = 1;
															pending = 0;
														} else {
															sent = 1;
															pending = 0;
														}

														// Update chatroom info in database
														String query = "UPDATE chatroom SET " +
																"chatroom_last_msg = '" + msgContent.replace("'", "''") + "', " +
																"chatroom_last_msg_sender_id = '" + msgSenderID.replace("'", "''") + "', " +
																"chatroom_last_msg_sender_name = '" + msgSenderName.replace("'", "''") + "', " +
																"chatroom_last_msg_timestamp = " + msgTimeStamp + " , " +
																"chatroom_is_pending = " + pending + ", " +
																"chatroom_is_sent = " +  sent + ", " +
																"chatroom_is_delivered = " + isdeliver + " " +
																"WHERE chatroom_id = '" + fromJid.toString().split("/")[0].replace("'", "''") + "'";
														DatabaseHelper.freeStyleQuery(query);
													}
												}
											}
											// Refresh Chatroom list
											final String finalMsgContent = msgContent;
											final long finalMsgTimeStamp = msgTimeStamp;
											runOnUiThread(new Runnable() {
												public void run() {
													ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
													if (chatroomListFragment != null) {
														for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
															if(chatroomListFragment.chatroomListItems.get(index).getLastMessage().equals(finalMsgContent) &&
																	chatroomListFragment.chatroomListItems.get(index).getLastMessageTimestamp() == finalMsgTimeStamp) {
																chatroomListFragment.chatroomListItems.get(index).setLastMessageDelivered(true);
															}
														}
														// Refresh the list view
														chatroomListFragment.adapter.notifyDataSetChanged();
													}
												}
											});
										}
							}
							};
						deliveryReceiptManager.addReceiptReceivedListener(receiptReceivedListener);



						if(lastMessageStanzaID != null && !lastMessageStanzaID.equals(from.getStanzaId())) {
							lastMessageStanzaID = from.getStanzaId();

							application.addLog("XMPP Message Received\n" +
									"ID = " + from.getStanzaId() + "\n" +
									"Message = " + from.toString() + "\n" +
									"From = " + from.getFrom().toString() + "\n" +
									"Subject = " + from.getSubject() + "\n" +
									"Message = " + from.getBody() + "\n" +
									"Type = " + from.getType());
							Log.i(tag, "MyXMPP.connection.isConnected() = "+MyXMPP.connection.isConnected());
							if(MyXMPP.connection.isConnected()) {
								Log.w("app", "ID = " + from.getStanzaId());
								Log.w("app", "Message = " + from.toString());
								Log.w("app", "From = " + from.getFrom().toString());
								Log.w("app", "Subject = " + from.getSubject());
								Log.w("app", "Message = " + from.getBody());
								Log.w("app", "Type = " + from.getType());

								// Exit if message contains error tag
								if (from.getType() == Message.Type.error) {
									return;
								}

								// Get sender and recipient information as array
								String fromArray[] = from.getFrom().toString().split("/");
								String addressParts[] = fromArray[0].split("@");
								String senderID = addressParts[0];
								String serverDomain = BuildConfig.host;

								// Get sender id
								if(fromArray.length > 1) {
									String customFrom = fromArray[1];
									if(customFrom.contains(BuildConfig.host)) {
										senderID = customFrom.split("@")[0];
									}
								}

								// Check if there is 2 values of server then get the index 1
								if(addressParts.length > 1) {
									serverDomain = addressParts[1];
								}

								// Skip messages from the group chat server
								if(!serverDomain.equals(BuildConfig.conference_host)) {
									//Check if the user exists in the cached user list
									if(contactMapList.get(senderID) != null) {
										processReceivedMessage(senderID, fromArray[0], from, fromArray[0], contactMapList.get(senderID));
									}else {
										processReceivedMessage(senderID, fromArray[0], from, fromArray[0], senderID);
									}
								}
							}
						}
					}
				}
			}, filter);
		} else {
			displaySessionExpiredDialog();
		}
	}

    /**
     * Shows a toast for each chat-state element in this namespace; a message without that
     * extension, or with an element name not listed, shows nothing.
     */
    public void processChatState(Message message) {
        ExtensionElement packetExtension = message.getExtension("http://jabber.org/protocol/chatstates");
        if (packetExtension != null) {
            switch (packetExtension.getElementName()) {
                case "composing":
                    Toast.makeText(application, R.string.main_toast_composing, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "paused":
                    Toast.makeText(application, R.string.main_toast_paused, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "active":
                    Toast.makeText(application, R.string.main_toast_active, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "inactive":
                    Toast.makeText(application, R.string.main_toast_inactive, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "gone":
                    Toast.makeText(application, R.string.main_toast_gone, Toast
                            .LENGTH_LONG)
                            .show();
                    break;
            }
        }

    }

    public void isAlreadyLogin() {
        final boolean isLogin = MyXMPP.connection.isAuthenticated();
        Log.i("tag", "authenticated = " + isLogin);
        displaySessionExpiredDialog();
    }

    /**
     * An empty list returns to the main toolbar. Otherwise the count goes in the selection toolbar
     * and its actions are set from the deleted, sent and delivered flags.
     */
    public void updateToolbar(ArrayList<Chat> selectedChats) {
        if (selectedChats.size() > 0) {
            subSelCount.setText(String.valueOf(selectedChats.size()));

            // set mix message selection toolbar
            if (selectedChats.size() > 1) {

                // Disable reply and info for multiple selection
                findViewById(R.id.reply_sub).setVisibility(View.INVISIBLE);
                findViewById(R.id.info_sub).setVisibility(View.INVISIBLE);

                // Compares each neighbouring pair's deleted flag. The first mismatch hides copy
                // and forward and stops. If all flags agree, the last pass decides. For example,
                // flags [false, false, true]: i=0 matches and shows everything, then i=1 differs,
                // hides copy and forward, and breaks.
                for (int i = 0; i < selectedChats.size() - 1; i++) {

                    // Comparing the text forms of the booleans gives the same result as comparing
                    // the booleans.
                    String firstBoolean = String.valueOf(selectedChats.get(i).isDeleted());
                    String secondBoolean = String.valueOf(selectedChats.get(i+1).isDeleted());

                    if (!firstBoolean.equals(secondBoolean)) {
                        // no options for mixed msg if either one of the msg is deleted
                        findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                        findViewById(R.id.copy_sub).setVisibility(View.GONE);
                        findViewById(R.id.forward_sub).setVisibility(View.GONE);
                        break;
                    } else {
                        if (selectedChats.get(i).isDeleted()) {
                            findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                            findViewById(R.id.copy_sub).setVisibility(View.GONE);
                            findViewById(R.id.forward_sub).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                            findViewById(R.id.copy_sub).setVisibility(View.VISIBLE);
                            findViewById(R.id.forward_sub).setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
            else {
                // Disable for deleted msg
                if (selectedChats.get(0).isDeleted()) {
                    findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.copy_sub).setVisibility(View.GONE);
                    findViewById(R.id.forward_sub).setVisibility(View.GONE);
                    findViewById(R.id.reply_sub).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.copy_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.forward_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.reply_sub).setVisibility(View.VISIBLE);
                }

                // show or hide information button readable/delivered
                if (selectedChats.get(0).isSent() || selectedChats.get(0).isDelivered()) {
                    findViewById(R.id.info_sub).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.info_sub).setVisibility(View.INVISIBLE);
                }
            }

            openSubToolbar();
        } else {
            openMainToolbar();
        }
    }

    /**
     * Takes a count rather than a list; zero or less goes to the main toolbar.
     */
    public void updateChatromListToolbar(int selectedChats) {
        if (selectedChats > 0) {
            chatroomListSelCount.setText(String.valueOf(selectedChats));
            openChatroomlistToolbar();
        } else
            openMainToolbar();
    }

    /**
     * Setting VISIBLE before the fade lets the fade-in be seen. setListener takes the place of the
     * fade-out listener that would set GONE at its end.
     */
    public void openSubToolbar() {
        subToolbar.setVisibility(View.VISIBLE);
        subToolbar.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                subToolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void openChatroomlistToolbar() {
        chatrommListToolbar.setVisibility(View.VISIBLE);
        chatrommListToolbar.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                chatrommListToolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fades the selection toolbar out and only then sets GONE, so it stays in the layout while it
     * fades.
     */
    public void openMainToolbar() {
        subToolbar.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                subToolbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same fade-then-GONE sequence for the chat room list toolbar.
     */
    public void closeToolbar() {
        chatrommListToolbar.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                chatrommListToolbar.setVisibility(View.GONE);
            }
        });
    }


    public void displayConfirmationClearDialog(String title, String btnCancel, String btnOk, String btnDelForEveryone, final Bundle bundle) {

        // Showing a dialog on an activity that is finishing can fail, so nothing is shown then.
        if (!isFinishing()) {
            // Any null label skips the dialog. An empty title also skips it, while empty button
            // labels fall back to string resources.
            if (title == null || btnCancel == null || btnOk == null || btnDelForEveryone == null) return;
            if (!title.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.main_dialog_title_clear_msg);

                builder.setMessage(title);
                // Not cancelable, so the dialog closes only through a button.
                builder.setCancelable(false);

                if (btnDelForEveryone.equals(""))
                    btnDelForEveryone = this.getString(R.string.all_dialog_cancel);

                if (btnOk.equals(""))
                    btnOk = this.getString(R.string.all_dialog_OK);

                final ChatInboxFragment chatInboxFragment;

                // display dialog confirmation on storage detail fragment
                if (application.getCurrentViewFragment().equals("Storage Detail") && bundle.getString("type").equals("Clear")) {
                    if (getSupportFragmentManager().findFragmentByTag("Storage Detail") != null) {
                        builder.setNeutralButton(btnDelForEveryone, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The fragment is looked up again at click time instead of being
                                // captured when the dialog is built.
                                StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");

                                dialog.dismiss();
                                storageDetailFragment.clearMessageRow.setVisibility(View.GONE);
                                storageDetailFragment.manageRow.setVisibility(View.VISIBLE);
                                storageDetailFragment.textMessageCheckbox.setVisibility(View.GONE);

                                // clear messages for chat room
                                if (!storageDetailFragment.chatroomID.equals("")) {
                                    storageDetailFragment.clearChatroom(bundle);

                                } else if (!storageDetailFragment.tagID.equals("")) {
                                    // clear messages for tag
                                    storageDetailFragment.clearTag(bundle);
                                }
                            }
                        });
                        // On this screen the positive and neutral buttons do the same thing: reset
                        // the rows and clear.
                        builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");

                                dialog.dismiss();
                                storageDetailFragment.clearMessageRow.setVisibility(View.GONE);
                                storageDetailFragment.manageRow.setVisibility(View.VISIBLE);
                                storageDetailFragment.textMessageCheckbox.setVisibility(View.GONE);

                                if (!storageDetailFragment.chatroomID.equals("")) {
                                    storageDetailFragment.clearChatroom(bundle);

                                } else if (!storageDetailFragment.tagID.equals("")) {
                                    storageDetailFragment.clearTag(bundle);
                                }

                            }
                        });
                        // Cancel restores the manage row without clearing anything.
                        builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");
                                dialog.dismiss();
                                storageDetailFragment.clearMessageRow.setVisibility(View.GONE);
                                storageDetailFragment.manageRow.setVisibility(View.VISIBLE);
                                storageDetailFragment.textMessageCheckbox.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                // display dialog confirmation on Chat inbox fragment
                if (application.getCurrentViewFragment().equals("Chat Inbox") && bundle.getString("type").equals("Delete")) {
                    // On the inbox, positive deletes for this user, neutral deletes for everyone,
                    // and negative drops the selection.
                    chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                                // selectedChatsWithoutFinal is read when the button is pressed, so
                                // it reflects the selection at that moment.
                                chatInboxFragment.deleteForMeAfterConfirmation(chatInboxFragment.selectedChatsWithoutFinal);

                            }
                        });
                        builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Ends selection mode and refreshes the list before fading the
                                // selection toolbar out.
                                chatInboxFragment.adapter.setSelectionAction(false);
                                chatInboxFragment.adapter.clearSelections();
                                chatInboxFragment.adapter.notifyDataSetChanged();
                                openMainToolbar();

                            }
                        });
                            builder.setNeutralButton(btnDelForEveryone, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    chatInboxFragment.deleteForEveryoneAfterConfirmation(chatInboxFragment.selectedChatsWithoutFinal);
                                }
                            });
                    }
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    // toolbar listeners
    @Override
    public void onClick(View v) {

        // fragments
        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        
        // for chatroom list menu
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // Both lookups depend on the fragments having been added under exactly these tags, "Chat
        // Inbox" and "Chatroom List".
        final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");

        switch (v.getId()) {
            // chatroom list related
            case R.id.back_chatroomlist:
                closeToolbar();
                chatroomListFragment.clearSelection();
                // The long-press flag is reset after the selection is cleared, so the list leaves
                // selection mode entirely.
                chatroomListFragment.adapter.isLongPress = false;
                break;
            case R.id.archive_chatroomlist:
                chatroomListFragment.archiveChatRoomList();
                break;
            case R.id.pin_chatroomlist:
                chatroomListFragment.pinChat();
                break;
            case R.id.unpin_chatroomlist:
                chatroomListFragment.unpinChat();
                break;
            case R.id.mute_chatroomlist:
                chatroomListFragment.mute();
                break;
            case R.id.unmute_chatroomlist:
                chatroomListFragment.unmute();
                break;
            case R.id.delete_chatroomlist:
                chatroomListFragment.deleteChatroomList();
                break;

            // chat inbox related
            case R.id.back_sub:
                openMainToolbar();
                chatInboxFragment.clearSelection();
                break;
            case R.id.reply_sub:
                chatInboxFragment.replyMessage();
                break;
            case R.id.forward_sub:
                chatInboxFragment.forwardMsg();
                break;
            case R.id.copy_sub:
                chatInboxFragment.copyMessage();
                break;
            case R.id.info_sub:
                Bundle messageInfoBundle = new Bundle();
                // The id of the last selected message is passed as a string under "messageId".
                messageInfoBundle.putString("messageId", String.valueOf(chatInboxFragment.adapter.getLastSelected().getID()));
                callFragment("Message Info", messageInfoBundle);
                break;
            case R.id.delete_sub:
                chatInboxFragment.deleteMessage();
                break;
            case R.id.more:
                ImageButton moreLayout = findViewById(R.id.more);
                PopupMenu popupMenu = new PopupMenu(this, moreLayout);
                popupMenu.getMenuInflater().inflate(R.menu.chatroomlist_menu, popupMenu.getMenu());

                String currentChatroomIsRead = "";

                ArrayList<ArrayList<Object>> getChatroomIsRead = new ArrayList<>();

                // get readStatus
                ArrayList<Chatroom> checkReadStatus = chatroomListFragment.adapter.getSelected();
                // Each pass overwrites currentChatroomIsRead, so after the loop it holds the read
                // status of the last selected chatroom whose row has a non-null value. If no row
                // is found, it stays empty and the menus below take their "read" branch.
                for(int a = 0; a < checkReadStatus.size(); a++)
                {
                    // Both values go through sqlEscapeString, which quotes them before they are
                    // joined into the statement text.
                    getChatroomIsRead = DatabaseHelper.freeStyleSelect("SELECT chatroom_read_status, chatroom_type FROM chatroom WHERE chatroom_belong_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(application.getUsername())) + " AND chatroom_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(checkReadStatus.get(a).getID())));
                    if(!getChatroomIsRead.isEmpty()) {
                        Log.i(tag, "get=>" + String.valueOf(getChatroomIsRead));

                        if (getChatroomIsRead.get(0).get(0) != null) {
                            currentChatroomIsRead = getChatroomIsRead.get(0).get(0).toString();
                        }
                        if (getChatroomIsRead.get(0).get(1) != null) {
                            String chatroomType = getChatroomIsRead.get(0).get(1).toString();
                        }
                    }
                }

                // Show different read/unread, view and group menu items based on selected chat type and number of selected chat
                if (chatroomListFragment.adapter.getSelectedCount() > 1) {
                    // The chat type is re-checked per selected chatroom, because the read status
                    // above only reflects one of them.
                    ArrayList<Chatroom> checkChattype = chatroomListFragment.adapter.getSelected();
                    // "0" means unread, so a multi-selection is offered Read. Viewing a contact,
                    // business or group is hidden because those actions need a single chatroom.
                    if (currentChatroomIsRead.equals("0")) {
                        popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                        popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        for(int a = 0; a < checkChattype.size(); a++)
                        {
                            // The group and exited flags are written onto the selected Chatroom
                            // objects so that the pairwise comparison below can read them.
                            if (checkChattype.get(a).getType().equals("group")) {
                                checkChattype.get(a).setGroup(true);

                                ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                                // The group id is quoted by sqlEscapeString before it is placed in
                                // the statement.
                                checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(checkChattype.get(a).getID())));

                                Log.i(tag, "ggg=>" + String.valueOf(checkActive));
                                if (!checkActive.isEmpty()) {
                                    { // check if group still active
                                        for (int i = 0; i < checkActive.size(); i++) {
                                            // The value is compared as the text "1". Any other
                                            // value, including "0", marks the group as exited. If
                                            // several rows come back, the last row decides. If
                                            // none come back, the chatroom keeps whatever exited
                                            // flag it already had.
                                            if (checkActive.get(i).get(0).equals("1")) { // groupActive = 1
                                                checkChattype.get(a).setExitedGroup(false);
                                            } else // groupActive = 0
                                            {
                                                checkChattype.get(a).setExitedGroup(true);
                                            }
                                            Log.i(tag, "ggg=>2" + checkChattype.get(a).isExitedGroup());
                                        }
                                    }
                                }
                            } else {
                                checkChattype.get(a).setGroup(false);
                            }

                        }


                        // Walks adjacent pairs, so the bound is size()-1 to keep i+1 in range.
                        // Once every pair has matched, the last pair decides which group items
                        // show. A mismatch in type or exited state hides both group items and
                        // stops at once.
                        for(int i = 0; i < checkChattype.size()-1; i++){
                            // first check if semua jenis sama (ex: group atau private)
                            if(String.valueOf(checkChattype.get(i).isGroup()).equals(String.valueOf(checkChattype.get(i+1).isGroup()))){
                                //first condition, if semua jenis sama & semua adalah group
                                if(checkChattype.get(i).isGroup())
                                {
                                    //semua group exited / not exited
                                    if(String.valueOf(checkChattype.get(i).isExitedGroup()).equals(String.valueOf(checkChattype.get(i+1).isExitedGroup()))){
                                        //if all group are exited, show only delete group
                                        if(checkChattype.get(i).isExitedGroup())
                                        {
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        }
                                        else{ //if all group are not exited, show only leave gorup
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                        }
                                    }
                                    else { // else semua group ada yang exited ada yang enga
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        break;
                                    }
                                }
                                else{ // no group, maka langsung tutup aja
                                    popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                    popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                }
                            }
                            else{ // else campur group dan private
                                popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                break;
                            }
                        }
                    } else {
                        popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                        popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                        for(int a = 0; a < checkChattype.size(); a++)
                        {
                            // Same group check as in the unread-status branch: group rows are
                            // looked up in groupinfo, and other types are marked as not groups.
                            if (checkChattype.get(a).getType().equals("group")) {
                                checkChattype.get(a).setGroup(true);

                                ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                                checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(checkChattype.get(a).getID())));

                                Log.i(tag, "ggg=>" + String.valueOf(checkActive));
                                if (!checkActive.isEmpty()) {
                                    { // check if group still active
                                        for (int i = 0; i < checkActive.size(); i++) {
                                            // Same rule as above: only the text "1" counts as
                                            // active, and the last row returned decides.
                                            if (checkActive.get(i).get(0).equals("1")) { // groupActive = 1
                                                checkChattype.get(a).setExitedGroup(false);
                                            } else // groupActive = 0
                                            {
                                                checkChattype.get(a).setExitedGroup(true);
                                            }
                                            Log.i(tag, "ggg=>2" + checkChattype.get(a).isExitedGroup());
                                        }
                                    }
                                }
                            } else {
                                checkChattype.get(a).setGroup(false);
                            }

                        }


                        // Same pairwise walk as in the unread-status branch above: the last
                        // matching pair decides, and the first mismatch hides both group items and
                        // stops.
                        for(int i = 0; i < checkChattype.size()-1; i++){
                            // first check if semua jenis sama (ex: group atau private)
                            if(String.valueOf(checkChattype.get(i).isGroup()).equals(String.valueOf(checkChattype.get(i+1).isGroup()))){
                                //first condition, if semua jenis sama & semua adalah group
                                if(checkChattype.get(i).isGroup())
                                {
                                    //semua group exited / not exited
                                    if(String.valueOf(checkChattype.get(i).isExitedGroup()).equals(String.valueOf(checkChattype.get(i+1).isExitedGroup()))){
                                        //if all group are exited, show only delete group
                                        if(checkChattype.get(i).isExitedGroup())
                                        {
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        }
                                        else{ //if all group are not exited, show only leave gorup
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                        }
                                    }
                                    else { // else semua group ada yang exited ada yang enga
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        break;
                                    }
                                }
                                else{ // no group, maka langsung tutup aja
                                    popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                    popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                }
                            }
                            else{ // else campur group dan private
                                popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                break;
                            }
                        }
                    }
                }
                else {

                    // A single selection is shown items by its type. A type other than "private",
                    // "business" or "group" leaves every item at its default visibility from the
                    // menu resource.
                    if (currentChatroomIsRead.equals("0")) {
                        // If current chatroom is read, menu will show Unread and vice versa
                        if (chatroomListFragment.adapter.getLastSelected().getType().equals("private")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("business")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("group")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(true);


                            ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                            checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(chatroomListFragment.adapter.getLastSelected().getID())));

                            // With no groupinfo row for this group, deleteGroup and exitGroup keep
                            // their default visibility from the menu resource.
                            if (!checkActive.isEmpty()) {
                                { // check if group still active
                                        // Only the first row is checked here, unlike the
                                        // multi-selection path, which lets the last row win.
                                        if (checkActive.get(0).get(0).equals("1")) { // groupActive = 1
                                            // show exit gorup
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                        } else // groupActive = 0
                                        {
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        }
                                    }
                                }
                            }
                        }
                     else {

                        if (chatroomListFragment.adapter.getLastSelected().getType().equals("private")) {
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("business")) {
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("group")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(true);

                            ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                            checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(chatroomListFragment.adapter.getLastSelected().getID())));

                            // As above, a missing groupinfo row leaves deleteGroup and exitGroup
                            // at their menu resource defaults.
                            if (!checkActive.isEmpty()) {
                                { // check if group still active
                                    if (checkActive.get(0).get(0).equals("1")) { // groupActive = 1
                                        // show exit gorup
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                    } else // groupActive = 0
                                    {
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);

                                    }
                                }
                            }

                        }

                    }
                }

                // perform logic
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.read:
                                chatroomListFragment.setAsRead();
                                return true;

                            case R.id.unread:
                                chatroomListFragment.setAsUnread();
                                return true;

                            case R.id.viewContact:
                                closeToolbar();

                                // getLastSelected is read when the item is clicked, not when the
                                // menu was built.
                                toContactProfileActivity(chatroomListFragment.adapter.getLastSelected().getID());
                                return true;

                            case R.id.viewBusiness:
                                closeToolbar();

                                toBusinessDetailActivity("Chatroom List", chatroomListFragment.adapter.getLastSelected().getUuid(), null);
                                return true;

                            case R.id.viewGroupInfo:
                                closeToolbar();

                                toGroupInfo(chatroomListFragment.adapter.getLastSelected().getID());
                                return true;

                            // The group is deleted before the selection is cleared, so the
                            // selection is still intact when deleteGroup runs.
                            case R.id.deleteGroup:
                                deleteGroup();
                                closeToolbar();
                                chatroomListFragment.adapter.clearSelections();
                                return true;
                                
                            case R.id.exitGroup:

                                // The ids and names are copied out before clearSelections runs.
                                // The confirmation dialog then carries its own lists, which are
                                // unaffected when the adapter's selection is emptied.
                                ArrayList<Chatroom> checkID = chatroomListFragment.adapter.getSelected();
                                ArrayList<String> selectedUsernameList = new ArrayList<>();
                                ArrayList<String> selectedUsername = new ArrayList<>();

                                for(int b = 0; b<checkID.size(); b++)
                                {
                                    // Ids and names are added at the same index, so both lists
                                    // stay parallel and of equal length.
                                    selectedUsernameList.add(checkID.get(b).getID().toString());
                                    selectedUsername.add(checkID.get(b).getName().toString());
                                }

                                leaveGroup(selectedUsernameList,selectedUsername);
                                closeToolbar();
                                chatroomListFragment.adapter.clearSelections();
                                return true;


                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
                break;
            default:
                break;
                
        }
    }

    /**
     * leaveGroup
     * @param chatroomIdList
     * @param chatroomNameList
     *
     * */
    public void leaveGroup(ArrayList<String> chatroomIdList, ArrayList<String> chatroomNameList)
    {
        // set up confirmation dialog
        Bundle dialogType = new Bundle();
        // The "type" value lets the dialog tell an exit request apart from other confirmations.
        // The id and name lists ride along for use when the dialog is confirmed.
        dialogType.putString("type", "Exit Group");
        dialogType.putStringArrayList("chatroomIdList", chatroomIdList);
        dialogType.putStringArrayList("chatroomNameList", chatroomNameList);

        // With exactly one group, the prompt names it. Any other count, including zero, uses the
        // plural message with the count, for example "3" for three selected groups.
        if (chatroomIdList.size() == 1 ) // exit 1 group
        {
            displayConfirmationDialog(getString(R.string.main_dialog_msg_exit_group, chatroomNameList.get(0)),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_exit),
                    dialogType);
        }
        else {
            // exit multiple groups
            displayConfirmationDialog(getString(R.string.main_dialog_msg_exit_selected_group, chatroomIdList.size()),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_exit),
                    dialogType);
        }
    }
    /**
     * updateDeletedMessageFromMultipleRequests
     * @param chatroomIdFromStanza
     * @param messageId
     * @param messageBundle
     *
     * */
    public void updateDeletedMessageFromMultipleRequests(final String chatroomIdFromStanza, String messageId, Bundle messageBundle){
        // Any exception is only printed. A failure partway leaves the list items partly updated
        // and skips the refresh.
        try{
            Log.i(tag, "chatroomIdFromStanza = " + chatroomIdFromStanza);
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if(chatInboxFragment != null){
                Log.i(tag, "chatInboxFragment.chatroomID = " + chatInboxFragment.chatroomID);
                // Only an inbox showing the same chatroom as the stanza removes the message from
                // view. Inboxes for other chatrooms are left as they are.
                if(chatInboxFragment.chatroomID.equals(chatroomIdFromStanza)){

                    chatInboxFragment.updateDeletedMessageFromRequest(messageId);

                }
            }


            FragmentManager fragmentManager = getSupportFragmentManager();

            final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
            if(chatroomListFragment != null){

                // Only the first list item with a matching id is updated; the loop stops there.
                for (int a = 0; a < chatroomListFragment.chatroomListItems.size(); a++)
                {
                    if (chatroomListFragment.chatroomListItems.get(a).getID().equals(chatroomIdFromStanza))
                    {
                        // When messageBundle is null, the matching item is found but left
                        // unchanged, and the adapter is still notified.
                        if(messageBundle != null){
                            chatroomListFragment.chatroomListItems.get(a).setLastMessage(messageBundle.getString("msgContent", ""));
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageSenderID(messageBundle.getString("msgSenderId", ""));
                            // Missing keys fall back to "" for strings and 0 for the timestamp.
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageTimestamp(messageBundle.getLong("msgTimestamp", 0));
                            // Only a value of exactly 1 marks the last message as deleted. A
                            // missing key reads as 0, which means not deleted.
                            if(messageBundle.getInt("msgDeleted", 0) == 1){
                                chatroomListFragment.chatroomListItems.get(a).setLastMessageDeleted(true);
                            }else{
                                chatroomListFragment.chatroomListItems.get(a).setLastMessageDeleted(false);
                            }
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageContentType(messageBundle.getString("msgContentType", ""));
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageAffectedJid(messageBundle.getString("msgAffectedJid", ""));
                        }
                        break;
                    }
                }

                // The adapter refresh is posted to the UI thread, because list views may only be
                // touched from that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatroomListFragment.adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
    
    /**
     * toContactProfileActivity
     * load contact profile activity and pass 1 parameters
     *
     * @param chatroomId
     */
    public void toContactProfileActivity(String chatroomId) {

        startAnotherActivity = true;

        Intent contactProfile = new Intent(this, ContactProfileActivity.class);

        contactProfile.putExtra("chatroomId", chatroomId);
        // If the target activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
        // activities above it instead of stacking a second copy.
        contactProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 identifies this launch when its result comes back.
        startActivityForResult(contactProfile, CONTACT_PROFILE_REQUEST_CODE);
    }

    /**
     * toGroupInfo
     * load Group Info activity and pass 1 parameters
     *
     * @param groupJid
     */
    public void toGroupInfo(String groupJid) {

        startAnotherActivity = true;

        Intent groupInfoActivity = new Intent(this, GroupInfoActivity.class);

        groupInfoActivity.putExtra("groupJID", groupJid);
        groupInfoActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 6 identifies the group info launch when its result comes back.
        startActivityForResult(groupInfoActivity, GROUP_INFO_REQUEST_CODE);
    }

    /**
     * toBusinessDetailActivity
     * load business detail activity; the bundle is only passed on when coming from business search
     *
     * @param parent
     * @param uuid
     * @param bundle
     */
    public void toBusinessDetailActivity(String parent, String uuid, Bundle bundle) {

        startAnotherActivity = true;

        Intent businessDetail = new Intent(this, BusinessDetailActivity.class);

        businessDetail.putExtra("parent", parent);
        businessDetail.putExtra("uuid", uuid);
        // The extra bundle is forwarded only when the parent is "Search Business". From any other
        // parent it is dropped even if non-null, which is why the chatroom list passes null.
        if (parent.equals("Search Business") && bundle != null) {
            businessDetail.putExtra("bundle", bundle);
        }
        businessDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 identifies the business detail launch when its result comes back.
        startActivityForResult(businessDetail, BUSINESS_DETAIL_REQUEST_CODE);
    }

    public void toBusinessDetailActivity(Activity activity, String parent, String uuid, Bundle bundle) {
        // This flag is set before each launch and cleared in onActivityResult.
        // toAddContactActivity, goToDeleteAccount and goToChangeNumber do not set it.
        startAnotherActivity = true;
        Intent intent = new Intent(activity, BusinessDetailActivity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("uuid", uuid);

        // The extra bundle is forwarded only when coming from "Search Business". Other callers'
        // bundles are dropped.
        if(parent.equals("Search Business") && bundle != null) {
            intent.putExtra("bundle", bundle);
        }

        // CLEAR_TOP finishes any activities above an existing BusinessDetailActivity in the task
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, BUSINESS_DETAIL_REQUEST_CODE);
    }

    public void toChatActivity(String parent, String chatroomID, String chatroomType, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(MainActivity.this, Chat2Activity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", chatroomID);
        intent.putExtra("chatroomType", chatroomType);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CHAT_INBOX_REQUEST_CODE);
    }

    /**
     * Unlike the four-argument overload, this starts Chat2Activity from the given
     * activity, so the result (request code 3) goes to that activity's onActivityResult, which is
     * only this class when this activity itself is passed.
     */
    public void toChatActivity(Activity activity, String parent, String chatroomId, String chatroomType, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(activity, Chat2Activity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", chatroomId);
        intent.putExtra("chatroomType", chatroomType);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, CHAT_INBOX_REQUEST_CODE);
    }

    public void toBusinessChatActivity(Activity activity, String parent, String chatroomID, String chatroomType, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(activity, BusinessTagListActivity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", chatroomID);
        intent.putExtra("chatroomType", chatroomType);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent,CHATROOM_BUSINESS_REQUEST_CODE);
    }
    public void toTagInfoActivity(Activity activity, String parent, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(activity, TagInfoActivity.class);
        intent.putExtra("parent", parent);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent,TAG_INFO_REQUEST_CODE);
    }

    public void toNewGroupActivity(String parent) {
        startAnotherActivity = true;
        Intent intent = new Intent(this, NewGroupActivity.class);
        intent.putExtra("parent", parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, NEW_GROUP_REQUEST_CODE);
    }

    public void toAddContactActivity() {
        Intent intent = new Intent(this, StartChatActivity.class);
        startActivityForResult(intent, START_CHAT_REQUEST_CODE);
    }


    public void toStarredMessageActivity(String parent) {
        startAnotherActivity = true;
        Intent intent = new Intent(this, StarredMessagesActivity.class);
        intent.putExtra("parent", parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 contact profile, 2 business detail, 3 chat, 4 new group or starred
        // messages, 5 tag info or delete account, 6 business tag list, 7 change number, 9 add
        // contact. Code 7 has no branch and gets only the common reset below.
        if(requestCode == CONTACT_PROFILE_REQUEST_CODE) {
            if(resultCode == RESULT_CANCELED) {
                startAnotherActivity = false;
                Log.i(tag, "Contact Profile Activity ended with error.");
            } else {
                startAnotherActivity = false;

                if(data.getBooleanExtra("Clear Chat", false)) {
                    final ChatInboxFragment chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                  if (chatInboxFragment!=null) {
                      // Clearing applies only to a private chat's inbox. Group inboxes keep their
                      // items.
                      if (chatInboxFragment.chatroomType.equals("private")) {
                          chatInboxFragment.chatInboxListItems.clear();
                          runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  chatInboxFragment.adapter.notifyDataSetChanged();
                              }
                          });

                      }
                  }


                }
            }
        } else if (requestCode == NEW_GROUP_REQUEST_CODE ) {
            if (resultCode == RESULT_CANCELED) {
                startAnotherActivity = false;
                Log.i(tag, "New Group Activity ended with error.");
            } else {
                startAnotherActivity = false;
            }
        } else if (requestCode == DELETE_ACCOUNT_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                startAnotherActivity = false;
                Log.i(tag, "Delete Account Activity ended with error.");
            } else {
                startAnotherActivity = false;
            }
        } else if (requestCode == BUSINESS_DETAIL_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                startAnotherActivity = false;
                Log.i(tag, "Business Detail Activity ended with error.");
            } else {
                startAnotherActivity = false;
            }
        } else if(requestCode == CHAT_INBOX_REQUEST_CODE) {
            if(resultCode == RESULT_CANCELED) {
                startAnotherActivity = false;
                Log.i(tag, "Chat Activity ended with error.");
            }else{
                startAnotherActivity = false;
            }
            // Returning from a chat re-enables paging in the business department list.
            BusinessDepartmentChatroomListFragment businessFragment = (BusinessDepartmentChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List" );
            if (businessFragment != null) {
                businessFragment.isNextPageClicked = false;
            }
        }
        else if(requestCode == START_CHAT_REQUEST_CODE) {
           // A null result from Add Contact, for example after pressing back, does nothing.
           if(data == null)
            {

            }
           else {
               if (data.getStringExtra("Username") == null) {

               } else {
                   //BlockedUser
                   ArrayList<ArrayList<String>> blockedContactNumber = DatabaseHelper.freeStyleSelect("SELECT blocked_number FROM blockeduser WHERE blocked_number = '" + data.getStringExtra("Username").replace("'", "''") + "'");
                   if (blockedContactNumber.isEmpty()) {
                       // The username is turned into a JID by appending the server domain. That
                       // JID is used as the private chatroom id.
                       toChatActivityFromAddContactNew(data.getStringExtra("Username") + "@" + BuildConfig.host);
                   }
               }
           }

       } else if(requestCode == CHATROOM_BUSINESS_REQUEST_CODE) {
            if(resultCode == RESULT_CANCELED) {
                startAnotherActivity = false;
                Log.i(tag, "Business Tag List ended with error.");
            }else{
                startAnotherActivity = false;
            }

        }else if(requestCode == -1) {
            Log.i(tag, "ww");
            displayCommonDialog(data.getStringExtra("success"), null);
        }


        // Every result, whatever the request code, ends chatroom-list selection mode and paging,
        // and makes this the current activity again.
        ChatroomListFragment fragment = (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List");
        if(fragment != null) {
            fragment.adapter.setSelectionAction(false);
            fragment.adapter.clearSelections();
            fragment.adapter.isLongPress = false;
            fragment.isNextPageClicked = false;
        }

        application.setCurrentActivity(this);
    }


    /**
     * Despite the name, this sends an available presence with mode xa (extended away).
     * updateStopTyping reads xa as offline, so the type must stay available for that check to see
     * it.
     */
    public void sendOffline()
    {

        Log.i(tag,"offline");


        DatabaseHelper.freeStyleSelect("SELECT phone_number FROM contactlist");

        // Priority 1 and status text "hello". Mode chat in sendonline is what updateStopTyping
        // shows as online.
        Presence presence = new Presence(Presence.Type.available,
                "hello", 1, Presence.Mode.xa);
        try {
            if(MyXMPP.connection!=null) {
            MyXMPP.connection.sendStanza(presence);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void sendonline()
    {
        Log.i(tag,"online");
        DatabaseHelper.freeStyleSelect("SELECT phone_number FROM contactlist");
        Presence presence = new Presence(Presence.Type.available,
                "hello", 1, Presence.Mode.chat);
        try {
            if(MyXMPP.connection!=null) {
                MyXMPP.connection.sendStanza(presence);
            }
            } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setActionBarConnectivityStatus(final String title) {
        // This checks this activity's own currentViewFragment field, while the typing methods
        // check the application's.
        if(currentViewFragment.equals("Chatroom List")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().setTitle(title);
                }
            });
        }
    }

    /**
     * Shows "online" only when the Chat Inbox is open on this same chatroom. Other chatrooms are
     * ignored.
     */
    public void setOnlineStatus(final String chatroomID) {
        final ChatInboxFragment chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        Log.i(tag,"onlinehaha"+chatroomID);
        if(chatInboxFragment!=null&&chatInboxFragment.chatroomID.equals(chatroomID)){
            Log.i(tag,"i am online=>"+chatInboxFragment.chatroomID);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i(tag,"onuithread");
                    businessInfoRow.setVisibility(View.VISIBLE);
                    businessIcon.setVisibility(View.GONE);
                    businessDepartmentName.setVisibility(View.VISIBLE);
                businessDepartmentName.setText(R.string.main_label_online);


                }
            });

        }
    }

    /**
     * Hides the status row only when the Chat Inbox is showing this chatroom.
     */
    public void setOfflineStatus(final String chatroomID) {
        Log.i(tag,"offlinehaha"+chatroomID);
        final ChatInboxFragment chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        if(chatInboxFragment!=null&&chatInboxFragment.chatroomID.equals(chatroomID)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    businessInfoRow.setVisibility(View.GONE);
                    businessDepartmentName.setVisibility(View.GONE);
                }
            });

        }
    }


    /**
     * Only the first row with a matching id is flagged. The list changes on the calling thread and
     * the adapter refresh is posted to the UI thread.
     */
    public void updateTypingStatus(final String chatroomID) {
        String currentGUI = application.getCurrentViewFragment();
        if(currentGUI.equals("Chatroom List")) {
            final ChatroomListFragment fragment =
                    (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
            if(fragment != null) {
                for(int i = 0; i < fragment.chatroomListItems.size(); i++) {
                    if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {
                        fragment.chatroomListItems.get(i).setTyping(true);
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        final   ChatInboxFragment chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        // The header shows "typing" only while the inbox for this chatroom is on screen.
        if(application.getCurrentViewFragment().equals("Chat Inbox") && chatInboxFragment!=null) {
            if(chatInboxFragment.chatroomID.equals(chatroomID))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        businessInfoRow.setVisibility(View.VISIBLE);
                        businessIcon.setVisibility(View.GONE);
                        businessDepartmentName.setText(R.string.main_label_typing);
                    }
                });
                Log.i(tag,"typing...");

            }

        }
    }
    public void updateGroupTypingStatus(String chatroomID, String memberPhoneNo) {
        final   ChatroomListFragment fragment =
                (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
        if(fragment != null) {
            for(int i = 0; i < fragment.chatroomListItems.size(); i++) {


                if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {


                    fragment.chatroomListItems.get(i).setTyping(true);
                    fragment.chatroomListItems.get(i).setGroupMemberTypingPhoneNo(memberPhoneNo);
                    ArrayList<ArrayList<String>> usersName = DatabaseHelper.freeStyleSelect(
                            "SELECT name FROM contactlist WHERE phone_number = '" + String.valueOf(memberPhoneNo).replace("'", "''") + "'");
                    // With no saved contact, the raw number is formatted in international style
                    // using the app's country code as the region. If parsing fails, the number is
                    // shown as received.
                    if(usersName.isEmpty()) {
                        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                        try {
                            Phonenumber.PhoneNumber phoneNumberProto
                                    = phoneNumberUtil.parse(memberPhoneNo,
                                    application.getCountryCode().toUpperCase());
                            memberPhoneNo = phoneNumberUtil.format(phoneNumberProto,
                                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        } catch (NumberParseException e) {
                            System.err.println("NumberParseException was thrown: " + e.toString());
                        }
                        fragment.chatroomListItems.get(i).setGroupMemberTypingName(memberPhoneNo);
                    } else {
                        // A null name leaves the name set on any earlier typing event in place.
                        if(usersName.get(0).get(0) != null) {
                            fragment.chatroomListItems.get(i).setGroupMemberTypingName(usersName.get(0).get(0).toString());
                        }
                    }

                    break;
                }
            }
            // This notifies the adapter on the calling thread, so callers must already be on the
            // UI thread.
            fragment.adapter.notifyDataSetChanged();
        }


    }

    public void updateGroupStopTypingStatus(String chatroomID, String memberPhoneNo) {
        final   ChatroomListFragment fragment =
                (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
        if(fragment != null) {
            for(int i = 0; i < fragment.chatroomListItems.size(); i++) {
                if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {
                    // Typing is cleared only when the member who stopped is the one recorded as
                    // typing, so a stop from another member leaves the indicator on.
                    if(memberPhoneNo.equals(fragment.chatroomListItems.get(i).getGroupMemberTypingPhoneNo())) {
                        fragment.chatroomListItems.get(i).setTyping(false);
                    }
                    break;
                }
            }
            fragment.adapter.notifyDataSetChanged();
        }
    }

    public void updateStopTyping(String chatroomID,final String fromWhoIsOnline) {
        final ChatInboxFragment  chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        String currentGUI = application.getCurrentViewFragment();
        if(currentGUI.equals("Chatroom List")) {
            final ChatroomListFragment fragment = (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
            if(fragment != null) {
                for(int i = 0; i < fragment.chatroomListItems.size(); i++) {
                    if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {
                        fragment.chatroomListItems.get(i).setTyping(false);
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        if(application.getCurrentViewFragment().equals("Chat Inbox")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This builds the JID and reads the roster presence for the inbox header on
                    // the UI thread.
                    EntityBareJid onlyUser = null;
                    try {
                        onlyUser = JidCreate.entityBareFrom(fromWhoIsOnline);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    Roster roster = Roster.getInstanceFor(MyXMPP.connection);
                    Presence entryPresence = roster.getPresence(onlyUser.asBareJid());
                    if(entryPresence.isAvailable()) {
                        // The roster presence carries a full JID. Splitting on "/" keeps the bare
                        // part, e.g. "a@host/res" becomes "a@host", which is what chatroomID
                        // holds.
                        if(chatInboxFragment!=null&&chatInboxFragment.chatroomID.equals(entryPresence.getFrom().toString().split("/")[0])) {
                            if(entryPresence.getMode().equals(Presence.Mode.chat)) {
                                businessDepartmentName.setVisibility(View.VISIBLE);
                                businessDepartmentName.setText(R.string.main_label_online);

                            } else if (entryPresence.getMode().equals(Presence.Mode.xa)){
                                Log.i(tag,"isoffline");
                                businessInfoRow.setVisibility(View.GONE);
                            }else{
                                Log.i(tag,"isoffline2");
                                businessInfoRow.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Log.i(tag,"isoffline3");
                        businessInfoRow.setVisibility(View.GONE);
                    }
                }
            });

            Log.i(tag,"stop typing");
        }
    }


    public void loadVcardToSetup() {
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {


                        VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                        EntityBareJid jidContact = JidCreate.entityBareFrom(application.getUsername()+"@" + BuildConfig.host);

                        VCard vCard = vCardManager.loadVCard(jidContact);
                                    application.setDisplayName(vCard.getNickName());


                                    application.setDisplayPicture(vCard.getAvatar());

                        // This runs on a pool thread. The drawer is rebuilt only when MainActivity
                        // is still the current activity. Any failure, such as no connection or no
                        // vCard, returns false, and nothing reads the result.
                        if(application.getCurrentActivity() instanceof MainActivity) {
                            setupLeftDrawer();
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * popBackStack only queues the pop, so the chat screen is opened 150 ms later to let the pop
     * run first. toChatActivityFromAddContactNew opens it straight away.
     */
    public void toChatActivityFromAddContact(final String chatroomId) {
        getSupportFragmentManager().popBackStack();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toChatActivity("Add Contact",chatroomId, "private", null);
            }
        }, 150);
    }
    public void toChatActivityFromAddContactNew(final String chatroomId) {
        getSupportFragmentManager().popBackStack();
        toChatActivity("Add Contact",chatroomId, "private", null);
    }

    public void  clearChatroomLastMessage(String chatroomID) {
        ChatroomListFragment chatroomListFragment =
                (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List");
        if(chatroomListFragment != null) {
            chatroomListFragment.clearChatroomLastMessage(chatroomID);
        }
        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment =
                (BusinessDepartmentChatroomListFragment)getSupportFragmentManager().findFragmentByTag(
                        "Business Department Chatroom List");
        if(businessDepartmentChatroomListFragment != null) {
            Log.i(tag, "businessDepartmentChatroomListFragment.chatroomID = "
                    + businessDepartmentChatroomListFragment.chatroomID);
            Log.i(tag, "chatroomId = " + chatroomID);
            if(businessDepartmentChatroomListFragment.chatroomID.equals(chatroomID)) {
                businessDepartmentChatroomListFragment.clearAllTagMessages();
            }
        }

    }


    public void goToDeleteAccount() {
        Log.i(tag, "goToDeleteAccount()");
        Intent intent = new Intent(MainActivity.this, DeleteAccountActivity.class);
        startActivityForResult(intent, DELETE_ACCOUNT_REQUEST_CODE);

    }

    public void goToChangeNumber() {
        Log.i(tag, "goToChangeNumber()");
        Intent intent = new Intent(MainActivity.this, ChangeNumberDescriptionActivity.class);
        startActivityForResult(intent, CHANGE_NUMBER_REQUEST_CODE);

    }


    public void deleteGroup() {
        ChatroomListFragment chatroomListFragment = (ChatroomListFragment)
                getSupportFragmentManager().findFragmentByTag("Chatroom List");
        // This requires the Chatroom List fragment to be attached with its selection in place.
        ArrayList<Chatroom> selectedChatrooms = chatroomListFragment.adapter.getSelected();
        displayLoadingDialog(getString(R.string.main_dialog_msg_deleting_group));
        Log.i(tag,"Deleting group");
        final ArrayList<String> chatroomIdList = new ArrayList<>();
        final ArrayList<String> chatroomTypeList = new ArrayList<>();
        final ArrayList<String> chatroomNameList = new ArrayList<>();
        // The three lists are parallel, so index i describes the same chatroom in each.
        for(int i = 0; i < selectedChatrooms.size(); i++) {
            chatroomIdList.add(selectedChatrooms.get(i).getID());
            chatroomTypeList.add(selectedChatrooms.get(i).getType());
            chatroomNameList.add(selectedChatrooms.get(i).getName());
        }
        Bundle bundle = new Bundle();
        // The "Delete Group" type travels in the bundle so the confirmation handler knows which
        // action the lists belong to.
        bundle.putString("type", "Delete Group");
        bundle.putStringArrayList("chatroomIdList", chatroomIdList);
        bundle.putStringArrayList("chatroomTypeList", chatroomTypeList);
        bundle.putStringArrayList("chatroomNameList", chatroomNameList);
        // One chatroom gets a message that names it. Several get a message with the count.
        if(chatroomIdList.size() == 1) {
            displayConfirmationDialog(getString(R.string.main_dialog_msg_delete_group,
                            chatroomNameList.get(0)),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_delete),
                    bundle);
        } else {
            displayConfirmationDialog(getString(R.string.main_dialog_msg_delete_selected_chat,
                            chatroomIdList.size()),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_delete),
                    bundle);
        }
        dismissLoadingDialog();
    }
}
