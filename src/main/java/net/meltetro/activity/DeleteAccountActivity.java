/*
 * Lets the signed-in user delete their account after re-entering their own mobile number. In the
 * first panel the user picks a country and types a number, which is reformatted as they type. The
 * number is checked against the stored username, and if it matches, a confirm panel is shown. The
 * confirm button POSTs the number to the delete endpoint. A reply of "SUCCESS", or a local "delete
 * account" broadcast, wipes the local database, the in-memory credentials, the preferences and the
 * app's data directory, then restarts at SplashActivity in a new task. The country fields are
 * seeded at startup from the SIM or the locale through a bundled XML asset and can be replaced by
 * the country picker. The text watcher, the validation and the request all read those fields.
 */
package net.meltetro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CountryFlag;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeleteAccountActivity extends AppCompatActivity  {

    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Log tag taken from the runtime class name, so every log line here is tagged with the
     * activity's simple name.
     */
    private String tag = getClass().getSimpleName();
    private Dialog loadingDialog;
    private TextView loadingText;
    /**
     * Shared singletons are fetched once when the activity object is constructed, before onCreate
     * runs.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    public static final int COUNTRY_SELECTION_REQUEST_CODE = 1;

    public Toolbar toolbar;
    public LinearLayout keyInphoneNo;
    public LinearLayout changeNumberRow;
    public LinearLayout afterKeyIn;
    public LinearLayout countryColumn;
    public Button afterKeyInBtn;
    public Button beforeKeyInBtn;

    public EditText phoneNumber;
    public ImageView countryFlag;
    public TextView countryNameText;
    public TextView countryPhoneCodeText;
    /**
     * Fallback country values. getLineNumber overwrites countryCode during onCreate, but name,
     * image and phone code are replaced only when the XML asset has a matching entry, so they can
     * stay at these values while countryCode holds another country.
     */
    public String countryName = "United States";
    public String countryCode = "us";
    public String countryImage = "usa.png";
    public String countryPhoneCode = "1";
    /**
     * mobileNumber holds the formatted international form, starting with "+" and the dialing code;
     * rawPhoneNumber is the same text with that prefix removed, and it is what is shown in the
     * field.
     */
    public String mobileNumber = "";
    public String rawPhoneNumber = "";
    public boolean isProcessing = false;
    /**
     * Re-entrancy guard for the text watcher. Writing the formatted text back into the field fires
     * the watcher again, and this flag makes that nested call a no-op.
     */
    public boolean isPhoneNoFormatting = false;
    public boolean isNextPageClicked = false;
    /**
     * Keys for displayDialog's switch. They are compared with String.equals, so each must be
     * distinct and must be passed exactly, including the trailing space in ERROR.
     */
    public final static String NO_PHONE_NUMBER = "No Phone Number";
    public final static String NO_CONNECTION = "No Connection";
    public final static String SHORT_PHONE_NUMBER = "Short Phone Number";
    public final static String INVALID_PHONE_NUMBER = "Invalid Phone Number";
    public final static String ERROR_PHONE_NUMBER = "Error Phone Number";
    public final static String ERROR = "Error ";
    public ExceptionReporter reporter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the application's current one before any other setup runs.
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setContentView(R.layout.activity_delete_account);

        // One full-screen, translucent loading dialog is built up front and reused. It is not
        // cancelable, so the user cannot back out of it while a check or the delete request is
        // running.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.dialog_loading, null, false);

        // loadingText is kept so that displayLoadingDialog can change or hide the message without
        // inflating the layout again.
        loadingText = root.findViewById(R.id.loadingText);
        loadingDialog.setContentView(root);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.delete_acc_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);


        // Check if send crash report is on
        String username = application.getUsername();
        // Crash reports are tagged with the current username, and whether they are sent follows
        // the application's on/off setting.
        reporter = ExceptionReporter.register(this,
                username,
                application.isSendCrashReportOnOff());

        // Handles a "delete account" broadcast by running the same teardown as a successful web
        // service reply, then showing a toast; the receiver stays registered until onDestroy.
        broadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "delete account":
                        deleteAllData();
                        resetData();
                        goToLogin();
                        dismissLoadingDialog();
                        Toast.makeText(getBaseContext(), R.string.delete_acc_toast_account_deleted, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("delete account");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar arrow goes through onBackPressed, so leaving this way also sets
                // RESULT_OK.
                onBackPressed();
            }
        });

        // Runs before the country views are filled further down, so those views show the detected
        // country instead of the field defaults.
        getLineNumber();


        changeNumberRow = findViewById(R.id.changeNumberRow);
        keyInphoneNo = findViewById(R.id.keyInphoneNo);
        countryColumn = findViewById(R.id.countryColumn);
        afterKeyIn = findViewById(R.id.afterKeyIn);
        countryNameText = findViewById(R.id.countryName);
        countryPhoneCodeText = findViewById(R.id.countryPhoneCode);
        afterKeyInBtn = findViewById(R.id.afterKeyInBtn);
        beforeKeyInBtn = findViewById(R.id.beforeKeyInBtn);
        phoneNumber = findViewById(R.id.phoneNumber);
        countryFlag = findViewById(R.id.countryFlag);

        /** Change number to other number */
        changeNumberRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the change-number screen without asking for a result, so nothing here
                // reacts when it returns.
                Intent intent = new Intent(DeleteAccountActivity.this, ChangeNumberActivity.class);
                startActivity(intent);
            }
        });

        countryColumn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCountrySelection();
            }
        });
        phoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone "0" is erased as soon as it is typed, so a leading trunk zero never
                // reaches the formatter.
                String numStr = phoneNumber.getText().toString().toLowerCase(Locale.getDefault());
                if (numStr.equals("0")) {
                    phoneNumber.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each user edit gives two calls: the first sets the flag and formats, and the
                // setText inside it triggers a nested call that only clears the flag again.
                if(isPhoneNoFormatting){
                    isPhoneNoFormatting = false;
                } else {
                    try {
                        isPhoneNoFormatting = true;
                        Log.i(tag, "CountryPhoneCode: " + countryPhoneCode + ", PhoneNumber: " +phoneNumber.getText().toString().replaceAll("[^0-9]", ""));
                        // Only digits are kept and prefixed with "+" and the dialing code. For
                        // example, code "1" and typed "555-12 34" give "+15551234", which the
                        // formatter then spaces out.
                        String newNo = "+" + countryPhoneCode + phoneNumber.getText().toString().replaceAll("[^0-9]", "");
                        mobileNumber = addPhoneNumberFormat(newNo);
                        // Removing "+code" leaves only the local part with its formatting; it is
                        // trimmed because the formatter may leave a space after the country code.
                        rawPhoneNumber = mobileNumber.replace("+" + countryPhoneCode, "");
                        phoneNumber.setText(rawPhoneNumber.trim());
                        if(rawPhoneNumber.trim().length() > 0){
                            // setText moves the cursor to the start, so it is put back at the end
                            // to let typing continue naturally; an empty result is skipped.
                            phoneNumber.setSelection(rawPhoneNumber.trim().length());
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });

        // An empty image name is skipped so no flag lookup is made; the dialing code label is
        // blank when no code is known.
        if(!countryImage.equals("")){
            countryFlag.setImageResource(CountryFlag.getCountryFlagIcon(countryImage));
        }
        countryPhoneCodeText.setText(!countryPhoneCode.equals("") ? "+" + countryPhoneCode : "");
        countryNameText.setText(countryName);

        beforeKeyInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces and punctuation added by the formatter are stripped, leaving only the
                // digits the user entered.
                String pNo = phoneNumber.getText().toString().trim().replaceAll("[^0-9]", "");
                // Validating Phone Number
                if(pNo.equals("")){
                    displayDialog(NO_PHONE_NUMBER, null);
                } else {
                    // The dialing code is read from the displayed text, which is always set
                    // together with countryPhoneCode. The result must equal "+" and the username
                    // (the account's digits), for example "+15551234567".
                    String newNo = "+" + countryPhoneCodeText.getText().toString().trim().replaceAll("[^0-9]", "") + pNo;
                    // General.isValidMobile checks the full international number against the
                    // selected region. On failure the country name is passed on so the message can
                    // name it.
                    if(General.isValidMobile(newNo, countryCode)) {
                        /** Check if the new phone number match current phone number */
                        if (newNo.equals("+" + application.getUsername())) {
                            // The confirm panel is revealed only when a connection is available;
                            // the keyboard is closed so the confirm button is not hidden behind
                            // it.
                            if(networkConnection.checkConnection()) {
                                displayLoadingDialog(getString(R.string.all_dialog_loading_connecting));
                                keyInphoneNo.setVisibility(View.GONE);
                                afterKeyIn.setVisibility(View.VISIBLE);
                                dismissLoadingDialog();
                                closeKeyboard();
                            } else {
                                displayDialog(NO_CONNECTION, null);
                            }
                        } else {
                            // The number is well formed but is not the signed-in account's number.
                            displayDialog(ERROR_PHONE_NUMBER, null);
                        }
                    } else {
                        displayDialog(INVALID_PHONE_NUMBER, countryName);
                    }
                }
            }
        });

        afterKeyInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(tag, "okok");
                if(networkConnection.checkConnection()) {
                    displayLoadingDialog(getString(R.string.delete_acc_dialog_loading_deleting));
                    // Rebuilds the number the same way as the validation step, so the number sent
                    // is the one that was matched against the username.
                    String num = "+" + countryPhoneCodeText.getText().toString().trim().replaceAll("[^0-9]", "") + phoneNumber.getText().toString().trim().replaceAll("[^0-9]", "");

                    JsonObject jsonInputs = new JsonObject();
                    // The request body is {"mobile": number, "reason": ""}; no reason is collected
                    // on this screen.
                    jsonInputs.addProperty("mobile", num);
                    jsonInputs.addProperty("reason", "");
                    Gson gson = new Gson();

                    String webservice = "/xun/delete/user";
                    // The same path string is what callWebservice's completion listener looks for
                    // when it decides how to handle the reply.
                    callWebservice(webservice, CurlWebService.RequestMethod.POST, gson.toJson(jsonInputs), null);
                } else {
                    displayDialog(NO_CONNECTION, null);
                }
            }
        });
    }

    /**
     * Handles only the country picker's result. Any exception while reading the extras, including
     * a null data intent, is caught and logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == COUNTRY_SELECTION_REQUEST_CODE) {
            try{
                // A cancelled pick only logs, so the previous country stays in place.
                if (resultCode == RESULT_CANCELED) {
                    Log.i(tag, "Country Selection Activity ended with error.");
                } else if (resultCode == RESULT_OK) {

                    Log.i(tag, "got Run");
                    Log.i(tag, "chel=>" + data);

                    // Save country code
                    SharedPreferences.Editor editor = this.getSharedPreferences("xunPreferences",
                            this.MODE_PRIVATE).edit();
                    editor.putString("countryCode", data.getStringExtra("countryCode"));
                    editor.commit();

                    Log.i(tag, "CN: " + data.getStringExtra("countryName") + ", CC: " + data.getStringExtra("countryCode") + ", CI: " + data.getStringExtra("countryImage") + ", PC: " + data.getStringExtra("phoneCode"));

                    // Applies the picked country to the fields and views, which also empties the
                    // number field.
                    updateCountryLanguage(data.getStringExtra("countryName"),
                            data.getStringExtra("countryCode"),
                            data.getStringExtra("countryImage"),
                            data.getStringExtra("phoneCode"));
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Always reports RESULT_OK with an empty intent, whether or not anything was deleted.
     */
    @Override
    public void onBackPressed(){
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Unregisters the receiver registered in onCreate, so no broadcast reaches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Builds a CurlWebService request and runs it on AsyncTask's shared thread pool. Three
     * listeners handle the outcomes: a completed reply, a connection error, and a task error. The
     * completion handler branches on the URL it was called with, so other endpoints would complete
     * with no action.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String jsonInputs, Bundle parameters){
        Log.i(tag, "callWebservice() at New Group Setup Activity");
        CurlWebService curlWebService = new CurlWebService(this.getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(jsonInputs);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i(tag, callurl + " at DeleteAccountActivity (Status) => " + response.getStatus());
                Log.i(tag, callurl + " at DeleteAccountActivity (Code) => " + response.getCode());
                Log.i(tag, callurl + " at DeleteAccountActivity (Message) => " + response.getMessage());
                Log.i(tag, callurl + " at DeleteAccountActivity (Data) => " + response.getData());
                String data = String.valueOf(response.getData());

                // Only the delete path with data exactly "SUCCESS" tears the account down. Any
                // other data shows the error dialog.
                if(callurl.contains("/xun/delete/user")){
                    if(response.getData().get("data").equals("SUCCESS")){
                        deleteAllData();
                        resetData();
                        // The loading dialog is dismissed before goToLogin because goToLogin calls
                        // finish, and dismissLoadingDialog returns early once the activity is
                        // finishing.
                        dismissLoadingDialog();
                        goToLogin();
                    } else {
                        isProcessing = false;
                        displayDialog(ERROR, null);
                        dismissLoadingDialog();
                    }
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse errorResponse) {
                // A connection failure resets isProcessing, shows the no-connection dialog and
                // hides the loading overlay, so the user can try again.
                isProcessing = false;
                displayDialog(NO_CONNECTION, null);
                dismissLoadingDialog();
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse errorResponse) {
                // A task error ends the same way as a failed reply: the generic error dialog is
                // shown and the overlay is hidden.
                String data = String.valueOf(errorResponse.getData());
                isProcessing = false;
                displayDialog(ERROR, null);
                dismissLoadingDialog();
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Country Selection */
    public void goToCountrySelection(){
        // Opens the country picker with COUNTRY_SELECTION_REQUEST_CODE; the choice comes back
        // through onActivityResult.
        Log.i(tag, "goToCountrySelection()");
        Intent countrySelect = new Intent(this, CountrySelectionActivity.class);
        startActivityForResult(countrySelect, COUNTRY_SELECTION_REQUEST_CODE);
    }

    /**
     * Picks the country code in order: first the SIM's ISO code, then the default locale's
     * country, then "us". It then looks that code up in the XML asset to fill in the name, flag
     * image and dialing code.
     */
    public void getLineNumber(){
        TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        Log.i(tag,"sim country iso = "+tMgr.getSimCountryIso());
        // getSimCountryIso returns an empty string when there is no SIM, which the empty check
        // below catches.
        countryCode = tMgr.getSimCountryIso();

        if(countryCode == null || countryCode.length()==0){
            // phone without SIM
            countryCode = Locale.getDefault().getCountry();
            if(countryCode == null || countryCode.length()==0) {
                // use default country
                countryCode = "us";
            }
        }

        // Read the language file
        readCountryLanguage(0);
    }

    /** Reads the country details from lang_world_country.xml */
    private void readCountryLanguage(int type){
        // Reads the whole asset into one buffer sized by available() and parses it into a DOM. It
        // then walks the child elements of the first "language" element. With type 0, any child
        // whose country_code matches countryCode regardless of case supplies the name, image and
        // phone code; for example, a SIM code "gb" matches an entry with country_code "GB". If
        // several entries match, the last one wins. If none match, the fields keep their previous
        // values. Only IOException is caught.
        Log.i(tag, "readCountryLanguage()");

        try {
            InputStream is = getAssets().open("language/lang_world_country.xml");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String xml = new String(buffer);
            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(xml); // getting DOM element
            Log.i(tag, "ddd=>" + doc);

            NodeList nodeList = doc.getElementsByTagName("language");
            NodeList countryNodeList = nodeList.item(0).getChildNodes();

            for (int ii = 0; ii < countryNodeList.getLength(); ii++) {
                // Whitespace text nodes between elements are skipped, so only elements are cast.
                if (countryNodeList.item(ii).getNodeType() == Node.ELEMENT_NODE) {
                    Element child = (Element) countryNodeList.item(ii);
                    if(type == 0){
                        if(child.getAttribute("country_code") != null && !child.getAttribute("country_code").equals("")){
                            if(countryCode.toUpperCase().equals(child.getAttribute("country_code").toUpperCase())){
                                countryName = xmlParser.getNodeValue(child);
                                countryImage = child.getAttribute("image_name");
                                countryPhoneCode = child.getAttribute("phone_code");
                            }
                        }
                    }
                }
            }
        } catch (IOException ioe){
            ioe.printStackTrace();
        }
    }

    /** Phone number format */
    private String addPhoneNumberFormat(String number){
        // Feeds every character of the number into a new AsYouTypeFormatter for the current
        // region. The output after the last character is the fully formatted number. Because the
        // input starts with "+", it is formatted in international form. A fresh formatter is made
        // on each call, so no state carries over from earlier edits. An empty input returns "",
        // and an empty region returns the input unchanged.
        if(countryCode != null && !countryCode.equals("")) {
            Log.i(tag, "addPhoneNumberFormat countryCode: " + countryCode + " number: " + number);

            String temp = "";
            AsYouTypeFormatter simpleFormat = phoneUtil.getAsYouTypeFormatter(countryCode);
            for (int jj = 0; jj < number.length(); jj++) {
                temp = simpleFormat.inputDigit(number.charAt(jj));
            }
            Log.i(tag, "temp: " + temp);
            return temp;
        } else {
            return number;
        }
    }

    /** To Update the Country Language Selected */
    public void updateCountryLanguage(String country, String code, String image, String phoneCode){
        // Stores the picked country and refreshes the label, flag and name. It then empties the
        // number field so digits typed for the old dialing code are not checked against the new
        // one; that setText also runs the text watcher.
        this.countryName = country;
        this.countryCode = code;
        this.countryImage = image;
        this.countryPhoneCode = phoneCode;
        countryPhoneCodeText.setText("+" + countryPhoneCode);
        countryFlag.setImageResource(CountryFlag.getCountryFlagIcon(image));
        countryNameText.setText(country);
        phoneNumber.setText("");
    }

    /** Display Dialog */
    public void displayDialog(String action, String param){
        // Builds and shows an alert for the given action key. param fills the placeholder in the
        // short-number and invalid-number messages, where it is the country name. In every known
        // case, OK also dismisses the loading overlay. An unknown key shows a cancelable "invalid
        // request" alert that only closes itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch(action){
            case NO_PHONE_NUMBER:
                builder.setMessage(R.string.all_dialog_msg_no_phone_number_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case NO_CONNECTION:
                builder.setTitle(R.string.all_dialog_title_no_internet_connection);
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case SHORT_PHONE_NUMBER:
                builder.setMessage(getString(R.string.all_dialog_msg_short_phone_number, param));
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case INVALID_PHONE_NUMBER:
                builder.setMessage(getResources().getString(R.string.all_dialog_msg_invalid_phone_number, param));
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case ERROR_PHONE_NUMBER:
                builder.setMessage(R.string.all_dialog_msg_phone_number_not_match);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case ERROR:
                builder.setTitle(R.string.all_dialog_title_error);
                builder.setMessage(R.string.all_dialog_msg_some_errors_happened);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            default:
                builder.setMessage(R.string.all_dialog_invalid_request);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Does nothing while the activity is finishing or the dialog is already showing, so repeated
     * calls do not stack. A null message hides the text line; any exception from showing is logged
     * and swallowed.
     */
    public void displayLoadingDialog(String message) {
        try {
            if (isFinishing()) return;
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                Log.i(tag, "Display Loading...");
                if (message != null) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(message);
                } else {
                    loadingText.setVisibility(View.GONE);
                    loadingText.setText("");
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing while the activity is finishing, so calls made after finish() leave the dialog
     * to be torn down with the window.
     */
    public void dismissLoadingDialog() {
        try {
            if (isFinishing()) return;
            if (loadingDialog != null && loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Delete User data
    public void deleteAllData() {
        // Delegates to DatabaseHelper.clearLocalDatabase, passing null.
        db.clearLocalDatabase(null);
    }

    /**
     * Blanks the credentials and profile held in the application and in MyXMPP, including the key
     * pair. It then clears the "xunPreferences" file with apply, which writes in the background.
     * After that it deletes the app's data directory apart from lib, force-closes the database and
     * resets the tab index to 0.
     */
    public void resetData(){
        application.setUsername("");
        application.setPassword("");

        MyXMPP.setLoginUser("");
        MyXMPP.setPasswordUser("");

        application.setCountryCode("");
        application.setCountryPhoneCode("");
        application.setMobileNumber("");
        application.setDisplayName("");
        application.setDisplayPicture(null);
        application.setIsRegistered(false);
        application.setIsProfileSet(false);

        application.setPrivateKey("");
        application.setPublicKey("");

        SharedPreferences settings = getSharedPreferences("xunPreferences", this.MODE_PRIVATE);
        settings.edit().clear().apply();

        clearApplicationData();
        DatabaseManager.getInstance().forceCloseDatabase();

        application.currentTabPosition = 0;
    }

    // Redirect to SplashActivity in a fresh task
    public void goToLogin() {
        // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so Back
        // cannot return to screens from the deleted account. The "isDeleted" extra is set to
        // "yes".
        Log.i(tag, "goToLogin() 2");
        Intent i = new Intent(this, SplashActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("isDeleted", "yes");
        startActivity(i);
        finish();
    }

    /**
     * Hides the soft keyboard through the number field's window token; failures are only logged.
     */
    private void closeKeyboard(){
        Log.i(tag, "closeKeyboard");
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(phoneNumber.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * getCacheDir's parent is the app's private data directory. Every entry in it except "lib" is
     * removed through deleteDir.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                // Delete everything in the app directory except lib
                if (!s.equals("lib")) {

                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Deletes depth-first: the contents of a directory go before the directory itself, and a plain
     * file is deleted directly. It stops and returns false at the first child that cannot be
     * removed. For example, a/b/f is deleted as f, then b, then a.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
}
