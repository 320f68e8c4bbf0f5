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
            Intent homeIntent = new Intent("android.intent.action.MAIN");
            homeIntent.addCategory("android.intent.category.HOME");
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
        // "activity" is the value of Context.ACTIVITY_SERVICE.
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService("activity");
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
        ((ActivityManager) getSystemService("activity")).getMemoryInfo(memoryInfo);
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
}
