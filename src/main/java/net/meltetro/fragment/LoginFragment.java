/*
 * Collects a phone number for login and starts the verify-code step. onCreate picks a country from
 * the SIM country ISO, the device locale or "us", and looks up its name, flag image and calling
 * code in an XML asset. As the user types, the text watcher puts the calling code in front of the
 * digits, formats them with libphonenumber's as-you-type formatter and writes back only the
 * national part. The next button checks the number for the selected country, builds a bundle with
 * the international form and a verify-code request path, and passes it to LoginActivity's
 * confirmation dialog. handleWebserviceCallBack then stores the number and country on the
 * application and moves on to SMS registration.
 */
package net.meltetro.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LoginActivity;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CountryFlag;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginFragment extends Fragment {

    /**
     * Set in onCreate, so onCreate must run before onCreateView, the next button or
     * handleWebserviceCallBack can use it.
     */
    private XunApplication application;

    private LinearLayout countryColumn;
    private ImageView countryFlag;
    private TextView countryNameText;
    private TextView countryPhoneCodeText;
    private EditText phoneNumber;
    private TextView nextBtn;
    private TextView notNextBtn;

    private Dialog loadingDialog;

    private String tag = getClass().getSimpleName();

    /**
     * libphonenumber's shared instance, used by addPhoneNumberFormat; the next button and
     * isValidMobile fetch the same instance into locals.
     */
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    /**
     * These US defaults apply until onCreate runs. getLineNumber always replaces countryCode, but
     * readCountryLanguage replaces the name, image and phone code only when the XML has a matching
     * entry. With no match, countryCode may name another country while the US name and "+1" stay
     * on screen.
     */
    public String countryName = "United States";
    public String countryCode = "us";
    public String countryImage = "usa.png";
    public String countryPhoneCode = "1";

    /**
     * Holds the watcher's formatted "+code ..." text. The next button replaces it with the
     * INTERNATIONAL format when parsing succeeds, and handleWebserviceCallBack copies it to the
     * application.
     */
    public String mobileNumber = "";

    /**
     * The watcher's formatted text with the leading "+" and calling code removed; this is what the
     * field shows.
     */
    public String rawPhoneNumber = "";
    public String devicePhoneNumber = "";

    public PhoneNumberUtil phoneNumberUtil;

    public String type = "phone";

    /**
     * Makes the next button do nothing while true. It is reset to false at the end of
     * onViewCreated and in handleWebserviceCallBack.
     */
    public boolean isProcessing = false;
    /**
     * Toggled by each pass of afterTextChanged, so only every other pass formats.
     */
    public boolean isPhoneNoFormatting = false;
    /**
     * Set true once the verify code has been fetched, so the next onViewCreated empties the field.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here, so the fragment has to be attached.
        application = (XunApplication) getActivity().getApplication();

        // Runs before any view exists, so it only fills the country fields; onViewCreated copies
        // them into the views later.
        getLineNumber();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        application.setCurrentViewFragment("Login");

        ((LoginActivity) getActivity()).getSupportActionBar().hide();
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    /**
     * Resolves a country code in order: SIM ISO (lowercase, such as "my"), then the locale country
     * (usually uppercase, such as "MY"), then "us". readCountryLanguage compares codes without
     * case, so all three forms match the XML.
     */
    public void getLineNumber() {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        Log.i(tag, "sim country iso = " + tm.getSimCountryIso());

        countryCode = tm.getSimCountryIso();

        // Fall back to the device locale, then to "us"
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = Locale.getDefault().getCountry();
            if (countryCode == null || countryCode.length() == 0) {
                countryCode = "us";
            }
        }

        // 0 is the only displayLng value that readCountryLanguage acts on.
        readCountryLanguage(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        TextView loginMsgText = view.findViewById(R.id.xunLoginMsg);

        countryColumn = view.findViewById(R.id.countryColumn);
        countryFlag = view.findViewById(R.id.countryFlag);
        countryNameText = view.findViewById(R.id.countryName);
        countryPhoneCodeText = view.findViewById(R.id.countryPhoneCode);

        phoneNumber = view.findViewById(R.id.phoneNumber);

        nextBtn = view.findViewById(R.id.xunNextBtn);
        notNextBtn = view.findViewById(R.id.xunNotNextBtn);

        countryColumn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((LoginActivity) getActivity()).goToCountrySelection();
            }
        });

        // Returning from the verify step recreates the view. The old number is cleared so it is
        // not shown again.
        if (isNextPageClicked) {
            if (phoneNumber != null) {
                phoneNumber.getText().clear();
            }
        }

        phoneNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        phoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // When the whole field is exactly "0", it is emptied, so a first typed digit of
                // zero never stays. A pasted "05" is kept because the text is longer than one
                // character.
                String typedNumber = phoneNumber.getText().toString();
                if (typedNumber.toLowerCase(Locale.getDefault()).equals("0")) {
                    phoneNumber.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // setText below re-triggers this watcher; skip the nested call
                if (isPhoneNoFormatting) {
                    isPhoneNoFormatting = false;
                } else {
                    try {
                        // Set before setText below so that the nested afterTextChanged sees true,
                        // resets it and returns without formatting again.
                        isPhoneNoFormatting = true;

                        Log.i(tag, "CountryPhoneCode: " + countryPhoneCode + ", PhoneNumber: " + phoneNumber.getText().toString().replaceAll("[^0-9]", ""));

                        // Example: code "1" and field "(201) 555" give "+1201555". The formatted
                        // result starts with "+1", which the next line strips, and trim removes
                        // the space left at the front.
                        String number = "+" + countryPhoneCode + phoneNumber.getText().toString().replaceAll("[^0-9]", "");

                        mobileNumber = addPhoneNumberFormat(number);
                        rawPhoneNumber = mobileNumber.replace("+" + countryPhoneCode, "");

                        // setText triggers this watcher again, and the guard flag absorbs that
                        // nested call.
                        phoneNumber.setText(rawPhoneNumber.trim());

                        if (rawPhoneNumber.trim().length() > 0) {
                            // setText moves the cursor to the start; this puts it back at the end
                            // so typing continues after the last digit.
                            phoneNumber.setSelection(rawPhoneNumber.trim().length());
                        }
                    } catch(Exception e) {
                        // If formatting throws, the field keeps what the user typed, and the
                        // button state below is still updated.
                        e.printStackTrace();
                    }

                    // Shows the enabled next button for any non-empty text and the notNext button
                    // for empty text. This runs only on formatting passes, not on the nested pass.
                    if (phoneNumber.getText().toString().length() > 0) {
                        nextBtn.setEnabled(true);

                        nextBtn.setVisibility(View.VISIBLE);
                        notNextBtn.setVisibility(View.GONE);
                    } else {
                        nextBtn.setEnabled(false);

                        nextBtn.setVisibility(View.GONE);
                        notNextBtn.setEnabled(true);
                        notNextBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                }

                // Returning false leaves the action to the default handling as well, after the
                // keyboard is hidden.
                return false;
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                if (isProcessing) {
                    return;
                }

                hideSoftKeyboard();

                // An empty field makes the tap do nothing, with no error dialog.
                if (!phoneNumber.getText().toString().equals("")) {
                    // Validates the national digits as shown in the field against the selected
                    // countryCode region.
                    if (isValidMobile(phoneNumber.getText().toString())) {
                        if (networkConnection.checkConnection()) {
                            application.setCurrentActivity((LoginActivity) getActivity());
                            application.setCurrentViewFragment("Login");

                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Login Confirmation");

                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                            // Takes the calling code from the label, not the field. Example: label
                            // "+60" and field "12-345 6789" give "+60123456789".
                            String phoneNo = "+" + countryPhoneCodeText.getText().toString().trim().replaceAll("[^0-9]", "") + phoneNumber.getText().toString().trim().replaceAll("[^0-9]", "");
                            bundle.putString("mobile", phoneNo);

                            try {
                                // Parsing with the region as a default lets the "+" prefix decide
                                // the country, so the international format matches what the user
                                // saw.
                                Phonenumber.PhoneNumber phoneNumProto = phoneUtil.parse(phoneNo, countryCode.toUpperCase());

                                mobileNumber = phoneUtil.format(phoneNumProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                                bundle.putString("mobileNumber", mobileNumber);
                            } catch (NumberParseException e) {
                                // On failure the bundle gets the plain "+digits" string, while
                                // mobileNumber keeps the watcher's last formatted value, which is
                                // what the dialog shows.
                                bundle.putString("mobileNumber", phoneNo);

                                System.err.println("NumberParseException was thrown: " + e.toString());
                            }

                            bundle.putString("language", "0");

                            String encodedNumber = "";
                            try {
                                // Form encoding turns the leading "+" into "%2B" so the query does
                                // not read it as a space. If UTF-8 is rejected, the value stays
                                // empty.
                                encodedNumber = URLEncoder.encode(phoneNo, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // The OS release, brand and model are appended as they are, after the
                            // encoded number.
                            String uri = "/xun/register/verifycode/get?mobile=" + encodedNumber + "&language=0&change_number=0&device=Android&os_version=" + Build.VERSION.RELEASE + "&phone_model=" + Build.BRAND + " " + Build.MODEL;
                            bundle.putString("callurl", uri);

                            ((LoginActivity) getActivity()).displayVerifyDialog("Number Confirmation:\n\n<br><br><b>" + mobileNumber + "</b><br><br>\n\nIs your phone number above correct?", bundle);
                        } else {
                            ((LoginActivity) getActivity()).connectErrorDialog();
                        }
                    } else {
                        ((LoginActivity) getActivity()).verifyErrorDialog(countryName);
                    }
                }
            }
        });

        // Copies the country chosen in onCreate or updateCountryLanguage into the views. An empty
        // image name leaves the flag unchanged, and an empty phone code shows an empty label.
        if (!countryImage.equals("")) {
            countryFlag.setImageResource(CountryFlag.getCountryFlagIcon(countryImage));
        }
        countryPhoneCodeText.setText(!countryPhoneCode.equals("") ? "+" + countryPhoneCode : "");
        countryNameText.setText(countryName);

        final Handler handler = new Handler();
        // The posted clear runs after the current work on the main thread. It fires the watcher on
        // empty text, which puts the buttons in their empty state.
        handler.post(new Runnable() {

            @Override
            public void run() {
                phoneNumber.setText("");
            }
        });

        phoneNumber.requestFocus();
        showSoftKeyboard();

        setupUI(view);

        // Resets both flags so a recreated view starts unlocked and is not cleared again.
        isProcessing = false;
        isNextPageClicked = false;
    }

    /**
     * Reads the whole asset into memory and walks the element children of the first "language"
     * element. When an entry's country_code equals countryCode ignoring case, its text, image_name
     * and phone_code are copied; the last match wins. On an IOException, the fields keep their
     * previous values.
     */
    private void readCountryLanguage(int displayLng) {
        Log.i(tag, "readCountryLanguage()");

        try {
            InputStream inputStream = getActivity().getAssets().open("language/lang_world_country.xml");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String xml = new String(buffer);

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(xml);

            NodeList nodeList = doc.getElementsByTagName("language").item(0).getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element) nodeList.item(i);
                    if (displayLng == 0) {
                        // DOM getAttribute returns "" for an absent attribute, so entries without
                        // a country_code are skipped.
                        if (elem.getAttribute("country_code") != null && !elem.getAttribute("country_code").equals("")) {
                            if (countryCode.toUpperCase().equals(elem.getAttribute("country_code").toUpperCase())) {
                                countryName = xmlParser.getNodeValue(elem);
                                countryImage = elem.getAttribute("image_name");
                                countryPhoneCode = elem.getAttribute("phone_code");
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Feeds the number to a new formatter one character at a time and returns the text after the
     * last character. A new formatter per call means no state carries over from earlier
     * keystrokes. An empty countryCode returns the input unchanged.
     */
    private String addPhoneNumberFormat(String number) {
        if (countryCode == null || countryCode.equals("")) {
            return number;
        }

        Log.i(tag, "addPhoneNumberFormat countryCode: " + countryCode + " number: " + number);

        // countryCode is passed as stored, in whatever case getLineNumber or updateCountryLanguage
        // left it.
        AsYouTypeFormatter asYouTypeFormatter = phoneUtil.getAsYouTypeFormatter(countryCode);

        String formattedNumber = "";
        for (int i = 0; i < number.length(); i++) {
            formattedNumber = asYouTypeFormatter.inputDigit(number.charAt(i));
        }

        Log.i(tag, "temp: " + formattedNumber);

        return formattedNumber;
    }

    /**
     * Called after a country is chosen. The field countryFlag is the ImageView, while the
     * parameter countryImage is the image file name. Clearing the number makes the watcher run
     * again with the new code.
     */
    public void updateCountryLanguage(String countryName, String countryCode, String countryImage, String countryPhoneCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.countryImage = countryImage;
        this.countryPhoneCode = countryPhoneCode;

        // Needs onViewCreated to have run, since the views are used directly.
        this.countryFlag.setImageResource(CountryFlag.getCountryFlagIcon(countryImage));
        countryPhoneCodeText.setText("+" + countryPhoneCode);
        countryNameText.setText(countryName);

        phoneNumber.setText("");
    }

    public void setCountryName(String name) {
        countryName = name;
    }

    /**
     * Walks the view tree recursively. Every view except an EditText gets a touch listener that
     * hides the keyboard, so tapping outside the field closes it.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();

                    // Returning false lets the touch reach the view's own handling, so clicks such
                    // as the country row still work.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the phone field's window token, so the view must exist when this is called.
        imm.hideSoftInputFromWindow(phoneNumber.getWindowToken(),0);
    }

    public void showSoftKeyboard() {
        FragmentActivity activity = getActivity();
        Context context = getActivity().getApplicationContext();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(phoneNumber, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Acts only on the verify-code response while the fragment is attached; any other uri is
     * ignored.
     */
    public void handleWebserviceCallBack(String uri, CurlResponse curlResponse, Bundle bundle) {
        Map data = curlResponse.getData();

        if (uri.contains("/xun/register/verifycode/get") && getActivity() != null) {
            application.setMobileNumber(mobileNumber);

            application.setCountryCode(countryCode);
            application.setCountryPhoneCode(countryPhoneCode);

            Bundle params = new Bundle();
            params.putString("mobile", bundle.getString("mobile"));
            params.putString("mobileNumber", bundle.getString("mobileNumber"));
            params.putString("language", bundle.getString("language"));
            // Expects a numeric "timeout" in the response data. A missing key throws before the
            // dialog is dismissed.
            params.putLong("timeout", Long.valueOf(data.get("timeout").toString()));

            isProcessing = false;
            isNextPageClicked = true;

            ((LoginActivity) getActivity()).dismissLoadingDialog();

            ((LoginActivity) getActivity()).registerSMS();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * checks whether the string represents a valid phone number or not
     */
    private boolean isValidMobile(String phone) {
        // Parses the field's national digits with the upper-cased countryCode as the region, then
        // checks the result against libphonenumber's metadata. Null input or any parse error gives
        // false.
        if (phone == null) {
            return false;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Log.d(tag, "Phone = " + phone + ", Country = " + countryCode.toUpperCase());
            Phonenumber.PhoneNumber phoneNumProto = phoneUtil.parse(phone, countryCode.toUpperCase());

            return phoneUtil.isValidNumber(phoneNumProto);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return false;
    }

    @Override
    public void onResume() {
        // Runs on each resume, so focus and the keyboard return to the phone field after leaving
        // the screen.
        phoneNumber.requestFocus();
        showSoftKeyboard();

        super.onResume();
    }
}
