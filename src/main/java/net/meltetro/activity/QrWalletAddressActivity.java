/*
 * Shows the receive address of one wallet as text and as a QR code, with a button that copies the
 * address to the clipboard. getWalletData first settles the wallet name and type from intent
 * extras, or else from a Wallet saved as JSON in shared preferences, or else from the first
 * "theNuxCoin" row in the wallet table. getQrCode then either encodes the stored external address,
 * with an optional amount, subject and description, or posts a "getWalletAddress" request when no
 * address is stored. On reply, callWebService saves the address into the wallet table and draws
 * it. getWalletData must run before getQrCode, because getQrCode reads the walletData and
 * walletType fields it sets.
 */
package net.meltetro.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

/**
 * Re-runs its wallet lookup and QR drawing on every resume, so a wallet saved to preferences while
 * another screen was open shows up when the user comes back.
 */
public class QrWalletAddressActivity extends AppCompatActivity{
    public Toolbar toolbar;
    public TextView lblWalletAddress;
    public ImageView qrCode;
    public int QRcodeWidth = 0;
    public Button copyAddress;
    /**
     * Stays null when the intent names the wallet, because that branch never assigns it, so
     * getQrCode then always fetches the address remotely.
     */
    private Wallet walletData;
    private XunApplication application;
    /**
     * privateAddress is sent as the "address" request parameter; walletType selects the table row
     * to update and prefixes the QR text.
     */
    private String privateAddress, walletType, walletName;
    private TextView coinname;
    private ImageView coinimage;
    /**
     * Shown only while a remote address request is pending; every listener of that request
     * dismisses it.
     */
    private LoadingDialog loadingDialog;


    /**
     * Order matters: the application must be set before getWalletData uses it, and the views must
     * be bound before it writes the coin name and image.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_wallet_address);
        application = (XunApplication)getApplication();
        privateAddress = application.getCryptoPrivateAddress();
        loadingDialog = new LoadingDialog(this);
        initailUIVariable();
        getWalletData();
        getQrCode();
    }

    /**
     * On the first start this runs right after onCreate, so both the lookup and the QR build run
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWalletData();
        getQrCode();
    }

    /**
     * Binds the views, wires the copy button and the toolbar, and makes the balance area open the
     * coin chooser unless the "from" extra says the caller is the transaction screen.
     */
    public void initailUIVariable() {
        toolbar = findViewById(R.id.toolbar);
        lblWalletAddress = findViewById(R.id.wallet_address);
        qrCode = findViewById(R.id.qrcode_address);
        copyAddress = findViewById(R.id.btnCopyAddress);
        QRcodeWidth = qrCode.getWidth();
        coinname = findViewById(R.id.coinName);
        coinimage = findViewById(R.id.coinImage);

        copyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the label currently shows, which is still empty while the remote
                // address is loading.
                ClipData clip = android.content.ClipData.newPlainText("copiedAddress",lblWalletAddress.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(QrWalletAddressActivity.this,R.string.qr_wallet_addr_toast_address_copied,Toast.LENGTH_SHORT).show();
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.qr_wallet_addr_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ConstraintLayout layout = findViewById(R.id.total_balance_view);

        // Opening the chooser uses the "myqrreceive" mode, so the chooser can tell this receive
        // flow apart from others.
        View.OnClickListener open_transaction_list = view -> goToChooseCoin();

        String from = getIntent().getStringExtra("from");

        // Coin selection is not offered when opened from the transaction screen
        if (from == null || !from.equals("transactionActivity")){
            layout.setOnClickListener(open_transaction_list) ;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so it closes the screen the same way
        // as the back key.
        if ( id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Simply finishes, so this screen always returns to whatever activity started it.
        finish();
    }

    /**
     * Encodes the text into a 500 by 500 QR matrix and copies each module into a pixel as black or
     * white. It returns null when ZXing rejects the input with IllegalArgumentException, and
     * setImageBitmap(null) then clears the image. A WriterException propagates to the callers,
     * whose catch blocks log it.
     */
    private Bitmap TextToImageEncode(String Value)
            throws WriterException {
        int blackColor = getResources().getColor(R.color.black);
        int whiteColor = getResources().getColor(R.color.white);
        BitMatrix bitMatrix;
        Log.i("tag","create qr code");
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    500, 500, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        Log.i("tag","get width");
        int bitMatrixWidth = bitMatrix.getWidth();
        Log.i("tag","get height");
        int bitMatrixHeight = bitMatrix.getHeight();
        Log.i("tag","create pixel array");
        // Pixels are row-major: the index is y times the width plus x. For example, in a 500-wide
        // matrix the point (3, 2) lands at index 1003.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        Log.i("tag","loop qr code dot");
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x] = bitMatrix.get(x, y) ?
                        blackColor : whiteColor;
            }
        }
        Log.i("tag","create bitmap");
        // ARGB_4444 uses two bytes per pixel, which is enough for pure black and white.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight,
                Bitmap.Config.ARGB_4444);
        Log.i("tag","set bitmap pixel");
        bitmap.setPixels(pixels, 0, 500, 0, 0, bitMatrixWidth, bitMatrixHeight);
        Log.i("tag","return bitmap");
        return bitmap;
    }
    /**
     * Builds and starts one request. On success, the listener pulls the address out of the reply,
     * saves it and draws it; on a server or connection error, it only closes the dialog. The
     * bundle argument is not read.
     */
    private void callWebService(String url, CryptoCurlWebService.RequestMethod method, String jsonInput, Bundle bundle) {
        CryptoCurlWebService cryptoCurlWebService = new CryptoCurlWebService();
        cryptoCurlWebService.setUrl(url);
        cryptoCurlWebService.setRequestMethod(method);
        cryptoCurlWebService.setJSONInput(jsonInput);
        cryptoCurlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.i("tag","get address complete");
                try {
                    
                    Map<String, Object> map = result.getData();

                    Gson gson = new Gson();
                    // The "data" entry is turned back into a JSON string with Gson so that
                    // org.json can read its "address" key; a missing key throws and ends in the
                    // toast below.
                    String dataMap = gson.toJson(map.get("data"));
                    JSONObject json = new JSONObject(dataMap);
                    String finalAddress = json.getString("address").replace("\"","");

                    // Single quotes are doubled so the values stay inside their SQL literals
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                    // Example: a type of a'b becomes 'a''b' in the statement. String.valueOf turns
                    // a null type or account ID into the text "null".
                    databaseHelper.freeStyleQuery("UPDATE wallet SET external_address = '"+finalAddress.replace("'", "''")
                            +"' WHERE type = '"+String.valueOf(walletType).replace("'", "''")
                            +"' AND accountID = '"+String.valueOf(application.getAccountID()).replace("'", "''")+"'");

                    // The view and dialog changes are posted to the main thread, where Android
                    // requires them to run.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                lblWalletAddress.setText(finalAddress);
                                // This QR text keeps the type's case, for example "BTC:abc", while
                                // getQrCode lowercases it to "btc:abc".
                                Bitmap bitmap = TextToImageEncode(walletType+":"+finalAddress);
                                qrCode.setImageBitmap(bitmap);
                                loadingDialog.dismiss();
                            }
                            catch (Exception ex){
                                loadingDialog.dismiss();
                                ex.printStackTrace();
                            }
                        }
                    });

                } catch (Exception ex){
                    // Any parse or database failure lands here: the dialog closes and the user
                    // sees a short toast, while the label keeps its previous text.
                    loadingDialog.dismiss();
                    ex.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(QrWalletAddressActivity.this, "Unable to get wallet address", Toast.LENGTH_SHORT).show());
                }
            }
        });

        // A server-side error closes the dialog without any message, leaving the address label and
        // the QR code unchanged.
        cryptoCurlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse error) {
                Log.i("tag","get address fail error");
                loadingDialog.dismiss();
            }
        });

        cryptoCurlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse error) {
                Log.i("tag","get address lost connection");
                loadingDialog.dismiss();
            }
        });

        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        cryptoCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void goToChooseCoin(){
        Intent intent = new Intent(this,ScanCodeChooseCoinActivity.class);
        intent.putExtra("qr_type", "myqrreceive");
        startActivity(intent);
    }

    private void getWalletData(){
        // A null or empty "walletName" extra selects the stored wallet; otherwise the extras
        // supply both the name and the type.
        if(getIntent().getStringExtra("walletName") == null || getIntent().getStringExtra("walletName").isEmpty()) {
            SharedPreferences sharedPreferences = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            Gson gson = new Gson();

            // An empty stored string makes Gson return null, which selects the database fallback
            // below.
            walletData = gson.fromJson(sharedPreferences.getString("myWalletData", ""), Wallet.class);

            // Fall back to the stored coin wallet when no wallet is saved in preferences
            if(walletData == null) {
                // The columns requested from the wallet table for the fallback row.
                ArrayList<String> arrWallet = new ArrayList<String>(){{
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
                    add("subject");
                    add("description");
                    add("amount");
                    add("created_date");
                }};
                String whereClause = "type = 'theNuxCoin'";

                WalletDBHelper walletDBHelper =  new WalletDBHelper(application.getApplicationContext());
                // The first matching row is used; if no row matches, get(0) throws
                // IndexOutOfBoundsException, which is not caught here.
                walletData = walletDBHelper.selectWalletTable(arrWallet, whereClause, "", "", "").get(0);
            }

            walletName = walletData.getName();
            walletType = walletData.getType();
        }
        else {
            walletName = getIntent().getStringExtra("walletName");
            walletType = getIntent().getStringExtra("walletType");
        }

        coinname.setText(walletName);
        // The coin image is looked up by the wallet type alone.
        coinimage.setImageBitmap(WalletUtils.getWalletImageDrawable(walletType));

    }
    /**
     * A stored address is encoded locally in one of three formats; without one, the address is
     * requested from the server and drawn when the reply arrives.
     */
    private void getQrCode(){
        if(walletData != null && !TextUtils.isEmpty(walletData.getExternalAddress())){
            lblWalletAddress.setText(walletData.getExternalAddress());

            String qrCodeAddress;
            // With a subject or description the request is packed into a Base64 link
            if(walletData != null && (!TextUtils.isEmpty(walletData.getSubject()) || !TextUtils.isEmpty(walletData.getDescription()))) {
                // The payload "wallettype=T&address=A&amount=N&subject=S&description=D" is
                // Base64-encoded with NO_WRAP, so no line breaks end up inside the query value.
                qrCodeAddress = "https://"
                        .concat("wallet-links.example").concat("/qr")
                        .concat("?qr=")
                        .concat(Base64.encodeToString(
                                "wallettype=".concat(walletData.getType()).concat("&")
                                        .concat("address=").concat(walletData.getExternalAddress()).concat("&")
                                        .concat("amount=").concat(walletData.getAmount()).concat("&")
                                        .concat("subject=").concat(walletData.getSubject()).concat("&")
                                        .concat("description=").concat(walletData.getDescription())
                                        .getBytes()
                                , Base64.NO_WRAP));
            }
            else if(walletData != null && walletData.getAmount().length() > 0) {
                // Example: type "BTC", address "abc" and amount "5" give "btc:abc?amount=5".
                // getAmount must not be null here.
                qrCodeAddress = walletData.getType().toLowerCase().concat(":")
                        .concat(walletData.getExternalAddress()).concat("?")
                        .concat("amount=").concat(walletData.getAmount());
            }
            else {
                // Example: type "BTC" and address "abc" give "btc:abc".
                qrCodeAddress = walletData.getType().toLowerCase().concat(":")
                        .concat(walletData.getExternalAddress());
            }
            try {
                Bitmap bitmap = TextToImageEncode(qrCodeAddress);
                qrCode.setImageBitmap(bitmap);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else {
            // The dialog stays up until one of the request's three listeners dismisses it.
            loadingDialog.show();

            // The body has the form
            // {"command":"getWalletAddress","partnerSite":"xun","params":{"walletType":...,"address":...}}.
            JsonObject response = new JsonObject();
            response.addProperty("command", "getWalletAddress");
            response.addProperty("partnerSite", "xun");
            JsonObject params = new JsonObject();
            params.addProperty("walletType" ,walletType);
            params.addProperty("address" ,privateAddress);
            response.add("params", params);

            Gson gson = new Gson();
            Log.i("qr wallet",response.toString());
            // The reply is handled entirely by the listeners that callWebService installs.
            callWebService("https://wallet-service.example/forwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(response), null);
        }

    }


}
