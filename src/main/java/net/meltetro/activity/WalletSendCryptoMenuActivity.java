/*
 * Shows one wallet coin's balance and offers ways to send it: pick another coin, send to the Nux,
 * scan a QR code, or enter an address. Each send path starts WalletSendCryptoActivityV2 with the
 * current walletID and a sendType extra. onCreate first picks the wallet from intent extras, or
 * else from saved preferences or the first theNuxCoin row. loadCoinInfo then reads that coin type
 * from the wallet table and fills the header. Scanner and coin-chooser results come back through
 * onActivityResult, and a local "endSendCryptoActivity" broadcast finishes the screen.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Wallet;
import net.meltetro.util.WalletUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletSendCryptoMenuActivity extends AppCompatActivity {
    private static final String TAG = "WalletSendCryptoMenuAct";
    public LinearLayout llWalletSelectCoins;
    public LinearLayout llWalletSendToTheNux;
    public LinearLayout llWalletSendToQRCode;
    public LinearLayout llWalletSendToAddress;
    /**
     * Set by getDataFromIntent and replaced by the id of the found row each time loadCoinInfo
     * finds a wallet; every send path forwards this value.
     */
    private String walletID = "";
    /**
     * Coin type used as the wallet table's type filter in loadCoinInfo, and passed to the QR
     * scanner.
     */
    private String coinType = "";
    private String selectedWalletName = "";
    private String shortName = "";
    private String coinBalance = "";
    public Toolbar toolbar;
    private ImageView ivCoinImage;
    private TextView tvCoinBalance;
    private TextView tvWalletName;
    private AlertDialog alertDialog;
    private WalletDBHelper walletDBHelper;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver = null;
    private XunApplication application;
    /**
     * Stays empty unless the launch intent's navigateFrom extra equals universalScan, ignoring
     * case.
     */
    private String navigateFrom = "";
    /**
     * Request code for the coin chooser; the QR scanner uses the literal request code 2 instead.
     */
    private static final int SELECT_CRYPTO = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("TAG", "Test navigation, at WalletSendCryptoMenuActivity onCreate()");
        // application is assigned before getDataFromIntent runs, because its fallback branch reads
        // shared preferences through it.
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        getDataFromIntent();
        super.onCreate(savedInstanceState);
        // The layout must be set before loadCoinInfo and handleClicks, since both look up views by
        // id.
        setContentView(R.layout.activity_wallet_send_crypto_menu);
        setUpToolBar();
        loadCoinInfo(coinType);
        handleClicks();
        setupBroadcastReceiver();
        Log.i("TAG", "Test navigation, at WalletSendCryptoMenuActivity endActivity");
    }

    /**
     * Resolves walletID and coinType in three steps: the intent's walletID and coinType extras
     * win, then a Wallet parsed from the "myWalletData" preference JSON, then the first wallet row
     * of type theNuxCoin.
     */
    private void getDataFromIntent() {
        Wallet wallet;
        if (getIntent().getStringExtra("walletID") == null) {
            SharedPreferences sp = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            String walletJson = sp.getString("myWalletData", "");
            // With the default "" the parse yields null, which sends control to the database
            // fallback below.
            wallet = new Gson().fromJson(walletJson, Wallet.class);
            if (wallet == null) {
                ArrayList<String> columns = new ArrayList<String>() {{
                    add("id");
                    add("name");
                    add("short_name");
                    add("type");
                    add("fee_type");
                    add("balance");
                    add("value_currency");
                    add("confirmation_target");
                    add("miner_fee");
                    add("unit_conversion");
                    add("external_address");
                }};
                WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                ArrayList<Wallet> walletList = walletDBHelper.selectWalletTable(columns, "type = 'theNuxCoin'", "", "", "");
                // Needs at least one theNuxCoin row; on an empty list get(0) throws
                // IndexOutOfBoundsException.
                wallet = walletList.get(0);
            }
            walletID = wallet.getId();
            coinType = wallet.getType();
            // The preference and database paths return here, so they never read navigateFrom and
            // never forward to the send screen.
            return;
        }
        walletID = getIntent().getStringExtra("walletID");
        coinType = getIntent().getStringExtra("coinType");

        if (getIntent().getStringExtra("navigateFrom") != null) {
            if (getIntent().getStringExtra("navigateFrom").equalsIgnoreCase("universalScan"))
                navigateFrom = getIntent().getStringExtra("navigateFrom");
        }

        // Only a launch from the universal scan forwards straight on to the send screen.
        if (!(navigateFrom.isEmpty()) && navigateFrom.equalsIgnoreCase("universalScan")) {
            int i = 1000;
            int delayMillis = 50;
            Handler handler = new Handler();
            // Runs 50 ms later on the main thread, after onCreate has returned, since the Handler
            // is created on that thread.
            handler.postDelayed(new Runnable() {
                public void run() {

                    Log.i("TAG", "Test navigation, at WalletSendCryptoMenuActivity postDelayed " + String.valueOf(i));

                    // Reuses this activity's own launch intent and only changes its target class,
                    // so every extra from the scan reaches WalletSendCryptoActivityV2 unchanged.
                    Intent openCrypto = getIntent();
                    openCrypto.setClass(WalletSendCryptoMenuActivity.this, WalletSendCryptoActivityV2.class);
                    openCrypto.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(openCrypto);
                    // Once the start request is sent, the stored intent is emptied of extras,
                    // action, data and flags, so later reads of getIntent here no longer see the
                    // scan data.
                    getIntent().replaceExtras(new Bundle());
                    getIntent().setAction("");
                    getIntent().setData(null);
                    getIntent().setFlags(0);

                }
            }, delayMillis);
        }
    }

    private void setUpToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.w_send_crypto_menu_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    /**
     * Looks up the first wallet row whose type matches and copies its name, short name, scaled
     * balance and id into the fields. It then refreshes the header. If no row matches, the fields
     * and the display keep their previous values.
     */
    private void loadCoinInfo(String coinType) {
        Log.i("tag", "Coin type1 = " + coinType);
        this.coinType = coinType;
        Log.i("tag", "Coin type2 = " + coinType);
        ArrayList<String> columns = new ArrayList<String>() {{
            add("id");
            add("name");
            add("type");
            add("short_name");
            add("balance");
            add("unit_conversion");
        }};

        ArrayList<Wallet> walletList = new ArrayList<>();
        walletDBHelper = new WalletDBHelper(this);
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so btc
        // becomes type = 'btc'. A null coinType becomes the text null through String.valueOf.
        walletList.addAll(walletDBHelper.selectWalletTable(columns, "type = " + DatabaseUtils.sqlEscapeString(String.valueOf(coinType)), null, null, "1"));
        if (!walletList.isEmpty()) {
            Log.d(TAG, "loadCoinInfo: selectedWalletName->" + walletList.get(0).getName());
            Log.d(TAG, "loadCoinInfo: getShortName->" + walletList.get(0).getShortName());
            Log.d(TAG, "loadCoinInfo: getCryptoBalance->" + walletList.get(0).getCryptoBalance());
            selectedWalletName = walletList.get(0).getName();
            shortName = walletList.get(0).getShortName();
            // The stored balance is divided by unit_conversion to give whole coins: 150000000 /
            // 100000000 gives 1.5, and 2.000 prints as 2. toPlainString avoids exponent form, so
            // 1E+2 shows as 100. divide without a MathContext throws ArithmeticException when the
            // quotient does not terminate, such as 1 / 3.
            coinBalance = new BigDecimal(walletList.get(0).getCryptoBalance()).divide(new BigDecimal(walletList.get(0).getUnitChange())).stripTrailingZeros().toPlainString();
            walletID = walletList.get(0).getId();
            Log.i("tag", "walletName = " + selectedWalletName + ", shortName = " + shortName + ", coinBalance = " + coinBalance + " find here");
            setUpCoinDisplay();
        }
    }

    /**
     * Registers with the local broadcast manager so another screen can close this one by sending
     * "endSendCryptoActivity"; onDestroy unregisters it.
     */
    private void setupBroadcastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int c = -1;

                // Switches on the action's hash, then confirms with equals, so a different action
                // with the same hash leaves c at -1 and does nothing.
                switch (intent.getAction().hashCode()) {
                    case 564701395:
                        if (intent.getAction().equals("endSendCryptoActivity")) {
                            c = 0;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                        finish();
                        return;
                    default:
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("endSendCryptoActivity");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Views are looked up on each call, so repeated loadCoinInfo calls just overwrite the short
     * name, balance and coin image.
     */
    private void setUpCoinDisplay() {
        ivCoinImage = findViewById(R.id.ivCoinImage);
        tvCoinBalance = findViewById(R.id.tvCoinBalance);
        tvWalletName = findViewById(R.id.tvWalletShortName);
        tvWalletName.setText(shortName);
        tvCoinBalance.setText(coinBalance);
        ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(shortName));
    }

    /**
     * Wires the four menu rows. The coin chooser and the QR scanner return results to
     * onActivityResult, while the Nux and address rows start the send screen directly.
     */
    private void handleClicks() {
        // select coins
        llWalletSelectCoins = findViewById(R.id.llWalletSelectCoins);
        llWalletSelectCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletSendCryptoMenuActivity.this, ScanCodeChooseCoinActivity.class);
                intent.putExtra("qr_type", "chooseCoin");
                // The chosen coin comes back as the coinType extra under SELECT_CRYPTO and is
                // reloaded through loadCoinInfo.
                startActivityForResult(intent, SELECT_CRYPTO);
            }
        });
        // send to the nux
        llWalletSendToTheNux = findViewById(R.id.llWalletSendToTheNux);
        llWalletSendToTheNux.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), WalletSendCryptoActivityV2.class);
                intent.putExtra("walletID", walletID);
                intent.putExtra("sendType", "toTheNux");
                // CLEAR_TOP reuses an existing WalletSendCryptoActivityV2 in the back stack and
                // removes the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // send to QR code
        llWalletSendToQRCode = findViewById(R.id.llWalletSendToQRCode);
        llWalletSendToQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(WalletSendCryptoMenuActivity.this, QrCodeScanner.class);
                    // NO_HISTORY keeps the scanner out of the back stack after it returns its
                    // result under request code 2.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("walletID", walletID);
                    intent.putExtra("sendType", "toQrCode");
                    intent.putExtra("coinType", coinType);
                    startActivityForResult(intent, 2);
                } catch (Exception e) {
                    // scanner could not be started, open the store page of the ZXing app
                    Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                    // If starting the scanner throws, the market page for the ZXing app is opened
                    // instead.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);

                }
            }
        });
        // send to address
        llWalletSendToAddress = findViewById(R.id.llWalletSendToAddress);
        llWalletSendToAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), WalletSendCryptoActivityV2.class);
                intent.putExtra("walletID", walletID);
                intent.putExtra("sendType", "toAddress");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }

    /**
     * Builds a dialog with one radio button per wallet name, ordered by the sequence column. On OK
     * it looks up the chosen name's type and reloads the header through loadCoinInfo.
     */
    private void promptSelectCoinsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ArrayList<String> columns = new ArrayList<String>() {{
            add("id");
            add("name");
            add("short_name");
            add("balance");
            add("unit_conversion");
        }};

        ArrayList<Wallet> walletList = new ArrayList<>();
        // Uses the application context for the query, while the view inflation below uses the
        // application's current activity.
        walletDBHelper = new WalletDBHelper(XunApplication.getContext());
        ArrayList<Wallet> result = walletDBHelper.selectWalletTable(columns, "", null, "sequence ASC", null);
        if (!result.isEmpty()) {
            Log.i("TAG", "if statement !result.isempty =  find here");
            for (int i = 0; i < result.size(); i++) {
                Wallet item = new Wallet();
                if (result.get(i).getId() != null) {
                    item.setId(result.get(i).getId());
                }
                if (result.get(i).getName() != null) {
                    item.setName(result.get(i).getName());
                }
                if (result.get(i).getShortName() != null) {
                    item.setShortName(result.get(i).getShortName());
                }
                // Each row is copied field by field; null id, name and short name are skipped so
                // the new Wallet keeps its own defaults.
                item.setUnitChange(result.get(i).getUnitChange());
                item.setCryptoBalance(result.get(i).getCryptoBalance());
                try {
                    // Scaled balance is balance divided by unit_conversion; a failed parse or a
                    // non-terminating division is only printed, and the item is still added.
                    item.setCryptoBalanceInBigD(new BigDecimal(item.getCryptoBalance()).divide(new BigDecimal(item.getUnitChange())).stripTrailingZeros());
                    Log.i("TAG", "wallet crypto balance in bigd = " + item.getCryptoBalanceInBigD());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result.get(i).getPhysicalValueCurrency() != null) {
                    try {
                        JSONObject valueCurrency = new JSONObject(result.get(i).getPhysicalValueCurrency());
                        if (valueCurrency.has("usd")) {
                            String value = valueCurrency.getString("usd");
                            // USD value is the scaled balance times the usd rate, cut to two
                            // decimals with ROUND_DOWN. For example, balance 250000000 with unit
                            // 100000000 and rate 3.456 gives 2.5 × 3.456 = 8.64, shown as "8.64
                            // USD", and 8.649 would also show as 8.64.
                            item.setPhysicalValueCurrency(new BigDecimal(item.getCryptoBalance()).divide(new BigDecimal(item.getUnitChange())).multiply(new BigDecimal(value)).setScale(2, BigDecimal.ROUND_DOWN).toPlainString().concat(" " + "USD"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparsable currency JSON falls back to "0.00 USD"; a JSON object with no
                        // usd key leaves the value unset.
                        item.setPhysicalValueCurrency("0.00" + " " + "USD");
                    }
                }
                walletList.add(item);
                Log.i("tag", "walletList crypto balance without conversion = " + walletList.get(0).getCryptoBalance() + " find here");
            }
        }

        // Prompt for the type of coin to send dialog title
        builder.setTitle("Select Coins");
        builder.setCancelable(true);
        // A one-element array lets the anonymous listeners below write the selection while the
        // reference stays final.
        final String[] selectedName = new String[]{""};
        // Inflate layout
        Log.i("tag", " find here");
        View view = LayoutInflater.from(application.getCurrentActivity()).inflate(R.layout.wallet_display_select_coins, null);
        builder.setView(view);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroupSelectCoins);
        // add radio button
        ArrayList<String> walletNames = new ArrayList<>();
        for (int i = 0; i < walletList.size(); i++) {
            walletNames.add(walletList.get(i).getName());
            Log.i("tag", "wallet list get id = " + walletList.get(i).getId() + " find here");
        }
        for (int i = 0; i < walletNames.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(walletNames.get(i));
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int childCount = group.getChildCount();
                // The checked button is found by comparing each child's id with checkedId, and its
                // text becomes the selection.
                for (int j = 0; j < childCount; j++) {
                    RadioButton btn = (RadioButton) group.getChildAt(j);
                    if (btn.getId() == checkedId) {
                        Log.i("tag", "selected RadioButton->" + btn.getText().toString());
                        selectedName[0] = btn.getText().toString();
                    }
                }
            }
        });
        // Prompt for the type of coin to send dialog, positive choice
        builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Log.i("tag", "checkValue=>" + selectedName[0]);

                // Pressing OK without a selection only closes the dialog.
                if (selectedName[0] == null || selectedName[0].equals("")) {
                    dialog.dismiss();
                } else {
                    ArrayList<String> columns = new ArrayList<String>() {{
                        add("type");
                    }};

                    WalletDBHelper walletDBHelper = new WalletDBHelper(XunApplication.getContext());
                    // The lookup is by display name, so when two wallets share a name, the type of
                    // the first returned row is loaded.
                    ArrayList<Wallet> result = walletDBHelper.selectWalletTable(columns, "name = " + DatabaseUtils.sqlEscapeString(selectedName[0]), null, null, null);
                    if (!result.isEmpty()) {
                        loadCoinInfo(result.get(0).getType());
                    }
                }
            }
        });
        // Prompt for the type of coin to send dialog, negative choice
        builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through onBackPressed, which just finishes this
                // screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in setupBroadcastReceiver so the receiver does not outlive
        // the activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // verify QR code--begin
                    if (intent.getStringExtra("QrCode") != null && intent.getStringExtra("QrWalletName") != null) {
                        String expectedWalletName = intent.getStringExtra("QrWalletName");
                        String qrContent = intent.getStringExtra("QrCode");

                        // check if coin type exist in the QR code, split accordingly to find out
                        String[] qrCodeTypeAddressArray = qrContent.split(":", 2);
                        String qrCodeWalletName = "";
                        String qrCodeWalletAddress = "";
                        String coinInput = "";
                        if (qrCodeTypeAddressArray.length == 1) {
                            qrCodeWalletAddress = qrCodeTypeAddressArray[0];
                        } else {
                            qrCodeWalletName = qrCodeTypeAddressArray[0];
                            qrCodeWalletAddress = qrCodeTypeAddressArray[1];
                        }
                        Boolean blnForceDisable = false;
                        if (!(qrCodeWalletAddress.isEmpty())) {
                            // split drops trailing empty strings, so "1abc?" gives one element and
                            // leaves the address as 1abc. "?amount=1" gives an empty address,
                            // which is rejected below.
                            String[] qrCodeAddressAmountArray = qrCodeWalletAddress.split("\\?");
                            if (qrCodeAddressAmountArray.length == 1) {
                                qrCodeWalletAddress = qrCodeAddressAmountArray[0];
                            } else {
                                qrCodeWalletAddress = qrCodeAddressAmountArray[0];
                                String[] parts = qrCodeAddressAmountArray[1].split("&");
                                coinInput = "";
                                for (int i = 0; i < parts.length; i++) {
                                    String[] nameGetPart = parts[i].split("=");
                                    // When amount appears more than once, the last value wins;
                                    // with no amount key, coinInput stays empty.
                                    if (nameGetPart[0].equalsIgnoreCase("amount")) {
                                        // "amount=" without a value leaves no second part
                                        coinInput = nameGetPart.length > 1 ? nameGetPart[1] : "";
                                    }
                                }
                            }
                        }
                        // A named payload is accepted only if the name matches QrWalletName,
                        // ignoring case, and the address is not empty. An unnamed payload only
                        // needs a non-empty address. Any rejection shows "Invalid QR Code" and
                        // stays on this screen.
                        if (!qrCodeWalletName.isEmpty()) {
                            if (qrCodeWalletName.equalsIgnoreCase(expectedWalletName)) {
                                if (qrCodeWalletAddress.isEmpty()) {
                                    blnForceDisable = true;
                                    qrCodeWalletAddress = "";
                                    displayCommonDialog("Invalid QR Code");
                                }
                            } else {
                                blnForceDisable = true;
                                qrCodeWalletAddress = "";
                                displayCommonDialog("Invalid QR Code");
                            }
                        } else {
                            if (qrCodeWalletAddress.isEmpty()) {
                                blnForceDisable = true;
                                qrCodeWalletAddress = "";
                                displayCommonDialog("Invalid QR Code");
                            }
                        }

                        if (blnForceDisable == false) {
                            // The flag is always "false" when this line is reached, because the
                            // rejected cases skip navigation.
                            navigateToSendCoinsActivity(qrCodeWalletAddress, coinInput, String.valueOf(blnForceDisable));
                        }

                    }
                    break;
                // verify QR code--end
                // select coins--begin
                case SELECT_CRYPTO:
                    // Reloads the header with the coin type returned by
                    // ScanCodeChooseCoinActivity.
                    loadCoinInfo(intent.getStringExtra("coinType"));
                    break;
            }
        }
    }

    /**
     * Opens the send screen in address mode, with the parsed address, the amount and the enabled
     * flag passed as string extras.
     */
    private void navigateToSendCoinsActivity(String qrCodeWalletAddress, String coinInput, String blnForceDisable) {
        Intent intent = new Intent(getApplicationContext(), WalletSendCryptoActivityV2.class);
        intent.putExtra("walletID", walletID);
        intent.putExtra("sendType", "toAddress");
        intent.putExtra("QRWalletAddress", qrCodeWalletAddress);
        intent.putExtra("QRCoinInput", coinInput);
        intent.putExtra("QRWalletAddressEnabled", blnForceDisable);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows a single-button message that cannot be cancelled, so only OK dismisses it. It returns
     * silently while the activity is finishing or when the message is null or empty.
     */
    public void displayCommonDialog(String dialogMessage) {
        if (isFinishing()) {
            return;
        }

        if (dialogMessage == null) {
            return;
        }

        if (dialogMessage.equals("")) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
