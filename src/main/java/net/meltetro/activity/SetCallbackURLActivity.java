package net.meltetro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.BusinessUtil;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;

/**
 * Shows and sets the URL the payment gateway calls back for this business
 * (/xun/app/paymentgateway/callbackurl/get and /set).
 */
public class SetCallbackURLActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private XunApplication application;
    private Dialog loadingDialog;
    private String businessId = "";

    private Toolbar toolbar;
    private EditText etCallbackUrl;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_callback_url);

        application = (XunApplication) getApplication();
        loadingDialog = BusinessUtil.setupLoadingDialogBS(this);
        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
        initViewListener();
        loadCallbackUrl();
    }

    private void readIntent(Intent intent) {
        if (intent.getStringExtra("businessId") != null) {
            businessId = intent.getStringExtra("businessId");
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.setCallbackUrlToolbar);
        etCallbackUrl = findViewById(R.id.setCallbackUrlInput);
        btnSave = findViewById(R.id.setCallbackUrlSave);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.set_callback_url_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void loadCallbackUrl() {
        PaymentGatewayUtil.callTheNuxAPIGetBusinessCallbackURL(this, General.getEncodeStreamJID(this, application.getUsername()), businessId, loadingDialog,
                new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                    @Override
                    public void onAPICallbackListener(Object data) {
                        if (data != null) {
                            etCallbackUrl.setText(data.toString());
                        }
                    }
                });
    }

    private void initViewListener() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = etCallbackUrl.getText().toString().trim();
                if (!Patterns.WEB_URL.matcher(url).matches()) {
                    etCallbackUrl.setError(getString(R.string.set_callback_url_invalid));
                    return;
                }
                JSONObject body = new JSONObject();
                try {
                    body.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                    body.put("business_id", businessId);
                    body.put("callback_url", url);
                } catch (JSONException e) {
                    Log.d(tag, "save: " + e.getMessage());
                    return;
                }
                PaymentGatewayUtil.callTheNuxAPISetBusinessCallbackURL(SetCallbackURLActivity.this, body, loadingDialog,
                        new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                            @Override
                            public void onAPICallbackListener(Object data) {
                                Toast.makeText(SetCallbackURLActivity.this, ((CurlResponse) data).getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
