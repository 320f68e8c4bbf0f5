/*
 * Account settings screen with three rows, each opening another screen: change number, delete
 * account and privacy. The layout is inflated in onCreate, but the toolbar, row views and click
 * wiring are set up in onResume, so they are redone each time the screen returns. The activity
 * itself is the single click listener and routes clicks by view id.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.BlockedUserDBHelper;

public class AccountActivity extends AppCompatActivity implements View.OnClickListener{

    LinearLayout changeNumberRow, privacyRow, deleteAccountRow;
    Toolbar accountToolbar;
    private static final String TAG = "AccountActivity";
    private XunApplication application;
    private BlockedUserDBHelper blockedUserDBHelper;
    TextView blockedUserCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbarSetup();
        initViews();
        blockedUserDBHelper = new BlockedUserDBHelper(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow just finishes, going back to the previous screen.
        finish();
        return true;
    }
    private void toolbarSetup(){
        accountToolbar = findViewById(R.id.accountToolbar);
        accountToolbar.setTitle(R.string.account_action_bar_title);
        this.setSupportActionBar(accountToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces the default up arrow with the back drawable; this must follow
        // setSupportActionBar, or getSupportActionBar is null.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }
    private void initViews(){
        changeNumberRow = findViewById(R.id.accountChangeNumberRow);
        deleteAccountRow = findViewById(R.id.accountDeleteAccountRow);
        privacyRow = findViewById(R.id.privacyRow);

        // All three rows share this activity as their listener, so onClick must tell them apart by
        // view id.
        changeNumberRow.setOnClickListener(this);
        deleteAccountRow.setOnClickListener(this);
        privacyRow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed below fall through the switch and do nothing.
        switch (v.getId()){
            case R.id.accountChangeNumberRow:
             Intent intent = new Intent( this, ChangeNumberDescriptionActivity.class);
                startActivity(intent);
                break;
            case R.id.accountDeleteAccountRow:
                Intent intent2 = new Intent( this, DeleteAccountActivity.class);
                startActivity(intent2);
                break;
            case R.id.privacyRow:
                Intent intent4 = new Intent( this, PrivacyActivity.class);
                startActivity(intent4);
                break;
        }
    }
}
