/*
 * Shows one API key passed in by intent extra: the key text, its created and expiry dates, and a
 * fixed icon, using the address detail layout. onCreate runs a fixed chain: bind views, get the
 * application, read the intent, set up the toolbar, attach the copy listener, then fill the views.
 * displayUi depends on readIntent having already set apiKey. The copy icon puts the shown key on
 * the clipboard, and the up arrow finishes the activity.
 */
package net.meltetro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.APIKey;
import net.meltetro.util.General;

import org.apache.commons.lang3.StringUtils;

public class APIKeyDetailActivity extends AppCompatActivity {
    //Initial Variables
    private String tag = getClass().getSimpleName();

    //local variables
    private APIKey apiKey;
    private ImageView ivAPIKeyImage, ivCopyAddress;
    private TextView tvAddress, tvTitle, tvCreatedOn, tvExpiredOn, tvLabelExpiredOn;
    private Toolbar tbAPIKeyDetail;
    private XunApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_detail);
        initUiVariables();
        initLocalVariables();
        readIntent();
        setupToolbar();
        initViewListener();
        displayUi();
    }

    private void initUiVariables() {
        tbAPIKeyDetail = findViewById(R.id.tbAddressDetail);
        ivAPIKeyImage = findViewById(R.id.ivCoinImage);
        tvAddress = findViewById(R.id.tvAddress);
        tvTitle = findViewById(R.id.tvTitle);
        ivCopyAddress = findViewById(R.id.ivCopyAddress);
        tvCreatedOn = findViewById(R.id.tvCreatedOn);
        tvExpiredOn = findViewById(R.id.tvExpiredOn);
        tvLabelExpiredOn = findViewById(R.id.tvLabelExpiredOn);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
    }

    private void readIntent() {
        // The key arrives as a Serializable under "selectedAPIKey", the name APIKeyListingActivity
        // uses when Details is chosen.
        apiKey = (APIKey) getIntent().getSerializableExtra("selectedAPIKey");
    }

    private void setupToolbar() {
        tbAPIKeyDetail.setTitle(R.string.apikey_detail_action_bar_title);
        setSupportActionBar(tbAPIKeyDetail);
        // getSupportActionBar returns this toolbar only after setSupportActionBar, so this order
        // is required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {
        ivCopyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the copy when the shown text is empty or only whitespace.
                if (StringUtils.isNotBlank(tvAddress.getText())) {
                    General.copyStringToClipBoard(APIKeyDetailActivity.this, tvAddress.getText().toString(), getString(R.string.api_key_detail_toast_key_copied));
                }
            }
        });
    }

    private void displayUi() {
        tvTitle.setText(getString(R.string.api_key_detail_label_api_key));
        tvAddress.setText(apiKey.getAPIKey());
        tvCreatedOn.setText(apiKey.getCreatedDate());
        tvExpiredOn.setText(apiKey.getExpiredDate());
        // The expiry date and its label are set visible here, so this screen does not rely on the
        // layout's default visibility for them.
        tvExpiredOn.setVisibility(View.VISIBLE);
        tvLabelExpiredOn.setVisibility(View.VISIBLE);
        ivAPIKeyImage.setImageResource(R.drawable.apikey_link);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes, returning to whatever screen lies below.
        finish();
        return true;
    }
}
