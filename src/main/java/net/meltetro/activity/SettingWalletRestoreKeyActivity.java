package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.meltetro.R;
import net.meltetro.XunApplication;

/**
 * Restores the wallet from the encrypted key backup (the text sent by the email backup): the
 * pasted text goes to XunApplication.importEncryptedPrivateKey, whose answer arrives as the
 * "importEncryptedPrivateKeyResponse" broadcast.
 */
public class SettingWalletRestoreKeyActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    private Toolbar toolbar;
    private EditText etPrivateKey;
    private Button btnRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_wallet_restore_key);

        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        initUiVariables();
        setupToolbar();
        initViewListener();
        setupBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.restoreKeyToolbar);
        etPrivateKey = findViewById(R.id.restoreKeyInput);
        btnRestore = findViewById(R.id.restoreKeyButton);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.restore_key_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void initViewListener() {
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = etPrivateKey.getText().toString().trim();
                if (key.isEmpty()) {
                    etPrivateKey.setError(getString(R.string.restore_key_empty));
                    return;
                }
                application.importEncryptedPrivateKey(key);
            }
        });
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra("status");
                new AlertDialog.Builder(SettingWalletRestoreKeyActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(intent.getStringExtra("message"))
                        .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if ("success".equalsIgnoreCase(status)) {
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("importEncryptedPrivateKeyResponse"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
