/*
 * Shows a receive screen with the user's picture, name and formatted phone number, the selected
 * wallet coin, and a QR code holding the wallet's payment URI with an optional amount. The wallet
 * comes from the stored preference JSON or, failing that, the first matching database row. If the
 * wallet has no external address yet, one is requested from the web service and saved to the
 * database, and only then is the QR code drawn. Each QR render also writes a PNG to the cache
 * directory, which the share button later hands to other apps through a FileProvider URI, so
 * sharing relies on an earlier render.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

public class ScanCodeReceiveActivity extends AppCompatActivity {
    private final String tag = this.getClass().getSimpleName();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Wallet walletData;
    /**
     * Amount to embed in the QR URI. onCreate replaces it with the intent extra, which may be null
     * when the caller supplied none, so readers check for both null and empty.
     */
    private String amount = "";
    private XunApplication application;
    private Context context;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_receive);

        this.application = XunApplication.getInstance();
        this.context = this.application.getApplicationContext();

        this.loadingDialog = new LoadingDialog(this);

        ImageButton cancelButtonImageButton = findViewById(R.id.cancel_button);
        cancelButtonImageButton.setOnClickListener(v -> cancel());
        ImageView ivProfile = findViewById(R.id.userImage);
        TextView tvDisplayName = findViewById(R.id.userName);
        TextView tvPhoneNumber = findViewById(R.id.userPhoneNumber);

        Intent intent = getIntent();
        this.amount = intent.getStringExtra("amount");

        // When no display picture is stored, the placeholder drawable is shown instead.
        if (this.application.getDisplayPicture() != null) {
            General.displayPersonalPicture(this.application.getApplicationContext(),
                    this.application.getScreenDensity(),
                    null,
                    ivProfile,
                    this.application.getDisplayPicture(),
                    this.application.getDisplayName(),
                    null,
                    null);
        } else {
            ivProfile.setImageResource(R.drawable.view_profile_empty_photo);
        }

        tvDisplayName.setText(this.application.getDisplayName());

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // The stored username is treated as the digits of an international number, so a plus
            // sign is prepended and the uppercased country code only serves as the default region;
            // the result is shown in INTERNATIONAL format.
            PhoneNumber phone = phoneUtil.parse("+"+this.application.getUsername(), this.application.getCountryCode().toUpperCase());
            tvPhoneNumber.setText(phoneUtil.format(phone,  PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        } catch (NumberParseException e) {
            // When parsing fails, the raw plus-prefixed username is shown unformatted.
            tvPhoneNumber.setText("+"+this.application.getUsername());
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        // Because onResume follows onCreate, the wallet is loaded and the QR code drawn twice on
        // first start, and the onResume call repeats this on every return to the screen.
        getWalletData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWalletData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void cancel() {
        finish();
    }

    /**
     * Loads the wallet, binds its icon and name, wires the three click targets, then either draws
     * the QR code or fetches a missing address. Gson yields null for the empty default string, so
     * a missing preference falls through to the database.
     */
    private void getWalletData() {
        SharedPreferences sharedPref = this.application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString("myWalletData", "");
        this.walletData = gson.fromJson(json, Wallet.class);

        if (walletData == null) {
            ArrayList<String> columnsToReturn = new ArrayList<String>() {{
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

            // The fallback reads the wallets whose type is theNuxCoin and takes the first returned
            // row, cast to Wallet.
            List walletRows = new WalletDBHelper(this.context).selectWalletTable(columnsToReturn, "type = 'theNuxCoin'", "", "", "");
            this.walletData = (Wallet) walletRows.get(0);
        }

        ImageView coinImage = findViewById(R.id.coinImage);
        TextView coinName = findViewById(R.id.coinName);

        coinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(this.walletData.getShortName()));
        coinName.setText(this.walletData.getName());


        TextView enterAmount = findViewById(R.id.enter_amount);
        TextView share = findViewById(R.id.share);
        ConstraintLayout totalBalanceView = findViewById(R.id.total_balance_view);

        enterAmount.setOnClickListener(v -> goToInput());

        totalBalanceView.setOnClickListener(v -> goToChooseCoin());

        share.setOnClickListener(v -> shareQRCode());

        // An empty external address means none has been assigned; the fetch path draws the QR code
        // itself once the address arrives.
        if (this.walletData.getExternalAddress().length() > 0) {
            getQrCode();
        } else {
            getExternalAddress();
        }
    }

    /**
     * Encodes text as a QR BitMatrix requested at 500 by 500 and turns each module into the black
     * or white resource colour. Returns null when the writer rejects the input with
     * IllegalArgumentException, while WriterException propagates to the caller.
     */
    private Bitmap TextToImageEncode(String inpString) throws WriterException {
        int width = 500;
        int height = 500;
        int QRCodeBlack = this.getResources().getColor(R.color.black);
        int QRCodeWhite = this.getResources().getColor(R.color.white);

        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(inpString, BarcodeFormat.QR_CODE, width, height, null);

        } catch (IllegalArgumentException illegalArgumentException) {
            return null;
        }
        int bmpWidth = bitMatrix.getWidth();
        int bmpHeight = bitMatrix.getHeight();
        int[] pixels = new int[bmpWidth * bmpHeight];
        for (int y = 0; y < bmpHeight; y++) {
            // Pixels are stored row by row, so row y starts at y times the matrix width; in a
            // 500-wide matrix, pixel (3, 2) lands at index 1003.
            int offset = y * bmpWidth;
            for (int x = 0; x < bmpWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? QRCodeBlack : QRCodeWhite;
            }
        }
        // ARGB_4444 uses 16 bits per pixel instead of the 32 of ARGB_8888, which is enough for a
        // two-colour image.
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, width, 0, 0, bmpWidth, bmpHeight);
        return bitmap;
    }

    private void getQrCode() {
        try {
            // Builds a payment URI from the lowercased wallet type and the address. For example,
            // type Bitcoin with address abc and amount 2 gives bitcoin:abc?amount=2; without an
            // amount the query part is left off.
            String qrText = this.walletData.getType().toLowerCase()
                    .concat(":")
                    .concat(this.walletData.getExternalAddress());

            if (amount != null && amount.length() > 0) {
                qrText = qrText
                        .concat("?amount=")
                        .concat(this.amount);
            }

            Bitmap bitmap = TextToImageEncode(qrText);
            ImageView qrImage = findViewById(R.id.qr_image);
            qrImage.setImageBitmap(bitmap);

            try {
                // The PNG at cache/images/mycoinqrcode.png is overwritten on each render, and
                // shareQRCode reads this exact path, so both must change together. Write errors
                // are only logged, which leaves any earlier file in place.
                File directory = new File(this.context.getCacheDir(), "images");
                directory.mkdirs();
                FileOutputStream stream = new FileOutputStream(directory + "/mycoinqrcode.png");
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private void shareQRCode() {
        File directory = new File(this.context.getCacheDir(), "images");
        File file = new File(directory, "mycoinqrcode.png");

        // The authority string must match the FileProvider declared for the app, and that provider
        // must expose the images folder of the cache directory, or this call fails.
        Uri contentUri = FileProvider.getUriForFile(this.context, "com.xun.provider", file);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The read-grant flag lets the receiving app open the content URI without holding its
            // own storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    private void goToChooseCoin() {
        Intent intent = new Intent(this, ScanCodeChooseCoinActivity.class);
        // The qr_type extra is the only data passed; the target screens get no wallet or amount
        // from here.
        intent.putExtra("qr_type", "myqrreceive");
        startActivity(intent);
    }

    private void  goToInput() {
        Intent intent = new Intent(this, ScanCodeInputActivity.class);
        intent.putExtra("qr_type", "myqrreceive");
        startActivity(intent);
    }

    /**
     * Requests an address for the wallet type by POSTing a command envelope. The command name and
     * partner site sit at the top level, and walletType plus the application's crypto address sit
     * under params. The loading dialog is shown first and is dismissed on each completion path:
     * success, parse failure, server error and connection error.
     */
    private void getExternalAddress() {
        this.loadingDialog.show();
        JsonObject jsonObject = new JsonObject();

        String command = "getWalletAddress";
        String partnerSite = "xun";

        jsonObject.addProperty("command", command);
        jsonObject.addProperty("partnerSite", partnerSite);

        JsonObject params = new JsonObject();

        params.addProperty("walletType", this.walletData.getType());
        params.addProperty("address", this.application.getCryptoPrivateAddress());

        jsonObject.add("params", params);

        Gson gson = new Gson();
        String json = gson.toJson(jsonObject);

        CryptoCurlWebService webServiceTask = new CryptoCurlWebService();
        String url = "https://crypto.walletservice.example/bcForwarder.php";
        webServiceTask.setUrl(url);
        webServiceTask.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        webServiceTask.setJSONInput(json);

        webServiceTask.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Map<String, Object> dataMap = response.getData();

                try {
                    Gson gsonBuilder = new Gson();
                    // The data entry arrives as an already deserialised object, so it is turned
                    // back into JSON text in order to read the address field with org.json.
                    String responseData = gsonBuilder.toJson(dataMap.get("data"));

                    JSONObject json = new JSONObject(responseData);
                    String externalAddress = json.getString("address");
                    // Any double quotes embedded in the returned string are stripped before the
                    // address is stored.
                    externalAddress = externalAddress.replace("\"","");

                    Log.d(tag, "external address = "+externalAddress);

                    walletData.setExternalAddress(externalAddress);

                    WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                    String conditions = "id = ? and accountID = ?";

                    // Only the database row matching both the wallet id and the account id is
                    // updated; the myWalletData preference is not rewritten here.
                    walletDBHelper.updateWalletTable(walletData, conditions, new String[]{ walletData.getId(), application.getAccountID() });

                    // View updates are posted to the main thread because the web service task
                    // decides which thread runs this callback.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getQrCode();
                            loadingDialog.dismiss();
                        }
                    });

                } catch (Exception e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }
        });

        webServiceTask.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i("tag", "get address fail error");
                loadingDialog.dismiss();
            }
        });

        webServiceTask.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.i("tag", "get address lost connection");
                loadingDialog.dismiss();
            }
        });

        // The thread pool executor lets this request run in parallel with other AsyncTasks instead
        // of queuing behind them on the default serial executor.
        webServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
