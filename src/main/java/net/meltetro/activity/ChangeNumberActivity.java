/*
 * Lets a signed-in user move the account to a new mobile number: they enter the old and new
 * numbers, each with its own country dialling code, and then ask the server for a verification
 * code sent to the new number. At start-up the SIM or locale country is matched against a bundled
 * XML list to seed both dialling codes, and each number field is reformatted as the user types.
 * The done button runs the local checks in a fixed order and then sends a GET request through
 * CurlWebService. Both the success reply and the error reply open VerificationActivity with the
 * two numbers, any timeout and any server message. The public fields hold the state that the text
 * watchers, the country-selection results and the done button all share.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.receiver.SMSReceiver;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps two parallel sets of country state, one for the old number (countryCode, countryName,
 * countryPhoneCode, mobileNumber, rawPhoneNumber) and one for the new number (the same names with
 * a 2 suffix).
 */
public class ChangeNumberActivity extends AppCompatActivity {

	private String tag = getClass().getSimpleName();
	private XunApplication application;
	private DatabaseHelper db = DatabaseHelper.getInstance();
	private NetworkConnection networkConnection = NetworkConnection.getInstance();

	/**
	 * Keys passed to displayDialog, which matches them by exact string equality. Some of them end
	 * in a space (for example ERROR), so callers must pass the constant itself and not a retyped
	 * literal.
	 */
	public static final String NO_CONNECTION = "No Connection";
	public static final String EMPTY_PHONE_NUMBER_OLD = "Empty Phone Number Old";
	public static final String EMPTY_PHONE_NUMBER_NEW = "Empty Phone Number New";
	public static final String SAME_PHONE_NUMBER = "Same Phone Number";
	public static final String INVALID_PHONE_NUMBER = "Invalid Phone Number";
	public static final String NEW_LONG_PHONE_NUMBER = "New Long Phone Number";
	public static final String OLD_LONG_PHONE_NUMBER = "Old Long Phone Number";
	public static final String NEW_SHORT_PHONE_NUMBER = "New Short Phone Number ";
	public static final String OLD_SHORT_PHONE_NUMBER = "Old Short Phone Number ";
	public static final String INVALID_COUNTRY_CODE = "Invalid Country Code";
	public static final String INVALID_COUNTRY_CODE_2 = "Invalid Country Code 2";
	public static final String ERROR = "Error ";
	public static final String ERROR_PHONE_NUMBER = "Error Phone Number";
	public static final String NO_PHONE_NUMBER = "No Phone Number";

	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to decide which country
	 * row a result from CountrySelectionActivity updates.
	 */
	public static final int COUNTRY_SELECTION_REQUEST_CODE = 2;
	public static final int COUNTRY_SELECTION_REQUEST_CODE_2 = 3;
	public static final int VERIFICATION_REQUEST_CODE = 1;

	/**
	 * These defaults stay in place when getLineNumber finds no matching entry in the country XML.
	 */
	public String countryCode = "us";
	public String countryName = "United States";
	public String countryPhoneCode = "1";
	public String mobileNumber = "";
	public String rawPhoneNumber = "";
	public String oldMobileNumber = "";
	public String newMobileNumber = "";

	public String countryPhoneCode2 = "1";
	public String countryCode2 = "us";
	public String countryName2 = "United States";
	public String mobileNumber2 = "";
	public String rawPhoneNumber2 = "";

	private Dialog loadingDialog;
	private TextView loadingText;

	/**
	 * isPhoneNoFormatting is one flag shared by both text watchers. It is set just before a
	 * watcher rewrites its own field, so that the nested afterTextChanged caused by that setText
	 * can clear it and return early instead of formatting again.
	 */
	public boolean isProcessing = false;
	public boolean isPhoneNoFormatting = false;

	public ExceptionReporter reporter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (XunApplication) getApplication();
		application.setCurrentActivity(this);

		setContentView(R.layout.activity_change_number);

		// The loading overlay is a full-screen translucent dialog that cannot be cancelled.
		// displayLoadingDialog and dismissLoadingDialog are the only places that show or hide it,
		// and loadingText is its optional label.
		loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
		loadingDialog.setCancelable(false);
		LinearLayout loading = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
		loadingText = loading.findViewById(R.id.loadingText);
		loadingDialog.setContentView(loading);

		changeNumberToolBar = findViewById(R.id.changeNumberToolBar);
		setSupportActionBar(changeNumberToolBar);
		getSupportActionBar().setTitle(R.string.change_number_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
		changeNumberToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		enterPhone = findViewById(R.id.enterPhone);
		doneButton = findViewById(R.id.doneButton);
		oldCountryPhoneCode = findViewById(R.id.countryPhoneCode);
		oldPhoneNumber = findViewById(R.id.oldPhoneNumber);
		newCountryPhoneCode = findViewById(R.id.newCountryPhoneCode);
		newNumber = findViewById(R.id.newNumber);

		reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());
		// Must run before the code labels are set, because getLineNumber fills countryPhoneCode
		// and countryPhoneCode2 from the SIM or locale country.
		getLineNumber();

		// An empty dialling code leaves the label blank here. The next steps still turn that blank
		// into a bare "+".
		oldCountryPhoneCode.setText(countryPhoneCode.equals("")? "" : "+" + countryPhoneCode);
		newCountryPhoneCode.setText(countryPhoneCode2.equals("")? "" : "+" + countryPhoneCode2);

		// Normalises the old-number label to "+" followed by digits only, and stores the
		// digits-only form back into countryPhoneCode. For example, "+1" gives the text "+1" and
		// the code "1".
		String text = "+" + oldCountryPhoneCode.getText().toString().replaceAll("[^0-9]", "");
		countryPhoneCode = oldCountryPhoneCode.getText().toString().replaceAll("[^0-9]", "");
		oldCountryPhoneCode.setText(text);
		oldCountryPhoneCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCountrySelection();
			}
		});

		// Reformats the old number as the user types. Only the digits are kept, they are run
		// through the formatter together with the dialling code, and the code prefix is then
		// removed again.
		oldPhoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A field that holds only "0" is cleared, so a leading zero cannot start the
				// number.
				if (oldPhoneNumber.getText().toString().toLowerCase(Locale.getDefault()).equals("0")) {
					oldPhoneNumber.setText("");
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The first pass sets the flag and calls setText, which fires this method again at
				// once. That second pass only resets the flag, which prevents endless recursion.
				if (isPhoneNoFormatting) {
					isPhoneNoFormatting = false;
				} else {
					try {
						isPhoneNoFormatting = true;
						Log.i(tag, "CountryPhoneCode: " + countryPhoneCode + ", PhoneNumber: " + oldPhoneNumber.getText().toString().replaceAll("[^0-9]", ""));
						// Example: code "1" and typed text "202 5550123" give "+12025550123". For
						// region "us" the formatter returns "+1 202-555-0123". Removing "+1" and
						// trimming leaves "202-555-0123" in the field.
						String phoneNoStrWithFormat = "+" + countryPhoneCode + oldPhoneNumber.getText().toString().replaceAll("[^0-9]", "");
						mobileNumber = addPhoneNumberFormat(phoneNoStrWithFormat);
						rawPhoneNumber = mobileNumber.replace("+" + countryPhoneCode, "");
						oldPhoneNumber.setText(rawPhoneNumber.trim());
						// Moves the cursor to the end of the rewritten text, because setText would
						// otherwise leave it at the start.
						if (rawPhoneNumber.trim().length() > 0) {
							oldPhoneNumber.setSelection(rawPhoneNumber.trim().length());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		newCountryPhoneCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toCountrySelection();
			}
		});

		// Applies the same normalisation to the new-number label, which feeds countryPhoneCode2.
		String text2 = "+" + newCountryPhoneCode.getText().toString().replaceAll("[^0-9]", "");
		countryPhoneCode2 = newCountryPhoneCode.getText().toString().replaceAll("[^0-9]", "");
		newCountryPhoneCode.setText(text2);

		// Mirrors the old-number watcher but uses countryPhoneCode2 and writes mobileNumber2 and
		// rawPhoneNumber2. addPhoneNumberFormat still formats with the region held in countryCode.
		newNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (newNumber.getText().toString().toLowerCase(Locale.getDefault()).equals("0")) {
					newNumber.setText("");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isPhoneNoFormatting) {
					isPhoneNoFormatting = false;
				} else {
					try {
						isPhoneNoFormatting = true;
						Log.i(tag, "CountryPhoneCode: " + countryPhoneCode2 + ", PhoneNumber: " + newNumber.getText().toString().replaceAll("[^0-9]", ""));
						String phoneNoStrWithFormat = "+" + countryPhoneCode2 + newNumber.getText().toString().replaceAll("[^0-9]", "");

						mobileNumber2 = addPhoneNumberFormat(phoneNoStrWithFormat);
						rawPhoneNumber2 = mobileNumber2.replace("+" + countryPhoneCode2, "");

						newNumber.setText(rawPhoneNumber2.trim());
						if (rawPhoneNumber2.trim().length() > 0) {
							newNumber.setSelection(rawPhoneNumber2.trim().length());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Checks run in this order: connection, old number present, old number valid for its
		// country, new number present, new number valid, old number equal to the account, the two
		// numbers different. The first check that fails shows its dialog and stops. Only when
		// every check passes is a request sent.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isProcessing = true;
				if (networkConnection.checkConnection()) {

					// The loading overlay appears before validation. Each failure dialog's OK
					// button dismisses it again.
					displayLoadingDialog(getString(R.string.all_dialog_loading_connecting));
					// Digits are taken from the field text, not from mobileNumber, so the
					// formatting characters added by the watcher are dropped here.
					String phone1 = oldPhoneNumber.getText().toString().trim().replaceAll("[^0-9]", "");

					if (phone1.equals("")) {
						displayDialog(NO_PHONE_NUMBER, null);
						return;
					}
					// The dialling code is read back from the visible label and stripped to
					// digits, which gives, for example, "+" + "1" + "2025550123".
					oldMobileNumber = "+" + oldCountryPhoneCode.getText().toString().trim().replaceAll("[^0-9]", "") + phone1;

					// Checks the old number against the region in countryCode, and shows
					// countryName in the invalid-number message.
					if (!General.isValidMobile(oldMobileNumber, countryCode)) {
						displayDialog(INVALID_PHONE_NUMBER, countryName);
						return;
					}

					String phone2 = newNumber.getText().toString().trim().replaceAll("[^0-9]", "");
					if (phone2.equals("")) {
						displayDialog(NO_PHONE_NUMBER, null);
						return;
					}
					newMobileNumber = "+" + newCountryPhoneCode.getText().toString().trim().replaceAll("[^0-9]", "") + phone2;

					// The new number is checked against the region and name chosen for the second
					// row.
					if (!General.isValidMobile(newMobileNumber, countryCode2)) {
						displayDialog(INVALID_PHONE_NUMBER, countryName2);
						return;
					}

					// The old number must be "+" and the signed-in username (the account's digits)
					// before a code is requested.
					if (!oldMobileNumber.equals("+" + application.getUsername())) {
						displayDialog(ERROR_PHONE_NUMBER, null);
						return;
					}

					// Runs after the account check, so two matching numbers reach this dialog only
					// when both equal the signed-in account.
					if (oldMobileNumber.equals(newMobileNumber)) {
						displayDialog(SAME_PHONE_NUMBER, null);
						return;
					}

					String encodedPhoneNumber = "";
					try {
						// Percent-encodes the leading plus sign, so "+12025550123" becomes
						// "%2B12025550123" in the query string.
						encodedPhoneNumber = URLEncoder.encode(newMobileNumber, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					String device = "Android";
					String deviceVersion = Build.VERSION.RELEASE;
					String deviceModel = Build.BRAND + " " + Build.MODEL;
					// The query asks for a code for the new number with change_number=1. The
					// parameters language, device, os_version and phone_model are appended as
					// plain text after it.
					String url = "/xun/register/verifycode/get?mobile=" + encodedPhoneNumber;
					url += "&language=0";
					url += "&change_number=1";
					url += "&device=" + device;
					url += "&os_version=" + deviceVersion;
					url += "&phone_model=" + deviceModel;

					// A GET request sends an empty body, and no extra bundle is passed.
					callWebservice(url, CurlWebService.RequestMethod.GET, "", null);
				} else {
					displayDialog(NO_CONNECTION, null);
				}
			}
		});

		setupUI(findViewById(R.id.changenumber));
	}

	public Toolbar changeNumberToolBar;
	public EditText oldPhoneNumber;
	public EditText newNumber;

	public LinearLayout enterPhone, information;
	public TextView oldCountryPhoneCode, newCountryPhoneCode;

	public Button doneButton, nextButton;

	/**
	 * Only the two country-selection request codes are handled. Any exception here, such as a
	 * failed read of the returned intent, is caught and printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Check which request I'm responding to
			if (requestCode == COUNTRY_SELECTION_REQUEST_CODE) {
				// Make sure the request was successful
				if (resultCode == RESULT_CANCELED) {
					Log.i(tag, "Country Selection Activity ended with error.");

				} else if (resultCode == RESULT_OK) {
					Log.i(tag, "got Run");
					Log.i(tag, "chel=>" + data);

					Log.i(tag, "CN: " + data.getStringExtra("countryName") + ", CC: " + data.getStringExtra("countryCode") +
							", CI: " + data.getStringExtra("countryImage") + ", PC: " + data.getStringExtra("phoneCode"));

					// Reads the extras "countryName", "countryCode", "countryImage" and
					// "phoneCode" and applies them to the old-number row.
					updateCountryLanguage(data.getStringExtra("countryName"), data.getStringExtra("countryCode"),
							data.getStringExtra("countryImage"), data.getStringExtra("phoneCode"));
				}

			} else if (requestCode == COUNTRY_SELECTION_REQUEST_CODE_2) {
				// Make sure the request was successful
				if (resultCode == RESULT_CANCELED) {
					Log.i(tag, "Country Selection Activity ended with error.");

				} else if (resultCode == RESULT_OK) {
					Log.i(tag, "got Run");
					Log.i(tag, "chel=>" + data);

					Log.i(tag, "CN: " + data.getStringExtra("countryName") + ", CC: " + data.getStringExtra("countryCode") +
							", CI: " + data.getStringExtra("countryImage") + ", PC: " + data.getStringExtra("phoneCode"));

					// Applies the same extras to the new-number row.
					updateCountryLanguage2(data.getStringExtra("countryName"), data.getStringExtra("countryCode"),
							data.getStringExtra("countryImage"), data.getStringExtra("phoneCode"));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Launches the country picker for the old-number row. Its result returns under
	 * COUNTRY_SELECTION_REQUEST_CODE.
	 */
	public void goToCountrySelection() {
		Log.i(tag, "goToCountrySelection()");
		Intent i = new Intent(this, CountrySelectionActivity.class);
		startActivityForResult(i, COUNTRY_SELECTION_REQUEST_CODE);
	}

	/**
	 * Launches the country picker for the new-number row. Its result returns under
	 * COUNTRY_SELECTION_REQUEST_CODE_2.
	 */
	public void toCountrySelection() {
		Log.i(tag, "goToCountrySelection()");
		Intent i = new Intent(this, CountrySelectionActivity.class);
		startActivityForResult(i, COUNTRY_SELECTION_REQUEST_CODE_2);
	}

	/**
	 * Stores the picked country for the old number and updates the code label. countryImage is
	 * accepted but not stored, and the text already typed is not reformatted until the user next
	 * edits it.
	 */
	public void updateCountryLanguage(String countryName, String countryCode, String countryImage, String countryPhoneCode) {
		this.countryName = countryName;
		this.countryCode = countryCode;
		this.countryPhoneCode = countryPhoneCode;
		oldCountryPhoneCode.setText("+" + countryPhoneCode);
	}

	/**
	 * Same as updateCountryLanguage, but writes the fields with the 2 suffix and the new-number
	 * label.
	 */
	public void updateCountryLanguage2(String countryName, String countryCode, String countryImage, String countryPhoneCode) {
		this.countryName2 = countryName;
		this.countryCode2 = countryCode;
		this.countryPhoneCode2 = countryPhoneCode;
		newCountryPhoneCode.setText("+" + countryPhoneCode);
	}

	/**
	 * Runs one CurlWebService request on the thread-pool executor, so several requests can run at
	 * the same time. The listeners set here handle its success reply, connection failure and
	 * server-reported error. They read oldMobileNumber and newMobileNumber when the reply arrives,
	 * not when the request starts.
	 */
	public void callWebservice(final String callurl, CurlWebService.RequestMethod method, String postData, final Bundle blindData) {
		Log.i(tag, "callWebservice() at Change Number Activity");

		CurlWebService curlWebService = new CurlWebService(this.getApplicationContext());
		curlWebService.setUrl(callurl);
		curlWebService.setRequestMethod(method);
		curlWebService.setJSONInput(postData);
		curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
			public void onTaskCompleted(CurlResponse response) {
				Log.i(tag, callurl + " at VerificationActivity (Status) => " + response.getStatus());
				Log.i(tag, callurl + " at VerificationActivity (Code) => " + response.getCode());
				Log.i(tag, callurl + " at VerificationActivity (Message) => " + response.getMessage());
				Log.i(tag, callurl + " at VerificationActivity (Data) => " + response.getData());
				Map<String, Object> responseData = response.getData();

				// Only a reply for the verifycode/get URL whose status is exactly "SUCCESS" leads
				// on to verification.
				if (callurl.contains("/xun/register/verifycode/get") && response.getStatus().equals("SUCCESS")) {
					Bundle bundle = new Bundle();
					bundle.putString("oldNumber", oldMobileNumber);
					bundle.putString("newNumber", newMobileNumber);
					// The "timeout" entry of the reply data is parsed as a long, so "60" becomes
					// 60L. A missing or non-numeric value throws at this point.
					bundle.putLong("timeOut", Long.parseLong(responseData.get("timeout").toString()));
					isProcessing = false;
					toVerificationActivity(bundle);
					dismissLoadingDialog();

				}
			}
		});
		// A connection failure shows the no-connection dialog and hides the overlay.
		curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
			@Override
			public void onConnectionError(CurlResponse response) {
				isProcessing = false;
				displayDialog(NO_CONNECTION, null);
				dismissLoadingDialog();
			}
		});
		// Error replies still go to the verification screen. A timeout that cannot be parsed is
		// printed and left out, and toVerificationActivity then falls back to 0.
		curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
			public void onTaskError(CurlResponse response) {
				Map<String, Object> responseData = response.getData();
				Log.i(tag, callurl + " (Status) => " + response.getStatus());
				Log.i(tag, callurl + " (Code) => " + response.getCode());
				Log.i(tag, callurl + " (Message) => " + response.getMessage());
				isProcessing = false;
				Bundle bundle = new Bundle();
				bundle.putString("oldNumber", oldMobileNumber);
				bundle.putString("newNumber", newMobileNumber);
				// A task error still opens the verification screen, carrying the server message as
				// errorMsg, and the "timeout" value when the error data has a usable one.
				try {
					bundle.putLong("timeOut", Long.parseLong(responseData.get("timeout").toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				bundle.putString("errorMsg", response.getMessage());
				isProcessing = false;
				toVerificationActivity(bundle);
				dismissLoadingDialog();

			}
		});
		// Runs the request in parallel on the thread-pool executor instead of the default serial
		// executor.
		curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Always returns RESULT_OK with an empty intent, both from the back key and from the toolbar's
	 * up arrow.
	 */
	@Override
	public void onBackPressed() {

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();

	}

	/**
	 * Copies the bundle into intent extras with defaults: "" for any number or message that is
	 * missing and 0 for a missing timeout. A success reply therefore passes errorMsg as "".
	 */
	public void toVerificationActivity(Bundle bundle) {
		Intent toVerificationActivity = new Intent(this, VerificationActivity.class);

		toVerificationActivity.putExtra("oldNumber", bundle.getString("oldNumber", ""));
		toVerificationActivity.putExtra("newNumber", bundle.getString("newNumber", ""));
		toVerificationActivity.putExtra("timeOut", bundle.getLong("timeOut", 0));
		toVerificationActivity.putExtra("errorMsg", bundle.getString("errorMsg", ""));
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing VerificationActivity in this task and
		// finishes any activities above it.
		toVerificationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Log.i(tag, "dd=>" + toVerificationActivity);
		startActivityForResult(toVerificationActivity, VERIFICATION_REQUEST_CODE);
		isProcessing = false;
	}

	/**
	 * Chooses the starting country: first the SIM's country ISO, then the default locale's
	 * country, and finally "us" when both are empty. It then looks up that country's dialling code
	 * and name.
	 */
	public void getLineNumber() {
		TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		Log.i(tag, "sim country iso = " + tMgr.getSimCountryIso());

		countryCode = tMgr.getSimCountryIso();
		if (countryCode == null || countryCode.length() == 0) {
			countryCode = Locale.getDefault().getCountry();
			if (countryCode == null || countryCode.length() == 0) {
				countryCode = "us";
			}
		}

		// Mode 0 means a lookup by countryCode. The nation argument is not read in this mode.
		readCountryLanguage(0, null);
	}

	/**
	 * Reads the whole country XML asset into one string and walks the element children of the
	 * first "language" node. Each child carries a country_code attribute, a phone_code attribute
	 * and a name in its node value.
	 */
	private void readCountryLanguage(int mode, String nation) {
		try {
			Log.i(tag, "readCountryLanguage()");
			InputStream inputStream = getAssets().open("language/lang_world_country.xml");
			// The buffer is sized from available(), and a single read fills it.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			String xml = new String(buffer);
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(xml);
			Log.i(tag, "ddd=>" + doc);
			NodeList nodeList = doc.getElementsByTagName("language");
			NodeList countryNodeList = nodeList.item(0).getChildNodes();
			for (int i = 0; i < countryNodeList.getLength(); i++) {
				if (countryNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) countryNodeList.item(i);
					// Children with an empty or missing country_code are skipped. The comparison
					// ignores case, so "us" matches "US".
					if (mode == 0) {//get country data based on country code
						if (child.getAttribute("country_code") != null && !child.getAttribute("country_code").equals("")) {
							if (countryCode.toUpperCase().equals(child.getAttribute("country_code").toUpperCase())) {
								countryPhoneCode = child.getAttribute("phone_code");
								countryName = parser.getNodeValue(child);

								// One match seeds both rows, so the old and new numbers start with
								// the same country.
								countryPhoneCode2 = child.getAttribute("phone_code");
								countryName2 = parser.getNodeValue(child);
							}
						}

					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private SMSReceiver smsReceiver;

	public void registerSMS() {
	}

	/**
	 * Unregistering smsReceiver is wrapped in a try block, and any exception it throws is printed,
	 * so super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		Log.i(tag, "onDestroy()");
		try {
			unregisterReceiver(smsReceiver);
			Log.i(tag, "off");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

	/**
	 * Feeds each character of the input to a fresh AsYouTypeFormatter for the region in
	 * countryCode and returns the formatter's last output. The input is returned unchanged when no
	 * region is set.
	 */
	private String addPhoneNumberFormat(String phoneNoUnFormatted) {
		String temp = "";
		if (countryCode == null || countryCode.equals("")) {
			return phoneNoUnFormatted;
		}

		Log.i(tag, "addPhoneNumberFormat countryCode: " + countryCode + " number: " + phoneNoUnFormatted);
		AsYouTypeFormatter asYouTypeFormatter = phoneUtil.getAsYouTypeFormatter(countryCode);
		// The formatter is stateful, so every character must go through it in order. The return
		// value of the final call is the fully formatted string, and an empty input returns "".
		for (int i = 0; i < phoneNoUnFormatted.length(); i++) {
			temp = asYouTypeFormatter.inputDigit(phoneNoUnFormatted.charAt(i));
		}
		Log.i(tag, "temp: " + temp);
		return temp;
	}

	/**
	 * Builds an AlertDialog from a type key and an optional text that is placed into the formatted
	 * messages. In most cases OK also hides the loading overlay and clears isProcessing.
	 */
	public void displayDialog(String type, String text) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (type) {
			case NO_CONNECTION: {
				builder.setTitle(R.string.all_dialog_title_no_internet_connection);
				builder.setMessage(R.string.all_dialog_message_network_connection_error);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case EMPTY_PHONE_NUMBER_OLD: {
				builder.setMessage(R.string.change_number_dialog_msg_enter_old_phone);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case EMPTY_PHONE_NUMBER_NEW: {
				builder.setMessage(R.string.change_number_dialog_msg_no_empty_new_phone_number);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case SAME_PHONE_NUMBER: {
				builder.setMessage(R.string.change_number_dialog_msg_same_old_new_phone_number);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case INVALID_PHONE_NUMBER: {
				// The text argument fills the country name into the invalid-number message.
				builder.setMessage(getResources().getString(R.string.all_dialog_msg_invalid_phone_number, text));
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
					}
				});
			}
			break;
			case OLD_LONG_PHONE_NUMBER: {
				builder.setMessage(getString(R.string.change_number_dialog_msg_long_old_phone_number, text));
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case NEW_LONG_PHONE_NUMBER: {
				builder.setMessage(getString(R.string.change_number_dialog_msg_long_new_phone_number, text));
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case OLD_SHORT_PHONE_NUMBER: {
				builder.setMessage(getString(R.string.all_dialog_msg_short_phone_number, text));
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case NEW_SHORT_PHONE_NUMBER: {
				builder.setMessage(getString(R.string.all_dialog_msg_short_phone_number, text));
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case INVALID_COUNTRY_CODE: {
				builder.setMessage(R.string.change_number_dialog_msg_invalid_country_code_old);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case INVALID_COUNTRY_CODE_2: {
				builder.setMessage(R.string.change_number_dialog_msg_invalid_country_code_new);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case ERROR_PHONE_NUMBER: {
				builder.setMessage(R.string.all_dialog_msg_phone_number_not_match);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case ERROR: {
				builder.setTitle(R.string.all_dialog_title_error);
				builder.setMessage(R.string.all_dialog_msg_some_errors_happened);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
						isProcessing = false;
					}
				});
			}
			break;
			case NO_PHONE_NUMBER: {
				builder.setMessage(R.string.all_dialog_msg_no_phone_number_error);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismissLoadingDialog();
					}
				});
			}
			break;
			// Any key not listed above shows a generic invalid-request message, and this dialog
			// can be cancelled.
			default: {
				builder.setMessage(R.string.all_dialog_invalid_request);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						isProcessing = false;
						dismissLoadingDialog();
					}
				});
			}
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Walks the view tree from the root. Every view that is not an EditText gets a touch listener
	 * that hides the keyboard, so tapping outside the fields closes it.
	 */
	public void setupUI(View view) {

		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					closeKeyboard();
					// Returning false leaves the touch unconsumed, so buttons and other views
					// still get their normal click handling.
					return false;
				}

			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {

			// Recursion reaches every nested container, so deep layouts are covered as well.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

				View innerView = ((ViewGroup) view).getChildAt(i);

				setupUI(innerView);
			}
		}
	}

	/**
	 * Shows the overlay only if the activity is not finishing and the overlay is not already
	 * visible, so repeated calls do nothing. A null label hides and clears the text line.
	 */
	public void displayLoadingDialog(String loadingLabel) {
		try {
			if (!isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
				Log.i(tag, "Display Loading...");
				if (loadingLabel != null) {
					loadingText.setVisibility(View.VISIBLE);
					loadingText.setText(loadingLabel);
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
	 * Hides the overlay only while it is showing and the activity is not finishing. Exceptions
	 * thrown by the dialog are caught and printed.
	 */
	public void dismissLoadingDialog() {

		try {
			if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
				Log.i(tag, "Dismiss Loading...");
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the soft keyboard for the windows of both number fields, whichever one currently has
	 * focus.
	 */
	public void closeKeyboard() {
		Log.i(tag, "closeKeyboard");
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(oldPhoneNumber.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(newNumber.getWindowToken(), 0);
	}
}
