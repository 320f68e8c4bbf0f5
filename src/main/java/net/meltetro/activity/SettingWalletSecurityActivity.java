/*
 * Lets the user require device-credential confirmation for opening the wallet and for wallet
 * transactions, and stores each choice in the shared XunApplication settings. onCreate loads the
 * saved flags into two switches, then initAuthView forces both off when the device has no secure
 * lock screen or runs below Lollipop. A click on a switch, which has already flipped it, opens the
 * system credential screen. onActivityResult keeps the new state on success or flips it back on
 * cancel, then saves it. The application's walletCanAcceptAuthenticate flag stays false while a
 * prompt is open, so a second prompt cannot start.
 */
package net.meltetro.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class SettingWalletSecurityActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SettingWalletSecurityActivity";
    private KeyguardManager mKeyguardManager;
    private XunApplication application;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * switch a returned credential check belongs to.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_OPEN_WALLET = 1912;
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_TRANSACTION = 1913;

    Toolbar settingWalletSecurityToolbar;
    SwitchCompat walletSecurityOpenWalletSwitch, walletSecurityTransactionSwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_wallet_security);
        toolbarSetup();
        initViews();
        // initAuthView must run after initViews, because it reads the application field and
        // unchecks the switches that initViews assigned.
        initAuthView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void toolbarSetup(){
        settingWalletSecurityToolbar = findViewById(R.id.settingWalletSecurityToolbar);
        settingWalletSecurityToolbar.setTitle(getResources().getString(R.string.setting_label_security));
        setSupportActionBar(settingWalletSecurityToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initViews(){
        application = (XunApplication) getApplication();

        walletSecurityOpenWalletSwitch = findViewById(R.id.walletSecurityOpenWalletSwitch);
        walletSecurityTransactionSwitch = findViewById(R.id.walletSecurityTransactionSwitch);

        walletSecurityOpenWalletSwitch.setChecked(application.getAuthWalletOpen());
        walletSecurityTransactionSwitch.setChecked(application.getAuthWalletTransaction());

        // Listeners are attached only from Lollipop on, the API level
        // createConfirmDeviceCredentialIntent needs; on older devices initAuthView also forces
        // both settings off.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            walletSecurityOpenWalletSwitch.setOnClickListener(this);
            walletSecurityTransactionSwitch.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // SwitchCompat toggles itself before this listener runs, so the switch already shows the
        // requested state and the credential check decides whether it is kept.
        switch (view.getId()){
            case R.id.walletSecurityOpenWalletSwitch:
                showAuthenticationScreen(REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_OPEN_WALLET, getApplicationContext().getString(R.string.auth_wallet_title_prompt), getApplicationContext().getString(R.string.auth_wallet_desc_prompt));
                break;
            case R.id.walletSecurityTransactionSwitch:
                showAuthenticationScreen(REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_TRANSACTION, getApplicationContext().getString(R.string.auth_wallet_transaction_title_prompt), getApplicationContext().getString(R.string.auth_wallet_transaction_desc_prompt));
                break;
        }
    }

    private void initAuthView() {
        mKeyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Set to true on every creation, so prompts are accepted here even if an earlier request
        // never reported back.
        application.walletCanAcceptAuthenticate = true;

        // Without a secure lock screen there is no credential to confirm, so both stored settings
        // and both switches are reset to off.
        if(!mKeyguardManager.isKeyguardSecure() || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            application.setAuthWalletTransaction(false);
            application.setAuthWalletOpen(false);
            walletSecurityOpenWalletSwitch.setChecked(false);
            walletSecurityTransactionSwitch.setChecked(false);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen(int requestCode, String title, String desc) {
        if(application.walletCanAcceptAuthenticate) {
            // Returns null when the device has no secure lock screen, which the else branch below
            // handles.
            Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(title, desc);
            if (intent != null) {
                // Cleared before launching, so further clicks are ignored until onActivityResult
                // sets it back to true.
                application.walletCanAcceptAuthenticate = false;
                startActivityForResult(intent, requestCode);
            }
            else {
                // No credential screen is available, so the click's toggle is undone and the
                // stored setting stays as it was.
                if(requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_OPEN_WALLET)
                    walletSecurityOpenWalletSwitch.setChecked(!walletSecurityOpenWalletSwitch.isChecked());
                else if(requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_TRANSACTION)
                    walletSecurityTransactionSwitch.setChecked(!walletSecurityTransactionSwitch.isChecked());

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setting_label_security);
                builder.setMessage(R.string.os_auth_not_found);
                builder.setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.create().show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("tag", "QRCode send1 = " + data);
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_OPEN_WALLET:
                // Any result other than RESULT_OK reverts the click's toggle: a switch that was
                // off, turned on by the click and then cancelled goes back to off, and false is
                // saved.
                if (resultCode != RESULT_OK) { //cancel, go back to switch
                    walletSecurityOpenWalletSwitch.setChecked(!walletSecurityOpenWalletSwitch.isChecked());
                }
                // The state left after any revert is what gets saved, so success stores the new
                // value and cancel rewrites the old one.
                application.setAuthWalletOpen(walletSecurityOpenWalletSwitch.isChecked());
                break;

            case REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_TRANSACTION:
                if (resultCode != RESULT_OK) { //cancel, go back to switch
                    walletSecurityTransactionSwitch.setChecked(!walletSecurityTransactionSwitch.isChecked());
                }
                application.setAuthWalletTransaction(walletSecurityTransactionSwitch.isChecked());
                break;
        }
        // Reset for every request code, known or not, so the next click can open a new prompt.
        application.walletCanAcceptAuthenticate = true;
    }
}
