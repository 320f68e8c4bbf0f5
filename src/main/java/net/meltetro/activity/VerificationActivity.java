/*
 * Runs the phone-number verification screen for two flows: signing in with a code sent to the
 * number (when the intent carries a mobileNumber extra), and moving an account to a new number.
 * Text typed into one code field is copied one character per box into five single-character boxes
 * by a TextWatcher, and a fifth character sends the code through callWebservice, which picks its
 * handling by the request path. Shared flags order the work: isProcessing blocks a second request
 * while one is in flight, cdt counts down to the resend button, and verificationTimer locks the
 * field after a rejected code that carries a timeout. A local broadcast with the verificationCode
 * action can fill the field, which takes the same path as typing. On success the session in
 * XunApplication and MyXMPP is rewritten and the next screen is started.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.receiver.SMSReceiver;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class VerificationActivity extends AppCompatActivity {

    private XunApplication application;
    /**
     * Display boxes that each hold one character of verificationCodeText; the watcher rewrites
     * them from that field on every change, so they are never the source of input.
     */
    public EditText verificationCode1, verificationCode2, verificationCode3, verificationCode4, verificationCode5;
    public EditText verificationCodeText;
    public LinearLayout progressRow;
    /**
     * Five-character code rebuilt from the boxes just before it is sent.
     */
    public String verificationCode;
    public TextView verificationCountDownMsg, progressCountDownMsg, resendCodeBtn;
    /**
     * cdt counts down to the resend button; verificationTimer drives the lockout progress bar
     * after a rejected code that came with a timeout.
     */
    public CountDownTimer cdt, verificationTimer;
    public ProgressBar progressBar;
    public InputMethodManager inputMethodManager;
    public Toolbar verificationToolBar;
    private DatabaseHelper db;
    private NetworkConnection networkConnection;
    /**
     * Filled from the oldNumber, newNumber and mobileNumber extras; getStringExtra returns null
     * for an absent extra, so these defaults do not survive onCreate.
     */
    public String mobile = "";
    public String newMobile = "";
    public String mobileNumber = "";
    private Dialog loadingDialog;
    private TextView loadingText;
    /**
     * Resend wait in seconds, taken from the timeOut extra and later from each resend response; 0
     * or less shows the resend button at once.
     */
    public long resendCountDown = 0;
    /**
     * True from the moment a request is sent until a response handler or a dialog button clears
     * it; the watcher and the resend button both check it before sending.
     */
    public boolean isProcessing = false;
    public final static int MAIN_ACTIVITY_REQUEST_CODE = 1;
    public final static String SUCCESS = "Success";
    public final static String ERROR = "Error";
    public final static String NO_CONNECTION = "No Connection";
    private String tag = this.getClass().getSimpleName();
    /**
     * True while the lockout timer ticks; the watcher then wipes anything typed.
     */
    public boolean isProgressBarCountdown = false;
    /**
     * Set just before the watcher clears the field itself, because that setText re-enters
     * afterTextChanged; the re-entered call sees the flag, resets it and returns without wiping
     * again.
     */
    public boolean isClearTextByCode = false;
    /**
     * Set when the code expires or the number change succeeds, cleared when the resend countdown
     * ends; in this class it is otherwise only written to the log.
     */
    public boolean waitForResendCountdown = false;
    private SMSReceiver smsReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Takes the shared DatabaseHelper and NetworkConnection instances when the activity object is
     * built, before onCreate runs.
     */
    public VerificationActivity() {
        this.db = DatabaseHelper.getInstance();
        this.networkConnection = NetworkConnection.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.application = (XunApplication) this.getApplication();
        // Registers this screen as the application's current activity.
        this.application.setCurrentActivity(this);

        setContentView(R.layout.activity_verification);

        this.mobile = this.getIntent().getStringExtra("oldNumber");
        this.newMobile = this.getIntent().getStringExtra("newNumber");
        this.mobileNumber = this.getIntent().getStringExtra("mobileNumber");
        // With no timeOut extra the wait is 0, so setCountDownTimer below shows the resend button
        // right away.
        this.resendCountDown = this.getIntent().getLongExtra("timeOut", 0);
        Log.i(this.tag, "111=>" + this.mobile + ",,,,,,," + this.newMobile + resendCountDown);

        // In the sign-in flow the number to verify is the oldNumber extra, so newMobile is set to
        // it; the title, the resend request and the stored account ID then all use that one
        // number.
        if (this.mobileNumber != null) {
            this.newMobile = this.mobile;
        }
        // When the extra is absent, getStringExtra returns null and isEmpty throws; the catch
        // swallows that, so no dialog is shown.
        try {
            if (!this.getIntent().getStringExtra("errorMsg").isEmpty()) {
                this.displayDialog(ERROR, this.getIntent().getStringExtra("errorMsg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The watcher is attached further down, so this prefill neither fills the five boxes
            // nor sends the code.
            if (!this.getIntent().getStringExtra("verificationCode").isEmpty()) {
                String verifCode = this.getIntent().getStringExtra("verificationCode");
                ((EditText) findViewById(R.id.verificationCode)).setText(verifCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A full-screen translucent overlay that the back key cannot cancel; it stays up until
        // dismissLoadingDialog or onDestroy removes it.
        this.loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        this.loadingDialog.setCancelable(false);

        // Inflated with no parent, because the dialog becomes the layout's parent through
        // setContentView.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        this.loadingText = linearLayout.findViewById(R.id.loadingText);
        this.loadingDialog.setContentView(linearLayout);

        ExceptionReporter.register(this, "", this.application.isSendCrashReportOnOff());
        // Replaces the handler for uncaught exceptions on every thread of the process, not just
        // for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        this.verificationToolBar = findViewById(R.id.verificationToolBar);
        setSupportActionBar(this.verificationToolBar);
        getSupportActionBar().setTitle(General.formatPhoneNumberToInternationalFormat(this.newMobile, this.application));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // Must be obtained before setupBroadcastReceiver, which registers with it; onDestroy
        // unregisters through the same instance.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.verificationToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // All views are looked up before the receiver and the watcher are set up, since both write
        // to them.
        this.verificationCodeText = findViewById(R.id.verificationCode);
        this.verificationCode1 = findViewById(R.id.verificationCode1);
        this.verificationCode2 = findViewById(R.id.verificationCode2);
        this.verificationCode3 = findViewById(R.id.verificationCode3);
        this.verificationCode4 = findViewById(R.id.verificationCode4);
        this.verificationCode5 = findViewById(R.id.verificationCode5);
        this.verificationCountDownMsg = findViewById(R.id.verificationCountDownMsg);
        this.progressCountDownMsg = findViewById(R.id.progressCountDownMsg);
        this.resendCodeBtn = findViewById(R.id.resendCodeBtn);
        this.progressBar = findViewById(R.id.determinateBar);
        this.progressRow = findViewById(R.id.progressRow);

        setupBroadcastReceiver();

        this.verificationCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Consumes the re-entry caused by the watcher's own clear below.
                if (isClearTextByCode) {
                    isClearTextByCode = false;
                } else {
                    // While locked out, any input is wiped at once.
                    if (isProgressBarCountdown) {
                        isClearTextByCode = true;
                        verificationCodeText.setText("");
                        verificationCode1.setText("");
                        verificationCode2.setText("");
                        verificationCode3.setText("");
                        verificationCode4.setText("");
                        verificationCode5.setText("");
                        Log.i(tag, "Progress: " + isProgressBarCountdown + ", Wait: " + waitForResendCountdown);
                    } else {
                        if (!verificationCodeText.getText().toString().equals("")) {
                            Log.d(tag, "Text : " + verificationCodeText.getText().toString());
                            // The look-ahead splits between every pair of characters, so "123"
                            // gives ["1","2","3"]; boxes 1 to 3 get those and boxes 4 and 5 are
                            // cleared by the else branches. A sixth character gives a sixth
                            // element, which no box uses.
                            String[] codeDigits = verificationCodeText.getText().toString().split("(?!^)");
                            if (codeDigits.length >= 1 && codeDigits[0].length() == 1) {
                                verificationCode1.setText(codeDigits[0]);
                            } else {
                                verificationCode1.setText("");
                            }

                            if (codeDigits.length >= 2 && codeDigits[1].length() == 1) {
                                verificationCode2.setText(codeDigits[1]);
                            } else {
                                verificationCode2.setText("");
                            }

                            if (codeDigits.length >= 3 && codeDigits[2].length() == 1) {
                                verificationCode3.setText(codeDigits[2]);
                            } else {
                                verificationCode3.setText("");
                            }

                            if (codeDigits.length >= 4 && codeDigits[3].length() == 1) {
                                verificationCode4.setText(codeDigits[3]);
                            } else {
                                verificationCode4.setText("");
                            }

                            // Only a fifth character triggers a send; the loading overlay is shown
                            // before the isProcessing check, so a repeat while a request is in
                            // flight shows it but sends nothing.
                            if (codeDigits.length >= 5 && codeDigits[4].length() == 1) {
                                verificationCode5.setText(codeDigits[4]);

                                hideSoftKeyboard();

                                displayLoadingDialog(getString(R.string.verification_dialog_loading_validating_code));

                                if (!isProcessing) {
                                    Log.i(tag, "Verification Code...");
                                    if (networkConnection.checkConnection()) {
                                        // The code is rebuilt from the boxes, which hold at most
                                        // the first five characters of the field.
                                        verificationCode = verificationCode1.getText().toString() + verificationCode2.getText().toString() + verificationCode3.getText().toString() + verificationCode4.getText().toString() + verificationCode5.getText().toString();
                                        isProcessing = true;

                                        JsonObject jsonInput = new JsonObject();
                                        String oldNumber = mobile;
                                        jsonInput.addProperty("mobile", oldNumber);
                                        jsonInput.addProperty("new_mobile", newMobile);
                                        jsonInput.addProperty("verify_code", verificationCode);
                                        Gson gson = new Gson();

                                        String encodedVerificationCode = "";
                                        String encodedWhenQueryString = "";
                                        try {
                                            // Encodes, strips every literal '+' and '-' (spaces
                                            // become '+' in URLEncoder), turns the encoded leading
                                            // plus back into '+', then encodes again. Trace for
                                            // "+12 34-5": "%2B12+34-5", then "%2B12345", then
                                            // "+12345", then "%2B12345".
                                            encodedWhenQueryString = URLEncoder.encode(URLEncoder.encode(oldNumber, "UTF-8").replaceAll("[+-]","").replace("%2B", "+"), "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            encodedVerificationCode = URLEncoder.encode(verificationCode, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        // A mobileNumber extra marks the sign-in flow, which
                                        // verifies through a GET query; otherwise the code goes as
                                        // a JSON body to the change-number endpoint with the old
                                        // number, the new number and the code.
                                        if (mobileNumber != null) {
                                            Log.i(tag, "loginActivity");
                                            callWebservice("/xun/register/verifycode/verify?mobile=" + encodedWhenQueryString + "&verify_code=" + encodedVerificationCode, CurlWebService.RequestMethod.GET, "", null);
                                        } else {
                                            Log.i(tag, "changeNumberActivity");
                                            callWebservice("/xun/user/setting/account/change_number", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
                                        }
                                    } else {
                                        // With no connection the overlay is removed and
                                        // isProcessing stays false, so the next edit can try
                                        // again.
                                        dismissLoadingDialog();
                                        displayDialog(NO_CONNECTION, null);
                                    }
                                }

                            } else {
                                verificationCode5.setText("");
                            }
                        } else {
                            verificationCode1.setText("");
                            verificationCode2.setText("");
                            verificationCode3.setText("");
                            verificationCode4.setText("");
                            verificationCode5.setText("");
                        }
                    }
                }
            }
        });

        if (this.cdt != null) {
            this.cdt = null;
        }

        // Starts the resend countdown from the intent's timeout; the response to each resend
        // restarts it with the server's new value.
        setCountDownTimer(resendCountDown);

        this.resendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignored while a request is in flight; the flag is cleared by the resend response
                // handler.
                if (isProcessing)
                    return;

                if (networkConnection.checkConnection()) {
                    displayLoadingDialog(getString(R.string.verification_dialog_loading_resending_code));
                    isProcessing = true;

                    String encodedNewMobile = "";
                    try {
                        // Only one pass of encoding here, unlike the verify query.
                        encodedNewMobile = URLEncoder.encode(newMobile, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The response's timeout is read by the verifycode/get branch of
                    // callWebservice, which restarts the countdown; an error goes to the task
                    // error listener, which also clears the code field.
                    callWebservice("/xun/register/verifycode/get?mobile=" + encodedNewMobile + "&language=0&change_number=0&device=Android&os_version=" + (Build.VERSION.RELEASE) + "&phone_model=" + (Build.BRAND) + " " + (Build.MODEL), CurlWebService.RequestMethod.GET, "", null);
                } else {
                    displayDialog(NO_CONNECTION, null);
                }

            }
        });

        // Focus must be on the code field before asking for the keyboard, since the keyboard is
        // requested for that view.
        this.verificationCodeText.requestFocus();
        openSoftKeyboard();

        // Gives every view except text fields a touch handler that hides the keyboard.
        setupUI(this.findViewById(R.id.verificationID));

        // Range 0 to 100 matches the percentage computed in setProgressTimer.
        this.progressBar.setMax(100);
        this.progressBar.setProgress(0);
    }

    @Override
    public void onDestroy() {

        Log.i(tag, "onDestroy()");

        // Dismissed directly because dismissLoadingDialog does nothing once the activity is
        // finishing.
        this.loadingDialog.dismiss();

        // Both timers are cancelled so that no tick touches views after the activity is gone.
        if (this.verificationTimer != null) {
            this.verificationTimer.cancel();
        }

        if (this.cdt != null) {
            this.cdt.cancel();
        }
        this.localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch keeps that from stopping onDestroy before super.onDestroy.
        try{
            unregisterReceiver(this.smsReceiver);
            Log.i(tag, "off");
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //WebService
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle parameters) {

        // Builds one CurlWebService task, attaches success, connection-error and task-error
        // listeners, and runs it. Each listener chooses its branch by checking which path callurl
        // contains, so the three endpoints share one handler. Running on THREAD_POOL_EXECUTOR
        // keeps the request from waiting behind the serial AsyncTasks used for the XMPP connection
        // below.
        Log.i(tag, "callWebservice() at Verification Activity");

        Log.i(tag, "inside webservice");
        CurlWebService curlWebService = new CurlWebService(this.getApplicationContext());

        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {

                Log.i(tag, callurl + " at VerificationActivity (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl + " at VerificationActivity (Code) => " + curlResponse.getCode());
                Log.i(tag, callurl + " at VerificationActivity (Message) => " + curlResponse.getMessage());

                // Raw map of the response payload; each branch below reads keys from it and throws
                // if a key it needs is absent.
                Map data = curlResponse.getData();

                // Only a status of exactly SUCCESS is acted on in this branch.
                if(callurl.contains("/xun/user/setting/account/change_number")) {

                    if(curlResponse.getStatus().equals("SUCCESS")) {
                        isProcessing = false;

                        // The resend countdown and lockout timer are stopped, and the resend
                        // button is shown, only when cdt is still set.
                        if(cdt != null) {
                            cdt.cancel();
                            cdt = null;

                            if(verificationTimer != null) {
                                verificationTimer.cancel();
                                verificationTimer = null;
                            }
                            waitForResendCountdown = true;
                            verificationCountDownMsg.setVisibility(View.GONE);
                            resendCodeBtn.setVisibility(View.VISIBLE);
                        }

                        /**
                         * Disconnect openfire
                         */
                        new AsyncTask<Void, Void, Void>(){
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Network calls cannot run on the main thread. This task and the
                                // reconnect below use the default serial executor of
                                // AsyncTask.execute, so the disconnect finishes before the connect
                                // starts.
                                MyXMPP.connection.disconnect();
                                return null;
                            }
                        }.execute();

                        /**
                         * Update application obj and sharedPref
                         */
                        // The account's user name is the new number's digits.
                        application.setUsername(newMobile.replace("+", ""));
                        // The account ID is the number, "+" included, plus the messaging domain,
                        // as sign-up sets it and as updateNewData moves the wallet rows to.
                        application.setAccountID(newMobile + "@" + BuildConfig.host);
                        // The XMPP login uses the same digits-only name as the application's user
                        // name.
                        MyXMPP.setLoginUser(newMobile.replace("+", ""));
                        application.setMobileNumber(newMobile);

                        // The server issues a new password with the number change; both the stored
                        // session and the XMPP login take it before the reconnect.
                        application.setPassword(data.get("password").toString());
                        MyXMPP.setPasswordUser(data.get("password").toString());

                        //update changeNumber different localdb
                        updateNewData();

                        application.setIsRegistered(false);

                        /**
                         * Reconnect openfire with the new account
                         */
                        new AsyncTask<Void, Void, Void>(){
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    // Connects with the user name and password set above. Any
                                    // failure is only printed, and the user is not told.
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
                                return null;
                            }
                        }.execute();

                        Log.i(tag, "webservices"+curlResponse.getMessage());
                        // The OK button of this dialog leads to toMainActivity; the loading
                        // overlay stays up until then.
                        displayDialog(SUCCESS, curlResponse.getMessage());
                    }

                }

                // Response to a resend: clears isProcessing, reads the new wait from "timeout" and
                // restarts the countdown.
                if(callurl.contains("/xun/register/verifycode/get")) {
                    Log.i(tag, "verification process false 3...");
                    isProcessing = false;
                    resendCountDown = Long.valueOf(data.get("timeout").toString());
                    if(cdt != null) {
                        cdt = null;
                    }
                    setCountDownTimer(resendCountDown);
                    dismissLoadingDialog();
                }

                // Sign-in verification succeeded; both timers are stopped so nothing ticks against
                // the next screen.
                if(callurl.contains("/xun/register/verifycode/verify")) {

                    if(cdt != null) {
                        cdt.cancel();
                        cdt = null;
                        Log.i(tag, "Cancel cdt" + cdt);
                    }

                    if(verificationTimer != null) {
                        verificationTimer.cancel();
                    }

                    Log.i(tag, "Verify code");
                    // The user name comes from the nested "user" object in the response, not from
                    // the number.
                    application.setUsername(((Map)data.get("user")).get("username").toString());
                    Log.d(tag, "onTaskCompleted: set accountID");
                    // newMobile equals mobile in this flow (set in onCreate), so the account ID is
                    // the verified number, "+" included, plus the domain.
                    application.setAccountID(newMobile + "@" + BuildConfig.host);
                    MyXMPP.setLoginUser(((Map)data.get("user")).get("username").toString());
                    application.setPassword(data.get("password").toString());
                    MyXMPP.setPasswordUser(data.get("password").toString());
                    /* Register Public Key to Server */
                    application.uploadRSAPublicKeyToServer();
                    application.setMobileNumber(mobile);

                    // The local database is cleared before either next screen, so the signed-in
                    // account starts from empty local data.
                    db.clearLocalDatabase(null);

                    //if user uninstall the app and try register same number return isRegistered = 1
                    if(data.get("isRegistered").toString().equals("1")) {
                        Log.i(tag, "isRegistered");
                        application.setIsRegistered(true);
                        application.setFirstTimeLoadContact(true);
                        application.currentTabPosition = 0;
                        // CLEAR_TASK with NEW_TASK removes this activity and everything beneath
                        // it, so back does not return to verification.
                        Intent goToRestore2Activity = new Intent(VerificationActivity.this, Restore2Activity.class);
                        goToRestore2Activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goToRestore2Activity);
                    } else {
                        Log.i(tag, "isRegistered else");
                        application.setIsRegistered(false);
                        application.setIsProfileSet(false);

                        application.setFirstTimeLoadContact(true);
                        application.currentTabPosition = 0;

                        Log.i(tag, "verified 125");
                        // The overlay stays up during the switch to profile setup.
                        displayLoadingDialog(getString(R.string.verification_dialog_loading_validating_code));
                        Intent goToSetupProfileActivity = new Intent(VerificationActivity.this, SetupProfileActivity.class);
                        goToSetupProfileActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goToSetupProfileActivity);
                    }

                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // Resets the in-flight flag so the user can retry; the no-connection dialog also
                // resets it from its button.
                isProcessing = false;
                displayDialog(NO_CONNECTION, null);
                dismissLoadingDialog();
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {

                Log.i(tag, "taskerrorlistener");

                // The payload is fetched but not used here; the timeout branch below reads it
                // again.
                curlResponse.getData();

                Log.i(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.i(tag, callurl + " (Message) => " + curlResponse.getMessage());

                isProcessing = false;
                dismissLoadingDialog();

                // Any failure clears the code. With the lockout flag off, the watcher's empty-text
                // branch also clears the boxes.
                verificationCodeText.setText("");
                verificationCode1.setText("");
                verificationCode2.setText("");
                verificationCode3.setText("");
                verificationCode4.setText("");
                verificationCode5.setText("");
                verificationCodeText.requestFocus();

                // Matched against the exact status text. An expired code ends both timers and
                // shows the resend button at once.
                if (curlResponse.getStatus().equals("FAILED :: Code expired")) {
                    Log.i(tag, "taskerrorlistener 1");
                    if (cdt != null) {
                        cdt.cancel();
                    }

                    if(verificationTimer != null) {
                        verificationTimer.cancel();
                    }
                    waitForResendCountdown = true;
                    verificationCountDownMsg.setVisibility(View.GONE);
                    resendCodeBtn.setVisibility(View.VISIBLE);

                    displayDialog(VerificationActivity.ERROR, curlResponse.getMessage());

                    dismissLoadingDialog();
                } else if (curlResponse.getMessage().equals("Please try again after the timeout")) {
                    Log.i(tag, "taskerrorlistener 2");
                    displayDialog(VerificationActivity.ERROR, curlResponse.getMessage());

                    dismissLoadingDialog();
                } else if (curlResponse.getStatus().equals("FAILED :: Code inactivated")) {
                    Log.i(tag, "taskerrorlistener 3");

                    displayDialog(VerificationActivity.ERROR, curlResponse.getMessage());

                    dismissLoadingDialog();
                } else {
                    Log.i(tag, "taskerrorlistener 4");

                    // Any other failure with a timeout locks the field. For example, "timeout" 30
                    // runs setProgressTimer(30). Without a timeout, no dialog is shown; the
                    // overlay was already dismissed above.
                    if(curlResponse.getData().get("timeout") != null) {
                        setProgressTimer(Long.valueOf(curlResponse.getData().get("timeout").toString()));

                        hideSoftKeyboard();
                        displayDialog(VerificationActivity.ERROR, curlResponse.getMessage());

                        dismissLoadingDialog();
                    }
                }
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void toMainActivity() {
        Log.i(tag, "goToMainMenu()");
        // CLEAR_TASK with NEW_TASK clears the back stack under the main screen.
        Intent goToMainActivity = new Intent(this, Navigation2Activity.class);

        goToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goToMainActivity);
        finish();

        finish();

        // Cleared after leaving, so nothing new can start from this screen during the transition.
        isProcessing = false;

        dismissLoadingDialog();
    }

    // Escapes single quotes so a value can be embedded in a quoted SQL literal
    private static String sqlQuote(String value) {
        // Doubling each quote keeps the value inside its SQL string literal: "a'b" becomes "a''b".
        // A null passes through and is concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Rewrites every local row tied to the old number so it points at the new one. Plain-number
     * columns compare the bare number; JID columns compare number plus the messaging domain; the
     * wallet accountID columns compare the number with its "+" plus the domain, the form set by
     * setAccountID.
     */
    public void updateNewData() {
        // The rows hold user names, the numbers' digits.
        String mobile = this.mobile.replace("+", "");
        // These locals shadow the fields. The plain-number and JID updates use the digits-only
        // form, e.g. "+123" becomes "123" and "123@host". The wallet accountID updates use
        // this.mobile and this.newMobile to keep the "+", giving "+123@host".
        String newMobile = this.newMobile.replace("+", "");

        // freeStyleSelect is used here to run UPDATE statements. Each table is updated by its own
        // statement, and every statement matches only its own column.
        String query = "UPDATE chatroom SET chatroom_belong_id = '"+sqlQuote(newMobile)+"' WHERE chatroom_belong_id = '"+sqlQuote(mobile)+"'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE chat SET msg_chatroom_belong_id = '"+sqlQuote(newMobile)+"' WHERE msg_chatroom_belong_id = '"+sqlQuote(mobile)+"'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE business SET business_user_belong_id = '"+sqlQuote(newMobile)+"' WHERE business_user_belong_id = '"+sqlQuote(mobile)+"'";
        DatabaseHelper.freeStyleSelect(query);

        // JID columns hold the digits-only number joined to the messaging domain with "@".
        query = "UPDATE businessaccount SET stream_bare_jid = '"+sqlQuote(newMobile)+"@" + BuildConfig.host + "' WHERE stream_bare_jid = '"+sqlQuote(mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE businessstaff SET stream_bare_jid = '"+sqlQuote(newMobile)+"@" + BuildConfig.host + "' WHERE stream_bare_jid = '"+sqlQuote(mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE livechat SET stream_bare_jid = '"+sqlQuote(newMobile)+"@" + BuildConfig.host + "' WHERE stream_bare_jid = '"+sqlQuote(mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE livechatuser SET stream_bare_jid = '"+sqlQuote(newMobile)+"@" + BuildConfig.host + "' WHERE stream_bare_jid = '"+sqlQuote(mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE livechattopic SET stream_bare_jid = '"+sqlQuote(newMobile)+"@" + BuildConfig.host + "' WHERE stream_bare_jid = '"+sqlQuote(mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

        // wallet_shared_pref has two identity columns: accountID in the "+" form here and username
        // in digits only below.
        query = "UPDATE wallet_shared_pref SET accountID = '"+sqlQuote(this.newMobile)+"@" + BuildConfig.host + "' WHERE accountID = '"+sqlQuote(this.mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE wallet_shared_pref SET username = '"+sqlQuote(newMobile)+"' WHERE username = '"+sqlQuote(mobile)+"'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE wallet SET accountID = '"+sqlQuote(this.newMobile)+"@" + BuildConfig.host + "' WHERE accountID = '"+sqlQuote(this.mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

        query = "UPDATE wallet_transaction SET accountID = '"+sqlQuote(this.newMobile)+"@" + BuildConfig.host + "' WHERE accountID = '"+sqlQuote(this.mobile)+"@" + BuildConfig.host + "'";
        DatabaseHelper.freeStyleSelect(query);

    }

    /**
     * Takes seconds. For example, 90 runs a 90000 ms timer ticking every 1000 ms, and the label
     * shows the remaining whole seconds. Any value of 0 or less shows the resend button
     * immediately.
     */
    public void setCountDownTimer(long countDownSeconds) {
        if (countDownSeconds > 0) {
            verificationCountDownMsg.setVisibility(View.VISIBLE);
            resendCodeBtn.setVisibility(View.GONE);
            cdt = new CountDownTimer(countDownSeconds * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // cdt is nulled when verification or a number change succeeds; a tick that
                    // arrives after that leaves the label alone.
                    if(cdt == null) {
                        return;
                    }

                    String secondsLeft = Long.toString(millisUntilFinished / 1000);
                    String msg = DateTimeFormatting.convertLeftOverTime(secondsLeft);
                    verificationCountDownMsg.setText(getString(R.string.verification_label_resend_code_in, msg));
                }

                @Override
                public void onFinish() {
                    // The countdown has run out, so resending is allowed.
                    waitForResendCountdown = false;
                    verificationCountDownMsg.setVisibility(View.GONE);
                    resendCodeBtn.setVisibility(View.VISIBLE);
                }
            }.start();
        } else {
            verificationCountDownMsg.setVisibility(View.GONE);
            resendCodeBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locks code entry for timeout seconds and fills the progress bar as time passes. The field is
     * disabled on each tick and enabled again in onFinish.
     */
    public void setProgressTimer(final long timeout) {

        this.progressBar.setProgress(0);

        hideSoftKeyboard();
        this.verificationTimer = new CountDownTimer(timeout * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Stops a tick from acting after the timer reference is cleared.
                if(verificationTimer == null) {
                    return;
                }

                // Set on each tick rather than at start, so the watcher only starts wiping input
                // once ticks arrive.
                isProgressBarCountdown = true;

                String secondsLeft = Long.toString(millisUntilFinished / 1000);
                DateTimeFormatting.convertLeftOverTime(secondsLeft);
                // Whole seconds left, as a share of the timeout, subtracted from 100. For timeout
                // 30, the first tick at 29999 ms gives 29 s, so 100 - 96 = 4. At 21000 ms it gives
                // 21/30, so 100 - 70 = 30.
                int percentage = 100 - (int) ((Double.valueOf(String.valueOf(millisUntilFinished / 1000)) / Double.valueOf(String.valueOf(timeout))) * 100);

                progressBar.setProgress(percentage);
                progressRow.setVisibility(View.VISIBLE);
                verificationCodeText.setEnabled(false);
            }

            @Override
            public void onFinish() {

                isProgressBarCountdown = false;

                // Re-enables the field and returns focus to it before reopening the keyboard,
                // since the keyboard targets that view.
                verificationCodeText.setEnabled(true);

                progressBar.setProgress(100);

                progressRow.setVisibility(View.GONE);

                verificationCodeText.requestFocus();
                openSoftKeyboard();
            }
        }.start();
    }

    public void registerSMS() {
    }

    public void openSoftKeyboard() {

        Log.i(tag, "runnikng");
        // SHOW_IMPLICIT asks for the keyboard without forcing it; the request targets the code
        // field, which must hold focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.verificationCodeText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The code field's window token stands for the whole window, so this hides the keyboard
        // whichever view has focus.
        imm.hideSoftInputFromWindow(this.verificationCodeText.getWindowToken(), 0);
    }

    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Returning false lets the touch reach the view's normal handling after the keyboard
            // is hidden. Any touch listener already on the view is replaced.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Recurses into every child, so the whole tree under the root gets the listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public void displayLoadingDialog(String msg) {
        try {
            // Shown only when not already showing, so a second call while it is up does not change
            // the text. A null message hides the label.
            if(!this.isFinishing() && this.loadingDialog != null && !this.loadingDialog.isShowing()) {
                Log.i(tag, "Display Loading...");
                if(msg != null) {
                    this.loadingText.setVisibility(View.VISIBLE);
                    this.loadingText.setText(msg);
                } else {
                    this.loadingText.setVisibility(View.GONE);
                    this.loadingText.setText("");
                }
                this.loadingDialog.show();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoadingDialog() {
        try {
            // Skipped once the activity is finishing; onDestroy dismisses the dialog directly.
            if(!this.isFinishing() && this.loadingDialog != null && this.loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                this.loadingDialog.dismiss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void displayDialog(String title, String msg) {

        Log.i(tag, "Display Dialog");

        // Every OK button resets isProcessing and removes the loading overlay; only the success
        // button also leaves the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Switching on a String throws on null. Any title other than the three constants shows the
        // generic invalid-request message.
        switch(title) {
            case NO_CONNECTION:
                builder.setTitle(R.string.all_dialog_title_network_problem);
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dismissLoadingDialog();

                        isProcessing = false;
                    }
                });
                break;
            case ERROR:
                builder.setTitle(R.string.all_dialog_title_error);
                // A null message shows only the title.
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dismissLoadingDialog();

                        isProcessing = false;
                    }
                });
                break;

            case SUCCESS:
                Log.i(tag, "Verify Success");
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Leaves for the main screen before the flag is reset and the overlay
                        // removed.
                        toMainActivity();

                        dismissLoadingDialog();

                        isProcessing = false;
                    }
                });
                break;

            default:
                builder.setMessage(R.string.all_dialog_invalid_request);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.all_dialog_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                isProcessing = false;
                                dismissLoadingDialog();
                            }
                        }
                );
                break;
        }

        // Shown on top of the loading overlay, which stays up until a button dismisses it.
        builder.create().show();
    }

    // Fills the code field when a verification code is broadcast locally
    private void setupBroadcastReceiver() {

        // Setting the field's text runs the watcher, so a five-character code sends itself just as
        // typing would, and during a lockout it is wiped.
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                switch (action) {
                    case "verificationCode":
                        if (intent.getStringExtra("verificationCode") != null) {
                            String code = intent.getStringExtra("verificationCode");
                            verificationCodeText.setText(code);
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("verificationCode");

        // Registered with the app-local manager only, so only broadcasts sent through
        // LocalBroadcastManager in this process arrive; onDestroy unregisters it.
        this.localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

}
