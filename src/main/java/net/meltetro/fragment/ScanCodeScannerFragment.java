/*
 * Runs a QR-only camera scanner and turns each scanned text into one of several flows: redeem,
 * business login, referral, opening a web link, or sending coins. handleResult splits the text
 * with WalletUtils.analyseScannedQRCode into fields on the fragment. It then opens a screen
 * directly, asks for device credentials, or calls verifyInternalAddress. That method asks a remote
 * service whether the address is internal or external. Internal addresses go through addUpline,
 * and a mobile-number lookup when needed, before callToScanCodeConfirmationActivity picks the next
 * screen. These asynchronous steps share the fragment's fields, and resetGlobalVariables clears
 * most of them once a screen is launched; in result-only mode the IsToGetResultAPIReturn callback
 * is notified instead of a screen being opened.
 */
package net.meltetro.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.RedeemCodeActivity;
import net.meltetro.activity.ScanCodeConfirmationActivity;
import net.meltetro.activity.ScanCodeInputActivity;
import net.meltetro.activity.ScanCodeScannerActivity;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.util.BusinessUtil;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

public class ScanCodeScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Request code that links the device-credential screen launched by showAuthenticationScreen to
     * its result in onActivityResult.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1911;
    /**
     * Request code for every camera permission request; onRequestPermissionsResult starts the
     * camera only for this code.
     */
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 100;

    private String accountType;
    /**
     * Amount from the scan, kept as text. An empty or non-positive value sends the flow to the
     * input screen instead of the confirmation screen.
     */
    public String amount;
    public String subject = "";
    public String description = "";
    /**
     * Address that is validated and passed on as an extra. addUpline replaces it with the internal
     * address returned by the referral service.
     */
    private String receiver_address;
    /**
     * Set to the same scanned address as receiver_address, but addUpline does not overwrite it, so
     * it keeps the value the QR code carried.
     */
    public String receiver_external_address;
    private String wallet_type;
    /**
     * Local wallet id for the scanned wallet type. An empty string means the user holds no wallet
     * of that type, and several branches rely on that.
     */
    public String wallet_id;
    /**
     * "internal" or "external" as reported by address validation, or "internal" when the scan was
     * a ref= link.
     */
    private String address_type;
    /**
     * Set to the receiver's username by addUpline, or to a mobile number or business name by the
     * mobile-number lookup, and shown on the next screen.
     */
    private String receiver_number;
    private String receiver_business_name;
    public String qrCodeReturn = ""; // raw text of the scanned qr code

    /**
     * Set only when validation reports an internal address. callToScanCodeConfirmationActivity
     * chooses its branch by whether this is empty, and resetGlobalVariables does not clear it.
     */
    private String internal_address;
    private String tag = getClass().getSimpleName();
    /**
     * Host context, set in onAttach. It is cast to Activity in several places, so the fragment
     * must be hosted by an Activity.
     */
    private Context parentContext;
    private ScanCodeScannerActivity parentActivity;

    //Tool
    private ZXingScannerView mScannerView;
    /**
     * Shared application object. It holds the flags that coordinate this fragment with the rest of
     * the app, such as walletAccessGranted, walletCanAcceptAuthenticate, scannerShouldStart and
     * the upline-added state.
     */
    private XunApplication application;
    private LoadingDialog loadingDialog;
    /**
     * Created and registered once in setupBroadcastReceiver and unregistered in onDestroy through
     * localBroadcastManager.
     */
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    //authentication screen
    private KeyguardManager mKeyguardManager;

    // for adding referral
    private RelativeLayout add_referral_view;
    private TextView go_to_wallet_button;

    //for custom qr code scanning
    private String qr_type;
    /**
     * Slots 4 to 10 of the analysed scan. qr_type "myqr" switches on the rebuild-and-rescan path
     * and also forces the "bitcoin" wallet type during validation.
     */
    private String qr_ref;
    private String qr_redeemp_type;
    private String qr_redeemp_code;
    private String qr_from;
    private String qr_address;
    private String qr_wallet_type;
    private Intent navigateToWalletFragIntent;

    /**
     * Receives onAPIReturn in result-only mode. It must be set, through
     * isToGetResultOnlyCallVerifyInternalAddress, before such a scan is handled, because the calls
     * on it are not null-checked.
     */
    private IsToGetResultAPIReturn isToGetResultAPIReturn;
    /**
     * When true, each point where the flow would open a screen calls
     * isToGetResultAPIReturn.onAPIReturn instead and returns.
     */
    private boolean isToGetResultOnly = false;
    /**
     * Only the value "paymentMethodScan" is checked. With it, result-only mode returns the raw
     * text before any analysis.
     */
    private String scanFrom = "";

    private WalletUtils walletUtils = new WalletUtils();

    /**
     * True until the first onViewCreated. It keeps setUserVisibleHint from touching mScannerView
     * before the view exists, and lets onViewCreated ask for camera permission only once.
     */
    private Boolean isFirstTime = true;
    /**
     * False when onResume found scannerShouldStart off. setUserVisibleHint then starts the camera
     * the next time the page becomes visible and sets this back to true.
     */
    private Boolean isScannerActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so application is already set when initAuthView reads it.
        initAuthView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_universal_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i("Tag", "Universal scan Tab Selected onViewCreated()");
         super.onViewCreated(view, savedInstanceState);
        // Registers the local broadcast receiver here, before the scanner view is looked up. The
        // receiver's callbacks use mScannerView when they fire.
        setupBroadcastReceiver();

        mScannerView = view.findViewById(R.id.zxing_barcode_universal_scanner);
        // Only QR_CODE is decoded, so other barcode types never reach handleResult.
        List<BarcodeFormat> list = new ArrayList<>(); //initialize barcode format array
        list.add(BarcodeFormat.QR_CODE); //put qr code into the array list
        mScannerView.setFormats(list); //set list with the format for scanning
        // Only the first view creation asks for permission. Later requests come from
        // setUserVisibleHint when the page is shown again.
        if (isFirstTime && ActivityCompat.checkSelfPermission(parentContext,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
        }
        isFirstTime = false;


        //for adding new referral code
        add_referral_view =view.findViewById(R.id.add_referral_view);
        go_to_wallet_button = view.findViewById(R.id.go_to_wallet_button);
        // Tapping the referral overlay hides it and resumes scanning. This is the way out after
        // callToScanCodeConfirmationActivity showed the overlay and left the camera stopped.
        add_referral_view.setOnClickListener(v -> {
            if(mScannerView!=null) {
                mScannerView.startCamera();
                mScannerView.setResultHandler(ScanCodeScannerFragment.this);
            }
            add_referral_view.setVisibility(View.GONE);
        });
        // Sets the shared tab position to 1 before finishing the host activity, so the screen
        // underneath can open that tab.
        go_to_wallet_button.setOnClickListener(v -> {
            application.currentTabPosition = 1;

            ((Activity)parentContext).finish();

            add_referral_view.setVisibility(View.GONE);
        });

        // Runs after the views are ready because it may show a blocking wallet prompt over the
        // host's view pager.
        promptCreateWalletForBusinessAccount();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i("Tag", "Universal scan Tab Selected onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera starts only when the shared scannerShouldStart flag allows it. Otherwise the
        // fragment records that it is inactive so that setUserVisibleHint can start it later.
        if(application.scannerShouldStart) {
            mScannerView.startCamera();
            mScannerView.setResultHandler(this);
        }
        else{
            isScannerActive = false;
        }

        // Dismisses any loading dialog that is still open from a flow that launched another
        // screen, once the user comes back here.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Called by the pager when the page's visibility changes. The isFirstTime guard skips
        // calls made before onViewCreated has set mScannerView.
        if (isVisibleToUser && !isFirstTime) {

            if (ActivityCompat.checkSelfPermission(parentContext,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
            }

            if(!isScannerActive) {
                mScannerView.startCamera();
                mScannerView.setResultHandler(this);
                isScannerActive = true;
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("Tag", "Universal scan Tab Selected onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        Log.i("Tag", "Universal scan Tab Selected onPause()");
        super.onPause();
    }



    @Override
    public void onStop() {
        Log.i("Tag", "Universal scan Tab Selected onStop()");
        // Releases the camera whenever the fragment stops. onResume, setUserVisibleHint or a
        // broadcast has to start it again.
        if(mScannerView!=null) mScannerView.stopCamera();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i("Tag", "Universal scan Tab Selected onDestroy()");
        // Matches the single registration made in setupBroadcastReceiver.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        if(mScannerView!=null) mScannerView.stopCamera();

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        Log.i("Tag", "Universal scan Tab Selected onDestroy()");
        // The context, loading dialog and application object are set here, before any other
        // lifecycle method uses them.
        parentContext = context;
        loadingDialog = new LoadingDialog(parentContext);
        application = XunApplication.getInstance();
        application.getWalletInfo();
        super.onAttach(context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
            // Only the first result is checked, because each request here asks for the camera
            // permission alone.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mScannerView.startCamera();
                mScannerView.setResultHandler(this);

            }
        }
    }

    private void initAuthView() {

        //for wallet authentication
        mKeyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Clears any pending-prompt state so that a new authentication screen may be shown.
        application.walletCanAcceptAuthenticate = true;


        // With wallet authentication turned off, access is granted at once.
        if (!application.getAuthWalletOpen()) {
            application.walletAccessGranted = true;
        } else {

            // The confirm-credential screen needs a secure lock screen and API 21 or higher.
            // Without both, access is granted and both wallet authentication settings are switched
            // off.
            if (!mKeyguardManager.isKeyguardSecure() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                application.walletAccessGranted = true;
                application.setAuthWalletOpen(false);
                application.setAuthWalletTransaction(false);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {

        // Returns when access is already granted or a credential prompt is already open. This
        // stops a second scan from stacking another prompt.
        if (application.walletAccessGranted || !application.walletCanAcceptAuthenticate)
            return;

        // Create the Confirm Credentials screen.
        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(parentContext.getString(R.string.auth_wallet_title_prompt),
                parentContext.getString(R.string.auth_wallet_desc_prompt));

        // createConfirmDeviceCredentialIntent returns null when there is no secure lock. In that
        // case nothing is launched and the pending flag stays as it was.
        if (intent != null) {
            // Cleared while the prompt is open. onActivityResult sets it back to true for any
            // request code.
            application.walletCanAcceptAuthenticate = false;
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("tag", "QRCode send1 = " + data);


        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {

            hideSoftKeyboard();

            // On success the flow continues with the fields kept from the scan that triggered the
            // prompt. On cancel or failure, scanning resumes and those fields are left as they
            // were.
            if (resultCode == Activity.RESULT_OK) {

                application.walletAccessGranted = true;
                verifyInternalAddress();
            } else {
                mScannerView.startCamera();
                mScannerView.setResultHandler(this);
            }
        }

        application.walletCanAcceptAuthenticate = true;
    }

    /**
     * Hides the keyboard 200 ms later on the main thread, after the credential screen has closed
     * and the view has its window token again.
     */
    public void hideSoftKeyboard()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // This runs 200 ms after posting. If the view is gone by then, nothing is done.
                if (getView() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) parentContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }, 200);
    }

    /**
     * Lets a caller that hosts this fragment in result-only mode learn when the flow has finished
     * or failed, instead of a screen being opened.
     */
    public interface IsToGetResultAPIReturn{
        public void onAPIReturn();
    }

    public void setIsToGetResultOnly(boolean isToGetResultOnly) {
        this.isToGetResultOnly = isToGetResultOnly;
    }

    public void setScanFrom(String scanFrom) {
        this.scanFrom = scanFrom;
    }

    @Override
    public void handleResult(final Result rawResult) {

        Log.i("tag", "QRCode send1 = " + rawResult.getText() + " find here");
        Boolean skipWalletCheck = false;
        // An empty scan does nothing further.
        if (rawResult.getText().isEmpty() == false) {

            qrCodeReturn = rawResult.getText();

            // In result-only mode a "paymentMethodScan" caller receives the raw text through
            // qrCodeReturn without any analysis. Other scanFrom values continue with the normal
            // flow.
            if (isToGetResultOnly) {
                if(this.scanFrom.equals("paymentMethodScan")) {
                    isToGetResultAPIReturn.onAPIReturn();
                    return;
                }
            }

            // The analysed array is read by position, slots 0 to 12. Slot 1 fills both addresses.
            // Slot 3 is read with Boolean.valueOf, which is true only for "true" in any case, so
            // any other text counts as false.
            String[] analysed = WalletUtils.analyseScannedQRCode(qrCodeReturn);

            wallet_type = analysed[0];
            receiver_address = analysed[1];
            receiver_external_address = analysed[1];
            amount = analysed[2];
            skipWalletCheck = Boolean.valueOf(analysed[3]);

            qr_type = analysed[4];
            qr_ref = analysed[5];
            qr_redeemp_code = analysed[6];
            qr_redeemp_type = analysed[7];
            qr_from = analysed[8];
            qr_address = analysed[9];
            qr_wallet_type = analysed[10];
            String businessId = analysed[11];
            String qrDataJsonObj = analysed[12];

            // A redeem code takes priority over every other kind of QR. The scanner is not stopped
            // and no fields are reset on this path.
            if (!qr_redeemp_type.isEmpty() && !qr_redeemp_code.isEmpty() && qr_redeemp_type.equals("redeem")) {
                // direct jump to redeem page.
                gotoRedeemPage();
                return;
            }

            // Login QR codes fetch the business details first. Only response code "1" goes on to
            // the access dialog; any other code ends here without a dialog.
            if(!TextUtils.isEmpty(qr_redeemp_type) && qr_redeemp_type.equals("login")){
                BusinessUtil.callTheNuxAPIGetBusinessDetail(getActivity(), businessId, new BusinessUtil.BusinessUtilCallback() {
                    @Override
                    public void onAPICallbackListener(Object object) {
                        CurlResponse response = (CurlResponse) object;
                        if(response.getCode().equals("1")){
                            // The analysis downloads the business's picture, so it runs off the
                            // main thread and the dialog is shown back on it.
                            new Thread(() -> {
                                Business business = BusinessUtil.analyseBusinessDetailCurlResponse(response);
                                if(business != null){
                                    ((Activity) parentContext).runOnUiThread(() -> promptAllowBusinessAccessDialog(business));
                                }
                            }).start();
                        }
                    }
                });
                return;
            }

            SharedPreferences sharedPreferences = parentContext.getSharedPreferences(
                    "xunPreferences", Context.MODE_PRIVATE);

            // A non-empty wallet id means the user already has a wallet of the scanned type, so
            // the payment path can start.
            wallet_id = WalletUtils.getWalletId(parentContext, wallet_type);
            if (wallet_id.length() > 0) {

                String cryptoPrivateKey = sharedPreferences.
                        getString("cryptoPrivateKey", "");
                String cryptoPrivateAddress = application.getCryptoPrivateAddress();

                // Sending needs both a stored private key and a private address. If either is
                // missing, the user is told to register and scanning resumes on OK.
                if (cryptoPrivateKey.equals("") || cryptoPrivateAddress.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);

                    builder.setMessage("Please register or restore your wallet in order to send coins");

                    builder.setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> {
                        dialog.dismiss();

                        // allow scanning again after 'OK' is selected
                        mScannerView.startCamera();
                        mScannerView.setResultHandler(ScanCodeScannerFragment.this);
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }else{
                    // When the analysis set skipWalletCheck, nothing further happens for this
                    // scan.
                    if(!skipWalletCheck) {
                        // The camera is stopped before authentication or validation so that no
                        // second scan arrives while either one is pending.
                        if (mScannerView != null) mScannerView.stopCamera();

                        // A credential prompt is needed only while wallet access has not been
                        // granted in this app session.
                        if (!application.walletAccessGranted && mKeyguardManager != null) {

                            showAuthenticationScreen();
                        } else {
                            verifyInternalAddress();
                        }
                    }
                }

            } else if (!TextUtils.isEmpty(wallet_type) && wallet_type.length() > 0 && !wallet_type.contains("https") &&
                    !wallet_type.contains("http") && !wallet_type.contains("thenux") &&
                    !wallet_type.contains("dev.example")) {

                if (mScannerView != null) mScannerView.stopCamera();

                verifyInternalAddress();

            } else {

                // The remaining case treats the whole scanned text as a URI. Only the scheme
                // decides whether it counts as a web link.
                Uri scanResult = Uri.parse(qrCodeReturn);
                Intent broweserIntent = new Intent(Intent.ACTION_VIEW, scanResult);
                broweserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                String scanScheme = scanResult.getScheme();
                boolean isWebLink = "http".equalsIgnoreCase(scanScheme) || "https".equalsIgnoreCase(scanScheme);

                // Text that is not one of the app's own link forms is opened in a browser when it
                // is an http or https link that some activity can handle.
                if(!qrCodeReturn.contains("wallet.example") && !qrCodeReturn.contains("thenux://")) {

                    if (isWebLink && broweserIntent.resolveActivity(parentContext.getPackageManager()) != null) {
                        startActivity(broweserIntent);
                    } else {

                        // Otherwise, a user without a wallet of the type checked here gets the
                        // host-specific wallet prompt. A user who has one sees "Invalid QR Code",
                        // and OK resumes scanning.
                        if (WalletUtils.getWalletId(application.getApplicationContext(),
                                "theNuxCoin").equals("")) {
                            if(parentContext instanceof Navigation2Activity) {
                                WalletUtils.promptWalletBlocking(parentContext, ((Navigation2Activity) parentContext).navigation2ViewPager, false, true , true, true);
                            }
                            else if (parentContext instanceof ScanCodeScannerActivity){
                                WalletUtils.promptWalletBlocking(parentContext, ((ScanCodeScannerActivity) parentContext).scan_code_scanner_view_pager, true, false , true, true);
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);

                            builder.setTitle("Invalid QR Code");

                            builder.setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> {
                                if (mScannerView != null) {
                                    mScannerView.startCamera();
                                    mScannerView.setResultHandler(ScanCodeScannerFragment.this);
                                }
                                dialog.dismiss();
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                } else if(!TextUtils.isEmpty(qr_type) && qr_type.equals("myqr")){

                    try {

                        // For example, wallet type "bitcoin", address "abc", amount "1", ref "r1"
                        // and from "f1" give "bitcoin:abc?amount=1&type=myqr&r=r1&from=f1". A null
                        // field makes concat throw, and the catch below only prints the trace.
                        String qrString = qr_wallet_type.concat(":").concat(qr_address )
                                .concat("?").concat("amount=").concat(amount)
                                .concat("&type=").concat(qr_type).concat("&r=")
                                .concat(qr_ref).concat("&from=").concat(qr_from);

                        Log.d(tag, "rebuilt qr string = " + qrString);
                        Bitmap bitmap = TextToImageEncode(qrString);

                        int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
                        //copy pixel data from the Bitmap into the 'intArray' array
                        bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

                        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);

                        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                        MultiFormatReader reader = new MultiFormatReader();

                        Result result = reader.decode(binaryBitmap);

                        handleResult(result);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Any other app link is read as &-separated parts. The first part with "ref="
                    // or "qr=" is handled, and the loop then stops.
                    String[] keyValues = qrCodeReturn.split("&");
                    Log.d(tag, Arrays.toString(keyValues));

                    if(keyValues.length > 0) {
                        for (String keyValue : keyValues) {

                            if (keyValue.contains("ref=")){
                                // The -1 limit keeps empty trailing pieces, and [1] is the text
                                // after the first "ref=". For example, "a&ref=AB12" yields the
                                // part "ref=AB12" and the ref "AB12", which is sent to addUpline
                                // with address_type set to "internal".
                                String ref = keyValue.split("ref=", -1)[1];
                                address_type = "internal";

                                addUpline(ref);

                                break;
                            }
                            else if (keyValue.contains("qr=")){
                                // The value after "qr=" is Base64 of a nested key=value query
                                // string, decoded as UTF-8. Its wallettype, address, amount,
                                // subject and description keys replace the analysed fields before
                                // validation.
                                String base64string = keyValue.split("qr=")[1];
                                Log.d(tag, "base64string = " + base64string);
                                byte[] data = Base64.decode(base64string, Base64.NO_WRAP);
                                String text = new String(data, StandardCharsets.UTF_8);
                                HashMap<String, String> map = new HashMap<>();

                                String[] keys = text.split("&");

                                for (String key : keys){
                                    Log.d(tag, "string = " + key);
                                    // A pair without "=" maps its key to "". Only the text between
                                    // the first and second "=" is kept, so "a=b=c" stores "b"
                                    // under "a".
                                    String[] temp = key.split("=");
                                    String value = "";
                                    if (temp.length > 1) value = temp[1];
                                    map.put(temp[0], value);
                                }

                                wallet_type = map.get("wallettype");
                                receiver_address = map.get("address");
                                receiver_external_address = map.get("address");
                                amount = map.get("amount");
                                // A missing subject or description is left empty. Only "%20" is turned back
                                // into a space; other percent escapes stay as they are.
                                subject = map.get("subject") != null ? map.get("subject").replaceAll("%20"," ") : "";
                                description = map.get("description") != null ? map.get("description").replaceAll("%20"," ") : "";

                                Log.d(tag, wallet_type + " | " + receiver_address + " | " + amount + " | " + subject + " | " + description);

                                // The wallet id is looked up again because the nested payload may
                                // name a different wallet type than the analysis found.
                                wallet_id = WalletUtils.getWalletId(parentContext, wallet_type);

                                verifyInternalAddress();

                                break;
                            }
                            else if (keyValue.contains("tn_type=")){

                            }
                        }
                    }
                }
            }
        }
    }

    private void promptAllowBusinessAccessDialog(Business business){
        // Shows the business image with rounded corners when the details carry one, and a default
        // picture otherwise.
        View dialogView = View.inflate(getActivity(), R.layout.dialog_agree_business_access, null);
        ImageView ivBusinessImage = dialogView.findViewById(R.id.ivbusinessImage);
        TextView tvDialogMsg = dialogView.findViewById(R.id.tvDialogMsg);

        if(business.getImage() != null){
            ivBusinessImage.setImageBitmap(General.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(business.getImage(), 0,
                    business.getImage().length)));
        }
        else {
            ivBusinessImage.setImageResource(R.drawable.default_business);
        }

        tvDialogMsg.setText(getString(R.string.dialog_agree_business_access_business_access_agreement,
                business.getName(), getString(R.string.app_name)));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        // Not cancelable, so the user has to agree or cancel. Agree sends the login with the
        // business UUID and the raw scan, and cancel resumes scanning.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.all_dialog_agree,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanToLogin(business.getUuid(), qrCodeReturn);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mScannerView != null){
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void setupBroadcastReceiver() {
        // The null check keeps the receiver to a single registration for this fragment instance,
        // which onDestroy unregisters.
        if (broadcastReceiver == null) {

            localBroadcastManager = LocalBroadcastManager.getInstance(application.getApplicationContext());

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    // Other apps' parts send "openUniversalScan" or "stopUniversalScan" as local
                    // broadcasts. Each action takes effect only when the shared scannerShouldStart
                    // flag agrees, and the outcome is written to the app log.
                    switch (action) {

                        case "openUniversalScan":

                            // Asks for camera permission through the host activity when it is
                            // denied, then tries to start the camera whether or not it has been
                            // granted yet.
                            if(ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                                ActivityCompat.requestPermissions((Activity) parentContext, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
                            }

                            ((Activity) parentContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only starts the camera. The result handler set by an earlier
                                    // start is not set again here.
                                    if (application.scannerShouldStart) {
                                        mScannerView.startCamera();
                                        application.writelog("scanner receive start : success");
                                    } else {
                                        application.writelog("scanner receive start : failed");
                                    }
                                }
                            });
                            break;

                        case "stopUniversalScan":
                            ((Activity) parentContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stopping is refused while scannerShouldStart is still on, so
                                    // a stop broadcast does not override a page that wants
                                    // scanning.
                                    if (application.scannerShouldStart) {
                                        application.writelog("scanner receive stop : failed");
                                    } else {
                                        if (mScannerView != null) mScannerView.stopCamera();
                                        application.writelog("scanner receive stop : success");
                                    }
                                }
                            });
                            break;
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("openUniversalScan");
            filter.addAction("stopUniversalScan");
            localBroadcastManager.registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Stores the callback before running the normal scan handling. Together with
     * setIsToGetResultOnly(true), the flow reports back at the first point where it would open a
     * screen.
     */
    public void isToGetResultOnlyCallVerifyInternalAddress(Result rawResult, IsToGetResultAPIReturn isToGetResultAPIReturn) {
        this.isToGetResultAPIReturn = isToGetResultAPIReturn;
        handleResult(rawResult);
    }

    private void verifyInternalAddress() {

        // The loading dialog stays up until a callback dismisses it or a later step such as
        // addUpline finishes.
        loadingDialog.show();

        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, application.getApplicationContext());
        secondCurlWebService.setCommand("validateAddress");
        secondCurlWebService.setUrl("https://crypto.example/bcForwarder.php");

        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("address", receiver_address);
        // A myqr scan is always validated as a "bitcoin" address, and the overwritten wallet_type
        // is what later screens receive.
        if (!TextUtils.isEmpty(qr_type) && qr_type.equals("myqr")) {
            wallet_type = "bitcoin";
        }
        inputMap.put("walletType", wallet_type);
        inputMap.put("transactionType", "external");
        secondCurlWebService.setInputMap(inputMap);
        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse response) {

                try {

                    // The response data must be a JSON object with address, addressType and
                    // status. A missing key throws, and the catch resumes scanning.
                    JSONObject jsonObject = new JSONObject(response.getData());
                    String address = jsonObject.get("address").toString();
                    address_type = jsonObject.get("addressType").toString();
                    String status = jsonObject.get("status").toString();
                    Log.i(tag, "debug callCryptoAPIValidateAddress get address = "
                            + address + ", addressType = " + address_type + ", status = " + status);

                    // An internal address is stored in internal_address and registered through
                    // addUpline with an empty ref. That path then continues to
                    // callToScanCodeConfirmationActivity.
                    if (address_type.equalsIgnoreCase("internal")) {
                        internal_address = address;
                        addUpline("");
                    } else if (address_type.equalsIgnoreCase("external")) {
                        // Stays true when the host is neither activity type. Otherwise it is the
                        // inverse of promptWalletBlocking, so the flow continues only when that
                        // prompt does not block.
                        Boolean isProceed = true;

                        if(parentContext instanceof Navigation2Activity){
                            isProceed =  !WalletUtils.promptWalletBlocking(parentContext, ((Navigation2Activity) parentContext).navigation2ViewPager, false, true, true, true);
                        }
                        else if (parentContext instanceof ScanCodeScannerActivity){
                            isProceed =  !WalletUtils.promptWalletBlocking(parentContext, ((ScanCodeScannerActivity) parentContext).scan_code_scanner_view_pager, true, false, true, true);
                        }

                        if (isProceed) {
                            // "!(x > 0)" sends empty, zero, negative and NaN amounts to the input
                            // screen. For example, "0" opens the input screen and "0.5" opens the
                            // confirmation screen. A non-numeric amount throws and lands in the
                            // catch below, which prints the stack trace and resumes scanning.
                            if (TextUtils.isEmpty(amount) || !(Double.parseDouble(amount) > 0)) {

                                if(isToGetResultOnly) {
                                    isToGetResultAPIReturn.onAPIReturn();
                                    return;
                                }

                                Log.d(tag,"verifyInternalAddress 2: receiver_address->"+receiver_address);
                                Log.d(tag,"verifyInternalAddress 2: receiver_number->"+receiver_number);

                                Intent intent = new Intent(parentContext, ScanCodeInputActivity.class);
                                intent.putExtra("receiver_address", receiver_address);
                                intent.putExtra("receiver_external_address", receiver_external_address);
                                intent.putExtra("wallet_type", wallet_type);
                                intent.putExtra("wallet_id", wallet_id);
                                intent.putExtra("address_type", address_type);
                                intent.putExtra("receiver_number", receiver_number);
                                intent.putExtra("qr_type", "mycoinqr");
                                intent.putExtra("amount", amount);
                                intent.putExtra("subject", subject);
                                intent.putExtra("description", description);
                                intent.putExtra("qr_ref", qr_ref);
                                intent.putExtra("qr_from", qr_from);
                                parentContext.startActivity(intent);
                                resetGlobalVariables();

                                if (mScannerView != null) mScannerView.stopCamera();
                            } else {

                                if(isToGetResultOnly) {
                                    isToGetResultAPIReturn.onAPIReturn();
                                    return;
                                }

                                Log.d(tag,"verifyInternalAddress: receiver_address->"+receiver_address);
                                Log.d(tag,"verifyInternalAddress: receiver_number->"+receiver_number);

                                Intent intent = new Intent(parentContext, ScanCodeConfirmationActivity.class);
                                intent.putExtra("receiver_address", receiver_address);
                                intent.putExtra("receiver_external_address", receiver_external_address);
                                intent.putExtra("wallet_type", wallet_type);
                                intent.putExtra("wallet_id", wallet_id);
                                intent.putExtra("address_type", address_type);
                                intent.putExtra("receiver_number", receiver_number);
                                intent.putExtra("crypto_amount", amount);
                                intent.putExtra("subject", subject);
                                intent.putExtra("description", description);
                                intent.putExtra("from", "scanner");
                                intent.putExtra("qr_ref", qr_ref);
                                intent.putExtra("qr_from", qr_from);
                                parentContext.startActivity(intent);
                                resetGlobalVariables();

                                if (mScannerView != null) mScannerView.stopCamera();
                            }
                        }
                        loadingDialog.dismiss();
                    } else {
                        // An addressType other than internal or external counts as an invalid
                        // address and scanning resumes without a dialog.
                        Log.i(tag, "debug callCryptoAPIValidateAddress invalid address");
                        resumeScanning();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resumeScanning();
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse response) {

                loadingDialog.dismiss();

                // In result-only mode the scanner is not restarted. The dialog's OK button then
                // notifies the caller through displayCustomMessageDialog.
                if(isToGetResultOnly) {
                    displayCustomMessageDialog("Invalid QR Code");
                    return;
                }

                if (mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog("Invalid QR Code");
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {

                // In result-only mode the caller is notified at once and no dialog is shown.
                if(isToGetResultOnly) {
                    isToGetResultAPIReturn.onAPIReturn();
                    return;
                }

                loadingDialog.dismiss();

                if (mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog(response.getMessage());
            }
        });
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers the referrer link for this user. stream_jid is the username joined with "@" and
     * the build's host, for example "alice@host". internal_address holds the value from the last
     * internal validation, and ref is empty unless a ref= link was scanned.
     */
    private void addUpline(String ref){
        JsonObject jsonObjContent = new JsonObject();
        jsonObjContent.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jsonObjContent.addProperty("internal_address", internal_address);
        jsonObjContent.addProperty("ref", ref);


        Gson gson = new Gson();

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl("/xun/app/user/referral/referrer/add");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObjContent));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {

                // The reply's nested data map gives the receiver's internal address and username.
                // A missing key throws inside this listener.
                Map<String, Object> data = (Map<String, Object>) curlResponse.getData().get("data");
                receiver_address = data.get("internal_address").toString();
                Log.d(tag, "receiver address = " + receiver_address);

                receiver_number = data.get("username").toString();

                // The default coins are joined with ", ", so ["BTC", "ETH"] is stored as "BTC,
                // ETH". Each coin also has its local wallet row for this account marked as shown.
                if (data.get("default_coin_list") != null) {
                    ArrayList<String> defaultCoinList;
                    defaultCoinList = (ArrayList<String>) data.get("default_coin_list");
                    if (defaultCoinList != null && defaultCoinList.size() > 0) {
                        String defaultCoinListStr = "";
                        for (String coinType : defaultCoinList) {

                            Log.d(tag, "default coin = " + coinType);
                            if (defaultCoinListStr.length() > 0) {
                                defaultCoinListStr =
                                        defaultCoinListStr.concat(", ");
                            }
                            defaultCoinListStr =
                                    defaultCoinListStr.concat(coinType);
                            // quotes are doubled so server values cannot break out of the SQL literal
                            DatabaseHelper.freeStyleQuery("UPDATE wallet SET is_show = 1 WHERE lower(type) = '" +
                                    coinType.toLowerCase().replace("'", "''") + "' AND accountID = '" + application.getAccountID() + "'");
                        }
                        application.setDefaultCoin(defaultCoinListStr);
                    }
                }

                // An empty username means the receiver is not known by name, so the mobile-number
                // lookup fills receiver_number before the next screen.
                if(receiver_number.isEmpty()){
                    readyToCallXunGetMobileNumber();
                }else{
                    callToScanCodeConfirmationActivity();
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

                loadingDialog.dismiss();

                if (mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();

                if(mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses the next screen once the receiver is known. While the upline-added flag is false it
     * only shows the referral overlay; it then sets the flag to true, so the overlay does not
     * appear again while the flag stays set.
     */
    private void callToScanCodeConfirmationActivity(){

        Log.d(tag,"receiver address = " + receiver_address);
        Log.d(tag,"receiver number = " + receiver_number);

        if(application.getisUplineAdded()){

            // With no internal address, the input screen opens with qr_type "myqr" and without the
            // wallet fields.
            if(!TextUtils.isEmpty(internal_address)){

                Log.d(tag,"internal address > 0 = " + internal_address);
                Log.d(tag,"amount = " + amount);
                Log.d(tag,"wallet id = " + wallet_id);

                // A receiver that is internal but has no matching local wallet gets the wallet
                // prompt. Its last argument is false here, unlike the prompts in handleResult.
                if(wallet_id.length() == 0) {
                    if (parentContext instanceof Navigation2Activity) {
                        WalletUtils.promptWalletBlocking(parentContext, ((Navigation2Activity) parentContext).navigation2ViewPager, false, true, true, false);
                    } else if (parentContext instanceof ScanCodeScannerActivity) {
                        WalletUtils.promptWalletBlocking(parentContext, ((ScanCodeScannerActivity) parentContext).scan_code_scanner_view_pager, true, false, true, false);
                    }
                }else{
                    // this is for myqr
                    if(!TextUtils.isEmpty(qr_type) && qr_type.equals("myqr")){
                        // to validate addresses
                        validateMyQRAddress();
                    }
                    else if (TextUtils.isEmpty(amount) || !isPositiveAmount(amount)) {

                        if(isToGetResultOnly) {
                            isToGetResultAPIReturn.onAPIReturn();
                            return;
                        }

                        Intent intent = new Intent(parentContext, ScanCodeInputActivity.class);
                        intent.putExtra("receiver_address", receiver_address);
                        intent.putExtra("receiver_external_address", receiver_external_address);
                        intent.putExtra("wallet_type", wallet_type);
                        intent.putExtra("wallet_id", wallet_id);
                        intent.putExtra("address_type", address_type);
                        intent.putExtra("receiver_number", receiver_number);
                        intent.putExtra("qr_type", "mycoinqr");
                        intent.putExtra("amount", amount);
                        intent.putExtra("subject", subject);
                        intent.putExtra("description", description);
                        intent.putExtra("qr_ref", qr_ref);
                        intent.putExtra("qr_from", qr_from);
                        parentContext.startActivity(intent);
                        resetGlobalVariables();

                        if (mScannerView != null) mScannerView.stopCamera();
                    } else {

                        if(isToGetResultOnly) {
                            isToGetResultAPIReturn.onAPIReturn();
                            return;
                        }

                        Intent intent = new Intent(parentContext, ScanCodeConfirmationActivity.class);
                        intent.putExtra("receiver_address", receiver_address);
                        intent.putExtra("receiver_external_address", receiver_external_address);
                        intent.putExtra("wallet_type", wallet_type);
                        intent.putExtra("wallet_id", wallet_id);
                        intent.putExtra("address_type", address_type);
                        intent.putExtra("receiver_number", receiver_number);
                        intent.putExtra("crypto_amount", amount);
                        intent.putExtra("subject", subject);
                        intent.putExtra("description", description);
                        intent.putExtra("from", "scanner");
                        intent.putExtra("qr_ref", qr_ref);
                        intent.putExtra("qr_from", qr_from);
                        parentContext.startActivity(intent);
                        resetGlobalVariables();

                        if (mScannerView != null) mScannerView.stopCamera();
                    }
                }
            }else{

                if(isToGetResultOnly) {
                    isToGetResultAPIReturn.onAPIReturn();
                    return;
                }

                Intent intent = new Intent(parentContext, ScanCodeInputActivity.class);
                intent.putExtra("receiver_address", receiver_address);
                intent.putExtra("receiver_external_address", receiver_external_address);
                intent.putExtra("receiver_number", receiver_number);
                intent.putExtra("address_type", address_type);
                intent.putExtra("qr_type", "myqr");
                intent.putExtra("qr_ref", qr_ref);
                intent.putExtra("qr_from", qr_from);
                parentContext.startActivity(intent);
                resetGlobalVariables();

                if (mScannerView != null) mScannerView.stopCamera();
            }
        }else{
            add_referral_view.setVisibility(View.VISIBLE);
        }

        loadingDialog.dismiss();
        // Runs on every path after the early returns, including the overlay path, so the overlay
        // is shown at most once until the flag is cleared elsewhere.
        application.setisUplineAdded(true);

        // The camera stays stopped after any of these outcomes. Tapping the referral overlay,
        // onResume or a broadcast has to start it again.
        if (mScannerView != null) {
            mScannerView.stopCamera();
            mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
        }
    }

    private void displayCustomMessageDialog(String message){
        // A title-only dialog that cannot be cancelled. It does not restart the scanner; callers
        // do that before showing it when they want scanning to resume.
        AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);

        builder.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> {

                    // In result-only mode, dismissing the message is also how the caller learns
                    // that the flow has ended.
                    if(isToGetResultOnly) {
                        isToGetResultAPIReturn.onAPIReturn();
                    }

                    dialog.dismiss();
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only for text that parses to a number greater than zero. For example, "0.5"
     * gives true, while "0", "-1", "abc" and "NaN" give false. A null value throws
     * NullPointerException, which this catch does not handle, so callers check for empty first.
     */
    public static boolean isPositiveAmount(String value) {
        try {
            return Double.parseDouble(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Common recovery step: closes the loading dialog and restarts the camera with this fragment
     * as the result handler.
     */
    private void resumeScanning() {
        loadingDialog.dismiss();
        if (mScannerView != null) {
            mScannerView.startCamera();
            mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
        }
    }

    /**
     * Lets the host stop the camera, for example when the pager moves away from this page.
     */
    public void stopCamera(){
        if(mScannerView != null) mScannerView.stopCamera();
    }

    /**
     * Asks for permission when it is denied and starts the camera otherwise. It does not set the
     * result handler.
     */
    public void startCamera(){
        if (ContextCompat.checkSelfPermission(parentContext,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
        } else {
            mScannerView.startCamera();
        }
    }

    /**
     * Clears the per-scan fields once a screen has been launched, so that a later scan does not
     * inherit them. qr_type, qr_ref, the redeem fields and internal_address are not cleared here.
     */
    private void resetGlobalVariables(){
        amount = "";
        subject = "";
        description = "";
        wallet_type = "";
        wallet_id = "";
        receiver_address = "";
        receiver_external_address = "";
        address_type = "";
        receiver_number = "";
        qr_from = "";
        qr_address = "";
        qr_wallet_type = "";
    }

    private void gotoRedeemPage() {
        Intent intent = new Intent(getActivity(), RedeemCodeActivity.class);
        // Starts the redeem screen in a new task and clears any copy above it. Only the redeem
        // code is passed on.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("qr_redeemp_code", qr_redeemp_code);
        startActivity(intent);
    }

    /**
     * Asks which account owns receiver_address. The lookup's listener sets receiver_number and
     * then continues to callToScanCodeConfirmationActivity.
     */
    private void readyToCallXunGetMobileNumber(){
        JsonObject jsonObjContent = new JsonObject();
        jsonObjContent.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jsonObjContent.addProperty("crypto_address", receiver_address);
        Gson gson = new Gson();
        callTheNuxAPIGetMobileNumber("/xun/app/crypto/mobile/get", CurlWebService.RequestMethod.POST, gson.toJson(jsonObjContent), null);
    }

    /**
     * Posts the JSON body to the given path. On success the lookup always continues to
     * callToScanCodeConfirmationActivity, and on either error scanning resumes.
     */
    private void callTheNuxAPIGetMobileNumber(String url, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle) {

        Log.i(tag, "debug callTheNuxAPIGetMobileNumber url = " + url);
        Log.i(tag, "debug callTheNuxAPIGetMobileNumber requestMEthod = " + requestMethod);
        Log.i(tag, "debug callTheNuxAPIGetMobileNumber jsonInput = " + jsonInput);
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {

                Log.i(tag, "debug callTheNuxAPIGetMobileNumber api task complete");

                Map<String, Object> data = curlResponse.getData();

                // Only the "user" and "business" types set receiver_number. Any other type keeps
                // the value it had. The error listeners below log and resume scanning.
                if (data.get("type").toString().toLowerCase().equals("user"))
                    receiver_number = data.get("mobile").toString();
                else if (data.get("type").toString().toLowerCase().equals("business"))
                    receiver_number = data.get("business_name").toString();

                callToScanCodeConfirmationActivity();
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "debug callCryptoAPIValidateAddress callTheNuxAPIGetMobileNumber api task error");
                resumeScanning();
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.i(tag, "debug callCryptoAPIValidateAddress callTheNuxAPIGetMobileNumber api connection error");
                resumeScanning();
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks a myqr address with the accepted-currency service. It sends the external address and
     * amount, and the reply's is_primary_address and primary_currency choose the screen.
     */
    private void validateMyQRAddress(){

        JsonObject jsonObjContent = new JsonObject();
        jsonObjContent.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jsonObjContent.addProperty("address", receiver_external_address);
        jsonObjContent.addProperty("amount", amount);
        Gson gson = new Gson();

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl("/xun/app/user/accepted_currency");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObjContent));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {

                Map<String, Object> data = (Map<String, Object>) curlResponse.getData().get("data");

                // An empty value shows "Cannot Determine Primary Address" and "false" shows
                // "Invalid MyQR Address". Any other value continues.
                String is_primary = data.get("is_primary_address").toString();
                Log.d(tag, "is primary = " + is_primary);

                if(TextUtils.isEmpty(is_primary)) {
                    displayCustomMessageDialog("Cannot Determine Primary Address");
                }
                else if(is_primary.equals("false")){
                    displayCustomMessageDialog("Invalid MyQR Address");
                }else{
                    String primary_currency_sign = data.get("primary_currency").toString();
                    Log.d(tag, "primary currency = " + primary_currency_sign);

                    // With no primary currency and a non-empty amount, the confirmation screen
                    // opens with qr_type "myqrshare". With neither, the input screen opens with
                    // qr_type "myqr".
                    if(TextUtils.isEmpty(primary_currency_sign) &&
                            !TextUtils.isEmpty(amount) &&
                            amount.length() > 0){
                        Log.d(tag, "primary currency + amount");
                        if(isToGetResultOnly) {
                            isToGetResultAPIReturn.onAPIReturn();
                            return;
                        }
                        else {
                            Intent intent = new Intent(parentContext, ScanCodeConfirmationActivity.class);
                            intent.putExtra("receiver_address", receiver_address);
                            intent.putExtra("receiver_external_address", receiver_external_address);
                            intent.putExtra("wallet_type", wallet_type);
                            intent.putExtra("wallet_id", wallet_id);
                            intent.putExtra("address_type", address_type);
                            intent.putExtra("receiver_number", receiver_number);
                            intent.putExtra("crypto_amount", amount);
                            intent.putExtra("subject", subject);
                            intent.putExtra("description", description);
                            intent.putExtra("from", "scanner");
                            intent.putExtra("qr_ref", qr_ref);
                            intent.putExtra("qr_from", qr_from);
                            intent.putExtra("qr_type", "myqrshare");
                            parentContext.startActivity(intent);
                        }
                    }else if (TextUtils.isEmpty(primary_currency_sign) &&
                            TextUtils.isEmpty(amount)){

                        Log.d(tag, "no primary currency + no amount");

                        if(isToGetResultOnly) {
                            isToGetResultAPIReturn.onAPIReturn();
                            return;
                        }
                        else {
                            Intent intent = new Intent(parentContext, ScanCodeInputActivity.class);
                            intent.putExtra("receiver_address", receiver_address);
                            intent.putExtra("receiver_external_address", receiver_external_address);
                            intent.putExtra("receiver_number", receiver_number);
                            intent.putExtra("address_type", address_type);
                            intent.putExtra("qr_type", "myqr");
                            intent.putExtra("qr_ref", qr_ref);
                            intent.putExtra("qr_from", qr_from);
                            parentContext.startActivity(intent);
                        }

                    }
                    else{

                        if(isToGetResultOnly) {
                            isToGetResultAPIReturn.onAPIReturn();
                            return;
                        }

                        // When a primary currency is set, the input screen also receives it, the
                        // accepted currencies and the currency amount from the reply. A missing
                        // key in the reply throws inside the listener.
                        Intent intent = new Intent(parentContext, ScanCodeInputActivity.class);
                        intent.putExtra("receiver_address", receiver_address);
                        intent.putExtra("receiver_external_address", receiver_external_address);
                        intent.putExtra("wallet_type", wallet_type);
                        intent.putExtra("wallet_id", wallet_id);
                        intent.putExtra("address_type", address_type);
                        intent.putExtra("receiver_number", receiver_number);
                        intent.putExtra("qr_type", "myqrshare");
                        intent.putExtra("amount", amount);
                        intent.putExtra("subject", subject);
                        intent.putExtra("description", description);
                        intent.putExtra("qr_ref", qr_ref);
                        intent.putExtra("qr_from", qr_from);
                        intent.putExtra("primary_currency", primary_currency_sign);
                        intent.putExtra("accepted_currencies", data.get("accepted_currencies").toString());
                        intent.putExtra("currency_amount", data.get("currency_amount").toString());
                        parentContext.startActivity(intent);
                    }
                }

                // Reached after every branch except the result-only returns. Fields are cleared
                // and the camera is stopped, even when an error dialog was shown above.
                resetGlobalVariables();

                loadingDialog.dismiss();

                if (mScannerView != null) {
                    mScannerView.stopCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

                loadingDialog.dismiss();

                if (mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();

                if(mScannerView != null) {
                    mScannerView.startCamera();
                }

                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void promptCreateWalletForBusinessAccount(){
        // Only when LiveChatListingActivity2 is running, the host is ScanCodeScannerActivity and
        // the wallet key or address is missing does the user get the blocking wallet prompt.
        if(application.isActivityRunning(LiveChatListingActivity2.class)){
            if(application.getCryptoPrivateAddress().isEmpty() || application.getCryptoPrivateKey().isEmpty()){
                if(parentContext instanceof ScanCodeScannerActivity){
                    WalletUtils.promptWalletBlocking(parentContext, ((ScanCodeScannerActivity) parentContext).scan_code_scanner_view_pager, true, false, true, true);
                }
            }
        }
    }

    /**
     * Draws text as a 500 by 500 QR bitmap. It returns null when the writer rejects the input with
     * IllegalArgumentException, and WriterException goes up to the caller.
     */
    private Bitmap TextToImageEncode(String Value) throws WriterException {
        int QRcodeWidth = 500;
        BitMatrix bitMatrix;

        // For generating color pixel value using qrcode background color and text color set into resource file.
        int foregroundColor = parentContext.getResources().getColor(R.color.black);
        int backgroundColor = parentContext.getResources().getColor(R.color.white);

        try {
            bitMatrix = new MultiFormatWriter().encode(

                    Value,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        // One int per pixel in row order, so pixel (x, y) sits at y times the width plus x. For a
        // 500-wide matrix, (3, 2) lands at index 1003.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {

            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                // Set modules are drawn with R.color.black and
                // clear ones with R.color.white. This gives a dark-on-light code that the decoder
                // in handleResult can read back.
                pixels[offset + x] = bitMatrix.get(x, y) ? foregroundColor : backgroundColor;
            }
        }

        Bitmap qr_code_image = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);


        qr_code_image.setPixels(pixels, 0, 500, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return qr_code_image;
    }

    /**
     * Sends the scanned login URL with the user's id and the business id. Both success and error
     * show the server's message and restart scanning.
     */
    private void scanToLogin(String businessId, String rawUrl) {
        JsonObject jsonObjContent = new JsonObject();
        jsonObjContent.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jsonObjContent.addProperty("business_id", businessId);

        try {
            // The raw URL is percent-encoded as UTF-8 before it goes into the JSON body. If
            // encoding fails, the trace is printed and the unencoded text is sent.
            rawUrl = URLEncoder.encode(rawUrl, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }

        jsonObjContent.addProperty("raw_url", rawUrl);

        Gson gson = new Gson();

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl("/xun/app/business/web/login");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObjContent));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {



                // On success the scanner restarts as well, so another code can be scanned once the
                // message is dismissed.
                if (mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

                loadingDialog.dismiss();

                if (mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();

                if(mScannerView != null) {
                    mScannerView.startCamera();
                    mScannerView.setResultHandler(ScanCodeScannerFragment.this::handleResult);
                }

                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
