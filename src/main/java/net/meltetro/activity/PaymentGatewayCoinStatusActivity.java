/*
 * Shows one coin's payment-gateway setting for a business, lets the user turn it on or off and
 * edit its destination address, and sends the change to the server. onCreate finds the views and
 * reads the PaymentGateway and businessId from the Intent. It then paints the screen from that
 * object, asks the server for the current status and address, and repaints when the reply arrives.
 * The paymentGateway field is the shared state: both the fetch callback and the Save handler write
 * its status and address before using them. The order in onCreate matters because readIntent
 * replaces the placeholders from initLocalVariables before the toolbar and display read them.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.PaymentGateway;
import net.meltetro.util.AlertDialogManager;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Serves as the click listener for the copy icon and the Save button; onClick tells them apart by
 * view id.
 */
public class PaymentGatewayCoinStatusActivity extends AppCompatActivity implements View.OnClickListener {
    private String tag = getClass().getSimpleName();

    private XunApplication application;
    private Toolbar tbCoinStatus;
    private ImageView ivCoinImage;
    private TextView tvCoinName;
    private SwitchCompat swtcptStatus;
    private EditText etDestinationAddr;
    private ImageView ivCopyAddress;
    private Button btnSave;

    /**
     * Carries the coin type, name, status as the string "1" or "0", and address. readIntent
     * replaces it wholesale, and the fetch reply and Save update it in place.
     */
    private PaymentGateway paymentGateway;
    private String businessId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway_coin_status);
        initUiVariables();
        initLocalVariables();
        // Callers must supply a "paymentGateway" extra, because setupToolbar and displayUi read
        // its fields right after this.
        readIntent();
        setupToolbar();
        initViewListener();
        displayUi();
        callAPIGetLatestData();
    }

    private void initUiVariables() {
        tbCoinStatus = findViewById(R.id.tbCoinStatus);
        ivCoinImage = findViewById(R.id.ivCoinImage);
        tvCoinName = findViewById(R.id.tvCoinName);
        swtcptStatus = findViewById(R.id.swtcptStatus);
        etDestinationAddr = findViewById(R.id.etDestinationAddr);
        ivCopyAddress = findViewById(R.id.ivCopyAddress);
        btnSave = findViewById(R.id.btnSave);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        // Placeholders only; readIntent overwrites both straight away.
        paymentGateway = new PaymentGateway();
        businessId = "";
    }

    private void readIntent() {
        Intent intent = getIntent();
        paymentGateway = (PaymentGateway) intent.getSerializableExtra("paymentGateway");
        businessId = intent.getStringExtra("businessId");
    }

    private void setupToolbar() {
        tbCoinStatus.setTitle(paymentGateway.getCoinName());
        setSupportActionBar(tbCoinStatus);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initViewListener() {
        // Keeps the address field editable only while the switch is on, the same rule displayUi
        // applies from the stored status.
        swtcptStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etDestinationAddr.setEnabled(true);
                } else {
                    etDestinationAddr.setEnabled(false);
                }
            }
        });
        ivCopyAddress.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    private void displayUi() {
        tvCoinName.setText(paymentGateway.getCoinName());

        // Any status other than exactly "1" shows as disabled and locks the address field.
        if (paymentGateway.getStatus().equals("1")) {  // 0 = disable, 1 = enable
            swtcptStatus.setChecked(true);
            etDestinationAddr.setEnabled(true);
        } else {
            swtcptStatus.setChecked(false);
            etDestinationAddr.setEnabled(false);
        }

        etDestinationAddr.setText(paymentGateway.getDestinationAddr());
        ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(paymentGateway.getCoinType()));
    }

    private void callAPIGetLatestData() {
        // Looks up this business and coin type for the current user's encoded stream JID. The
        // reply is read as a HashMap keyed by coin type, whose value is JSON text with "status"
        // and "destination_address".
        PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayDestinationAddr(this, General.getEncodeStreamJID(this, application.getUsername()), businessId, paymentGateway.getCoinType(), null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
            @Override
            public void onAPICallbackListener(Object objectResult) {
                System.out.println("alertdialog negative string = " + objectResult.toString());
                HashMap<String, Object> hashMapResult = (HashMap<String, Object>) objectResult;
                // A reply without this coin's key leaves the screen showing the Intent data.
                if (hashMapResult.containsKey(paymentGateway.getCoinType())) {
                    try {
                        JSONObject jsonResult = new JSONObject(hashMapResult.get(paymentGateway.getCoinType()).toString());

                        paymentGateway.setStatus(jsonResult.getString("status")); // 0 = disable, 1 = enable
                        paymentGateway.setDestinationAddr(jsonResult.getString("destination_address"));

                        // Repainting also overwrites anything the user typed into the address
                        // field before the reply arrived.
                        displayUi();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // Blank means empty or whitespace only. Such input gets a dialog, and nothing is
                // sent.
                if (StringUtils.isNotBlank(etDestinationAddr.getText().toString())) {
                    if(swtcptStatus.isChecked()) {
                        paymentGateway.setStatus("1"); // 0 = disable, 1 = enable
                    } else {
                        paymentGateway.setStatus("0"); // 0 = disable, 1 = enable
                    }
                    // The model is updated before the request, so it keeps the new values even if
                    // the server then rejects them.
                    paymentGateway.setDestinationAddr(etDestinationAddr.getText().toString());

                    JSONObject parameters = new JSONObject();
                    try {
                        // Here the JID is built as username + "@" + BuildConfig.host rather than
                        // through General.getEncodeStreamJID as in the fetch.
                        parameters.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                        parameters.put("business_id", businessId);
                        parameters.put("wallet_type", paymentGateway.getCoinType());
                        parameters.put("destination_address", paymentGateway.getDestinationAddr());
                        parameters.put("status", paymentGateway.getStatus());

                        PaymentGatewayUtil.callTheNuxAPISetPaymentGatewayDestinationAddr(this, parameters, null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                            @Override
                            public void onAPICallbackListener(Object objectResult) {
                                CurlResponse curlResponse = (CurlResponse) objectResult;
                                // Server code "1" means the change was saved, and confirming the
                                // dialog closes the screen. Any other code shows the server's
                                // message and leaves the screen open for another try.
                                if (curlResponse.getCode().equals("1")) {
                                    AlertDialogManager.displayAlertDialog(PaymentGatewayCoinStatusActivity.this, "", "Data updated successful", getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                                        @Override
                                        public void onPositiveButton(Object object) {
                                            finish();
                                        }
                                    });
                                } else {
                                    AlertDialogManager.displayAlertDialog(PaymentGatewayCoinStatusActivity.this, "", curlResponse.getMessage(), getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                                        @Override
                                        public void onPositiveButton(Object object) {
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure while building the parameters or starting the call is only
                        // logged, and the user sees no dialog.
                        e.printStackTrace();
                    }

                } else {
                    AlertDialogManager.displayAlertDialog(this, "", "Destination Address cannot be empty.", getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                        @Override
                        public void onPositiveButton(Object object) {
                            System.out.println("alertdialog positive string = " + object.toString());
                        }
                    });
                }
                break;
            case R.id.ivCopyAddress:
                // Nothing is copied while the field is blank. The toast text is handed to
                // General.copyStringToClipBoard along with the address.
                if (StringUtils.isNotBlank(etDestinationAddr.getText())) {
                    General.copyStringToClipBoard(this, etDestinationAddr.getText().toString(), getString(R.string.payment_gateway_coin_status_toast_des_addr_copied));
                }
                break;

        }
    }
}
