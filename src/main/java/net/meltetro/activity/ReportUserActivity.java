/*
 * Shows a screen where the user picks one of five report categories, optionally types a
 * description, and submits a report about a marketplace ad or order. The ad and order ids come
 * from the launching intent. The submit button checks that a category is chosen, then hands the
 * request to MarketplaceUtil. The result comes back as a local broadcast, which shows the server's
 * message and dismisses the shared loading dialog. Tapping OK on that message closes the screen
 * only when the result is "success".
 */
package net.meltetro.activity;

import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.MarketplaceUtil;

public class ReportUserActivity extends AppCompatActivity {
    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created once in onCreate and passed to the report call; the broadcast receiver dismisses
     * this same instance when a result arrives.
     */
    private Dialog loadingDialog;
    private BroadcastReceiver broadcastReceiver;

    private Toolbar reportUserToolbar;
    private LinearLayout llReportUserOption, llReportUserOption2, llReportUserOption3, llReportUserOption4, llReportUserOption5;
    private ImageView ivTick, ivTick2, ivTick3, ivTick4, ivTick5;
    private TextView tvReportUserOption, tvReportUserOption2, tvReportUserOption3, tvReportUserOption4, tvReportUserOption5;
    private Button btnToConfirmation;
    private EditText etIssueDescription;

    /**
     * An empty selectedCategory means no option is ticked; otherwise it holds the ticked option's
     * visible label text, not an index. The two ids may become null if the intent lacks those
     * extras.
     */
    private String selectedCategory = "", marketplaceAdsId = "", marketplaceOrderId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);

        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        loadingDialog = MarketplaceUtil.setupLoadingDialog(ReportUserActivity.this);

        // Ids are read before setupUI wires the submit button, and loadingDialog already exists,
        // so a click always sees both.
        getDataFromIntent();
        initToolbar();
        setupUI();
        setupBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupBroadcastReceiver, which onCreate always runs, so
        // broadcastReceiver is non-null here.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void initToolbar() {
        reportUserToolbar = findViewById(R.id.reportUserToolbar);
        reportUserToolbar.setTitle(R.string.marketplace_report_toolbar_title);
        setSupportActionBar(reportUserToolbar);
        // setSupportActionBar was just called, so the action bar is present; the up arrow is
        // handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes this activity and returns to whatever launched it, instead of
        // navigating to a declared parent.
        finish();
        return true;
    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null for a missing key, so an absent extra replaces the ""
            // default with null, which is passed on unchanged to the report call.
            marketplaceAdsId = intent.getStringExtra("marketplaceAdsId");
            marketplaceOrderId = intent.getStringExtra("marketplaceOrderId");
        }
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaulting to "" keeps the String switch below from throwing on a null action.
                String action = "";
                if (intent.getAction() != null) {
                    action = intent.getAction();
                }

                switch (action) {
                    case "marketplaceReportAPIResult":
                        String apiResult = intent.getStringExtra("apiResult");
                        String apiMessage = intent.getStringExtra("apiMessage");

                        // Both outcomes show the server message and pass the raw result as status.
                        // promptAlertDialog decides whether OK also closes the screen.
                        if (apiResult.toLowerCase().equals("success")) {
                            promptAlertDialog(apiMessage, apiResult);
                        } else {
                            promptAlertDialog(apiMessage, apiResult);
                        }

                        // Runs after the dialog is built, so the loading dialog is dismissed
                        // whatever the result was.
                        MarketplaceUtil.dismissLoadingDialogMP(ReportUserActivity.this, loadingDialog);
                        break;
                }
            }
        };

        // Only this one action is delivered. LocalBroadcastManager keeps it inside the app's own
        // process.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("marketplaceReportAPIResult");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void setupUI() {
        llReportUserOption = findViewById(R.id.llReportUserOption);
        llReportUserOption2 = findViewById(R.id.llReportUserOption2);
        llReportUserOption3 = findViewById(R.id.llReportUserOption3);
        llReportUserOption4 = findViewById(R.id.llReportUserOption4);
        llReportUserOption5 = findViewById(R.id.llReportUserOption5);

        ivTick = findViewById(R.id.ivTick);
        ivTick2 = findViewById(R.id.ivTick2);
        ivTick3 = findViewById(R.id.ivTick3);
        ivTick4 = findViewById(R.id.ivTick4);
        ivTick5 = findViewById(R.id.ivTick5);

        tvReportUserOption = findViewById(R.id.tvReportUserOption);
        tvReportUserOption2 = findViewById(R.id.tvReportUserOption2);
        tvReportUserOption3 = findViewById(R.id.tvReportUserOption3);
        tvReportUserOption4 = findViewById(R.id.tvReportUserOption4);
        tvReportUserOption5 = findViewById(R.id.tvReportUserOption5);

        btnToConfirmation = findViewById(R.id.btnToConfirmation);
        etIssueDescription = findViewById(R.id.etIssueDescription);

        // Each row toggles only its own tick; tickUntick keeps the five ticks mutually exclusive.
        llReportUserOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tickUntick(ivTick);
            }
        });

        llReportUserOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tickUntick(ivTick2);
            }
        });

        llReportUserOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tickUntick(ivTick3);
            }
        });

        llReportUserOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tickUntick(ivTick4);
            }
        });

        llReportUserOption5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tickUntick(ivTick5);
            }
        });

        btnToConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The description is trimmed and may be empty; only the category is required.
                String issueDescription = etIssueDescription.getText().toString().trim();

                if (selectedCategory.isEmpty()) {
                    // An empty status means the alert's OK button only closes the alert, leaving
                    // the form open for a choice.
                    promptAlertDialog(getString(R.string.escrow_chatroom_report_empty_type), "");
                } else {
                    MarketplaceUtil.callMarketplaceReport(marketplaceAdsId, marketplaceOrderId, selectedCategory, issueDescription, ReportUserActivity.this, loadingDialog);
                }
            }
        });
    }

    /**
     * Behaves like a radio group that can also be cleared. Each block compares iv with one tick
     * view, and since View keeps Object identity equality, exactly one block runs per call.
     * Example: with option 2 ticked, tapping option 4 hides ticks 1, 2, 3 and 5, shows tick 4, and
     * sets selectedCategory to option 4's text. Tapping option 4 again hides it and resets
     * selectedCategory to "".
     */
    private void tickUntick(ImageView iv) {
        if (iv.equals(ivTick)) {
            if (ivTick.getVisibility() == View.VISIBLE) {
                // Tapping an already ticked row clears the selection, so the submit check will
                // again ask for a category.
                ivTick.setVisibility(View.GONE);
                selectedCategory = "";
            } else {
                ivTick.setVisibility(View.VISIBLE);
                ivTick2.setVisibility(View.GONE);
                ivTick3.setVisibility(View.GONE);
                ivTick4.setVisibility(View.GONE);
                ivTick5.setVisibility(View.GONE);
                selectedCategory = tvReportUserOption.getText().toString();
            }
        }

        if (iv.equals(ivTick2)) {
            if (ivTick2.getVisibility() == View.VISIBLE) {
                ivTick2.setVisibility(View.GONE);
                selectedCategory = "";
            } else {
                ivTick.setVisibility(View.GONE);
                ivTick2.setVisibility(View.VISIBLE);
                ivTick3.setVisibility(View.GONE);
                ivTick4.setVisibility(View.GONE);
                ivTick5.setVisibility(View.GONE);
                selectedCategory = tvReportUserOption2.getText().toString();
            }
        }

        if (iv.equals(ivTick3)) {
            if (ivTick3.getVisibility() == View.VISIBLE) {
                ivTick3.setVisibility(View.GONE);
                selectedCategory = "";
            } else {
                ivTick.setVisibility(View.GONE);
                ivTick2.setVisibility(View.GONE);
                ivTick3.setVisibility(View.VISIBLE);
                ivTick4.setVisibility(View.GONE);
                ivTick5.setVisibility(View.GONE);
                selectedCategory = tvReportUserOption3.getText().toString();
            }
        }

        if (iv.equals(ivTick4)) {
            if (ivTick4.getVisibility() == View.VISIBLE) {
                ivTick4.setVisibility(View.GONE);
                selectedCategory = "";
            } else {
                ivTick.setVisibility(View.GONE);
                ivTick2.setVisibility(View.GONE);
                ivTick3.setVisibility(View.GONE);
                ivTick4.setVisibility(View.VISIBLE);
                ivTick5.setVisibility(View.GONE);
                selectedCategory = tvReportUserOption4.getText().toString();
            }
        }

        if (iv.equals(ivTick5)) {
            if (ivTick5.getVisibility() == View.VISIBLE) {
                ivTick5.setVisibility(View.GONE);
                selectedCategory = "";
            } else {
                ivTick.setVisibility(View.GONE);
                ivTick2.setVisibility(View.GONE);
                ivTick3.setVisibility(View.GONE);
                ivTick4.setVisibility(View.GONE);
                ivTick5.setVisibility(View.VISIBLE);
                selectedCategory = tvReportUserOption5.getText().toString();
            }
        }
    }

    /**
     * Not cancelable, so back or an outside touch cannot dismiss it. The user must press OK, which
     * is where the close-on-success rule runs.
     */
    private void promptAlertDialog(String msg, String status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The comparison is exact and case-sensitive. The receiver lowercases only
                        // for its own check, so a result such as "Success" shows the message but
                        // keeps the activity open.
                        if (status.equals("success")) {
                            finish();
                        }
                    }
                });
        builder.create().show();
    }
}
