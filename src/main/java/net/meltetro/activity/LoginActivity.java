package net.meltetro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;

import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.LoginFragment;
import net.meltetro.fragment.VerificationFragment;
import net.meltetro.model.CurlResponse;
import net.meltetro.receiver.SMSReceiver;
import net.meltetro.util.CurlWebService;

/**
 * Sign-in: phone number entry (LoginFragment), then the SMS code (VerificationActivity). The
 * hosted fragments make their requests through callWebservice and get the replies back in their
 * handleWebserviceCallBack.
 */
public class LoginActivity extends BaseActivity {

    private String tag = getClass().getSimpleName();
    private static final int COUNTRY_SELECTION_REQUEST_CODE = 1;
    private static final String LOGIN_TAG = "Login";

    private XunApplication application;
    private Toolbar toolbar;
    private SMSReceiver smsReceiver;
    // Extras and reply of the last verify-code request, handed to VerificationActivity
    private Bundle lastRequestExtras;
    private CurlResponse lastResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_login);

        initLocalVariables();
        initUiVariables();
        setupToolbar();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.loginFrame, new LoginFragment(), LOGIN_TAG)
                    .commit();
        }
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.loginToolbar);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    public void goToCountrySelection() {
        Log.i(tag, "goToCountrySelection()");
        Intent intent = new Intent(this, CountrySelectionActivity.class);
        startActivityForResult(intent, COUNTRY_SELECTION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COUNTRY_SELECTION_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_TAG);
            if (loginFragment != null) {
                loginFragment.updateCountryLanguage(data.getStringExtra("countryName"), data.getStringExtra("countryCode"),
                        data.getStringExtra("countryImage"), data.getStringExtra("phoneCode"));
            }
        }
    }

    /**
     * Asks the user to confirm the number; on Yes the verify-code request named by the bundle's
     * "callurl" is sent.
     */
    public void displayVerifyDialog(String message, final Bundle bundle) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setNegativeButton(R.string.login_dialog_edit, null)
                .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        displayLoadingDialog(getString(R.string.login_dialog_loading_requesting_code));
                        callWebservice(bundle.getString("callurl"), CurlWebService.RequestMethod.GET, "", bundle);
                    }
                })
                .show();
    }

    public void verifyErrorDialog(String countryName) {
        displayCommonDialog(getString(R.string.login_dialog_msg_invalid_number, countryName), null);
    }

    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String jsonInput, final Bundle extras) {
        Log.i(tag, "callWebservice() " + callurl);
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl + " (Code) => " + curlResponse.getCode());
                if (callurl.contains("/xun/register/verifycode/get")) {
                    lastRequestExtras = extras;
                    lastResponse = curlResponse;
                }
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.loginFrame);
                if (fragment instanceof LoginFragment) {
                    ((LoginFragment) fragment).handleWebserviceCallBack(callurl, curlResponse, extras);
                } else if (fragment instanceof VerificationFragment) {
                    ((VerificationFragment) fragment).handleWebserviceCallBack(callurl, curlResponse, extras);
                }
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, callurl + " (Error) => " + curlResponse.getMessage());
                dismissLoadingDialog();
                displayCommonDialog(curlResponse.getMessage(), null);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                dismissLoadingDialog();
                connectErrorDialog();
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The code was sent: listen for the SMS (SMSReceiver hands the code to VerificationActivity
     * through SMSService) and open the code entry for the number just confirmed. The "mobileNumber"
     * extra selects VerificationActivity's registration path; it routes a new user on to
     * SetupProfileActivity and a returning one to Restore2Activity.
     */
    public void registerSMS() {
        Log.i(tag, "registerSMS()");
        if (smsReceiver == null) {
            smsReceiver = new SMSReceiver();
            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }

        Intent intent = new Intent(this, VerificationActivity.class);
        if (lastRequestExtras != null) {
            intent.putExtra("oldNumber", lastRequestExtras.getString("mobile"));
            intent.putExtra("mobileNumber", lastRequestExtras.getString("mobileNumber"));
        }
        if (lastResponse != null && lastResponse.getData() != null) {
            Map<String, Object> data = lastResponse.getData();
            if (data.get("timeout") != null) {
                intent.putExtra("timeOut", Long.valueOf(data.get("timeout").toString()));
            }
        }
        startActivity(intent);
    }

    /**
     * Signed in: SplashActivity routes to profile setup or home as for any start.
     */
    public void goToMainMenu() {
        Log.i(tag, "goToMainMenu()");
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
