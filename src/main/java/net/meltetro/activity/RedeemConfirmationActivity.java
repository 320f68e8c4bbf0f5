/*
 * Shows a gift-code redemption for the user to confirm, then posts the code to the server's redeem
 * endpoint. onCreate reads the wallet type, quantity and gift code from the launching intent and
 * puts them on screen. The confirm button shows a full-screen loading dialog and calls submit,
 * which builds the JSON body and hands it to callWebservice. The web-service callbacks report
 * results through displayDialog, whose type string picks the title, message and OK action. Only
 * the success dialog's OK looks up the matching wallet, opens TransactionActivity with that
 * wallet's details and finishes this screen. The other OK actions just clear the loading state.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.WalletUtils;

public class RedeemConfirmationActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private Button btnConfirmRedeem;
    private TextView tvWalletType, tvQuantity;
    private ImageView ivRedeemCryptoImg;
    private XunApplication application;
    /**
     * The shared connection checker is consulted in submit before any request is built.
     */
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    private String tag = getClass().getSimpleName();
    Gson gson = new Gson();
    private Dialog loadingDialog;
    private ArrayList<Wallet> walletList = new ArrayList<>();
    /**
     * Filled by getwalletDatafromList from the wallet whose name matches walletType, then sent as
     * extras by goToNext; they stay null if no wallet matches.
     */
    String walletID, balance, currencyBalance, name, conversionRate, shortName;

    //intent extra
    public String walletType = "", quantity = "", giftCode = "", quantityWithWalletType;
    /**
     * Set to true when a redeem request is sent, and set back to false on each error path and in
     * each dialog's OK handler.
     */
    public boolean isProcessing = false;

    //dialog
    private final String NO_CONNECTION = "No Connection";
    private final String ERROR = "Error ";
    private final String SUCCESS = "Success ";
    private final String SUCCESS_CREATE = "SUCCESS_CREATE";

    //json
    private String Stream_JID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_confirmation);
        // readIntent must run before displayInfo, which reads walletType and quantity, and
        // initUiVariables must run before the listener and display steps that use the found views.
        initUiVariables();
        readIntent();
        initLocalVariables();
        initViewListener();
        displayUi();
        displayInfo();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnConfirmRedeem:
                // submit shows the loading dialog again, but displayLoadingDialog's isShowing
                // check makes that second call do nothing.
                displayLoadingDialog(null);
                submit();
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    //region UI Method
    private void displayUi() {
        showToolbar();
    }

    private void initViewListener() {
        btnConfirmRedeem.setOnClickListener(this);
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.toolbar);
        btnConfirmRedeem = findViewById(R.id.btnConfirmRedeem);
        tvWalletType = findViewById(R.id.tvRedeemCrptoName);
        tvQuantity = findViewById(R.id.tvRedeemCurrency);
        ivRedeemCryptoImg = findViewById(R.id.ivRedeemCryptoImg);

        // The dialog is translucent, full screen and not cancelable, so it masks the screen and
        // the back key cannot close it; only dismissLoadingDialog closes it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);
        LinearLayout mainView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        loadingDialog.setContentView(mainView);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
    }

    private void showToolbar() {
        toolbar.setTitle("Confirmation");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//Show back arrow
    }

    private void displayInfo() {
        // For example, quantity "10" with walletType "abc" gives "10 ABC".
        quantityWithWalletType = quantity + " " + walletType.toUpperCase();
        tvWalletType.setText(walletType.toUpperCase());
        tvQuantity.setText(quantityWithWalletType);
        ivRedeemCryptoImg.setImageBitmap(WalletUtils.getWalletImageDrawable(walletType));
    }

    //endregion

    private void submit() {
        // With no connection, no request is sent: the loading dialog opened by onClick is closed
        // and the network-problem dialog appears.
        if (networkConnection.checkConnection()) {
            displayLoadingDialog(null);
            isProcessing = true;
            // The server identifies the user by a JID of the form username@host, with the host
            // taken from the build configuration.
            Stream_JID = application.getUsername() + "@" + BuildConfig.host;
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("stream_jid", Stream_JID);
            jsonObject.addProperty("gift_code", giftCode);

            callWebservice("/xun/app/gift_code/redeem", CurlWebService.RequestMethod.POST, gson.toJson(jsonObject), null);
        } else {
            dismissLoadingDialog();
            displayDialog(NO_CONNECTION, null);
        }
    }

    /**
     * Sets up a CurlWebService with the URL, method and JSON body and runs it on the AsyncTask
     * thread pool, so requests from several screens can run at once. Results come back through
     * three listeners: task completed, connection error and task error.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod method, String jsonInput, Bundle data) {
        Log.i(tag, "callWebservice()");

        CurlWebService mCurlWebService = new CurlWebService(this.getApplicationContext());

        // Set URL.
        mCurlWebService.setUrl(callurl);

        // Set request method.
        mCurlWebService.setRequestMethod(method);

        // Set JSON input, if any.
        mCurlWebService.setJSONInput(jsonInput);

        mCurlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, "onTaskCompleted: call");
                Log.d(tag, callurl + " at RedeemCodeConfirmationActivity (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " at RedeemCodeConfirmation (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " at RedeemCodeConfirmation (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " at RedeemCodeConfirmationActivity (Data) => " + curlResponse.getData());

                // Only code "1" together with status "SUCCESS" opens the congratulation dialog.
                // The loading dialog stays up behind it until the user taps OK.
                if (curlResponse.getCode().equals("1") && curlResponse.getStatus().equals("SUCCESS")) {
                    displayDialog("SUCCESS_CREATE", "Successfully redeem " + quantityWithWalletType + " into your wallet");
                }
            }
        });

        mCurlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.d(tag, "onConnectionError: curlResponse-->" + curlResponse.getMessage());
                // After a connection failure the flag and loading dialog are reset, so the user
                // can tap confirm again.
                isProcessing = false;
                displayDialog(NO_CONNECTION, null);
                //hide loading
                dismissLoadingDialog();
            }
        });

        mCurlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "taskerrorlistener");
                Map<String, Object> dataMap = curlResponse.getData();
                Log.d(tag, "onTaskError: data" + dataMap.toString());
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                isProcessing = false;
                //hide loading
                dismissLoadingDialog();

                // The "Missing GET data" and "Missing POST data" messages both mean the request
                // lacked inputs. Any other error message is reported to the user as an invalid
                // code.
                if (curlResponse.getMessage().equals("Missing GET data")) {
                    //means input got problem
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");

                } else if (curlResponse.getMessage().equals("Missing POST data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else {
                    //any other error is treated as an invalid code
                    displayDialog(ERROR, "Invalid redeem code. Please check again.");
                }

            }
        });

        mCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //region DialogRelated
    public void displayLoadingDialog(String msg) {
        // The isFinishing check keeps a dialog from being shown on an activity that is being torn
        // down, and the isShowing check makes repeated calls harmless.
        if (!this.isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
            Log.d(tag, "Display Loading...");
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        // This mirrors displayLoadingDialog, so it is safe to call when nothing is showing;
        // several error paths call it twice.
        if (!this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
            Log.i(tag, "Dismiss Loading...");
            loadingDialog.dismiss();
        }
    }

    /**
     * type must be non-null, because a switch on a null String throws NullPointerException. msg is
     * read only for ERROR, SUCCESS and SUCCESS_CREATE. NO_CONNECTION and the default case take
     * their text from string resources.
     */
    public void displayDialog(String type, String msg) {
        Log.i(tag, "Display Dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (type) {
            case NO_CONNECTION:
                builder.setTitle(R.string.all_dialog_title_network_problem);
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                });
                break;
            case ERROR:
                builder.setTitle("Invalid Code");
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                });
                break;
            case SUCCESS:
                Log.i(tag, "Verify Success");
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;

                    }
                });

                break;
            case SUCCESS_CREATE:
                builder.setTitle("Congratulations");
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    // Order matters here: the wallet details must be looked up before goToNext
                    // copies them into the intent. finish then removes this confirmation screen
                    // from the back stack.
                    public void onClick(DialogInterface dialog, int which) {
                        isProcessing = false;
                        dialog.dismiss();
                        dismissLoadingDialog();
                        getwalletDatafromList();
                        goToNext();
                        finish();
                    }
                });
                break;
            default:
                // Any type string that matches none of the constants falls here; only this variant
                // lets the user cancel the dialog.
                builder.setMessage(R.string.all_dialog_invalid_request);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        isProcessing = false;
                        dismissLoadingDialog();
                    }
                });

                break;
        }

        AlertDialog alert = builder.create();
        alert.show();
    }
    //endregion

    public void readIntent() {
        // A missing extra yields null and replaces the empty-string default. displayInfo calls
        // toUpperCase on walletType, so wallet_type must be supplied.
        Intent intent = getIntent();
        walletType = intent.getStringExtra("wallet_type");
        quantity = intent.getStringExtra("quantity");
        giftCode = intent.getStringExtra("gift_code");
    }

    private void goToNext() {
        Log.d(tag, "ID:" + walletID);
        Log.d(tag, "balance:" + balance);
        Log.d(tag, "currencyBalance:" + currencyBalance);
        Log.d(tag, "walletName:" + name);
        Log.d(tag, "conversionRate:" + conversionRate);
        Log.d(tag, "shortName:" + shortName);
        Intent newIntent = new Intent(this, TransactionActivity.class);
        newIntent.putExtra("walletID", walletID);
        newIntent.putExtra("balance", balance);
        newIntent.putExtra("currencyBalance", currencyBalance);
        newIntent.putExtra("walletName", name);
        newIntent.putExtra("conversionRate", conversionRate);
        newIntent.putExtra("shortName", shortName);
        // CLEAR_TOP with SINGLE_TOP reuses an existing TransactionActivity, closing the activities
        // above it, instead of stacking a new copy. In that case the extras are delivered through
        // onNewIntent.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(newIntent);

    }

    private void getwalletDatafromList() {
        // The map's walletList entry is expected to hold Wallet objects. They are appended to
        // walletList, which is not cleared first.
        HashMap<String, Object> hashMap = General.getFilteredWalletList(this);
        walletList.addAll((ArrayList<Wallet>) hashMap.get("walletList"));

        for (int i = 0; i < walletList.size(); i++) {
            // Wallet names are compared without spaces and in upper case, so a name "My Token"
            // matches walletType "mytoken". The loop does not stop at a match, so if several
            // wallets match, the last one's values remain.
            String sourceWalletTypeWithoutSpace = walletList.get(i).getName().replace(" ", "").toUpperCase();

            if (sourceWalletTypeWithoutSpace.equals(walletType.toUpperCase())) {
                // The balance is the plain decimal crypto balance, a space, then the short name,
                // for example "1.5 ABC".
                balance = walletList.get(i).getCryptoBalanceInBigD().toPlainString() + ' ' + walletList.get(i).getShortName();
                walletID = walletList.get(i).getId();
                currencyBalance = walletList.get(i).getPhysicalValueCurrency();
                name = walletList.get(i).getName();
                conversionRate = walletList.get(i).getUnitChange();
                shortName = walletList.get(i).getShortName();
            }

        }
    }
}
