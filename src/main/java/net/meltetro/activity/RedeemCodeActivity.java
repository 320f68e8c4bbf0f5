/*
 * Lets a user enter a redeem code, or arrive with one pre-filled from a launch extra, and verifies
 * it with the server before opening the confirmation screen. onCreate wires the views, the loading
 * dialog and a 30-character limit, then pre-fills the field. A button click first passes through
 * WalletUtils.promptWalletBlocking, then InputValidation stores the trimmed code in redeemCode.
 * submit posts that code with the user's stream JID through callWebservice. On success the
 * response's quantity and wallet fields are stored in fields and passed on by goToNext; every
 * failure path ends in displayDialog, keyed by the string constants below.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.AlertDialogManager;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.WalletUtils;

public class RedeemCodeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Taken from the runtime class's simple name and used as the log tag throughout.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Shared connection checker that submit consults before any request is built.
     */
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    Gson gson = new Gson();

    private XunApplication application;
    public Toolbar toolbar;
    private EditText etRedeemCode;
    private Button btnRedeemCode;
    private ImageView ivScanRedeemQr;
    /**
     * Set only by InputValidation; submit sends it and goToNext forwards it, so it must be
     * assigned before either runs.
     */
    private String redeemCode;
    private Dialog loadingDialog;
    /**
     * Built in submit as username@host and sent as stream_jid.
     */
    private String Stream_JID;

    //dialog variable
    private final String NO_CONNECTION = "No Connection";
    /**
     * These are the keys displayDialog switches on; being final with constant initializers they
     * count as compile-time constants, which Java requires for case labels.
     */
    private final String ERROR = "Error ";
    private final String SUCCESS = "Success ";
    private final String SUCCESS_CREATE = "SUCCESS_CREATE";

    /**
     * Stays empty unless the launch intent carries the scanned-code extra.
     */
    private String qr_redeem_code="";

    /**
     * These three fields are filled from the response's data map only on a successful verify;
     * goToNext then reads quantity and wallet_type.
     */
    private String quantity;
    private String wallet_type;
    private String wallet_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_code);

        // Must run first: every later step dereferences the views found here.
        initUiVariables();
        // Sets application, which the wallet-blocking callbacks and submit read later.
        initLocalVariables();
        displayUI();
        initViewListener();
        UIconfiguration();
        // Runs after UIconfiguration, so a pre-filled code passes through the 30-character filter
        // when setText applies it.
        readIntent();
        hideSoftKeyboard();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow just closes this screen; returning true marks the navigation as handled.
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnRedeemCode:
                Log.d(tag, "onClick: btnRedeemCode");
                // Validation and submit run only when this call returns false; the create and
                // verify callbacks below show a dialog that closes this screen instead.
                if(!WalletUtils.promptWalletBlocking(RedeemCodeActivity.this, null,false,false,false,false,false,true, new WalletUtils.PromptWalletBlockingDialogReturn() {
                    @Override
                    public void onWalletBlockingToCreateReturn() {
                        AlertDialogManager.displayAlertDialog(RedeemCodeActivity.this, getString(R.string.app_name), getString(R.string.dialog_msg_please_create_wallet_first_get_started), getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                            @Override
                            public void onPositiveButton(Object object) {
                                // The tab index is stored on the shared application object before
                                // finishing, so it outlives this activity.
                                application.currentTabPosition = 1;
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onWalletBlockingToVerifyReturn() {
                        AlertDialogManager.displayAlertDialog(RedeemCodeActivity.this, getString(R.string.app_name), getString(R.string.dialog_msg_please_verify_wallet_first_get_started), getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                            @Override
                            public void onPositiveButton(Object object) {
                                application.currentTabPosition = 1;
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onWalletBlockingToAddUplineReturn() {

                    }
                })) {
                    if (InputValidation()) {
                        submit();
                    }
                }
                break;
            case R.id.ivScanRedeemQr:
                // The scanner is started without asking for a result; this screen only picks up a
                // code from its own launch intent in readIntent.
                Intent scanCode=new Intent(RedeemCodeActivity.this,ScanCodeScannerActivity.class);
                scanCode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(scanCode);
                break;
            default:
                break;
        }
    }

    private void readIntent(){
        Intent intent=getIntent();
        // The extra key is matched exactly as written; when it is absent, the field keeps whatever
        // text it already has.
        if (intent.hasExtra("qr_redeemp_code")){
            qr_redeem_code=intent.getStringExtra("qr_redeemp_code");
            setRedeemCodetext(qr_redeem_code);
        }
    }

    private Boolean InputValidation() {
        // The keyboard is closed whether validation passes or fails.
        hideSoftKeyboard();

        // Trimming means input of only spaces becomes empty and is rejected, while " AB12 " is
        // stored and sent as "AB12".
        redeemCode = etRedeemCode.getText().toString().trim();
        if (TextUtils.isEmpty(redeemCode)) {
            // Shows an inline error on the field; returning false keeps onClick from calling
            // submit.
            etRedeemCode.setError("Please enter your redeem code to redeem");
            return false;
        }
        return true;
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.toolbar);
        etRedeemCode = findViewById(R.id.etRedeemCode);
        btnRedeemCode = findViewById(R.id.btnRedeemCode);
        ivScanRedeemQr = findViewById(R.id.ivScanRedeemQr);

        //loading intiation dialog
        loadingDialog = new Dialog(RedeemCodeActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); // loading dialog
        // The title feature must be requested before setContentView below.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // The dialog cannot be dismissed by the user during a request, so only
        // dismissLoadingDialog closes it.
        loadingDialog.setCancelable(false); // prevent dismiss when press back button
        LinearLayout loadingLayout = (LinearLayout) LayoutInflater.from(RedeemCodeActivity.this).inflate(R.layout.dialog_loading, null, false);
        loadingDialog.setContentView(loadingLayout);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        application.setCurrentActivity(RedeemCodeActivity.this);
    }

    private void initViewListener() {
        btnRedeemCode.setOnClickListener(this);
        ivScanRedeemQr.setOnClickListener(this);
    }

    private void displayUI() {
        showToolbar();
    }

    private void UIconfiguration() {
        // Limits the field to 30 characters, for typed and pre-filled text alike.
        etRedeemCode.setFilters(setFilterLength(30));
    }

    private void setRedeemCodetext(String redeemCodetext){
        etRedeemCode.setText(redeemCodetext);
    }

    private void submit() {
        // When offline, no request is made; the user sees the network-problem dialog instead.
        if (networkConnection.checkConnection()) {
            displayLoadingDialog(null);
            Stream_JID = application.getUsername() + "@" + BuildConfig.host;

            Log.d(tag, "submit: businessemail");
            JsonObject jsonObject=new JsonObject();
            jsonObject.addProperty("stream_jid",Stream_JID);
            jsonObject.addProperty("gift_code",redeemCode);

            callWebservice("/xun/app/gift_code/verify", CurlWebService.RequestMethod.POST, gson.toJson(jsonObject), null);

        } else {
            dismissLoadingDialog();
            // dialog notify network connection problem
            displayDialog(NO_CONNECTION, null);
        }
    }

    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle) {
        Log.i(tag, "callWebservice()");
        // A new task is built on every call because an AsyncTask instance can only be executed
        // once.
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(jsonInput);

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " at RedeemCodeActivity (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " at RedeemCodeActivity (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " at RedeemCodeActivity (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " at RedeemActivity (Data) => " + curlResponse.getData());

                Map<String, Object> dataMap;
                // The nested data map is read before the status check, with an unchecked cast to
                // Map.
                dataMap = (Map) curlResponse.getData().get("data");
                // A response succeeds only when code is "1" and status is "SUCCESS"; anything else
                // is reported as an invalid code.
                if (curlResponse.getCode().equals("1") && curlResponse.getStatus().equals("SUCCESS")) {
                    // Each value is converted with toString, whatever type the parsed response
                    // held.
                    quantity = dataMap.get("quantity").toString();
                    wallet_type = dataMap.get("wallet_type").toString();
                    wallet_image = dataMap.get("wallet_image").toString();

                    Log.d(tag, "redeem code quantity" + quantity);
                    Log.d(tag, "redeem code wallet type" + wallet_type);
                    Log.d(tag, "redeem code wallet image" + wallet_image);

                    //Go to Redeem Confirmation
                    dismissLoadingDialog();
                    // The confirmation screen is started before finish, so this screen leaves the
                    // back stack once the code is accepted.
                    goToNext();
                    finish();
                } else {
                    dismissLoadingDialog();
                    displayDialog(ERROR, "Invalid redeem code. Please check again.");
                }

            }
        });

        // setup error connection handling
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.d(tag, "onConnectionError: curlResponse-->" + curlResponse.getMessage());
                // dialog notify network connection problem
                displayDialog(NO_CONNECTION, null);
                dismissLoadingDialog();
            }
        });

        // setup http error handling
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "taskerrorlistener");
                // Data is logged in full before the message is inspected.
                Map<String, Object> data = curlResponse.getData();
                Log.d(tag, "onTaskError: data" + data.toString());

                Log.i(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.i(tag, callurl + " (Message) => " + curlResponse.getMessage());

                hideSoftKeyboard();
                dismissLoadingDialog();
                //    dialog notify http response problem
                if (curlResponse.getMessage().equals("Missing GET data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else if (curlResponse.getMessage().equals("Missing POST data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else {
                    displayDialog(ERROR, "Invalid redeem code. Please check again.");
                }

            }
        });

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing on the serial default; no parameters are passed.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void showToolbar() {
        // The title is set before the toolbar becomes the action bar.
        toolbar.setTitle("Redeem");
        //show toolbar
        setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so getSupportActionBar refers to this toolbar and
        // shows its Up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /* Hide soft keyboard */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the code field, so this needs initUiVariables to have run.
        imm.hideSoftInputFromWindow(etRedeemCode.getWindowToken(), 0);
    }

    /* Display loading dialog when fetch data from API */
    public void displayLoadingDialog(String message) {
        // Nothing is shown while the activity is finishing, and the isShowing check stops a second
        // show while one is already visible.
        if (!isFinishing()) {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                Log.d(tag, "Display Loading...");
                loadingDialog.show();
            }
        }
    }

    /* Dismiss loading dialog */
    public void dismissLoadingDialog() {
        // While the activity is finishing this does nothing, so the overlay is left as it is.
        if (!isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        }
    }

    /* Display dialog for the given type */
    public void displayDialog(String type, String message) {
        Log.i(tag, "Display Dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(RedeemCodeActivity.this);

        // Switching on a String uses equals. A null type would throw, but this class only passes
        // ERROR or NO_CONNECTION.
        switch (type) {
            case ERROR:
                builder.setTitle("Invalid Code");
                // For ERROR the caller's message is shown as given, under a fixed title.
                builder.setMessage(message);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog(); // dismiss loading
                    }
                });
                break;

            case NO_CONNECTION:
                // dialog notify network connection problem
                builder.setTitle(R.string.all_dialog_title_network_problem);
                // NO_CONNECTION ignores the message argument and uses string resources.
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;

            case SUCCESS:
                Log.i(tag, "Verify Success");
                builder.setMessage(message);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog(); // dismiss loading
                    }
                });
                break;

            // Unlike the other cases, OK here does not dismiss the loading overlay.
            case SUCCESS_CREATE:
                builder.setMessage(message);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;

            default:
                //   dialog denotes undetectable error
                builder.setMessage(R.string.all_dialog_invalid_request);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
        }
        // The dialog is built and shown at once; no reference to it is kept.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private InputFilter[] setFilterLength(int length) {
        // Returns a one-element array, so setFilters replaces any filters the field had with just
        // this length limit.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        return FilterArray;
    }

    //Go to RedeemConfirmationActivity
    private void goToNext(){
        // Only wallet_type, quantity and the submitted code are passed to the confirmation screen
        // as extras.
        Intent intent = new Intent(RedeemCodeActivity.this,RedeemConfirmationActivity.class);
        intent.putExtra("wallet_type",wallet_type);
        intent.putExtra("quantity",quantity);
        intent.putExtra("gift_code",redeemCode);
        startActivity(intent);
    }
}
