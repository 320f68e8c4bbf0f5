/*
 * Shows the user's own wallet QR screen: profile picture, name and formatted phone number, the
 * default bitcoin receiving address with its QR code, and actions to copy the address or share a
 * poster image. onCreate binds the views, registers a local broadcast receiver and then calls
 * getQrCode. getQrCode either draws the QR from the address held by the application or asks the
 * server for it through QrCodeUtil. Received broadcasts feed saveDefaultBTCExtAddr, which stores
 * the address and redraws through displayQrCode. Sharing renders the hidden poster layout to a PNG
 * in the cache directory and hands it to other apps through a FileProvider URI.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.SettingReferralAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.Referral;
import net.meltetro.util.Common;
import net.meltetro.util.General;
import net.meltetro.util.QrCodeUtil;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ReferralShareActivity extends AppCompatActivity {

    private final static String tag = "ReferralShareActivity";

    private Toolbar toolbar;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerView;

    private ArrayList<Referral> referralList;

    private SettingReferralAdapter adapter;

    private LoadingDialog loadingDialog;

    private AlertDialog alertDialog;

    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    private ImageView qr_image;
    private TextView wallet_address;
    /**
     * Application context from XunApplication, used for the cache directory and the FileProvider
     * URI.
     */
    private Context context;

    /**
     * Poster layout that layoutToBitmap captures as the image to share.
     */
    ConstraintLayout view ;
    /**
     * QR on the poster; it receives the same bitmap as qr_image each time a QR is drawn.
     */
    private ImageView ivSharePosQrCode;
    private TextView tvSharePosQty;
    private TextView tvSharePosPrice;
    private TextView tvSharePosName;
    private ImageView ivSharePosvCoinImg;
    private TextView tvCryptoName;
    private ImageView ivCoinImg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_share);

        referralList = new ArrayList<>();

        application = XunApplication.getInstance();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        loadingDialog = new LoadingDialog(this);

        context = application.getApplicationContext();

        view = findViewById(R.id.sharePosterConstraint);
        // INVISIBLE rather than GONE keeps the poster measured and laid out at its real size while
        // the user does not see it.
        view.setVisibility(View.INVISIBLE);

        /** Toolbar **/
        toolbar = findViewById(R.id.referral_setting_toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.qr_my_qr);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // The share button rebuilds and rewrites the poster image on every tap.
        View.OnClickListener onClickListener = (View v) ->{
            shareQRCode();
        };

        ivSharePosQrCode = findViewById(R.id.ivSharePosQrCode);
        tvSharePosQty = findViewById(R.id.tvSharePosQty);
        tvSharePosPrice = findViewById(R.id.tvSharePosPrice);
        ivSharePosvCoinImg = findViewById(R.id.ivSharePosCoinImg);

        tvSharePosName = findViewById(R.id.tvSharePosName);
        // The poster carries the same display name as the profile header.
        tvSharePosName.setText(application.getDisplayName());

        tvCryptoName = findViewById(R.id.tvCryptoName);
        ivCoinImg = findViewById(R.id.ivCoinImage);

        tvCryptoName.setVisibility(View.INVISIBLE);
        ivCoinImg.setVisibility(View.INVISIBLE);

        findViewById(R.id.referral_share_button).setOnClickListener(onClickListener);

        qr_image = findViewById(R.id.referral_qr_image);

        // Registered before getQrCode, so an address broadcast that arrives after its server
        // request is already handled; onDestroy unregisters it.
        setupBroadcastReceiver();

        ImageView userImage = findViewById(R.id.userImageMyQr);
        TextView displayName = findViewById(R.id.userNameMyQr);
        TextView formattedNumber = findViewById(R.id.userPhoneNumberMyQr);

        wallet_address = findViewById(R.id.wallet_address);
        ConstraintLayout address_layout = findViewById(R.id.wallet_address_row);

        address_layout.setOnClickListener((View v) -> {
            copyAddress();
        });

        // A stored picture is drawn through General; without one, the empty-photo placeholder is
        // shown.
        if (application.getDisplayPicture() != null) {
            General.displayPersonalPicture(application.getApplicationContext(), application.getScreenDensity(), null, userImage, application.getDisplayPicture(), application.getDisplayName(), null, null);
        } else {
            userImage.setImageResource(R.drawable.view_profile_empty_photo);
        }

        displayName.setText(application.getDisplayName());

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The username is used as the digits of an international number. It gets a "+" prefix,
            // is parsed with the stored country code in upper case as the default region, and is
            // shown in INTERNATIONAL format. If libphonenumber cannot parse it, the raw "+" plus
            // username is shown instead.
            formattedNumber.setText(phoneUtil.format(phoneUtil.parse("+" + application.getUsername(), application.getCountryCode().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        } catch (NumberParseException e) {
            formattedNumber.setText("+" + application.getUsername());
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        // Runs last so that wallet_address, qr_image and ivSharePosQrCode are already bound when
        // it fills them.
        getQrCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupBroadcastReceiver; LocalBroadcastManager would
        // otherwise keep a reference to this destroyed activity and still deliver to it.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void setupBroadcastReceiver() {
        // The null check keeps a repeated call from creating and registering a second receiver.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        // A non-blank address is stored and shown. A blank or missing one instead
                        // requests creation of a bitcoin wallet through QrCodeUtil.
                        case "GetUserPrimaryAddress":
                            String primaryAddress = intent.getStringExtra("primaryAddress");
                            if (StringUtils.isNotBlank(primaryAddress)) {
                                saveDefaultBTCExtAddr(primaryAddress);
                                wallet_address.setText(primaryAddress);
                            } else {
                                QrCodeUtil.callCryptoCreateMultipleWallet(ReferralShareActivity.this, "bitcoin");
                            }
                            break;
                        // Builds the update request body. stream_jid is username@host and
                        // primary_address is the received external address. business_id is added
                        // only when one is set, using the part before "@", so "77@example" becomes
                        // "77".
                        case "GetCertainExternalCryptoAddress":
                            String btcExternalAddr = intent.getStringExtra("cryptoExternalAddress");
                            JSONObject jsonParam = new JSONObject();
                            try {
                                jsonParam.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                                jsonParam.put("primary_address", btcExternalAddr);
                                if (!application.getBusinessID().isEmpty()) {
                                    jsonParam.put("business_id", application.getBusinessID().split("@")[0]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            QrCodeUtil.callTheNuxAPIUpdateUserPrimaryAddress(ReferralShareActivity.this, jsonParam);
                            break;
                        case "UpdatedUserPrimaryAddress": {
                            String curlResponseCode = intent.getStringExtra("updatedSuccessCode");
                            String primaryAddr = intent.getStringExtra("primaryAddress");

                            // Only the response code "1" stores and shows the returned address;
                            // any other code leaves the current address and QR unchanged.
                            if (curlResponseCode.equals("1")){
                                saveDefaultBTCExtAddr(primaryAddr);
                                wallet_address.setText(primaryAddr);
                            }
                        }
                        break;
                    }
                }
            };
            // The filter lists exactly the three actions the switch handles.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("GetCertainExternalCryptoAddress");
            intentFilter.addAction("GetUserPrimaryAddress");
            intentFilter.addAction("UpdatedUserPrimaryAddress");

            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Quantity, price and coin image are removed from the poster before capture, so the shared
     * image shows only the name and the QR. layoutToBitmap must run before the URI is built
     * because it writes the file the URI points to.
     */
    private void shareQRCode(){
        tvSharePosQty.setVisibility(View.GONE);
        tvSharePosPrice.setVisibility(View.GONE);
        ivSharePosvCoinImg.setVisibility(View.GONE);

        layoutToBitmap();

        File imagePath = new File(context.getCacheDir(), "images");
        File newFile = new File(imagePath, "myqrcode.png");
        // The authority and the cache/images path must match a FileProvider declared for the app,
        // or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(context, "com.xun.provider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            // The read grant lets the chosen app open the content URI without needing any storage
            // permission of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // For a FileProvider URI the type is taken from the file extension, here image/png.
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Captures the poster through Common.getBitmapFromView and overwrites
     * cache/images/myqrcode.png, the same file displayQrCode writes. mkdirs creates the folder on
     * first use. Write errors are only printed, and shareQRCode continues after this returns
     * either way.
     */
    private void layoutToBitmap(){
        Bitmap postPicture = Common.getBitmapFromView(view);

        try {
            File cachePath = new File(context.getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/myqrcode.png");
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            postPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes Value as a 250 by 250 QR code with ZXing, painting set modules black and the rest
     * white, both taken from color resources. An IllegalArgumentException from the writer makes it
     * return null, which leaves the image views empty when set.
     */
    private Bitmap TextToImageEncode(String Value) throws WriterException {
        int blackColor = getResources().getColor(R.color.black);
        int clearWhiteColor = getResources().getColor(R.color.white);
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    250, 250, null
            );

        } catch (IllegalArgumentException e) {

            // Unsupported format
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            // Pixels are stored row by row: with width 250, module (3, 2) lands at index 2 * 250 +
            // 3 = 503.
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x] = bitMatrix.get(x, y) ?
                        blackColor : clearWhiteColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);

        // The stride given is the requested width of 250, the row length used to fill the pixels
        // array when the matrix is 250 wide.
        bitmap.setPixels(pixels, 0, 250, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Users without an upline first get the wallet prompt from WalletUtils. The QR is drawn only
     * when both a crypto address and a key are stored in xunPreferences, the wallet is verified
     * and a private key backup exists. In every other case this method shows nothing.
     */
    private void getQrCode(){
        if (!application.getisUplineAdded()) {
            WalletUtils.promptWalletBlocking(this, null, false,true,false,true);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String privateAddr = sharedPreferences.getString("cryptoPrivateAddress","");
        String privateKey = sharedPreferences.getString("cryptoPrivateKey","");

        if (privateAddr==null || privateAddr.isEmpty()){
        } else if (privateKey==null || privateKey.isEmpty()){
        } else if (application.getWalletVerified()) {
            if (application.getHasPrivateKeyBackup()) {

                String defaultMyQRBTCExtAddr = this.application.getMyQR();
                // The QR content is a bitcoin URI with a marker query: address ADDR gives
                // "bitcoin:ADDR?type=myqr".
                String myQRBTCExtAddr = "bitcoin:" + defaultMyQRBTCExtAddr + "?type=myqr";
                Log.d("ReferralShareActivity", "defaultMyQRBTCExtAddr = " + defaultMyQRBTCExtAddr);

                // When no address is held, the primary address is requested from the server for
                // the encoded stream JID instead.
                if (defaultMyQRBTCExtAddr.length() > 0) {
                    wallet_address.setText(defaultMyQRBTCExtAddr);
                    try {
                        Bitmap bitmap = TextToImageEncode(myQRBTCExtAddr);
                        qr_image.setImageBitmap(bitmap);
                        ivSharePosQrCode.setImageBitmap(bitmap);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                } else {
                    QrCodeUtil.callTheNuxAPIGetUserPrimaryAddress(this, General.getEncodeStreamJID(this, application.getUsername()));
                }
            }
        }
    }

    /**
     * Redraws both QR views from the address the application currently holds, then writes the bare
     * QR to cache/images/myqrcode.png. The work is posted with runOnUiThread so the views are
     * touched on the main thread whichever thread calls this.
     */
    private void displayQrCode(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                    String defaultMyQRBTCExtAddr = application.getMyQR();
                    String myQRBTCExtAddr = "bitcoin:" + defaultMyQRBTCExtAddr + "?type=myqr";

                    Bitmap bitmap = TextToImageEncode(myQRBTCExtAddr);
                    qr_image.setImageBitmap(bitmap);
                    ivSharePosQrCode.setImageBitmap(bitmap);

                    try {
                        File cachePath = new File(context.getCacheDir(), "images");
                        cachePath.mkdirs();
                        FileOutputStream stream = new FileOutputStream(cachePath + "/myqrcode.png");
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Empty addresses are ignored, so a blank value never replaces the stored address or redraws
     * the QR.
     */
    private void saveDefaultBTCExtAddr(String addr) {
        // default wallet addr
        if (addr.length() > 0) {
            application.setMyQR(addr);
            displayQrCode();
        }
    }

    /**
     * Copies the text the address row currently shows, not a value read from storage.
     */
    private void copyAddress() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("copiedAddress", wallet_address.getText().toString());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.qr_wallet_addr_toast_address_copied, Toast.LENGTH_LONG).show();
    }
}
