/*
 * Shows the user's receiving QR code for the current wallet in a pager tab, with profile name,
 * formatted phone number, address and optional subject, description and amount. When the tab
 * becomes visible, getWalletData loads the wallet. If it has no external address,
 * getExternalAddress fetches one and then calls callTheNuxAPIGetExternalAddrDetail. That call
 * merges server details into walletData, or calls createQR to register a blank record when the
 * server has none. Each successful path saves walletData to the database and preferences, then
 * calls getQrCode. getQrCode sets qrstring and clipboardString and draws the code onto the card
 * and onto a hidden share poster.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ScanCodeReceiveQRCreate;
import net.meltetro.activity.ScanCodeReceiveQRHistory;
import net.meltetro.activity.ScanCodeReceiveQRList;
import net.meltetro.activity.ScanCodeScannerActivity;
import net.meltetro.adapters.SettingReferralAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.Common;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class ScanCodeCustomQRFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Log tag, equal to the class's simple name.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Host context saved in onAttach and used for dialogs, the clipboard, popups and intents. It
     * is also cast to ScanCodeScannerActivity and to Activity, so the fragment only works inside
     * that activity.
     */
    private Context parentContext;
    private View view;
    /**
     * Application context set in onCreateView. Used for the cache directory, the FileProvider
     * lookup and web service calls.
     */
    private Context context;
    // views
    private Toolbar toolbar;

    /**
     * Current wallet, replaced by each getWalletData call. Nearly every other method reads it, and
     * it stays null until the tab is first shown.
     */
    private Wallet walletData;
    private LoadingDialog loadingDialog;
    private XunApplication application;
    private TextView wallet_address;
    private ImageView qr_image;
    private ImageView more_options;
    private ImageView ivCoinImage;
    private AlertDialog alertDialog;
    private RecyclerView recyclerView;
    private SettingReferralAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Cleared after the first visible load, so onResume reloads only on later returns and does not
     * repeat the first load done by setUserVisibleHint.
     */
    private Boolean isFirstTime = true;
    /**
     * Exact text encoded into the QR image. copyLink also copies it.
     */
    private String qrstring;
    /**
     * Text copied by copyAddress: the encoded link when a subject or description exists, otherwise
     * the plain address.
     */
    private String clipboardString;
    private ConstraintLayout dealRow;
    private CardView campaignDetails;
    private TextView description;
    private TextView subjectName;
    private TextView crypto_value;
    private TextView usd_value;
    private TextView tvCryptoName;

    // SHARE POSTER

    private ConstraintLayout sharePosterView;
    private ImageView ivSharePosQrCode;
    private ImageView ivSharePosCoinImg;
    private TextView tvSharePosQty;
    private TextView tvSharePosPrice;
    private TextView tvSharePosName;

    /**
     * Takes no arguments; all data comes from WalletUtils and the application object.
     */
    public static ScanCodeCustomQRFragment newInstance() {
        return new ScanCodeCustomQRFragment();
    }

    @Override
    public void onAttach(Context context) {
        // Saved before super so later callbacks can use the host context.
        parentContext = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_scan_code_receive_v2, container, false);
        toolbar = view.findViewById(R.id.referral_setting_toolbar);
        // The inflated layout carries its own toolbar, which this tab hides.
        toolbar.setVisibility(View.GONE);

        application = XunApplication.getInstance();
        loadingDialog = new LoadingDialog(parentContext);
        sharePosterView = view.findViewById(R.id.sharePosterConstraint);
        // INVISIBLE, unlike GONE, keeps the poster measured and laid out, so it still has a size
        // when layoutToBitmap draws it.
        sharePosterView.setVisibility(View.INVISIBLE);

        ivSharePosCoinImg = view.findViewById(R.id.ivSharePosCoinImg);
        ivSharePosQrCode = view.findViewById(R.id.ivSharePosQrCode);
        tvSharePosQty = view.findViewById(R.id.tvSharePosQty);
        tvSharePosPrice = view.findViewById(R.id.tvSharePosPrice);
        tvSharePosName = view.findViewById(R.id.tvSharePosName);
        tvCryptoName = view.findViewById(R.id.tvCryptoName);
        ivCoinImage = view.findViewById(R.id.ivCoinImage);

        ConstraintLayout layoutForQr = view.findViewById(R.id.layoutForQr);
        // Tapping the QR area opens the editor in edit mode.
        layoutForQr.setOnClickListener(view -> goToEditQR());

        qr_image = view.findViewById(R.id.referral_qr_image);
        wallet_address = view.findViewById(R.id.wallet_address);
        ConstraintLayout wallet_address_row = view.findViewById(R.id.wallet_address_row);
        // Tapping the address row copies clipboardString, not necessarily the raw address.
        wallet_address_row.setOnClickListener(view -> copyAddress());
        more_options = view.findViewById(R.id.share_button);
        more_options.setOnClickListener(view -> more_options());
        context = application.getApplicationContext();

        ImageView userImage = view.findViewById(R.id.userImage);
        TextView userName = view.findViewById(R.id.userName);
        TextView userPhoneNumber = view.findViewById(R.id.userPhoneNumber);
        // Without a stored picture a placeholder image is shown instead.
        if (application.getDisplayPicture() != null) {
            General.displayPersonalPicture(application.getApplicationContext(), application.getScreenDensity(), null, userImage, application.getDisplayPicture(), application.getDisplayName(), null, null);
        } else {
            userImage.setImageResource(R.drawable.view_profile_empty_photo);
        }
        userName.setText(application.getDisplayName());
        tvSharePosName.setText(application.getDisplayName());
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The username holds the phone digits without a plus sign. Adding "+" lets the parser read
        // the country code, and the country code acts as a region hint. For example,
        // "+60123456789" is shown in grouped international form such as "+60 12-345 6789".
        String displayPhoneNumber = "+" + application.getUsername();
        try {
            PhoneNumber phoneNoProto = phoneUtil.parse(displayPhoneNumber, application.getCountryCode().toUpperCase());
            displayPhoneNumber = phoneUtil.format(phoneNoProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            // If parsing fails, the unformatted "+username" text is shown.
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        userPhoneNumber.setText(displayPhoneNumber);

        dealRow = view.findViewById(R.id.deal_row);
        // The deal row is never used by this tab and stays hidden.
        dealRow.setVisibility(View.GONE);
        campaignDetails = view.findViewById(R.id.cvDescription);
        description = view.findViewById(R.id.description);
        subjectName = view.findViewById(R.id.tvEventName);
        crypto_value = view.findViewById(R.id.crypto_value);
        usd_value = view.findViewById(R.id.usd_value);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when the user comes back, for example after the edit activity closes, so saved
        // changes appear.
        if (!isFirstTime) getWalletData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Needs the host's view pager, so parentContext must be a ScanCodeScannerActivity.
            WalletUtils.promptWalletBlocking(parentContext, ((ScanCodeScannerActivity) parentContext).scan_code_scanner_view_pager,  true, false, false, true);
            getWalletData();
            // Draws at once from the locally stored wallet; network callbacks started by
            // getWalletData may redraw it later.
            getQrCode();
            isFirstTime = false;
        }
    }

    private void getWalletData() {
        // Replaces walletData on every load, dropping in-memory changes in favour of what
        // WalletUtils returns now.
        walletData = WalletUtils.getWalletData("", "","");
        ImageView coinImage = view.findViewById(R.id.coinImage);
        coinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(walletData.getShortName()));
        ivSharePosCoinImg.setImageBitmap(WalletUtils.getWalletImageDrawable(walletData.getShortName()));

        ConstraintLayout created_date_row = view.findViewById(R.id.created_date_row);
        // The created-date row appears only when a date is stored. MarketplaceUtil turns the
        // stored value into local display text.
        if (!TextUtils.isEmpty(walletData.getCreatedDate())) {
            created_date_row.setVisibility(View.VISIBLE);
            TextView created_date = view.findViewById(R.id.created_date);
            String createdDate = MarketplaceUtil.getLocalExpiredDate(walletData.getCreatedDate());
            created_date.setText(createdDate);
        } else {
            created_date_row.setVisibility(View.GONE);
        }

        // With an address, server details are fetched at once. Without one, getExternalAddress
        // first obtains an address and then chains to the same details call.
        if (!TextUtils.isEmpty(walletData.getExternalAddress())) {
            Log.d(tag, "get qr code");
            callTheNuxAPIGetExternalAddrDetail(context, General.getEncodeStreamJID(parentContext, application.getUsername()), walletData.getExternalAddress(), "");
        } else {
            Log.d(tag, "get external address");
            getExternalAddress();
        }
    }

    /**
     * Sends a GET to the address-details endpoint. The query string joins the encoded stream JID,
     * the address and the business id (always empty from this class). The result decides between
     * merging server data and registering a blank record.
     */
    private void callTheNuxAPIGetExternalAddrDetail(Context context,
                                                    String user_streamJID,
                                                    String address,
                                                    String business_id) {
        // Uses the application taken from the passed context, which shadows the field of the same
        // name.
        XunApplication application = (XunApplication) context.getApplicationContext();

        String urlStr = "/xun/app/crypto/address/external/details" + "?stream_jid=" + user_streamJID + "&address=" + address + "&business_id=" + business_id;


        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService curlServiceTask = new CurlWebService(application.getApplicationContext());
        curlServiceTask.setUrl(urlStr);
        curlServiceTask.setRequestMethod(requestMethod);
        curlServiceTask.setJSONInput("");
        curlServiceTask.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Map<String, Object> returnMap = curlResponse.getData();
                Map<String, Object> data = (Map<String, Object>)returnMap.get("data");
                // A non-empty map means the server already holds a record for this address. An
                // empty map leads to createQR.
                if (data.size() > 0) {
                    // Each key is copied only when present, so a missing key keeps the local
                    // value.
                    if (data.containsKey("subject")) {
                        walletData.setSubject(data.get("subject").toString());
                    }
                    if (data.containsKey("description")) {
                        walletData.setDescription(data.get("description").toString());
                    }
                    if (data.containsKey("amount")) {
                        walletData.setAmount(data.get("amount").toString());
                    }
                    if (data.containsKey("created_at")) {
                        walletData.setCreatedDate(data.get("created_at").toString());
                    }
                    WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                    // Saves the QR fields to the local wallet row matched by id alone.
                    walletDBHelper.updateWalletQrRelatedColumns(walletData, "id = ?", new String[] { walletData.getId() });

                    SharedPreferences settings = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Gson gson = new Gson();
                    // The same wallet JSON is stored under "myWalletData", so screens reading
                    // preferences see the updated subject and amount.
                    String json = gson.toJson(walletData);
                    editor.putString("myWalletData", json);
                    editor.apply();
                    editor.commit();
                    // Redraws with the merged fields.
                    getQrCode();

                } else {
                    createQR();
                }
            }
        });

        curlServiceTask.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                String message = curlResponse.getMessage();
                message = curlResponse.getMessage();
            }
        });
        curlServiceTask.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
            }
        });

        curlServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers a blank QR record for the current address: empty subject and description, amount
     * "0", type "normal". On success the local amount is set to "", not "0", so getQrCode takes
     * the plain-address form without an amount query.
     */
    private void createQR() {
        JsonObject dataObject = new JsonObject();

        dataObject.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        dataObject.addProperty("address", walletData.getExternalAddress());
        dataObject.addProperty("description", "");
        dataObject.addProperty("subject", "");
        dataObject.addProperty("amount", "0");
        dataObject.addProperty("wallet_type", walletData.getType());
        dataObject.addProperty("type", "normal");

        Gson gson = new Gson();
        CurlWebService curlServiceTask = new CurlWebService(application.getApplicationContext());
        curlServiceTask.setUrl("/xun/app/crypto/address/external/update");
        curlServiceTask.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlServiceTask.setJSONInput(gson.toJson(dataObject));
        curlServiceTask.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Map<String, Object> returnMap = curlResponse.getData();
                Map<String, Object> responseData = (Map<String, Object>) returnMap.get("data");
                walletData.setDescription("");
                walletData.setSubject("");
                walletData.setAmount("");
                // The server's created_at becomes the local created date. The date row is
                // refreshed only on the next getWalletData.
                walletData.setCreatedDate(responseData.get("created_at").toString());
                WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                // Unlike the details path, this update matches both the wallet id and the account
                // id.
                walletDBHelper.updateWalletQrRelatedColumns(walletData, "id = ? AND accountID = ?",
                        new String[]{walletData.getId(), application.getAccountID()});

                SharedPreferences settings = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                Gson gson = new Gson();
                String json = gson.toJson(walletData);
                editor.putString("myWalletData", json);
                editor.apply();
                editor.commit();
                // Closes the loading dialog opened by getExternalAddress when that path led here.
                loadingDialog.dismiss();
                getQrCode();
            }
        });

        curlServiceTask.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                // Network and server failures both show the response message in a modal dialog.
                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        curlServiceTask.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });
        curlServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Draws the poster view to a bitmap and writes it as a full-quality PNG to
     * images/mycoinqrcode.png in the cache directory. The fixed name means each share overwrites
     * the last file. An IOException is only printed, so sharing then sends whatever file already
     * exists.
     */
    private void layoutToBitmap(){
        Bitmap bitmap = Common.getBitmapFromView(sharePosterView);

        try {
            File cachePath = new File(context.getCacheDir(), "images");
            // mkdirs does nothing when the folder already exists.
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/mycoinqrcode.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a fresh poster image, then shares it through a chooser using a content URI.
     */
    private void shareQRCode(){
        // share
        layoutToBitmap();

        File newFile = new File(context.getCacheDir(), "images");
        File imagePath = new File(newFile, "mycoinqrcode.png");
        // The authority and the cache/images path must match a FileProvider declared for the app;
        // otherwise getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(context, "com.xun.provider", imagePath);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Gives the receiving app temporary read access to the content URI without exposing
            // the file path.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            // The MIME type comes from the provider, which for a .png file is image/png.
            shareIntent.setDataAndType(contentUri, parentContext.getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            startActivity(Intent.createChooser(shareIntent,"Choose an app"));
        }
    }

    /**
     * Encodes the text as a 500 by 500 QR matrix and paints set modules with the black colour
     * resource and the rest with the white one. ZXing rejects empty contents with
     * IllegalArgumentException; this returns null, so an empty qrstring gives an empty image.
     */
    private Bitmap TextToImageEncode(String Value) throws WriterException {
        int qrcodeSize = 500;
        BitMatrix bitMatrix;
        int foregroundColor = getResources().getColor(R.color.black);
        int backgroundColor  = getResources().getColor(R.color.white);
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    qrcodeSize, qrcodeSize, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        // Pixels are stored row by row: point (x, y) lives at y * width + x. For example, with
        // width 500, point (3, 2) is at index 1003.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x] = bitMatrix.get(x, y) ?
                        foregroundColor : backgroundColor;

            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, 500, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes. Each byte is masked to
     * 0–255 and printed as two digits, so byte -1 becomes "ff" and the 16-byte digest becomes 32
     * characters. Returns "" if MD5 is unavailable.
     */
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
                hexString
                        .append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds qrstring in one of two forms and then draws it. If a subject or description exists,
     * it builds a link whose qr parameter is the NO_WRAP Base64 of
     * "wallettype=…&address=…&amount=…&subject=…&description=…", with the values inserted as they
     * are. Otherwise it builds a URI from the lowercased wallet type: type "ETH", address "0xabc"
     * and amount "1.5" give "eth:0xabc?amount=1.5".
     */
    private void getQrCode() {

        try {
            // Reset first so a failed build never leaves the previous code in place.
            qrstring = "";
            if (walletData != null && (!TextUtils.isEmpty(walletData.getSubject()) || !TextUtils
                    .isEmpty(walletData.getDescription()))) {
                qrstring = "https://".concat("qr.example")
                        .concat("/qr")
                        .concat("?qr=")
                        .concat(Base64.encodeToString(("wallettype=".concat(walletData.getType()).concat("&")
                                .concat("address=").concat(walletData.getExternalAddress()).concat("&")
                                .concat("amount=").concat(walletData.getAmount()).concat("&")
                                .concat("subject=").concat(walletData.getSubject()).concat("&")
                                .concat("description=").concat(walletData.getDescription())).getBytes(),
                                Base64.NO_WRAP));

                // The campaign card appears only in the subject/description form, and tapping it
                // opens the editor.
                campaignDetails.setVisibility(View.VISIBLE);

                description.setText(walletData.getDescription());
                subjectName.setText(walletData.getSubject());
                // In this form the address row shows the full link, and the link is also what gets
                // copied.
                wallet_address.setText(qrstring);
                clipboardString = qrstring;
                campaignDetails.setOnClickListener(view1 -> {
                    goToEditQR();
                });

            } else {
                wallet_address.setText(walletData.getExternalAddress());
                clipboardString = walletData.getExternalAddress();
                // An empty amount leaves out the "?amount=" part.
                if (walletData != null && walletData.getAmount().length() > 0) {
                    qrstring = walletData.getType().toLowerCase()
                            .concat(":")
                            .concat(walletData.getExternalAddress())
                            .concat("?")
                            .concat("amount=")
                            .concat(walletData.getAmount());
                } else {
                    qrstring = walletData.getType().toLowerCase()
                            .concat(":")
                            .concat(walletData.getExternalAddress());
                }

                campaignDetails.setVisibility(View.GONE);
            }

            // Any non-empty amount hides the coin name and icon on the card and shows the
            // quantity, price and coin on the poster.
            if (walletData != null && walletData.getAmount().length() > 0) {
                tvCryptoName.setVisibility(View.INVISIBLE);
                ivCoinImage.setVisibility(View.INVISIBLE);
                // poster
                tvSharePosQty.setVisibility(View.VISIBLE);
                tvSharePosPrice.setVisibility(View.VISIBLE);
                ivSharePosCoinImg.setVisibility(View.VISIBLE);
                // Only a numeric amount above zero gets a USD line. "0" or non-numeric text shows
                // just the short coin name.
                if (NumberUtils.isCreatable(walletData.getAmount()) && Double.parseDouble(walletData.getAmount()) > 0) {
                    crypto_value.setVisibility(View.VISIBLE);
                    usd_value.setVisibility(View.VISIBLE);
                    // Takes the text after the first colon of the stored price and strips "}" and
                    // quotes. For example, {"usd":"2.50"} gives 2.50. It then multiplies by the
                    // amount and truncates to two decimals: 2.50 × 1.333 = 3.3325, shown as "3.33
                    // USD".
                    BigDecimal result = BigDecimal.valueOf(Double.parseDouble(walletData.getPhysicalValueCurrency().split(":")[1].replace("}", "").replace("\"", ""))).multiply(BigDecimal.valueOf(Double.parseDouble(walletData.getAmount()))).setScale(2, RoundingMode.DOWN);
                    usd_value.setText(result.toPlainString().concat(" USD"));
                    tvSharePosPrice.setText(result.toPlainString().concat(" USD"));
                    tvSharePosQty.setText(walletData.getAmount().concat(" ").concat(walletData.getShortName()));
                    crypto_value.setText(walletData.getAmount().concat(" ").concat(walletData.getShortName()));
                } else {
                    crypto_value.setVisibility(View.VISIBLE);
                    crypto_value.setText(walletData.getShortName());
                    usd_value.setVisibility(View.GONE);
                }

            } else {
                // poster
                ivSharePosCoinImg.setVisibility(View.INVISIBLE);
                tvSharePosPrice.setVisibility(View.INVISIBLE);
                tvSharePosQty.setVisibility(View.INVISIBLE);
                tvCryptoName.setVisibility(View.VISIBLE);
                ivCoinImage.setVisibility(View.VISIBLE);
                ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(walletData.getShortName()));
                tvCryptoName.setText(walletData.getName());
                crypto_value.setVisibility(View.VISIBLE);
                usd_value.setVisibility(View.GONE);
                crypto_value.setText(walletData.getShortName());
            }

            // The same bitmap goes to the card and to the poster, so a shared image always matches
            // the code on screen.
            Bitmap bitmap = TextToImageEncode(qrstring);

            ImageView qrCodeImageview = view.findViewById(R.id.qr_image);
            qrCodeImageview.setImageBitmap(bitmap);
            ivSharePosQrCode.setImageBitmap(bitmap);

        } catch (WriterException e) {
            // On a WriterException the images keep the previous code.
            e.printStackTrace();
        }
    }

    /**
     * Copies clipboardString and confirms with a long toast.
     */
    private void copyAddress() {
        Log.d(tag, "clipboard string = " + clipboardString);
        Log.d(tag, "qr string = " + qrstring);
        ClipboardManager clipboardManager = (ClipboardManager) parentContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("copiedAddress", clipboardString);
        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(parentContext,
                R.string.qr_wallet_addr_toast_address_copied,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Copies qrstring, which is either the Base64 link or the coin URI, depending on getQrCode's
     * branch.
     */
    private void copyLink() {
        ClipboardManager clipboardManager = (ClipboardManager)parentContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("copied link", qrstring);
        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(parentContext,
                R.string.qr_wallet_addr_toast_link_copied,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The create and edit screens differ only in the actionType extra, "create" or "edit".
     */
    public void goToCreateQr() {
        Intent intent = new Intent(parentContext, ScanCodeReceiveQRCreate.class);
        intent.putExtra("actionType", "create");
        startActivity(intent);
    }
    public void goToEditQR() {
        Intent intent = new Intent(parentContext, ScanCodeReceiveQRCreate.class);
        intent.putExtra("actionType", "edit");
        startActivity(intent);
    }
    /**
     * History is looked up by wallet type, with the external address passed as transactionRef.
     */
    private void goToHistory() {
        Intent intent = new Intent(parentContext, ScanCodeReceiveQRHistory.class);
        intent.putExtra("walletType", walletData.getType());
        intent.putExtra("transactionRef", walletData.getExternalAddress());
        startActivity(intent);
    }
    /**
     * Opens the address list with the current address, so that screen knows which address is in
     * use.
     */
    public void goToAddressListing() {
        Intent intent = new Intent(parentContext, ScanCodeReceiveQRList.class);
        intent.putExtra("current_address", walletData.getExternalAddress());
        startActivity(intent);
    }

    /**
     * Shows the loading dialog and posts a getWalletAddress command with the wallet type and the
     * user's private crypto address. On success it saves the returned address to walletData and
     * the database, then on the UI thread shows it and chains into the details call.
     */
    private void getExternalAddress() {
        loadingDialog.show();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("command", "getWalletAddress");
        jsonObject.addProperty("partnerSite", "xun");
        JsonObject paramsObject = new JsonObject();
        paramsObject.addProperty("walletType", walletData.getType());
        paramsObject.addProperty("address", application.getCryptoPrivateAddress());
        jsonObject.add("params", paramsObject);
        Gson gson = new Gson();
        CryptoCurlWebService curlServiceTask = new CryptoCurlWebService();
        curlServiceTask.setUrl("https://wallet.example/forwarder.php");
        curlServiceTask.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        curlServiceTask.setJSONInput(gson.toJson(jsonObject));

        curlServiceTask.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Map<String, Object> result = curlResponse.getData();
                try {
                    Gson gson = new Gson();
                    // Re-serialises the data map to JSON so org.json can read fields from it.
                    String data = gson.toJson(result.get("data"));
                    JSONObject jsonData = new JSONObject(data);
                    // getString throws when "address" is missing, which leads to the catch block
                    // and the "Unable to get new address." dialog. Stray quotes are stripped from
                    // the value.
                    final String address = jsonData.getString("address").replace("\"", "");
                    walletData.setExternalAddress(address);
                    WalletDBHelper walletDBHelper = new WalletDBHelper(application.getApplicationContext());
                    walletDBHelper.updateWalletQrRelatedColumns(walletData, "id = ? and accountID = ?", new String[] { walletData.getId(), application.getAccountID() });
                    ((Activity) parentContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wallet_address.setText(address);
                            callTheNuxAPIGetExternalAddrDetail(context, General.getEncodeStreamJID(parentContext, application.getUsername()), walletData.getExternalAddress(), "");
                            // The dialog is closed here while the details request may still be
                            // running; createQR dismisses it again if that path runs.
                            loadingDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    displayCustomMessageDialog("Unable to get new address.");
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }
        });

        curlServiceTask.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                displayCustomMessageDialog("Get new Address Error.");
                loadingDialog.dismiss();
            }
        });
        curlServiceTask.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                displayCustomMessageDialog("Connection Error, please try again.");
                loadingDialog.dismiss();
            }
        });
        curlServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the message as the dialog title. The dialog cannot be cancelled by tapping outside and
     * closes only through its OK button.
     */
    private void displayCustomMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
        builder.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * The popup is anchored to the share button, and item clicks go to onMenuItemClick on this
     * fragment.
     */
    private void more_options() {
        PopupMenu popupMenu = new PopupMenu(parentContext, more_options);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.menu_custom_qr_more_options);
        popupMenu.show();
    }
    private interface UtilClassAPICallBack {
        void callback(CurlResponse curlResponse);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Handles edit, history and share. Any other item returns false, so the click is left for
        // other handlers.
        switch (menuItem.getItemId()) {
            case R.id.menuEditQr:
                goToEditQR();
                return true;
            case R.id.menuHistoryQr:
                goToHistory();
                return true;
            case R.id.menuShareQr:
                shareQRCode();
                return true;
        }
        return false;
    }
}
