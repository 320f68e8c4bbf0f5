/*
 * Lets the user add a payment method, either by picking a country and then one of its banks (when
 * the launching intent carries a country-to-bank map) or for one payment method fixed by the
 * intent. onCreate sets up views, default field values, intent data, a local broadcast receiver
 * and click listeners, in that order, and then lays out the screen. Country, bank and QR code
 * choices come back through onActivityResult from FilterSearchPaymentMethodActivity and
 * QrCodeScanner. They are stored in shared fields that the Add button reads to build a JSON
 * request for MarketplaceUtil. The screen closes when an "EndAddPaymentMethod" local broadcast
 * arrives.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.PaymentMethod;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewPaymentMethodActivity extends AppCompatActivity {
    private XunApplication application;
    private ListView listView;
    private AlertDialog dialog;

    private RelativeLayout rlSelectBank;
    private Button btnAdd;

    private Toolbar tbAddPaymentMethod;
    private RelativeLayout llPaymentMethodQrCode;
    private RelativeLayout rlSelectCountry;
    private LinearLayout llSelectCountryRow;
    private TextView tvSelectedCountryName;
    private ImageView ivBankIcon;
    private TextView tvSelectedBankName;
    private EmojiEditText eetUserName;
    private TextView tvLabelAccNo;
    private TextView etAccNo;
    private ImageView ivQrCode;
    private TextView tvManageQrCode;
    private LinearLayout llSelectBankRow;
    private ImageView ivExpandArrow;
    private String labelSelectBank;
    private List<PaymentMethod> paymentMethodList;
    /**
     * Banks of the chosen country, taken from hmPairCountryAndBank when a country is picked. It is
     * passed to the bank picker and searched by name when a bank comes back.
     */
    List<PaymentMethod> filteredCountryPM;
    /**
     * Names of the banks in filteredCountryPM, in the same order. It is cleared and refilled on
     * each country choice, and stays empty until then.
     */
    private List<String> bankNameList;
    private List<String> countryNameList;
    /**
     * Replaced by a fresh PaymentMethod whenever a new country or bank is returned, so data from
     * an earlier bank does not carry over to the next selection.
     */
    private PaymentMethod selectedPaymentMethod;
    /**
     * Sent as payment_method_id. In fixed mode it is set in displayUi; in country mode it is set
     * after a bank is picked.
     */
    private String pmId;
    private String pmName;
    private String pmType;
    private String userName;
    private String accNo;
    /**
     * An empty string means no QR code. It decides whether the QR dialog offers a delete entry and
     * is sent as qr_code.
     */
    private String qrCodeString;
    private String selectedCountryName;
    private String selectedBankName;
    /**
     * True only when the intent carried hmPairCountryAndBank; displayUi uses it to choose between
     * the country-then-bank layout and the fixed-bank layout.
     */
    private boolean showCountryRow;
    /**
     * Maps a country name to that country's payment methods; it is set only by the first branch of
     * readIntent.
     */
    private HashMap<String, ArrayList<PaymentMethod>> hmPairCountryAndBank;
    /**
     * Set while searching filteredCountryPM for a returned bank name; true means a matching
     * PaymentMethod was found, so its icon can be loaded.
     */
    private boolean bankSelectedReturnedExist;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private SharedPreferences sharedPreferences;

    private static final int QRCODE_SCANNER = 2;
    /**
     * Serves both as the permission request code and as the activity request code for the gallery
     * screen.
     */
    private static final int GALLERY_EXTERNAL_STORAGE_PERMISSION = 1;
    private static final int SELECT_COUNTRY = 3;
    private static final int SELECT_BANK = 4;

    /**
     * Text shown on tvManageQrCode: EDIT once a QR code is present, UPLOAD after it is deleted.
     */
    private final String EDITQRCODE = "EDIT";
    private final String UPLOADQRCODE = "UPLOAD";

    private String tag = getClass().getSimpleName();

    /**
     * These icon-lookup fields are shared by displayBankIconFromFile and BankNameAdapter.getView.
     * They are overwritten on every call, so they only hold the values of the last icon looked up.
     */
    private File imageFilePath;
    private String fileName;
    private String iconFileName;
    private String iconFileType;
    private static String directoryName = "payment_method_icon";
    private ContextWrapper cw;
    private File directory;

    private Dialog loadingDialog;

    /**
     * The order matters. Views must exist before displayUi uses them. Defaults are set before
     * readIntent so the intent can overwrite them. localBroadcastManager must be created before
     * setupBroadcastReceiver registers with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_payment_method);
        initUiVariables();
        initLocalVariables();
        readIntent();
        setupBroadcastReceiver();
        initViewListener();
        displayUi();
        hideSoftKeyboard();
    }


    /**
     * setSupportActionBar has to run before getSupportActionBar so that the returned action bar is
     * the one backed by this toolbar.
     */
    private void initUiVariables(){
        tbAddPaymentMethod = findViewById(R.id.tbAddPaymentMethod);
        tbAddPaymentMethod.setTitle(R.string.add_new_payment_method_action_bar_title);
        setSupportActionBar(tbAddPaymentMethod);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llPaymentMethodQrCode = findViewById(R.id.llPaymentMethodQrCode);
        rlSelectBank = findViewById(R.id.rlSelectBank);
        rlSelectCountry = findViewById(R.id.rlSelectCountry);
        llSelectCountryRow = findViewById(R.id.llSelectCountryRow);
        tvSelectedCountryName = findViewById(R.id.tvSelectedCountryName);
        ivBankIcon = findViewById(R.id.ivBankIcon);
        tvSelectedBankName = findViewById(R.id.tvSelectedBankName);
        eetUserName = findViewById(R.id.eetUserName);
        tvLabelAccNo = findViewById(R.id.tvLabelAccNo);
        etAccNo= findViewById(R.id.etAccNo);
        ivQrCode = findViewById(R.id.ivQrCode);
        tvManageQrCode = findViewById(R.id.tvManageQrCode);
        btnAdd = findViewById(R.id.btnAdd);

        llSelectBankRow = findViewById(R.id.llSelectBankRow);
        ivExpandArrow = findViewById(R.id.ivExpandArrow);
    }

    /**
     * Gives every list and string a non-null starting value, so later code can call isEmpty, clear
     * or iterate without null checks on these fields.
     */
    private void initLocalVariables() {
        application = (XunApplication)getApplication();

        // This preferences file holds the "username" value used to build stream_jid when the
        // method is submitted.
        sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);

        paymentMethodList = new ArrayList<>();
        filteredCountryPM = new ArrayList<>();
        bankNameList = new ArrayList<>();
        countryNameList = new ArrayList<>();
        selectedPaymentMethod = new PaymentMethod();

        labelSelectBank = "";
        pmId = "";
        pmName = "";
        pmType = "";
        userName = "";
        accNo = "";
        qrCodeString = "";
        showCountryRow = false;
        bankSelectedReturnedExist = false;
    }

    /**
     * The intent is read in one of two modes; if both extras are present, the country map wins. If
     * neither is present, showCountryRow stays false, selectedPaymentMethod stays the empty
     * default and selectedBankName stays null.
     */
    private void readIntent() {
        Intent intent = getIntent();
        Log.i(tag, "check intent value = " + intent);

        if (intent != null) {
            if (intent.hasExtra("hmPairCountryAndBank")) {
                hmPairCountryAndBank = (HashMap<String, ArrayList<PaymentMethod>>) intent.getSerializableExtra("hmPairCountryAndBank");
                paymentMethodList = (List<PaymentMethod>) intent.getSerializableExtra("allPaymentMethodList");

                // Country names come from the map's key set, so their order follows HashMap
                // iteration order rather than any sorting.
                countryNameList = new ArrayList<>(hmPairCountryAndBank.keySet());

                showCountryRow = true;
            }
            else if (intent.hasExtra("objPaymentMethod")) {
                selectedPaymentMethod = (PaymentMethod) intent.getSerializableExtra("objPaymentMethod");

                // In fixed mode there is no country picker, so the request is sent with an empty
                // country.
                selectedCountryName = "";
                selectedBankName = selectedPaymentMethod.getName();

                showCountryRow = false;
            }
        }
    }

    private List<PaymentMethod> populateLocalUserPaymentMethodList() {
        List<PaymentMethod> allPaymentMethodList = new ArrayList<>();
        PaymentMethod paymentMethod1 = new PaymentMethod();

        paymentMethod1.setId("Advertisement1");
        paymentMethod1.setName("Maybenk");
        allPaymentMethodList.add(paymentMethod1);

        PaymentMethod paymentMethod2 = new PaymentMethod();

        paymentMethod2.setId("PaymentMethod2");
        paymentMethod2.setName("pelabik bienk");
        allPaymentMethodList.add(paymentMethod2);

        PaymentMethod paymentMethod3 = new PaymentMethod();

        paymentMethod3.setId("PaymentMethod3");
        paymentMethod3.setName("aaa");
        allPaymentMethodList.add(paymentMethod3);

        PaymentMethod paymentMethod4 = new PaymentMethod();

        paymentMethod4.setId("PaymentMethod4");
        paymentMethod4.setName("mouth bank");
        allPaymentMethodList.add(paymentMethod4);

        return allPaymentMethodList;
    }

    private void initViewListener() {
        llPaymentMethodQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddNewPaymentMethodActivity.this);
                // With a QR code the menu is [delete, take photo]; without one it is only [take
                // photo].
                String dialogMenu[] = !qrCodeString.isEmpty() ?
                           new String[]{getString(R.string.add_new_pm_dialog_menu_delete_photo), getString(R.string.add_new_pm_dialog_menu_take_photo)}
                           : new String[]{getString(R.string.add_new_pm_dialog_menu_take_photo)};

                builder.setItems(dialogMenu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selection) {
                        // without a QR code the delete entry is not shown, so shift the index
                        switch (qrCodeString.isEmpty() ? selection+1 : selection) {
                            // Example: with no QR code, tapping the single entry gives selection
                            // 0, which is shifted to 1 and reaches goToTakePhoto. With a QR code,
                            // index 0 deletes and index 1 takes a photo.
                            case 0:
                                goToDeletePhoto();
                                break;

                            case 1:
                                goToTakePhoto();
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        // Opens the shared filter screen over the country names. The chosen name comes back in
        // "selectedFilteredString" under SELECT_COUNTRY.
        rlSelectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent filterPaymentMethodIntent = new Intent(AddNewPaymentMethodActivity.this, FilterSearchPaymentMethodActivity.class);

                filterPaymentMethodIntent.putExtra("originalFilterList", (Serializable) countryNameList);
                filterPaymentMethodIntent.putExtra("paymentMethodList", (Serializable) paymentMethodList);

                filterPaymentMethodIntent.putExtra("objectNameToSearch", "Country");
                filterPaymentMethodIntent.putExtra("isShowIcon", false);

                startActivityForResult(filterPaymentMethodIntent, SELECT_COUNTRY);

            }
        });

        // Opens the same filter screen over the current country's bank names, with icons shown. In
        // fixed mode displayUi disables this row, so the picker is only reachable in country mode.
        rlSelectBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent filterPaymentMethodIntent = new Intent(AddNewPaymentMethodActivity.this, FilterSearchPaymentMethodActivity.class);

                filterPaymentMethodIntent.putExtra("originalFilterList", (Serializable) bankNameList);
                filterPaymentMethodIntent.putExtra("filteredCountryPM", (Serializable) filteredCountryPM);
                filterPaymentMethodIntent.putExtra("paymentMethodList", (Serializable) paymentMethodList);

                filterPaymentMethodIntent.putExtra("objectNameToSearch", "Bank");
                filterPaymentMethodIntent.putExtra("isShowIcon", true);

                startActivityForResult(filterPaymentMethodIntent, SELECT_BANK);
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A request is sent only when the name and account fields are non-empty and the
                // bank name is set and not "". Otherwise the tap does nothing.
                if ( !eetUserName.getText().toString().isEmpty() && etAccNo.getText().length() > 0 && selectedBankName != null && !"".equals(selectedBankName)) {
                    JSONObject payment_method = new JSONObject();
                    try {
                        // The stream JID is the stored username, "@", and the build-time host. If
                        // no username is stored, it becomes "@" followed by the host.
                        payment_method.put("stream_jid", sharedPreferences.getString("username", "") + "@" + BuildConfig.host);
                        payment_method.put("payment_method_id", pmId);
                        payment_method.put("name", eetUserName.getText().toString());
                        payment_method.put("account_no", etAccNo.getText().toString());
                        payment_method.put("qr_code", qrCodeString);
                        payment_method.put("country", selectedCountryName);
                        payment_method.put("bank", selectedBankName);

                        // The loading dialog is handed over here and is dismissed by the broadcast
                        // receiver when "EndAddPaymentMethod" arrives.
                        MarketplaceUtil.callXunAPIAddPaymentMethod(AddNewPaymentMethodActivity.this, payment_method, loadingDialog);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * Both the window mode and the explicit hide calls are used, so the keyboard stays closed when
     * the screen first opens even though it has text fields.
     */
    private void hideSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(eetUserName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etAccNo.getWindowToken(), 0);
    }

    /**
     * Builds the icon file name from the method name, lowercased with spaces turned into
     * underscores, plus a type suffix derived from the image value. For example "Some Bank"
     * becomes "some_bank" followed by that suffix. It then asks General.getImageFromFile for that
     * file in the private payment_method_icon directory, passing the image value as well. If no
     * bitmap comes back, the default bank icon is shown instead.
     */
    private void displayBankIconFromFile() {
        iconFileName = selectedPaymentMethod.getName().toLowerCase().replace(" ", "_");
        iconFileType = General.getIconFileType(selectedPaymentMethod.getImage());
        // The default icon is set as the background, so it shows behind the loaded bitmap.
        ivBankIcon.setBackgroundResource(R.drawable.default_bank);

        fileName = iconFileName + iconFileType;

        cw = new ContextWrapper(AddNewPaymentMethodActivity.this);
        directory = cw.getDir(directoryName , Context.MODE_PRIVATE);
        imageFilePath = new File(directory,fileName);

        Bitmap retrieveImageBitmap = General.getImageFromFile(
                AddNewPaymentMethodActivity.this, imageFilePath, selectedPaymentMethod.getImage(),
                directoryName, fileName, false
        );

        if (retrieveImageBitmap != null) {
            ivBankIcon.setImageBitmap(retrieveImageBitmap);
        }
        else {
            ivBankIcon.setImageResource(R.drawable.default_bank);
        }
        ivBankIcon.setVisibility(View.VISIBLE);
    }

    private void setupBroadcastReceiver() {
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach it. It is unregistered in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {
                    case "EndAddPaymentMethod":
                        // Ends the add flow once the submit request reports back, and dismisses
                        // the loading dialog that was passed to callXunAPIAddPaymentMethod.
                        finish();
                        MarketplaceUtil.dismissLoadingDialogMP(AddNewPaymentMethodActivity.this, loadingDialog);
                        break;
                }

            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction("EndAddPaymentMethod");

        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Country mode shows the country row, hides the bank row until a country is picked, and
     * enables the bank picker. Fixed mode shows the given bank read-only and adapts the account
     * field to the payment type.
     */
    private void displayUi() {
        if (showCountryRow) {
            llSelectCountryRow.setVisibility(View.VISIBLE);
            llSelectBankRow.setVisibility(View.GONE);
            rlSelectBank.setEnabled(true);
            ivExpandArrow.setVisibility(View.VISIBLE);
        }
        else {
            llSelectCountryRow.setVisibility(View.GONE);
            llSelectBankRow.setVisibility(View.VISIBLE);
            rlSelectBank.setEnabled(false);
            ivExpandArrow.setVisibility(View.GONE);

            tvSelectedBankName.setText(selectedPaymentMethod.getName());
            // Alipay IDs, Wechat Pay IDs and the fallback account number use numeric input. Paypal
            // uses email-address text input.
            if (selectedPaymentMethod.getPaymentType().equals("Alipay")) {
                tvLabelAccNo.setText(getString(R.string.add_new_pm_label_alipay_id));
                etAccNo.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else if (selectedPaymentMethod.getPaymentType().equals("Wechat Pay")) {
                tvLabelAccNo.setText(getString(R.string.add_new_pm_label_wechat_id));
                etAccNo.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else if (selectedPaymentMethod.getPaymentType().equals("Paypal")) {
                tvLabelAccNo.setText(getString(R.string.add_new_pm_label_email));
                etAccNo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            else {
                tvLabelAccNo.setText(R.string.add_new_pm_label_account_number);
                etAccNo.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            pmId = selectedPaymentMethod.getId();

            displayBankIconFromFile();
        }
    }

    /**
     * Restores the QR placeholder at 35 max width and height and shows the UPLOAD label. Because
     * qrCodeString becomes empty, the next dialog offers only take photo.
     */
    private void goToDeletePhoto() {
        qrCodeString = "";
        ivQrCode.setMaxWidth(35);
        ivQrCode.setMaxHeight(35);
        ivQrCode.setImageResource(R.drawable.qrcode);
        tvManageQrCode.setText(UPLOADQRCODE);
    }

    /**
     * Starts the scanner without keeping it in the back stack, and its result returns under
     * QRCODE_SCANNER. If starting it throws, a market intent for the scanner package is opened
     * instead.
     */
    private void goToTakePhoto() {
        try {
            Intent intent = new Intent(AddNewPaymentMethodActivity.this, QrCodeScanner.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("scanFrom", "paymentMethodScan");
            startActivityForResult(intent, QRCODE_SCANNER);
        } catch (Exception e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        }
    }

    private void goToChoosePhoto() {
        Toast.makeText(this, "Choose Photo function is coming soon..", Toast.LENGTH_SHORT).show();
    }

    private void openGallery() {
        Intent i = new Intent(AddNewPaymentMethodActivity.this, GalleryAlbumActivity.class);
        startActivityForResult(i, GALLERY_EXTERNAL_STORAGE_PERMISSION);
    }

    /**
     * The gallery opens only when the first grant result is PERMISSION_GRANTED. An empty result
     * array, as when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == GALLERY_EXTERNAL_STORAGE_PERMISSION) {
            //If permission is granted, then open gallery
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
    }

    /**
     * Each case acts only on RESULT_OK, so a cancelled picker or scanner leaves the current
     * selections unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GALLERY_EXTERNAL_STORAGE_PERMISSION:
                if (resultCode == RESULT_OK) {
                    data.getStringExtra("QrCode");
                }
                break;

            case QRCODE_SCANNER:
                if (resultCode == RESULT_OK) {
                    // The scanned text is stored and rendered back into a QR bitmap at up to 100
                    // pixels. setImageResource(0) clears the placeholder first. If encoding throws
                    // WriterException, the string is already stored but the image and label stay
                    // as they were.
                    if(data.getStringExtra("QrCode")!= null) {
                        qrCodeString = data.getStringExtra("QrCode");

                        try
                        {
                            ivQrCode.setMaxWidth(100);
                            ivQrCode.setMaxHeight(100);
                            ivQrCode.setImageResource(0);
                            ivQrCode.setImageBitmap(General.TextToImageEncode(qrCodeString, this));
                            tvManageQrCode.setText(EDITQRCODE);
                        }
                        catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case SELECT_COUNTRY:
                if (resultCode == RESULT_OK) {
                    selectedCountryName = data.getStringExtra("selectedFilteredString");
                    tvSelectedCountryName.setText(selectedCountryName);

                    // Picking a country reveals the bank row with its prompt and hides the old
                    // icon. It also resets the bank, so a bank from the previous country cannot be
                    // submitted; the Add check on selectedBankName blocks the tap until a new bank
                    // is picked.
                    llSelectBankRow.setVisibility(View.VISIBLE);
                    tvSelectedBankName.setText(R.string.add_new_pm_label_select_bank);
                    ivBankIcon.setVisibility(View.GONE);

                    // reset all bank
                    selectedBankName = "";
                    selectedPaymentMethod = new PaymentMethod();
                    bankNameList.clear();

                    // The bank lists are refilled only when the returned name is one of the map's
                    // country keys. The loop stops at the first match.
                    for (String cName : countryNameList) {
                        if (cName.equals(selectedCountryName)) {
                            filteredCountryPM = hmPairCountryAndBank.get(selectedCountryName);

                            for (PaymentMethod pm : filteredCountryPM) {
                                bankNameList.add(pm.getName());
                            }

                            break;
                        }
                    }
                }
                break;

            case SELECT_BANK:
                if (resultCode == RESULT_OK) {
                    selectedBankName = data.getStringExtra("selectedFilteredString");
                    tvSelectedBankName.setText(selectedBankName);
                    selectedPaymentMethod = new PaymentMethod();

                    // Linear search by name, and the first match wins. Example: banks [A, B] with
                    // B returned: A sets the flag to false, B sets it to true and breaks. If there
                    // is no match, selectedPaymentMethod stays the fresh empty object.
                    for (PaymentMethod pm : filteredCountryPM) {
                        if (pm.getName().equals(selectedBankName)) {
                            selectedPaymentMethod = pm;
                            bankSelectedReturnedExist = true;

                            break;
                        }
                        else {
                            bankSelectedReturnedExist = false;
                        }
                    }

                    // Taken from the matched bank, or from the empty PaymentMethod when the
                    // returned name matched nothing.
                    pmId = selectedPaymentMethod.getId();

                    // Only a matched bank has image data for the file lookup; otherwise the
                    // default bank icon is shown directly.
                    if (bankSelectedReturnedExist) {
                        displayBankIconFromFile();
                    }
                    else {
                        ivBankIcon.setImageResource(R.drawable.default_bank);
                        ivBankIcon.setVisibility(View.VISIBLE);
                    }

                }
                break;

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupBroadcastReceiver, so the receiver does not outlive
        // the activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * List adapter over PaymentMethod objects that shows each one's icon and name. As an inner
     * class, it writes the activity's shared icon-lookup fields while building rows.
     */
    public class BankNameAdapter extends BaseAdapter {
        Context context;
        List<PaymentMethod> bankNameList;

        public BankNameAdapter(@NonNull Context context, List<PaymentMethod> bankNameList) {
            this.context = context;
            this.bankNameList = bankNameList;
            Log.i(tag, "bankNameList = " + bankNameList);
        }

        public BankNameAdapter() {
        }


        @Override
        public int getCount() {
            // Counts the list given to the two-argument constructor; the field shadows the
            // activity's bankNameList of strings.
            return bankNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return bankNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the item ID, since PaymentMethod IDs are strings.
            return position;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. The icon is found
            // with the same name-based file lookup as displayBankIconFromFile.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutBankNameRow = layoutInflater.inflate(R.layout.layout_popup_bank_name, parent, false);

            ImageView ivBankIcon = layoutBankNameRow.findViewById(R.id.ivBankIcon);
            TextView tvBankName = layoutBankNameRow.findViewById(R.id.tvBankName);

            PaymentMethod selectedPaymentMethod = bankNameList.get(position);
            iconFileName = selectedPaymentMethod.getName().toLowerCase().replace(" ", "_");
            iconFileType = General.getIconFileType(selectedPaymentMethod.getImage());
            ivBankIcon.setBackgroundResource(R.drawable.default_bank);

            fileName = iconFileName + iconFileType;

            cw = new ContextWrapper(context);
            directory = cw.getDir(directoryName, Context.MODE_PRIVATE);
            imageFilePath = new File(directory, fileName);

            Bitmap retrieveImageBitmap = General.getImageFromFile(
                    context, imageFilePath, selectedPaymentMethod.getImage(),
                    directoryName, fileName, false
            );

            // When no bitmap is found, the row keeps the default bank icon as its background.
            if (retrieveImageBitmap != null) {
                ivBankIcon.setImageBitmap(retrieveImageBitmap);
            }
            else {
                ivBankIcon.setBackgroundResource(R.drawable.default_bank);
            }
            tvBankName.setText(selectedPaymentMethod.getName());

            return layoutBankNameRow;
        }

    }
}
