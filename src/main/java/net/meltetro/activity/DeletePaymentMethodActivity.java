/*
 * Shows the details of one payment method handed over in the intent and lets the user delete it
 * after a confirmation dialog. onCreate finds the views, creates helpers and a placeholder
 * PaymentMethod, then replaces it from the intent before the toolbar and display read it. A
 * confirmed delete sends a JSON request through MarketplaceUtil with the loading dialog. The
 * screen closes when the local "EndDeletePaymentMethod" broadcast arrives, and onDestroy
 * unregisters that receiver.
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
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.PaymentMethod;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePaymentMethodActivity extends AppCompatActivity {
    private XunApplication application;
    private SharedPreferences sharedPreferences;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Passed to the delete call and dismissed when the end-of-delete broadcast arrives.
     */
    private Dialog loadingDialog;
    private PaymentMethod paymentMethod;
    private Toolbar toolbar;

    private ImageView ivPaymentMethodIcon, ivQrCode;
    private TextView tvPaymentMethodName, tvAccNo, tvLabelAccNo, tvCountry;
    private EmojiTextView etvUserName;
    private LinearLayout llQrCode, llCountryRow;
    private Button btnDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_payment_method);

        initUiVariables();
        initLocalVariables();
        readIntent();
        setupToolbar();
        initViewListener();
        setupAdapter();
        displayUI();
        setupBroadcastReceiver();
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.tbDeletePaymentMethod);
        ivPaymentMethodIcon = findViewById(R.id.ivPaymentMethodIcon);
        tvPaymentMethodName = findViewById(R.id.tvPaymentMethodName);
        etvUserName = findViewById(R.id.etvUserName);
        tvLabelAccNo = findViewById(R.id.tvLabelAccNo);
        tvAccNo = findViewById(R.id.tvAccNo);
        ivQrCode = findViewById(R.id.ivQrCode);
        btnDelete = findViewById(R.id.btnDelete);
        llQrCode = findViewById(R.id.llQrCode);
        llCountryRow = findViewById(R.id.llCountryRow);
        tvCountry = findViewById(R.id.tvCountry);

    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);
        // Placeholder that readIntent replaces with the method passed by the caller.
        paymentMethod = new PaymentMethod();
    }

    private void readIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            // The caller must put a serializable PaymentMethod under "SelectedPM".
            paymentMethod = (PaymentMethod) intent.getSerializableExtra("SelectedPM");
        }
    }

    private void setupToolbar() {
        toolbar.setTitle(paymentMethod.getName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupAdapter() {

    }

    private void initViewListener() {
        btnDelete.setOnClickListener(v -> promptConfirmDeleteDialog());
    }

    private void displayUI() {
        // Icon file name is the lowercased name with spaces turned into underscores plus a type
        // suffix from General, for example "My Bank" becomes "my_bank" followed by that suffix.
        String fileName = paymentMethod.getName().toLowerCase().replace(" ","_") + General.getIconFileType(paymentMethod.getImage());
        ContextWrapper cw = new ContextWrapper(this);
        // Context.getDir gives a private app directory with this name and creates it if needed.
        File directory = cw.getDir("payment_method_icon", Context.MODE_PRIVATE);
        File iconFile = new File(directory, fileName);
        // A null bitmap falls back to the default bank drawable below.
        Bitmap iconBitmap = General.getImageFromFile(DeletePaymentMethodActivity.this, iconFile, paymentMethod.getImage(), "payment_method_icon", fileName,
                false);

        if (iconBitmap != null) {
            ivPaymentMethodIcon.setImageBitmap(iconBitmap);
        } else {
            ivPaymentMethodIcon.setImageResource(R.drawable.default_bank);
        }

        tvPaymentMethodName.setText(paymentMethod.getName());
        etvUserName.setText(paymentMethod.getAccountName());
        tvAccNo.setText(paymentMethod.getAccountNo());
        etvUserName.setText(paymentMethod.getAccountName());

        // Three specific payment-type strings each get their own account label; any other type is
        // labelled as an account number.
        if(paymentMethod.getPaymentType().equals("Alipay")){
            tvLabelAccNo.setText(getString(R.string.add_new_pm_label_alipay_id));
        } else if(paymentMethod.getPaymentType().equals("Wechat Pay")){
            tvLabelAccNo.setText(getString(R.string.add_new_pm_label_wechat_id));
        } else if(paymentMethod.getPaymentType().equals("Paypal")){
                tvLabelAccNo.setText(getString(R.string.add_new_pm_label_email));
        } else{
            tvLabelAccNo.setText(R.string.add_new_pm_label_account_number);
        }

        // The country row is hidden when the method has no country and shown with its text
        // otherwise.
        if(paymentMethod.getCountry().isEmpty() || paymentMethod.getCountry().equals("")){
            llCountryRow.setVisibility(View.GONE);
        } else{
            llCountryRow.setVisibility(View.VISIBLE);
            tvCountry.setText(paymentMethod.getCountry());
        }

        //Add QR and show
        if (paymentMethod.getQrCodeString().isEmpty()){
            // Without a QR string the QR section is hidden.
            llQrCode.setVisibility(View.GONE);
        } else {
            try {
                // If encoding throws, the image stays unset but the QR section is still made
                // visible.
                ivQrCode.setImageBitmap(General.TextToImageEncode(paymentMethod.getQrCodeString(),DeletePaymentMethodActivity.this));
            } catch (WriterException e) {
                e.printStackTrace();
            }
            llQrCode.setVisibility(View.VISIBLE);
        }

    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {

                    // The end-of-delete broadcast finishes the screen and dismisses the loading
                    // dialog.
                    case "EndDeletePaymentMethod":
                        finish();
                        MarketplaceUtil.dismissLoadingDialogMP(DeletePaymentMethodActivity.this, loadingDialog);
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EndDeletePaymentMethod");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void promptConfirmDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Yes dismisses the dialog and then starts the delete; No only dismisses it.
        builder.setMessage(R.string.delete_pm_dialog_msg_delete_confirmation)
                .setPositiveButton(R.string.all_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deletePaymentMethod();
                    }
                })
                .setNegativeButton(R.string.all_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void deletePaymentMethod() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The stream id is the stored username plus "@" plus the build host, so a missing
            // username yields "@" followed by the host.
            jsonObject.put("stream_jid", sharedPreferences.getString("username","") + "@" + BuildConfig.host);
            jsonObject.put("id", paymentMethod.getRecordId());
            // The record id goes both inside the JSON body and as a separate argument.
            MarketplaceUtil.callXunAPIDeletePaymentMethod(DeletePaymentMethodActivity.this, jsonObject, paymentMethod.getRecordId(), loadingDialog);

        } catch (JSONException e) {
            e.printStackTrace();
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

        // Pairs with the registration in setupBroadcastReceiver called from onCreate.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }
}
