/*
 * Shows the full details of one advertisement passed in as the serializable extra
 * "singleAdsDetails", and lets the owner remove it. onCreate binds the views and reads the
 * advertisement, then titles the toolbar and fills every field. It finally listens for the local
 * broadcast "EndDeleteAdvertisement". Removal runs in two steps: a confirmation dialog sends the
 * remove request with the loading dialog, and when the broadcast arrives the activity finishes and
 * dismisses that dialog. isC2F, set while filling the fields, selects fiat versus crypto number
 * formatting and the kind of payment-method icon.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Advertisement;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAdvertisementSummaryActivity extends AppCompatActivity {

    private XunApplication application;

    private TextView tvAdvertCreatedTime, tvTimeLeft, tvAdsOrderType, tvAdsPrice, tvAdsQuantity,
                     tvAdsLimitRange, tvAdsTradeFee, tvCountOrderInProgress, tvCountCancelledOrder,
                     tvCountCompletedOrder, tvQtyLeft, tvQtyBought, tvSellAdsDescInfo, tvManageAdsRemarks,
                        tvLabelQtyTraded, adSumtradingFeeLabelTV;

    private Toolbar advertDetailsToolbar;
    private Button btnRemove;

    private Advertisement advertisement;

    private Dialog loadingDialog;
    /**
     * True when the advertisement's currency has no cryptocurrency short name. It is set in
     * displayUI before paymentMethodDisplayList reads it.
     */
    private boolean isC2F = false;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * The application context, used for the broadcast manager and for creating payment-method
     * ImageViews.
     */
    private Context context;

    private LinearLayout paymentMethodLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_advertisement_summary);

        application = (XunApplication) getApplication();
        context = application.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);

        initView();
        // Both initToolbar and displayUI dereference advertisement, so the launching intent must
        // carry "singleAdsDetails".
        readIntent();
        initToolbar();
        displayUI();
        // Registered last and unregistered in onDestroy.
        setupBroadcastReceiver();
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    // finish only schedules the activity to close, so the loading dialog dismissal
                    // that follows still runs.
                    case "EndDeleteAdvertisement":
                        finish();
                        MarketplaceUtil.dismissLoadingDialogMP(ManageAdvertisementSummaryActivity.this, loadingDialog);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("EndDeleteAdvertisement");
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);

    }

    private void initView() {
        tvAdvertCreatedTime          = findViewById(R.id.tvAdvertCreatedTime);
        tvTimeLeft                   = findViewById(R.id.tvTimeLeft);
        tvAdsOrderType               = findViewById(R.id.tvAdsOrderType);
        tvAdsPrice                   = findViewById(R.id.tvAdsPrice);
        tvAdsQuantity                = findViewById(R.id.tvAdsQuantity);
        tvAdsLimitRange              = findViewById(R.id.tvAdsLimitRange);
        tvAdsTradeFee                = findViewById(R.id.tvAdsTradeFee);
        tvCountOrderInProgress       = findViewById(R.id.tvCountOrderInProgress);
        tvCountCancelledOrder        = findViewById(R.id.tvCountCancelledOrder);
        tvCountCompletedOrder        = findViewById(R.id.tvCountCompletedOrder);
        tvQtyLeft                    = findViewById(R.id.tvQtyLeft);
        tvQtyBought                  = findViewById(R.id.tvQtyBought);
        tvSellAdsDescInfo            = findViewById(R.id.tvSellAdsDescInfo);
        tvManageAdsRemarks           = findViewById(R.id.tvManageAdsRemarks);
        btnRemove                    = findViewById(R.id.btnRemove);
        paymentMethodLinearLayout    = findViewById(R.id.paymentMethodLinearLayout);
        tvLabelQtyTraded             = findViewById(R.id.tvLabelQtyTraded);
        adSumtradingFeeLabelTV       = findViewById(R.id.adSumtradingFeeLabelTV);
    }

    private void readIntent() {
        if (this.getIntent().hasExtra("singleAdsDetails")) {
            advertisement = (Advertisement) this.getIntent().getSerializableExtra("singleAdsDetails");
        }
    }

    private void initToolbar() {
        advertDetailsToolbar = findViewById(R.id.advertisement_confirmation_toolbar);
        // Produces a title such as "Buy Advertisement" from the advertisement type.
        advertDetailsToolbar.setTitle(advertisement.getType()+ " Advertisement");
        setSupportActionBar(advertDetailsToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in setupBroadcastReceiver. Without it, the broadcast manager
        // would keep holding the anonymous receiver and, through it, this activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void displayUI() {
        String advertCreatedTime    = advertisement.getCreatedAt();
        String advertExpiredTime    = advertisement.getExpiredAt();
        String timeLeftDisplay      = "";
        String inProgress="", completed="", cancelled="",tradingFee="", tradingFeeCurrencyUnit="";

        // Get count of each order
        try {
            // orderList is a JSON string with the keys in_progress, completed and cancelled. If
            // parsing fails or a key is missing, the three counts stay "" and display blank.
            JSONObject orderListObject =  new JSONObject(advertisement.getOrderList());
            inProgress =orderListObject.getString("in_progress");
            completed =orderListObject.getString("completed");
            cancelled =orderListObject.getString("cancelled");
            System.out.println(inProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get trading fee quantity and unit
        try {
            // tradingFee is a JSON string holding quantity and fee_unit. On failure both stay "",
            // so the fee text shows only a space.
            JSONObject tradingFeeObject =  new JSONObject(advertisement.getTradingFee());
            tradingFee= tradingFeeObject.getString("quantity");
            tradingFeeCurrencyUnit =tradingFeeObject.getString("fee_unit");
            System.out.println(inProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Timestamps are parsed as UTC in the form yyyy-MM-dd'T'HH:mm:ss'Z', then shown in the
        // device's default zone through simpleDateFormat.
        SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Defaults to the current time, so a timestamp that fails to parse shows as "now".
        Date creationDate = new Date();
        Date expiredDate = new Date();

        try {
            creationDate = utcFormatter.parse(advertCreatedTime);
            expiredDate = utcFormatter.parse(advertExpiredTime);

            Date currentTime = new Date();

            // There are three outcomes. If expiry is in the future and calTimeLeft returns text,
            // that text is shown and Remove is visible. If calTimeLeft returns empty, the listing
            // status label is shown and Remove is hidden. If the advertisement has already
            // expired, the status label is shown and Remove is hidden. If parsing throws, the
            // time-left text stays "" and Remove keeps its layout visibility.
            if (expiredDate.after(currentTime)) {
                timeLeftDisplay = MarketplaceUtil.calTimeLeft(this, expiredDate, currentTime, advertisement);

                if (timeLeftDisplay.isEmpty()) {
                    timeLeftDisplay = MarketplaceUtil.getListingStatus(advertisement.getStatus(), true, advertisement.getType());
                    btnRemove.setVisibility(View.GONE);
                } else {
                    btnRemove.setVisibility(View.VISIBLE);
                }
            } else {
                timeLeftDisplay = MarketplaceUtil.getListingStatus(advertisement.getStatus(), true, advertisement.getType());
                btnRemove.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            Log.i("tag", "Check date format exception = " + ex);
            ex.printStackTrace();
        }

        // Hide trading fee section
        adSumtradingFeeLabelTV.setVisibility(View.GONE);
        // The fee text is still filled in below but stays hidden.
        tvAdsTradeFee.setVisibility(View.GONE);

        // Fiat trade when the currency is not a known cryptocurrency
        isC2F = application.getMarketplaceCurrencyName("cryptocurrencyShortName", advertisement.getCurrency()).equals("");

        String currencyName             = "";
        String price                    = "";
        String tradingFeeDisplay        = "";
        String tvAdsLimitRangeMin       = "";
        String tvAdsLimitRangeMax       = "";
        String qtyLeft                  = "";
        String qtyLabel                 = "";
        String qtyTradedCurrencyDisplay = "";

        if (isC2F) {
            currencyName = advertisement.getCurrency();
        } else {
            // Get cryptocurrency short name
            currencyName = application.getMarketplaceCurrencyName("cryptocurrencyShortName", advertisement.getCurrency()).toUpperCase();
        }

        // The second argument is true for crypto and false for fiat, so the same value is
        // formatted differently depending on isC2F.
        price           = General.formatNumberWithCommas(advertisement.getPrice(), isC2F ? false: true);
        tradingFeeDisplay= General.formatNumberWithCommas(tradingFee, isC2F ? false: true);
        tvAdsLimitRangeMin = General.formatNumberWithCommas(advertisement.getMin(), isC2F ? false: true);
        tvAdsLimitRangeMax = General.formatNumberWithCommas(advertisement.getMax(), isC2F ? false: true);
        qtyLeft         = General.formatNumberWithCommas(advertisement.getQtyLeft(), isC2F ? false: true);
        // Only a type exactly equal to "Buy" gives "Bought"; any other value, including lowercase
        // "buy", gives "Sold".
        qtyLabel        = advertisement.getType().equals("Buy") ? "Bought" : "Sold";

        qtyTradedCurrencyDisplay = General.formatNumberWithCommas(advertisement.getQtyTradedCurrency(), isC2F ? false: true);

        tvAdvertCreatedTime.setText(simpleDateFormat.format(creationDate));
        tvTimeLeft.setText(timeLeftDisplay);
        tvAdsOrderType.setText(getString(R.string.marketplace_manage_order_type, advertisement.getTypeReversed()));
        tvAdsPrice.setText(price + " " + currencyName.toUpperCase() );
        tvAdsQuantity.setText(General.strimToEightDp(advertisement.getQuantity()) + " " + advertisement.getCryptoCurrShortName().toUpperCase());
        tvAdsTradeFee.setText(tradingFeeDisplay + " " + tradingFeeCurrencyUnit.toUpperCase());
        tvAdsLimitRange.setText(tvAdsLimitRangeMin + "-" + tvAdsLimitRangeMax + " " + currencyName.toUpperCase());
        tvCountOrderInProgress.setText(inProgress);
        tvCountCancelledOrder.setText(cancelled);
        tvCountCompletedOrder.setText(completed);
        tvQtyLeft.setText(qtyLeft + " " + advertisement.getCryptoCurrShortName().toUpperCase());
        tvLabelQtyTraded.setText("Quantity " + qtyLabel);
        // Shows the traded crypto amount trimmed to eight decimals with its short name, followed
        // by the traded currency value in parentheses, for example "0.5 XYZ (1,000 ABC)".
        tvQtyBought.setText(General.strimToEightDp(advertisement.getQtyTradedCryptoCurrency()) + " " + advertisement.getCryptoCurrShortName().toUpperCase() + " (" + qtyTradedCurrencyDisplay + " " +  currencyName.toUpperCase() + ")");
        tvManageAdsRemarks.setText(advertisement.getRemark());
        // The info text is a template: "%s1" becomes the crypto short name and "%s2" becomes "90".
        String sellAdDesc = advertisement.getInfo().replace("%s1", advertisement.getCryptoCurrShortName()).replace("%s2", "90");
        tvSellAdsDescInfo.setText(sellAdDesc);

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptRemoveAdsConfirmDialog();
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.banklist_width),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.banklist_height));
        paymentMethodDisplayList();
    }

    @SuppressWarnings("ResourceType")
    private void paymentMethodDisplayList() {
        // Remove all views in layout first
        paymentMethodLinearLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.confirm_create_advertisement_payment_method_image_width),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.confirm_create_advertisement_payment_method_image_height));
        // Sizes and margins come from dimension resources of the current activity.
        params.setMargins(application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_left),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_top),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_right),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_bottom));

        try {
            JSONArray paymentMethodList = new JSONArray(advertisement.getPaymentMethod());
            List<String> paymentMethodString = new ArrayList<String>();
            String paymentMethod = "";
            // Each array element is an object whose "name" selects a drawable from the escrow set
            // for crypto trades or the bank set for fiat trades.
            for (int x = 0; x < paymentMethodList.length(); x++) {
                JSONObject jsonObject = new JSONObject(paymentMethodList.get(x).toString());
                paymentMethod = jsonObject.getString("name");

                ImageView image = new ImageView(context);

                if (!isC2F) {
                    image.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethod, "escrow"));
                } else {
                    image.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethod, "bank"));
                }

                image.setLayoutParams(params);
                // Padding is in raw pixels, not dp.
                image.setPadding(0, 5, 5, 0);
                paymentMethodLinearLayout.addView(image);
            }

        } catch (Exception ex) {
            Log.i("test", ex.getLocalizedMessage());
        }
    }

    private String twoOrEightDP(String value) {
        return BigDecimal.valueOf(Double.valueOf(value)).setScale(isC2F ? 2 : 8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();
    }


    private void promptRemoveAdsConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Remove Advertisement")
                .setMessage("Are you sure you want to remove this Advertisement?")
                .setPositiveButton(R.string.all_dialog_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject jsonRemoveAds = new JSONObject();
                        try {
                            // The JID is built as username@host from the build configuration.
                            jsonRemoveAds.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                            jsonRemoveAds.put("advertisement_id", advertisement.getId());
                            MarketplaceUtil.callXunAPIRemoveAdvertisement(ManageAdvertisementSummaryActivity.this, jsonRemoveAds, loadingDialog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The confirmation dialog closes whether or not building the request
                        // succeeded. This screen stays open until the end-of-delete broadcast
                        // arrives.
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.all_dialog_cancel, null);

        AlertDialog deleteDialog = alertDialogBuilder.create();
        deleteDialog.show();

    }

}
