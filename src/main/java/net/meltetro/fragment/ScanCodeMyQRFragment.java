/*
 * Shows the user's own receive QR code: the stored address is wrapped as
 * "bitcoin:<address>?type=myqr", drawn with ZXing, and shown next to the profile picture, name and
 * formatted phone number. The work starts when the page becomes visible. setUserVisibleHint, or
 * onViewCreated if the page is already visible, calls getQrCode. It shows the address saved in the
 * application or requests one through QrCodeUtil. Replies arrive as local broadcasts on the
 * receiver registered in onCreateView and removed in onDestroy. Each accepted address goes through
 * saveDefaultBTCExtAddr, which redraws the code on the UI thread. shareQRCode renders the poster
 * layout to a cache PNG and sends it through FileProvider.
 */
package net.meltetro.fragment;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ScanCodeScannerActivity;
import net.meltetro.adapters.SettingReferralAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.Referral;
import net.meltetro.util.Common;
import net.meltetro.util.General;
import net.meltetro.util.QrCodeUtil;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Meant to be hosted by ScanCodeScannerActivity: setUserVisibleHint casts the attached context to
 * that class to reach its view pager, so another host would fail with a ClassCastException.
 */
public class ScanCodeMyQRFragment extends Fragment {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SettingReferralAdapter adapter;

    private ArrayList<Referral> referralList;
    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    private LoadingDialog loadingDialog;
    private String tag = this.getClass().getSimpleName();
    private BroadcastReceiver broadcastReceiver;
    private AlertDialog alertDialog;
    private ImageView qr_image, ivCoinImg,
            ivSharePosQrCode, ivSharePosvCoinImg;
    private TextView wallet_address, tvSharePosQty,
            tvSharePosPrice, tvSharePosName, tvCryptoName;
    private Context context;
    private Boolean isFirstTime = true;
    private Context parentContext;
    private ScanCodeScannerActivity parentActivity;

    /**
     * Poster layout that shareQRCode renders to an image; it is never shown on screen.
     */
    ConstraintLayout sharePosterView;

    public ScanCodeMyQRFragment() {
        // Required empty public constructor
    }


    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of fragment ScanCodeMyQRFragment.
     */
    public static ScanCodeMyQRFragment newInstance() {
        // Takes no arguments and puts nothing in a Bundle, so all state comes from XunApplication
        // at view creation.
        ScanCodeMyQRFragment fragment = new ScanCodeMyQRFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.i(tag, "onAttach()");
        // The host activity is kept here because dialogs, SharedPreferences, the clipboard,
        // runOnUiThread and the casts in setUserVisibleHint all use it, while the field context
        // holds only the application context.
        parentContext = context;
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in setupBroadcastReceiver, so address replies stop reaching
        // this fragment once it is destroyed.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reuses the referral share layout; its own toolbar is hidden on the next lines.
        View referralView = inflater.inflate(R.layout.activity_referral_share, container, false);

        toolbar = referralView.findViewById(R.id.referral_setting_toolbar);
        toolbar.setVisibility(View.GONE);

        referralList = new ArrayList<Referral>();

        application = XunApplication.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(application.getApplicationContext());
        // The loading dialog is built on the activity context, while context, set just below, is
        // the application context used for the cache directory and FileProvider.
        loadingDialog = new LoadingDialog(parentContext);
        context = application.getApplicationContext();

        //Share Poster Area
        sharePosterView = referralView.findViewById(R.id.sharePosterConstraint);
        // INVISIBLE rather than GONE keeps the poster in the layout pass, so it still has a
        // measured size when layoutToBitmap draws it.
        sharePosterView.setVisibility(View.INVISIBLE);


        ivSharePosQrCode = referralView.findViewById(R.id.ivSharePosQrCode);
        tvSharePosQty = referralView.findViewById(R.id.tvSharePosQty);
        tvSharePosPrice = referralView.findViewById(R.id.tvSharePosPrice);
        ivSharePosvCoinImg = referralView.findViewById(R.id.ivSharePosCoinImg);

        tvSharePosName = referralView.findViewById(R.id.tvSharePosName);
        // The poster carries the display name; the coin fields on the main screen are hidden just
        // below.
        tvSharePosName.setText(application.getDisplayName());


        tvCryptoName = referralView.findViewById(R.id.tvCryptoName);
        ivCoinImg = referralView.findViewById(R.id.ivCoinImage);
        ivCoinImg.setVisibility(View.INVISIBLE);
        tvCryptoName.setVisibility(View.INVISIBLE);

        qr_image = referralView.findViewById(R.id.referral_qr_image);
        wallet_address = referralView.findViewById(R.id.wallet_address);

        // Copies whatever address the text view currently shows, so a tap before any address has
        // loaded copies the text view's initial content.
        referralView.findViewById(R.id.wallet_address_row)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyAddress();
                    }
                });

        // Registered before any request can be sent from getQrCode, so a reply that arrives
        // quickly is not missed.
        setupBroadcastReceiver();
        ImageView userImageView = referralView.findViewById(R.id.userImageMyQr);
        TextView userNameView = referralView.findViewById(R.id.userNameMyQr);
        TextView userPhoneView = referralView.findViewById(R.id.userPhoneNumberMyQr);

        // Without a stored picture a fixed placeholder drawable is shown instead.
        if (application.getDisplayPicture() != null) {
            General.displayPersonalPicture(application.getApplicationContext(), application.getScreenDensity(), null, userImageView,
                    application.getDisplayPicture(), application.getDisplayName(),
                    null, null);
        } else {
            userImageView.setImageResource(R.drawable.view_profile_empty_photo);
        }

        userNameView.setText(application.getDisplayName());
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The username holds the number without its plus sign. Prefixing "+" makes the parser
            // read the country calling code from the digits themselves, and the upper-cased
            // country code is used only as the default region.
            PhoneNumber phoneNumberProto = phoneUtil.parse("+" + application.getUsername(), application.getCountryCode().toUpperCase());
            String phoneNumber = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            userPhoneView.setText(phoneNumber);
        } catch (NumberParseException e) {
            // If parsing fails, the raw "+" plus username is shown unformatted, so the label is
            // never left empty.
            userPhoneView.setText("+" + application.getUsername());
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return referralView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView() is null until onCreateView has returned and the fields are bound, so an early
        // visibility call is skipped and replayed later by onViewCreated.
        if (isVisibleToUser == true && getView() != null) {
            // The result is only logged; the QR code is requested whether or not the wallet prompt
            // appears.
            boolean isWalletBlocking = WalletUtils.promptWalletBlocking(this.parentContext, ((ScanCodeScannerActivity) this.parentContext).scan_code_scanner_view_pager,
                    true, false, false, true);
            Log.d(tag, "setUserVisibleHint: isWalletBlocking->" + isWalletBlocking);
            getQrCode();
        }
    }

    private void setupBroadcastReceiver() {

        // The null check means a recreated view does not register a second receiver, which would
        // handle each broadcast twice.
        if (broadcastReceiver == null) {

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The action strings must match the ones added to the IntentFilter below; any
                    // other action falls through without effect.
                    switch (intent.getAction()) {
                        case "GetCertainExternalCryptoAddress":
                            String btcExternalAddr = intent.getStringExtra("cryptoExternalAddress");
                            Log.d(tag, "onReceive: btcExternalAddr->" + btcExternalAddr);
                            JSONObject reqObj = new JSONObject();
                            try {
                                // Builds the update request. For example, a business ID of
                                // "shop1@host" is sent as "shop1", and an empty business ID leaves
                                // the field out entirely.
                                reqObj.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                                reqObj.put("primary_address", btcExternalAddr);
                                reqObj.put("internal_address", application.getCryptoPrivateAddress());
                                if (!application.getBusinessID().isEmpty()) {
                                    reqObj.put("business_id", application.getBusinessID().split("@")[0]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent even when building the JSON threw, in which case only the
                            // fields put before the failure are included.
                            QrCodeUtil.callTheNuxAPIUpdateUserPrimaryAddress(parentContext, reqObj);
                            break;

                        case "GetUserPrimaryAddress":
                            String primaryAddress = intent.getStringExtra("primaryAddress");
                            // A non-blank primary address is saved and displayed; a blank one
                            // starts bitcoin wallet creation instead.
                            if (StringUtils.isNotBlank(primaryAddress)) {
                                saveDefaultBTCExtAddr(primaryAddress);
                                wallet_address.setText(primaryAddress);
                            } else {
                                QrCodeUtil.callCryptoCreateMultipleWallet(parentContext, "bitcoin");
                            }
                            break;
                        case "UpdatedUserPrimaryAddress":
                            String updatedSuccessCode = intent.getStringExtra("updatedSuccessCode");
                            String primaryAddr = intent.getStringExtra("primaryAddress");
                            // Only the exact success code "1" replaces the shown address; any
                            // other code leaves the display unchanged.
                            if (updatedSuccessCode.equals("1")) {
                                saveDefaultBTCExtAddr(primaryAddr);
                                wallet_address.setText(primaryAddr);
                            }
                            break;
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("GetCertainExternalCryptoAddress");
            intentFilter.addAction("GetUserPrimaryAddress");
            intentFilter.addAction("UpdatedUserPrimaryAddress");
            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    public void shareQRCode() {
        // The quantity, price and coin image are removed from the poster before it is rendered, so
        // the shared image carries only the QR code and the name.
        tvSharePosQty.setVisibility(View.GONE);
        tvSharePosPrice.setVisibility(View.GONE);
        ivSharePosvCoinImg.setVisibility(View.GONE);
        layoutToBitmap();
        File imageFile = new File(new File(context.getCacheDir(), "images"), "myqrcode.png");
        // The authority must match the FileProvider declared by the app, and the file path must
        // match the one layoutToBitmap writes.
        Uri contentUri = FileProvider.getUriForFile(context, "com.xun.provider", imageFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is looked up from the provider, which resolves it from the .png name.
            shareIntent.setDataAndType(contentUri, parentContext.getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Each call overwrites the single cached myqrcode.png. The PNG quality value of 100 has no
     * effect because PNG is lossless.
     */
    private void layoutToBitmap() {
        Bitmap bitmap = Common.getBitmapFromView(sharePosterView);
        try {
            File cachePath = new File(context.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/myqrcode.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes Value as a 250×250 QR code and returns null if ZXing rejects the input with
     * IllegalArgumentException. A null result clears the ImageViews it is set on.
     */
    private Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        int black = getResources().getColor(R.color.black);
        int white = getResources().getColor(R.color.white);
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    250, 250, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            // Pixels are stored row by row; with a width of 250, module (x=3, y=2) lands at index
            // 2×250+3 = 503.
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x] = bitMatrix.get(x, y) ? black : white;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        // The stride is fixed at the requested width of 250, which lines up with bitMatrixWidth
        // when the matrix comes back at the requested size.
        bitmap.setPixels(pixels, 0, 250, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return bitmap;

    }

    /**
     * Returns 32 lowercase hex characters, or an empty string if MD5 is unavailable. The bytes
     * come from the platform default charset, so non-ASCII input can hash differently on different
     * devices.
     */
    public String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // The 0xFF mask turns a negative byte into its unsigned value, so a byte of -1 is
                // written as "ff" rather than a sign-extended int.
                String h = String.format("%02x", 0xFF & messageDigest[i]);
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void getQrCode() {
        SharedPreferences sharedPreferences = this.parentContext.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String defaultMyQRBTCIntAddr = sharedPreferences.getString("cryptoPrivateAddress", "");
        String defaultMyQRBTCIntPrivateKey = sharedPreferences.getString("cryptoPrivateKey", "");
        // The code is shown only when both the stored address and the stored private key are
        // non-empty, the wallet is verified and the key is backed up; otherwise the screen is left
        // unchanged.
        if (!(defaultMyQRBTCIntAddr == null || defaultMyQRBTCIntAddr.isEmpty() || defaultMyQRBTCIntPrivateKey == null || defaultMyQRBTCIntPrivateKey.isEmpty()) && application.getWalletVerified() && application.getHasPrivateKeyBackup()) {
            String defaultMyQRBTCExtAddr = application.getMyQR();
            String defaultMyQRCodeBitcoin = "bitcoin:" + defaultMyQRBTCExtAddr + "?type=myqr";
            Log.d(tag, "defaultMyQRBTCExtAddr = " + defaultMyQRBTCExtAddr);
            // An empty saved address triggers a request, and the answer comes back later as a
            // GetUserPrimaryAddress broadcast.
            if (defaultMyQRBTCExtAddr.length() > 0) {
                wallet_address.setText(defaultMyQRBTCExtAddr);
                try {
                    Bitmap myqrcodebitmap = TextToImageEncode(defaultMyQRCodeBitcoin);
                    qr_image.setImageBitmap(myqrcodebitmap);
                    ivSharePosQrCode.setImageBitmap(myqrcodebitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            } else {
                QrCodeUtil.callTheNuxAPIGetUserPrimaryAddress(parentContext, General.getEncodeStreamJID(parentContext, application.getUsername()));
            }
        }
    }

    /**
     * Can be reached from broadcast handling, so it checks isAdded first and then draws on the UI
     * thread. It also writes the bare QR code to myqrcode.png, which shareQRCode later replaces
     * with the full poster.
     */
    private void displayQrCode() {
        if (isAdded()) {
            if (parentContext != null) {
                ((Activity) parentContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences sharedPreferences = parentContext.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                            String defaultMyQRBTCExtAddr = application.getMyQR();
                            String defaultMyQRCodeBitcoin = "bitcoin:" + defaultMyQRBTCExtAddr + "?type=myqr";
                            Bitmap myqrcodebitmap = TextToImageEncode(defaultMyQRCodeBitcoin);
                            qr_image.setImageBitmap(myqrcodebitmap);
                            ivSharePosQrCode.setImageBitmap(myqrcodebitmap);
                            try {
                                File cachePath = new File(context.getCacheDir(), "images");
                                cachePath.mkdirs(); // don't forget to make the directory
                                FileOutputStream stream = new FileOutputStream(cachePath + "/myqrcode.png"); // overwrites this image every time
                                myqrcodebitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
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
        }
    }

    /**
     * An empty address is ignored, so neither the stored value nor the displayed code changes.
     */
    private void saveDefaultBTCExtAddr(String addr) {
        if (addr.length() > 0) {
            application.setMyQR(addr);
            displayQrCode();
        }
    }

    private void copyAddress() {
        // The clip label "copiedAddress" is only a description; the copied value is the text of
        // the address view.
        ClipboardManager clipboardManager = (ClipboardManager) parentContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("copiedAddress", wallet_address.getText().toString()));
        Toast.makeText(parentContext, R.string.qr_wallet_addr_toast_address_copied, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Visibility may be reported before the view exists, when setUserVisibleHint skips its
        // work; replaying it here loads the QR code once the views are ready.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
    }
}
