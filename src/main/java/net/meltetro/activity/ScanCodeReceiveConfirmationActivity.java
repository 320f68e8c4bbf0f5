/*
 * Shows a receive confirmation screen with the crypto and currency amounts from the launching
 * Intent and a QR code for the wallet's external address. onCreate loads walletData first. If the
 * wallet has an address, getQrCode draws the code at once. Otherwise getExternalAddress posts a
 * request on a background executor, stores the returned address in walletData and the wallet
 * table, then reruns getQrCode on the UI thread. getQrCode also writes the bitmap as a PNG into
 * the cache directory, and shareQRCode reads that file back.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CryptoCurlWebService;

import org.json.JSONObject;

public class ScanCodeReceiveConfirmationActivity extends AppCompatActivity {

    /**
     * The application context is used for the database helper and the cache directory, so those
     * calls do not hold a reference to this activity.
     */
    private XunApplication application;
    private Context context;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    final private String tag = getClass().getSimpleName();

    /**
     * Raw "amount" extra, which may be null; getQrCode appends it to the QR payload and
     * goToReceiveActivity passes it on.
     */
    private String amount;

    /**
     * Filled by getWalletData before any other read, and updated in place by the address callback
     * in getExternalAddress.
     */
    private Wallet walletData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_receive_confirmation);

        application = XunApplication.getInstance();
        context = application.getApplicationContext();

        // This must run before the external-address check below, which reads walletData.
        getWalletData();

        Intent intent = getIntent();
        String cryptoAmount = intent.getStringExtra("crypto_amount");
        String currencyAmount = intent.getStringExtra("currency_amount");
        intent.getStringExtra("wallet_type");
        amount = intent.getStringExtra("amount");

        final TextView crypto_amount = findViewById(R.id.amountvalue);
        final TextView usd_amount = findViewById(R.id.usdValue);

        crypto_amount.setText(cryptoAmount);
        usd_amount.setText(currencyAmount);

        final TextView editbtn = findViewById(R.id.edit_amount);
        final TextView donebtn = findViewById(R.id.done);
        // Edit returns to the previous screen unchanged, while Done opens the receive screen with
        // the stored amount.
        editbtn.setOnClickListener(v -> { finish(); });
        donebtn.setOnClickListener(v -> { goToReceiveActivity(); });

        // An empty address means none has been fetched yet; getExternalAddress calls getQrCode
        // itself once the response arrives.
        if (walletData.getExternalAddress().length() > 0)
            getQrCode();
        else
            getExternalAddress();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    private void cancel() {
        finish();
    }


    /**
     * The wallet is read from the JSON cached under "myWalletData". With the empty-string default
     * Gson yields null, which triggers the database fallback: it selects the listed columns for
     * rows of one fixed type and takes the first row, so an empty result throws
     * IndexOutOfBoundsException.
     */
    private void getWalletData() {

        String walletDataStr = application.getSharedPreferences("xunPreferences",
            Context.MODE_PRIVATE).getString("myWalletData", "");
        walletData = new Gson().fromJson(walletDataStr, Wallet.class);

        if (walletData == null) {
            WalletDBHelper walletDBHelper = new WalletDBHelper(context);
            // Double-brace initialisation builds an anonymous ArrayList subclass holding the
            // column names to select.
            ArrayList<String> resultColumns = new ArrayList<String>() {
                { add("id"); add("name"); add("short_name"); add("type"); add("fee_type");
                    add("balance"); add("value_currency"); add("confirmation_target");
                    add("miner_fee"); add("unit_conversion"); add("external_address"); } };
            String whereClause = "type = 'theNuxCoin'";
            ArrayList<Wallet> myWallet = walletDBHelper.selectWalletTable(resultColumns, whereClause,
                "", "", "");
            walletData = myWallet.get(0);
        }
    }

    /**
     * Encodes the text as a QR bit matrix of the requested 250 by 250 size and paints it into a
     * bitmap. An input the writer rejects with IllegalArgumentException yields null, while
     * WriterException propagates to getQrCode.
     */
    private Bitmap TextToImageEncode(String Value) throws WriterException {

        int QRcodeWidth = 250 ;
        Bitmap bitmap;
        int black = getResources().getColor(R.color.black);
        int white = getResources().getColor(R.color.white);

        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode( Value, BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth, null );
        } catch (IllegalArgumentException e) {
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        // The pixels are stored row-major at index y times width plus x, so with a width of 250
        // the module at x 3, y 2 lands at 503.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                // Set modules become the black colour resource and clear ones become white.
                pixels[offset + x] = bitMatrix.get(x, y)? black: white;
            }
        }

        bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        // The stride passed to setPixels is QRcodeWidth, while the pixels array uses
        // bitMatrixWidth per row.
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    /**
     * The payload is the lowercased wallet type, a colon and the address, plus an amount query
     * when present. For example, type "ABC", address "x1" and amount "5" give "abc:x1?amount=5"; a
     * null or empty amount gives "abc:x1".
     */
    private void getQrCode() {

        Bitmap bitmap = null;

        try {

            String qrString = walletData.getType().toLowerCase() + ":" + walletData.getExternalAddress();
            if (amount != null && amount.length() > 0)
                qrString += "?" + "amount=" + amount;
            bitmap = TextToImageEncode(qrString);

            ImageView iv = findViewById(R.id.qr_image);
            iv.setImageBitmap(bitmap);

            try {

                // The directory and file name here must match the ones shareQRCode builds, since
                // that method shares whatever file was last written.
                File cachePath = new File(context.getCacheDir(), "images");
                cachePath.mkdirs(); // don't forget to make the directory
                FileOutputStream stream = new FileOutputStream(cachePath + "/mycoinqrcode.png"); // overwrites this image every time
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps the cached PNG in a content Uri under the given provider authority and shows a
     * chooser. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the file without storage
     * permission.
     */
    private void shareQRCode() {
        File imagePath = new File(context.getCacheDir(), "images");
        File newFile = new File(imagePath, "mycoinqrcode.png");
        Uri contentUri = FileProvider.getUriForFile(context, "com.xun.provider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Reopens the coin chooser in "myqrreceive" mode, clearing activities above it if it is
     * already on the stack.
     */
    private void goToChooseCoin() {

        Intent i = new Intent(this, ScanCodeChooseCoinActivity.class);
        i.putExtra("qr_type", "myqrreceive");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void goToReceiveActivity() {

        Intent i = new Intent(this, ScanCodeReceiveActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("amount", amount);
        startActivity(i);
    }

    /**
     * Builds the JSON body {command, partnerSite, params: {walletType, address}} and POSTs it.
     * Results arrive through the three listeners set below.
     */
    private void getExternalAddress() {

        JsonObject jsonRequest = new JsonObject();
        jsonRequest.addProperty("command", "getWalletAddress");
        jsonRequest.addProperty("partnerSite", "xun");

        JsonObject params = new JsonObject();
        params.addProperty("walletType", walletData.getType());
        params.addProperty("address", application.getCryptoPrivateAddress());

        jsonRequest.add("params", params);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(jsonRequest);

        CryptoCurlWebService req = new CryptoCurlWebService();

        req.setUrl("https://crypto.service.example/bcForwarder.php");
        req.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        req.setJSONInput(jsonStr);

        req.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                // The "data" entry is re-serialised with Gson so org.json can read its "address"
                // field, and any surrounding quotes are stripped. A missing key or a null map
                // throws, is caught below, and leaves the QR code blank.
                Map<String, Object> respMap = result.getData();

                try {
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(respMap.get("data"));
                    JSONObject jObj = new JSONObject(jsonStr);
                    String address = jObj.getString("address");
                    address = address.replace("\"", "");

                    walletData.setExternalAddress(address);

                    // The address is persisted to the row matching both the wallet id and the
                    // current account id.
                    WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                    String whereClause = "id = ? and accountID = ?";
                    walletDBHelper.updateWalletTable(walletData, whereClause, new String[] { walletData.getId(), application.getAccountID() });
                    // getQrCode updates the ImageView, so it is posted to the UI thread rather
                    // than called directly from the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getQrCode();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Server-side errors and connection failures are only logged, so the QR image stays empty.
        req.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.i("tag", "get address fail error");
            }
        });

        req.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                Log.i("tag", "get address lost connection");
            }
        });

        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of
        // queueing it on the default serial executor.
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
