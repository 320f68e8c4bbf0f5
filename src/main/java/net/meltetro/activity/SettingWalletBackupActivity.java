/*
 * Shows the wallet backup menu with two rows: one opens a drive backup screen and the other
 * triggers an email backup. Unlike the wallet settings screen, the toolbar and listeners are set
 * up once in onCreate, right after the layout, and onResume only calls the superclass.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class SettingWalletBackupActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SettingWalletBackupActivity";

    private XunApplication application;

    LinearLayout walletEmailBackupActivity;
    LinearLayout walletGoogleDriveBackupActivity;

    Toolbar settingWalletBackupToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_wallet_backup);

        toolbarSetup();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void toolbarSetup() {
        settingWalletBackupToolbar = findViewById(R.id.settingWalletBackupToolbar);
        settingWalletBackupToolbar.setTitle(this.getResources().getString(R.string.setting_wallet_backup_activity_title));

        setSupportActionBar(settingWalletBackupToolbar);
        // This enables the default up arrow with no custom icon. Tapping it calls
        // onSupportNavigateUp below, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initViews () {
        walletGoogleDriveBackupActivity = findViewById(R.id.walletGoogleDriveBackupRow);
        walletEmailBackupActivity = findViewById(R.id.walletEmailBackupRow);

        // Both rows share this activity as their listener, and onClick tells them apart by view
        // ID.
        walletGoogleDriveBackupActivity.setOnClickListener(this);
        walletEmailBackupActivity.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.walletGoogleDriveBackupRow:
                Intent walletGoogleDriveBackup = new Intent(SettingWalletBackupActivity.this, SettingWalletDriveBackupActivity.class);
                startActivity(walletGoogleDriveBackup);
                break;
            case R.id.walletEmailBackupRow:
                // No screen opens for email. The tap calls sendEncryptedPrivateKeyEmail on the
                // object returned by XunApplication.getContext(), and this screen stays open.
                XunApplication.getContext().sendEncryptedPrivateKeyEmail();
                break;
        }
    }
}
