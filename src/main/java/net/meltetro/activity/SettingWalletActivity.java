/*
 * Shows the wallet settings menu and sends each row tap to another screen. The layout is set once
 * in onCreate. onResume then finds the toolbar and rows and makes this activity their single click
 * listener, so those lookups can rely on the content view being in place. onClick picks the target
 * by view ID: security, backup and callback open their screens directly, while restore first asks
 * in a dialog which restore screen to open.
 */
package net.meltetro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class SettingWalletActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SettingWalletActivity";

    private XunApplication application;

    LinearLayout walletSecurityActivity;
    LinearLayout walletBackupActivity;
    LinearLayout walletRestoreActivity;

    Toolbar settingWalletToolbar;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_wallet);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These run on every resume, so the toolbar and listeners are set up again each time the
        // screen comes back to the front. Setting a click listener replaces the earlier one, so
        // the repeats do not stack.
        toolbarSetup();
        initViews();
    }

    private void toolbarSetup() {
        settingWalletToolbar = findViewById(R.id.settingWalletToolbar);
        settingWalletToolbar.setTitle(this.getResources().getString(R.string.setting_wallet_activity_title));

        setSupportActionBar(settingWalletToolbar);
        // getSupportActionBar reflects this toolbar only after the setSupportActionBar call above,
        // so these calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just finishes this activity, which returns to the screen beneath it on the back
        // stack.
        finish();
        return true;
    }

    private void initViews () {
        walletSecurityActivity = findViewById(R.id.walletSecurityRow);
        walletBackupActivity = findViewById(R.id.walletBackupRow);
        walletRestoreActivity = findViewById(R.id.walletRestoreRow);

        walletSecurityActivity.setOnClickListener(this);
        walletBackupActivity.setOnClickListener(this);
        walletRestoreActivity.setOnClickListener(this);

        // The callback row uses the same listener but is not kept in a field, because onClick only
        // needs its ID.
        View callback = (LinearLayout) findViewById(R.id.walletCallbackRow);
        callback.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.walletSecurityRow:
                Intent walletSecurity = new Intent(SettingWalletActivity.this, SettingWalletSecurityActivity.class);
                startActivity(walletSecurity);
                break;
            case R.id.walletBackupRow:
                Intent walletBackup = new Intent(SettingWalletActivity.this, SettingWalletBackupActivity.class);
                startActivity(walletBackup);
                break;
            case R.id.walletRestoreRow:
                promptNoWalletDialog();
                break;
            case R.id.walletCallbackRow:
                Log.d(TAG, "wallet callback row?");
                // No extras are added, so the callback screen gets an empty type and falls back to
                // its default user callback mode.
                Intent walletCallback = new Intent(SettingWalletActivity.this, SettingWalletCallbackActivity.class);
                startActivity(walletCallback);
                break;
        }
    }

    /**
     * Builds a dialog that back presses and outside taps cannot close, so the user must pick one
     * of three buttons. Positive opens the drive restore screen, negative opens the key restore
     * screen, and neutral only closes the dialog. The created dialog is kept in alertDialog.
     */
    private void promptNoWalletDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(R.string.restore_wallet_dialog_title)
                .setCancelable(false)
                .setMessage(R.string.restore_wallet_dialog_message)
                .setPositiveButton(R.string.restore_wallet_dialog_google_drive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is closed before the next screen starts, so it is not still
                        // showing when the user comes back.
                        dialogInterface.dismiss();

                        Intent intent = new Intent(SettingWalletActivity.this, SettingWalletRestoreDriveActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.restore_wallet_dialog_key_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        Intent intent = new Intent(SettingWalletActivity.this, SettingWalletRestoreKeyActivity.class);
                        startActivity(intent);
                    }
                })
                .setNeutralButton(R.string.restore_wallet_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
