/*
 * Shows the wallet tab: a list of wallets with a total USD value, send and receive buttons, and a
 * stack of overlay layouts that gate access to them. initAuthView picks which of the
 * device-credential, create/restore, creating, email-input and email-verify layouts are visible
 * from flags kept on the shared XunApplication object, and wires the email OTP request and code
 * entry. When the tab becomes visible, showAuthenticationScreen launches the keyguard confirmation
 * screen, and onActivityResult grants access and lays out the email steps; the
 * walletCanAcceptAuthenticate flag stops a second prompt from starting while one is open. A local
 * broadcast receiver, registered once and removed in onDestroy, applies wallet creation, import,
 * email status and refresh events to the same layouts. Several branches cast the host activity to
 * Navigation2Activity or LiveChatListingActivity2.
 */
package net.meltetro.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.QrWalletAddressActivity;
import net.meltetro.activity.SettingWalletRestoreDriveActivity;
import net.meltetro.activity.SettingWalletRestoreKeyActivity;
import net.meltetro.activity.TransactionActivity;
import net.meltetro.activity.WalletSendCryptoActivityV2;
import net.meltetro.adapters.WalletAdapter;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.helper.WalletTransactionDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.model.WalletTransaction;
import net.meltetro.util.Business.WalletSharedPrefUtil;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.WalletUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends Fragment implements WalletAdapter.WalletAdapterInterface {

    private static final String TAG = "WalletFragment";
    /**
     * Request codes for a coin-picker result; on RESULT_OK, onActivityResult reads the chosen coin
     * from the returned intent and opens the send screen or the QR receive screen for it.
     */
    private static final int SELECT_CRYPTO_SEND = 100;
    private static final int SELECT_CRYPTO_RECEIVE = 101;
    /**
     * Two request codes for the device-credential screen, picked only by whether the attach
     * context is a Navigation2Activity; onActivityResult handles both in the same case, so the
     * choice does not change the outcome.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_1 = 1911;
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_2 = 1912;

    private XunApplication application;
    private Button btnReceiveWallet, btnTriggerAuth;
    private TextView txAmount;
    /**
     * Handed to the WalletAdapter constructor, then emptied and refilled in place by
     * loadDataFromDB, which calls notifyDataSetChanged afterwards so the list on screen follows
     * it.
     */
    private ArrayList<Wallet> walletList = new ArrayList<>();
    private RecyclerView walletRecyclerView;
    private RecyclerView.LayoutManager walletLayoutManager;
    private WalletAdapter walletAdapter;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Coin details taken from picker results or from the send button; they are only used to fill
     * the extras of the next screen that is opened.
     */
    private String walletName = "", walletType = "", walletId = "";
    private WalletDBHelper walletDBHelper;
    private LocalBroadcastManager localBroadcastManager;
    private KeyguardManager mKeyguardManager;
    private LinearLayout authLayout;
    private LinearLayout createRestoreLayout;
    private LinearLayout fragment_creating_wallet;
    private LinearLayout fragment_wallet_email_input;
    private LinearLayout fragment_wallet_email_verify;
    private TextView tvEmailVerfInstruction;
    private TextView verifyEmailTextView;
    private TextView resendCodeBtn;
    private Button restoreWalletButton;
    private Button emailSendVerificationButton;
    private EditText emailEditText;
    /**
     * Captured in onAttach. It is the fallback when getActivity() returns null in loadDataFromDB,
     * and the target of the instanceof checks that pick which host's menu item or shared
     * preferences to update.
     */
    private Activity parentActivity;
    /**
     * Countdown behind the resend-code label. setCountDownTimer assigns it, each caller cancels
     * and clears the old one before starting a new 60-second run, and onDestroy cancels it.
     */
    public CountDownTimer cdt;
    private CountDownTimer verificationTimer;
    private Timer timer;
    /**
     * Holds only the most recently built dialog; every dialog method overwrites it.
     */
    private AlertDialog alertDialog;
    /**
     * Attach context from onAttach. messageAlertDialog builds its dialog with it, the countdown
     * reads resources and strings from it, and the Navigation2Activity checks in
     * messageAlertDialog, showAuthenticationScreen and sendWallet use it for the cast.
     */
    private Context context;
    private Boolean isshowAuthenticationScreencalled = false;
    /**
     * Five one-character display boxes. The user actually types into the hidden
     * verificationCodeEditText, and its watcher copies one character into each box.
     */
    private EditText verificationCode1EditText;
    private EditText verificationCode2EditText;
    private EditText verificationCode3EditText;
    private EditText verificationCode4EditText;
    private EditText verificationCode5EditText;
    private EditText verificationCodeEditText;

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        parentActivity = getActivity();
        Log.d(TAG, "onAttach: parentActivity->"+parentActivity);
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The setUserVisibleHint override below only acts when the hint is true, so this call just
        // logs; the real check happens when the tab later reports itself visible.
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
    }

    /**
     * Dumps the wallet-related values held on the application object to the debug log, one line
     * each; the private key is replaced by a mask.
     */
    private void LogSharedPrefOut() {
        Log.d(TAG, "createWalletSharePrefDB: accountId->"+application.getAccountID());
        Log.d(TAG, "createWalletSharePrefDB: setPrivateKeyBackup->"+application.getHasPrivateKeyBackup());
        Log.d(TAG, "createWalletSharePrefDB: setUsername->"+application.getUsername());
        Log.d(TAG, "createWalletSharePrefDB: setAuthWalletOpen->"+application.getAuthWalletOpen());
        Log.d(TAG, "createWalletSharePrefDB: walletAccessGranted->"+application.walletAccessGranted);
        Log.d(TAG, "createWalletSharePrefDB: getAuthWalletTransaction->"+application.getAuthWalletTransaction());
        Log.d(TAG, "createWalletSharePrefDB: getWalletVerified->"+application.getWalletVerified());
        Log.d(TAG, "createWalletSharePrefDB: creatingWalletFlag->"+application.creatingWalletFlag);
        Log.d(TAG, "createWalletSharePrefDB: walletCanAcceptAuthenticate->"+application.walletCanAcceptAuthenticate);
        Log.d(TAG, "createWalletSharePrefDB: getWalletEmail->"+application.getWalletEmail());
        Log.d(TAG, "createWalletSharePrefDB: getCryptoPrivateAddress->"+application.getCryptoPrivateAddress());
        // The private key itself is never written to the log.
        Log.d(TAG, "createWalletSharePrefDB: getCryptoPrivateKey->"+(application.getCryptoPrivateKey() == null ? "null" : "***"));
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: called");
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View mView = inflater.inflate(R.layout.fragment_wallet, container, false);
        // application has to be assigned before anything else: setUserVisibleHint skips its work
        // while it is null, and initAuthView, the click listeners and the receiver all read it.
        application = (XunApplication) getActivity().getApplication();
        walletDBHelper = new WalletDBHelper(getContext());
        walletLayoutManager = new LinearLayoutManager(getContext());
        walletRecyclerView = mView.findViewById(R.id.wallet_recyclerview);
        // The adapter reports taps back through onWalletClick, which this fragment implements.
        walletAdapter = new WalletAdapter(walletList, getContext());
        walletAdapter.setOnWalletClickListener(this);
        walletRecyclerView.setAdapter(walletAdapter);
        walletRecyclerView.setLayoutManager(walletLayoutManager);

        txAmount = mView.findViewById(R.id.txAmount);

        tvEmailVerfInstruction = mView.findViewById(R.id.tvEmailVerfInstruction);
        verifyEmailTextView = mView.findViewById(R.id.verifyEmailTextView);
        resendCodeBtn = mView.findViewById(R.id.resendCodeBtn);
        tvEmailVerfInstruction.setText(getText(R.string.email_verification_desc));

        // receiveWallet and sendWallet only attach click listeners to their buttons; nothing is
        // loaded here.
        receiveWallet(mView);
        sendWallet(mView);

        //  intialize the authentication layout
        setupBroadcastReceiver();
        // Must run after setupBroadcastReceiver, because showHideCreateWalletButton inside it
        // sends through localBroadcastManager, and that field is created by
        // setupBroadcastReceiver.
        initAuthView(mView);

        // On a freshly built view, the credential prompt opens straight away only when tab 1 is
        // already current and access has not been granted; otherwise the prompt waits for
        // setUserVisibleHint(true).
        if(!isshowAuthenticationScreencalled) {
            if (!application.walletAccessGranted && (application.currentTabPosition.equals(1))){
                showAuthenticationScreen();
            }
        }

        return mView;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        Log.d(TAG, "setUserVisibleHint: called");
        if (visible) {
            if  (application != null) {
                application.currentTabPosition = 1;
                showAuthenticationScreen();
            }
        }
    }


    // Check if user has backup private key.
    private void checkExistingUserBackupPrivateKey() {
        // The backend is asked only when the local flag says no backup exists. The JSON carries
        // the stream JID, built as username plus "@" plus the host from BuildConfig, and, when a
        // business ID is set, only its part before "@"; a business ID of "shop@host" sends "shop".
        // A JSONException from put is printed and the request is not sent.
        if (!application.getHasPrivateKeyBackup()) {
            Log.d(TAG, "checkExistingUserBackupPrivateKey: called");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("stream_jid", application.getUsername()+"@" + BuildConfig.host);
                // getBusinessID() is dereferenced without a null check, so it must return a
                // string, possibly empty.
                if(!application.getBusinessID().isEmpty()) {
                    jsonObject.put("business_id", application.getBusinessID().split("@")[0]);
                }
                application.callXunAPIGetWalletBackupStatus(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initAuthView(View mView) {
        Log.d(TAG, "initAuthView: getActivity->"+getActivity());
        // The keyguard manager is kept in a field because showAuthenticationScreen builds the
        // confirmation intent from it later.
        mKeyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Reset to true each time the view is built, so the next showAuthenticationScreen call in
        // this view may launch a prompt.
        application.walletCanAcceptAuthenticate = true;
        // No authentication required when opening the wallet.
        if (!application.getAuthWalletOpen()) {
            Log.d(TAG, "initAuthView: getAuthWalletOpen->false");
            application.walletAccessGranted = true;
        } else {
            // createConfirmDeviceCredentialIntent exists only from Lollipop, and it gives no
            // intent without a secure lock screen. In either case access is granted at once and
            // both auth preferences are set to false, so later views skip the prompt too.
            if (!mKeyguardManager.isKeyguardSecure() || Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // No secure lock screen available, so wallet authentication is switched off.
                Log.d(TAG, "initAuthView: 2");
                application.walletAccessGranted = true;
                application.setAuthWalletOpen(false);
                application.setAuthWalletTransaction(false);
            }
        }

        authLayout = mView.findViewById(R.id.backup_fragment);
        createRestoreLayout = mView.findViewById(R.id.create_restore_wallet_fragment);
        fragment_creating_wallet = mView.findViewById(R.id.fragment_creating_wallet);
        fragment_wallet_email_input = mView.findViewById(R.id.fragment_wallet_email_input);
        fragment_wallet_email_verify = mView.findViewById(R.id.fragment_wallet_email_verify);

        // With access granted, the email layouts follow the wallet state: verified hides both, a
        // wallet under creation shows the OTP step with the stored email in its text, and
        // otherwise the email input is shown. Without access only the auth overlay is shown, and
        // the email layouts keep whatever visibility they already had.
        if (application.walletAccessGranted) {
            Log.d(TAG, "initAuthView: walletAccessGranted->true");
            authLayout.setVisibility(View.GONE);
            if (application.getWalletVerified()) {
                Log.d(TAG, "initAuthView: getWalletVerified->true");
                fragment_wallet_email_input.setVisibility(View.GONE);
                fragment_wallet_email_verify.setVisibility(View.GONE);
            } else if (application.creatingWalletFlag) {
                Log.d(TAG, "initAuthView: creatingWalletFlag->true");
                fragment_wallet_email_input.setVisibility(View.GONE);
                fragment_wallet_email_verify.setVisibility(View.VISIBLE);
                String verifyEmailDesc = getString(R.string.email_verification_otp_desc, application.getWalletEmail());
                verifyEmailTextView.setText(verifyEmailDesc);
            } else {
                Log.d(TAG, "initAuthView: creatingWalletFlag->false");
                fragment_wallet_email_input.setVisibility(View.VISIBLE);
                fragment_wallet_email_verify.setVisibility(View.GONE);
            }
            showHideCreateWalletButton();
        } else {
            Log.d(TAG, "initAuthView: walletAccessGranted->false");
            authLayout.setVisibility(View.VISIBLE);
            showHideCreateWalletButton();
        }

        // Hide the create/restore layout once a wallet address and key exist.
        if (application.getCryptoPrivateAddress() != null && !application.getCryptoPrivateAddress().isEmpty() && application.getCryptoPrivateKey() != null && !application.getCryptoPrivateKey().isEmpty()) {
            Log.d(TAG, "initAuthView: createRestoreLayout->gone");
            createRestoreLayout.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "initAuthView: createRestoreLayout->visible");
            createRestoreLayout.setVisibility(View.VISIBLE);
        }

        btnTriggerAuth = mView.findViewById(R.id.accessWalletButton);
        btnTriggerAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAuthenticationScreen();
            }
        });

        restoreWalletButton = mView.findViewById(R.id.restoreWalletButton);
        restoreWalletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptRestoreWalletDialog();
            }
        });

        emailSendVerificationButton = mView.findViewById(R.id.emailSendVerificationButton);
        emailSendVerificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed email goes through a confirmation dialog before any request is sent.
                // A blank field only shows an error, and no request is made.
                String email = emailEditText.getText().toString().trim();
                if (email.isEmpty()) {
                    messageAlertDialog(getString(R.string.email_verification_email_blank), getString(R.string.app_name));
                } else {
                    String cfmEmailMsg = "Is your email address " + email +" correct?";
                    String cfmEmailTitle = "Confirmation";
                    confirmEmailSend(cfmEmailMsg, cfmEmailTitle, email);
                }
            }
        });

        // emailEditText is looked up after the button listener above is attached. That works
        // because the listener reads the field only when clicked, by which time the lookup has
        // run.
        emailEditText = mView.findViewById(R.id.emailEditText);
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The five display boxes plus the hidden input that feeds them; the watcher further down
        // links them.
        verificationCode1EditText = mView.findViewById(R.id.verificationCode1EditText);
        verificationCode2EditText = mView.findViewById(R.id.verificationCode2EditText);
        verificationCode3EditText = mView.findViewById(R.id.verificationCode3EditText);
        verificationCode4EditText = mView.findViewById(R.id.verificationCode4EditText);
        verificationCode5EditText = mView.findViewById(R.id.verificationCode5EditText);
        verificationCodeEditText = mView.findViewById(R.id.verificationCodeEditText);
        verificationCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        resendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled and greyed before the request. On a sent code, the
                // 60-second countdown started below re-enables it when it finishes.
                resendCodeBtn.setEnabled(false);
                resendCodeBtn.setTextColor(getResources().getColor(R.color.xun_grey));
                // The address is taken from the stored wallet email, not from the input field, so
                // a resend goes to the same address as the earlier request.
                final String requestEmail = application.getWalletEmail();
                application.call_request_wallet_email_otp(1, requestEmail, new XunApplication.onWebServiceResultCallback() {
                    @Override
                    public void onWebServiceResult(String statusCode, String result) {
                        // Three outcomes. statusCode "1" means a code was sent: the verify step is
                        // shown and a new 60-second countdown starts. A lower-cased message equal
                        // to "this address is verified." is taken as an address that is already
                        // verified: the wallet is marked verified and backed up, both email
                        // layouts are hidden, and the address is pushed to the backend. Any other
                        // reply returns to the email input and shows the server text.
                        if (statusCode.equals("1")) {
                            fragment_wallet_email_input.setVisibility(View.GONE);
                            fragment_wallet_email_verify.setVisibility(View.VISIBLE);
                            // The stored email is the address the request itself used.
                            application.setWalletEmail(requestEmail);
                            application.creatingWalletFlag = true;
                            String verifyEmailDesc = getString(R.string.email_verification_otp_desc, application.getWalletEmail());
                            verifyEmailTextView.setText(verifyEmailDesc);
                            // The previous timer is cancelled before the new 60-second timer
                            // replaces it.
                            if (cdt != null) {
                                cdt.cancel();
                                cdt = null;
                            }
                            setCountDownTimer(60);
                        } else if (result.toLowerCase().equals("this address is verified.")) {
                            application.setWalletEmail(requestEmail);
                            application.creatingWalletFlag = true;
                            application.setWalletVerified(true);
                            application.setHasPrivateKeyBackup(true);
                            fragment_wallet_email_input.setVisibility(View.GONE);
                            fragment_wallet_email_verify.setVisibility(View.GONE);
                            application.updateOwnPrivateAddressToXunBackend();
                            messageAlertDialog(result, getString(R.string.app_name));
                        } else {
                            fragment_wallet_email_input.setVisibility(View.VISIBLE);
                            fragment_wallet_email_verify.setVisibility(View.GONE);
                            messageAlertDialog(result, getString(R.string.app_name));
                        }
                    }
                });
            }
        });

        // Spread the typed code over the five digit boxes and verify it once complete.
        verificationCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // All five boxes are cleared first, so deleting characters also empties the boxes
                // past the new length; going from "123" to "12" leaves box 3 blank.
                verificationCode1EditText.setText("");
                verificationCode2EditText.setText("");
                verificationCode3EditText.setText("");
                verificationCode4EditText.setText("");
                verificationCode5EditText.setText("");
                String typedCode = verificationCodeEditText.getText().toString();
                // Each box takes one character by position: for "12", box 1 shows "1" and box 2
                // shows "2", and boxes 3 to 5 stay empty.
                if (typedCode.length() >= 1) {
                    verificationCode1EditText.setText(typedCode.substring(0,1));
                }
                if (typedCode.length() >= 2) {
                    verificationCode2EditText.setText(typedCode.substring(1,2));
                }
                if (typedCode.length() >= 3) {
                    verificationCode3EditText.setText(typedCode.substring(2,3));
                }
                if (typedCode.length() >= 4) {
                    verificationCode4EditText.setText(typedCode.substring(3,4));
                }
                // The code is verified as soon as five characters are present. The boxes show only
                // the first five, but typedCode goes to the request whole, so pasting "123456" sends all
                // six characters.
                if (typedCode.length() >= 5) {
                    verificationCode5EditText.setText(typedCode.substring(4,5));
                    hideSoftKeyboard();
                    // Clearing the hidden field runs this watcher again, this time with empty
                    // text, so all five boxes are emptied at once. typedCode was read beforehand, so the
                    // request below still gets the full code.
                    verificationCodeEditText.setText("");
                    application.call_verify_wallet_email_otp(0, typedCode, new XunApplication.onWebServiceResultCallback() {
                        @Override
                        public void onWebServiceResult(String statusCode, final String result) {
                            // On success the wallet is marked verified and backed up, both email
                            // layouts are hidden, the host's coin-filter menu item is made visible
                            // and the address is sent to the backend. Any host that is not a
                            // Navigation2Activity is cast to LiveChatListingActivity2.
                            if (statusCode.equals("1")) {
                                application.creatingWalletFlag = true;
                                application.setWalletVerified(true);
                                application.setHasPrivateKeyBackup(true);
                                fragment_wallet_email_input.setVisibility(View.GONE);
                                fragment_wallet_email_verify.setVisibility(View.GONE);
                                if (parentActivity instanceof Navigation2Activity) {
                                    ((Navigation2Activity)parentActivity).miFilterCoin.setVisible(true);
                                } else {
                                    ((LiveChatListingActivity2)parentActivity).miFilterCoin.setVisible(true);
                                }

                                application.updateOwnPrivateAddressToXunBackend();

                                messageAlertDialog("Your email has been successfully verified", "Email Verified");
                            } else {

                                // On failure every field is cleared so the code can be typed
                                // again, and the server message is shown. Setting the hidden field
                                // to empty runs the watcher with no text, which only clears the
                                // boxes and does not send another request.
                                verificationCodeEditText.setText("");
                                verificationCode1EditText.setText("");
                                verificationCode2EditText.setText("");
                                verificationCode3EditText.setText("");
                                verificationCode4EditText.setText("");
                                verificationCode5EditText.setText("");
                                messageAlertDialog(result, getString(R.string.app_name));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the keyboard for the given view's window right away. It is used when either email or
     * code field loses focus, while hideSoftKeyboard below acts on the fragment's root view after
     * a delay.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * Shows a message that cannot be dismissed by tapping outside; it closes only through OK.
     * After OK, if no upline has been added and the attach context is a Navigation2Activity,
     * WalletUtils.promptWalletBlocking runs against that activity's view pager.
     */
    private void messageAlertDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(application.getisUplineAdded() == false && context instanceof Navigation2Activity){
                            WalletUtils.promptWalletBlocking(getActivity(), ((Navigation2Activity) context).navigation2ViewPager, false, true, false, true);
                        }
                    }
                });

        //Creating dialog box
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks the user to confirm inputEmail; OK sends the OTP request for it and Cancel only closes
     * the dialog. The reply has the same three outcomes as the resend button. Here, though, the
     * stored email is read again from emailEditText when the reply arrives, not taken from
     * inputEmail.
     */
    private void confirmEmailSend(String message, String title, String inputEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        application.call_request_wallet_email_otp(1, inputEmail, new XunApplication.onWebServiceResultCallback() {
                            @Override
                            public void onWebServiceResult(String statusCode, final String result) {
                                if (statusCode.equals("1")) {
                                    fragment_wallet_email_input.setVisibility(View.GONE);
                                    fragment_wallet_email_verify.setVisibility(View.VISIBLE);
                                    application.setWalletEmail(emailEditText.getText().toString().trim());
                                    application.creatingWalletFlag = true;
                                    String verifyEmailDesc = getString(R.string.email_verification_otp_desc, application.getWalletEmail());
                                    verifyEmailTextView.setText(verifyEmailDesc);
                                    if (cdt != null) {
                                        cdt.cancel();
                                        cdt = null;
                                    }
                                    setCountDownTimer(60);
                                } else if (result.toLowerCase().equals("this address is verified.")) {
                                    application.setWalletEmail(emailEditText.getText().toString().trim());
                                    application.creatingWalletFlag = true;
                                    application.setWalletVerified(true);
                                    application.setHasPrivateKeyBackup(true);
                                    fragment_wallet_email_input.setVisibility(View.GONE);
                                    fragment_wallet_email_verify.setVisibility(View.GONE);
                                    application.updateOwnPrivateAddressToXunBackend();
                                    messageAlertDialog(result, getString(R.string.app_name));
                                } else {
                                    fragment_wallet_email_input.setVisibility(View.VISIBLE);
                                    fragment_wallet_email_verify.setVisibility(View.GONE);
                                    messageAlertDialog(result, getString(R.string.app_name));
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        //Creating dialog box
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Three-way choice that cannot be dismissed from outside: the positive button opens the Drive
     * restore screen, the negative button opens the key-string restore screen, and the neutral
     * button only closes.
     */
    private void promptRestoreWalletDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.restore_wallet_dialog_title)
                .setCancelable(false)
                .setMessage(R.string.restore_wallet_dialog_message)
                .setPositiveButton(R.string.restore_wallet_dialog_google_drive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), SettingWalletRestoreDriveActivity.class));
                    }
                })
                .setNegativeButton(R.string.restore_wallet_dialog_key_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), SettingWalletRestoreKeyActivity.class));
                    }
                })
                .setNeutralButton(R.string.restore_wallet_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        //Creating dialog box
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only acts while tab 1 is current. show becomes true only when access is granted and the
     * address or key is null or empty. With access and an empty key, show=true; without access,
     * show=false whatever the key holds. The value goes out as a local broadcast with the action
     * "showHideCreateWalletButton", after a Navigation2Activity host has rebuilt its menu items.
     * localBroadcastManager must already exist, so setupBroadcastReceiver has to have run.
     */
    private void showHideCreateWalletButton() {
        if (application.currentTabPosition.intValue() == 1) {
            boolean show = false;
            if (application.walletAccessGranted) {
                if (application.getCryptoPrivateAddress() == null || application.getCryptoPrivateAddress().isEmpty() || application.getCryptoPrivateKey() == null || application.getCryptoPrivateKey().isEmpty()) {
                    show = true;
                }
            }
            Log.d(TAG, "showHideCreateWalletButton: called show->"+show);

            if (parentActivity instanceof Navigation2Activity) {
                ((Navigation2Activity)parentActivity).initMenuItem();
            }
            Intent intent = new Intent();
            intent.setAction("showHideCreateWalletButton");
            intent.putExtra("show", show);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Two paths. Without access, and with prompts allowed, the keyguard confirmation screen starts
     * and prompts are blocked until onActivityResult allows them again. With access, an allowed
     * call reveals the wallet once: the auth overlay is hidden and the email layouts are set from
     * the wallet state. A verified wallet without a backup flag triggers the backend backup check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        // Ask for the device credentials unless access is already granted.
        Log.d(TAG, "showAuthenticationScreen: called");
        Log.d(TAG, "showAuthenticationScreen: application.walletAccessGranted->"+application.walletAccessGranted);
        Log.d(TAG, "showAuthenticationScreen: application.walletCanAcceptAuthenticate->"+application.walletCanAcceptAuthenticate);
        Log.d(TAG, "showAuthenticationScreen: application.getWalletVerified()->"+application.getWalletVerified());
        Log.d(TAG, "showAuthenticationScreen: application.creatingWalletFlag ->"+application.creatingWalletFlag);
        // getWalletEmail() must not be null here, because isEmpty is called on it directly.
        Log.d(TAG, "showAuthenticationScreen: application.getWalletEmail().isEmpty() ->"+application.getWalletEmail().isEmpty());
        // If access is missing but a prompt is already open, so the flag is false, control falls
        // to the else branch, and that branch does nothing because the same flag is false.
        if (application.walletAccessGranted==false && application.walletCanAcceptAuthenticate) {
            Intent authIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.auth_wallet_title_prompt), getString(R.string.auth_wallet_desc_prompt));
            // A null intent, which means there is no secure lock screen, launches nothing and
            // leaves the flag true, so a later call tries again.
            if (authIntent != null) {
                application.walletCanAcceptAuthenticate = false;
                // The request code only records the host type; onActivityResult treats both codes
                // alike.
                if (context instanceof Navigation2Activity) {
                    Log.d(TAG, "showAuthenticationScreen: REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_1");
                    startActivityForResult(authIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_1);
                } else {
                    Log.d(TAG, "showAuthenticationScreen: REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_2");
                    startActivityForResult(authIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_2);
                }
            }
        } else {
            // Clearing the flag means repeated visibility reports do not redo this layout work
            // until onActivityResult or a rebuilt view sets the flag true again.
            if (application.walletCanAcceptAuthenticate) {
                application.walletCanAcceptAuthenticate = false;
                authLayout.setVisibility(View.GONE);
                if (application.getWalletVerified()) {
                    if (application.getHasPrivateKeyBackup()) {
                        fragment_wallet_email_input.setVisibility(View.GONE);
                        fragment_wallet_email_verify.setVisibility(View.GONE);
                    } else {
                        Log.d(TAG, "showAuthenticationScreen: checkExistingUserBackupPrivateKey");
                        checkExistingUserBackupPrivateKey();
                    }
                } else {
                    if (application.creatingWalletFlag) {
                        // While a wallet is being created, an empty stored email means no code was
                        // ever requested, so the input is shown. Otherwise the verify step is
                        // shown with the stored address.
                        if (application.getWalletEmail().isEmpty()) {
                            fragment_wallet_email_input.setVisibility(View.VISIBLE);
                            fragment_wallet_email_verify.setVisibility(View.GONE);
                        } else {
                            fragment_wallet_email_input.setVisibility(View.GONE);
                            fragment_wallet_email_verify.setVisibility(View.VISIBLE);
                            String verifyEmailDesc = getString(R.string.email_verification_otp_desc, application.getWalletEmail());
                            verifyEmailTextView.setText(verifyEmailDesc);
                        }
                    } else {
                        fragment_wallet_email_input.setVisibility(View.VISIBLE);
                        fragment_wallet_email_verify.setVisibility(View.GONE);
                    }
                }

                showHideCreateWalletButton();
            }
        }
    }

    /**
     * Every result, including a cancelled one, hides the keyboard and allows prompts again at the
     * end. Only RESULT_OK changes state: the credential codes grant access and lay out the email
     * steps, and the picker codes open the send or receive screen for the returned coin.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: called "+requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        hideSoftKeyboard();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_1:
                case REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_2:
                    // The flag lives on the shared application object, so the next onCreateView
                    // sees it as well and does not show the auth overlay.
                    application.walletAccessGranted = true;
                    authLayout.setVisibility(View.GONE);
                    if (application.getWalletVerified()) {
                        if (application.getHasPrivateKeyBackup()) {
                            fragment_wallet_email_input.setVisibility(View.GONE);
                            fragment_wallet_email_verify.setVisibility(View.GONE);
                        } else {
                            Log.d(TAG, "onActivityResult: checkExistingUserBackupPrivateKey");
                            checkExistingUserBackupPrivateKey();
                        }
                    } else {
                        if (application.creatingWalletFlag) {
                            fragment_wallet_email_input.setVisibility(View.GONE);
                            fragment_wallet_email_verify.setVisibility(View.VISIBLE);
                            String verifyEmailDesc = getString(R.string.email_verification_otp_desc, application.getWalletEmail());
                            verifyEmailTextView.setText(verifyEmailDesc);
                        } else {
                            fragment_wallet_email_input.setVisibility(View.VISIBLE);
                            fragment_wallet_email_verify.setVisibility(View.GONE);
                        }
                    }

                    showHideCreateWalletButton();
                    break;
                case SELECT_CRYPTO_SEND:
                    // data is used without a null check, so a picker result must carry walletID
                    // and coinType. The sendType value "toTheNux" is passed on exactly as written.
                    walletId = data.getStringExtra("walletID");
                    walletType = data.getStringExtra("coinType");
                    Intent intent = new Intent(getActivity(), WalletSendCryptoActivityV2.class);
                    intent.putExtra("walletID", walletId);
                    intent.putExtra("sendType", "toTheNux");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case SELECT_CRYPTO_RECEIVE:
                    walletType = data.getStringExtra("coinType");
                    // The receive path forwards the coin type and name, which the plain receive
                    // button does not send.
                    walletName = data.getStringExtra("walletName");
                    Intent intent2 = new Intent(getActivity(), QrWalletAddressActivity.class);
                    intent2.putExtra("walletType", walletType);
                    intent2.putExtra("walletName", walletName);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
        // Runs for every request code and result, so backing out of the credential screen still
        // lets the next visibility report prompt again.
        application.walletCanAcceptAuthenticate = true;
    }

    public void hideSoftKeyboard() {
        // Hiding the keyboard waits 200 ms. If the fragment has lost its activity or its view by
        // then, nothing is done.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getView() == null) {
                    return;
                }
                // Uses the window token of the fragment's root view, so the keyboard is hidden
                // whichever field in that window had focus.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }, 200);
    }

    /**
     * Opens the QR address screen with no extras, unlike the picker path in onActivityResult,
     * which passes walletType and walletName.
     */
    private void receiveWallet(View v) {
        Button btnReceiveWallet = v.findViewById(R.id.receiveWallet);
        btnReceiveWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QrWalletAddressActivity.class);
                startActivity(intent);
            }
        });
    }

    private void sendWallet(View v) {
        // The send button is stored in the field btnReceiveWallet.
        btnReceiveWallet = v.findViewById(R.id.sendWallet);
        btnReceiveWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no upline added and a Navigation2Activity host, the blocking prompt is
                // shown and the send screen is not opened.
                if (application.getisUplineAdded() == false && parentActivity instanceof Navigation2Activity) {
                    WalletUtils.promptWalletBlocking(getActivity(), ((Navigation2Activity) context).navigation2ViewPager, false, true, false, true);
                } else {
                    // The wallet ID comes from WalletUtils.getWalletData with three empty
                    // arguments; the returned wallet must not be null, because getId is called on
                    // it directly.
                    walletId = WalletUtils.getWalletData("", "", "").getId();
                    Intent intent = new Intent(getActivity(), WalletSendCryptoActivityV2.class);
                    intent.putExtra("walletID", walletId);
                    intent.putExtra("sendType", "toTheNux");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Refreshes on every start: the adapter is handed the current list, then loadDataFromDB
        // clears and refills it from the filtered wallet data.
        walletAdapter.onWalletListChange(walletList);
        loadDataFromDB();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Each resume schedules the keyboard to hide 200 ms later.
        hideSoftKeyboard();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removes the receiver created in setupBroadcastReceiver and stops the resend countdown,
        // so neither calls into this fragment after it is destroyed.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        if (cdt != null) {
            cdt.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onWalletClick(String id, String balance, String balanceInFiat, String name, String shortName, String unitConversion) {
        // Opens the transaction history for the tapped wallet. balanceInFiat travels under the key
        // "currencyBalance" and unitConversion under "conversionRate"; the other values keep names
        // close to their parameters.
        Intent intent = new Intent(getActivity(), TransactionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("walletID", id);
        intent.putExtra("balance", balance);
        intent.putExtra("currencyBalance", balanceInFiat);
        intent.putExtra("walletName", name);
        intent.putExtra("conversionRate", unitConversion);
        intent.putExtra("shortName", shortName);
        Log.i("WalletFragment", "ID:" + id);
        Log.i("WalletFragment", "balance:" + balance);
        Log.i("WalletFragment", "currencyBalance:" + balanceInFiat);
        Log.i("WalletFragment", "walletName:" + name);
        Log.i("WalletFragment", "conversionRate:" + unitConversion);
        Log.i("WalletFragment", "shortName:" + shortName);

        startActivity(intent);
    }

    private void setupBroadcastReceiver() {
        // The receiver is built and registered only once per fragment instance. When the view is
        // rebuilt, the existing receiver keeps working with the new layouts, because its callbacks
        // read this instance's fields at the time each broadcast arrives.
        if (broadcastReceiver == null) {
            Log.d(TAG, "setupBroadcastReceiver: init");
            localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(TAG, "Context from wallet fragment WalletFragement-->"+ action);
                    switch (action) {
                        case "navigateToWalletFragment":
                            Log.i("TAG", "Test navigation, at WalletFragment startActivity");
                            // The incoming intent is reused: only its target class and flags
                            // change, so every extra the sender attached reaches
                            // TransactionActivity unchanged.
                            intent.setClass(getActivity(), TransactionActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            break;
                        case "importEncryptedPrivateKeyResponse":
                            String status = intent.getStringExtra("status");
                            // The status extra must be present. Only "success" changes anything:
                            // every overlay is hidden, the wallet is marked verified, the address
                            // and key are copied for a LiveChatListingActivity2 host, and the
                            // backup status is checked with the backend.
                            if (status.equals("success")) {
                                createRestoreLayout.setVisibility(View.GONE);
                                authLayout.setVisibility(View.GONE);
                                fragment_creating_wallet.setVisibility(View.GONE);
                                fragment_wallet_email_input.setVisibility(View.GONE);
                                fragment_wallet_email_verify.setVisibility(View.GONE);
                                application.setWalletVerified(true);

                                // Update address and key to activity sharepref.
                                updateCryptoAddressAndPrivateKey();
                                checkExistingUserBackupPrivateKey();
                            }
                            break;
                        case "creatingWalletRequest":
                            Log.d(TAG, "onReceive: createwalletrequest");
                            // Shows only the creating progress layout, marks creation as in
                            // progress and unverified, then asks the application to register the
                            // wallet. The createWalletSuccess case below moves the screen on to
                            // the email input.
                            createRestoreLayout.setVisibility(View.GONE);
                            authLayout.setVisibility(View.GONE);
                            fragment_creating_wallet.setVisibility(View.VISIBLE);
                            fragment_wallet_email_input.setVisibility(View.GONE);
                            fragment_wallet_email_verify.setVisibility(View.GONE);
                            application.creatingWalletFlag = true;
                            application.setWalletVerified(false);
                            application.registerUserCryptoWallet();
                            break;
                        case "createWalletSuccess":
                            Log.d(TAG, "onReceive: createwalletsuccess");
                            // update wallet address and private key here
                            updateCryptoAddressAndPrivateKey();
                            createRestoreLayout.setVisibility(View.GONE);
                            authLayout.setVisibility(View.GONE);
                            fragment_creating_wallet.setVisibility(View.GONE);
                            fragment_wallet_email_input.setVisibility(View.VISIBLE);
                            fragment_wallet_email_verify.setVisibility(View.GONE);
                            break;
                        case "requestVerifyEmailStatus":
                            // Same three outcomes as the resend button, here driven by the code
                            // and message extras, with the email taken from the input field. Both
                            // extras must be present.
                            String code = intent.getStringExtra("code");
                            String message = intent.getStringExtra("message");
                            if (code.equals("1")) {
                                fragment_wallet_email_input.setVisibility(View.GONE);
                                fragment_wallet_email_verify.setVisibility(View.VISIBLE);
                                application.setWalletEmail(emailEditText.getText().toString().trim());
                                application.creatingWalletFlag = true;
                                String verifyEmailDesc = getString(R.string.email_verification_otp_desc, application.getWalletEmail());
                                verifyEmailTextView.setText(verifyEmailDesc);
                                if (cdt != null) {
                                    cdt.cancel();
                                    cdt = null;
                                }
                                setCountDownTimer(60);
                            } else if (message.toLowerCase().equals("this address is verified.")) {
                                application.setWalletEmail(emailEditText.getText().toString().trim());
                                application.creatingWalletFlag = true;
                                application.setWalletVerified(true);
                                application.setHasPrivateKeyBackup(true);
                                fragment_wallet_email_input.setVisibility(View.GONE);
                                fragment_wallet_email_verify.setVisibility(View.GONE);
                                application.updateOwnPrivateAddressToXunBackend();
                                messageAlertDialog(message, getString(R.string.app_name));
                            } else {
                                fragment_wallet_email_input.setVisibility(View.VISIBLE);
                                fragment_wallet_email_verify.setVisibility(View.GONE);
                                messageAlertDialog(message, getString(R.string.app_name));
                            }
                            break;
                        case "hasPrivateKeyBackup":
                            // Applies the backup flag already stored on the application object:
                            // backed up hides both email layouts, otherwise the email input is
                            // shown.
                            if (application.getHasPrivateKeyBackup()) {
                                fragment_wallet_email_input.setVisibility(View.GONE);
                                fragment_wallet_email_verify.setVisibility(View.GONE);
                            } else {
                                fragment_wallet_email_input.setVisibility(View.VISIBLE);
                                fragment_wallet_email_verify.setVisibility(View.GONE);
                            }
                            break;
                        case "updateWalletInfo":
                            // The wallets and their live prices are read again from the database.
                            loadDataFromDB();
                            break;
                        default:
                            break;
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("navigateToWalletFragment");
            intentFilter.addAction("importEncryptedPrivateKeyResponse");
            intentFilter.addAction("creatingWalletRequest");
            intentFilter.addAction("createWalletSuccess");
            intentFilter.addAction("requestVerifyEmailStatus");
            intentFilter.addAction("hasPrivateKeyBackup");
            intentFilter.addAction("updateWalletInfo");
            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * The argument is in seconds. A positive value disables and greys the resend button, then
     * ticks once a second and shows the remaining time through
     * DateTimeFormatting.convertLeftOverTime. For 60 the timer runs 60000 ms, and a first tick
     * just under 60000 ms truncates to "59". Zero or a negative value re-enables the button at
     * once. cdt is overwritten without cancelling an earlier timer, so callers cancel it first.
     */
    public void setCountDownTimer (long TIMEOUT_DURATION) {
        if (TIMEOUT_DURATION > 0) {
            resendCodeBtn.setEnabled(false);
            resendCodeBtn.setTextColor(context.getResources().getColor(R.color.xun_grey));
            long duration = TIMEOUT_DURATION*1000;
            cdt = new CountDownTimer(duration /*total duration*/, 1000/* interval*/) {

                public void onTick(long millisUntilFinished) {
                    // Once the field has been set to null, remaining ticks from this timer stop
                    // updating the label.
                    if (cdt == null) {
                        return;
                    }

                    String remainingTime = Long.toString(millisUntilFinished/1000);

                    String remainedSecs = DateTimeFormatting.convertLeftOverTime(remainingTime);
                    resendCodeBtn.setText(context.getString(R.string.verification_label_resend_code_in, remainedSecs));
                }

                // On finish the button is re-enabled, coloured green and relabelled.
                public void onFinish() {
                    resendCodeBtn.setEnabled(true);
                    resendCodeBtn.setTextColor(context.getResources().getColor(R.color.xun_green));
                    resendCodeBtn.setText("Resend Code");
                }

            };

            cdt.start();
        } else {
            resendCodeBtn.setEnabled(true);
            resendCodeBtn.setText("Resend Code");
            resendCodeBtn.setTextColor(getResources().getColor(R.color.xun_green));
        }
    }

    private ArrayList<Wallet> populateLocalWalletList() {
        // Builds three placeholder wallets, Bitcoin, Dash and Ethereum in that order, each with a
        // "0" balance and USD as the value currency.
        ArrayList<Wallet> localWalletList = new ArrayList<>();
        // Add Bitcoin wallet.
        Wallet wbtc = new Wallet();
        wbtc.setName("Bitcoin");
        wbtc.setShortName("BTC");
        wbtc.setCryptoBalance("0");
        wbtc.setPhysicalValueCurrency("USD");
        localWalletList.add(wbtc);

        // Add Dash wallet.
        Wallet wdash = new Wallet();
        wdash.setName("Dash");
        wdash.setShortName("Dash");
        wdash.setCryptoBalance("0");
        wdash.setPhysicalValueCurrency("USD");
        localWalletList.add(wdash);

        Wallet weth = new Wallet();
        weth.setName("Ethereum");
        weth.setShortName("ETH");
        weth.setCryptoBalance("0");
        weth.setPhysicalValueCurrency("USD");
        localWalletList.add(weth);

        return localWalletList;
    }

    /**
     * For each wallet row, divides the balance by the unit conversion and multiplies the result by
     * the "usd" price from the row's currency JSON, adding it to a running total. A balance of
     * 150000000 with a conversion of 100000000 gives 1.5; at a price of "20000" that adds 30000.
     * An empty table calls loadDataFromDB instead.
     */
    private void calculateTotalEstimatedAmount() {
        ArrayList<String> column = new ArrayList<String>() {{
            add("value");
            add("value_currency");
            add("balance");
            add("unit_conversion");
        }};

        ArrayList<Wallet> result = walletDBHelper.selectWalletTable(column, "", null, null, null);
        // One Wallet object is reused for every row, so after the loop its currency text holds the
        // total over all rows that have a usd price.
        Wallet wallet = new Wallet();

        if (result.isEmpty()) {
            loadDataFromDB();
        } else {
            BigDecimal bigDecimalResult = new BigDecimal("0");

            for (int x = 0; x < result.size(); x++) {
                wallet.setUnitChange(result.get(x).getUnitChange());
                wallet.setCryptoBalance(result.get(x).getCryptoBalance());

                Double.parseDouble(wallet.getCryptoBalance());
                BigDecimal cryptoBalance = new BigDecimal(wallet.getCryptoBalance());
                BigDecimal unitChange = new BigDecimal(wallet.getUnitChange());

                // BigDecimal.divide without a MathContext succeeds only when the quotient has a
                // finite decimal form, as it does when the conversion is a power of ten.
                BigDecimal cryptoBalanceInBigD = cryptoBalance.divide(unitChange);
                try {
                    wallet.setCryptoBalanceInBigD(cryptoBalanceInBigD);
                    Log.i("WalletFragment", "wallet crypto balance in bigd1 = " + cryptoBalance + "," + unitChange + "," + cryptoBalanceInBigD.toPlainString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (result.get(x).getPhysicalValueCurrency() != null) {
                    try {
                        JSONObject json = new JSONObject(result.get(x).getPhysicalValueCurrency());
                        if (json.has("usd")) {
                            String tempPrice = json.getString("usd");
                            BigDecimal bigD = new BigDecimal("0");
                            // getString turns a JSON null into the text "null", so that case
                            // counts as a price of zero.
                            if (tempPrice.equals("null")) {
                                bigD = new BigDecimal("0");
                            } else {
                                bigD = new BigDecimal(tempPrice);
                            }
                            BigDecimal costBigD = cryptoBalanceInBigD.multiply(bigD);
                            bigDecimalResult = bigDecimalResult.add(costBigD);

                            // setScale(2, ROUND_DOWN) truncates toward zero: 30000.999 becomes
                            // "30000.99", and " USD" is appended.
                            wallet.setPhysicalValueCurrency(bigDecimalResult.setScale(2, BigDecimal.ROUND_DOWN).toString().concat(" USD"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Invalid currency JSON sets "0.00 USD" on the shared object, and the loop
                        // carries on with the next row.
                        wallet.setPhysicalValueCurrency("0.00 USD");
                    }
                }
            }
        }
    }

    /**
     * Reads id, name, short name, balances, timestamps and unit conversion from the wallet table,
     * ordered by sequence. It appends one new Wallet per row to walletList without clearing it
     * first, then notifies the adapter. An empty table falls back to loadDataFromDB, and
     * application.getWalletInfo() runs in both cases.
     */
    private void queryWalletTable() {
        ArrayList<String> column = new ArrayList<String>() {{
            add("id");
            add("name");
            add("short_name");
            add("value");
            add("value_currency");
            add("balance");
            add("updated_timestamp");
            add("created_timestamp");
            add("unit_conversion");
        }};

        ArrayList<Wallet> result = walletDBHelper.selectWalletTable(column, "", null, "sequence ASC", null);   //sorting asc

        Log.i("WalletFragment", "wallet result =" + result.size() + " find here");
        if (result.isEmpty()) {
            loadDataFromDB();
        } else {
            for (int x = 0; x < result.size(); x++) {
                Wallet wallet = new Wallet();

                // Id, name and short name are copied only when present, so a missing value leaves
                // the new Wallet's default in place.
                if (result.get(x).getId() != null) {
                    wallet.setId(result.get(x).getId());
                }
                if (result.get(x).getName() != null) {
                    wallet.setName(result.get(x).getName());
                }
                if (result.get(x).getShortName() != null) {
                    wallet.setShortName(result.get(x).getShortName());
                }
                wallet.setUnitChange(result.get(x).getUnitChange());
                wallet.setCryptoBalance(result.get(x).getCryptoBalance());

                Double.parseDouble(wallet.getCryptoBalance());
                BigDecimal cryptoBalance = new BigDecimal(wallet.getCryptoBalance());
                BigDecimal unitChange = new BigDecimal(wallet.getUnitChange());

                BigDecimal cryptoBalanceInBigD = cryptoBalance.divide(unitChange);
                try {
                    wallet.setCryptoBalanceInBigD(cryptoBalanceInBigD);
                    Log.i("WalletFragment", "wallet crypto balance in bigd1 = " + cryptoBalance + "," + unitChange + "," + cryptoBalanceInBigD.toPlainString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (result.get(x).getPhysicalValueCurrency() != null) {
                    try {
                        JSONObject json = new JSONObject(result.get(x).getPhysicalValueCurrency());
                        if (json.has("usd")) {
                            String tempPrice = json.getString("usd");
                            BigDecimal bigD = new BigDecimal("0");
                            if (tempPrice.equals("null")) {
                                bigD = new BigDecimal("0");
                            } else {
                                bigD = new BigDecimal(tempPrice);
                            }
                            BigDecimal costBigD = cryptoBalanceInBigD.multiply(bigD);

                            // Unlike the total calculation, each wallet gets its own value here:
                            // 1.5 coins at a price of 20000 shows "30000.00 USD".
                            wallet.setPhysicalValueCurrency(costBigD.setScale(2, BigDecimal.ROUND_DOWN).toString().concat(" USD"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        wallet.setPhysicalValueCurrency("0.00 USD");
                    }
                }
                walletList.add(wallet);
            }

            Log.i("WalletFragment", "wallet result =" + walletList.size());
            walletAdapter.notifyDataSetChanged();
        }

        application.getWalletInfo();
    }

    public void loadDataFromDB() {
        // The list is cleared before the new data is read, so a failed read leaves it empty.
        walletList.clear();
        HashMap<String,Object> walletBackground = new HashMap<>();
        if(getActivity()!=null) {
            // General.getFilteredWalletList returns a map read below under "totalAmount", a
            // BigDecimal, and "walletList"; parentActivity is used when the fragment has no
            // activity at the moment.
            walletBackground = General.getFilteredWalletList(getActivity());
        }
        else{
            walletBackground = General.getFilteredWalletList(parentActivity);

        }
        BigDecimal totalAmount = new BigDecimal("0");
        try{
            if (walletBackground == null) {
                txAmount.setText("0.00 USD");
            }
            else{
                totalAmount =  (BigDecimal) walletBackground.get("totalAmount");
                walletList.addAll((ArrayList<Wallet>) walletBackground.get("walletList"));
                walletAdapter.notifyDataSetChanged();
                // The total is truncated to two places: 12.349 shows "12.34 USD".
                txAmount.setText(totalAmount.setScale(2, BigDecimal.ROUND_DOWN).toString().concat(" USD"));
            }
        }catch (Exception e){
            Log.d(TAG, "loadDataFromDB: e->"+e.getMessage());
            e.printStackTrace();

            txAmount.setText("0.00 USD");
        }
    }

    // Called after a wallet is created or imported.
    private void updateCryptoAddressAndPrivateKey() {
        // Update crypto address and private key to activity sharep for db.
        if (parentActivity instanceof LiveChatListingActivity2) {
            // Only a LiveChatListingActivity2 host gets the address and key copied into its shared
            // preferences; other hosts are left as they are.
            Log.d(TAG, "onReceive: updateAddressnKeySharedPrefForDB accountID-> "+application.getAccountID());
            WalletSharedPrefUtil.updateAddressnKeySharedPrefForDB(parentActivity, application);
        }
    }

    /**
     * Sends one request on the thread-pool executor. On success, each returned transaction that is
     * not already stored for this account is saved, stamped with cryptoUnit and walletID. Task
     * errors and connection errors are only logged.
     */
    private void callCryptoWebservice(final String callurl, CryptoCurlWebService.RequestMethod requestMethod, String jsonString, Bundle passBundle, final String cryptoUnit, final String walletID) {
        final CryptoCurlWebService webService = new CryptoCurlWebService();
        webService.setUrl(callurl);
        webService.setRequestMethod(requestMethod);
        webService.setJSONInput(jsonString);
        webService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.i("tag", callurl + " at WalletFragment (Status) => " + result.getStatus());
                Log.i("tag", callurl + " at WalletFragment (Code) => " + result.getCode());
                Log.i("tag", callurl + " at WalletFragment (Message) => " + result.getMessage());
                Log.i("tag", callurl + " at WalletFragment (Data) => " + result.getData());
                // The response's data map must hold a "transactions" list of Gson-parsed maps.
                // Gson reads untyped JSON numbers as doubles, hence the double casts for
                // blockNumber and transactionIndex.
                HashMap<String, Object> data = (HashMap<String, Object>) result.getData().get("data");
                // Get transactions data (array)
                ArrayList<Object> transactions = (ArrayList<Object>) data.get("transactions");

                WalletTransactionDBHelper walletTDB = new WalletTransactionDBHelper(getContext());
                String feeCurrency = "";
                double fees = 0.0;
                boolean isExternal = false;
                int confirmationCount = 0;

                // Store every transaction not yet in the database.
                for (int i = 0; i < transactions.size(); i++) {
                    LinkedTreeMap<String, Object> transactionMap = (LinkedTreeMap) transactions.get(i);
                    Log.i("WalletFragment", "data" + transactionMap.get("blockNumber"));
                    WalletTransaction transaction = new WalletTransaction();
                    double blockNumber = (double) transactionMap.get("blockNumber");
                    double transactionIndex = (double) transactionMap.get("transactionIndex");
                    String transactionHash = (String) transactionMap.get("transactionHash");
                    String fromAddress = (String) transactionMap.get("from");
                    String toAddress = (String) transactionMap.get("to");
                    String amount = (String) transactionMap.get("amount");
                    String type = (String) transactionMap.get("type");
                    String time = (String) transactionMap.get("time");

                    // The "target" key must be present: "external" marks the transaction external
                    // and "internal" marks it internal.
                    if (transactionMap.get("target").equals("external")) {
                        isExternal = true;
                    } else if (transactionMap.get("target").equals("internal")) {
                        isExternal = false;
                    }

                    try {
                         // exchangeRate is stored as the fee value currency. A missing key makes
                         // toString throw; the exception is caught and printed.
                         feeCurrency = transactionMap.get("exchangeRate").toString();
                    }catch (Exception e){
                         e.printStackTrace();
                    }

                    if(transactionMap.get("fee")!=null) {
                        fees = Double.valueOf((transactionMap.get("fee")).toString());
                    }

                    // The confirmation count is read from the key "comfirmation", spelled that
                    // way, and parsed as an integer.
                    if(transactionMap.get("comfirmation")!=null) {
                        confirmationCount = Integer.valueOf((transactionMap.get("comfirmation")).toString());
                    }


                    Log.i("WalletFragment", "data for transaction history =" + blockNumber + "," + transactionIndex + "," + transactionHash + "," + fromAddress + "," + toAddress + "," + amount + "," + type + "," + time + "," + isExternal + "," + feeCurrency + ", " + fees + ", " + confirmationCount + " find here");


                    // check data existing or not.
                    boolean isExisting = isExistingTransactions(transactionHash);
                    if (isExisting) {
                        continue;
                    }

                    transaction.setBlockNumber(blockNumber);
                    transaction.setTransactionIndex(transactionIndex);
                    transaction.setId(transactionHash);
                    transaction.setAccountID(application.getAccountID());
                    transaction.setFromAddress(fromAddress);
                    transaction.setToAddress(toAddress);
                    transaction.setAmount(amount);
                    // Only the first letter of type is upper-cased: "send" becomes "Send". An
                    // empty type would make substring throw.
                    transaction.setType(type.substring(0, 1).toUpperCase() + type.substring(1));
                    transaction.setExternal(isExternal);
                    transaction.setFee(fees);
                    transaction.setConfirmationNumber(String.valueOf(confirmationCount));
                    transaction.setAmountCurrency(cryptoUnit);
                    transaction.setWalletId(walletID);
                    transaction.setFeeValueCurrency(feeCurrency);

                    try {
                        // time is parsed as yyyy-MM-dd HH:mm:ss in GMT+8, so midnight in that zone
                        // is stored as 16:00 UTC of the previous day. A parse failure is printed
                        // and the row is still inserted, without a created timestamp.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

                        Date date = formatter.parse(time);
                        long dateTimestamp = date.getTime();
                        transaction.setCreatedTimestamp(dateTimestamp);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    walletTDB.insertWalletTransaction(transaction);

                }
            }
        });

        webService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + result.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + result.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + result.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + result.getData());
            }
        });
        webService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.i("tag", "connection error");
            }
        });

        // The thread-pool executor lets this request run alongside other async tasks instead of
        // waiting behind them.
        webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isExistingTransactions(String hash) {
        boolean result = false;

        // Asks only for the id column, filtered by account and hash. String.valueOf turns a null
        // value into the text "null", and a hash such as ab'c is written as 'ab''c'.
        WalletTransactionDBHelper walletTDB = new WalletTransactionDBHelper(getContext());
        ArrayList<String> returnColumn = new ArrayList<String>();
        returnColumn.add("id");
        // Quotes are doubled so the values stay inside their SQL string literals.
        String where = "accountID = '" + String.valueOf(application.getAccountID()).replace("'", "''") + "'" + " AND transaction_hash = '" + String.valueOf(hash).replace("'", "''") + "'";

        ArrayList<WalletTransaction> dataArray = new ArrayList<>();
        dataArray.addAll(walletTDB.selectWalletTransactionTable(returnColumn, where, null, null, "1"));

        // Any returned row means the transaction already exists; an empty result means it is new.
        if (dataArray.isEmpty()) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

}
