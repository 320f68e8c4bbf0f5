/*
 * Runs the launch screen: it loads stored user data, sets up notification channels, clears
 * notifications and the badge, and rotates the daily log tables in the background. A Timer ticks
 * every 300 ms and posts to a main-thread Handler. Once the application reports no database
 * upgrade in progress, the tick routes exactly once through checkGrantedPermissions. That method
 * shows the login row or opens setup, the main menu or the business chat list, based on the stored
 * credentials and flags. A separate QR path shares the wallet and receiver fields across the
 * address-validation and referrer callbacks before opening the scan input screen.
 */
package net.meltetro.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity{
    /**
     * Log tag taken from the runtime class name, so log lines of a subclass would carry the
     * subclass name.
     */
    private String tag = this.getClass().getSimpleName();

    /**
     * Created in onCreate and cancelled either by the tick that routes or by onDestroy, whichever
     * comes first.
     */
    private Timer timer;
    // Set by the tick that routes on; a tick already posted when the timer is cancelled does not
    // route a second time.
    private boolean isRouted = false;
    private XunApplication application;
    /**
     * The login row stays hidden until routing decides the user must log in; the processing row is
     * shown only while the application reports an upgrade.
     */
    LinearLayout xunLoginRow, xunProcessingDBRow;

    /**
     * Non-null only when the launching intent carried a data URI; goToMainMenu adds it as an extra
     * only in that case.
     */
    private Uri redirectURL;

    private LoginActivity loginActivity;
    private MainActivity mainActivity;
    private SetupProfileActivity setupProfileActivity;

    /**
     * Instance used for verifyTranferProcess; the other WalletUtils helpers here are called
     * statically.
     */
    private WalletUtils walletUtils = new WalletUtils();

    /**
     * These fields are shared state for the QR flow: handleResulr fills them from the scanned
     * code, and the verifyInternalAddress and addUpline callbacks overwrite some of them with
     * server values before passing them all on as extras.
     */
    private String wallet_type, receiver_address, wallet_id, amount, address_type, receiver_number,
            receiver_external_address, subject, description;
    /**
     * Created here and handed to verifyTranferProcess in the addUpline transfer path;
     * getUplineFlags dismisses it on errors.
     */
    private LoadingDialog loadingDialog;

    /**
     * Order matters: user data is loaded before anything reads credentials, the deep link is
     * captured before routing can use it, and the timer starts before the log-table task so
     * routing does not wait on that task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // application must be assigned first, because createDefaultNotificationChannel and the
        // timer runnable both read this field.
        application = (XunApplication) this.getApplication();
        application.setCurrentActivity(this);
        application.loadUserDataFromLocal();

        application.getWalletInfo();
        loadingDialog = new LoadingDialog(this);
        /**
         * Call this method to check deep link which is opened when application is installed.
         */
        Intent intent = getIntent();
        // The static flag marks the session as opened from a link, and the URI is kept for
        // goToMainMenu.
        if (intent != null && intent.getData() != null) {
            XunApplication.isFromDeepLink = true;
            /**
             * Retrieve deep link from intent; it is passed on to the main menu.
             */
            redirectURL = intent.getData();
        }

        Log.i(tag, "startApp 2");

        Log.i("tag","get password for XUN API : " + (TextUtils.isEmpty(application.getPassword()) ? "empty" : "set"));
        /**
         * Create notification channel message for android 8.0 and more version device.
         */
        createDefaultNotificationChannel();

        /**
         * Cancel all the notification from notification panel
         */
        try {
            Log.i(tag, "Cancel All Notification 6");
            // Badge and panel are cleared inside one try, so a failure in the badge library or the
            // notification service is only printed and does not stop onCreate.
            ShortcutBadger.applyCount(getApplicationContext(), 0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            // Clears the application's own record of shown notifications so it matches the now
            // empty panel.
            application.notificationCollection.clear();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Declared final so the timer runnable can read currentAction for its log line.
        final SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);

        ImageView xunLogo;
        xunLogo = findViewById(R.id.xun_logo);
        xunLoginRow = findViewById(R.id.xunLoginRow);
        xunProcessingDBRow = findViewById(R.id.xunProcessingDBRow);

        // Hidden until routing or a permission result makes it visible again.
        xunLoginRow.setVisibility(View.GONE);

        TextView xunTnCLine1 = findViewById(R.id.xunTnCLine1);
        TextView xunTnCLine2 = findViewById(R.id.xunTnCLine2);
        TextView agreeBtn = findViewById(R.id.agreeBtn);
        // Opens the terms screen without finishing, so going back returns here with the buttons
        // still shown.
        xunTnCLine2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToTnC();
            }
        });
        // Agreeing goes to login and finishes this screen.
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToLogin();
            }
        });
        /**
         * Call timer for delay update database status.
         */
        final Handler handler = new Handler();
        // TimerTask.run executes on the Timer's own thread, so each tick posts to the Handler
        // created here on the main thread; views may only be touched there.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Log.i(tag, "timer 123");
                        /**
                         * Get database status from application class.
                         */
                        if (!application.isOnUpgrade()) {
                            // With a fixed-rate schedule, several runnables can already be queued
                            // before timer.cancel takes effect, so only the first one to get here
                            // routes.
                            if (isRouted) {
                                return;
                            }
                            isRouted = true;
                            /**
                             * Cancel timer and redirect to specific activity.
                             */
                            timer.cancel();
                            xunProcessingDBRow.setVisibility(View.GONE);
                            Intent intent = getIntent();
                            Log.i(tag, "action = " + intent.getAction());
                            Log.i(tag, "data string = " + intent.getDataString());
                            Log.i(tag, "data = " + intent.getData());
                            Log.i(tag, "type = " + intent.getType());
                            Log.i(tag, "extras = " + intent.getExtras());

                            Log.i(tag, "username = " + application.getUsername());
                            Log.i(tag, "password = " + (TextUtils.isEmpty(application.getPassword()) ? "empty" : "set"));
                            Log.i(tag, "displayName = " + application.getDisplayName());
                            Log.i(tag, "displayName = " + application.getDisplayPicture());
                            Log.i(tag, "currentAction = " + sharedPreferences.getString("currentAction", ""));

                            // Routing reads username, password and the registration flags loaded
                            // in onCreate.
                            checkGrantedPermissions();
                        }else{
                            // The upgrade is still running, so the processing row is shown and the
                            // next tick checks again.
                            xunProcessingDBRow.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        timer = new Timer();
        // First tick after 300 ms, then every 300 ms; if the upgrade ends at 1000 ms, the tick at
        // 1200 ms is the first to route.
        timer.scheduleAtFixedRate(timerTask, 300, 300);

        /**
         * Rotate the daily message log tables (today and yesterday) in background.
         */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... comment) {
                // Runs in doInBackground, so the table changes stay off the main thread.
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                long ts = System.currentTimeMillis();
                Date date = new Date(ts);
                Calendar currentGmtTime = Calendar.getInstance();
                currentGmtTime.setTime(date);
                // Formatting with yyyyMMdd and parsing the result gives an eight-digit day number
                // that increases with the date.
                long currentLogNumber = Long.valueOf(DateTimeFormatting
                        .getDateTime("yyyyMMdd", currentGmtTime.getTimeInMillis()));
                Calendar olderGmtTime = Calendar.getInstance();
                olderGmtTime.setTime(date);
                // Calendar.add handles month and year rollover, so on the first of a month the
                // older number is the last day of the previous month.
                olderGmtTime.add(Calendar.DATE, -1);
                long olderLogNumber = Long.valueOf(DateTimeFormatting
                        .getDateTime("yyyyMMdd", olderGmtTime.getTimeInMillis()));
                // Both day numbers are passed together; the helper decides what to create and what
                // to drop.
                databaseHelper.createAndDeleteLogTable(currentLogNumber, olderLogNumber);
                return null;
            }
        };

        // Starts the background rotation; onCreate returns without waiting for it.
        task.execute();
    }

    /**
     * Request code 1 is the one permissionDialog uses. When the request is cancelled the arrays
     * are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 1) {
            int result = -1;
            if (grantResults.length > 0) {
                result = grantResults[0];
            }
            // The login row is shown whatever the user chose, so login never waits on these
            // permissions.
            xunLoginRow.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Chooses where the user goes. With no stored username or password, the login row is shown,
     * possibly after a permission prompt. If the user is registered with a profile, the main menu
     * or business list opens after 100 ms. If registered without a profile, setup opens. In any
     * other case the login row is shown.
     */
    public void checkGrantedPermissions(){
        Log.d(tag, "checkGrantedPermissions: username->"+application.getUsername());
        Log.d(tag, "checkGrantedPermissions: accountID->"+application.getAccountID());
        Log.d(tag, "checkGrantedPermissions: getPassword->"+(TextUtils.isEmpty(application.getPassword()) ? "empty" : "set"));
        Log.d(tag, "checkGrantedPermissions: getIsRegistered->"+application.getIsRegistered());
        Log.d(tag, "checkGrantedPermissions: getIsProfileSet->"+application.getIsProfileSet());

        // Uses equals("") on both values, so the getters must return non-null strings.
        if(application.getUsername().equals("") || application.getPassword().equals("")){
            // The badge is reset except when the current launcher package is listed in the
            // miui_launcher array resource.
            if (!Arrays.asList(getResources().getStringArray(R.array.miui_launcher)).contains(application.getLauncherPackageName())) {
                ShortcutBadger.applyCount(getApplicationContext(), 0);
            }
            // All three permissions granted means no prompt is needed.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                xunLoginRow.setVisibility(View.VISIBLE);
            } else {
                // The prompt exists only on API 23 and later, and it asks for storage and contacts
                // only.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS)) {
                        permissionDialog();
                    }
                }
                // Shown whether or not the dialog appears; the dialog sits above the row.
                xunLoginRow.setVisibility(View.VISIBLE);
            }
        }else if(application.getIsRegistered() && application.getIsProfileSet()){
            // The messaging token is refreshed before routing, and the 100 ms delay below does not
            // wait for it to finish.
            application.updateFCMAccessToken();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A non-empty account ID that does not contain the mobile number opens the
                    // business list. For example, account "shop1@x" with mobile "6012" goes there,
                    // while account "6012@x" goes to the main menu.
                    if(!application.getAccountID().isEmpty() && !application.getAccountID().contains(application.getMobileNumber())){
                        goToBusinessAccount();
                    }else{
                        // Backfills the nickname from the display name and rebuilds the account ID
                        // as mobile@host when no nickname is stored.
                        if(application.getUserNickName().isEmpty() && !application.getDisplayName().isEmpty()) {
                            application.setUserNickName(application.getDisplayName());
                            application.setAccountID(application.getMobileNumber() + "@" + BuildConfig.host);
                        }
                        goToMainMenu();
                    }
                }
            }, 100);
        }else if(application.getIsRegistered()){
            // The user is registered but has no profile yet.
            goToSetupProfile();
        }else{
            // The user has credentials but is not registered, so login is offered.
            xunLoginRow.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Explains the request before the system prompt. Continue asks for storage and contacts with
     * code 1, which onRequestPermissionsResult handles. Cancelling only closes the dialog; the
     * login row is already visible.
     */
    public void permissionDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.splash_dialog_msg_request_permission);
        alertDialogBuilder.setPositiveButton(R.string.all_dialog_continue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_CONTACTS}, 1);

                    }
                });

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                dialog.dismiss();
            }
        });

        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing login instance, and finish removes the splash
     * from the back stack so back does not return here.
     */
    private void goToLogin()
    {
        Log.i(tag, "goToLogin() 3");
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void goToSetupProfile()
    {
        Log.i(tag, "goToSetupProfile() 5");
        Intent i = new Intent(this, SetupProfileActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * The deep link travels as its string form under "redirectUrl"; the main screen must parse it
     * back.
     */
    private void goToMainMenu() {
        Log.i(tag, "goToMainMenu()");
        Intent i = new Intent(this, Navigation2Activity.class);
        if (redirectURL != null) {
            Log.d(tag, "REDIRECT URL = " + redirectURL.toString());
            i.putExtra("redirectUrl", redirectURL.toString());
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }
    /**
     * Opened for accounts whose ID does not contain the mobile number; same flags and finish as
     * the other routes.
     */
    private void goToBusinessAccount() {
        Log.i(tag, "goToBusinessAccount");
        Intent i = new Intent(this, LiveChatListingActivity2.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Not finished, unlike the routing methods, so the splash stays below the terms screen.
     */
    public void goToTnC(){
        Log.i(tag, "goToTnC()");
        Intent i = new Intent(this, TnCActivity.class);
        startActivity(i);
    }

    /**
     * Cancelling stops new ticks, and setting isRouted makes any runnable already posted to the
     * Handler return without routing from a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        Log.i(tag, "onDestroy()");
        if (timer != null) {
            timer.cancel();
        }
        isRouted = true;
        super.onDestroy();
    }

    /**
     * Only on API 26 and later. Groups and channels are created only when the app has no channels
     * yet, so later launches keep whatever the user changed. XUN_CHANNEL_GROUPS must hold at least
     * two groups, since indexes 0 and 1 are read.
     */
    private void createDefaultNotificationChannel()
    {
        NotificationManager notificationManager =
                (NotificationManager) this.application.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.i(tag, "createDefaultNotificationChannel()");
            // Create notification channel for message
            if (notificationManager.getNotificationChannels().isEmpty())
            {
                notificationManager.createNotificationChannelGroups(application.XUN_CHANNEL_GROUPS);

                NotificationChannel notificationChannel =
                        new NotificationChannel("message_notifications", "Message Notifications", NotificationManager.IMPORTANCE_HIGH);
                // The pattern waits 500 ms, then vibrates for 1000 ms.
                notificationChannel.setVibrationPattern(new long[] {500, 1000});
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setGroup(application.XUN_CHANNEL_GROUPS.get(0).getId());
                notificationManager.createNotificationChannel(notificationChannel);
                // Create silent notification channel
                notificationChannel = new NotificationChannel(
                        "message_silent", "Silent notifications", NotificationManager.IMPORTANCE_LOW);
                // A null sound and zero-length vibration keep this low-importance channel silent.
                notificationChannel.setSound(null, null);
                notificationChannel.setVibrationPattern(new long[] {0, 0});
                notificationChannel.setGroup(application.XUN_CHANNEL_GROUPS.get(1).getId());
                notificationManager.createNotificationChannel(notificationChannel);
                // The default channel id is stored only when the channels are first created; later
                // runs just log the stored id.
                application.setCurrentMessageChannelId("message_notifications");
                Log.i(tag, "Default message channel id - " + "message_notifications");
            }
            else
            {
                Log.w(tag, "There are notification channels");
                for (NotificationChannel notificationChannel: notificationManager.getNotificationChannels())
                    Log.i(tag, "Notification channel found: " + notificationChannel.getId());
                Log.w(tag, "Shared preferences channel id - " + application.getCurrentMessageChannelId());
            }
        }
    }
    /**
     * Handles a scanned QR text. A known wallet type leads to address validation. Other text is
     * treated as a URL: app referral or payment links are handled here and other openable links
     * are sent to the system. Text that is not openable shows one of two dialogs. Empty input does
     * nothing.
     */
    private void handleResulr(String result) {
        Log.i("tag","QRCode send1 = " + result + " find here");
        Boolean isExternal = false;
        if(!result.isEmpty()){
            // The array is read as wallet type, address, amount and an address-input flag as a
            // "true"/"false" string, so it must have at least four entries.
            String[] qrDataArray = WalletUtils.analyseScannedQRCode(result);
            wallet_type = qrDataArray[0];
            receiver_address = qrDataArray[1];
            receiver_external_address = qrDataArray[1];
            amount = qrDataArray[2];
            Boolean addressInputEnabled = Boolean.valueOf(qrDataArray[3]);

            SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            wallet_id = WalletUtils.getWalletId(getApplicationContext(), wallet_type);

            // A non-empty wallet id means the scanned wallet type is one the user holds.
            if(wallet_id.length() > 0) {
                // Sending needs a private key both in preferences and in the application; if
                // either is empty, the user is told to register or restore.
                if (sharedPreferences.getString("cryptoPrivateKey", "").equals("") || application.getCryptoPrivateAddress().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please register or restore your wallet in order to send coins");
                    builder.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> dialogInterface.dismiss() );
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // When the flag is true (no address was found), nothing further happens here.
                    if(!addressInputEnabled) {
                        verifyInternalAddress();
                    }
                }
            }else{
                // With no matching wallet, the raw text is tried as a URL and acted on only if
                // some activity can view it.
                Uri webpage = Uri.parse(result);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Links containing this host string are handled in-app; a referral parameter
                    // takes priority over a qr parameter.
                    if (result.contains("coinapp.example")) {
                        if (result.contains("ref=")) {
                            // Takes the text after the first "ref=", so "...?ref=abc" gives "abc".
                            // An empty internal address makes addUpline open the plain scan
                            // screen.
                            String referrer = result.split("ref=")[1];
                            address_type = "internal";
                            addUpline("", referrer);
                        } else {
                            // The qr parameter is Base64 of key=value pairs joined by '&'
                            String encodedQR = result.split("qr=")[1];
                            byte[] asBytes = Base64.decode(encodedQR, Base64.NO_WRAP);
                            String decodedQR = new String(asBytes, StandardCharsets.UTF_8);
                            String qr_data[] = decodedQR.split("&");
                            HashMap<String, String> data = new HashMap<>();
                            for (String s : qr_data) {
                                Log.d(tag, "string = " + s);
                                // For "amount=5" the key is amount and the value is "5". For
                                // "subject=" the split yields only the key, so the value is "".
                                // For "k=a=b" the value is "a".
                                String keyValue[] = s.split("=");
                                String value = "";
                                if (keyValue.length > 1){
                                    value = keyValue[1];
                                }
                                data.put(keyValue[0], value);
                            }
                            // Keys missing from the decoded data give null fields.
                            wallet_type = data.get("wallettype");
                            receiver_address = data.get("address");
                            receiver_external_address = data.get("address");
                            amount = data.get("amount");
                            subject = data.get("subject");
                            description = data.get("description");

                            Log.d(tag, wallet_type + " | " + receiver_address + " | " + amount + " | " + subject + " | " + description);

                            wallet_id = WalletUtils.getWalletId(getApplicationContext(), wallet_type);
                            // This path validates the decoded address directly, with the wallet id
                            // looked up from the decoded type.
                            verifyInternalAddress();
                        }
                    } else {
                        // Links that are openable but not handled in-app go to the system's
                        // viewer.
                        startActivity(intent);
                    }
                } else if(!WalletUtils.getWalletId(getApplicationContext(), "theNuxCoin").equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Invalid QR");
                    builder.setMessage(result);
                    builder.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> dialogInterface.dismiss() );
                    AlertDialog alert = builder.create();
                    alert.show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Create Wallet");
                    builder.setMessage("Do you want to create a wallet now?");
                    builder.setPositiveButton("CREATE NOW", (di, i) -> {
                        Intent intent1 = new Intent();
                        intent1.setAction("setViewPagerToWallet");
                        di.dismiss();
                    });
                    builder.setNegativeButton("NOT NOW", (di, i) -> di.dismiss() );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Asks the validateAddress command, as an external transaction, whether receiver_address is
     * internal or external for wallet_type. The response data is parsed as JSON with address,
     * addressType and status.
     */
    private void verifyInternalAddress(){
        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, application.getApplicationContext());
        secondCurlWebService.setCommand("validateAddress");
        secondCurlWebService.setUrl("https://crypto.wallet.example/bcForwarder.php");

        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("address",receiver_address);
        inputMap.put("walletType",wallet_type);
        inputMap.put("transactionType","external");
        secondCurlWebService.setInputMap(inputMap);

        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                try {
                    JSONObject jObject = new JSONObject(response.getData());
                    String address = jObject.get("address").toString();
                    address_type = jObject.get("addressType").toString();
                    String status = jObject.get("status").toString();

                    Log.i(tag,"cheok callCryptoAPIValidateAddress get address = " + address + ", addressType = " + address_type + ", status = " + status);
                    // An internal address is resolved to its owner through addUpline, with no
                    // referrer.
                    if (address_type.equalsIgnoreCase("internal")) {
                        addUpline(address, "");

                    } else if (address_type.equalsIgnoreCase("external")) {
                        //external wallet address
                        if (!TextUtils.isEmpty(amount) && Double.parseDouble(amount) > 0) {
                            walletUtils.verifyTranferProcess(address_type, amount, wallet_type, receiver_address, receiver_number, subject, description, receiver_external_address, getApplicationContext(), null);
                        } else {
                            //amount is empty
                            Intent intent = new Intent(SplashActivity.this, ScanCodeInputActivity.class);
                            intent.putExtra("receiver_address", receiver_address);
                            intent.putExtra("receiver_external_address", receiver_external_address);
                            intent.putExtra("wallet_type", wallet_type);
                            intent.putExtra("wallet_id", wallet_id);
                            intent.putExtra("address_type", address_type);
                            intent.putExtra("receiver_number", receiver_number);
                            intent.putExtra("qr_type", "mycoinqr");
                            intent.putExtra("amount", amount);
                            intent.putExtra("subject", subject);
                            intent.putExtra("description", description);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Log.i(tag, "cheok callCryptoAPIValidateAddress invalid address");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onTaskError(SecondCurlResponse response) {

            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {

            }
        });

        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Posts the user's stream id with an internal address or a referrer code. The server reply
     * overwrites receiver_address and receiver_number. A non-empty internal address continues the
     * coin send; an empty one (the referral-link case) opens the scan screen in "myqr" mode.
     */
    private void addUpline(String internal_address, String ref){
        JsonObject postData = new JsonObject();
        postData.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        postData.addProperty("internal_address", internal_address);
        postData.addProperty("ref",ref);

        Gson gson = new Gson();

        // execute asynch task to register the referrer of this user
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl("/xun/app/user/referral/referrer/add");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(postData));

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The response's "data" map must contain internal_address and username, because
                // toString is called on both.
                Map<String, Object> dataMap = (Map<String, Object>) response.getData().get("data");
                receiver_address = dataMap.get("internal_address").toString();
                receiver_number = dataMap.get("username").toString();
                Log.d(tag, "receiver address = " + receiver_address);
                Log.d(tag, "receiver number = " + receiver_number);
                if(internal_address.length() > 0){
                    Log.d(tag, "internal address > 0 = " + internal_address);
                    Log.d(tag, "amount = " + amount);
                    // Same rule as the external branch of verifyInternalAddress: only a positive
                    // amount skips the input screen, and here the loading dialog is passed along.
                    if(!TextUtils.isEmpty(amount) && Double.parseDouble(amount) > 0) {
                        walletUtils.verifyTranferProcess(address_type, amount, wallet_type, receiver_address, receiver_number, subject, description, receiver_external_address, getApplicationContext(), loadingDialog);
                    }else{
                        //amount is empty
                        Intent intent = new Intent(SplashActivity.this, ScanCodeInputActivity.class);
                        intent.putExtra("receiver_address", receiver_address);
                        intent.putExtra("receiver_external_address", receiver_external_address);
                        intent.putExtra("wallet_type", wallet_type);
                        intent.putExtra("wallet_id", wallet_id);
                        intent.putExtra("address_type", address_type);
                        intent.putExtra("receiver_number", receiver_number);
                        intent.putExtra("qr_type", "mycoinqr");
                        intent.putExtra("amount", amount);
                        intent.putExtra("subject", subject);
                        intent.putExtra("description", description);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    Intent intent = new Intent(SplashActivity.this, ScanCodeInputActivity.class);
                    intent.putExtra("receiver_address", receiver_address);
                    intent.putExtra("receiver_external_address", receiver_external_address);
                    intent.putExtra("receiver_number", receiver_number);
                    intent.putExtra("address_type", address_type);
                    intent.putExtra("qr_type", "myqr");
                    startActivity(intent);
                    finish();
                }

                // Set after any successful response, in either branch.
                application.setisUplineAdded(true);
            }
        });

        // For connection error
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // Both error listeners show the service message in a long toast and go no further.
                Toast.makeText(getApplicationContext(),
                        "onConnectionError   :- " + response.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });

        // For message error if system cannot handle the response message
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Toast.makeText(getApplicationContext(),
                        "onTaskError   :- " + response.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the referral status for the current user and stores two flags on the application.
     */
    private void getUplineFlags() {
        JsonObject postData = new JsonObject();
        postData.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);

        Gson gson = new Gson();

        // execute asynch task to check upline flag
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl("/xun/app/user/referral/status");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(postData));

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Map<String, Object> dataMap = (Map<String, Object>) response.getData().get("data");
                // has_upline must be a String, and only "true" counts.
                String has_upline = (String) dataMap.get("has_upline");
                Object has_received_freecoin = dataMap.get("has_received_freecoin");
                application.setisUplineAdded(has_upline.equals("true"));
                // String.valueOf accepts both Boolean true and the string "true"; null becomes
                // "null" and gives false.
                application.setIsUplineBonusReceived("true".equals(String.valueOf(has_received_freecoin)));
            }
        });

        // For connection error
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // Errors close the shared loading dialog and log the message; the flags keep their
                // previous values.
                loadingDialog.dismiss();
                Log.d(tag, response.getMessage());
            }
        });

        // For message error if system cannot handle the response message
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                loadingDialog.dismiss();
                Log.d(tag, response.getMessage());
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
