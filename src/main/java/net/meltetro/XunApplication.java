package net.meltetro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.google.firebase.FirebaseApp;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import net.meltetro.activity.BusinessTagListActivity;
import net.meltetro.activity.TagInfoActivity;
import net.meltetro.model.Contact;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.model.MarketplaceListing;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;
import net.meltetro.util.LocaleManager;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import android.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.meltetro.activity.MainActivity;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.ContentValues;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessStaffDBHelper;
import net.meltetro.helper.LiveChatDBHelper;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.LiveChat;
import org.json.JSONArray;
import android.database.DatabaseUtils;
import com.google.gson.JsonParser;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.LiveChatUser;
import net.meltetro.model.vCard;
import android.content.ContextWrapper;
import android.os.Handler;
import com.lambdaworks.crypto.SCrypt;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import javax.crypto.Cipher;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.Utils;
import org.web3j.crypto.CipherException;
import java.util.Calendar;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.util.DateTimeFormatting;
import java.util.TimeZone;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.EncryptionKey;
import net.meltetro.model.GroupMember;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import android.os.Bundle;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.meltetro.helper.MessageLogDBHelper;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Group;
import net.meltetro.model.Wallet;
import net.meltetro.security.RSA;
import net.meltetro.util.CSVUtils;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.WalletUtils;
import android.net.ConnectivityManager;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.widget.Toast;
import java.io.BufferedWriter;
import java.text.DateFormat;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.widget.ImageView;
import net.meltetro.receiver.LivechatPrompt;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.jxmpp.stringprep.XmppStringprepException;


public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * getClass() gives the simple name of the runtime class, so a subclass logs under its own
     * name.
     */
    private String tag = getClass().getSimpleName();

    private static XunApplication singleton;
    private static Context context;

    public FileTransferManager fileTransferManager;
    public MyXMPP xmpp;
    public ServerPingWithAlarmManager pingWithAlarmManager;
    public XMPPTCPConnection mConnection;
    public ReconnectionManager reconnectionManager;
    public PingManager pingManager;
    public NetworkConnection networkConnection;
    private LocalBroadcastManager localBroadcastManager;
    public Activity currentActivity;
    private String currentMessageChannelId;
    private Boolean filterFlag;
    private Timer timer2;

    private String currentViewFragment = "";
    private String currentChatroomID = "";
    private float screenDensity = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private String launcherPackageName = "";

    public final static String IMAGE_CONTENT = "image";
    public final static String VIDEO_CONTENT = "video";
    public final static String AUDIO_CONTENT = "audio";
    public final static String DOCUMENT_CONTENT = "document";
    public final static String VOICE_CONTENT = "voice";
    public final static String WALLET_CONTENT = "wallet";

    public static final String GROUP_ANNOUNCEMENT = "announcement";
    public final static String FROM_WALLET_NOTIFICATION= "wallet notification";
    public final static String CHANGED_NUMBER_GROUP_ANNOUNCEMENT = "changed_number_announcement";
    public final static String GROUP_WELCOME_MESSAGE_ANNOUNCEMENT = "welcome_message_announcement";

    public static final String BUSINESS_EMPLOYEE = "employee";
    public static final String BUSINESS_OWNER = "owner";

    private static final String AUTO_UPLOAD = "auto_upload";
    private static final String MANULA_UPLOAD = "manual_upload";

    // Notification channels
    public static final String MESSAGE_CHANNEL_ID = "message_notifications";
    public static final String MESSAGE_CHANNEL_NAME = "Message Notifications";
    public static final String SILENT_CHANNEL_ID = "message_silent";
    public static final String SILENT_CHANNEL_NAME = "Silent notifications";

    // Channel groups exist only from Android O on, so the list stays empty below that
    public static final List<NotificationChannelGroup> XUN_CHANNEL_GROUPS = new ArrayList<NotificationChannelGroup>() {
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                add(new NotificationChannelGroup("chat_category", "Chats"));
                add(new NotificationChannelGroup("others_category", "Others"));
            }
        }
    };

    /**
     * Static fields are shared by the whole process, not tied to a single activity.
     */
    public static int maxDisplayNameLength = 25;
    public static boolean isFromDeepLink = false;

    /**
     * 2 * 60 * 1000 = 120,000 ms, two minutes.
     */
    public long packageTimeoutPeriod = 2 * 60 * 1000;
    public int reconnectPeriod = 30;
    public int maxImageSize = 200;
    public int imageQuality = 90;
    public int livechatPromptMinute = 3;
    public int livechatPromptIntervalSec = 10;
    public ArrayList<String> notificationCollection = new ArrayList();

    private String username = "";
    private String password = "";
    private String fcmAccessToken = "";
    private String countryCode = "";
    private String countryPhoneCode = "";
    private String mobileNumber = "";
    private String userAgent = "";


    private String displayName =  "";
    private String userNickName = "";
    public final static String END2END_ENCRYPTION_SUCCESS = " e2ee success";

    private boolean isRegistered = false;
    private boolean isProfileSet = false;
    private boolean isFirstTimeLoadContact = false;
    private boolean isFirstTimeLoadGroupPhoto = false;
    private String defaultColor = "";
    private String accountPrivacyStatus = "Everyone";
    private byte[] displayPicture;
    private byte[] businessdisplayPicture;

    private byte[] employeeImage;
    private ArrayList<Contact> contactList = new ArrayList<>();
    private ArrayList<Contact> otherContactList = new ArrayList<>();
    private Map<String,String> contactMapList = new HashMap<>();
    private Map<String,String> contactCompareList = new HashMap<>();
    private Map<String,String> contactVersionList = new HashMap<>();
    private Map<String,String> contactFullList = new HashMap<>();
    private ArrayList<String> phoneNumberList = new ArrayList<>();
    private Map<String,String> lastTypedMessageList = new HashMap<>();
    private ArrayList<String> userBlockList = new ArrayList<>();
    private ArrayList<String> userMuteNotification = new ArrayList<>();
    private ArrayList<String> businessBlockList = new ArrayList<>();


    private String businessID = "";
    private String businessRole = "";
    private String businessName = "";
    private String staffID = "";
    private String employeeNickname = "";
    private String employeeID = "";

    public boolean notificationOnOff = true;
    public String notificationSound = "";
    private boolean muteAllNotification = false;
    private boolean groupNotificationOnOff = true;
    private String groupNotificationSound = "";
    private boolean sendCrashReportOnOff = true;
    public String defaultNotificationSound;
    private boolean appInBackground = false;
    private boolean contactProcessing = false;
    private boolean businessProcessing = false;
    private boolean isOnUpgrade = false;
    private String lastMessageStanzaID = "";


    private WeakReference<Activity> activityWeakReference = null;

    private String publicKey = "";
    private String privateKey = "";

    public Boolean scannerShouldStart = false;
    public Integer currentTabPosition = 0;
    private boolean isSpamming = false;
    private int activityReferences = 0;

    // Fragment Tag
    public static final String FRAGMENT_ABOUT = "About";
    public static final String FRAGMENT_ACCOUNT = "Account";
    public static final String FRAGMENT_ADD_BLOCK_CONTACT = "Add Block Contact";
    public static final String FRAGMENT_ADD_CONTACT = "Add Contact";
    public static final String FRAGMENT_BLOCKED = "Blocked";
    public static final String FRAGMENT_BLOCKED_BUSINESS = "Blocked Business";
    public static final String FRAGMENT_CHATROOM_LIST = "Chatroom List";
    public static final String FRAGMENT_CHAT_INBOX = "Chat Inbox";
    public static final String FRAGMENT_CHAT_SETTING = "Chat Setting";
    public static final String FRAGMENT_CONTACT_PROFILE = "Contact Profile";
    public static final String FRAGMENT_EDIT_NAME = "Edit Name";
    public static final String FRAGMENT_FOLLOWING = "Following";
    public static final String FRAGMENT_GOOGLE_DRIVE_ACTIVITY = "Google Drive Activity";
    public static final String FRAGMENT_HELPS = "Helps";
    public static final String FRAGMENT_INVITE_FRIEND = "Invite Friend";
    public static final String FRAGMENT_LOG = "Log";
    public static final String FRAGMENT_LOGIN = "Login";
    public static final String FRAGMENT_NETWORK_USAGE = "Network Usage";
    public static final String FRAGMENT_NOTIFICATION = "Notification";
    public static final String FRAGMENT_SEARCH_BUSINESS = "Search Business";
    public static final String FRAGMENT_SETTINGS = "Settings";
    public static final String FRAGMENT_SETUP_PROFILE = "Setup Profile";
    public static final String FRAGMENT_STARRED_MESSAGE = "Starred Message";
    public static final String FRAGMENT_STORAGE_USAGE = "Storage Usage";
    public static final String FRAGMENT_STORAGE_USAGE_TAG = "Storage Usage Tag";
    public static final String FRAGMENT_STORAGE_DETAIL= "Storage Detail";
    public static final String FRAGMENT_TNC = "TnC";
    public static final String FRAGMENT_USAGE = "Usage";
    public static final String FRAGMENT_VERIFICATION = "Verification";
    public static final String FRAGMENT_VIEW_PROFILE = "View Profile";
    public static final String FRAGMENT_MESSAGE_INFO = "Message Info";
    public static final String FRAGMENT_FORWARD_CHATROOM = "Forward Chatroom";
    public static final String FRAGMENT_FORWARD_BUSINESS_DEPARTMENT_CHATROOM = "Forward Business Department Chatroom";
    public static final String FRAGMENT_MEMORY_USAGE = "Memory Usage";
    private boolean isActivityChangingConfigurations = false;
    private byte[] memberImage = null;



    // Dialog Tag
    public static final String DIALOG_LOGIN_CONFIRMATION = "Login Confirmation";
    public static final String DIALOG_SELECTION_SETTINGS = "Selection Settings";
    private boolean isFirstTimeLoadPrivateChatroomImage = true;

    // Activity Tag
    public static final String ACTIVTY_BUSINESS_DEPARTMENT_CHATROOM_LIST = BusinessTagListActivity.class.getSimpleName();
    public static final String FRAGMENT_BUSINESS_DETAIL = "Business Detail";
    public static final String FRAGMENT_BUSINESS_DEPARTMENT_CHATROOM_LIST = "Business Department Chatroom List";
    public static final String ACTIVTY_TAG_INFO = TagInfoActivity.class.getSimpleName();
    public static final String FRAGMENT_TAG_INFO = "Tag Info";
    public static final String FRAGMENT_ARCHIVE_CHATROOM_LIST = "Archived Chatroom List";

    // Chatroom Type
    public static final String CHATROOM_BUSINESS = "business";
    public static final String CHATROOM_GROUP = "group";
    public static final String CHATROOM_LIVE = "livechat";
    public static final String CHATROOM_MARKETPLACE = "marketplace";
    public static final String CHATROOM_PRIVATE = "private";
    public static final String CHATROOM_SELF_PRIVATE = "self private";

    public static final String LIVE_CHAT_STATUS_ACCEPTED = "accepted";
    public static final String LIVE_CHAT_STATUS_OPEN = "open";
    public static final String LIVE_CHAT_STATUS_CLOSED = "closed";
    public static final String LIVE_CHAT_STATUS_STANDUP = "standup";
    public static final String LIVE_GROUP_CHAT_RESERVED_TAG_NAME = "Service Notification";

    // Fiat Currency
    public boolean isFiatEnabled = true;

    // Log sending
    private final long oneDayDurationForLog = 1 * 24 * 60 * 60 * 1000 - 1;
    private String lastLogSentDate = "";
    private ThreadPoolExecutor sendMessageLogExecutor = null;
    private ThreadPoolExecutor manualSendMessageLogExecutor = null;
    private String lastLogSentManualDate = "";
    private boolean deBugMode = true;

    // Wallet
    private String cryptoPrivateAddress = "";
    private String cryptoPrivateKey = "";
    private String myqr = "";
    private String lastQRAddressListing = "";
    private String transactionCallbackURL = "";
    private boolean livechatTimerStarted = false;
    private boolean livechatFirstTimerStarted = false;
    public boolean walletAccessGranted = false;
    public boolean walletCanAcceptAuthenticate = true;
    public boolean creatingWalletFlag = false;

    public ArrayList<MarketplaceListing> marketplaceSellListing = new ArrayList<>();
    public ArrayList<MarketplaceListing> marketplaceBuyListing = new ArrayList<>();

    public ArrayList<MarketplaceCurrencyListing> marketplaceCryptoCurrencyList = new ArrayList<>();
    public ArrayList<MarketplaceCurrencyListing> marketplaceCurrencyList = new ArrayList<>();
    public ArrayList<MarketplaceCurrencyListing> marketplaceCryptoToAcceptList = new ArrayList<>();

    private volatile int lastReqId = 0;
    private volatile int lastkycReqId = 0;

    /**
     * Callbacks are keyed by request id. lastReqId and lastkycReqId are volatile, so writes to
     * them are visible across threads.
     */
    private final HashMap<Integer, onWebServiceResultCallback> webserviceresultCallbacks = new HashMap<>();
    private final HashMap<Integer, onKYCSendFileResultCallback> KYCSendFileCallbacks = new HashMap<>();

    private boolean isUpdatingFCMAccessToken = false;
    private boolean processingUserBusinessInfos = false;
    private int totalBusinessTagsInfoCall = 0;
    private int totalCalledBusinessTagsInfo = 0;
    private ArrayList<String> groupJidList = new ArrayList<>();
    private int totalCalledGroupDetails = 0;
    private boolean processingJoinedGroups = false;
    private boolean uploadingRSAKey = false;

    public interface onWebServiceResultCallback {
        void onWebServiceResult(String result, String value);
    }

    public interface onKYCSendFileResultCallback {
        void onKYCSendFileResult(int resultCode);
    }

    /**
     * Returns the instance stored in onCreate, and null before that.
     */
    public static synchronized XunApplication getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        getCurrentMemory();
        Log.d(tag, "onCreate()");
        // getCurrentMemory can run before super.onCreate because the base context is already
        // attached in attachBaseContext.
        super.onCreate();
        // singleton and context are set before any other setup, so getInstance() and getContext()
        // are valid for everything initialised below. Both are null until this point.
        singleton = this;
        context = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NetworkConnection.initializeInstance(getApplicationContext());
        networkConnection = NetworkConnection.getInstance();

        DatabaseHelper.initializeInstance(getApplicationContext());
        // DatabaseHelper has to be initialised first, because its instance is handed to
        // DatabaseManager.
        DatabaseManager.initializeInstance(DatabaseHelper.getInstance());

        EmojiManager.install(new GoogleEmojiProvider());
        FirebaseApp.initializeApp(getApplicationContext());
        Log.i(tag, "try=>1");

        // Screen metrics are read only once, here. onConfigurationChanged does not refresh them,
        // so width and height reflect the orientation at startup.
        screenDensity = getApplicationContext().getResources().getDisplayMetrics().density;
        screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        // System.getProperty returns null when the property is unset, so userAgent may be null.
        userAgent = System.getProperty("http.agent");
        defaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

        // Find out which app is the home launcher
        try {
            PackageManager packageManager = getPackageManager();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // resolveActivity returns null when no home activity matches, and the resulting
            // NullPointerException lands in the catch below; in that case launcherPackageName
            // keeps its initial empty string.
            launcherPackageName = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
            Log.d(tag, "launcherPackageName = " + launcherPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered last, so the lifecycle callbacks only start firing once all of the state
        // above exists.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        Log.d(tag, "robin onTerminate: last called");
        super.onTerminate();
    }

    // Switches the given context to the Chinese locale
    private Context updateBaseContextLocale(Context context) {
        Locale locale = new Locale("zh");
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }
        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * The application context is this Application object, so the cast holds once onCreate has run.
     */
    public static XunApplication getContext() {
        return (XunApplication) context;
    }

    /**
     * True if any task's root activity has the given class name. Activities above the root are not
     * checked. activityClass must have a canonical name, so anonymous and local classes would
     * throw a NullPointerException here.
     */
    public Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            // The comparison ignores case, so class names that differ only in case count as the
            // same activity.
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presence is sent only on an authenticated connection. A send failure is printed and
     * otherwise ignored, so callers get no signal.
     */
    private void sendOnlineStatus() {
        Log.i(tag, "send online status in application");
        if (MyXMPP.connection != null && MyXMPP.connection.isAuthenticated()) {
            // Available with mode chat, status text "hello" and priority 1.
            Presence presence = new Presence(Presence.Type.available, "hello", 1, Presence.Mode.chat);
            try {
                if (MyXMPP.connection != null) {
                    MyXMPP.connection.sendStanza(presence);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike sendOnlineStatus, this does not require authentication, only a non-null connection.
     */
    private void sendOfflineStatus() {
        Log.i(tag, "send offline status in application");
        // The type stays available and only the mode changes, to xa. This is the counterpart of
        // the chat mode in sendOnlineStatus.
        Presence presence = new Presence(Presence.Type.available, "hello", 1, Presence.Mode.xa);
        try {
            if (MyXMPP.connection != null) {
                MyXMPP.connection.sendStanza(presence);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs memory figures only and returns nothing. availMem is memory available to the whole
     * device, while the other two figures are this process's Java heap.
     */
    public void getCurrentMemory() {
        Log.d(tag, "getCurrentMemory()");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        long availableMemory = memoryInfo.availMem;

        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();

        // The pattern groups digits by three, e.g. 15000000 is written as "15,000,000".
        DecimalFormat format = new DecimalFormat("#,###,###");
        Log.i(tag, "Available memory: " + format.format(availableMemory) + " bytes");
        // Allocated means heap in use. For example, total 20,000,000 minus free 5,000,000 logs
        // "15,000,000".
        Log.i(tag, "Allocated memory: " + format.format(totalMemory - freeMemory) + " bytes");
        Log.i(tag, "Max memory: " + format.format(maxMemory) + " bytes");
    }

    @Override
    public void onLowMemory() {
        Log.e(tag, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the base context before it is attached, so every resource
        // lookup from here on sees it. MultiDex.install runs after super because it needs the
        // attached base context.
        super.attachBaseContext(LocaleManager.setLocale(base));
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super, so it works on the configuration the framework has just applied from
        // newConfig.
        LocaleManager.setLocale(this);
    }

    public String getCurrentViewFragment() {
        return currentViewFragment;
    }

    public void setCurrentViewFragment(String currentViewFragment) {
        this.currentViewFragment = currentViewFragment;
    }

    public String getCurrentChatroomID() {
        return currentChatroomID;
    }

    public void setCurrentChatroomID(String currentChatroomID) {
        this.currentChatroomID = currentChatroomID;
    }

    public float getScreenDensity() {
        return screenDensity;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public String getLauncherPackageName() {
        return launcherPackageName;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public int getMaxImageSize() {
        return maxImageSize;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        // Each setter updates the in-memory field and also persists it under its own key in the
        // private "xunPreferences" file, so the value outlives the process.
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", MODE_PRIVATE).edit();
        editor.putString("username", username);
        editor.apply();
        editor.commit();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", MODE_PRIVATE).edit();
        editor.putString("password", password);
        editor.apply();
        editor.commit();
    }

    public String getFcmAccessToken() {
        return fcmAccessToken;
    }

    public void setFcmAccessToken(String fcmAccessToken) {
        // A null token is stored as "", so getFcmAccessToken never returns null after this call.
        // Only the fact of the update is logged, not the token itself.
        if (fcmAccessToken == null) {
            fcmAccessToken = "";
        }
        Log.d(tag, "FCM Access Token updated");
        this.fcmAccessToken = fcmAccessToken;
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", MODE_PRIVATE).edit();
        editor.putString("fcmAccessToken", fcmAccessToken);
        editor.apply();
        editor.commit();
    }

    public String getAccountPrivacyStatus() {
        return accountPrivacyStatus;
    }

    public void setAccountPrivacyStatus(String accountPrivacyStatus) {
        this.accountPrivacyStatus = accountPrivacyStatus;
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", MODE_PRIVATE).edit();
        editor.putString("accountPrivacyStatus", accountPrivacyStatus);
        editor.apply();
        editor.commit();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("countryCode", countryCode);
        editor.apply();
        editor.commit();
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("countryPhoneCode", countryPhoneCode);
        editor.apply();
        editor.commit();
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mobileNumber", mobileNumber);
        editor.apply();
        editor.commit();
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // A null name is stored as "", so the field is never null after this call.
        if (displayName == null) {
            displayName = "";
        }

        this.displayName = displayName;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("displayName", displayName);
        editor.apply();
        editor.commit();
    }

    public byte[] getDisplayPicture() {
        return displayPicture;
    }

    public void setDisplayPicture(byte[] displayPicture) {
        this.displayPicture = displayPicture;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null picture is stored as an empty string, so readers must treat "" as no picture.
        // Base64.DEFAULT output may contain line breaks, and the matching decode accepts them.
        if (displayPicture != null) {
            editor.putString("displayPicture", Base64.encodeToString(displayPicture, Base64.DEFAULT));
        } else {
            editor.putString("displayPicture", "");
        }

        editor.apply();
        editor.commit();
    }


    /**
     * Reads the preference rather than the userNickName field, so the result is whatever
     * setUserNickName last persisted.
     */
    public String getUserNickName() {

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);

        return sharedPreferences.getString("usernickname", "");

    }

    public void setUserNickName(String usernickname) {


        // A null nickname is stored as "".
        if (usernickname == null) {
            usernickname = "";
        }



        this.userNickName = usernickname;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("usernickname", usernickname);
        editor.apply();
        editor.commit();
    }



    public byte[] getBusinessDisplayPicture() {
        return businessdisplayPicture;
    }

    public void setBusinessDisplayPicture(byte[] businessdisplayPicture) {
        this.businessdisplayPicture = businessdisplayPicture;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (businessdisplayPicture != null) {
            // A null picture is stored as "", as with the personal display picture.
            editor.putString("businessdisplayPicture", Base64.encodeToString(businessdisplayPicture, Base64.DEFAULT));
        } else {
            editor.putString("businessdisplayPicture", "");
        }

        editor.apply();
        editor.commit();
    }



    public boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isRegistered", isRegistered);
        editor.apply();
        editor.commit();
    }

    public boolean getIsProfileSet() {
        return isProfileSet;
    }

    public void setIsProfileSet(boolean isProfileSet) {
        Log.i(tag, "setup 9");
        this.isProfileSet = isProfileSet;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The preference key here is "isSetNamePic", not the field name. Any code reading this
        // flag back must use that key.
        editor.putBoolean("isSetNamePic", isProfileSet);
        editor.apply();
        editor.commit();
    }

    public boolean isFirstTimeLoadContact() {
        return isFirstTimeLoadContact;
    }

    /**
     * Persisted under "isFirstTimeLoadContact", so the flag survives restarts.
     */
    public void setFirstTimeLoadContact(boolean firstTimeLoadContact) {
        isFirstTimeLoadContact = firstTimeLoadContact;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstTimeLoadContact", isFirstTimeLoadContact);
        editor.apply();
        editor.commit();
    }

    public boolean isFirstTimeLoadGroupPhoto() {
        return isFirstTimeLoadGroupPhoto;
    }

    /**
     * Writes the field after assigning it, so the stored and in-memory values always match.
     */
    public void setIsFirstTimeLoadGroupPhoto(boolean isFirstTimeLoadGroupPhoto) {
        this.isFirstTimeLoadGroupPhoto = isFirstTimeLoadGroupPhoto;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstTimeLoadGroupPhoto", this.isFirstTimeLoadGroupPhoto);
        editor.apply();
        editor.commit();
    }

    public String getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(String defaultColor) {
        // An empty value picks a random entry from R.array.default_color. The pick is persisted,
        // so it changes only when an empty string is passed again.
        if (defaultColor.equals("")) {
            String[] colors = getResources().getStringArray(R.array.default_color);
            defaultColor  = colors[new Random().nextInt(colors.length)];
        }

        this.defaultColor = defaultColor;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("defaultColor", defaultColor);
        editor.apply();
        editor.commit();
    }

    public boolean isNotificationOnOff() {
        return notificationOnOff;
    }

    public void setNotificationOnOff(boolean notificationOnOff) {
        this.notificationOnOff = notificationOnOff;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("notificationOnOff", notificationOnOff);
        editor.apply();
        editor.commit();
    }

    public String getNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(String notificationSound) {
        this.notificationSound = notificationSound;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("notificationSound", notificationSound);
        editor.apply();
        editor.commit();
    }

    public boolean isMuteAllNotification() {
        return muteAllNotification;
    }

    public void setMuteAllNotification(boolean muteAllNotification) {
        this.muteAllNotification = muteAllNotification;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("muteAllNotification", muteAllNotification);
        editor.apply();
        editor.commit();
    }

    public boolean isGroupNotificationOnOff() {
        return groupNotificationOnOff;
    }

    public void setGroupNotificationOnOff(boolean groupNotificationOnOff) {
        this.groupNotificationOnOff = groupNotificationOnOff;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("groupNotificationOnOff", groupNotificationOnOff);
        editor.apply();
        editor.commit();
    }

    public String getGroupNotificationSound() {
        return groupNotificationSound;
    }

    public void setGroupNotificationSound(String groupNotificationSound) {
        this.groupNotificationSound = groupNotificationSound;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("groupNotificationSound", groupNotificationSound);
        editor.apply();
        editor.commit();
    }

    public String getDefaultNotificationSound() {
        return defaultNotificationSound;
    }

    public boolean isSendCrashReportOnOff() {
        return sendCrashReportOnOff;
    }

    public void setSendCrashReportOnOff(boolean sendCrashReportOnOff) {
        this.sendCrashReportOnOff = sendCrashReportOnOff;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sendCrashReportOnOff", sendCrashReportOnOff);
        editor.apply();
        editor.commit();
    }

    public String getCurrentMessageChannelId() {
        return currentMessageChannelId;
    }

    public void setCurrentMessageChannelId(String messageChannelId) {
        this.currentMessageChannelId = messageChannelId;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored under "messageChannelId". A null id is passed straight to the preferences.
        editor.putString("messageChannelId", messageChannelId);
        editor.apply();
        editor.commit();
    }

    public boolean isContactProcessing() {
        return contactProcessing;
    }

    /**
     * Not persisted. The flag lasts only as long as the process.
     */
    public void setContactProcessing(boolean contactProcessing) {
        this.contactProcessing = contactProcessing;
    }

    public boolean isBusinessProcessing() {
        return businessProcessing;
    }

    public void setBusinessProcessing(boolean businessProcessing) {
        this.businessProcessing = businessProcessing;
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    public void setAppInBackground(boolean appInBackground) {
        this.appInBackground = appInBackground;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Contact> getContactList() {
        return contactList;
    }

    public void setContactList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
    }

    public ArrayList<Contact> getOtherContactList() {
        return otherContactList;
    }

    public void setOtherContactList(ArrayList<Contact> otherContactList) {
        this.otherContactList = otherContactList;
    }

    public Map<String, String> getContactMapList() {
        return contactMapList;
    }

    public void setContactMapList(Map<String, String> contactMapList) {
        this.contactMapList = contactMapList;
    }

    public Map<String, String> getContactCompareList() {
        return contactCompareList;
    }

    public void setContactCompareList(Map<String, String> contactCompareList) {
        this.contactCompareList = contactCompareList;
    }

    public Map<String, String> getContactVersionList() {
        return contactVersionList;
    }

    public void setContactVersionList(Map<String, String> contactVersionList) {
        this.contactVersionList = contactVersionList;
    }

    public Map<String, String> getContactFullList() {
        return contactFullList;
    }

    public void setContactFullList(Map<String, String> contactFullList) {
        this.contactFullList = contactFullList;
    }

    public ArrayList<String> getPhoneNumberList() {
        return phoneNumberList;
    }

    public void setPhoneNumberList(ArrayList<String> phoneNumberList) {
        this.phoneNumberList = phoneNumberList;
    }

    // Contacts are separated by "##"; each one holds id, name, phone numbers
    // joined by "*" (or " " when none) and version, separated by "#".
    public void setContactList(String fullContactList, String registeredXunList) {
        Log.d(tag, "fullContactList = " + fullContactList);
        Log.d(tag, "registeredXunList = " + registeredXunList);

        // All seven collections are emptied in place first. An empty fullContactList therefore
        // leaves them all empty, and any list reference handed out earlier sees the change.
        this.contactList.clear();
        this.otherContactList.clear();
        this.contactMapList.clear();
        this.contactCompareList.clear();
        this.contactVersionList.clear();
        this.contactFullList.clear();
        this.phoneNumberList.clear();

        if (!fullContactList.equals("")) {
            String[] contactRecords = fullContactList.split("##");
            ArrayList<String> registeredXun = new ArrayList<String>();

            if (!registeredXunList.equals("")) {
                // Registered numbers arrive joined by "*", for example "111*222" gives ["111",
                // "222"].
                String[] values = registeredXunList.split("\\*");

                for (int h = 0; h < values.length; h++) {
                    registeredXun.add(values[h]);
                }
            }

            for(int i = 0; i < contactRecords.length; i++) {
                // Each record is parsed on its own. A record with fewer than four "#" fields fails
                // at fields[3] before anything is stored, so it is skipped whole and the rest still
                // load.
                try {
                    String[] fields = contactRecords[i].split("#");
                    String compareList = "";

                    String id = fields[0];
                    String name = fields[1];
                    // Unescaping happens only after the split, because "#" and "*" are the record
                    // and number separators.
                    name = name.replace("[hash]", "#").replace("[asterisk]", "*");

                    String version = fields[3];

                    Log.d(tag, name + " => " + "(full) " + contactRecords[i]);

                    // A single space in the numbers field means the contact has no numbers, and
                    // such a contact gets no Contact entry.
                    if (!fields[2].equals(" ")) {
                        String[] phoneNumbers = fields[2].split("\\*");

                        for(int j = 0; j < phoneNumbers.length; j++) {
                            if (!compareList.equals("")) {
                                compareList = compareList + "*";
                            }

                            compareList = compareList + phoneNumbers[j];

                            Log.d(tag, name + " => " + "phonenumber " + phoneNumbers[j]);

                            // When several records share a number, the last name parsed wins here.
                            this.contactMapList.put(phoneNumbers[j], name);

                            Contact contact = new Contact();
                            contact.setUsername(phoneNumbers[j]);
                            contact.setName(name);

                            // Each number becomes at most one Contact, carrying the first name
                            // seen for it, so contactList and otherContactList never share a
                            // number. A number goes to contactList only if it appears in
                            // registeredXunList.
                            if (!phoneNumberList.contains(phoneNumbers[j])) {
                                phoneNumberList.add(phoneNumbers[j]);
                                if (registeredXun.contains(phoneNumbers[j])) {
                                    Log.d(tag, "registeredXun => " + phoneNumbers[j]);
                                    this.contactList.add(contact);
                                } else {
                                    this.otherContactList.add(contact);
                                }
                            }
                        }
                    }


                    // Keyed by id, so a repeated id keeps the version and raw record of its last
                    // occurrence.
                    this.contactVersionList.put(id, version);
                    this.contactFullList.put(id, contactRecords[i]);


                    if (!compareList.equals("")) {
                        if (compareList.equals("")) {
                            compareList = " ";
                        }

                        // Records that share a name have their numbers merged in parse order. For
                        // example, "Ann" with "111" and then "Ann" with "222*333" gives
                        // "111*222*333".
                        if (this.contactCompareList.get(name) != null) {
                            Log.d(tag, name + " => " + "(old) " + this.contactCompareList.get(name));

                            String oldCompareList = this.contactCompareList.get(name);
                            if (oldCompareList.equals(" ")) {
                                oldCompareList = "";
                            }

                            if (!compareList.equals(" ")) {
                                if (!oldCompareList.equals("")) {
                                    compareList = oldCompareList + "*" + compareList;
                                }
                            } else {
                                if (oldCompareList.equals("")) {
                                    compareList = " ";
                                } else {
                                    compareList = oldCompareList;
                                }
                            }

                            Log.d(tag, name + " => " + "(new) " + compareList);

                            this.contactCompareList.put(name, compareList);

                        } else {
                            Log.d(tag, name + " => " + "(new) " + compareList);

                            this.contactCompareList.put(name, compareList);
                        }

                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Only contactList is sorted, and otherContactList keeps input order. Names are
            // compared ignoring case first, and a case-sensitive compare breaks ties so the order
            // is stable, for example "Alice" sorts before "alice".
            Collections.sort(contactList, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    int result = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                    if (result == 0) {
                        result = compareName(lhs, rhs);
                    }

                    return result;
                }

                public int compareName(Contact lhs, Contact rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
    }

    public Map<String, String> getLastTypedMessageList() {
        return lastTypedMessageList;
    }

    // Stored as "chatroomId*message" pairs joined by "**", with "*" in messages escaped.
    public void setLastTypedMessage(String chatroomID, String lastTypedMessage) {
        // The whole map is re-serialised on every call, so the stored text always matches the map
        // after this update.
        Log.d(tag, "chatroomID = " + chatroomID + ", lastTypedMessage = " + lastTypedMessage);
        this.lastTypedMessageList.put(chatroomID, lastTypedMessage);

        String text = "";

        for (Map.Entry<String, String> entry : this.lastTypedMessageList.entrySet()) {
            if (!text.equals("")) {
                text = text + "**";
            }

            String tempMessage = entry.getValue();

            // Entries whose draft is empty are left out of the stored text, so they are gone after
            // the next setLastTypedMessageList.
            if (!tempMessage.equals("")) {
                // Only "*" inside the message is escaped. For example, chatroom "r1" with draft
                // "a*b" is written as "r1*a[asterisk]b".
                text = text + entry.getKey() + "*" + tempMessage.replace("*", "[asterisk]");
            }
        }

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastTypedMessage", text);
        editor.apply();
        editor.commit();
    }

    /**
     * Rebuilds the map from the stored "lastTypedMessage" text and replaces everything already in
     * it.
     */
    public void setLastTypedMessageList(String lastTypedMessage) {
        Log.d(tag, "lastTypedMessageStr = " + lastTypedMessage);
        this.lastTypedMessageList.clear();

        if (!lastTypedMessage.equals("")) {
            String[] lastTypedMessages = lastTypedMessage.split("\\*\\*");

            for(int i = 0; i < lastTypedMessages.length; i++) {
                try {
                    String[] message = lastTypedMessages[i].split("\\*");
                    // An entry without a "*" fails at message[1] and is skipped. The draft is
                    // unescaped and then trimmed, so leading and trailing spaces are not restored.
                    lastTypedMessageList.put(message[0], message[1].replace("[asterisk]", "*").trim());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ArrayList<String> getUserBlockList() {
        return userBlockList;
    }

    /**
     * Marks each listed user's chatroom as blocked for the current username and stores the ids
     * joined by "*".
     */
    public void setUserBlockList(ArrayList<String> userBlockList) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();

        String usernameList = "";
        for (int l = 0; l < userBlockList.size(); l++) {
            if (!usernameList.equals("")) {
                usernameList = usernameList + "*";
            }
            usernameList = usernameList + userBlockList.get(l);

            // Single quotes are doubled to keep each value inside its SQL string literal. The
            // chatroom id is the blocked username with "@" + BuildConfig.host appended.
            String sql = "UPDATE chatroom SET chatroom_block = 1 WHERE chatroom_belong_id = '" + String.valueOf(username).replace("'", "''") + "' AND chatroom_id = '" + String.valueOf(userBlockList.get(l)).replace("'", "''") + "@" + BuildConfig.host + "'";
            // This only ever sets chatroom_block to 1. Nothing here resets it for ids missing from
            // the new list.
            dbHelper.freeStyleQuery(sql);
        }

        Log.d(tag, "userblockList = " + usernameList);
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userBlockList", usernameList);
        editor.apply();
        editor.commit();

        // The caller's list itself becomes the field, after the database and preference writes are
        // done.
        this.userBlockList = userBlockList;
    }

    /**
     * Restores the in-memory list from the "*"-joined stored form. It does not touch the database
     * or the preferences.
     */
    public void setUserBlockList(String userBlockList) {
        String[] usernameList = userBlockList.split("\\*");
        this.userBlockList = new ArrayList<String>();

        for(int i = 0; i < usernameList.length; i++) {
            this.userBlockList.add(usernameList[i]);
        }
    }

    public ArrayList<String> getBusinessBlockList() {
        return businessBlockList;
    }

    /**
     * Same flow as setUserBlockList, applied to the business table and keyed by business_uuid with
     * no suffix.
     */
    public void setBusinessBlockList(ArrayList<String> businessBlockList) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();

        String businessList = "";
        for (int l = 0; l < businessBlockList.size(); l++) {
            if (!businessList.equals("")) {
                businessList = businessList + "*";
            }
            businessList = businessList + businessBlockList.get(l);

            String sql = "UPDATE business SET business_block = 1 WHERE business_user_belong_id = '" + String.valueOf(username).replace("'", "''") + "' AND business_uuid = '" + String.valueOf(businessBlockList.get(l)).replace("'", "''") + "'";
            dbHelper.freeStyleQuery(sql);
        }

        Log.d(tag, "businessBlockList = " + businessList);
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("businessBlockList", businessList);
        editor.apply();
        editor.commit();

        this.businessBlockList = businessBlockList;
    }

    /**
     * Restores the in-memory list from the "*"-joined stored form only.
     */
    public void setBusinessBlockList(String businessBlockList) {
        String[] businesslist = businessBlockList.split("\\*");
        this.businessBlockList = new ArrayList<String>();

        for (int i = 0; i < businesslist.length; i++) {
            this.businessBlockList.add(businesslist[i]);
        }
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("publicKey", publicKey);
        editor.apply();
        editor.commit();
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("privateKey", privateKey);
        editor.apply();
        editor.commit();
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public boolean isUpdatingFCMAccessToken() {
        return isUpdatingFCMAccessToken;
    }

    public boolean isFirstTimeLoadPrivateChatroomImage() {
        return isFirstTimeLoadPrivateChatroomImage;
    }

    /**
     * Persisted under "isFirstTimeLoadPrivateChatroomImage". The field itself starts as true.
     */
    public void setFirstTimeLoadPrivateChatroomImage(boolean firstTimeLoadPrivateChatroomImage) {
        isFirstTimeLoadPrivateChatroomImage = firstTimeLoadPrivateChatroomImage;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstTimeLoadPrivateChatroomImage", isFirstTimeLoadPrivateChatroomImage);
        editor.apply();
        editor.commit();
    }

    public boolean isDeBugMode() {
        return deBugMode;
    }

    /**
     * Persisted under "deBugMode", so the mode survives restarts.
     */
    public void setDeBugMode(boolean deBugMode) {
        this.deBugMode = deBugMode;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("deBugMode", this.deBugMode);
        editor.apply();
        editor.commit();

    }

    /**
     * Reads the preference rather than the field, so the value reflects what the setter last
     * stored, including the added prefix.
     */
    public String getCryptoPrivateAddress() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString("cryptoPrivateAddress", "");
    }

    public void setCryptoPrivateAddress(String cryptoPrivateAddress) {
        Log.i(tag, "setCryptoPrivateAddress() = " + cryptoPrivateAddress);
        // Non-empty values are given a "0x" prefix unless they already have one, for example
        // "ab12" becomes "0xab12" and "0xab12" stays the same. An empty string is stored
        // unchanged.
        if(!"".equals(cryptoPrivateAddress) && !cryptoPrivateAddress.startsWith("0x")){
            cryptoPrivateAddress = "0x" + cryptoPrivateAddress;
        }
        this.cryptoPrivateAddress = cryptoPrivateAddress;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cryptoPrivateAddress", cryptoPrivateAddress);
        editor.apply();
        editor.commit();
    }

    /**
     * Read only from the preferences, under the "cryptoPrivateKey" key.
     */
    public String getCryptoPrivateKey() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString("cryptoPrivateKey", "");
    }

    /**
     * Keeps the key in memory and persists it under "cryptoPrivateKey" in the private
     * "xunPreferences" file, so it is available again after a restart.
     */
    public void setCryptoPrivateKey(String result) {
        Log.i(tag, "setCryptoPrivateKey()");
        cryptoPrivateKey = result;
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cryptoPrivateKey", cryptoPrivateKey);
        editor.apply();
        editor.commit();
    }

    /**
     * Reads from preferences rather than the myqr field, so the value survives a process restart.
     * It returns "" when nothing has been stored.
     */
    public String getMyQR() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        return sharedPreferences.getString("defaultMyQRBTCExtAddr", "");
    }

    /**
     * The value is persisted under "defaultMyQRBTCExtAddr", the same key getMyQR reads.
     */
    public void setMyQR(String result) {
        myqr = result;
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("defaultMyQRBTCExtAddr", myqr);
        editor.apply();
        editor.commit();
    }

    /**
     * The value is persisted under "transactionCallbackURL", the same key
     * getTransactionCallbackURL reads.
     */
    public void setTransactionCallbackURL(String result) {
        transactionCallbackURL = result;
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("transactionCallbackURL", result);
        editor.apply();
        editor.commit();
    }

    /**
     * It returns "" when no callback URL has been stored.
     */
    public String getTransactionCallbackURL() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        return sharedPreferences.getString("transactionCallbackURL", "");
    }
    /**
     * Registers this device and its push token with the server. isUpdatingFCMAccessToken stays
     * true until one of the three listeners below runs, and each of them clears it.
     */
    public void updateFCMAccessToken() {
        isUpdatingFCMAccessToken = true;
        Log.i(tag, "updateFCMAccessToken");
        JsonObject param = new JsonObject();
        param.addProperty("mobile", username);
        param.addProperty("device_model", Build.BRAND + " " + Build.MODEL);
        param.addProperty("device_os", "1");
        param.addProperty("device_os_version", Build.VERSION.RELEASE);
        param.addProperty("device_access_token", fcmAccessToken);
        // device_google_play is "1" only when a push token is held. An empty token reports "0".
        if (!fcmAccessToken.equals("")) {
            param.addProperty("device_google_play", "1");
        } else {
            param.addProperty("device_google_play", "0");
        }
        // If the package lookup fails, app_version is simply omitted from the request.
        try {
            param.addProperty("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        param.addProperty("additional_info", "");
        Gson gson = new Gson();
        String url = "/xun/device/update";
        CurlWebService cWs = new CurlWebService(getApplicationContext());
        cWs.setUrl(url);
        cWs.setRequestMethod(CurlWebService.RequestMethod.POST);
        cWs.setJSONInput(gson.toJson(param));
        cWs.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(tag, url + " (Status) => " + result.getStatus());
                Log.d(tag, url + " (Code) => " + result.getCode());
                Log.d(tag, url + " (Message) => " + result.getMessage());
                Log.d(tag, url + " (Data) => " + result.getData());
                isUpdatingFCMAccessToken = false;
            }
        });
        cWs.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                isUpdatingFCMAccessToken = false;
            }
        });
        cWs.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.d(tag, url + " (Status) => " + result.getStatus());
                Log.d(tag, url + " (Code) => " + result.getCode());
                Log.d(tag, url + " (Message) => " + result.getMessage());
                isUpdatingFCMAccessToken = false;
                // Only a task error, not a connection error, reports the failure to MainActivity,
                // and only when it is the current activity.
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).failedToUpdateFCM();
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        cWs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
    public boolean isProcessingUserBusinessInfos() {
        return processingUserBusinessInfos;
    }
    /**
     * Fetches the businesses the current user follows, plus pending ones, and stores them locally.
     * It sets processingUserBusinessInfos and businessProcessing before the request goes out.
     */
    public void getUserFollowedBusiness() {
        processingUserBusinessInfos = true;
        Log.i(tag, "getUserFollowedBusiness");
        businessProcessing = true;
        Log.d(tag + "-UserFollowedBusiness", "callWebservice()");
        String uMobile = "";
        try {
            // The username is URL-encoded for the query string, e.g. "+6012" becomes "%2B6012". If
            // encoding throws, an empty mobile parameter is sent.
            uMobile = URLEncoder.encode(getUsername(), "UTF-8");
            Log.i(tag, uMobile);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String callurl = "/xun/business/follow/list/user?mobile=" + uMobile;
        CurlWebService cWs = new CurlWebService(getApplicationContext());
        cWs.setUrl(callurl);
        cWs.setRequestMethod(CurlWebService.RequestMethod.GET);
        cWs.setJSONInput("");
        cWs.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(tag, callurl + " (Status) => " + result.getStatus());
                Log.d(tag, callurl + " (Code) => " + result.getCode());
                Log.d(tag, callurl + " (Message) => " + result.getMessage());
                Log.d(tag, callurl + " (Data) => " + result.getData());
                Map<String, Object> resultdata = result.getData();
                DatabaseHelper.getInstance();
                BusinessDBHelper businessDBHelper = new BusinessDBHelper(getApplicationContext());
                // The response data is expected to hold both lists. A missing key gives null here,
                // and the size and isEmpty checks below would then throw.
                ArrayList<JSONObject> xunBusinessBlock = (ArrayList<JSONObject>) resultdata.get("xun_business_follow");
                ArrayList<JSONObject> pendingBusinessBlock = (ArrayList<JSONObject>) resultdata.get("pending_business");
                // The user name and uuid in the query are escaped by doubling quotes, as noted
                // above, so a name like O'Neil is matched as O''Neil in SQL.
                Log.d(tag, "xunBusinessBlock = " + xunBusinessBlock);
                if (xunBusinessBlock.size() > 0) {
                    for (int i = 0; i < xunBusinessBlock.size(); i++) {
                        try {
                            JSONObject data = xunBusinessBlock.get(i);
                            Business business = new Business();
                            String suuid = "";
                            String buuid = "";
                            String name = "";
                            String email = "";
                            String website = "";
                            String address1 = "";
                            String address2 = "";
                            String city = "";
                            String state = "";
                            String postal = "";
                            String country = "";
                            String info = "";
                            boolean verified = false;
                            int status = 0;
                            String companySize = "";
                            Date date = new Date();
                            boolean block = false;
                            boolean pin = false;
                            long pinTimestamp = 0;
                            // Merge rule for a followed business: each field takes the server
                            // value when its key is present, otherwise the value already stored
                            // locally, otherwise the default set here.
                            if (data.has("uuid")) {
                                suuid = data.getString("uuid");
                            }
                            if (data.has("business_uuid")) {
                                buuid = data.getString("business_uuid");
                            }
                            // Quotes are doubled so values stay inside the SQL string literals
                            String query = "SELECT id, " +
                                    "business_name, " +
                                    "business_image_path, " +
                                    "business_email, " +
                                    "business_website, " +
                                    "business_address_1, " +
                                    "business_address_2, " +
                                    "business_city, " +
                                    "business_state, " +
                                    "business_postal, " +
                                    "business_country, " +
                                    "business_info, " +
                                    "business_verified, " +
                                    "business_status, " +
                                    "business_company_size, " +
                                    "business_created_date, " +
                                    "business_block, " +
                                    "business_pin, " +
                                    "business_pin_timestamp FROM business WHERE business_user_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND business_uuid = '" + buuid.replace("'", "''") + "'";
                            // Each returned row is a list of column values in the exact order of
                            // the SELECT above, so get(0) is id and get(18) is
                            // business_pin_timestamp. Reordering or adding columns in the query
                            // shifts every index used below. An empty result means the business is
                            // not yet stored for this user, and the defaults above are kept.
                            ArrayList businessBlock = DatabaseHelper.freeStyleSelect(query);
                            if (!businessBlock.isEmpty()) {
                                business.setRowID(Long.valueOf(((ArrayList)businessBlock.get(0)).get(0).toString()));
                                name = ((ArrayList)businessBlock.get(0)).get(1).toString();
                                if (((ArrayList)businessBlock.get(0)).get(2) != null) {
                                    if (!((ArrayList)businessBlock.get(0)).get(2).toString().equals("")) {
                                        business.setImage(General.readImageFile(((ArrayList)businessBlock.get(0)).get(2).toString()));
                                    }
                                }
                                email = ((ArrayList)businessBlock.get(0)).get(3).toString();
                                website = ((ArrayList)businessBlock.get(0)).get(4).toString();
                                address1 = ((ArrayList)businessBlock.get(0)).get(5).toString();
                                address2 = ((ArrayList)businessBlock.get(0)).get(6).toString();
                                city = ((ArrayList)businessBlock.get(0)).get(7).toString();
                                state = ((ArrayList)businessBlock.get(0)).get(8).toString();
                                postal = ((ArrayList)businessBlock.get(0)).get(9).toString();
                                country = ((ArrayList)businessBlock.get(0)).get(10).toString();
                                info = ((ArrayList)businessBlock.get(0)).get(11).toString();
                                verified = ((ArrayList)businessBlock.get(0)).get(12).toString().equals("1");
                                // A non-numeric stored status throws here and drops this entry
                                // through the outer catch.
                                status = Integer.valueOf(((ArrayList)businessBlock.get(0)).get(13).toString());
                                companySize = ((ArrayList)businessBlock.get(0)).get(14).toString();
                                date = new Date();
                                // business_created_date is stored in seconds, and "0" means not
                                // set, which keeps the current time. A stored 1500 becomes 1500 *
                                // 1000 = 1,500,000 ms.
                                if (!((ArrayList)businessBlock.get(0)).get(15).toString().equals("0")) {
                                    long unixTime = Long.valueOf(((ArrayList)businessBlock.get(0)).get(15).toString()) * 1000;
                                    date.setTime(unixTime);
                                }
                                block = ((ArrayList)businessBlock.get(0)).get(16).toString().equals("1");
                                pin = ((ArrayList)businessBlock.get(0)).get(17).toString().equals("1");
                                pinTimestamp = Long.valueOf(((ArrayList)businessBlock.get(0)).get(18).toString());
                            }
                            if (data.has("uuid")) {
                                business.setUserUuid(data.getString("uuid"));
                            } else {
                                business.setUserUuid(suuid);
                            }
                            if (data.has("business_uuid")) {
                                business.setUuid(data.getString("business_uuid"));
                            } else {
                                business.setUuid(buuid);
                            }
                            business.setUserBelongID(getUsername());
                            if (data.has("business_name")) {
                                business.setName(data.getString("business_name"));
                            } else {
                                business.setName(name);
                            }
                            // The image is downloaded only for a URL containing ".jpg" or ".png".
                            // The bytes are kept only if BitmapFactory can decode them, otherwise
                            // the image is set to null. When the key is absent, the local row's
                            // image is kept.
                            if (data.has("business_profile_picture_url")) {
                                Log.i(tag, "business profile picture url = " + data.getString("business_profile_picture_url"));
                                if (!data.getString("business_profile_picture_url").equals("") && !data.getString("business_profile_picture_url").equals("undefined") && !data.getString("business_profile_picture_url").equals(" ") && data.getString("business_profile_picture_url") != null) {
                                    String url = data.getString("business_profile_picture_url");
                                    if (url.contains(".jpg") || url.contains(".png")) {
                                        byte[] imgBlob = General.fromUrlToByteArray(new URL(url));
                                        Bitmap bmp;
                                        bmp = BitmapFactory.decodeByteArray(imgBlob, 0, imgBlob.length);
                                        if (bmp != null) {
                                            business.setImage(imgBlob);
                                        } else {
                                            business.setImage(null);
                                        }
                                    } else {
                                        business.setImage(null);
                                    }
                                } else {
                                    business.setImage(null);
                                }
                            }
                            if (data.has("business_email_address")) {
                                business.setEmail(data.getString("business_email_address"));
                            } else {
                                business.setEmail(email);
                            }
                            if (data.has("business_website")) {
                                business.setWebsite(data.getString("business_website"));
                            } else {
                                business.setWebsite(website);
                            }
                            if (data.has("business_address1")) {
                                business.setAddress1(data.getString("business_address1"));
                            } else {
                                business.setAddress1(address1);
                            }
                            if (data.has("business_address2")) {
                                business.setAddress2(data.getString("business_address2"));
                            } else {
                                business.setAddress2(address2);
                            }
                            if (data.has("business_city")) {
                                business.setCity(data.getString("business_city"));
                            } else {
                                business.setCity(city);
                            }
                            if (data.has("business_state")) {
                                business.setState(data.getString("business_state"));
                            } else {
                                business.setState(state);
                            }
                            if (data.has("business_postal")) {
                                business.setPostal(data.getString("business_postal"));
                            } else {
                                business.setPostal(postal);
                            }
                            if (data.has("business_country")) {
                                business.setCountry(data.getString("business_country"));
                            } else {
                                business.setCountry(country);
                            }
                            if (data.has("business_info")) {
                                business.setInfo(data.getString("business_info"));
                            } else {
                                business.setInfo(info);
                            }
                            if (data.has("business_verified")) {
                                if (data.getInt("business_verified") == 1) {
                                    business.setVerified(true);
                                } else {
                                    business.setVerified(false);
                                }
                            } else {
                                business.setVerified(verified);
                            }
                            if (data.has("business_status")) {
                                business.setStatus(data.getInt("business_status"));
                            } else {
                                business.setStatus(status);
                            }
                            if (data.has("business_company_size")) {
                                business.setCompanySize(data.getString("business_company_size"));
                            } else {
                                business.setCompanySize(companySize);
                            }
                            if (data.has("business_created_date")) {
                                String dataIn = data.getString("business_created_date");
                                // In this pattern 'T' and 'Z' are matched as literal characters,
                                // so no zone is read from the text. The time is taken in UTC.
                                // If parsing fails, the created date
                                // is left unset rather than falling back to the stored date.
                                SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    Date businessCreatedDate = readFormat.parse(dataIn);
                                    business.setCreatedDate(businessCreatedDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                business.setCreatedDate(date);
                            }
                            // Every entry in this list is marked followed. Block and pin flags
                            // come only from the local row, so a refresh from the server never
                            // changes them.
                            business.setFollowed(true);
                            business.setBlock(block);
                            business.setPinned(pin);
                            business.setPinnedTimestamp(pinTimestamp);
                            // The row must exist before the two UPDATE statements below can attach
                            // the image path to it.
                            DatabaseHelper.addBusiness(business);
                            // The chatroom key is the part of the business uuid before the first
                            // '@', e.g. "abc@host" gives "abc". A uuid without '@' is used whole.
                            String bchatroomuuid = business.getUuid().split("\\@")[0];
                            String filepath = String.valueOf(General.writeImageFile(getBaseContext(), bchatroomuuid, business.getImage()));
                            // Points this user's chatroom for the business at the image file just
                            // written, with values quoted the same way as in the SELECT.
                            String strSQLQuery = "UPDATE chatroom SET " + "chatroom_image_path = '" + String.valueOf(filepath).replace("'", "''") + "'" + "WHERE chatroom_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND " + "chatroom_business_uuid = '" + bchatroomuuid.replace("'", "''") + "'";
                            DatabaseHelper.freeStyleQuery(strSQLQuery);
                            filepath = String.valueOf(General.writeImageFile(getBaseContext(), bchatroomuuid, business.getImage()));
                            strSQLQuery = "UPDATE business SET " +
                                    "business_image_path = '" + String.valueOf(filepath).replace("'", "''") + "' " +
                                    "WHERE business_user_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND " +
                                    "business_uuid = '" + business.getUuid().replace("'", "''") + "'";
                            DatabaseHelper.freeStyleQuery(strSQLQuery);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                businessProcessing = false;
                // Pending businesses are stored as not followed and not blocked, and they skip the
                // local-row merge. Fields missing from the server are left at Business defaults,
                // except verified, status, company size and created date, which get explicit
                // defaults below.
                if (!pendingBusinessBlock.isEmpty()) {
                    for (JSONObject data: pendingBusinessBlock) {
                        Business business = new Business();
                        business.setFollowed(false);
                        business.setBlock(false);
                        business.setUserBelongID(getUsername());
                        try {
                            if (data.has("uuid")) {
                                business.setUserUuid(data.getString("uuid"));
                            }
                            if (data.has("business_uuid")) {
                                business.setUuid(data.getString("business_uuid"));
                            }
                            if (data.has("business_email_address")) {
                                business.setEmail(data.getString("business_email_address"));
                            }
                            if (data.has("business_name")) {
                                business.setName(data.getString("business_name"));
                            }
                            if (data.has("business_website")) {
                                business.setWebsite(data.getString("business_website"));
                            }
                            if (data.has("business_address1")) {
                                business.setAddress1(data.getString("business_address1"));
                            }
                            if (data.has("business_address2")) {
                                business.setAddress2(data.getString("business_address2"));
                            }
                            if (data.has("business_city")) {
                                business.setCity(data.getString("business_city"));
                            }
                            if (data.has("business_state")) {
                                business.setState(data.getString("business_state"));
                            }
                            if (data.has("business_postal")) {
                                business.setPostal(data.getString("business_postal"));
                            }
                            if (data.has("business_country")) {
                                business.setCountry(data.getString("business_country"));
                            }
                            if (data.has("business_info")) {
                                business.setInfo(data.getString("business_info"));
                            }
                            if (data.has("business_profile_picture_url")) {
                                if (data.get("business_profile_picture_url") != null) {
                                    if (!data.get("business_profile_picture_url").toString().equals("undefined") || !data.get("business_profile_picture_url").toString().replace(" ", "").equals("")) {
                                        String url = data.get("business_profile_picture_url").toString();
                                        if (url.contains(".jpg") || url.contains(".png")) {
                                            try {
                                                byte[] imgBlob = General.fromUrlToByteArray(new URL(url));
                                                if (imgBlob != null) {
                                                    // Unlike followed businesses, only the written file
                                                    // path is stored here, keyed by the full business
                                                    // uuid, and no image bytes are set on the object.
                                                    String filepath = String.valueOf(General.writeImageFile(getApplicationContext(), business.getUuid(), imgBlob));
                                                    business.setImagePath(String.valueOf(filepath));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            if (data.has("business_verified")) {
                                if (data.getInt("business_verified") == 1) {
                                    business.setVerified(true);
                                } else {
                                    business.setVerified(false);
                                }
                            } else {
                                // A business without a verified flag is stored as unverified.
                                business.setVerified(false);
                            }
                            if (data.has("business_created_date")) {
                                String dataIn = data.getString("business_created_date");
                                SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    Date businessCreatedDate = readFormat.parse(dataIn);
                                    business.setCreatedDate(businessCreatedDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                business.setCreatedDate(new Date());
                            }
                            if (data.has("business_status")) {
                                business.setStatus(data.getInt("business_status"));
                            } else {
                                business.setStatus(0);
                            }
                            if (data.has("business_company_size")) {
                                business.setCompanySize(data.getString("business_company_size"));
                            } else {
                                business.setCompanySize("");
                            }
                            // Upsert keyed on business_uuid: insert when no row matches, otherwise
                            // update the existing one.
                            if (businessDBHelper.countExistingBusiness("business_uuid = ?", new String[]{business.getUuid()}) == 0) {
                                businessDBHelper.insertBusiness(business);
                            } else {
                                businessDBHelper.updateBusiness(business);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i(tag, "Inserted index " + pendingBusinessBlock.indexOf(data) + " pending business");
                    }
                }
                // instanceof is false when currentActivity is null or another activity, so no
                // notification is sent then.
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).afterUpdateBusiness();
                }
                // Every outcome ends by notifying MainActivity and then fetching employee business
                // accounts. This holds for success, connection error and task error alike, so that
                // step always follows this one.
                getEmployeeBusinessAccount();
            }
        });
        cWs.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).afterUpdateBusiness();
                }
                getEmployeeBusinessAccount();
            }
        });
        cWs.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.d(tag, callurl + " (Status) => " + result.getStatus());
                Log.d(tag, callurl + " (Code) => " + result.getCode());
                Log.d(tag, callurl + " (Message) => " + result.getMessage());
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).afterUpdateBusiness();
                }
                getEmployeeBusinessAccount();
            }
        });
        cWs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Replaces the local blockeduser table with the server's block list. On a task or connection
     * error the table is left as it was.
     */
    public void getUserBlockedList() {
        Log.d(tag, "callWebservice()");
        String username= "";
        try {
            // Encoded so characters such as '+' in a phone number reach the query string intact.
            // UTF-8 is always supported in Java, so the catch should not run in practice; if it
            // did, the request would go out with an empty mobile.
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/user/block/list?mobile=" + username;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                Map<String, Object> data = curlResponse.getData();
                userBlockList = (ArrayList<String>) data.get("block_list");

                DatabaseHelper.getInstance();
                // Emptied before inserting, so numbers no longer on the server list also disappear
                // locally.
                DatabaseHelper.truncateTable("blockeduser");
                if(userBlockList.size() > 0) {
                    for(int i=0; i < userBlockList.size(); i++) {
                        BlockedUser blockedUser = new BlockedUser();

                        // Records when this sync stored the number, not when the user blocked it.
                        long currentTimestamp = System.currentTimeMillis();
                        String mobileNumber = userBlockList.get(i);

                        // quotes are doubled so the number stays inside the SQL literal
                        StringBuilder selectQuery = new StringBuilder("SELECT id FROM blockeduser");
                        selectQuery.append(" WHERE blocked_number = '" + String.valueOf(mobileNumber).replace("'", "''") + "'");

                        // Skips numbers already inserted in this pass, so a number listed twice by
                        // the server gives one row.
                        if(DatabaseHelper.freeStyleSelect(selectQuery.toString()).isEmpty()) {
                            blockedUser.setBlockedContactNumber(mobileNumber);
                            blockedUser.setBlockedTimestamp(currentTimestamp);
                            DatabaseHelper.addBlockedUser(blockedUser);
                        }
                    }
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the businesses where the user holds tags and sends one tag-detail request per tag. An
     * empty result clears the processing flag at once.
     */
    public void getEmployeeBusinessAccount(){
        Log.i(tag, "callWebservice for business account");
        String username= "";
        try {
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/app/business/tag/user/list?mobile=" + username;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                Map<String, Object> data = curlResponse.getData();
                ArrayList<Object> businessTagsList=(ArrayList<Object>) data.get("result");
                String business_jid="";
                if(businessTagsList.size()==0){
                   processingUserBusinessInfos = false;
                }else{
                    totalBusinessTagsInfoCall = 0;
                    totalCalledBusinessTagsInfo = 0;
                    for(int i=0;i<businessTagsList.size();i++){
                        try {
                            JSONArray tagsArray = ((JSONObject)businessTagsList.get(i)).getJSONArray("tags");
                            // String.valueOf turns a numeric business_id into text as well.
                            business_jid=String.valueOf(((JSONObject)businessTagsList.get(i)).get("business_id"));

                            if(tagsArray.length() > 0) {
                                // Added to before this business's detail requests are sent, so the
                                // completion count in getBusinessAccountTagInfo covers the tags of
                                // every business.
                                totalBusinessTagsInfoCall += tagsArray.length();
                                for (int u = 0; u < tagsArray.length(); u++) {
                                    String tag = tagsArray.get(u).toString();
                                    getBusinessAccountTagInfo(business_jid,tag);
                                }
                            } else {
                                processingUserBusinessInfos = false;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                processingUserBusinessInfos = false;
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                processingUserBusinessInfos = false;
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Reads the profile picture privacy setting and stores it under its display label. A value
     * other than everyone, contacts or nobody leaves the stored setting unchanged.
     */
    public void getAccountPrivacyStatusAPI(){
        Log.i(tag, "callWebservice for account privacy ");
        String username= "";
        try {
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/user/setting/account/privacy?mobile=" + username;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                Map<String, Object> data = curlResponse.getData();
                Map<String, Object> userPrivacyObject=(Map<String, Object>) data.get("privacy");
                Log.i(tag,"dddwww"+(userPrivacyObject!=null ? userPrivacyObject.get("profile_picture") : null));
                if(userPrivacyObject!=null){
                    // When privacy is present it must contain profile_picture, because equals is
                    // called on that value directly.
                    if(userPrivacyObject.get("profile_picture").equals("everyone")){
                        setAccountPrivacyStatus("Everyone");
                    }else if(userPrivacyObject.get("profile_picture").equals("contacts")){
                        setAccountPrivacyStatus("My contacts");
                    }else if(userPrivacyObject.get("profile_picture").equals("nobody")){
                        setAccountPrivacyStatus("Nobody");
                    }
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
            }
        });
        // Plain execute() uses AsyncTask's default serial executor, so this request queues behind
        // other execute() tasks. The other requests here run on the thread pool.
        curlWebService.execute();
    }

    /**
     * For one business tag, stores a staff row for each other employee, one for the user, a BC
     * live chat row and, if missing, a business account row. It then counts the response toward
     * the completion broadcast.
     */
    public void getBusinessAccountTagInfo(String businessJID,String tag){
        Log.i(this.tag, "callWebservice for business account tag information");
        String username= "";
        try {
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/app/business/tag/detail?mobile=" + username+"&business_id="+businessJID+"&tag="+tag;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // The outer class name is needed because the local tag declared below shadows the
                // log tag.
                Log.d(XunApplication.this.tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(XunApplication.this.tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(XunApplication.this.tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(XunApplication.this.tag, callurl + " (Data) => " + curlResponse.getData());

                // staff data
                BusinessStaffDBHelper businessStaffDBHelper = new BusinessStaffDBHelper(XunApplication.this);
                BusinessAccountDBHelper businessAccountDBHelper = new BusinessAccountDBHelper(XunApplication.this);
                LiveChatDBHelper liveChatDBHelper = new LiveChatDBHelper(XunApplication.this);
                String tag = "";
                String tag_description = "";
                String employee_mobile = "";

                String employee_id = "";
                String employee_role = "";
                String created_date = "";
                String business_id = "";
                Map<String, Object> data = curlResponse.getData();
                Map<String, Object> dataResult = (Map<String, Object>) data.get("result");
                ArrayList<Object> employeesArray = (ArrayList<Object>) dataResult.get("employees");
                if (dataResult.get("tag") != null)
                    tag = dataResult.get("tag").toString();
                if (dataResult.get("tag_description") != null)
                    tag_description = dataResult.get("tag_description").toString();
                if (dataResult.get("business_id") != null)
                    business_id = dataResult.get("business_id").toString();
                for (int i = 0; i < employeesArray.size(); i++) {

                    if(((Map<String, Object>) employeesArray.get(i)).get("employee_mobile") != null){
                        // The entry matching the user's own mobile is only remembered here. Its id
                        // and role feed the user's own staff and account rows after the loop. If
                        // no entry matches, employee_id stays "" and the user's employee ID
                        // becomes "@" + BuildConfig.live_chat_host.
                        if (((Map<String, Object>) employeesArray.get(i)).get("employee_mobile").equals(getUsername())) {
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_role") != null) {
                                employee_role = ((Map<String, Object>) employeesArray.get(i)).get("employee_role").toString();
                            }
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_mobile") != null) {
                                employee_mobile = ((Map<String, Object>) employeesArray.get(i)).get("employee_mobile").toString();
                            }
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_id") != null) {
                                employee_id = ((Map<String, Object>) employeesArray.get(i)).get("employee_id").toString();
                            }

                        }else {
                            String employeeMobile = "";
                            String employeeId = "";

                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_mobile") != null) {
                                employeeMobile = ((Map<String, Object>) employeesArray.get(i)).get("employee_mobile").toString();
                            }
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_id") != null) {
                                employeeId = ((Map<String, Object>) employeesArray.get(i)).get("employee_id").toString();
                            }


                            BusinessStaff staffDetail = new BusinessStaff();
                            // JIDs are built by appending the server domain. For example,
                            // business_id "42" gives "42@" + BuildConfig.host, and employee ids get
                            // BuildConfig.live_chat_host.
                            staffDetail.setBusinessJID(business_id + "@" + BuildConfig.host);
                            staffDetail.setStaffJID(employeeMobile + "@" + BuildConfig.host);
                            staffDetail.setActiveFlag(true);
                            staffDetail.setEmployeeID(employeeId + "@" + BuildConfig.live_chat_host);
                            staffDetail.setStreamBareJID(getUsername() + "@" + BuildConfig.host);
                            staffDetail.setTagName(tag);
                            businessStaffDBHelper.insertBusinessStaff(staffDetail);

                            // fetch the staff member's nickname
                            apiGetStaffNickname(
                                    getUsername() + "@" + BuildConfig.host,
                                    employeeId + "@" + BuildConfig.live_chat_host);
                        }

                    }
                }
                // get created date
                created_date = dataResult.get("created_date").toString();
                // Stays 0 if created_date does not parse. The line above requires created_date to
                // be present, since toString is called on it.
                long createTimestamp = 0;

                // The trailing Z is matched as a literal character, so the time is read in the
                // device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                try {

                    Date parsedCreatedDate = formatter.parse(created_date);
                    createTimestamp = parsedCreatedDate.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.i(XunApplication.this.tag,"data for tag =" + tag + "," + tag_description+","+
                        business_id + "," + employee_id+","+
                        employee_mobile+","+ employee_role+","+
                        createTimestamp);

                BusinessStaff staffDetail = new BusinessStaff();
                staffDetail.setBusinessJID(business_id + "@" + BuildConfig.host);
                staffDetail.setStaffJID(getUsername() + "@" + BuildConfig.host);
                staffDetail.setActiveFlag(true);
                staffDetail.setEmployeeID(employee_id + "@" + BuildConfig.live_chat_host);
                staffDetail.setStreamBareJID(getUsername() + "@" + BuildConfig.host);
                staffDetail.setTagName(tag);
                businessStaffDBHelper.insertBusinessStaff(staffDetail);

                // fetch the staff member's nickname
                apiGetStaffNickname(
                        getUsername() + "@" + BuildConfig.host,
                        employee_id + "@" + BuildConfig.live_chat_host);

                // for business livechat convo
                if (!isLiveChatExist(
                        business_id + "@" + BuildConfig.host, tag, "BC")) {
                    LiveChat liveChat = new LiveChat();
                    liveChat.setFilterConf("0000");
                    liveChat.setTagName(tag);
                    liveChat.setStreamBareJID(getUsername() + "@" + BuildConfig.host);
                    liveChat.setBusinessJID(business_id + "@" + BuildConfig.host);
                    liveChat.setCreatedTimestamp(createTimestamp);
                    liveChat.setRecordType("BC");

                    liveChatDBHelper.insertLiveChat(liveChat);

                } else {
                    // update
                    ContentValues cv = new ContentValues();
                    cv.put("created_timestamp", createTimestamp);
                    cv.put("record_type", "BC");
                    liveChatDBHelper.updateExistingLiveChat(cv,
                            "business_jid = ? AND tag_name = ? AND stream_bare_jid = ?",
                            new String[]{
                                    business_id + "@" + BuildConfig.host,
                                    tag,
                                    getUsername() + "@" + BuildConfig.host});
                }

                BusinessDBHelper myBusinessDB = new BusinessDBHelper(XunApplication.this);
                ArrayList<String> select = new ArrayList<String>();
                select.add("business_name");

                // get business name
                ArrayList<Business> businessArrayList = new ArrayList<Business>();
                ArrayList<String> select1 = new ArrayList<>();
                select1.add("business_jid");

                // quotes are doubled so the values stay inside the SQL literals
                businessArrayList = myBusinessDB.selectBusinessTableQuery(select, "business_uuid='" + business_id.replace("'", "''") + "'", null, null, null);

                ArrayList<BusinessAccount> busAccount = new ArrayList<>();
                BusinessAccount businessAccount = new BusinessAccount();
                // The existence check keys on the businessJID passed in, while the row inserted
                // below uses business_id from the response. Both must name the same business for
                // the check to find an earlier row.
                busAccount = businessAccountDBHelper.selectBusinessAccountTableQuery(select1, "business_jid='" + String.valueOf(businessJID).replace("'", "''") + "@" + BuildConfig.host + "'", null, null, null);
                if (busAccount.size() < 1) {
                    businessAccount.setBusinessJID(business_id + "@" + BuildConfig.host);
                    businessAccount.setStreamBareJID(getUsername() + "@" + BuildConfig.host);
                    businessAccount.setBusinessRole(employee_role);
                    businessAccount.setActiveFlag(1L);


                    // If the business name is not cached locally, the account is stored without a
                    // name and the name is requested from the server.
                    if (businessArrayList.size() > 0) {
                        businessAccount.setBusinessName(businessArrayList.get(0).getName());
                        businessAccountDBHelper.insertBusinessAccount(businessAccount);
                        Log.i(XunApplication.this.tag, "businessArrayList > 0"+businessArrayList.get(0).getName());
                    } else {
                        Log.i(XunApplication.this.tag, "businessArrayList < 0 call api");
                        businessAccountDBHelper.insertBusinessAccount(businessAccount);
                        apiGetBusinessName(business_id);

                    }

                }

                // Only successful responses are counted. The error paths clear the flag without
                // counting or broadcasting. localBroadcastManager must be set before the first
                // tag-detail response arrives.
                totalCalledBusinessTagsInfo++;
                if (totalCalledBusinessTagsInfo == totalBusinessTagsInfoCall) {
                    processingUserBusinessInfos = false;

                    Intent intent = new Intent();
                    intent.setAction("refreshBusinessInfos");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                processingUserBusinessInfos = false;
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(XunApplication.this.tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(XunApplication.this.tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(XunApplication.this.tag, callurl + " (Message) => " + curlResponse.getMessage());
                processingUserBusinessInfos = false;
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Fetches every chatroom the current user serves as an employee. A LiveChatUser row is stored
     * for each chatroom not yet known locally, and public senders also get an "LC" LiveChat row.
     */
    public void getAllChatroomStatus() {
        Log.i(tag, "callWebservice for live chat status");

        String user = "";
        String stream_jid = "";
        try {
            user = URLEncoder.encode(getUsername(), "UTF-8");
            stream_jid = URLEncoder.encode(getUsername() + "@" + BuildConfig.host, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String callurl = "/xun/app/business/chatroom/employee/all?mobile="+ user +"&stream_jid="+ stream_jid +"";

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
                Log.d(tag, callurl + " (Data) => " + response.getData());

                LiveChatDBHelper lCdb = new LiveChatDBHelper(XunApplication.this);
                LiveChatUserDBHelper lCUserHelper = new LiveChatUserDBHelper(XunApplication.this);

                // Each element is one chatroom entry. The list's shape depends on how
                // CurlWebService builds the "result" value.
                ArrayList<JSONObject> jsonObjs = (ArrayList<JSONObject>) response.getData().get("result");
                // These are declared outside the loop, so a key missing from one entry keeps the
                // value read from the previous entry. Before the first entry they hold "" and 0.
                String businessID = "";
                String tagName = "";
                String chatroomJID = "";
                long timeStamp = 0;
                String streamBareJID = "";
                String attendedStaffJID = "";
                String chatroomStatus = "";

                for(int i = 0; i < jsonObjs.size(); i++) {
                    try {
                        if(jsonObjs.get(i).get("user_jid") != null) {
                            streamBareJID = jsonObjs.get(i).get("user_jid").toString();
                        }
                        if(jsonObjs.get(i).get("modified_date") != null){
                            // Keeps the first 19 characters, "yyyy-MM-ddTHH:mm:ss", dropping any
                            // fractional seconds or offset. The value must be at least that long,
                            // and only JSONException is caught around this block.
                            String strModifiedDate = jsonObjs.get(i).get("modified_date").toString().substring(0, 19);
                            String strFormatedDate = strModifiedDate + "Z";
                            Log.i("tag", "modified date > " + strFormatedDate);
                            // The 'Z' is a quoted literal, not a zone pattern. The time is
                            // therefore read in the device's default time zone.
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            Date d = null;
                            try {
                                d = f.parse(strFormatedDate);
                                // On a ParseException, timeStamp keeps the previous entry's value,
                                // or 0 for the first entry.
                                timeStamp = d.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if(jsonObjs.get(i).get("chat_room_status") != null) {
                            chatroomStatus = jsonObjs.get(i).get("chat_room_status").toString();
                        }
                        if(jsonObjs.get(i).get("chat_room_jid") != null) {
                            chatroomJID = jsonObjs.get(i).get("chat_room_jid").toString();
                        }
                        if(jsonObjs.get(i).get("business_id") != null) {
                            businessID = jsonObjs.get(i).get("business_id").toString();
                        }
                        if(jsonObjs.get(i).get("tag") != null) {
                            tagName = jsonObjs.get(i).get("tag").toString();
                        }
                        if(jsonObjs.get(i).get("attending_staff_jid") != null) {
                            attendedStaffJID = jsonObjs.get(i).get("attending_staff_jid").toString();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A chatroom is identified by business JID, tag name and chatroom JID. Rows
                    // that already exist are left as they are, so a changed status or attending
                    // staff is not written here.
                    int hasCount = lCUserHelper.countExistingLiveChatUser("business_jid = ? AND tag_name = ? AND chatroom_jid = ?", new String[]{businessID + "@" + BuildConfig.host, tagName, chatroomJID});
                    if(hasCount < 1) {
                        LiveChatUser lcUser = new LiveChatUser();
                        lcUser.setArchive(false);
                        lcUser.setUnreadCount(0);
                        lcUser.setSenderJID(streamBareJID);
                        lcUser.setChatroomStatus(chatroomStatus);
                        lcUser.setAttendedStaffJID(attendedStaffJID);
                        lcUser.setChatroomJID(chatroomJID);
                        lcUser.setCreatedTimestamp(timeStamp);
                        lcUser.setTagName(tagName);
                        lcUser.setBusinessJID(businessID + "@" + BuildConfig.host);
                        lcUser.setStreamBareJID(getUsername() + "@" + BuildConfig.host);
                        // Any sender containing "public" is typed "LC", and all others "BC".
                        if(streamBareJID != null) {
                            if (streamBareJID.contains("public")) {
                                lcUser.setRecordType("LC");
                            } else {
                                lcUser.setRecordType("BC");
                            }
                        }

                        lCUserHelper.insertLiveChatUser(lcUser);

                        // a new live chat: the listing shows it and MyXMPP joins its room
                        Intent newLiveChat = new Intent("updateLiveChat");
                        newLiveChat.putExtra("businessJid", lcUser.getBusinessJID());
                        newLiveChat.putExtra("tagName", tagName);
                        newLiveChat.putExtra("senderJid", streamBareJID);
                        localBroadcastManager.sendBroadcast(newLiveChat);

                        // The match here is "public." with the dot, which is narrower than the
                        // record-type check above. The LiveChat row is added at most once per
                        // business, tag and user, because only "LC" rows are counted.
                        if (streamBareJID.contains("public.")) {
                            if (!isLiveChatExist(businessID + "@" + BuildConfig.host, tagName, "LC")) {
                                LiveChat liveChat = new LiveChat();
                                liveChat.setFilterConf("0000");
                                liveChat.setTagName(tagName);
                                liveChat.setStreamBareJID(getUsername() + "@" + BuildConfig.host);
                                liveChat.setBusinessJID(businessID + "@" + BuildConfig.host);
                                liveChat.setCreatedTimestamp(timeStamp);
                                liveChat.setRecordType("LC");

                                lCdb.insertLiveChat(liveChat);
                            }
                        }
                    }
                }
            }
        });
        // A connection failure does nothing here, and no rows are written.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        // Runs on the thread pool, so it can overlap with other tasks. The other two calls use
        // execute(), which runs tasks one after another on AsyncTask's default serial executor.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts rows of any record type for this business, user and tag. The overload below also
     * filters on record_type.
     */
    private boolean isLiveChatExist(String business_jid, String tagName){
        LiveChatDBHelper lCdb = new LiveChatDBHelper(XunApplication.this);

        int result = lCdb.countExistingLiveChat("business_jid = ? AND stream_bare_jid = ? AND tag_name = ?", new String[]{business_jid, getUsername() + "@" + BuildConfig.host, tagName});
        if (result > 0){
            return true;
        }

        return false;
    }

    private boolean isLiveChatExist(String business_jid, String tagName, String recordType){
        LiveChatDBHelper lCdb = new LiveChatDBHelper(XunApplication.this);

        int result = lCdb.countExistingLiveChat("business_jid = ? AND stream_bare_jid = ? AND tag_name = ? AND record_type = ?", new String[]{business_jid, getUsername() + "@" + BuildConfig.host, tagName, recordType});
        if (result > 0){
            return true;
        }

        return false;
    }

    public void apiGetBusinessName(String businessJID) {
        Log.i(tag, "callWebservice for get business name");

        String business_id = "";
        try {
            business_id = URLEncoder.encode(businessJID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String callurl = "/xun/business/profile/get?business_id="+ business_id +"";

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
                Log.d(tag, callurl + " (Data) => " + response.getData());

                String uuid = "";
                String email = "";
                String business_name = "";
                String business_website = "";
                String business_phone_number = "";
                String business_contact_us_url = "";
                String business_address_1 = "";
                String business_address_2 = "";
                String business_city = "";
                String business_state = "";
                String business_postal = "";
                String business_country = "";
                String business_info = "";
                String business_image_path = "";
                boolean business_verified = false;
                int business_status = 0;

                // If "xun_business" is absent, every field keeps its default. A Business with an
                // empty uuid is still inserted or updated below.
                Map<String, Object> mapXunBusuness = (Map<String, Object>) response.getData().get("xun_business");
                if(mapXunBusuness != null) {
                    if (mapXunBusuness.get("uuid") != null) {
                        uuid = mapXunBusuness.get("uuid").toString();
                    }
                    if (mapXunBusuness.get("business_email") != null) {
                        email = mapXunBusuness.get("business_email").toString();
                    }
                    if (mapXunBusuness.get("business_name") != null) {
                        business_name = mapXunBusuness.get("business_name").toString();
                    }
                    if (mapXunBusuness.get("business_phone_number") != null) {
                        business_phone_number = mapXunBusuness.get("business_phone_number").toString();
                    }
                    if (mapXunBusuness.get("contactUsUrl") != null) {
                        business_contact_us_url = mapXunBusuness.get("contactUsUrl").toString();
                    }
                    if (mapXunBusuness.get("business_website") != null) {
                        business_website = mapXunBusuness.get("business_website").toString();
                    }
                    if (mapXunBusuness.get("business_address1") != null) {
                        business_address_1 = mapXunBusuness.get("business_address1").toString();
                    }
                    if (mapXunBusuness.get("business_address2") != null) {
                        business_address_2 = mapXunBusuness.get("business_address2").toString();
                    }
                    if (mapXunBusuness.get("business_city") != null) {
                        business_city = mapXunBusuness.get("business_city").toString();
                    }
                    if (mapXunBusuness.get("business_state") != null) {
                        business_state = mapXunBusuness.get("business_state").toString();
                    }
                    if (mapXunBusuness.get("business_postal") != null) {
                        business_postal = mapXunBusuness.get("business_postal").toString();
                    }
                    if (mapXunBusuness.get("business_country") != null) {
                        business_country = mapXunBusuness.get("business_country").toString();
                    }
                    if (mapXunBusuness.get("business_info") != null) {
                        business_info = mapXunBusuness.get("business_info").toString();
                    }
                    // Expects a data-URI style value such as "data:image/png;base64,<payload>",
                    // and only the part after the first comma is decoded. A value with no comma
                    // makes index 1 throw. The image is written under uuid, which is why uuid is
                    // read first.
                    if (mapXunBusuness.get("business_profile_picture") != null && !mapXunBusuness.get("business_profile_picture").equals("")) {
                        String encodedImage = mapXunBusuness.get("business_profile_picture").toString();
                        byte[] imageByteArray = Base64.decode(encodedImage.split(",")[1], Base64.DEFAULT);
                        business_image_path = String.valueOf(General.writeImageFile(XunApplication.this, uuid, imageByteArray));
                    }
                    if (mapXunBusuness.get("business_profile_picture_url") != null) {
                        String business_image_path_url = mapXunBusuness.get("business_profile_picture_url").toString();
                    }
                    if (mapXunBusuness.get("business_verified") != null) {
                        // The value must be a plain integer string. Integer.parseInt throws on
                        // anything else, for example "1.0".
                        business_verified = returnboolean(Integer.parseInt(mapXunBusuness.get("business_verified").toString()));
                    }
                    if (mapXunBusuness.get("business_status") != null) {
                        business_status = Integer.parseInt(mapXunBusuness.get("business_status").toString());
                    }
                }

                BusinessDBHelper businessDBHelper   = new BusinessDBHelper(XunApplication.this);
                Business business         = new Business();

                business.setUuid(uuid);
                business.setEmail(email);
                business.setName(business_name);
                business.setWebsite(business_website);
                business.setPhoneNumber(business_phone_number);
                business.setContactUsUrl(business_contact_us_url);
                business.setAddress1(business_address_1);
                business.setAddress2(business_address_2);
                business.setCity(business_city);
                business.setState(business_state);
                business.setPostal(business_postal);
                business.setCountry(business_country);
                business.setInfo(business_info);
                business.setImagePath(business_image_path);
                business.setVerified(business_verified);
                business.setStatus(business_status);
                business.setFollowed(false);
                business.setUserBelongID(getUsername());

                // The update branch leaves status, followed and the owning user untouched, so a
                // business the user already follows stays followed after a refresh.
                if(businessDBHelper.countExistingBusiness("business_uuid = ?", new String[]{uuid}) < 1) {
                    businessDBHelper.insertBusiness(business);
                }else{
                    ContentValues businessCv = new ContentValues();
                    businessCv.put("business_uuid", uuid);
                    businessCv.put("business_email", email);
                    businessCv.put("business_name", business_name);
                    businessCv.put("business_website", business_website);
                    businessCv.put("business_phone_number", business_phone_number);
                    businessCv.put("business_contact_us_url", business_contact_us_url);
                    businessCv.put("business_address_1", business_address_1);
                    businessCv.put("business_address_2", business_address_2);
                    businessCv.put("business_city", business_city);
                    businessCv.put("business_state", business_state);
                    businessCv.put("business_postal", business_postal);
                    businessCv.put("business_country", business_country);
                    businessCv.put("business_info", business_info);
                    businessCv.put("business_image_path", business_image_path);
                    if(business_verified){
                        businessCv.put("business_verified", 1);
                    }else{
                        businessCv.put("business_verified", 0);
                    }
                    businessDBHelper.updateExisitingBusiness(businessCv,  "business_uuid = ?", new String[]{uuid});

                    // Values are quoted and escaped so the raw SQL stays valid
                    String escapedName = DatabaseUtils.sqlEscapeString(business_name);
                    String escapedJID = DatabaseUtils.sqlEscapeString(uuid + "@" + BuildConfig.host);
                    DatabaseHelper.freeStyleSelect("UPDATE businessaccount SET business_name =" + escapedName + " WHERE business_jid =" + escapedJID);
                    DatabaseHelper.freeStyleSelect("UPDATE chatroom SET chatroom_name =" + escapedName + " WHERE chatroom_id =" + escapedJID);
                }

                // This runs on both the insert and update paths. The JID here is the method
                // argument plus "@" + BuildConfig.host, not the uuid from the response.
                BusinessAccountDBHelper mydb = new BusinessAccountDBHelper(XunApplication.this);
                ContentValues cv = new ContentValues();
                cv.put("business_name", business_name);
                mydb.updateExistingBusinessAccount(cv, "business_jid=" + DatabaseUtils.sqlEscapeString(businessJID + "@" + BuildConfig.host), null);

                // Each completed response that meets this condition sends another refresh
                // broadcast. localBroadcastManager must already be set when this listener runs.
                if (totalCalledBusinessTagsInfo != 0 && totalBusinessTagsInfoCall != 0) {
                    processingUserBusinessInfos = false;

                    Intent intent = new Intent();
                    intent.setAction("refreshBusinessInfos");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        // Queued on AsyncTask's default serial executor, behind other tasks started with
        // execute().
        curlWebService.execute();
    }

    /**
     * Looks up an employee's vCard. The staff nickname is stored, and a local vCard is created
     * when none exists for that JID.
     */
    public void apiGetStaffNickname(String streamJID, String employeeJID) {
        Log.i(tag, "callWebservice for get employee name");

        String streamID = "";
        String employeeID = "";
        try {
            streamID = URLEncoder.encode(streamJID, "UTF-8");
            employeeID = URLEncoder.encode(employeeJID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String callurl = "/xun/app/business/employee/vcard/get?stream_jid=" + streamID + "&employee_jid=" + employeeID;

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(response -> {
            Log.d(tag, callurl + " (Status) => " + response.getStatus());
            Log.d(tag, callurl + " (Code) => " + response.getCode());
            Log.d(tag, callurl + " (Message) => " + response.getMessage());
            Log.d(tag, callurl + " (Data) => " + response.getData());

            Map<String, Object> mapResponse = response.getData();

            // The JID from the response, not employeeJID, keys both updates. If it is missing,
            // String.valueOf turns it into the text "null".
            String jid = (String) mapResponse.get("jid");
            Map<String, Object> mapVCard = (Map<String, Object>) mapResponse.get("vcard");
            byte[] imageByteArray = null;
            // A missing or unparseable photo, or any other failure in this block, leaves
            // imageByteArray null, and the vCard is then stored without an image.
            try{
                JsonParser parser = new JsonParser();
                JsonObject jsonObj = (JsonObject) parser.parse(mapVCard.get("photo").toString());
                if (jsonObj.get("binval") != null) {
                    imageByteArray = Base64.decode(jsonObj.get("binval").toString(), Base64.DEFAULT);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            String nickname = "";
            if (mapVCard.get("nickname") != null) {
                nickname = mapVCard.get("nickname").toString();
            }

            ContentValues cv = new ContentValues();
            cv.put("staff_nick_name", nickname);

            BusinessStaffDBHelper mydb = new BusinessStaffDBHelper(XunApplication.this);
            // The nickname is updated on every call, even when the vCard below already exists.
            mydb.updateExistingBusinessStaff(cv, "employee_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(jid)), null);

            GetSenderProfileTask senderProfileColumns = new GetSenderProfileTask(XunApplication.this);
            vCardDBHelper vdb = new vCardDBHelper(XunApplication.this);

            vCard vcard = new vCard();
            // An existing vCard for this JID is never updated here, so a changed nickname or photo
            // reaches only the staff table.
            if (vdb.selectvCardTableQuery(senderProfileColumns, "user_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(jid)), null, null, null).size() == 0){
                vcard.setUserID(jid);
                vcard.setvCardNickname(nickname);
                if(imageByteArray != null) {
                    vcard.setvCardImg(String.valueOf(General.writeImageFile(context, jid, imageByteArray)));
                }

                vdb.insertvCard(vcard);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        curlWebService.execute();
    }

    public void getBusinessBlockedList(){
        Log.d(tag, "callWebservice()");
        String _xunUser = "";
        try {
            _xunUser = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl =  "/xun/business/block/list/?mobile="+_xunUser;
        // Assign Task to Async CurlWebService
        CurlWebService task = new CurlWebService(getApplicationContext());
        task.setUrl(callurl);
        task.setRequestMethod(CurlWebService.RequestMethod.GET) ;
        task.setJSONInput("");
        task.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                String user_uuid;
                String business_uuid;
                String business_name;
                String business_email;
                String business_website;
                String business_address_1;
                String business_address_2;
                String business_city;
                String business_state;
                String business_postal;
                String business_country;
                String business_info;
                Boolean business_verified;
                int business_status;
                String business_size;
                Date business_created_date;
                byte[] business_image;
                Boolean isFollowed;
                Boolean isPin;
                Long pinTimestamp;


                Map<String, Object> resMap = curlResponse.getData();
                ArrayList<Object> preResult;
                DatabaseHelper.getInstance();
                preResult = (ArrayList<Object>) resMap.get("result");
                Log.d(tag,"xunBusinessBlock = "+preResult);

                for (int i = 0; i < preResult.size(); i++){
                    try{
                        JSONObject jsonobj = (JSONObject) preResult.get(i);
                        Business business = new Business();
                        user_uuid = "";
                        business_uuid = "";
                        business_name = "";
                        business_image = null;
                        business_email = "";
                        business_website = "";
                        business_address_1 = "";
                        business_address_2 = "";
                        business_city = "";
                        business_state = "";
                        business_postal = "";
                        business_country = "";
                        business_info = "";
                        business_verified = false;
                        business_status = 0;
                        business_size = "";
                        business_created_date = new Date();
                        isFollowed = false;
                        isPin=false;
                        pinTimestamp=0l;


                        if (jsonobj.has("uuid")){
                            user_uuid = jsonobj.getString("uuid");
                        }
                        if(jsonobj.has("business_uuid")) {
                            business_uuid = jsonobj.getString("business_uuid");
                        }
                        ArrayList<ArrayList<Object>> checkBusiness = DatabaseHelper.freeStyleSelect("SELECT id, business_name, business_image_path, business_email, business_website, business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, business_company_size, business_created_date, business_followed, business_pin, business_pin_timestamp FROM business WHERE business_user_belong_id = '"+String.valueOf(getUsername()).replace("'", "''")+"' AND business_uuid = '"+business_uuid.replace("'", "''")+"'");
                        if (! checkBusiness.isEmpty()){
                            business.setRowID(Long.valueOf(checkBusiness.get(0).get(0).toString()));
                            business_name = checkBusiness.get(0).get(1).toString();
                            if (checkBusiness.get(0).get(2) != null && ! checkBusiness.get(0).get(2).toString().equals(""))
                                business_image = General.readImageFile(checkBusiness.get(0).get(2).toString());
                            business_email = checkBusiness.get(0).get(3).toString();
                            business_website = checkBusiness.get(0).get(4).toString();
                            business_address_1 = checkBusiness.get(0).get(5).toString();
                            business_address_2 = checkBusiness.get(0).get(6).toString();
                            business_city = checkBusiness.get(0).get(7).toString();
                            business_state = checkBusiness.get(0).get(8).toString();
                            business_postal = checkBusiness.get(0).get(9).toString();
                            business_country = checkBusiness.get(0).get(10).toString();
                            business_info = checkBusiness.get(0).get(11).toString();
                            business_verified = checkBusiness.get(0).get(12).toString().equals("1");
                            business_status = Integer.valueOf(checkBusiness.get(0).get(13).toString());
                            business_size = checkBusiness.get(0).get(14).toString();
                            business_created_date = new Date();
                            if (! checkBusiness.get(0).get(15).toString().equals("0"))
                                business_created_date.setTime(Long.valueOf(checkBusiness.get(0).get(15).toString()));
                            isFollowed = checkBusiness.get(0).get(16).toString().equals("1");
                            isPin = checkBusiness.get(0).get(17).toString().equals("1");
                            pinTimestamp = Long.valueOf(checkBusiness.get(0).get(18).toString());
                        }
                        if (jsonobj.has("uuid"))
                            business.setUserUuid(jsonobj.getString("uuid"));
                        else
                            business.setUserUuid(user_uuid);
                        if (jsonobj.has("business_uuid"))
                            business.setUuid(jsonobj.getString("business_uuid"));
                        else
                            business.setUuid(business_uuid);
                        business.setUserBelongID(getUsername());
                        if (jsonobj.has("business_name"))
                            business.setName(jsonobj.getString("business_name"));
                        else
                            business.setName(business_name);
                        business.setImage(business_image);
                        if (jsonobj.has("business_email_address"))
                            business.setEmail(jsonobj.getString("business_email_address"));
                        else
                            business.setEmail(business_email);
                        if (jsonobj.has("business_website"))
                            business.setWebsite(jsonobj.getString("business_website"));
                        else
                            business.setWebsite(business_website);
                        if (jsonobj.has("business_address1"))
                            business.setAddress1(jsonobj.getString("business_address1"));
                        else
                            business.setAddress1(business_address_1);
                        if (jsonobj.has("business_address2"))
                            business.setAddress2(jsonobj.getString("business_address2"));
                        else
                            business.setAddress2(business_address_2);
                        if (jsonobj.has("business_city"))
                            business.setCity(jsonobj.getString("business_city"));
                        else
                            business.setCity(business_city);
                        if (jsonobj.has("business_state"))
                            business.setState(jsonobj.getString("business_state"));
                        else
                            business.setState(business_state);
                        if (jsonobj.has("business_postal"))
                            business.setPostal(jsonobj.getString("business_postal"));
                        else
                            business.setPostal(business_postal);
                        if (jsonobj.has("business_country"))
                            business.setCountry(jsonobj.getString("business_country"));
                        else
                            business.setCountry(business_country);
                        if (jsonobj.has("business_info"))
                            business.setInfo(jsonobj.getString("business_info"));
                        else
                            business.setInfo(business_info);
                        if (jsonobj.has("business_verified")){
                            if (jsonobj.getInt("business_verified") == 1)
                                business.setVerified(true);
                            else
                                business.setVerified(false);
                        }
                        else
                            business.setVerified(business_verified);
                        if (jsonobj.has("business_status"))
                            business.setStatus(jsonobj.getInt("business_status"));
                        else
                            business.setStatus(business_status);
                        if (jsonobj.has("business_company_size"))
                            business.setCompanySize(jsonobj.getString("business_company_size"));
                        else
                            business.setCompanySize(business_size);
                        if (jsonobj.has("business_created_date")){
                            String created_date = jsonobj.getString("business_created_date");
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            f.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                business.setCreatedDate(f.parse(created_date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                            business.setCreatedDate(business_created_date);
                        business.setFollowed(isFollowed);
                        business.setBlock(true);
                        business.setPinned(isPin);
                        business.setPinnedTimestamp(pinTimestamp);
                        DatabaseHelper.addBusiness(business);

                        String db_business_uuid = business.getUuid().split("\\@")[0];
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '" + String.valueOf(General.writeImageFile(getBaseContext(), db_business_uuid, business.getImage())).replace("'", "''") + "'" + "WHERE chatroom_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND chatroom_business_uuid = '" + db_business_uuid.replace("'", "''") + "'");
                        DatabaseHelper.freeStyleQuery("UPDATE business SET business_image_path = '" + String.valueOf(General.writeImageFile(getBaseContext(), db_business_uuid, business.getImage())).replace("'", "''") + "' WHERE business_user_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND business_uuid = '" + db_business_uuid.replace("'", "''") + "'");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (currentActivity instanceof MainActivity)
                    ((MainActivity) currentActivity).afterUpdateBusiness();
            }

        });
        task.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

            }
        });
        task.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void registerUserCryptoWallet(){
        Log.i(tag,"call CryptoCurlWebService For registerUserCryptoWallet");

        // generate UUID for wallet password
        final String walletPassword = UUID.randomUUID().toString();

        final SecondCurlWebService task = new SecondCurlWebService(this,context);
        // generate post data
        task.setCommand("registerNewUser");
        task.setUrl("https://crypto.wallet.example/bcForwarder.php");
        Map<String,Object> dataMap = new HashMap<String, Object>();
        dataMap.put("walletPassword", walletPassword);
        task.setInputMap(dataMap);
        Log.i(tag,"registerNewUser input keys = "+dataMap.keySet());
        // Handle Complete Event
        task.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(final SecondCurlResponse curlResponse) {
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Status) => " + curlResponse.getStatus());
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Code) => " + curlResponse.getCode());
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Message) => " + curlResponse.getMessage());
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Data) => " + curlResponse.getData());
                // decrypt the wallet to get private key and address, and
                // store them
                new AsyncTask<Void, Void, Boolean>(){
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        String cryptoPrivateAddress="";
                        String cryptoPrivateKey="";
                        try{
                            JSONObject curlData = new JSONObject(curlResponse.getData());
                            JSONObject keystore = new JSONObject(curlData.getString("keystore"));

                            cryptoPrivateAddress = keystore.getString("address");

                            JSONObject cryptoData = new JSONObject(keystore.getString("crypto"));
                            byte[] ciphertext = Utils.hexStringToByteArray(cryptoData.getString("ciphertext"));
                            byte[] mac = Utils.hexStringToByteArray(cryptoData.getString("mac"));
                            byte[] iv = Utils.hexStringToByteArray(new JSONObject(cryptoData.getString("cipherparams")).getString("iv"));

                            JSONObject kdfParams = new JSONObject(cryptoData.getString("kdfparams"));
                            int dklen = kdfParams.getInt("dklen");
                            int n = kdfParams.getInt("n");
                            int p = kdfParams.getInt("p");
                            int r = kdfParams.getInt("r");
                            byte[] salt = Utils.hexStringToByteArray(kdfParams.getString("salt"));

                            // derive Key
                            byte[] derivedKey =
                                    SCrypt.scrypt(walletPassword.getBytes(Charset.forName("UTF-8")), salt, n, r, p, dklen);

                            //validate Derived Key
                            byte[] derivedMac = Utils.generateMac(derivedKey, ciphertext);
                            if (!Arrays.equals(derivedMac, mac)) {
                                throw new CipherException("Invalid password provided");
                            }

                            byte[] encryptKey = Arrays.copyOfRange(derivedKey, 0, 16);
                            byte[] privateKey = Utils.performCipherOperation(Cipher.DECRYPT_MODE, iv, encryptKey, ciphertext);
                            cryptoPrivateKey = Utils.toHexString(privateKey, 0, privateKey.length, false);
                        }
                        catch (Exception exc){
                            exc.printStackTrace();
                            return false;
                        }

                        if (cryptoPrivateAddress != null && !cryptoPrivateAddress.isEmpty()){
                            setCryptoPrivateAddress(cryptoPrivateAddress);
                        }
                        else{
                            return false;
                        }

                        if (cryptoPrivateKey != null && !cryptoPrivateKey.isEmpty()){
                            setCryptoPrivateKey(cryptoPrivateKey);
                        }
                        else{
                            return false;
                        }

                        return true;
                    }
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // craft intent after the save operation is done
                        if (result) {
                            Intent intent = new Intent();
                            intent.setAction("createWalletSuccess");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            @Override
            public void onTaskError(SecondCurlResponse curlResponse){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("creatingWalletRequest");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }, 3000);
            }
            @Override
            public void onConnectionError(SecondCurlResponse curlResponse){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("creatingWalletRequest");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }, 3000);
            }
        });
        // execute task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateOwnPrivateAddressToXunBackend(){
        SharedPreferences pref;
        String cryptoPrivateAddressFromSharedPref;
        String cryptoPrivateKeyFromSharedPref;

        pref = this.getSharedPreferences("xunPreferences", MODE_PRIVATE);
        cryptoPrivateAddressFromSharedPref = pref.getString("cryptoPrivateAddress", "");
        cryptoPrivateKeyFromSharedPref = pref.getString("cryptoPrivateKey", "");

        Log.d(tag,"updateOwnPrivateAddressToXunBackend: cryptoPrivateAddressFromSharedPref->"+cryptoPrivateAddressFromSharedPref);
        Log.d(tag,"updateOwnPrivateAddressToXunBackend: cryptoPrivateKeyFromSharedPref->"+((cryptoPrivateKeyFromSharedPref == null || cryptoPrivateKeyFromSharedPref.isEmpty()) ? "empty" : "set"));
        // Only attempt to update user's private address to xun backend when we have both address and private key
        if (cryptoPrivateAddressFromSharedPref != null && !cryptoPrivateAddressFromSharedPref.isEmpty() &&
                cryptoPrivateKeyFromSharedPref != null && !cryptoPrivateKeyFromSharedPref.isEmpty()){
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("stream_jid", pref.getString("username", "")+"@" + BuildConfig.host);
            if(!getBusinessID().isEmpty()) {
                jsonObj.addProperty("business_id", businessID.split("@")[0]);
            }
            jsonObj.addProperty("crypto_address", cryptoPrivateAddressFromSharedPref);

            Gson gson = new Gson();

            // Assign task to Async CurlWebservice
            CurlWebService task = new CurlWebService(getApplicationContext());
            task.setUrl("/xun/app/crypto/address/set");
            task.setRequestMethod(CurlWebService.RequestMethod.POST);
            task.setJSONInput(gson.toJson(jsonObj));
            task.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
                @Override
                public void onTaskCompleted(CurlResponse curlResponse) {
                    Log.d(tag,"/xun/app/crypto/address/set (Status) => " + curlResponse.getStatus());
                    Log.d(tag,"/xun/app/crypto/address/set (Code) => " + curlResponse.getCode());
                    Log.d(tag,"/xun/app/crypto/address/set (Message) => " + curlResponse.getMessage());
                    Log.d(tag,"/xun/app/crypto/address/set (Data) => " + curlResponse.getData());
                    getWalletInfo("setaddress");
                }
            });
            task.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
                @Override
                public void onConnectionError(CurlResponse curlResponse) {
                    Log.i(tag,"Connection Error");
                }
            });
            task.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
                @Override
                public void onTaskError(CurlResponse curlResponse) {
                    Log.d(tag,"/xun/app/crypto/address/set (Status) => " + curlResponse.getStatus());
                    Log.d(tag,"/xun/app/crypto/address/set (Code) => " + curlResponse.getCode());
                    Log.d(tag,"/xun/app/crypto/address/set (Message) => " + curlResponse.getMessage());
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void backupCryptoAddressAndKeyToJsonFile(){
        if (!getCryptoPrivateAddress().isEmpty() && !getCryptoPrivateKey().isEmpty()){
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("privateAddress", getCryptoPrivateAddress());

            if(!Utils.containsHexPrefix(getCryptoPrivateKey())) {

                jsonObj.addProperty("privateKey", getCryptoPrivateKey());
            }else{

                jsonObj.addProperty("privateKey", getCryptoPrivateKey());
            }

            Gson gson = new Gson();
            String finalString = gson.toJson(jsonObj);
            if (!finalString.isEmpty()){

                try {
                    ContextWrapper cw = new ContextWrapper(context);
                    File directory = cw.getDir("crypto_json", Context.MODE_PRIVATE);
                    File file = new File(directory, "wallet." + getCryptoPrivateAddress().concat(".json"));
                    FileWriter fw = new FileWriter(file);
                    fw.append(finalString);
                    fw.flush();
                    fw.close();

                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getBusinessID() {
        return businessID;
    }

    public void setBusinessID(String businessID) {
        Log.i(tag,"Application Set Business ID = "+businessID);
        this.businessID = businessID;
    }

    public String getBusinessRole() {
        return businessRole;
    }

    public void setBusinessRole(String businessRole) {
        this.businessRole = businessRole;
    }

	public byte[] getEmployeeImage() {
		return employeeImage;
	}
	
	public void setEmployeeImage(byte[] employeeImage) {
		this.employeeImage = employeeImage;
	}
	
	public String getBusinessName() {
		return businessName;
	}
	
	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}
	
	public String getStaffID() {
		return staffID;
	}
	
	public void setStaffID(String staffID) {
		this.staffID = staffID;
	}
	
	public String getEmployeeNickname() {
		return employeeNickname;
	}
	
	public void setEmployeeNickname(String employeeNickname) {
		this.employeeNickname = employeeNickname;
	}
	
	public String getEmployeeID() {
		return employeeID;
	}
	
	public void setEmployeeID(String employeeID) {
		this.employeeID = employeeID;
	}
	
	/**
	 * Syncs the chatroompreference table from the server. "Navigation2Activity" fetches only when
	 * the local table has no rows. "Verification" always clears the table and refetches. Any other
	 * screen value does nothing, and screen must not be null.
	 */
	public void getUserChatroomPreference(String screen) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
		
		if (screen.equals("Navigation2Activity")) {
			if (databaseHelper.freeStyleSelect("SELECT id FROM chatroompreference").isEmpty()) {
				Log.d(this.tag, "getUserChatroomPreference()");

				String urlParameters = "";

				try {
					// The mobile number may start with "+", which URLEncoder turns into "%2B" so
					// the server doesn't read it as a space. If encoding fails, the request goes
					// out with an empty mobile parameter.
					urlParameters = URLEncoder.encode(getUsername(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				final String callurl = "/xun/user/setting/notification/chatroom/get/all/?mobile=" + urlParameters;

				CurlWebService curlWebService = new CurlWebService(getApplicationContext());
				curlWebService.setUrl(callurl);
				curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
				curlWebService.setJSONInput("");
				curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
					@Override
					public void onTaskCompleted(CurlResponse response) {
						Log.d(tag, callurl + " (Status) => " + response.getStatus());
						Log.d(tag, callurl + " (Code) => " + response.getCode());
						Log.d(tag, callurl + " (Message) => " + response.getMessage());
						Log.d(tag, callurl + " (Data) => " + response.getData());

						Map<String, Object> data = response.getData();
						ArrayList<JSONObject> results;

						DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

						results = (ArrayList<JSONObject>) data.get("result");

						// The table is cleared again at the moment results arrive, so rows added
						// since the request started are dropped. Afterwards the table holds
						// exactly the records that parsed.
						databaseHelper.truncateTable("chatroompreference");

						for (int i = 0; i < results.size(); i++) {
							// Each record has its own try, so one malformed entry is skipped while
							// the rest are still inserted.
							try {
								JSONObject object = results.get(i);

								ChatroomPreference chatroomPreference = new ChatroomPreference();

								// This local tag shadows the class log tag for the rest of the
								// loop body. The Log.i calls below use it, and it stays "" until a
								// non-empty "tag" field is read.
								String tag = "";
								Date chatroomModifiedDate = new Date();
								long muteValidity = 0;
								int showNotification = 0;
								String ringtone = "";

								if (object.has("chat_room_id")) {
									String strChatroomId = object.getString("chat_room_id");
									Log.i("", "xunChatroomPreference chat_room_id " + i + " = " + strChatroomId);

									// the id may carry a tag after "#$" and a domain after "@"
									String[] firstSplit = strChatroomId.split("#\\$");
									String[] secondSplit = firstSplit[0].split("@");
									Log.i("", "xunChatroomPreference secondSplit chat_room_id " + i + " = " + secondSplit[0]);

									chatroomPreference.setChat_room_id(secondSplit[0]);

									// When the id has no "#$", firstSplit has one element and
									// firstSplit[1] throws. That exception is caught here, so the
									// tag is simply left unset.
									try {
										Log.i("", "xunChatroomPreference tag in chat_room_id " + i + " = " + firstSplit[1]);
										chatroomPreference.setTag(firstSplit[1]);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// This runs after the id parsing, so a non-empty "tag" field
								// overrides any tag taken from the id. An empty "tag" keeps the
								// id's tag.
								if (object.has("tag")) {
									if (!object.getString("tag").equals("")) {
										tag = object.getString("tag");
										Log.i(tag, "xunChatroomPreference tag " + i + " = " + tag);

										chatroomPreference.setTag(tag);
									}
								}

								if (object.has("ringtone")) {
									ringtone = object.getString("ringtone");
									Log.i(tag, "xunChatroomPreference ringtone " + i + " = " + ringtone);

									chatroomPreference.setRingtone(ringtone);
								}

								if (object.has("mute_validity")) {
									String muteDate = object.getString("mute_validity");
									Log.i(tag, "xunChatroomPreference muteDate " + i + " = " + muteDate);

									// 'Z' is quoted, so it is matched as a literal character and
									// not read as an offset. The time is therefore parsed in the
									// device's default time zone.
									SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

									// On a parse failure, mute_validity is not set on the
									// preference object, and the record is still inserted.
									try {
										muteValidity = dateformat.parse(muteDate).getTime();
										Log.i(tag, "xunChatroomPreference muteDate in long " + i + " = " + muteValidity);

										chatroomPreference.setMute_validity(muteValidity);
									} catch (ParseException exception) {
										exception.printStackTrace();
									}
								}

								if (object.has("show_notification")) {
									// Any non-zero value is stored as 1, for example 2 becomes 1,
									// so the column holds only 0 or 1.
									showNotification = object.getInt("show_notification") == 0 ? 0 : 1;
									Log.i(tag, "xunChatroomPreference show notification " + i + " = " + showNotification);

									chatroomPreference.setShow_notification(showNotification);
								}

								if (object.has("modified_date")) {
									String chatroomModifiedDateString = object.getString("modified_date");
									Log.i(tag, "xunChatroomPreference chatroomModifiedDate " + i + " = " + chatroomModifiedDateString);

									SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

									try {
										chatroomModifiedDate = dateformat.parse(chatroomModifiedDateString);

										chatroomPreference.setModified_date(chatroomModifiedDate.getTime());
									} catch (ParseException exception) {
										exception.printStackTrace();
									}
								}

								databaseHelper.addChatroomPreference(chatroomPreference);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
					@Override
					public void onConnectionError(CurlResponse response) {
						// Handle the data from connection error here, if necessary
					}
				});
				curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
					@Override
					public void onTaskError(CurlResponse response) {
						Log.d(tag, callurl + " (Status) => " + response.getStatus());
						Log.d(tag, callurl + " (Code) => " + response.getCode());
						Log.d(tag, callurl + " (Message) => " + response.getMessage());
					}
				});
				curlWebService.executeOnExecutor(CurlWebService.THREAD_POOL_EXECUTOR);
			}
		} else if (screen.equals("Verification")) {
			Log.d(this.tag, "getUserChatroomPreference()");

			// Clearing before the request means the table stays empty if the request fails or
			// never completes.
			databaseHelper.truncateTable("chatroompreference");

			String urlParameters = "";

			try {
				urlParameters = URLEncoder.encode(getUsername(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			final String callurl = "/xun/user/setting/notification/chatroom/get/all/?mobile=" + urlParameters;

			CurlWebService curlWebService = new CurlWebService(getApplicationContext());
			curlWebService.setUrl(callurl);
			curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
			curlWebService.setJSONInput("");
			curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
				@Override
				public void onTaskCompleted(CurlResponse response) {
					Log.d(tag, callurl + " (Status) => " + response.getStatus());
					Log.d(tag, callurl + " (Code) => " + response.getCode());
					Log.d(tag, callurl + " (Message) => " + response.getMessage());
					Log.d(tag, callurl + " (Data) => " + response.getData());

					Map<String, Object> data = response.getData();
					ArrayList<JSONObject> results;

					DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

					results = (ArrayList<JSONObject>) data.get("result");

					databaseHelper.truncateTable("chatroompreference");

					for (int i = 0; i < results.size(); i++) {
						try {
							JSONObject object = results.get(i);

							ChatroomPreference chatroomPreference = new ChatroomPreference();

							String tag = "";
							Date chatroomModifiedDate = new Date();
							long muteValidity = 0;
							int showNotification = 0;
							String ringtone = "";

							if (object.has("chat_room_id")) {
								String strChatroomId = object.getString("chat_room_id");
								Log.i("", "xunChatroomPreference chat_room_id " + i + " = " + strChatroomId);

								// the id may carry a tag after "#$" and a domain after "@"
								String[] firstSplit = strChatroomId.split("#\\$");
								String[] secondSplit = firstSplit[0].split("@");
								Log.i("", "xunChatroomPreference secondSplit chat_room_id " + i + " = " + secondSplit[0]);

								chatroomPreference.setChat_room_id(secondSplit[0]);

								try {
									Log.i("", "xunChatroomPreference tag in chat_room_id " + i + " = " + firstSplit[1]);
									chatroomPreference.setTag(firstSplit[1]);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (object.has("tag")) {
								if (!object.getString("tag").equals("")) {
									tag = object.getString("tag");
									Log.i(tag, "xunChatroomPreference tag " + i + " = " + tag);

									chatroomPreference.setTag(tag);
								}
							}

							if (object.has("ringtone")) {
								ringtone = object.getString("ringtone");
								Log.i(tag, "xunChatroomPreference ringtone " + i + " = " + ringtone);

								chatroomPreference.setRingtone(ringtone);
							}

							if (object.has("mute_validity")) {
								String muteDate = object.getString("mute_validity");
								Log.i(tag, "xunChatroomPreference muteDate " + i + " = " + muteDate);

								SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

								try {
									muteValidity = dateformat.parse(muteDate).getTime();
									Log.i(tag, "xunChatroomPreference muteDate in long " + i + " = " + muteValidity);

									chatroomPreference.setMute_validity(muteValidity);
								} catch (ParseException exception) {
									exception.printStackTrace();
								}
							}

							if (object.has("show_notification")) {
								showNotification = object.getInt("show_notification") == 0 ? 0 : 1;
								Log.i(tag, "xunChatroomPreference show notification " + i + " = " + showNotification);

								chatroomPreference.setShow_notification(showNotification);
							}

							if (object.has("modified_date")) {
								String chatroomModifiedDateString = object.getString("modified_date");
								Log.i(tag, "xunChatroomPreference chatroomModifiedDate " + i + " = " + chatroomModifiedDateString);

								SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

								try {
									chatroomModifiedDate = dateformat.parse(chatroomModifiedDateString);

									chatroomPreference.setModified_date(chatroomModifiedDate.getTime());
								} catch (ParseException exception) {
									exception.printStackTrace();
								}
							}

							databaseHelper.addChatroomPreference(chatroomPreference);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
				@Override
				public void onConnectionError(CurlResponse response) {
					// Handle the data from connection error here, if necessary
				}
			});
			curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
				@Override
				public void onTaskError(CurlResponse response) {
					Log.d(tag, callurl + " (Status) => " + response.getStatus());
					Log.d(tag, callurl + " (Code) => " + response.getCode());
					Log.d(tag, callurl + " (Message) => " + response.getMessage());
				}
			});
			curlWebService.executeOnExecutor(CurlWebService.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * activityWeakReference starts null, so it must be assigned before this is called. The result
	 * is null once the referenced activity has been collected.
	 */
	public Activity getCurrentActivityWeakReference() {
		return activityWeakReference.get();
	}

	public Activity getCurrentActivity() {
		return this.currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	public boolean isOnUpgrade() {
		return isOnUpgrade;
	}
	
	public void setIsOnUpgrade(boolean isOnUpgrade) {
		this.isOnUpgrade = isOnUpgrade;
	}
	
	/**
	 * The log line reaches the screen only when the current activity is a MainActivity. The epoch
	 * milliseconds are divided by 1000 before formatting, so DateTimeFormatting receives seconds
	 * here.
	 */
	public void addLog(String message) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

		long timeNow = System.currentTimeMillis();

		Date past = new Date(timeNow);

		Calendar cal = Calendar.getInstance();
		cal.setTime(past);

		long formatedTimeNow = Long.valueOf(DateTimeFormatting.getDateTime("yyyyMMdd", cal.getTimeInMillis()/1000));

		if (currentActivity instanceof MainActivity) {
			message = "[" + DateTimeFormatting.getDateTime("dd MMM yyyy, h:mm:ss a", timeNow / 1000) + "] " + message;

			((MainActivity) currentActivity).updateLog(message);
		}
	}
	
	public String getLog() {
		return DatabaseHelper.getInstance().getLog();
	}
	
	/**
	 * Full restore of the user session from preferences. Missing keys fall back to the defaults
	 * given in each call. Notifications, crash reports and deBugMode default to on, and the
	 * registration and first-load flags default to off.
	 */
	public void loadUserDataFromLocal() {
        Log.i(this.tag, "loadUserDataFromLocal");
		
		SharedPreferences prefs = this.getSharedPreferences("xunPreferences", MODE_PRIVATE);

		setAccountID(prefs.getString("accountID", ""));
		setUsername(prefs.getString("username", ""));
		setPassword(prefs.getString("password", ""));
		
		// Credentials are also pushed into MyXMPP so the chat connection uses the same account.
		MyXMPP.setLoginUser(prefs.getString("username", ""));
		MyXMPP.setPasswordUser(prefs.getString("password", ""));
		
        Log.d(this.tag, "Local Password loaded");
		
		setFcmAccessToken(prefs.getString("fcmAccessToken", ""));

		setCountryCode(prefs.getString("countryCode", ""));
		setCountryPhoneCode(prefs.getString("countryPhoneCode", ""));
		setMobileNumber(prefs.getString("mobileNumber", ""));
		setDisplayName(prefs.getString("displayName", ""));
		
		// The picture is stored as a Base64 string. An empty value means there is no picture, and
		// the picture is set to null rather than to decoding of "".
		if (!prefs.getString("displayPicture", "").equals("")) {
			setDisplayPicture(Base64.decode(prefs.getString("displayPicture", ""), Base64.DEFAULT));
		} else {
			setDisplayPicture(null);
		}
		
		// An empty stored value falls back to the value held in accountPrivacyStatus, which is
		// initially "Everyone".
		if (!prefs.getString("accountPrivacyStatus", "").equals("")) {
			setAccountPrivacyStatus(prefs.getString("accountPrivacyStatus", ""));
		} else {
			setAccountPrivacyStatus(this.accountPrivacyStatus);
		}
		
		setIsRegistered(prefs.getBoolean("isRegistered", false));
		setIsProfileSet(prefs.getBoolean("isSetNamePic", false));
		
		setFirstTimeLoadContact(prefs.getBoolean("isFirstTimeLoadContact", false));
		
		setDefaultColor(prefs.getString("defaultColor", ""));
		
		setNotificationOnOff(prefs.getBoolean("notificationOnOff", true));
		setNotificationSound(prefs.getString("notificationSound", ""));
        setMuteAllNotification(prefs.getBoolean("muteAllNotification", false));
		
		setGroupNotificationOnOff(prefs.getBoolean("groupNotificationOnOff", true));
		setGroupNotificationSound(prefs.getString("groupNotificationSound", ""));
		
		setSendCrashReportOnOff(prefs.getBoolean("sendCrashReportOnOff", true));
		
		setContactList(prefs.getString("contactList", ""), prefs.getString("registeredXunList", ""));
		setLastTypedMessageList(prefs.getString("lastTypedMessage", ""));
		setUserBlockList(prefs.getString("userBlockList", ""));
		setBusinessBlockList(prefs.getString("businessBlockList", ""));
		
		setIsFirstTimeLoadGroupPhoto(prefs.getBoolean("isFirstTimeLoadGroupPhoto", false));
		
		setFirstTimeLoadPrivateChatroomImage(prefs.getBoolean("isFirstTimeLoadPrivateChatroomImage", false));
		
		setPublicKey(prefs.getString("publicKey", ""));
		setPrivateKey(prefs.getString("privateKey", ""));
		
		setCurrentMessageChannelId(prefs.getString("messageChannelId", ""));
		
		setLastLogSentDate(prefs.getString("lastLogSentDate", ""));
		
		setDeBugMode(prefs.getBoolean("deBugMode", true));
		
		setCryptoPrivateAddress(prefs.getString("cryptoPrivateAddress", ""));
		setCryptoPrivateKey(prefs.getString("cryptoPrivateKey", ""));
	}
	
	/**
	 * Lighter restore than loadUserDataFromLocal. It skips the profile, contact, block-list and
	 * notification settings, and it also rotates the log table.
	 */
	public void loadDataFromSharedPrefference() {
        Log.i(this.tag, "loadDataFromSharedPrefference");
		
		SharedPreferences prefs = this.getSharedPreferences("xunPreferences", MODE_PRIVATE);

		setUsername(prefs.getString("username", ""));
		setPassword(prefs.getString("password", ""));
		
		MyXMPP.setLoginUser(prefs.getString("username", ""));
		MyXMPP.setPasswordUser(prefs.getString("password", ""));
		
        Log.d(this.tag, "Local Password loaded");
		
		setFcmAccessToken(prefs.getString("fcmAccessToken", ""));
		
		setCountryCode(prefs.getString("countryCode", ""));
		setCountryPhoneCode(prefs.getString("countryPhoneCode", ""));
		setMobileNumber(prefs.getString("mobileNumber", ""));
		
		setIsRegistered(prefs.getBoolean("isRegistered", false));
		
		if (!prefs.getString("accountPrivacyStatus", "").equals("")) {
			setAccountPrivacyStatus(prefs.getString("accountPrivacyStatus", ""));
		} else {
			setAccountPrivacyStatus(this.accountPrivacyStatus);
		}

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

		long timeNow = System.currentTimeMillis();

		Date past = new Date(timeNow);

		Calendar cal = Calendar.getInstance();
		cal.setTime(past);

		// Dates are formatted as yyyyMMdd and read as a long, so a later day always compares
		// greater.
		long formatedTimeNow = Long.valueOf(DateTimeFormatting.getDateTime("yyyyMMdd", cal.getTimeInMillis()));

		Calendar myCal = Calendar.getInstance();
		myCal.setTime(past);
		// Calendar.add rolls across month and year boundaries, so the first of a month yields the
		// last day of the previous month.
		myCal.add(Calendar.DAY_OF_MONTH, -1);

		long dayBeforeTimeNow = Long.valueOf(DateTimeFormatting.getDateTime("yyyyMMdd", myCal.getTimeInMillis()));

		databaseHelper.createAndDeleteLogTable(formatedTimeNow, dayBeforeTimeNow);
		
		setFirstTimeLoadPrivateChatroomImage(prefs.getBoolean("isFirstTimeLoadPrivateChatroomImage", false));
		
		setPublicKey(prefs.getString("publicKey", ""));
		setPrivateKey(prefs.getString("privateKey", ""));
		
		setCurrentMessageChannelId(prefs.getString("messageChannelId", ""));
		
		setLastLogSentDate(prefs.getString("lastLogSentDate", ""));
		
		setDeBugMode(prefs.getBoolean("deBugMode", true));
		
		setCryptoPrivateAddress(prefs.getString("cryptoPrivateAddress", ""));
		setCryptoPrivateKey(prefs.getString("cryptoPrivateKey", ""));
	}
	
	/**
	 * The title is changed only while MainActivity shows the "Chatroom List" fragment. The update
	 * is posted to the UI thread because callers may run on a background thread.
	 */
	public void setActionBarConnectivityStatus(String text) {
		if (currentActivity instanceof MainActivity) {
			if (this.currentViewFragment.equals(FRAGMENT_CHATROOM_LIST)) {
				final String title = text;

				this.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MainActivity) currentActivity).getSupportActionBar().setTitle(title);
					}
				});
			}
		}
	}
	
	/**
	 * Returns true if any task visible to getRunningTasks has a base activity belonging to this
	 * package.
	 */
	public boolean isRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
				return true;
		}

		return false;
	}

	public boolean isProcessingJoinedGroups() {
		return processingJoinedGroups;
	}

	public void getUserJoinedGroups() {
		processingJoinedGroups = true;

		String urlParameters = "";

		try {
			urlParameters = URLEncoder.encode(getUsername(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final String callurl = "/xun/group_chat/user/list?mobile=" + urlParameters;

		CurlWebService curlWebService = new CurlWebService(getApplicationContext());
		curlWebService.setUrl(callurl);
		curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
		curlWebService.setJSONInput("");
		curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
			@Override
			public void onTaskCompleted(CurlResponse response) {
				Map<String, Object> data = response.getData();

				ArrayList<String> groupJids = (ArrayList<String>) data.get("groups");

				DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
				// Both group tables are cleared before the list is stored, so the local group data
				// reflects only the server's current list.
				databaseHelper.truncateTable("groupmember");
				databaseHelper.truncateTable("groupinfo");

				// The list and the detail counter are reset, so only the server's current list is fetched.
				groupJidList.clear();
				totalCalledGroupDetails = 0;
				groupJidList.addAll(groupJids);

				if (groupJidList.size() > 0)
					insertLatestGroupsInfoIntoDatabase();
				else
					processingJoinedGroups = false; // joined groups process has finished
			}
		});
		curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
			@Override
			public void onTaskError(CurlResponse response) {
				processingJoinedGroups = false; // joined groups process has finished
			}
		});
		curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
			@Override
			public void onConnectionError(CurlResponse response) {
				processingJoinedGroups = false; // joined groups process has finished
			}
		});
		curlWebService.executeOnExecutor(CurlWebService.THREAD_POOL_EXECUTOR);
	}

    private synchronized boolean countGroupDetailsCall() {
        totalCalledGroupDetails++;
        return totalCalledGroupDetails == groupJidList.size();
    }

    /**
     * Sends one GET per jid in groupJidList and handles each response on the thread pool. It
     * writes groupinfo, chatroom, members, admins and the group public key. With an empty list no
     * request is sent and processingJoinedGroups keeps its current value.
     */
    public void insertLatestGroupsInfoIntoDatabase() {
        String username = "";
        try {
            // If encoding fails, username stays "" and the requests are still sent with an empty
            // mobile parameter.
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < groupJidList.size(); i++) {
            CurlWebService detailsRequest = new CurlWebService(getApplicationContext());
            detailsRequest.setUrl("/xun/group_chat/details?mobile=" + username + "&group_jid=" + groupJidList.get(i));
            detailsRequest.setRequestMethod(CurlWebService.RequestMethod.GET);
            detailsRequest.setJSONInput("");
            detailsRequest.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
                @Override
                public void onTaskCompleted(CurlResponse curlResponse) {
                    final Map data = curlResponse.getData();

                    // The database writes and vCard loads run on the thread pool rather than on
                    // the thread that delivers the response.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            String groupJid = "";
                            if (data.get("group_jid") != null) {
                                groupJid = data.get("group_jid").toString();
                            }

                            String groupName = "";
                            if (data.get("group_name") != null) {
                                groupName = data.get("group_name").toString();
                            }

                            String callbackUrl = "";
                            if (data.get("callback_url") != null) {
                                callbackUrl = data.get("callback_url").toString();
                            }

                            String description = "";
                            if (data.get("description") != null) {
                                description = data.get("description").toString();
                            }

                            String welcomeMessage = "";
                            if (data.get("welcome_message") != null) {
                                welcomeMessage = data.get("welcome_message").toString();
                            }

                            int welcomeMessageStatus = 0;
                            if (data.get("welcome_message_status") != null) {
                                welcomeMessageStatus = Integer.parseInt(data.get("welcome_message_status").toString());
                            }

                            // group_image is expected to be a map whose "binval" entry holds
                            // Base64 text. Any failure in the cast or the decode yields a null
                            // image instead of aborting the group.
                            byte[] groupImage;
                            if (data.get("group_image") != null) {
                                try {
                                    HashMap groupImageMap = (HashMap) data.get("group_image");
                                    String base64Image = groupImageMap.get("binval").toString();
                                    groupImage = Base64.decode(base64Image, Base64.DEFAULT);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    groupImage = null;
                                }
                            } else {
                                groupImage = null;
                            }

                            String groupCreator = "";
                            if (data.get("group_creator") != null) {
                                groupCreator = data.get("group_creator").toString();
                            }

                            ArrayList<String> arrayMember = new ArrayList<>();
                            ArrayList<String> arrayAdmin = new ArrayList<>();

                            String groupType = "";
                            if (data.get("group_type") != null) {
                                groupType = data.get("group_type").toString();
                            }

                            long groupCreatedTime;
                            if (data.get("group_created_date") != null) {
                                String dateStr = data.get("group_created_date").toString();
                                // The trailing 'Z' is matched as literal text, not as a zone
                                // offset, so the UTC time zone has to be set explicitly. A missing
                                // or unparsable date gives 0.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    groupCreatedTime = sdf.parse(dateStr).getTime();
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                    groupCreatedTime = 0;
                                }
                            } else {
                                groupCreatedTime = 0;
                            }

                            // Without a group_jid no groupinfo or chatroom row is written. The
                            // steps below still run, using "" as the jid.
                            if (!groupJid.equals("")) {
                                // group_creator arrives as a bare name, and the suffix turns it
                                // into a full jid.
                                insertGroupToDatabase(groupJid, groupName, callbackUrl, welcomeMessage, description,
                                        welcomeMessageStatus, groupCreatedTime, groupCreator + "@" + BuildConfig.host,
                                        groupType, groupImage);

                                // addChatroom inserts only when no chatroom row exists for this
                                // jid and user. Repeated syncs therefore add no duplicate
                                // announcements.
                                addChatroom(groupJid, groupName, groupCreator + "@" + BuildConfig.host,
                                        " added you", groupCreatedTime, groupImage);
                            }

                            // participants holds separate "member" and "admin" lists. Only
                            // non-empty lists are written.
                            if (data.get("participants") != null) {
                                HashMap participantsHashMap = (HashMap) data.get("participants");
                                if (participantsHashMap != null) {
                                    arrayMember = (ArrayList<String>) participantsHashMap.get("member");

                                    if (!arrayMember.isEmpty()) {
                                        insertGroupMember(arrayMember, groupJid, "Member",
                                                groupCreator + "@" + BuildConfig.host,
                                                groupCreatedTime);
                                    }

                                    arrayAdmin = (ArrayList<String>) participantsHashMap.get("admin");
                                    if (!arrayAdmin.isEmpty()) {
                                        insertGroupAdmin(arrayAdmin, groupJid, "Admin",
                                                groupCreator + "@" + BuildConfig.host,
                                                groupCreatedTime);
                                    }
                                }
                            }

                            String groupPublicKey = "";
                            if (data.get("group_public_key") != null) {
                                groupPublicKey = data.get("group_public_key").toString();
                            }

                            // This is called even when no key was sent, which stores "" as the
                            // public key. An existing row for this jid gets its key replaced.
                            addEncryptionKey(groupJid, "group", groupPublicKey);

                            // This must run after insertGroupToDatabase, because it copies
                            // groupName from the groupinfo row that call writes.
                            reUpdateEachGroupChatroom(groupJid);

                            // Notify the group chatroom page
                            Intent intent = new Intent();
                            intent.putExtra("groupJid", groupJid);
                            intent.setAction("updateGroupChatroomIntent");
                            // A local broadcast reaches only receivers inside this process. The
                            // action string must match the one the chatroom page registers.
                            localBroadcastManager.sendBroadcast(intent);


                            // Every outcome (success, HTTP error, connection error) bumps this
                            // counter, so it equals the size of groupJidList exactly once, after
                            // the last request has finished.
                            if (countGroupDetailsCall()) {
                                // The flag is cleared before insertGroupMemberPhoto is called
                                // because that method returns without doing anything while
                                // processingJoinedGroups is true.
                                processingJoinedGroups = false;
                                try {
                                    if (MyXMPP.connection != null) {
                                        if (MyXMPP.connection.isAuthenticated()) {
                                            // Member vCards are loaded over the XMPP connection,
                                            // so the photo pass starts only when the connection
                                            // exists and is authenticated. Otherwise it waits for
                                            // a later call.
                                            insertGroupMemberPhoto();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            detailsRequest.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
                @Override
                public void onTaskError(CurlResponse curlResponse) {
                    // A failed request still counts toward the total so the sync can finish.
                    // Nothing is written for that group, and the photo pass is not started from
                    // here.
                    if (countGroupDetailsCall()) {
                        processingJoinedGroups = false;
                    }
                }
            });
            detailsRequest.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
                @Override
                public void onConnectionError(CurlResponse curlResponse) {
                    if (countGroupDetailsCall()) {
                        processingJoinedGroups = false;
                    }
                }
            });
            detailsRequest.execute();
        }
    }

    /**
     * Copies groupName from groupinfo into chatroom_name for every group chatroom. Rows with a
     * null or empty id, or with no or empty name, are left unchanged. Any exception is logged and
     * the remaining rows are skipped.
     */
    private void reUpdateGroupChatrooms() {
        try {
            ChatroomDBHelper chatroomDB = new ChatroomDBHelper(this);
            DatabaseHelper sqlite = DatabaseHelper.getInstance();
            ArrayList<String> columnArr = new ArrayList<String>() {{
                add("chatroom_id");
            }};
            ArrayList<Chatroom> allChatroomList = new ArrayList<Chatroom>();
            allChatroomList.addAll(chatroomDB.selectChatroomTable(columnArr,
                    "chatroom_type = ?", null, null, null,
                    new String[]{"group"}));

            if (allChatroomList.isEmpty()) {
                return;
            }

            for (Chatroom chatroom : allChatroomList) {
                String chatroomID = chatroom.getID();
                if (chatroomID == null) {
                    continue;
                } else if (chatroomID.equals("")) {
                    continue;
                }

                String groupName = "";
                // Single quotes are doubled so the jid stays inside the SQL string literal.
                ArrayList<ArrayList<Object>> query = sqlite.freeStyleSelect("SELECT groupName FROM groupinfo WHERE " +
                        "groupJid = '" + chatroomID.replace("'", "''") + "'");

                if (!query.isEmpty()) {
                    if (query.get(0).get(0) == null) {
                        continue;
                    } else if (query.get(0).get(0).toString().equals("")) {
                        continue;
                    }

                    groupName = query.get(0).get(0).toString();
                } else {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("chatroom_name", groupName);
                chatroomDB.updateExistingChatroom(values, "chatroom_id = ?",
                        new String[]{chatroomID});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Does the same as reUpdateGroupChatrooms but for one jid. Every matching row gets the name
     * looked up for groupJid.
     */
    private void reUpdateEachGroupChatroom(String groupJid) {
        try {
            ChatroomDBHelper chatroomDB = new ChatroomDBHelper(this);
            DatabaseHelper sqlite = DatabaseHelper.getInstance();
            ArrayList<String> columnArr = new ArrayList<String>() {{
                add("chatroom_id");
            }};

            ArrayList<Chatroom> allChatroomList = new ArrayList<Chatroom>();
            allChatroomList.addAll(chatroomDB.selectChatroomTable(columnArr,
                    "chatroom_type = ? AND chatroom_id = ?", null,
                    null, null,
                    new String[]{"group", groupJid}));

            if (allChatroomList.isEmpty()) {
                return;
            }

            for (Chatroom chatroom : allChatroomList) {
                String chatroomID = groupJid;
                if (chatroomID == null) {
                    continue;
                } else if (chatroomID.equals("")) {
                    continue;
                }

                String groupName = "";
                ArrayList<ArrayList<Object>> query = sqlite.freeStyleSelect("SELECT groupName FROM groupinfo WHERE " +
                        "groupJid = '" + groupJid.replace("'", "''") + "'");

                if (!query.isEmpty()) {
                    if (query.get(0).get(0) == null) {
                        continue;
                    } else if (query.get(0).get(0).toString().equals("")) {
                        continue;
                    }

                    groupName = query.get(0).get(0).toString();
                } else {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("chatroom_name", groupName);
                chatroomDB.updateExistingChatroom(values, "chatroom_id = ?",
                        new String[]{groupJid});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies vCard avatars of group members into groupmember image paths. It is skipped when
     * isFirstTimeLoadGroupPhoto() reports true or a group sync is still running.
     */
    public void insertGroupMemberPhoto() {
        if (!isFirstTimeLoadGroupPhoto() && !processingJoinedGroups) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.i(tag, "insertGroupMemberPhoto");
                    DatabaseHelper sqlite = DatabaseHelper.getInstance();
                    GroupMember groupMember = new GroupMember();
                    Log.i(tag, sqlite.getGroupMember());
                    String membersRetrieved = sqlite.getGroupMember();
                    // getGroupMember returns member jids one per line, so the split uses the
                    // platform line separator.
                    String membersInGroup[] = membersRetrieved.split(System.getProperty("line.separator"));
                    Log.i(tag, "memberArraylength" + membersInGroup.length);
                    // A result with only one line loads no photos at all. That includes an empty
                    // string or a single member.
                    if (membersInGroup.length > 1) {
                        for (int i = 0; i < membersInGroup.length; i++) {
                            Log.i(tag, "memberarray" + i + " " + membersInGroup[i]);
                            // The part before '@' names the image file written for this member.
                            String phoneNumber = membersInGroup[i].split("@")[0];
                            try {
                                Log.i(tag, "loadvcardXmpp");
                                VCard vCard = VCardManager.getInstanceFor(MyXMPP.connection).loadVCard(
                                        JidCreate.entityBareFrom(membersInGroup[i]));
                                if (vCard != null) {
                                    if (vCard.getAvatar() != null) {
                                        memberImage = vCard.getAvatar();
                                        groupMember.setMemberImage(memberImage);
                                        groupMember.setMemberImagePath(String.valueOf(General.writeImageFile(context,
                                                phoneNumber, memberImage)));
                                    } else {
                                        groupMember.setMemberImage(null);
                                        groupMember.setMemberImagePath("");
                                    }
                                } else {
                                    groupMember.setMemberImage(null);
                                    groupMember.setMemberImagePath("");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            groupMember.setMemberJid(membersInGroup[i]);
                            Log.i(tag, "groupMember" + groupMember.toString());
                            DatabaseHelper.updateGroupMember(groupMember);
                        }
                    }
                    // This is set even when no member was processed, so later calls return at
                    // once.
                    setIsFirstTimeLoadGroupPhoto(true);
                    Log.i(tag, "insertgroupmemberphotoend");
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills in missing private chatroom images from vCards. Only rooms whose stored image file
     * cannot be read are tried, and a broadcast goes out for each room updated.
     */
    public void loadPrivateChatroomImage() {
        if (!isFirstTimeLoadPrivateChatroomImage()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ChatroomDBHelper chatroomDB = new ChatroomDBHelper(context);
                    ArrayList<Chatroom> chatroomList = new ArrayList<Chatroom>();
                    chatroomList = chatroomDB.selectChatroomTable(new ArrayList<String>() {{
                                add("chatroom_id");
                                add("chatroom_image_path");
                            }},
                            "chatroom_type = ?", null, null, null, new String[]{"private"});

                    if (!chatroomList.isEmpty()) {
                        for (Chatroom chatroom : chatroomList) {
                            byte[] chatroomImage = General.readImageFile(chatroom.getImagePath());
                            if (chatroomImage == null) {
                                VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                                VCard vCard = null;
                                try {
                                    vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(
                                            chatroom.getID()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                byte[] image = null;
                                File imageFile = null;
                                ContentValues chatroomValues = null;
                                if (vCard != null) {
                                    if (vCard.getAvatar() != null) {
                                        image = vCard.getAvatar();
                                        if (image != null) {
                                            imageFile = General.writeImageFile(context,
                                                    chatroom.getID().split("@")[0], image);
                                            if (imageFile != null) {
                                                chatroomValues = new ContentValues();
                                                chatroomValues.put("chatroom_image_path",
                                                        String.valueOf(imageFile));
                                            }
                                        }
                                    }
                                }
                                if (chatroomValues != null) {
                                    chatroomDB.updateExistingChatroom(chatroomValues,
                                            "chatroom_id = ?",
                                            new String[]{chatroom.getID()});

                                    Intent intent = new Intent();
                                    intent.setAction("updatePrivateChatroomImage");
                                    localBroadcastManager.sendBroadcast(intent);
                                }
                            }
                        }
                    }
                    setFirstTimeLoadPrivateChatroomImage(true);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Works as an upsert keyed by jid. An existing row gets only its public_key replaced; jidType,
     * timestamp and active are set only when a new row is inserted.
     */
    public void addEncryptionKey(final String userID, final String jidType, final String publicKey) {
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        int recordsFound = 0;
        recordsFound = sqlite.dbCountRecords("encryptionkey", "jid = '" + userID.replace("'", "''") + "'");
        if (recordsFound > 0) {
            // then update the public key
            ContentValues values = new ContentValues();
            values.put("public_key", publicKey);
            sqlite.updateExistingRowWithOneCondition("encryptionkey",
                    values, "jid", userID);
        } else {
            long timestamp = System.currentTimeMillis();// record down current timestamp
            EncryptionKey encryptionKey = new EncryptionKey();
            encryptionKey.setJid(userID);
            encryptionKey.setJidType(jidType);
            encryptionKey.setPublicKey(publicKey);
            encryptionKey.setTimestamp(timestamp);
            encryptionKey.setActive(true);
            DatabaseHelper.addEncryptionKey(encryptionKey);
        }
    }

    /**
     * Stores an announcement as a chat message that is already shown and read. It then updates the
     * chatroom's last-message columns so the chatroom list preview shows it.
     */
    public void addAnnouncement(final long chatTimestamp, final String chatroomJid,
                                final String senderJid, final String info,
                                String affectedJid) {
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        Chat chat = new Chat();
        chat.setChatroomID(chatroomJid);
        chat.setChatroomType("group");
        chat.setContent(info);
        chat.setTimestamp(chatTimestamp);
        chat.setChatroomBelongID(getUsername());
        chat.setSenderID(senderJid);
        chat.setAffectedJid(affectedJid);
        chat.setSent(true);
        chat.setShown(true);
        chat.setAppLaunched(true);
        chat.setUnread(false);
        chat.setContentType("announcement");
        sqlite.addChat(chat);

        // Every text value is quote-escaped. The timestamp is written as a quoted literal.
        sqlite.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = '" + info.replace("'", "''")
                + "', chatroom_last_msg_sender_id = '" + senderJid.replace("'", "''")
                + "', chatroom_last_msg_affected_jid = '" + affectedJid.replace("'", "''")
                + "', chatroom_last_msg_timestamp = '" + chatTimestamp
                + "', chatroom_last_msg_deleted = 0, chatroom_last_msg_content_type = 'announcement'"
                + " WHERE chatroom_id = '" + chatroomJid.replace("'", "''") + "'");
    }

    /**
     * Creates a group chatroom only when none exists for this jid and the current user. It first
     * adds a creation announcement and, if someone else created the group, an "added"
     * announcement.
     */
    public void addChatroom(final String groupJid, final String groupName, final String creatorJid,
                            String info, long timeStamp, byte[] groupImage) {
        Log.i(tag, "addChatrrom");
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        ArrayList<ArrayList<Object>> row = sqlite.freeStyleSelect("SELECT chatroom_id FROM chatroom"
                + " WHERE chatroom_id ='" + groupJid.replace("'", "''") + "' AND chatroom_belong_id ='"
                + getUsername().replace("'", "''") + "'");
        if (row.isEmpty()) {
            addAnnouncement(timeStamp, groupJid, creatorJid, " created group \""
                    + groupName + "\"", "");
            if (!creatorJid.equals(getUsername() + "@" + BuildConfig.host)) {
                // The added announcement is stamped 1 ms after the creation one so that it sorts
                // after it, for example 1000 then 1001.
                addAnnouncement(timeStamp + 1, groupJid, getUsername() + "@" + BuildConfig.host,
                        getString(R.string.group_label_were_added), "");
            }
            Chatroom chatroom = new Chatroom();
            chatroom.setID(groupJid);
            chatroom.setName(groupName);
            try {
                // With a connection, the server vCard avatar is used and groupImage is ignored.
                // Without one, the image from the details response is used.
                if (MyXMPP.connection != null) {
                    Log.i(tag, "loadvcardFor groupcaht");
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                    VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(groupJid));
                    if (vCard != null) {
                        if (vCard.getAvatar() != null) {
                            chatroom.setImage(vCard.getAvatar());
                            chatroom.setImagePath(String.valueOf(General.writeImageFile(context,
                                    groupJid, vCard.getAvatar())));
                            Log.i(tag, "vv=>" + vCard.getAvatar());
                        } else {
                            chatroom.setImage(null);
                        }
                    } else {
                        chatroom.setImage(null);
                    }
                } else {
                    if (groupImage != null) {
                        chatroom.setImage(groupImage);
                        chatroom.setImagePath(String.valueOf(General.writeImageFile(context,
                                groupJid, groupImage)));
                    } else {
                        chatroom.setImage(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatroom.setBelongID(getUsername());
            chatroom.setType("group");
            if (!creatorJid.equals(getUsername() + "@" + BuildConfig.host)) {
                chatroom.setLastMessage("You were added");
                chatroom.setLastMessageSenderID("");
            } else {
                chatroom.setLastMessage(" created group \""
                        + groupName + "\"");
                chatroom.setLastMessageSenderID(creatorJid);
            }
            // The preview timestamp is the current time, not the timeStamp given to the
            // announcements.
            chatroom.setLastMessageTimestamp(System.currentTimeMillis());
            chatroom.setLastMessageContentType("announcement");
            chatroom.setRingtone(getDefaultNotificationSound());
            sqlite.addChatroom(chatroom);
        }
    }

    /**
     * Adds each entry of arrayMember to groupmember with the given type. The name and image come
     * from contactlist when the phone number matches; otherwise the name is the part before '@'.
     */
    public void insertGroupMember(ArrayList<String> arrayMember, String groupJid,
                                  String type, String inviter, long timeJoin) {
        Log.i(tag, "insert Member to databse");
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        GroupMember groupMember = new GroupMember();
        // memberImage is a field shared with insertGroupMemberPhoto, so it is reset here.
        memberImage = null;
        for (int i = 0; i < arrayMember.size(); i++) {
            ArrayList<ArrayList<Object>> row = sqlite.freeStyleSelect("SELECT memberJid FROM groupmember"
                    + " WHERE groupJid ='" + groupJid.replace("'", "''") + "' AND memberActive = 1 AND memberJid = '"
                    + String.valueOf(arrayMember.get(i)).replace("'", "''") + "@" + BuildConfig.host + "'");
            // Rows are inserted only when the lookup above returns nothing.
            if (row.isEmpty()) {
                String phoneNumber = arrayMember.get(i).split("@")[0];
                ArrayList<ArrayList<Object>> contactNameImage = sqlite.freeStyleSelect("SELECT name, image FROM contactlist"
                        + " WHERE phone_number ='" + phoneNumber.replace("'", "''") + "'");
                if (!contactNameImage.isEmpty()) {
                    if (contactNameImage.get(0).get(0) != null) {
                        groupMember.setMemberName(contactNameImage.get(0).get(0).toString());
                    }
                    if (contactNameImage.get(0).get(1) != null) {
                        memberImage = General.readImageFile(contactNameImage.get(0).get(1).toString());
                        groupMember.setMemberImagePath(String.valueOf(General.writeImageFile(context,
                                phoneNumber, memberImage)));
                    }
                    // Entries arrive as bare names, and the suffix forms the stored member jid.
                    groupMember.setMemberJid(arrayMember.get(i) + "@" + BuildConfig.host);
                    groupMember.setGroupJid(groupJid);
                    groupMember.setMemberType(type);
                    groupMember.setMemberJoinTime(timeJoin);
                    groupMember.setInviterJid(inviter);
                    groupMember.setAppointerJid("");
                    groupMember.setAppointedTimeStamp(0);
                    groupMember.setMemberActive(true);
                    groupMember.setRemoverJid("");
                    groupMember.setRemovedTimeStamp(0);
                    DatabaseHelper.addGroupMember(groupMember);
                } else {
                    groupMember.setMemberName(arrayMember.get(i).split("@")[0]);
                    groupMember.setMemberJid(arrayMember.get(i) + "@" + BuildConfig.host);
                    groupMember.setGroupJid(groupJid);
                    groupMember.setMemberType(type);
                    groupMember.setMemberJoinTime(timeJoin);
                    groupMember.setInviterJid(inviter);
                    groupMember.setAppointerJid("");
                    groupMember.setAppointedTimeStamp(0);
                    groupMember.setMemberActive(true);
                    groupMember.setRemoverJid("");
                    groupMember.setRemovedTimeStamp(0);
                    DatabaseHelper.addGroupMember(groupMember);

                }
                Log.i(tag, "check=>5" + arrayMember.get(i));
            }

        }
    }
    /**
     * Members are passed without the chat domain, which is appended for every lookup and insert.
     * Only an entry that neither has the Admin role nor is an active member of the group leads to
     * an insert.
     */
    public void insertGroupAdmin(ArrayList<String> adminMember, String groupID, String memberType, String inviterJid, long joinTime){
        Log.i(tag, "insert admin to databse");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        GroupMember groupMember = new GroupMember();
        // Cleared on each call so an image from an earlier call is not reused.
        memberImage = null;
        for (int i = 0; i < adminMember.size(); i++) {
            // Single quotes are doubled in every interpolated value so the SQL string literals
            // stay well formed.
            String sql = "SELECT memberJid FROM groupmember WHERE groupJid ='"+ String.valueOf(groupID).replace("'", "''") + "' AND memberActive = 1 AND memberJid ='" + String.valueOf(adminMember.get(i)).replace("'", "''") + "@" + BuildConfig.host + "'";
            ArrayList<ArrayList> getadmin = databaseHelper.freeStyleSelect(sql);
            sql = "SELECT memberJid FROM groupmember WHERE groupJid ='"+ String.valueOf(groupID).replace("'", "''") + "' AND memberActive = 1 AND memberJid ='" + String.valueOf(adminMember.get(i)).replace("'", "''") + "@" + BuildConfig.host + "' AND memberType = 'Admin'";
            ArrayList<ArrayList> getadminrole = databaseHelper.freeStyleSelect(sql);
            if(getadminrole.isEmpty()) {
                if (!getadmin.isEmpty()) {
                    Log.i(tag, "add not empty");
                } else {
                    for (int j = 0; j < adminMember.size(); j++) {
                        String getMemberPhoneNumber = adminMember.get(j).split("@")[0];

                        List params = new ArrayList<String>();
                        params.add("phone_number");
                        // The contact lookup uses the part before "@". For an entry without "@",
                        // that is the whole entry.
                        sql = "SELECT name, image FROM " + "contactlist" + " WHERE " + params.get(0) + " ='" + adminMember.get(j).split("@")[0].replace("'", "''") + "'";
                        ArrayList<ArrayList> getResult = databaseHelper.freeStyleSelect(sql);
                        if (!getResult.isEmpty()) {
                            if(getResult.get(0).get(0) != null) {
                                groupMember.setMemberName(getResult.get(0).get(0).toString());
                            }
                            if(getResult.get(0).get(1) != null) {
                                // The contact image is read from its stored path and written again
                                // under a file keyed by the member entry. The returned path is
                                // stored as a string.
                                memberImage = General.readImageFile(getResult.get(0).get(1).toString());
                                String imgPath = String.valueOf(General.writeImageFile(context, adminMember.get(j),memberImage));
                                groupMember.setMemberImagePath(imgPath);
                            }


                            groupMember.setMemberJid(adminMember.get(j) + "@" + BuildConfig.host);
                            groupMember.setGroupJid(groupID);
                            groupMember.setMemberType(memberType);
                            groupMember.setMemberJoinTime(joinTime);
                            groupMember.setInviterJid(inviterJid);
                            groupMember.setAppointerJid("");
                            groupMember.setAppointedTimeStamp(0);
                            groupMember.setMemberActive(true);
                            groupMember.setRemoverJid("");
                            groupMember.setRemovedTimeStamp(0);
                            databaseHelper.addGroupMember(groupMember);
                        } else {
                            // With no contact match, the raw member entry serves as the display
                            // name.
                            groupMember.setMemberName(adminMember.get(j));
                            groupMember.setMemberJid(adminMember.get(j) + "@" + BuildConfig.host);
                            groupMember.setGroupJid(groupID);
                            groupMember.setMemberType(memberType);
                            groupMember.setMemberJoinTime(joinTime);
                            groupMember.setInviterJid(inviterJid);
                            groupMember.setAppointerJid("");
                            groupMember.setAppointedTimeStamp(0);
                            groupMember.setMemberActive(true);
                            groupMember.setRemoverJid("");
                            groupMember.setRemovedTimeStamp(0);
                            databaseHelper.addGroupMember(groupMember);
                        }
                    }
                }
                Log.i(tag, "check=>5" + adminMember.toString());
            }
        }
    }
    /**
     * Creates a group row only if no active row with this JID exists.
     */
    public void insertGroupToDatabase(String remoteJid, String full_name, String invitationCallbackUrl, String welcomeMessage, String description, int status, long createdTimeStamp, String remoteUsername, String groupType, byte[] groupImage){
        Log.i(tag, "insertGroupToDatabase");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        Group group = new Group();
        // Only active rows count as existing.
        String sql = "SELECT groupJid FROM groupinfo WHERE groupJid ='"+ String.valueOf(remoteJid).replace("'", "''") + "' AND groupActive = 1";
        ArrayList<ArrayList> getResult = databaseHelper.freeStyleSelect(sql);
        if (!getResult.isEmpty()) {
            sql = "UPDATE groupinfo SET groupActive = 1 WHERE groupJid ='"+ String.valueOf(remoteJid).replace("'", "''") + "' AND groupActive = 0";
            databaseHelper.freeStyleSelect(sql);
        } else {
            if (groupImage != null) {
                String imgPath = String.valueOf(General.writeImageFile(context, remoteJid, groupImage));
                group.setGroupImagePath(imgPath);
            }

            group.setGroupActive(true);
            group.setGroupJid(remoteJid);
            group.setGroupType(groupType);
            group.setGroupLink("");
            group.setGroupName(full_name);
            group.setGroupDescription(description);
            group.setGroupCallbackURL(invitationCallbackUrl);
            group.setGroupWelcomeMessage(welcomeMessage);
            group.setGroupWelcomeMessageStatus(status);


            String imgPath = String.valueOf(General.writeImageFile(context, remoteJid, groupImage));
            group.setGroupImagePath(imgPath);

            group.setGroupCreatorJid(remoteUsername);
            group.setCreatedTimeStamp(createdTimeStamp);
            databaseHelper.addGroup(group);
        }
    }
    public boolean isUploadingRSAKey(){
        return uploadingRSAKey;
    }
    public void uploadRSAPublicKeyToServer(){

        // Set before any check. The only places that clear it are the request listeners below.
        uploadingRSAKey = true;

        Log.i(tag, "upload RSA public key to server");

        SharedPreferences prefs = getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);

        // A new pair is generated if either key is missing. The keys are then read back from the
        // preferences rather than from keyMap.
        if(prefs.getString("publicKey", "").equals("") || prefs.getString("privateKey", "").equals("")){
            try {
                Map<String, Object> keyMap = RSA.initKey();
                setPublicKey(RSA.getPublicKey(keyMap));
                setPrivateKey(RSA.getPrivateKey(keyMap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(tag, "RSA public key = " + prefs.getString("publicKey", ""));
        Log.i(tag, "RSA private key set = " + !prefs.getString("privateKey", "").equals(""));

        // Make sure that RSA key is not empty
        if (! prefs.getString("publicKey", "").equals("") || ! prefs.getString("privateKey", "").equals("")) {

            JsonObject rsaKeyObject = new JsonObject();
            // The request body is {"mobile": <stored username>, "public_key": <stored public
            // key>}.
            rsaKeyObject.addProperty("mobile", prefs.getString("username", ""));
            rsaKeyObject.addProperty("public_key", prefs.getString("publicKey", ""));

            Gson gson = new Gson();
            CurlWebService curlWebServiceForRSA = new CurlWebService(getApplicationContext());
            curlWebServiceForRSA.setUrl("/xun/encryption/public_key/user/update");
            curlWebServiceForRSA.setRequestMethod(CurlWebService.RequestMethod.POST);
            curlWebServiceForRSA.setJSONInput(gson.toJson(rsaKeyObject));

            curlWebServiceForRSA.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
                @Override
                public void onTaskCompleted(CurlResponse response) {
                    Log.d(tag, "/xun/encryption/public_key/user/update (Status) => " + response.getStatus());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Code) => " + response.getCode());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Message) => " + response.getMessage());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Data) => " + response.getData());
                    uploadingRSAKey = false;
                }
            });

            curlWebServiceForRSA.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
                @Override
                public void onConnectionError(CurlResponse response) {
                    uploadingRSAKey = false;
                }
            });

            curlWebServiceForRSA.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
                @Override
                public void onTaskError(CurlResponse response) {
                    Log.d(tag, "/xun/encryption/public_key/user/update (Status) => " + response.getStatus());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Code) => " + response.getCode());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Message) => " + response.getMessage());
                    uploadingRSAKey = false;
                }
            });

            // Runs on the shared parallel AsyncTask pool rather than the default serial executor.
            curlWebServiceForRSA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Asks the server for the public key of a one-to-one chat's peer, as the group screens do for
     * each participant, and keeps it in the encryptionkey table. The first key puts the e2ee notice
     * in the chat (E2EEsucess); a changed key is taken up by the open chat (updateLatestPublicKey).
     */
    public void requestPublicKeyFromServer(final String chatroomJid) {
        String mobile = "";
        try {
            mobile = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/encryption/public_key/get?mobile=" + mobile + "&jid=" + chatroomJid;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Data) => " + response.getData());
                Object data = response.getData().get("public_key");
                String publicKey = data == null ? "" : data.toString().replace("\n", "").replace("\r", "");
                ArrayList<ArrayList> rows = DatabaseHelper.freeStyleSelect("SELECT public_key FROM encryptionkey WHERE jid = ?", new String[]{chatroomJid});
                if (publicKey.equals("") || (!rows.isEmpty() && publicKey.equals(rows.get(0).get(0)))) {
                    return;
                }
                addEncryptionKey(chatroomJid, "private", publicKey);

                Intent intent = new Intent(rows.isEmpty() ? "E2EEsucess" : "updateLatestPublicKey");
                intent.putExtra("chatroomID", chatroomJid);
                if (rows.isEmpty()) {
                    // the notice row ContactProfileActivity puts back when the chat is cleared
                    Chat chat = new Chat();
                    chat.setChatroomID(chatroomJid);
                    chat.setChatroomType("private");
                    chat.setSenderID(getUsername());
                    chat.setContentType(END2END_ENCRYPTION_SUCCESS);
                    chat.setChatroomBelongID(getUsername());
                    chat.setUnread(false);
                    chat.setSent(true);
                    chat.setDelivered(true);
                    chat.setTimestamp(System.currentTimeMillis());
                    chat.setContent("Messages to this chat are now secured with end-to-end encryption");
                    intent.putExtra("messageid", DatabaseHelper.addChat(chat));
                }
                localBroadcastManager.sendBroadcast(intent);
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void getWalletInfo(){
        getWalletInfo("");
    }
    public void getWalletInfo(String from){
        JsonObject jsonObject = new JsonObject();

        JsonObject params = new JsonObject();
        params.addProperty("address", getCryptoPrivateAddress());
        params.addProperty("languageType", "en");
        params.addProperty("creditSort", "asc");

        jsonObject.addProperty("command", "getWalletInfo");
        jsonObject.addProperty("partnerSite", "xun");
        jsonObject.add("params", params);

        Gson gson = new Gson();
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl("https://crypto.wallet.example/bcForwarder.php");
        curlWebService.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        curlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                // The "data" entry is a list of JSONObjects, one per wallet.
                ArrayList getDataCurlArr = (ArrayList) response.getData().get("data");

                ArrayList<String> walletTypeArr = new ArrayList<>();
                // A JSONException skips only the current entry. The remaining wallets are still
                // stored.
                for (int i = 0; i < getDataCurlArr.size(); i++) {
                    try {
                        JSONObject dataObj = (JSONObject) getDataCurlArr.get(i);
                        String walletName = "";
                        String walletType = "";
                        String unit = "";
                        String feeType = "";
                        // Both update times are the parse time, not values from the response.
                        long lastUpdateBalance = System.currentTimeMillis();
                        long lastUpdateAddress = System.currentTimeMillis();
                        // Absent fields fall back to "0" for unitConversion and balance and to ""
                        // for the rest.
                        String unitConversion = "0";
                        String exchangeRate = "";
                        String confTarget = "";
                        String minerFee = "";
                        String balance = "";



                        if(dataObj.has("walletName")){
                            walletName = dataObj.getString("walletName");
                        }
                        if(dataObj.has("walletType")){
                            walletType = dataObj.getString("walletType");
                            // Only entries that carry walletType are collected here. Pruning below
                            // uses this list.
                            walletTypeArr.add(walletType);
                        }
                        if(dataObj.has("feeType")){
                            feeType = dataObj.getString("feeType");
                        }
                        if(dataObj.has("unit")){
                            unit = dataObj.getString("unit");
                        }
                        if(dataObj.has("balance")){
                            balance = dataObj.getString("balance");
                        }else{
                            balance = "0";
                        }
                        if(dataObj.has("unitConversion")){
                            unitConversion = dataObj.getString("unitConversion");
                        }
                        if(dataObj.has("exchangeRate")){
                            exchangeRate = dataObj.getString("exchangeRate");
                        }
                        if(dataObj.has("confTarget")){
                            confTarget = dataObj.getString("confTarget");
                        }
                        if(dataObj.has("minerFee")){
                            minerFee = dataObj.getString("minerFee");
                        }
                        Log.i(tag, "testing full data = " + walletName + "," + walletType + "," + unit + "," + feeType + "," + lastUpdateBalance + "," + lastUpdateAddress+ "," + exchangeRate+ ",," + balance + "," + unitConversion + "," + confTarget + "," + minerFee + "," + (i + 1));
                        // The last argument is the 1-based position in the response, for example 3
                        // for the third entry.
                        queryWalletTable(walletName, walletType, unit, feeType, lastUpdateBalance, lastUpdateAddress, exchangeRate, balance, unitConversion, confTarget, minerFee, i + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Pruning runs only if the response named at least one type, so an empty or
                // typeless response never empties the wallet table. Otherwise every local wallet
                // whose type is absent from the response is deleted.
                if(walletTypeArr.size() > 0){
                    WalletDBHelper walletDBHelper = new WalletDBHelper(getApplicationContext());
                    ArrayList<String> walletParamsArr = new ArrayList<String>(){{
                        add("type");
                    }};
                    ArrayList<Wallet> walletArr = walletDBHelper.selectWalletTable(walletParamsArr, "", null, null, null);
                    if(walletArr.size() != 0){
                        for (Wallet wallet:walletArr) {
                            if(!walletTypeArr.contains(wallet.getType())){
                                // Membership is tested case-sensitively, but the delete matches
                                // lower(type). Single quotes are doubled to keep the SQL literal
                                // intact.
                                walletDBHelper.deleteWalletTable("lower(type) = '" + wallet.getType().toLowerCase().replace("'", "''") + "'");
                            }
                        }
                    }
                }

                // Only the "setaddress" caller triggers a live-price refresh, using the
                // lower-cased types of all stored wallets.
                if(from.equals("setaddress")){
                    WalletDBHelper walletDBHelper = new WalletDBHelper(getApplicationContext());
                    ArrayList<String> walletParamsArr = new ArrayList<String>(){{
                        add("type");
                    }};
                    ArrayList<Wallet> walletArr = walletDBHelper.selectWalletTable(walletParamsArr, "", null, null, null);
                    List<String> lowerCaseWalletTypes = new ArrayList<>();
                    if(walletArr.size() != 0){
                        for(Wallet wallet: walletArr){
                            lowerCaseWalletTypes.add(wallet.getType().toLowerCase());
                        }
                        WalletUtils.callXunAPIGetCryptoLivePrice(new ArrayList<>(lowerCaseWalletTypes), getApplicationContext());
                    }
                }

                Intent intent = new Intent();
                intent.setAction("updateWalletInfo");
                localBroadcastManager.sendBroadcast(intent);
                intent = new Intent();
                intent.setAction("callAPIUpdateLivePrice");
                localBroadcastManager.sendBroadcast(intent);
            }
        });
        curlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Status) => " + response.getStatus());
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Code) => " + response.getCode());
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Message) => " + response.getMessage());
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Data) => " + response.getData());
            }
        });

        curlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo => onConnectionError");
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public boolean isSpamming() {return isSpamming;}
    public void setSpamming(boolean spamming) {isSpamming = spamming;}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        System.out.println("getCurrentActivityWeakReference onCreate and initialise activityWeakReference = " + activity);
        // A weak reference keeps the application from holding a destroyed activity. Both onCreate
        // and onResume overwrite it, so it points at the most recently created or resumed one.
        activityWeakReference = new WeakReference<>(activity);

    }

    @Override
    public void onActivityStarted(Activity activity) {

        // The started-activity count goes 0 to 1 only when the app comes to the foreground. During
        // a configuration change the old activity stops and the new one starts. The flag recorded
        // in onActivityStopped stays true across that gap, so no online status is sent.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            // App enters foreground
            sendOnlineStatus();
        }

        Log.i(tag, "onlineStatus");
    }

    @Override
    public void onActivityResumed(Activity activity) {

        System.out.println("getCurrentActivityWeakReference onResume and initialise activityWeakReference = " + activity);
        activityWeakReference = new WeakReference<>(activity);

        // Attempt to reconnect to XMPP when onActivityResumed
        Log.i(tag,"onresume hahaha");
        // Reconnect only when an XMPP instance already exists and reports it is disconnected.
        if (MyXMPP.instance != null && !MyXMPP.connected) {
            MyXMPP.instance.reconnect();
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {

        Log.i(tag, "offlineStatus 1");
    }

    @Override
    public void onActivityStopped(Activity activity) {

        // This must be read before the decrement. Otherwise a rotation would drop the count to 0
        // and send offline, and the recreated activity's start would then send online.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            // App enters background
            sendOfflineStatus();
        }

        Log.i(tag, "offlineStatus 2");
    }

    /**
     * Multiplies by the display density. For example, 16dp at density 2.0 gives 32px.
     */
    public float convertDpToPx(Context context, float dp){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * True only when none of the four startup calls is still running. uploadingRSAKey is cleared
     * by each of the three upload listeners: completed, connection error and task error.
     */
    public boolean isAllEssentialAPIsDone() {

        Log.i(tag, "isUpdatingFCMAccessToken = " + isUpdatingFCMAccessToken);
        Log.i(tag, "processingUserBusinessInfos = " + processingUserBusinessInfos);
        Log.i(tag, "processingJoinedGroups = " + processingJoinedGroups);
        Log.i(tag, "uploadingRSAKey = " + uploadingRSAKey);

        return !isUpdatingFCMAccessToken &&
                !processingUserBusinessInfos &&
                !processingJoinedGroups &&
                !uploadingRSAKey;
    }

    public String getLastLogSentDate() {
        return lastLogSentDate;
    }
    /**
     * Kept both in the field and in the "xunPreferences" preferences under "lastLogSentDate".
     */
    public void setLastLogSentDate(String date) {
        lastLogSentDate = date;

        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastLogSentDate", date);
        editor.apply();
        editor.commit();
    }


    /**
     * Each run handles one calendar day of message logs and then calls this method again for the
     * next day. The chain stops once the last sent date equals two days ago.
     */
    public void uploadMessageLogToBackend() {

        // No new work is queued while the executor is terminating.
        if (sendMessageLogExecutor == null || !sendMessageLogExecutor.isTerminating()) {

            // Caught up, so the executor is shut down. The next call after shutdown finishes
            // builds a new one.
            if (lastLogSentDate.equals(DateTimeFormatting.getTwoDaysAgoDate())) {
                if (sendMessageLogExecutor != null) sendMessageLogExecutor.shutdown();
                return;
            }

            if (sendMessageLogExecutor == null || sendMessageLogExecutor.isShutdown()) {
                // Pool size is twice the core count, so 4 cores give 8 threads. The queue is
                // unbounded, so execute never rejects while the pool is running.
                int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
                int core_pool_size = NUMBER_OF_CORES * 2;
                sendMessageLogExecutor = new ThreadPoolExecutor(core_pool_size, core_pool_size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Select all message logs in db for the next log date
                    String getLogDate;
                    // With no stored date, processing starts at two days ago. Otherwise it resumes
                    // at the day after the last one sent.
                    if (lastLogSentDate.isEmpty())
                        getLogDate = DateTimeFormatting.getTwoDaysAgoDate();
                    else getLogDate = DateTimeFormatting.getNextDayDate(lastLogSentDate);

                    long getLogDateBeginTimestamp = DateTimeFormatting.getTimestampForLogDate(getLogDate);
                    // oneDayDurationForLog is 24*60*60*1000 - 1, so the inclusive range covers exactly one day
                    // in milliseconds. A begin of 0 gives an end of 86,399,999.
                    long getLogDateEndTimestamp = getLogDateBeginTimestamp + oneDayDurationForLog;

                    Log.i(tag, "getLogDate = " + getLogDate);
                    Log.i(tag, "getLogDateBeginTimestamp = " + getLogDateBeginTimestamp);
                    Log.i(tag, "getLogDateEndTimestamp = " + getLogDateEndTimestamp);

                    MessageLogDBHelper mldbh = new MessageLogDBHelper(context);
                    ArrayList<String> queryParams = new ArrayList<String>() {{
                        add("msg_id");
                        add("sender_jid");
                        add("msg_timestamp");
                        add("receiver_jid");
                        add("stanza_type");
                        add("transmit_type");
                    }};

                    String queryWhere = "msg_timestamp >= " + getLogDateBeginTimestamp + " AND msg_timestamp <= " + getLogDateEndTimestamp;
                    ArrayList messageLogArr = new ArrayList<>();
                    messageLogArr.addAll(mldbh.queryMessageLogTable(queryParams, queryWhere, null, null, null));

                    if (! messageLogArr.isEmpty()) {

                        // The file name is transactionRecordv2__<log date>_<generated string>.
                        File file = General.createCSVFile(context, "transactionRecordv2__" + getLogDate + "_" + General.generateCustomisedString());
                        FileWriter fileWriter;

                        try {
                            fileWriter = new FileWriter(file);

                            ArrayList list = new ArrayList<>();
                            list.addAll(CSVUtils.messageLogObjectToList(messageLogArr));

                            for (int i = 0; i < list.size(); i++) {
                                final int finalI = i;
                                Log.i(tag, "list = " + ((List) list.get(finalI)).toString());
                                CSVUtils.writeLine(fileWriter, (List) list.get(finalI));
                            }

                            fileWriter.flush();
                            fileWriter.close();

                            // In debug mode the file goes to requestLinkFromBackendForLog as
                            // "auto_upload". Otherwise the day is marked sent at once, its logs
                            // are removed and the next day is queued.
                            if(isDeBugMode()){
                                requestLinkFromBackendForLog(file, getLogDate, getLogDateEndTimestamp, AUTO_UPLOAD, false);
                            }else{
                                setLastLogSentDate(getLogDate);
                                // The condition is "<= end of day", so any older rows left behind
                                // are removed as well.
                                mldbh.deleteMessageLog("msg_timestamp <= ?",new String[]{String.valueOf(getLogDateEndTimestamp)});
                                uploadMessageLogToBackend();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // A day with no logs still advances the date, so gaps do not stall the
                        // chain.
                        setLastLogSentDate(getLogDate);
                        mldbh.deleteMessageLog("msg_timestamp <= ?",new String[]{String.valueOf(getLogDateEndTimestamp)});
                        uploadMessageLogToBackend();
                    }
                }
            };

            sendMessageLogExecutor.execute(runnable);
        }
    }

    /**
     * Asks the backend for a put_url for sourceFile, then hands off to logFileUploading. The file
     * name and size go into the query string, so the file must be fully written before this call.
     * On a task or connection error the file is deleted and lastLogSentManualDate is cleared, so
     * the next manual run starts again from lastLogSentDate (or two days ago) instead of the day
     * after the failed one.
     */
    public void requestLinkFromBackendForLog(File sourceFile, String logDate, long getLogDateEndTimestamp, String action, boolean isStopManualUploadLog) {
        //create username value to encode
        String username = "";
        //encode username for the url
        try {
            // UTF-8 is a charset every Java platform must support. Encoding keeps characters such
            // as '+' or '@' intact inside the query string.
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //set api url
        String apiUrl = "/xun/app/message/transaction/upload?filename=" + sourceFile.getName() + "&content_type=text/csv&size=" + sourceFile.length() + "&mobile=" + username;
        //call CurlWebservice to access api
        CurlWebService webservice = new CurlWebService(getApplicationContext());
        //set url for webservice
        webservice.setUrl(apiUrl);
        //set request type for webservice
        webservice.setRequestMethod(CurlWebService.RequestMethod.GET);
        //upload json value
        webservice.setJSONInput("");
        //define onTaskComplete function for webservice
        webservice.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                //receive assigned link
                String putURL = curlResponse.getData().get("put_url").toString();
                //call logFileUploading function
                logFileUploading(sourceFile, putURL, "text/csv", logDate, getLogDateEndTimestamp, action, isStopManualUploadLog);
            }
        });
        //on task error, delete the file and reset the manual log date
        webservice.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                sourceFile.delete();
                lastLogSentManualDate = "";
            }
        });
        //on connection error, delete the file and reset the manual log date
        webservice.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                sourceFile.delete();
                lastLogSentManualDate = "";
            }
        });
        //initialize executeOnExecutor function for webservice
        webservice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * PUTs sourceFile to putURL, then continues by action. auto_upload records the date, deletes
     * rows up to the end of that day and chains to uploadMessageLogToBackend. manual_upload
     * records the date and either queues the next day or shuts the manual executor down. Whatever
     * path is taken, the finally block deletes the file, and it clears lastLogSentManualDate unless
     * the upload succeeded.
     */
    private void logFileUploading(final File sourceFile, final String putURL, final String contentType, final String logDate, final long getLogDateEndTimestamp, final String action, final boolean isStopManualUploadLog) {
        //initialize AsyncTask initialization
        new AsyncTask<Void, Void, Void>() {
            //defineBackground Function
            @Override
            protected Void doInBackground(Void... params) {
                //set source file size
                long sourceFileSize = sourceFile.length();
                //set connection
                HttpURLConnection connection = null;
                //open file by InputStream
                FileInputStream inputStream = null;
                //set url
                URL url = null;
                //set when the upload succeeds
                boolean uploadSucceeded = false;
                //OPEN INPUT STREAM
                try {
                    // The size is read before the file is opened. The fixed-length streaming mode
                    // set below requires the bytes written to equal that size exactly, so the file
                    // must not change while it uploads.
                    inputStream = new FileInputStream(sourceFile);
                    //set URL value
                    url = new URL(putURL);
                    //write on log putURL
                    Log.i(tag, "putUrl = " + url);
                    //open url connection
                    connection = (HttpURLConnection) url.openConnection();
                    //send the request to put the file to given put url
                    connection.setRequestMethod("PUT");
                    //disable caches for the connection
                    connection.setUseCaches(false);
                    //allow to write request body to connection
                    connection.setDoOutput(true);
                    //allow to process data from connection
                    connection.setDoInput(true);
                    //set fixed length for connection
                    connection.setFixedLengthStreamingMode((int)sourceFileSize);
                    //set connection property
                    connection.setRequestProperty("content-type", contentType);
                }catch (FileNotFoundException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                }
                //START UPLOAD FILE
                try {
                    //get outputstream of connection
                    OutputStream output = connection.getOutputStream();
                    //read file as buffer
                    BufferedInputStream inputBuffer = new BufferedInputStream(inputStream);
                    //transfer the buffer by chunks to the destination
                    byte[] buffer = new byte[4096];

                    // Copies in 4096-byte chunks until read() returns -1. For example, a
                    // 10,000-byte file goes out as 4096 + 4096 + 1808.
                    try {
                        int bytesRead = -1;
                        while ((bytesRead = inputBuffer.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        System.out.println("PRINT finally");
                        // Closing the output ends the request body, which must happen before
                        // getResponseCode() reads the reply. Errors on close are ignored.
                        try {
                            inputBuffer.close();
                            output.close();
                        } catch (IOException e) {
                        }
                    }

                    //set responsecode
                    int responseCode = connection.getResponseCode();
                    //put responsecode
                    System.out.println("PRINT STATUS-" + responseCode);
                    Log.d(tag, "doInBackground: PRINT STATUS-"+ responseCode);
                    //condition to achieve different functions for particulat response code
                    if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                        // Only 200, 201 and 204 count as success. Any other code deletes the file
                        // and throws, so the catch below runs and no follow-up upload is started.
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                            case HttpURLConnection.HTTP_CREATED:
                                break;
                            default:
                                sourceFile.delete();
                                lastLogSentManualDate = "";
                                throw new IOException ("Error response " + responseCode + " from server during file upload: " + connection.getResponseMessage() + ", file size: " + sourceFileSize + ", put URL: " + url);
                        }
                    }
                    //delete file upon uploading successed
                    sourceFile.delete();
                    uploadSucceeded = true;
                    //condition for diff action
                    if (action.equals(AUTO_UPLOAD)) {
                        //update last log date value
                        setLastLogSentDate(logDate);
                        //open message log database
                        MessageLogDBHelper mMessageLogDb = new MessageLogDBHelper(context);
                        //set conditions
                        String selection = "msg_timestamp <= ?";
                        // The condition is <= the end of the uploaded day, so rows from every
                        // earlier day are deleted too, not only that day's.
                        String[] selectionArgs = { String.valueOf(getLogDateEndTimestamp) };
                        mMessageLogDb.deleteMessageLog(selection, selectionArgs);
                        //call uploadMessageLogToBackend function
                        uploadMessageLogToBackend();
                    } else if (action.equals(MANULA_UPLOAD)) {
                        lastLogSentManualDate = logDate;
                        // True only when the uploaded day was today, which is the last day in the
                        // chain.
                        if (!isStopManualUploadLog) {
                            //call manualUploadMessageLogToBackend function
                            manualUploadMessageLogToBackend();
                        } else {
                            lastLogSentManualDate = "";
                            // shutdown() lets already queued tasks finish but accepts no new ones.
                            manualSendMessageLogExecutor.shutdown();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                } finally {
                    //disconnect connection
                    if (connection != null) {
                        connection.disconnect();
                    }
                    //delete the file, and reset the manual log date if the upload failed
                    sourceFile.delete();
                    if (!uploadSucceeded) {
                        lastLogSentManualDate = "";
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same PUT flow as logFileUploading, but it reports to the registered callback instead of
     * chaining more uploads. The file is deleted on every path.
     */
    public void kycFileUploading(final File sourceFile, final String putURL, final String contentType, final onKYCSendFileResultCallback mKYCSendFileCallback) {
        // Registered before the task starts, so the lookup in the background thread finds an entry
        // for this id.
        final int kycReqId = ++lastkycReqId;
        KYCSendFileCallbacks.put(kycReqId, mKYCSendFileCallback);
        //initialize AsyncTask initialization
        new AsyncTask<Void, Void, Void>() {
            //define background function
            @Override
            protected Void doInBackground(Void... params) {
                //set source file size
                long sourceFileSize = sourceFile.length();
                //set connection
                HttpURLConnection connection = null;
                //open file by InputStream
                FileInputStream inputStream = null;
                //set url
                URL url = null;
                //OPEN INPUT STREAM
                try {
                    inputStream = new FileInputStream(sourceFile);
                    //set URL value
                    url = new URL(putURL);
                    //write on log putURL
                    Log.i(tag, "putUrl = " + url);
                    //open url connection
                    connection = (HttpURLConnection) url.openConnection();
                    //send the request to put the file to given put url
                    connection.setRequestMethod("PUT");
                    //disable caches for the connection
                    connection.setUseCaches(false);
                    //allow to write request body to connection
                    connection.setDoOutput(true);
                    //allow to process data from connection
                    connection.setDoInput(true);
                    //set fixed length for connection
                    connection.setFixedLengthStreamingMode((int)sourceFileSize);
                    //set connection property
                    connection.setRequestProperty("content-type", contentType);
                }catch (FileNotFoundException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                }
                //START UPLOAD FILE
                try {
                    //get outputstream of connection
                    OutputStream output = connection.getOutputStream();
                    //read file as buffer
                    BufferedInputStream inputBuffer = new BufferedInputStream(inputStream);
                    //transfer the buffer by chunks to the destination
                    byte[] buffer = new byte[4096];
                    try {
                        int bytesRead = -1;
                        while ((bytesRead = inputBuffer.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        System.out.println("PRINT finally");
                        try {
                            inputBuffer.close();
                            output.close();
                        } catch (IOException e) {
                        }
                    }

                    //set responsecode
                    int responseCode = connection.getResponseCode();
                    //put responsecode
                    System.out.println("PRINT STATUS-" + responseCode);
                    Log.d(tag, "kycFileUploading: PRINT STATUS-"+ responseCode);
                    //condition to achieve different functions for particulat response code
                    if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                break;
                            case HttpURLConnection.HTTP_CREATED:
                                break;
                            default:
                                sourceFile.delete();
                                throw new IOException ("Error response " + responseCode + " from server during file upload: " + connection.getResponseMessage() + ", file size: " + sourceFileSize + ", put URL: " + url);
                        }
                    }
                    //delete file upon uploading successed
                    sourceFile.delete();
                    //send success msg to specified KYC request id
                    KYCSendFileCallbacks.get(kycReqId).onKYCSendFileResult(0);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                    // The lookup uses the id taken when this upload began.
                    KYCSendFileCallbacks.get(kycReqId).onKYCSendFileResult(-1);
                } finally {
                    //disconnect connection
                    if (connection != null) {
                        connection.disconnect();
                    }
                    //delete the file
                    sourceFile.delete();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads one day of message log per task and then queues the next day, either from
     * logFileUploading after a successful PUT or directly below when the day has no records. The
     * start day is the day after lastLogSentManualDate if that is set, otherwise the day after
     * lastLogSentDate, otherwise two days ago.
     */
    public void manualUploadMessageLogToBackend() {
        // After shutdown() and before termination, execute() on this pool would throw
        // RejectedExecutionException, so no further day is queued while it drains.
        if(manualSendMessageLogExecutor != null && manualSendMessageLogExecutor.isTerminating())return;
        // A shut-down pool cannot be reused, so a new one is built. That is how a manual upload
        // can start again after an earlier chain ended with shutdown().
        if(manualSendMessageLogExecutor == null || manualSendMessageLogExecutor.isShutdown()){
            // Core and maximum are both twice the core count, e.g. 4 cores gives 8 threads. With
            // the unbounded LinkedBlockingQueue the pool never grows past that, and extra tasks
            // wait in the queue.
            int threadNum = Runtime.getRuntime().availableProcessors();
            manualSendMessageLogExecutor = new ThreadPoolExecutor(threadNum * 2, threadNum * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        Runnable runnableTask = new Runnable() {
            @Override
            public void run() {
                boolean isStopManualUploadLog = false;
                String startLogDate;
                long getLogDateTimestamp;
                long getLogDateEndTimestamp;

                if (lastLogSentManualDate.isEmpty()) {
                    if (lastLogSentDate.isEmpty()) {
                        startLogDate = DateTimeFormatting.getTwoDaysAgoDate();
                    } else {
                        startLogDate = DateTimeFormatting.getNextDayDate(lastLogSentDate);
                    }
                } else {
                    // Once the manual date has reached today, today is queried again and this run
                    // is marked as the last, so the chain stops after it.
                    if (lastLogSentManualDate.equals(DateTimeFormatting.getTodayDate())) {
                        startLogDate = lastLogSentManualDate;
                        isStopManualUploadLog = true;
                    } else {
                        startLogDate = DateTimeFormatting.getNextDayDate(lastLogSentManualDate);
                    }
                }

                // The window covers one whole day with both ends inclusive. For example, a start
                // of 1,000,000,000,000 gives an end of 1,000,086,399,999, so the next day's window
                // begins at 1,000,086,400,000 without overlap.
                getLogDateTimestamp = DateTimeFormatting.getTimestampForLogDate(startLogDate);
                //last millisecond of the log date
                getLogDateEndTimestamp = getLogDateTimestamp + oneDayDurationForLog;

                //extracting data from message log table
                MessageLogDBHelper mMessageLogDb = new MessageLogDBHelper(context);
                //set column names for message_log table
                ArrayList<String> columnNames = new ArrayList<String>() {
                    {
                        add("msg_id");
                        add("sender_jid");
                        add("msg_timestamp");
                        add("receiver_jid");
                        add("stanza_type");
                        add("transmit_type");
                    }
                };
                // Both bounds are longs, so concatenating them needs no quoting. The inclusive <=
                // matches the end value computed above.
                String selection = "msg_timestamp >= " + getLogDateTimestamp + " AND msg_timestamp <= " + getLogDateEndTimestamp;

                //message log records of the log date
                final List beforeMessageLogList = new ArrayList<>();

                beforeMessageLogList.addAll(mMessageLogDb.queryMessageLogTable(columnNames, selection, null, null, null));

                //run through the condition if messageLog is not empty
                if (!beforeMessageLogList.isEmpty()) {
                    FileWriter fileWriter;
                    File sourceFileLog = General.createCSVFile(context, "transactionRecordv2_" + "_" + startLogDate + "_" + General.generateCustomisedString());
                    try {
                        fileWriter = new FileWriter(sourceFileLog);
                        List afterMessageLogList = new ArrayList<>();
                        afterMessageLogList.addAll(CSVUtils.messageLogObjectToList(beforeMessageLogList));

                        for (int index =0; index < afterMessageLogList.size(); index++) {
                            Log.i(tag, "list = " + afterMessageLogList.get(index).toString());
                            CSVUtils.writeLine(fileWriter, (List) afterMessageLogList.get(index));
                        }
                        // The writer must be flushed and closed before the link request, because
                        // that request sends sourceFile.length() as the size and the PUT streams
                        // exactly that many bytes.
                        fileWriter.flush();
                        fileWriter.close();

                        requestLinkFromBackendForLog(sourceFileLog, startLogDate, getLogDateEndTimestamp, MANULA_UPLOAD, isStopManualUploadLog);
                    } catch (Exception e) {
                        // Any failure here leaves lastLogSentManualDate unchanged and queues no
                        // further day, so the chain ends until manualUploadMessageLogToBackend is
                        // called again.
                        e.printStackTrace();
                    }
                } else {
                    // A day with no records counts as done without any network call, and the next
                    // day is queued at once.
                    lastLogSentManualDate = startLogDate;
                    if (!isStopManualUploadLog) {
                        manualUploadMessageLogToBackend();
                    } else {
                        manualSendMessageLogExecutor.shutdown();
                        lastLogSentManualDate = "";
                    }
                }
            }
        };
        manualSendMessageLogExecutor.execute(runnableTask);
    }

    private boolean isNetworkConnected() {
        //network connectivity testing
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that some active network exists; getActiveNetworkInfo() returns null when
        // there is none.
        return (cm.getActiveNetworkInfo() != null);
    }

    /**
     * Inserts a wallet row when no row of this type exists; otherwise updates the row matching
     * both the type and the current account ID.
     */
    private void queryWalletTable (String name, String type, String shortName, String feeType, long createdTimestamp, long updatedTimestamp, String physicalValueCurrency, String cryptoBalance, String unitChange, String confirmationTarget, String minerFee, int sequence) {
        WalletDBHelper walletDb = new WalletDBHelper(getApplicationContext());

        ArrayList<String> columns = new ArrayList<String>() {
            {
                add("type");
            }
        };

        //escape quotes in the literal value
        String selection = "type = '" + String.valueOf(type).replace("'", "''") + "'";
        String sortOrder = "sequence ASC";

        List<Wallet> mWallet = walletDb.selectWalletTable(columns, selection, null, sortOrder, null);
        // A new row gets a fresh random UUID and createdTimestamp. The update path sets
        // updatedTimestamp instead and carries no id, type or shortName.
        if (mWallet.isEmpty()) {
            //create wallet object to insert
            Wallet mWalletEntity = new Wallet();
            //generate an id
            String id = UUID.randomUUID().toString();
            //create new wallet object with the info
            mWalletEntity.setCreatedTimestamp(createdTimestamp);
            mWalletEntity.setCryptoBalance(cryptoBalance);
            mWalletEntity.setPhysicalValueCurrency(physicalValueCurrency);
            mWalletEntity.setName(name);
            mWalletEntity.setType(type);
            mWalletEntity.setFeeType(feeType);
            mWalletEntity.setShortName(shortName);
            mWalletEntity.setId(id);
            mWalletEntity.setUnitChange(unitChange);
            mWalletEntity.setConfirmationTarget(confirmationTarget);
            mWalletEntity.setMinerFee(minerFee);
            mWalletEntity.setSequence(sequence);
            mWalletEntity.setAccountID(getAccountID());
            walletDb.insertWalletTable(mWalletEntity);
        } else {
            //get wallet object to update
            Wallet mWalletEntity = new Wallet();
            //set up wallet object
            mWalletEntity.setUpdatedTimestamp(updatedTimestamp);
            mWalletEntity.setCryptoBalance(cryptoBalance);
            mWalletEntity.setPhysicalValueCurrency(physicalValueCurrency);
            mWalletEntity.setUnitChange(unitChange);
            mWalletEntity.setConfirmationTarget(confirmationTarget);
            mWalletEntity.setName(name);
            mWalletEntity.setMinerFee(minerFee);
            mWalletEntity.setFeeType(feeType);
            mWalletEntity.setSequence(sequence);
            String selectionWallet = "type =? and accountID = ?";
            String[] selectionArgsWallet = {type, getAccountID()};
            walletDb.updateWalletTable(mWalletEntity, selectionWallet, selectionArgsWallet);
        }
    }

    /**
     * All preference accessors read and write the single private file "xunPreferences", so the key
     * names must stay stable to keep stored values.
     */
    public Boolean getisUplineAdded() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean isUplineAdded = sharedPref.getBoolean("isUplineAdded", false);
        return isUplineAdded;
    }

    public void setisUplineAdded(boolean isUplineAdded) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isUplineAdded", isUplineAdded);
        editor.apply();
        editor.commit();
    }

    public Boolean getIsUplineBonusReceived() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean isUplineBonusReceived = sharedPref.getBoolean("isUplineBonusReceived", false);
        return isUplineBonusReceived;
    }

    public void setIsUplineBonusReceived(boolean isUplineBonusReceived) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isUplineBonusReceived", isUplineBonusReceived);
        editor.apply();
        editor.commit();
    }

    public String getDefaultCoin() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String defaultCoin = sharedPref.getString("defaultCoin", "");
        return defaultCoin;
    }

    public void setDefaultCoin(String defaultCoin) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("defaultCoin", defaultCoin);
        editor.apply();
        editor.commit();
    }

    public Boolean getEtherUpgradeDone() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean isEtherUpgradeDone = sharedPref.getBoolean("etherUpgradeDone", false);
        return isEtherUpgradeDone;
    }

    public void setEtherUpgradeDone(Boolean etherUpgradeDone) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("etherUpgradeDone", etherUpgradeDone);
        editor.apply();
        editor.commit();
    }

    public String getAccountID() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // Returns "" when no account has been stored. queryWalletTable uses this value as the
        // accountID filter.
        String accountID = sharedPref.getString("accountID", "");
        return accountID;
    }

    public void setAccountID(String accountID) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("accountID", accountID);
        editor.apply();
        editor.commit();
    }

    public Boolean getAuthWalletOpen() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written, unlike most flags here, which
        // default to false.
        Boolean authWalletOpen = sharedPref.getBoolean("authWalletOpen", true);
        return authWalletOpen;
    }

    public void setAuthWalletOpen(Boolean authWalletOpen) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("authWalletOpen", authWalletOpen);
        editor.apply();
        editor.commit();
    }

    public Boolean getWalletVerified() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // Also defaults to true when the key has never been written.
        Boolean walletVerified = sharedPref.getBoolean("walletVerified", true);
        return walletVerified;
    }

    public void setWalletVerified(Boolean walletVerified) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("walletVerified", walletVerified);
        editor.apply();
        editor.commit();
    }

    public boolean getHasPrivateKeyBackup() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // The stored key is "privateKeyBackup", not the method name, and changing it would lose
        // existing values.
        boolean hasPrivateKeyBackup = sharedPref.getBoolean("privateKeyBackup", false);
        return hasPrivateKeyBackup;
    }

    public void setHasPrivateKeyBackup(boolean hasPrivateKeyBackup) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("privateKeyBackup", hasPrivateKeyBackup);
        editor.apply();
        editor.commit();
    }

    public String getWalletEmail() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String walletEmail = prefs.getString("walletEmail","");
        return walletEmail;
    }

    public void setWalletEmail(String walletEmail) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("walletEmail", walletEmail);
        editor.apply();
        editor.commit();
    }

    public Boolean getAuthWalletTransaction() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean authWalletTransaction = sharedPreferences.getBoolean("authWalletTransaction", true);
        return authWalletTransaction;
    }

    public void setAuthWalletTransaction(Boolean authWalletTransaction) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("authWalletTransaction", authWalletTransaction);
        editor.apply();
        editor.commit();
    }

    public Boolean getWalletHadSavedIsShow() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean hasSavedIsShow = sharedPreferences.getBoolean("hasSavedIsShow", false);
        return sharedPreferences.getBoolean("hasSavedIsShow", false);
    }

    public void setWalletHadSavedIsShow(Boolean hasSavedIsShow) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("hasSavedIsShow", hasSavedIsShow);
        editor.apply();
        editor.commit();
    }

    public String getDefaultLanguageCode() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String languageCode=prefs.getString("defaultLanguageCode","en");
        return languageCode;
    }

    public void setDefaultLanguageCode(String languageCode) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("defaultLanguageCode", languageCode);
        editor.apply();
        editor.commit();
    }

    public String getDefaultLanguageCountryCode() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String languageCountryCode=prefs.getString("defaultLanguageCountryCode","");
        return languageCountryCode;
    }

    public void setDefaultLanguageCountryCode(String languageCountryCode) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("defaultLanguageCountryCode", languageCountryCode);
        editor.apply();
        editor.commit();
    }

    public String getMarketplaceDefaultAcceptCurrency() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String marketplaceDefaultAcceptCurrency=prefs.getString("marketplaceDefaultCurrency","USD2");
        return marketplaceDefaultAcceptCurrency;
    }

    public void setMarketplaceDefaultAcceptCurrency(String marketplaceDefaultCurrency) {
        Log.d("removefiat","setMarketplaceDefaultAcceptCurrency-->" + marketplaceDefaultCurrency);
        String marketplaceDefaultCurrencyType = "";
        String cryptocurrencyName = getMarketplaceCurrencyName("cryptocurrencyName",marketplaceDefaultCurrency);
        if (cryptocurrencyName.equals("")) {
            marketplaceDefaultCurrencyType = "currency";
        } else {
            marketplaceDefaultCurrencyType = "cryptocurrency";
        }

        setMarketplaceDefaultAcceptCurrencyType(marketplaceDefaultCurrencyType);

        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("marketplaceDefaultCurrency", marketplaceDefaultCurrency);
        editor.apply();
        editor.commit();
    }

    public String getMarketplaceDefaultAcceptCurrencyType() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String marketplaceDefaultCurrencyType=prefs.getString("marketplaceDefaultCurrencyType","currency");
        return marketplaceDefaultCurrencyType;
    }

    public void setMarketplaceDefaultAcceptCurrencyType(String marketplaceDefaultCurrencyType) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("marketplaceDefaultCurrencyType", marketplaceDefaultCurrencyType);
        editor.apply();
        editor.commit();
    }

    public String getMarketplaceDefaultCryptoCurrency() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String marketplaceDefaultCryptoCurrency=prefs.getString("marketplaceDefaultCryptoCurrency","BTC");
        return marketplaceDefaultCryptoCurrency;
    }

    public void setMarketplaceDefaultCryptoCurrency(String marketplaceDefaultCryptoCurrency) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("marketplaceDefaultCryptoCurrency", marketplaceDefaultCryptoCurrency);
        editor.apply();
        editor.commit();
    }

    public void callAddNewWalletTypeAPI(String walletType) {
        SecondCurlWebService task = new SecondCurlWebService(this,context);
        task.setCommand("createWallet");
        task.setUrl("https://wallet.example/bcForwarder.php");
        Map<String, Object> payloadData = new HashMap<String, Object>();
        payloadData.put("address",getCryptoPrivateAddress());
        payloadData.put("walletType",walletType);
        task.setInputMap(payloadData);

        Log.i(tag, "walletdev callAddNewWalletTypeAPI (request) => " + getCryptoPrivateAddress() + "," + walletType);
        task.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse result) {
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Status) => " + result.getStatus());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Code) => " + result.getCode());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Message) => " + result.getMessage());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Data) => " + result.getData());
                if (result.getStatus().equalsIgnoreCase("ok") && result.getMessage().equalsIgnoreCase("Create wallet successfully.")) {
                    //set done
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 1");
                } else if (result.getStatus().equalsIgnoreCase("error") && result.getMessage().equalsIgnoreCase("Wallet already exists.")) {
                    //already have, set done too
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 2");
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse result) {
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Status) => " + result.getStatus());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Code) => " + result.getCode());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Message) => " + result.getMessage());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Data) => " + result.getData());
                if (result.getStatus().equalsIgnoreCase("ok") && result.getMessage().equalsIgnoreCase("Create wallet successfully.")) {
                    //set done
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 3");
                } else if (result.getStatus().equalsIgnoreCase("error") && result.getMessage().equalsIgnoreCase("Wallet already exists.")) {
                    //already have, set done too
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 4");
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse result) {
                Log.i(tag, "callAddNewWalletTypeAPI connectionerror");

            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void writelog(String msg) {
        //WRITE LOG DEVLOG
        File logFile = new File("sdcard/xundevlog.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Date current = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateToStr = sdf.format(current);
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(dateToStr + " - " + msg);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getEncryptedWalletPrivateKey() {
        String walletPrivateAddress = getCryptoPrivateAddress();
        String walletPrivateKey = getCryptoPrivateKey();
        DateFormat iso8601UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        iso8601UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance();
        String backupTime = iso8601UTC.format(calendar.getTime());
        String deviceModel = Build.MODEL; // Model
        String deviceName = android.os.Build.MANUFACTURER;

        String jsonString = "{\"privateAddress\" : \"" + walletPrivateAddress + "\" , \"privateKey\" : \"" + walletPrivateKey + "\" , \"deviceModel\" : \"" + deviceModel + "\" , \"deviceName\" : \"" + deviceName + "\" , \"backupTime\" : \"" + backupTime + "\" }";
        String encryptedPrivateKey = Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);

        return encryptedPrivateKey;
    }

    public ArrayList getWalletPrivateKeyDetailFromEncryptedString(String encryptedKey) {
        byte[] decoded;
        try {
            decoded = Base64.decode(encryptedKey, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // not valid Base64: treated like an empty key
            decoded = new byte[0];
        }
        String status = "error";
        String decodedPrivateAddress = "";
        String decodePrivateKey = "";
        String decodeDeviceModel = "";
        String decodeDeviceName = "";
        String decodeBackupTime = "";

        if (decoded.length > 0) {
            try {
                String jsonStringBack = new String(decoded, "UTF-8");
                JSONObject obj = new JSONObject(jsonStringBack);

                decodedPrivateAddress = obj.getString("privateAddress");
                decodePrivateKey = obj.getString("privateKey");
                decodeDeviceModel = obj.getString("deviceModel");
                decodeDeviceName = obj.getString("deviceName");
                decodeBackupTime = obj.getString("backupTime");

                if (!decodedPrivateAddress.isEmpty() && !decodePrivateKey.isEmpty()) {
                    status = "ok";
                }
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
            }
        }


        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(status);
        arrayList.add(decodedPrivateAddress);
        arrayList.add(decodePrivateKey);
        arrayList.add(decodeDeviceModel);
        arrayList.add(decodeDeviceName);
        arrayList.add(decodeBackupTime);

        return arrayList;
    }

    public void sendEncryptedPrivateKeyEmail() {
        String encryptedPrivateKey = getEncryptedWalletPrivateKey();
        String appName = getApplicationContext().getString(R.string.app_name);
        String mobilenumber = getMobileNumber();
        String name = getDisplayName();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy h:mma");
        String dateTimeCreated = formater.format(calendar.getTime());

        String mailto =
                "mailto:"
                        + "?subject="
                        + Uri.encode(appName + " Wallets")
                        + "&body="
                        + Uri.encode("Hi " + name + ","

                        + "\n\n" + "Please keep your Wallet Key in a safe place and do not share your Wallet Key to anyone, our employee will not request the Wallet Key from you."

                        + "\n\n" + "Your " + appName + " registered phone number:" + "\n" + mobilenumber

                        + "\n" + "Your " + appName + " Wallet Key:" + "\n" + encryptedPrivateKey

                        + "\n\n" + "Date: " + dateTimeCreated

                        + "\n\n\n" + "How to restore:"
                        + "\n" + "1. Download and install " + appName + " from App Store or Play Store"
                        + "\n" + "2. Login " + appName + " with your registered phone number."
                        + "\n" + "(" + "**Your Wallet Key must match with your registered phone number when restoring wallet." + ")"
                        + "\n" + "3. You can skip or restore chat from iCloud or Google Drive, it will not affect your wallet."
                        + "\n" + "4. After you successful login to " + appName + ", tab on \"Wallets\"."
                        + "\n" + "5. Choose \"Restore Wallet\", then choose \"Restore from Wallet Key\""
                        + "\n" + "6. Copy the Wallet Key above and paste in the text box and \"Restore\"."
                        + "\n" + "7. Wait for several minute for the system to restore your wallet."

                        + "\n\n" + "Take Note"
                        + "\n" + "Please backup your wallet every time when you change your " + appName + " phone number, our system WILL NOT store your Wallet Key. Your Wallet Key will bind with your current " + appName + " registered phone number, you need to have BOTH in order to successfully restore your wallet."

                        + "\n\n" + "You will not success restore your wallet when:"
                        + "\n" + "1. Your Wallet Key / " + appName + " registered phone number is not correct"
                        + "\n" + "2. Your Wallet Key do not match with your " + appName + " registered phone number"
                        + "\n" + "3. You only have Wallet Key"
                        + "\n" + "4. You only have " + appName + " registered phone number"
                        );
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailto));
        try {
            // needed to start an activity from the application context
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,getResources().getString(R.string.email_client_not_found),Toast.LENGTH_LONG).show();
        }
    }

    public void importEncryptedPrivateKey (String walletInfoEncrypted) {
        ArrayList arrayList = getWalletPrivateKeyDetailFromEncryptedString(walletInfoEncrypted);
        //{status, decodedPrivateAddress, decodePrivateKey, decodeDeviceModel, decodeDeviceName, decodeBackupTime}

        if (arrayList.size() == 6) {
            if (arrayList.get(0).toString().equalsIgnoreCase("ok")) {
                String privateAddress = arrayList.get(1).toString();
                String privateKey = arrayList.get(2).toString();
                String decodeDeviceModel = arrayList.get(3).toString();
                String decodeDeviceName = arrayList.get(4).toString();
                String decodeBackupTime = arrayList.get(5).toString();

                verifyWalletAddress(privateAddress,privateKey,"importEncryptedPrivateKey");
            } else {
                Intent intent = new Intent();
                intent.setAction("importEncryptedPrivateKeyResponse");
                intent.putExtra("status","failed");
                intent.putExtra("message",getResources().getString(R.string.invalid_wallet_private_key));
                localBroadcastManager.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("importEncryptedPrivateKeyResponse");
            intent.putExtra("status","failed");
            intent.putExtra("message",getResources().getString(R.string.invalid_wallet_private_key));
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public void verifyWalletAddress(final String privateAddress, final String privateKey, final String source) {
        Log.d(tag, "verifyWalletAddress");
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);

        JsonObject gsonObject = new JsonObject();
        gsonObject.addProperty("stream_jid", prefs.getString("username", "") + "@" + BuildConfig.host);
        gsonObject.addProperty("crypto_address", privateAddress);

        if (!getBusinessID().isEmpty()) {
            gsonObject.addProperty("business_id", businessID.split("@")[0]);
        }

        final Gson finalGson = new Gson();

        CurlWebService task = new CurlWebService(getApplicationContext());
        task.setUrl("/xun/app/crypto/address/verify");
        task.setRequestMethod(CurlWebService.RequestMethod.POST);
        task.setJSONInput(finalGson.toJson(gsonObject));
        task.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(tag, "/xun/app/crypto/address/verify (Status) => " + result.getStatus());
                Log.d(tag, "/xun/app/crypto/address/verify (Code) => " + result.getCode());
                Log.d(tag, "/xun/app/crypto/address/verify (Message) => " + result.getMessage());
                Log.d(tag, "/xun/app/crypto/address/verify (Data) => " + result.getData());

                if (result.getCode().equalsIgnoreCase("1")) {
                    if (result.getData().get("is_address").toString().equalsIgnoreCase("true")) {
                        Log.d(tag, "/xun/app/crypto/address/verify Result => Success");

                        DatabaseHelper.truncateTable("wallet");
                        DatabaseHelper.truncateTable("wallet_transaction");
                        setCryptoPrivateAddress(privateAddress);
                        setCryptoPrivateKey(privateKey);
                        updateOwnPrivateAddressToXunBackend();

                        getWalletInfo();

                        if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                            Intent intent = new Intent();
                            intent.setAction("importEncryptedPrivateKeyResponse");
                            intent.putExtra("status","success");
                            intent.putExtra("message",getResources().getString(R.string.restore_wallet_success));
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Log.d(tag, "/xun/app/crypto/address/verify Result => Failed");

                        if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                            Intent intent = new Intent();
                            intent.setAction("importEncryptedPrivateKeyResponse");
                            intent.putExtra("status","failed");
                            intent.putExtra("message",getResources().getString(R.string.restore_wallet_invalid));
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                } else {
                    Log.d(tag, "/xun/app/crypto/address/verify Result => Failed");

                    if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                        Intent intent = new Intent();
                        intent.setAction("importEncryptedPrivateKeyResponse");
                        intent.putExtra("status","failed");
                        intent.putExtra("message",getResources().getString(R.string.restore_wallet_invalid));
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        });
        task.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                Log.d(tag, "/xun/app/crypto/address/verify Connection Error Result => Failed");

                if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                    Intent intent = new Intent();
                    intent.setAction("importEncryptedPrivateKeyResponse");
                    intent.putExtra("status","failed");
                    intent.putExtra("message",getResources().getString(R.string.restore_wallet_connection));
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
        task.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Status) => " + result.getStatus());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Code) => " + result.getCode());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Message) => " + result.getMessage());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Data) => " + result.getData());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError Result => Failed");

                if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                    Intent intent = new Intent();
                    intent.setAction("importEncryptedPrivateKeyResponse");
                    intent.putExtra("status","failed");
                    intent.putExtra("message",getResources().getString(R.string.restore_wallet_invalid));
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getNicknameFromJid(String jid) {
        String nickname = "";
        DatabaseHelper.getInstance();
        // single quotes are doubled so the value stays inside the SQL literal
        String safeJid = jid.replace("'", "''");
        StringBuilder contactQuery = new StringBuilder();
        contactQuery.append("SELECT name FROM contactlist").append(" WHERE phone_number= '").append(safeJid.split("@")[0]).append("'");
        ArrayList flist = DatabaseHelper.freeStyleSelect(contactQuery.toString());
        if (!flist.isEmpty()) {
            nickname = ((ArrayList) flist.get(0)).get(0).toString();
        } else {
            StringBuilder vCardQuery = new StringBuilder();
            vCardQuery.append("SELECT vcard_nickname FROM vcard").append(" WHERE user_id= '").append(safeJid).append("'");
            ArrayList vlist = DatabaseHelper.freeStyleSelect(vCardQuery.toString());
            if (!vlist.isEmpty()) {
                nickname = ((ArrayList) vlist.get(0)).get(0).toString();
            } else {
                StringBuilder memberQuery = new StringBuilder();
                memberQuery.append("SELECT memberName FROM groupmember").append(" WHERE memberJid = '").append(safeJid).append("'");
                ArrayList glist = DatabaseHelper.freeStyleSelect(memberQuery.toString());
                if (!glist.isEmpty()) {
                    nickname = ((ArrayList) glist.get(0)).get(0).toString();
                } else {
                    nickname = jid.split("@")[0];
                }
            }
        }

        return nickname;
    }

    public void livechatDetailIQ() {
        try {
            if (!MyXMPP.connection.isConnected()) {
                livechatTimerStarted = false;
                MyXMPP.connection.connect();
            } else {
                callLivechatDetailIQ();
                livechatTimerStarted = false;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        livechatTimerStarted = false;
    }

    public void scheduleLivechatDetailIQ(){
        // Repeat calls do nothing while this flag is set. This method only sets it and nothing in
        // it clears it, so the alarm below is armed once per flag cycle.
        if(!livechatTimerStarted) {
            livechatTimerStarted = true;
            // The details query is tried only on the first scheduling. If the connection is down,
            // this call only starts connecting and sends nothing; the query goes out only when
            // already connected.
            if (!livechatFirstTimerStarted) {
                livechatFirstTimerStarted = true;
                try {
                    if (!MyXMPP.connection.isConnected()) {
                        MyXMPP.connection.connect();
                    } else {
                        callLivechatDetailIQ();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(this, LivechatPrompt.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // One-shot wake-up alarm delivered to LivechatPrompt. With livechatPromptIntervalSec =
            // 10 it fires at now + 10 000 ms. The product is int arithmetic, so values above 2 147
            // 483 seconds overflow. The PendingIntent uses request code 0 and the same intent each
            // time, so setting it again replaces a pending alarm rather than adding one.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + livechatPromptIntervalSec * 1000, pendingIntent);
        }
    }

    public void callLivechatDetailIQ(){
        Calendar rightNow = Calendar.getInstance();
        LiveChatUserDBHelper liveChatUserDBHelper = new LiveChatUserDBHelper(this);

        ArrayList<String> attributeArrayList = new ArrayList<>();
        attributeArrayList.add("chatroom_jid");
        attributeArrayList.add("business_jid");
        // open live chat rooms updated within the last livechatPromptMinute minutes
        String selection="chatroom_status ='open' AND record_type = 'LC' AND chatroom_jid LIKE '%@" + BuildConfig.live_chat_host + "' AND " +
                "updated_timestamp >= '"+(System.currentTimeMillis() - (livechatPromptMinute*60*1000))+"' ";

        // With livechatPromptMinute = 3 the cutoff is now minus 180 000 ms.
        final ArrayList<LiveChatUser> liveChatUserArrayList = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                attributeArrayList,selection,null,null,null);

        final IQ iq = new IQ("query", "urn:xmpp:xun:livechat:details") {
            @Override
            protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                for(int i=0;i<liveChatUserArrayList.size();i++) {

                    xml.halfOpenElement("item");
                    xml.attribute("chat_room_jid", liveChatUserArrayList.get(i).getChatroomJID());
                    // Only the part before the first '@' is sent; a value without '@' is sent
                    // whole.
                    xml.attribute("business_id", liveChatUserArrayList.get(i).getBusinessJID().split("@")[0]);
                    xml.closeEmptyElement();
                }
                return xml;
            }
        };
        // The IQ is built even when no room matched, but it is only sent when at least one did.
        if(liveChatUserArrayList.size()>0) {
            try {
                Jid jidFrom = JidCreate.from(MyXMPP.getLoginUser() + "@" + BuildConfig.host);
                iq.setType(IQ.Type.get);
                iq.setFrom(jidFrom);
                iq.setStanzaId();
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }

            Log.i("TWS test", "IQ Stanza: " + iq.toXML(null));
            try {
                // Sending is skipped when there is no connection object. A dropped connection or
                // an interrupt is only logged, with no retry.
                if (MyXMPP.connection != null) {
                    MyXMPP.connection.sendStanza(iq);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("TWS test", ">>>>>3");
            }
        }
    }

    /**
     * Posts the wallet backup email request. The server's code and message, or "0" on connection
     * failure, go to the callback registered under requestcode.
     */
    public void call_request_wallet_email_otp(int requestcode, String email, final onWebServiceResultCallback mCallback){

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", getUsername() + "@" + BuildConfig.host);
        jsonObject.addProperty("crypto_address", getCryptoPrivateAddress());
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("encrypted_private_key", getEncryptedWalletPrivateKey());
        // business_id is sent only when a business ID is set, and then only the part before the
        // first '@'.
        if(!getBusinessID().isEmpty()){
            jsonObject.addProperty("business_id", businessID.split("@")[0]);
        }

        Gson gson = new Gson();
        final CurlWebService curlWebService;
        curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/backup/request");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        // One callback is kept per request code, and a second call with the same code replaces the
        // first. The listeners below look the callback up by code only when the reply arrives, so
        // an earlier request still in flight would report to the newer callback.
        webserviceresultCallbacks.put(requestcode, mCallback);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/request (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/request (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/request (Message) => " + response.getMessage());
                Log.d(tag, "/xun/app/crypto/backup/request (Data) => " + response.getData());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/request connection error.");
                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                // A connection failure reports code "0" with the localized network error message
                // in place of a server code.
                wsCallback.onWebServiceResult("0", getString(R.string.all_dialog_message_network_connection_error));
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/request (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/request (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/request (Message) => " + response.getMessage());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the OTP for verification. Results reach the callback under requestcode the same way as
     * for the backup request.
     */
    public void call_verify_wallet_email_otp(int requestcode, String otp, final onWebServiceResultCallback mCallback){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", getUsername() + "@" + BuildConfig.host);
        jsonObject.addProperty("crypto_address", getCryptoPrivateAddress());
        jsonObject.addProperty("verification_code", otp);

        Gson gson = new Gson();
        final CurlWebService curlWebService;
        curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/backup/verify");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        webserviceresultCallbacks.put(requestcode, mCallback);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/verify (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/verify (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/verify (Message) => " + response.getMessage());
                Log.d(tag, "/xun/app/crypto/backup/verify (Data) => " + response.getData());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/verify connection error.");
                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult("0", getString(R.string.all_dialog_message_network_connection_error));
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/verify (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/verify (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/verify (Message) => " + response.getMessage());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Returns one field of a listing found by another, with lookupType picking the mode and lists.
     * Comparisons ignore case and the first match in list order wins. Returns "" for an unknown
     * mode or no match. Every list the chosen mode reads must be non-null, and targetCurrency must
     * be non-null.
     */
    public String getMarketplaceCurrencyName(String lookupType, String targetCurrency){
        String currencyType = lookupType;
        String currencyName = "";

        // Symbol to name, from marketplaceCurrencyList.
        if(currencyType.equals("currencyName")){
            for (int i=0; i<marketplaceCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                if(atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyName;
                }
            }
        }
        else if(currencyType.equals("currencyShortName")){
            // Name or currency ID to symbol, from marketplaceCryptoToAcceptList.
            for (int i=0; i<marketplaceCryptoToAcceptList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoToAcceptList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                if(atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyId.toLowerCase().equals(targetCurrency.toLowerCase())){
                    return atributCurrencyShortName;
                }
            }
        }
        else if(currencyType.equals("currencyCurrencyId")){
            // Searches the to-accept list, then marketplaceCurrencyList, then
            // marketplaceCryptoCurrencyList, and returns the ID of the first listing whose name or
            // symbol matches. Only the last list also matches on the ID itself.
            Log.d(tag, "to accept list");
            for (int i=0; i<marketplaceCryptoToAcceptList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoToAcceptList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                Log.d(tag, atributCurrencyShortName+" | "+atributCurrencyName+" | "+atributCurrencyId+" | "+targetCurrency);
                if(atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyId;
                }
            }

            Log.d(tag, "currency list");
            for (int i=0; i<marketplaceCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                Log.d(tag, atributCurrencyShortName+" | "+atributCurrencyName+" | "+atributCurrencyId+" | "+targetCurrency);
                if(atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyId;
                }
            }

            Log.d(tag, "crypto currency list");
            for (int i=0; i<marketplaceCryptoCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                Log.d(tag, atributCurrencyShortName+" | "+atributCurrencyName+" | "+atributCurrencyId+" | "+targetCurrency);
                if(atributCurrencyId.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())|| atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyId;
                }
            }
        }else if(lookupType.equals("cryptocurrencyName")){

            // Symbol or currency ID to name, from marketplaceCryptoCurrencyList.
            for (int i=0; i<marketplaceCryptoCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCryptoId = marketplaceCurrencyListing.getCurrencyId();
                if(atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCryptoId.toLowerCase().equals(targetCurrency.toLowerCase())){
                    return atributCurrencyName;
                }
            }
        }else if(lookupType.equals("cryptocurrencyShortName")){
            // Name or currency ID to symbol, from marketplaceCryptoCurrencyList.
            for (int i=0; i<marketplaceCryptoCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCryptoName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                if(atributCryptoName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyId.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyShortName;
                }
            }
        }
        return currencyName;
    }

    /**
     * Searches marketplaceCurrencyList before marketplaceCryptoCurrencyList and returns the
     * upper-cased symbol of the first listing whose ID matches, ignoring case. Returns null, not
     * "", when nothing matches; both lists must be non-null.
     */
    public String getShortName(String targetCurrency){
        String shortname = "";
        ArrayList<MarketplaceCurrencyListing> allcurrency = new ArrayList<>();
        allcurrency.addAll(marketplaceCurrencyList);
        allcurrency.addAll(marketplaceCryptoCurrencyList);

        for (MarketplaceCurrencyListing currency : allcurrency) {
            if (currency.getCurrencyId().toLowerCase().equals(targetCurrency.toLowerCase())) {
                return currency.getSymbol().toUpperCase();
            }
        }

        return null;
    }

    /**
     * Returns the type column of the first wallet row for this short name and the current account,
     * or "" when no row matches. String.valueOf turns a null argument into the text "null", which
     * is then matched as such.
     */
    public String getWalletCryptoFullName(String shortname){
        String cryptoname = "";
        // single quotes are doubled so the values stay inside their SQL string literals
        String selectquery = "SELECT type " +
                "FROM wallet " +
                "WHERE short_name = '" + String.valueOf(shortname).replace("'", "''") + "' " +
                "AND accountID = '" + String.valueOf(getAccountID()).replace("'", "''") + "' ";

        ArrayList<ArrayList<Object>> selectqueryresultdata = DatabaseHelper.freeStyleSelect(selectquery);
        if (!selectqueryresultdata.isEmpty()) {
            cryptoname = selectqueryresultdata.get(0).get(0).toString();
        }
        return cryptoname;
    }

    /**
     * Fetches a vCard and shows its photo, rounded, in ivUserImage. The reply must hold
     * data.vcard.photo as JSON text with a base64 "binval". Any failure inside the try is only
     * logged and leaves the image as it was; the error listeners only log.
     */
    public void setUserImageViaMobileNo(final ImageView ivUserImage, final String callurl, CurlWebService.RequestMethod method, String jsoninput){
        final CurlWebService curlWebService;
        curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput(jsoninput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i(tag, callurl + " at SetuprofileActivity (Status) => " + response.getStatus());
                Log.i(tag, callurl + " at SetuprofileActivity (Code) => " + response.getCode());
                Log.i(tag, callurl + " at SetuprofileActivity (Message) => " + response.getMessage());
                Log.i(tag, callurl + " at SetuprofileActivity (Data) => " + response.getData());

                Map respdata = response.getData();
                Log.i(tag, "vcardgetsuccess");
                Log.i(tag, "webservicedata" + respdata);
                Log.i(tag, "webservicejid" + respdata.get("jid"));
                Log.i(tag, "webservicevcard" + respdata.get("vcard"));

                Map respdatavcard = (Map)respdata.get("vcard");

                Log.i(tag, "webservicephoto" + respdatavcard.get("photo"));
                Log.i(tag, "webservicenickname" + respdatavcard.get("nickname"));

                byte[] binval = null;
                try{
                    JsonParser parser = new JsonParser();
                    JsonObject imagemap = (JsonObject) parser.parse(respdatavcard.get("photo").toString());
                    Log.i(tag, "imagemap"+imagemap);
                    Log.i(tag, "imagemapbinval"+imagemap.get("binval"));

                    binval = Base64.decode(imagemap.get("binval").toString(), Base64.DEFAULT);
                    Bitmap photoBitmap = BitmapFactory.decodeByteArray(binval,0,binval.length);
                    // BitmapFactory returns null for bytes it cannot decode, and the view then
                    // keeps its current image.
                    if(photoBitmap != null){
                        Bitmap profilePhoto = General.getRoundedCornerBitmap(photoBitmap);
                        ivUserImage.setImageBitmap(profilePhoto);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
                Log.i(tag, "webservicebinval" + binval);
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i(tag, "setUserImageViaMobileNo onTaskError");
                Log.i(tag, callurl + " at SetuprofileActivity (Message) => " + response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.i(tag, "setUserImageViaMobileNo onConnectionError");
                Log.i(tag, callurl + " at SetuprofileActivity (Message) => " + response.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Required by ActivityLifecycleCallbacks; nothing is done on save or destroy.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Posts the given JSON to the backup status endpoint. Only a completed task updates the flag
     * and broadcasts; task and connection errors send no broadcast, so "hasPrivateKeyBackup"
     * listeners hear nothing then.
     */
    public void callXunAPIGetWalletBackupStatus(JSONObject jsondata) {

        CurlWebService.RequestMethod method = CurlWebService.RequestMethod.POST;
        Gson gson = new Gson();
        final CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/backup/status");
        curlWebService.setRequestMethod(method);

        curlWebService.setJSONInput(jsondata.toString());

        String url =jsondata.toString();
        String data = gson.toJson(jsondata);
        String s = jsondata.toString();

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                HashMap<String,Object> mapData = (HashMap<String,Object>) response.getData().get("data");
                // A missing has_verified leaves the stored flag unchanged. Boolean.valueOf gives
                // true only for "true" in any letter case, so any other value stores false.
                if(mapData.get("has_verified")!=null) {
                    boolean hasveriify = Boolean.valueOf(mapData.get("has_verified").toString());
                    setHasPrivateKeyBackup(hasveriify);
                }

                // Sent after every completed task, whether or not has_verified was present,
                // carrying the server code and message.
                Intent hasPrivateKeyBackupIntent = new Intent();
                hasPrivateKeyBackupIntent.setAction("hasPrivateKeyBackup");
                hasPrivateKeyBackupIntent.putExtra("code", response.getCode());
                hasPrivateKeyBackupIntent.putExtra("message", response.getMessage());
                localBroadcastManager.sendBroadcast(hasPrivateKeyBackupIntent);
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only 1 maps to true; 0, 2 and negative values all give false.
     */
    public boolean returnboolean(final int x)
    {
        return x == 1;
    }
}
