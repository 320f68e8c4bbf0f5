/*
 * Shows the rejected-verification screen with a back arrow in the toolbar and a retry button.
 * Retry opens KnowYourIdentityActivity to start the flow again.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import net.meltetro.R;

/**
 * Tells the user the identity verification was rejected and offers to submit it again.
 */
public class FailKYCVerificationActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private Toolbar toolbar;
    private Button btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_kyc_verification);

        toolbar = findViewById(R.id.failKycToolbar);
        btnRetry = findViewById(R.id.failKycRetry);

        toolbar.setTitle(R.string.fail_kyc_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FailKYCVerificationActivity.this, KnowYourIdentityActivity.class));
                // This screen is finished after starting the retry, so pressing back from the new
                // flow does not return to the rejection message.
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow only closes this screen and does not start the verification again.
        finish();
        return true;
    }
}
