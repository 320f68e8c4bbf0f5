/*
 * Lets the user enter a subject, description and amount for a receive QR address of the stored
 * wallet, then creates a new address or saves edits to an existing one, depending on the
 * actionType extra. The wallet is reloaded through WalletUtils in onCreate and in each onResume.
 * Its price string drives a live USD estimate of the typed amount. On submit, done() validates the
 * fields. Create mode then calls generateWalletAddress(), which requests an external address and
 * chains into createQR(); edit mode calls createQR() directly. Each successful step writes
 * walletData to the wallet database and to the myWalletData preference, and in create mode a
 * snapshot taken on first load is written back to that preference if the screen finishes without a
 * successful save.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.QRCode;
import net.meltetro.model.Wallet;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class ScanCodeReceiveQRCreate extends AppCompatActivity {
    private String tag = getClass().getSimpleName();
    private LoadingDialog loadingDialog;
    /**
     * Lets getWalletData() take the originalWalletData snapshot only on its first call in create
     * mode, so later reloads from onResume do not replace it.
     */
    private boolean isFirstTime = true;
    /**
     * Set only after createQR() succeeds; onPause checks it to decide whether to restore
     * originalWalletData to preferences.
     */
    private boolean isClickedDone = false;

    /**
     * Sent as the address type in createQR(); it is set to normal in onCreate and never changed.
     */
    private String qrType;
    /**
     * Either create or edit, read from the launching intent; it is compared with equals() without
     * a null check, so the extra must be supplied.
     */
    private String actionType;
    private String walletAddress;

    private XunApplication application;
    private SharedPreferences sharedPreferences;

    private Toolbar toolbar;
    private RelativeLayout rlSelectedCrypto;
    private ImageView ivArrow, ivCoinImage;
    private TextView tvCoinName, tvAmountCurrency;
    private TextView tvEndOn;
    private EditText etSubject;
    private EditText etDescription;
    private EditText etAmount, etMinDeal, etMaxDeal;
    private LinearLayout llMinAndMaxDealRow;
    private ConstraintLayout clEndOnRow;
    private Button btnCreateQr;

    private Wallet walletData;
    private QRCode qrData;
    /**
     * Wallet as first loaded in create mode, written back to myWalletData by onPause when the user
     * leaves without completing.
     */
    private Wallet originalWalletData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_receive_qr_create);

        application = (XunApplication) getApplication();
        sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        loadingDialog = new LoadingDialog(this);

        //set toolbar
        toolbar = findViewById(R.id.toolbarCreateQrAddress);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);

        //receive intent from previous activity
        Intent intent = getIntent();
        qrType = "normal";
        actionType = intent.getStringExtra("actionType");

        //set toolbar name based on show different activity name
        if (getSupportActionBar() != null) {
            if (actionType.equals("create")) {
                getSupportActionBar().setTitle("Create New");
            } else {
                getSupportActionBar().setTitle(R.string.menu_item_title_edit_qr);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        rlSelectedCrypto = findViewById(R.id.rlSelectedCrypto);
        // Choosing another coin is only offered while creating; in edit mode the wallet row has no
        // click listener.
        if (actionType.equals("create")) {
            rlSelectedCrypto.setOnClickListener(view -> goToChooseCoin());
        }
        tvAmountCurrency = findViewById(R.id.tvAmountCurrency);
        etSubject = findViewById(R.id.etSubject);
        etDescription = findViewById(R.id.etDescription);
        etAmount = findViewById(R.id.etAmount);

        // Must run after the EditText fields are looked up, because in edit mode it fills them.
        getWalletData();
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // An empty field resets the estimate; text that NumberUtils does not accept as a
                // number leaves the previous estimate shown.
                if (s.length() == 0) {
                    tvAmountCurrency.setText("(0.00 USD)");
                } else {
                    if (NumberUtils.isCreatable(s.toString())) {
                        //amount * pricing with 2 decimal place
                        //s.toString() -> string  of etAmount's value;
                        Log.d(tag, "value currency = " + walletData.getPhysicalValueCurrency());
                        String currencyPrice = walletData.getPhysicalValueCurrency();
                        // Takes the part of the price string after the first colon, strips closing
                        // braces and double quotes, parses it as the unit price, multiplies it by
                        // the typed amount and truncates to two decimals. For example, a piece
                        // "2.5"} and an amount of 3.333 give 8.3325, shown as 8.33. A price string
                        // with no colon throws here.
                        BigDecimal cp = BigDecimal.valueOf(Double.parseDouble(currencyPrice.split(":")[1].replace("}", "").replace("\"", ""))).multiply(BigDecimal.valueOf(Double.parseDouble(s.toString()))).setScale(2, RoundingMode.DOWN);
                        tvAmountCurrency.setText("(" + cp.toPlainString() + " USD)");
                    }
                }
            }
        };
        etAmount.addTextChangedListener(tw);

        btnCreateQr = findViewById(R.id.btnCreateQr);
        btnCreateQr.setOnClickListener(view -> done());
        if (actionType.equals("edit"))
            btnCreateQr.setText("Save");
        else
            btnCreateQr.setText("Create");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the wallet on every resume, including the first one right after onCreate. In
        // create mode the form and estimate are then cleared, so typed input does not survive
        // leaving and returning.
        getWalletData();
        if (actionType.equals("create")) {
            etAmount.setText("");
            etSubject.setText("");
            etDescription.setText("");
            tvAmountCurrency.setText("(0.00 USD)");
        }
    }

    @Override
    protected void onPause() {
        // Restores the snapshot only when the activity is really finishing in create mode without
        // a successful save. generateWalletAddress() may already have written a wallet with a new
        // external address to myWalletData, and this overwrites it.
        if (isFinishing() && actionType.equals("create") && !isClickedDone) {
            Gson gson = new Gson();
            SharedPreferences prefs = application.getSharedPreferences("xunPreferences", MODE_PRIVATE);
            SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
            prefsPrivateEditor.putString("myWalletData", gson.toJson(originalWalletData));
            prefsPrivateEditor.apply();
            prefsPrivateEditor.commit();
        }
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void goToChooseCoin() {
        Intent intent = new Intent(this, ScanCodeChooseCoinActivity.class);
        // Tells the chooser screen which flow opened it.
        intent.putExtra("qr_type", "myqrreceive");
        startActivity(intent);
    }

    private void getWalletData() {
        walletData = WalletUtils.getWalletData("","","");
        if (actionType.equals("create") && isFirstTime) {
            Log.d(tag, "create original wallet data");
            // The snapshot comes from its own getWalletData call rather than from walletData, so
            // later setters on walletData are applied to a different reference.
            originalWalletData = WalletUtils.getWalletData("","", "");
            isFirstTime = false;
        }
        Log.d(tag, "value currency = " + walletData.getPhysicalValueCurrency());
        tvCoinName = findViewById(R.id.tvCoinName);
        ivCoinImage = findViewById(R.id.ivCoinImage);
        tvCoinName.setText(walletData.getName());
        ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(walletData.getShortName()));

        // In edit mode the stored subject, description and amount prefill the form, and the USD
        // estimate uses the same parsing as the text watcher.
        if (actionType.equals("edit")) {
            Log.d(tag, "SET EDIT DATA = " + walletData.getSubject() + " | " + walletData.getDescription() + " | " + walletData.getAmount());
            etSubject.setText(walletData.getSubject());
            etDescription.setText(walletData.getDescription());

            if (!TextUtils.isEmpty(walletData.getAmount()) && walletData.getAmount().length() > 0) {
                etAmount.setText(walletData.getAmount(), TextView.BufferType.EDITABLE);
                String currencyPrice = walletData.getPhysicalValueCurrency();
                BigDecimal cp = BigDecimal.valueOf(Double.parseDouble(currencyPrice.split(":")[1].replace("}", "").replace("\"", ""))).multiply(BigDecimal.valueOf(Double.parseDouble(walletData.getAmount()))).setScale(2, RoundingMode.DOWN);
                tvAmountCurrency.setText("(" + cp.toPlainString() + " USD)");
            }
        }
    }

    private void done() {
        // Edit mode with an existing subject or description requires both fields to be filled. In
        // any other case the two fields go together: both empty passes, but filling only one is
        // rejected. The amount is not validated here.
        if (actionType.equals("edit") && (!TextUtils.isEmpty(walletData.getSubject()) || !TextUtils.isEmpty(walletData.getDescription()))) {
            if (TextUtils.isEmpty(etSubject.getText().toString())) {
                displayCustomMessageDialog("Subject cannot be empty.");
                return;
            }

            if (TextUtils.isEmpty(etDescription.getText().toString())) {
                displayCustomMessageDialog("Description cannot be empty.");
                return;
            }
        } else if (etSubject.getText().toString().length() > 0 || etDescription.getText().toString().length() > 0) {
            if (TextUtils.isEmpty(etSubject.getText().toString()) || TextUtils.isEmpty(etDescription.getText().toString())) {
                displayCustomMessageDialog("Subject and Description must be filled.");
                return;
            }
        }
        // The loading dialog stays up across the chained requests and is dismissed by whichever
        // callback ends the flow.
        loadingDialog.show();
        if (actionType.equals("edit")) {
            createQR();
        } else {
            generateWalletAddress();
        }
    }

    /**
     * Asks the crypto forwarder for a new address for the wallet's type, passing the application's
     * crypto private address. On success it stores the address and continues into createQR().
     */
    private void generateWalletAddress() {
        //generate address
        JsonObject jobj = new JsonObject();
        jobj.addProperty("command", "createMultiWallet");
        jobj.addProperty("partnerSite", "xun");

        JsonObject jobj_param = new JsonObject();
        jobj_param.addProperty("walletType", walletData.getType());
        jobj_param.addProperty("address", application.getCryptoPrivateAddress());
        jobj.add("params", jobj_param);

        Gson gson = new Gson();

        CryptoCurlWebService cws = new CryptoCurlWebService();
        cws.setUrl("https://crypto.walletnode.example/bcForwarder.php");
        cws.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        cws.setJSONInput(gson.toJson(jobj));
        cws.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Map<String, Object> data = response.getData();
                // Any failure while reading data.address, such as a missing data object or key, is
                // caught and reported as a failed generation.
                try{
                    Gson gson = new Gson();
                    String str = gson.toJson(data.get("data"));
                    JSONObject job = new JSONObject(str);
                    String externalAddress = job.getString("address").replace("\"", "");
                    Log.d(tag, "external address = " + externalAddress);
                    walletData.setExternalAddress(externalAddress);
                    WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                    // Updates only the row that matches this wallet's id and the current account.
                    walletDBHelper.updateWalletQrRelatedColumns(walletData, "id = ? and accountID = ?", new String[]{walletData.getId(), application.getAccountID()});
                    SharedPreferences prefs = application.getSharedPreferences("xunPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
                    prefsPrivateEditor.putString("myWalletData", gson.toJson(walletData));
                    prefsPrivateEditor.apply();
                    prefsPrivateEditor.commit();
                    // createQR() sends the external address just stored on walletData.
                    createQR();
                }catch(Exception e){
                    displayCustomMessageDialog("Generate Address failed.");
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }
        });

        cws.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse r) {
                Log.i("tag", "get address fail error");
                displayCustomMessageDialog("Error, please try again.");
                loadingDialog.dismiss();
            }
        });

        cws.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse r) {
                Log.i("tag", "get address lost connection");
                displayCustomMessageDialog("Connection lost, please try again.");
                loadingDialog.dismiss();
            }
        });

        cws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void createQR() {
        JsonObject jobj = new JsonObject();
        // Identifies the user as username@host, the same form the list screen sends.
        jobj.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jobj.addProperty("address", walletData.getExternalAddress());
        jobj.addProperty("description", etDescription.getText().toString());
        jobj.addProperty("subject", etSubject.getText().toString());
        jobj.addProperty("amount", etAmount.getText().toString());
        jobj.addProperty("wallet_type", walletData.getType());
        jobj.addProperty("type", qrType);

        // Only the part of the business ID before @ is sent, so abc@example gives abc; the key is
        // left out when the ID is empty.
        if (!application.getBusinessID().isEmpty()) {
            jobj.addProperty("business_id", application.getBusinessID().split("@")[0]);
        }

        Gson gson = new Gson();

        CurlWebService cws = new CurlWebService(application.getApplicationContext());
        cws.setUrl("/xun/app/crypto/address/external/update");
        cws.setRequestMethod(CurlWebService.RequestMethod.POST);
        cws.setJSONInput(gson.toJson(jobj));
        cws.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // Form values are copied into walletData only after the server accepts them, then
                // stored in the database and preferences the same way as the generated address.
                Map<String, Object> responseData = (Map<String, Object>) response.getData().get("data");
                walletData.setDescription(etDescription.getText().toString());
                walletData.setSubject(etSubject.getText().toString());
                walletData.setAmount(etAmount.getText().toString());
                walletData.setCreatedDate(responseData.get("created_at").toString());
                WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                walletDBHelper.updateWalletQrRelatedColumns(walletData, "id = ? and accountID = ?", new String[]{walletData.getId(), application.getAccountID()});
                SharedPreferences prefs = application.getSharedPreferences("xunPreferences", MODE_PRIVATE);
                SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
                prefsPrivateEditor.putString("myWalletData", gson.toJson(walletData));
                prefsPrivateEditor.apply();
                prefsPrivateEditor.commit();
                loadingDialog.dismiss();
                // Set before the dialog, so the onPause that follows finish() keeps the saved data
                // instead of restoring the snapshot.
                isClickedDone = true;
                displaySuccessMessageDialog();
            }
        });

        cws.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse r) {
                // On either error the server's message is shown and the form stays open for
                // another try.
                loadingDialog.dismiss();
                displayCustomMessageDialog(r.getMessage());
            }
        });

        cws.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse r) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(r.getMessage());
            }
        });

        cws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The message is used as the dialog title; back and outside taps do not close it, and OK only
     * closes the dialog, leaving the activity open.
     */
    private void displayCustomMessageDialog(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                    dialog.dismiss();
                });
        adb.create().show();
    }

    private void displaySuccessMessageDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Successfully " + (actionType.equals("create") ? "created" : "edited") + " QR Address")
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                    dialog.dismiss();
                    // Closing the success dialog also finishes the activity.
                    finish();
                });
        adb.create().show();
    }
}
