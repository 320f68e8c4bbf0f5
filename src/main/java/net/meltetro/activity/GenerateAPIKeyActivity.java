/*
 * Collects an expiry date and asks the payment gateway to create an API key for a business whose
 * id comes from the intent. onCreate looks up the views, resets the fields, reads businessId, sets
 * the toolbar and attaches the button listener. Pressing Generate sends the request through
 * PaymentGatewayUtil, and the screen closes only after a success reply and the user confirming the
 * alert.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.AlertDialogManager;
import net.meltetro.util.PaymentGatewayUtil;

import org.json.JSONObject;

public class GenerateAPIKeyActivity extends AppCompatActivity {

    //Debug
    private String tag = getClass().getSimpleName();

    //Object
    private XunApplication application;

    /**
     * businessId comes from the "businessId" extra; expiryDate is captured from the input field
     * when the button is pressed.
     */
    private String businessId, expiryDate;

    //UI
    private Toolbar tbGenerateAPIKey;
    private EditText etExpiryDate;
    private Button btnGenerate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_api_key);

        initUiVariables();
        initLocalVariables();
        readIntent();
        setupToolbar();
        initViewListener();
        displayUi();
    }

    private void initUiVariables() {
        tbGenerateAPIKey = findViewById(R.id.tbGenerateAPIKey);
        etExpiryDate = findViewById(R.id.etExpiryDate);
        btnGenerate = findViewById(R.id.btnGenerate);
    }

    private void initLocalVariables() {
        application = ((XunApplication) getApplication());

        businessId = "";
        expiryDate = "";
    }

    private void readIntent() {
        Intent intent = getIntent();

        businessId = intent.getStringExtra("businessId");
    }

    private void setupToolbar() {
        tbGenerateAPIKey.setTitle(R.string.generate_api_key_action_bar_title);
        setSupportActionBar(tbGenerateAPIKey);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {
        btnGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The expiry text is sent as typed, with no parsing or format check here.
                expiryDate = etExpiryDate.getText().toString();
                JSONObject jsonObject = new JSONObject();

                try {
                    // The stream id is the application's username joined to the build-time host
                    // with "@".
                    jsonObject.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                    jsonObject.put("business_id", businessId);
                    jsonObject.put("expired_at", expiryDate);

                    PaymentGatewayUtil.callTheNuxAPICreatePaymentGatewayAPIKey(GenerateAPIKeyActivity.this, jsonObject, null,
                            new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                                @Override
                                public void onAPICallbackListener(Object object) {
                                    // Only a response code of "1" counts as success; any other
                                    // code shows nothing and leaves the screen open.
                                    if (((CurlResponse) object).getCode().equals("1")) {
                                        AlertDialogManager.displayAlertDialog(GenerateAPIKeyActivity.this, "",
                                                "API Key generated successfully.", getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                                                    @Override
                                                    public void onPositiveButton(Object posString) {
                                                        System.out.println("alertdialog positive string = " + posString.toString());
                                                        // The screen closes only once the success alert is
                                                        // confirmed.
                                                        finish();
                                                    }
                                                });
                                    }
                                }
                            });
                } catch (Exception e) {
                    // Catches JSONException from put and anything the request call throws
                    // synchronously; errors are only printed.
                    e.printStackTrace();
                }
            }
        });
    }

    private void displayUi() {

    }

    /**
     * The toolbar's up arrow just closes the screen without setting a result.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
