/*
 * Shows the marketplace settings screen, where one row opens the user's trade summary and another
 * opens the user's payment methods. Tapping a row asks MarketplaceUtil to start a request and
 * hands it the shared loading dialog. The results come back as local broadcasts to a receiver that
 * is registered in onCreate and unregistered in onDestroy. A successful summary broadcast tagged
 * "setting" fills the rating fields and opens a summary dialog. A payment-method broadcast is
 * forwarded as the launch intent for PaymentMethodActivity.
 */
package net.meltetro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

public class SettingMarketplaceActivity extends AppCompatActivity implements View.OnClickListener {
    // Constant
    private String tag = getClass().getSimpleName();

    // UI
    private Toolbar settingMarketplaceToolbar;
    private ImageView ivUserImage;
    /**
     * These point into the summary dialog's layout, so promptSummaryDialog binds them again each
     * time it inflates a new dialog.
     */
    private TextView tvUserName, tvUserTradeRating;
    private LinearLayout llMPSummary, llMPPaymentMethod;
    /**
     * Created once in initLocalVariables and passed to both MarketplaceUtil requests; the
     * payment-method broadcast handler dismisses it.
     */
    private Dialog loadingDialog;

    // Variable
    private XunApplication application;
    /**
     * Filled from the summary broadcast; for example, totalTrade "12", userRating "4" and
     * maxRating "5" make tradeAndRateString "Trade 12 | Rating: 4/5".
     */
    private String userRating = "", maxRating = "", totalTrade = "", tradeAndRateString = "";

    //Broadcast Receiver
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_marketplace);

        // The order matters: initUiVariables must find the rows before initViewListener attaches
        // clicks to them, and initLocalVariables must set localBroadcastManager before
        // setupBroadcastReceiver registers with it.
        initUiVariables();
        initLocalVariables();
        readIntent();
        initViewListener();
        setupBroadcastReceiver();
    }

    private void initUiVariables() {
        settingMarketplaceToolbar = findViewById(R.id.tbSettingMarketplace);
        settingMarketplaceToolbar.setTitle(R.string.setting_marketplace_action_bar_title);

        setSupportActionBar(settingMarketplaceToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llMPSummary = findViewById(R.id.llMPSummary);
        llMPPaymentMethod = findViewById(R.id.llMPPaymentMethod);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);
        userRating = "";
        maxRating = "";
        totalTrade = "";
        tradeAndRateString = "";
    }

    private void readIntent() {
    }

    private void initViewListener() {
        llMPSummary.setOnClickListener(this);
        llMPPaymentMethod.setOnClickListener(this);
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only the two actions added to the IntentFilter below reach this receiver, so the
                // switch needs no default case.
                switch (intent.getAction()) {
                    case "marketplaceUserSummaryAPIResult":
                        String apiResult = intent.getStringExtra("apiResult");
                        String source = intent.getStringExtra("source");

                        // The result text is matched case-insensitively. The source must equal
                        // "setting", which is the tag that callXunAPIUserSummary sends, so
                        // summaries requested with any other source are ignored here.
                        if (apiResult.toLowerCase().equals("success")) {
                            if (source.equals("setting")) {
                                // Each successful summary overwrites the previous values before
                                // the dialog is built from them.
                                userRating = intent.getStringExtra("userRating");
                                maxRating = intent.getStringExtra("maxRating");
                                totalTrade = intent.getStringExtra("totalTrade");
                                tradeAndRateString = "Trade " + totalTrade + " | Rating: " + userRating + "/" + maxRating;
                                promptSummaryDialog();
                            }
                        }
                        break;

                    case "GetUserPaymentMethodListing":
                        // The received broadcast intent is reused with all its extras and
                        // retargeted at PaymentMethodActivity. CLEAR_TOP removes any activities
                        // above an existing PaymentMethodActivity in the task. This case has no
                        // source check, so every broadcast of this action opens the page while the
                        // receiver is registered.
                        intent.setClass(SettingMarketplaceActivity.this, PaymentMethodActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        MarketplaceUtil.dismissLoadingDialogMP(SettingMarketplaceActivity.this, loadingDialog);
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("marketplaceUserSummaryAPIResult");
        intentFilter.addAction("GetUserPaymentMethodListing");
        // The receiver stays registered for the whole life of the activity, until onDestroy
        // removes it.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMPSummary:
                callXunAPIUserSummary();
                break;

            case R.id.llMPPaymentMethod:
                // If encoding throws, jid stays empty and the request is still sent.
                String jid = "";
                try {
                    // The JID is the username joined to BuildConfig.host with "@" and then
                    // URL-encoded as UTF-8.
                    jid = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                MarketplaceUtil.callXunAPIGetUserPaymentMethodListing(SettingMarketplaceActivity.this, jid, "settingMarketplace", loadingDialog);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops broadcasts from reaching this activity after it has been destroyed.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void callXunAPIUserSummary() {
        String jid = "";
        String username = "";

        try {
            // Both the full JID and the bare username are URL-encoded. If encoding fails,
            // whichever value was not yet set stays an empty string.
            jid = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host, "UTF-8");
            username = URLEncoder.encode(application.getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The "setting" tag passed here is the value the receiver checks before it shows the
        // summary dialog.
        MarketplaceUtil.callXunAPIUserSummary(SettingMarketplaceActivity.this, jid, username, "setting", loadingDialog);
    }

    private void promptSummaryDialog() {
        View vDialog = View.inflate(this, R.layout.dialog_marketplace_summary, null);
        ivUserImage = vDialog.findViewById(R.id.ivUserImage);
        tvUserName = vDialog.findViewById(R.id.tvUserName);
        tvUserTradeRating = vDialog.findViewById(R.id.tvUserTradeRating);

        Bitmap bm = null;
        // set user display picture
        if (application.getDisplayPicture() != null) {
            // The stored picture bytes are decoded into a bitmap and given rounded corners. When
            // no picture is stored, the default drawable is shown instead.
            bm = BitmapFactory.decodeByteArray(application.getDisplayPicture(), 0, application.getDisplayPicture().length);
            bm = General.getRoundedCornerBitmap(bm);
            ivUserImage.setImageBitmap(bm);
        } else {
            ivUserImage.setImageResource(R.drawable.default_pic);
        }

        tvUserName.setText(application.getDisplayName());
        tvUserTradeRating.setText(tradeAndRateString);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.qr_summary);
        builder.setView(vDialog);
        // if false, click outside will not dismiss the dialog
        builder.setCancelable(false);
        // Because the dialog is not cancelable, the OK button is the way to close it.
        builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
