/*
 * Shows one marketplace escrow order and offers only the order actions that fit its status and the
 * viewer's role. onCreate reads every order field from the launching intent and derives the
 * counterparty and the display currency. It then turns role and status into a list of action keys
 * and fills the views; the options menu later makes those keys into visible items. Action items
 * send the advertisement id, the order number and the tag "detail" through MarketplaceUtil.
 * Replies and live order events come back through a local broadcast receiver, which shows the
 * outcome, dismisses the shared loading dialog and, when the status changes, rebuilds the keys and
 * the menu. The api* fields are the state every one of these paths reads and updates.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The receiver registered during onCreate is removed in onDestroy, so the broadcast handling below
 * only updates views while this activity exists.
 */
public class OrderDetailActivity extends AppCompatActivity {

    /**
     * Each api* field starts as an empty string but is overwritten in readIntent with whatever
     * getStringExtra returns, so any extra absent from the launching intent leaves null here.
     */
    private String apiMessage = "";
    private String apiCode = "";
    /**
     * apiOrderNo, not apiOrderId, is the order identifier sent with every action call and compared
     * against every broadcast reply and event.
     */
    private String apiOrderNo = "";
    private String apiOrderUsername = "";
    /**
     * Kept as text and converted with Boolean.parseBoolean each time the action keys are rebuilt,
     * so only "true" in any letter case counts as rated; null or any other text counts as not
     * rated.
     */
    private String apiHasRated = "";
    private String apiOwnerUsername = "";
    private String apiOwnerNickname = "";
    private String apiCreatedAt = "";
    private String apiTotalTrade = "";
    /**
     * Compared with "buy" after lowercasing; together with marketplaceAdvertisementOwner it
     * decides whether the viewer acts as buyer or seller, and it also picks the toolbar title.
     */
    private String apiType = "";
    private String apiOrderNickname = "";
    private String apiEscrowAddress = "";
    /**
     * Expected in the form yyyy-MM-dd'T'HH:mm:ss'Z' and read as UTC by getTimeLeft; an extend_time
     * event replaces it with the event's expiresAt.
     */
    private String apiExpiresAt = "";
    private String apiUpdatedAt = "";
    private String apiPrice = "";
    /**
     * The currency the amount and price are quoted in; readIntent looks it up as a cryptocurrency
     * to decide isC2F and currencyUnit.
     */
    private String apiCurrency = "";
    private String apiMaxRating = "";
    private String apiUserRating = "";
    private String apiInfo = "";
    private String apiCryptoCurrency = "";
    private String apiAmount = "";
    private String apiQuantity = "";
    private String apiAdvertisementId = "";
    private String apiOrderId = "";
    private String apiRemarks = "";
    /**
     * The current order status. It starts from the intent and is overwritten by
     * marketplaceEventCallback events, and it drives the status text, the status colour and the
     * action keys.
     */
    private String apiStatus = "";
    /**
     * JSON array text whose elements are objects with a "name" field; initLocalVariables parses it
     * into one payment icon per element.
     */
    private String apiPaymentMethod = "";
    private XunApplication application;
    private BroadcastReceiver broadcastReceiver;
    /**
     * One dialog shared by every MarketplaceUtil call started from this screen; each API result
     * branch of the receiver dismisses it, whether or not the reply belongs to this order.
     */
    private Dialog loadingDialog;
    /**
     * True when the viewer posted the advertisement; stays false when the intent lacks the extra.
     */
    private boolean marketplaceAdvertisementOwner = false;
    private String marketplaceUsername = "";
    private String marketplaceNickname = "";
    private LocalBroadcastManager localBroadcastManager;
    private Toolbar toolbar;
    private TextView orderNoTV, statusTV, tvAmount, tvQuantity, tvPrice;
    private ImageView ivUserImage;
    private TextView tvUserName, tvUserTradeRating;
    private TextView infoTV;
    private TextView remarksTV;
    private TextView countdowntimeTV;
    private TextView extendtimeTV;
    /**
     * Lowercase action keys produced by setupMarketplaceView. setupMenuItems and the countdown
     * check in initLocalVariables look keys up by exact string, so a key spelled differently in
     * one of those places stays hidden. Each rebuild replaces the list rather than appending to
     * it.
     */
    private ArrayList<String> marketplaceMenuItem = new ArrayList();
    /**
     * Number of stars picked in the rating dialog, 1 to 5; 0 means none picked. ratingDialog
     * resets it every time the dialog opens.
     */
    private int ratingStar;
    private LinearLayout paymentMethodLinearLayout;
    /**
     * Uppercased label appended to the amount and the price in initLocalVariables.
     */
    private String currencyUnit = "";
    /**
     * True when the application returns an empty cryptocurrency short name for apiCurrency. It is
     * passed negated to number formatting and selects the "bank" icon set instead of "escrow" for
     * payment methods.
     */
    private boolean isC2F = false;
    /**
     * Mirrors the checkbox in the cancel dialog; the dialog's confirm button is enabled exactly
     * while this is true, and promptCancelDialog resets it each time it opens.
     */
    boolean confirmCancelChecked;

    /**
     * These seven items are assigned in onCreateOptionsMenu and are null until the menu is
     * inflated. setupMenuItems dereferences all of them, so it can only run after that point.
     */
    MenuItem marketplaceCancelOrder;
    MenuItem marketplaceIHavePaid;
    MenuItem marketplaceExtendTime;
    MenuItem marketplaceRemindSeller;
    MenuItem marketplaceReleaseCoins;
    MenuItem marketplaceRateNow;
    MenuItem marketplaceReport;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The steps below depend on their order. readIntent fills the fields everything else
        // reads. setupMarketplaceView must build the keys before initLocalVariables checks for
        // "extendtime". initUiVariables must bind the views before initLocalVariables writes to
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Resets the per-screen dialog state each time the activity is created.
        confirmCancelChecked = false;
        ratingStar = 0;
        application = (XunApplication)this.getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Created once here and passed to every MarketplaceUtil call, so all requests from this
        // screen share the same loading indicator.
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);

        // Must run first: the action keys, the toolbar title, the counterparty and the currency
        // unit all come from fields set here.
        readIntent();
        // Builds the action keys before any view is filled, because initLocalVariables shows the
        // countdown only when "extendtime" is among them.
        setupMarketplaceView(
                marketplaceAdvertisementOwner,
                apiType,
                apiStatus,
                Boolean.parseBoolean(apiHasRated)
        );
        initUiVariables();
        initLocalVariables();
        displayUI();
        setupViewListener();
        // Registered last, after the ids and status it compares against are in place.
        setupBroadcastReceiver();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the registration in setupBroadcastReceiver; without it the local broadcast
        // manager would keep delivering to this destroyed activity and touching its views.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void initUiVariables()
    {
        toolbar = findViewById(R.id.tbOrderDetail);
        // The title is the opposite of the advertisement type: an order on a "buy" advertisement
        // (in any letter case, for example "BUY") is titled "Sell Order", and every other type is
        // titled "Buy Order".
        if(apiType.toLowerCase().equals("buy")) {
            toolbar.setTitle("Sell Order");
        }
        else {
            toolbar.setTitle("Buy Order");
        }
        // setSupportActionBar must come first, otherwise getSupportActionBar returns null on the
        // next line. Tapping the up arrow reaches onSupportNavigateUp, which finishes the screen.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        orderNoTV = findViewById(R.id.orderNoTV);
        statusTV = findViewById(R.id.statusTV);
        tvAmount = findViewById(R.id.tvAmount);
        tvQuantity = findViewById(R.id.tvQuantity);
        tvPrice = findViewById(R.id.tvPrice);
        ivUserImage = findViewById(R.id.ivUserImage);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserTradeRating = findViewById(R.id.tvUserTradeRating);
        infoTV = findViewById(R.id.infoTV);
        remarksTV = findViewById(R.id.remarksTV);
        countdowntimeTV = findViewById(R.id.countdowntimeTV);
        extendtimeTV = findViewById(R.id.extendtimeTV);
        paymentMethodLinearLayout = findViewById(R.id.paymentMethodLinearLayout);

    }

    /**
     * Builds one receiver that handles the eight actions registered at the end of this method. The
     * six API result cases compare their reply with this order and then dismiss the loading
     * dialog. The event case updates the status and the menu.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // handle intent being received
                String action = "";
                // A null action becomes "" because a switch on a null String throws
                // NullPointerException; "" matches no case and the intent is ignored.
                if(intent.getAction() != null)
                    action = intent.getAction();

                switch(action) {
                    // The second step of Rate now: onOptionsItemSelected requested the
                    // counterparty's summary, and a successful reply tagged "detail" opens the
                    // rating dialog with the trade count and rating it carries.
                    case "marketplaceUserSummaryAPIResult":

                        String userSummaryAPIResult = intent.getStringExtra("apiResult");
                        String userSummaryAPISource = intent.getStringExtra("source");

                        // apiResult is compared after lowercasing and the source exactly; the
                        // "detail" check stops replies tagged for other screens from opening a
                        // dialog here.
                        if(userSummaryAPIResult.toLowerCase().equals("success") && userSummaryAPISource.equals("detail")) {
                            String userRating = intent.getStringExtra("userRating");
                            String maxRating = intent.getStringExtra("maxRating");
                            String totalTrade = intent.getStringExtra("totalTrade");

                            ratingDialog(totalTrade,userRating,maxRating);
                        }

                        break;
                    // Result of a rating submitted from ratingDialog. This case tests apiMessage
                    // rather than apiResult: a message equal to "success" in any letter case shows
                    // the localized success text, and any other message is shown as received.
                    case "marketplaceRatingAPIResult":

                        String ratingApifResult = intent.getStringExtra("apiResult");
                        String ratingAPIMessage = intent.getStringExtra("apiMessage");
                        String ratingSource = intent.getStringExtra("source");


                        // Only the source is checked here, not the order ids, and the loading
                        // dialog below is dismissed even when the source differs.
                        if(ratingSource.equals("detail")) {

                            if (ratingAPIMessage.toLowerCase().equals("success")) {
                                promptAlertDialog(getString(R.string.escrow_chatroom_rating_success));
                            }
                            else {
                                promptAlertDialog(ratingAPIMessage);
                            }
                        }

                        // dismiss loading
                        MarketplaceUtil.dismissLoadingDialogMP(OrderDetailActivity.this, loadingDialog);

                        break;
                    // Reply to the cancel request sent from promptCancelDialog. It is shown only
                    // when the advertisement id, the order number and the "detail" tag all match
                    // this screen. Like the other result cases, it leaves apiStatus and the menu
                    // unchanged; only a marketplaceEventCallback event changes those.
                    case "marketplaceCancelOrderAPIResult":

                        String cancellAPIResult = intent.getStringExtra("apiResult");
                        String cancellAPIMessage = intent.getStringExtra("apiMessage");
                        String cancceladvertisementID = intent.getStringExtra("advertisementID");
                        String cancelOrderID = intent.getStringExtra("orderID");
                        String cancelSource = intent.getStringExtra("source");


                        // The ids are compared by calling equals on the extras, so the reply's
                        // values go on the left and this screen's fields on the right.
                        if(cancceladvertisementID.equals(apiAdvertisementId) && cancelOrderID.equals(apiOrderNo) && cancelSource.equals("detail")) {

                            // The server's message is shown for both success and other results;
                            // the result only decides which branch shows it.
                            if(cancellAPIResult.toLowerCase().equals("success")) {
                                promptAlertDialog(cancellAPIMessage);
                            }
                            else {
                                promptAlertDialog(cancellAPIMessage);
                            }
                        }

                        // dismiss loading
                        MarketplaceUtil.dismissLoadingDialogMP(OrderDetailActivity.this, loadingDialog);

                        break;
                    case "marketplacePaidOrderAPIResult":

                        String paidAPIResult = intent.getStringExtra("apiResult");
                        String paidAPIMessage = intent.getStringExtra("apiMessage");
                        String paidadvertisementID = intent.getStringExtra("advertisementID");
                        String paidOrderID = intent.getStringExtra("orderID");
                        String paidSource = intent.getStringExtra("source");


                        if(paidadvertisementID.equals(apiAdvertisementId) && paidOrderID.equals(apiOrderNo) && paidSource.equals("detail")) {

                            if(paidAPIResult.toLowerCase().equals("success")) {
                                promptAlertDialog(paidAPIMessage);
                            }
                            else {
                                promptAlertDialog(paidAPIMessage);
                            }
                        }

                        // dismiss loading
                        MarketplaceUtil.dismissLoadingDialogMP(OrderDetailActivity.this, loadingDialog);

                        break;
                    // Reply to the Remind seller item, matched and shown the same way.
                    case "marketplaceRemindSellerAPIResult":

                        String remindAPIResult = intent.getStringExtra("apiResult");
                        String remindAPIMessage = intent.getStringExtra("apiMessage");
                        String remindadvertisementID = intent.getStringExtra("advertisementID");
                        String remindOrderID = intent.getStringExtra("orderID");
                        String remindSource = intent.getStringExtra("source");


                        if(remindadvertisementID.equals(apiAdvertisementId) && remindOrderID.equals(apiOrderNo) && remindSource.equals("detail")) {

                            if(remindAPIResult.toLowerCase().equals("success")) {
                                promptAlertDialog(remindAPIMessage);
                            }
                            else {
                                promptAlertDialog(remindAPIMessage);
                            }
                        }

                        // dismiss loading
                        MarketplaceUtil.dismissLoadingDialogMP(OrderDetailActivity.this, loadingDialog);

                        break;
                    // Reply to the Release coins item, matched and shown the same way.
                    case "marketplaceReleaseCoinsAPIResult":

                        String releaseCoinsAPIResult = intent.getStringExtra("apiResult");
                        String releaseCoinsAPIMessage = intent.getStringExtra("apiMessage");
                        String releaseCoinsadvertisementID = intent.getStringExtra("advertisementID");
                        String releaseCoinsOrderID = intent.getStringExtra("orderID");
                        String releaseCoinsSource = intent.getStringExtra("source");


                        if(releaseCoinsadvertisementID.equals(apiAdvertisementId) && releaseCoinsOrderID.equals(apiOrderNo) && releaseCoinsSource.equals("detail")) {

                            if(releaseCoinsAPIResult.toLowerCase().equals("success")) {
                                promptAlertDialog(releaseCoinsAPIMessage);
                            }
                            else {
                                promptAlertDialog(releaseCoinsAPIMessage);
                            }
                        }

                        // dismiss loading
                        MarketplaceUtil.dismissLoadingDialogMP(OrderDetailActivity.this, loadingDialog);

                        break;
                    // Reply to an extend-time request, which can come from the menu item or from
                    // tapping extendtimeTV; both send the same arguments. The new expiry itself
                    // arrives later as an extend_time event.
                    case "marketplaceExtendTimeAPIResult":

                        String extendTimeAPIResult = intent.getStringExtra("apiResult");
                        String extendTimeAPIMessage = intent.getStringExtra("apiMessage");
                        String extendTimeadvertisementID = intent.getStringExtra("advertisementID");
                        String extendTimeOrderID = intent.getStringExtra("orderID");
                        String extendTimeSource = intent.getStringExtra("source");


                        if(extendTimeadvertisementID.equals(apiAdvertisementId) && extendTimeOrderID.equals(apiOrderNo) && extendTimeSource.equals("detail")) {

                            if(extendTimeAPIResult.toLowerCase().equals("success")) {
                                promptAlertDialog(extendTimeAPIMessage);
                            }
                            else {
                                promptAlertDialog(extendTimeAPIMessage);
                            }
                        }

                        // dismiss loading
                        MarketplaceUtil.dismissLoadingDialogMP(OrderDetailActivity.this, loadingDialog);

                        break;
                    // Live change to an order. It is matched on the order number alone, and event
                    // types that no branch below names are ignored.
                    case "marketplaceEventCallback":
                        String eventType = intent.getStringExtra("eventType");
                        String eventOrderID = intent.getStringExtra("orderId");
                        String eventExpiresAt = intent.getStringExtra("expiresAt");

                        // When the event's order id is null, equals returns false and the event is
                        // skipped, so only events for this order reach the branches.
                        if(apiOrderNo.equals(eventOrderID)) {

                            // A status event stores its type as the new apiStatus exactly as sent,
                            // then refreshes the status text and colour, rebuilds the action keys
                            // and reapplies them to the menu. The branches below follow the same
                            // pattern for their own types.
                            if(eventType.toLowerCase().equals("cancelled")) {
                                apiStatus = eventType;
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("coin_released")) {
                                apiStatus = eventType;
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("paid")) {
                                apiStatus = eventType;
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("extend_time")) {
                                apiExpiresAt = eventExpiresAt;
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("new_order") ||
                                    eventType.toLowerCase().equals("remind_seller") ||
                                    eventType.toLowerCase().equals("completed_escrow") ||
                                    eventType.toLowerCase().equals("pending_escrow") ||
                                    eventType.toLowerCase().equals("report")) {
                                //nothing
                            }
                            else if(eventType.toLowerCase().equals("pending_payment")) {
                                apiStatus = eventType;
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("completed")) {
                                apiStatus = eventType;
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("expired")) {
                                apiStatus = eventType;
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("pending_fund_in")) {
                                apiStatus = eventType;
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                            else if(eventType.toLowerCase().equals("refund_successful")) {
                                apiStatus = "cancelled";
                                statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
                                statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));
                                setupMarketplaceView(
                                        marketplaceAdvertisementOwner,
                                        apiType,
                                        apiStatus,
                                        Boolean.parseBoolean(apiHasRated)
                                );
                                setupMenuItems();
                            }
                        }
                        break;
                }

            }
        };

        // Filter Intents
        IntentFilter intentFilter = new IntentFilter();
        // Each action added here has a matching case in the switch above; an action added here
        // without a case would reach the receiver and be ignored.
        intentFilter.addAction("marketplaceCancelOrderAPIResult");
        intentFilter.addAction("marketplacePaidOrderAPIResult");
        intentFilter.addAction("marketplaceRemindSellerAPIResult");
        intentFilter.addAction("marketplaceReleaseCoinsAPIResult");
        intentFilter.addAction("marketplaceExtendTimeAPIResult");
        intentFilter.addAction("marketplaceEventCallback");
        intentFilter.addAction("marketplaceUserSummaryAPIResult");
        intentFilter.addAction("marketplaceRatingAPIResult");

        // Register broadcast receiver
        localBroadcastManager.registerReceiver(
                broadcastReceiver,
                intentFilter
        );
    }

    /**
     * Shows a message with one OK button. The dialog is not cancelable, so back and outside taps
     * do not close it. The null listener means OK only dismisses it.
     */
    private void promptAlertDialog(String message){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.all_dialog_OK), null);
        AlertDialog ad = adb.create();
        ad.show();
    }
    private void displayUI() {
    }

    /**
     * Returns the time from now until apiExpiresAt as HH:MM:SS, where hours can exceed 24. For
     * example, 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second, so hourInDays is 24 + 1 =
     * 25 and the result is "25:01:01". An expiry that is not after now, or text that cannot be
     * parsed, returns "00:00:00".
     */
    private String getTimeLeft(String apiExpiresAt){
        // sdf1 only formats the expiry for the printed trace below; it takes no part in the
        // result.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The quoted 'Z' is matched as a literal letter and carries no zone, so the zone is set to
        // UTC explicitly; without it the time would be read as device local time.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        try{
            // Any exception here, including text that does not match the pattern or a null value,
            // is caught below and ends in "00:00:00".
            Date expiredDate = sdf2.parse(apiExpiresAt);
            Date date = new Date();
            // An expiry at or before now skips the calculation and also returns "00:00:00".
            if(expiredDate.after(date)){
                long diff = (expiredDate.getTime() - date.getTime());
                System.out.println("Check date format currentDate : " + date);
                System.out.println("Check date format expiredDate : " + apiExpiresAt);
                System.out.println("Check date format expDate : " + expiredDate);
                System.out.println("Check date format currentDate.getTime( : " + date.getTime());
                System.out.println("Check date format expDate.getTime() : " + expiredDate.getTime());
                System.out.println("Check date format diff : " + diff);
                System.out.println("Check date format display date and time : " + sdf1.format(expiredDate));

                // Each unit takes the whole quotient for its size and then the remainder within
                // the next larger unit: seconds mod 60, minutes mod 60 and hours mod 24. Days are
                // left uncapped.
                long diffSeconds = diff / 1000 % 60;
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                long diffDays = diff / (24 * 60 * 60 * 1000);

                System.out.printf("Check date format %d days, %d hours, %d minutes, %d seconds%n", diffDays, diffHours, diffMinutes, diffSeconds);

                // Days are folded back into hours so the display has no day field; for example, 2
                // days and 3 hours become 51.
                long hourInDays = 24 * diffDays + diffHours;

                // %02d pads to at least two digits, so 5 shows as "05", while 100 or more hours
                // show as three digits.
                String countdownTime = String.format("%02d", hourInDays) + ":" +
                        String.format("%02d", diffMinutes) + ":" +
                        String.format("%02d", diffSeconds);

                Log.i("test", "testing: " + countdownTime);
                return countdownTime;
            }
        }catch (Exception e){
            Log.i("tag", "Check date format exception = " + e);
            e.printStackTrace();
        }
        return "00:00:00";

    }

    /**
     * Writes the order fields to the bound views, sets the countdown and the extend-time link, and
     * draws the counterparty picture and one icon per payment method. It needs initUiVariables and
     * setupMarketplaceView to have run first.
     */
    private void initLocalVariables()
    {
        // The order's cryptocurrency short name, uppercased, labels the quantity and fills the
        // countdown message. currencyUnit labels the amount and the price.
        String cryptocurrencyShortName = application.getMarketplaceCurrencyName("cryptocurrencyShortName",apiCryptoCurrency);
        cryptocurrencyShortName = cryptocurrencyShortName.toUpperCase();

        // For example, 12 trades and a rating of 4 out of 5 display as "Trade 12 | Rating: 4/5".
        String tradeRatingText = "Trade " + apiTotalTrade + " | Rating: " + apiUserRating +"/"+apiMaxRating;
        String tradeAmount = General.formatNumberWithCommas(apiAmount,!isC2F) + " " + currencyUnit;
        String tradeQuantity = General.formatNumberWithCommas(apiQuantity,!isC2F) + " " + cryptocurrencyShortName;
        String tradePrice = General.formatNumberWithCommas(apiPrice, !isC2F)  + " " + currencyUnit;

        statusTV.setText(MarketplaceUtil.getListingStatus(apiStatus, marketplaceAdvertisementOwner, apiType));
        statusTV.setTextColor(MarketplaceUtil.getListingColor(apiStatus, XunApplication.getContext()));

        orderNoTV.setText(apiOrderNo);

        tvAmount.setText(tradeAmount);
        tvQuantity.setText(tradeQuantity);
        tvPrice.setText(tradePrice);

        tvUserName.setText(marketplaceNickname);
        tvUserTradeRating.setText(tradeRatingText);
        infoTV.setText(apiInfo);
        remarksTV.setText(apiRemarks);


        // The countdown shows only when the keys include "extendtime", which happens only for
        // pending_fund_in after the seller-side swap. The time is computed once here and does not
        // tick.
        if(marketplaceMenuItem.contains("extendtime")){
            String countdownTime = getTimeLeft(apiExpiresAt);
            String countdownMessage = getString(R.string.escrow_chatroom_countdown_message, cryptocurrencyShortName, countdownTime);
            countdowntimeTV.setVisibility(View.VISIBLE);
            countdowntimeTV.setText(countdownMessage);
            extendtimeTV.setVisibility(View.VISIBLE);
        }
        else{
            countdowntimeTV.setVisibility(View.GONE);
            extendtimeTV.setVisibility(View.GONE);
        }
        // Tapping this text sends the same extend-time request as the menu item; the listener is
        // attached even when the view is hidden.
        extendtimeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketplaceUtil.callMarketplaceExtendTime(apiAdvertisementId, apiOrderNo, "detail", OrderDetailActivity.this, loadingDialog);
            }
        });

        // getDir creates the directory if it is absent. The picture file there is named
        // <username>_image.png, here the other party's.
        File folder = new ContextWrapper(getApplicationContext()).getDir("profile_picture", MODE_PRIVATE);
        // Builds the path for the counterparty's picture from marketplaceUsername, so it points at
        // the other party's image, not the viewer's.
        String userProfilePic = folder.toString() + "/" + marketplaceUsername + "_image.png";
        byte[] pictureBuffer = General.readImageFile(new File(userProfilePic).toString());
        General.displayPersonalPicture(
                getApplicationContext(),
                application.getScreenDensity(),
                null,
                ivUserImage,
                pictureBuffer,
                null,
                null,
                null);
        // The container is cleared before icons are added, so running this again cannot leave
        // duplicate icons.
        paymentMethodLinearLayout.removeAllViews();
        // Every icon shares these fixed pixel sizes and margins, read from dimension resources.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                application.getCurrentActivity().getResources()
                        .getDimensionPixelSize(R.dimen.confirm_create_advertisement_payment_method_image_width),
                application.getCurrentActivity().getResources()
                        .getDimensionPixelSize(R.dimen.confirm_create_advertisement_payment_method_image_height)
        );
        linearParams.setMargins(application.getCurrentActivity().getResources()
                        .getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_left),
                application.getCurrentActivity().getResources()
                        .getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_top),
                application.getCurrentActivity().getResources()
                        .getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_right),
                application.getCurrentActivity().getResources()
                        .getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_bottom));

        try {
            // Malformed JSON, or an element without "name", throws and stops the loop. Icons added
            // before the failure stay, and the exception is only logged.
            JSONArray jsonArray = new JSONArray(apiPaymentMethod);
            ArrayList<String> paymentMethodImage = new ArrayList<>();
            String methodName;
            for (int index = 0; index < jsonArray.length(); index++) {
                // Each element is converted to text and parsed again as a JSONObject before its
                // "name" is read.
                JSONObject jsonObject = new JSONObject(jsonArray.get(index).toString());
                methodName = jsonObject.getString("name");

                ImageView imageView = new ImageView(getApplicationContext());

                // The icon set depends on isC2F: "escrow" when it is false and "bank" when it is
                // true.
                if(!isC2F){
                    imageView.setImageResource(MarketplaceUtil.getDrawableImage(methodName, "escrow"));
                }
                else{
                    imageView.setImageResource(MarketplaceUtil.getDrawableImage(methodName, "bank"));
                }
                imageView.setLayoutParams(linearParams);
                imageView.setPadding(0, 5, 5, 0);
                paymentMethodLinearLayout.addView(imageView);
            }
        } catch (Exception e){
            Log.i("test", e.getLocalizedMessage());
        }
    }

    private void setupViewListener() {
    }

    /**
     * Copies every order field from the launching intent using fixed key names that the launching
     * screen must also use. It then picks the counterparty and the currency label.
     */
    private void readIntent() {
        Intent i = getIntent();

        apiMessage = i.getStringExtra("apiMessage");
        apiCode = i.getStringExtra("apiCode");
        apiOrderNo = i.getStringExtra("apiOrderNo");
        apiOrderUsername = i.getStringExtra("apiOrderUsername");
        apiHasRated = i.getStringExtra("apiHasRated");
        apiOwnerUsername = i.getStringExtra("apiOwnerUsername");
        apiOwnerNickname = i.getStringExtra("apiOwnerNickname");
        apiCreatedAt = i.getStringExtra("apiCreatedAt");
        apiTotalTrade = i.getStringExtra("apiTotalTrade");
        apiType = i.getStringExtra("apiType");
        apiOrderNickname = i.getStringExtra("apiOrderNickname");
        apiEscrowAddress = i.getStringExtra("apiEscrowAddress");
        apiExpiresAt = i.getStringExtra("apiExpiresAt");
        apiUpdatedAt = i.getStringExtra("apiUpdatedAt");
        apiPrice = i.getStringExtra("apiPrice");
        apiCurrency = i.getStringExtra("apiCurrency");
        apiMaxRating = i.getStringExtra("apiMaxRating");
        apiUserRating = i.getStringExtra("apiUserRating");
        apiInfo = i.getStringExtra("apiInfo");
        apiCryptoCurrency = i.getStringExtra("apiCryptoCurrency");
        apiAmount = i.getStringExtra("apiAmount");
        apiQuantity = i.getStringExtra("apiQuantity");
        apiAdvertisementId = i.getStringExtra("apiAdvertisementId");
        apiOrderId = i.getStringExtra("apiOrderId");
        apiRemarks = i.getStringExtra("apiRemarks");
        apiStatus = i.getStringExtra("apiStatus");
        apiPaymentMethod = i.getStringExtra("apiPaymentMethod");
        marketplaceAdvertisementOwner = i.getBooleanExtra("marketplaceAdvertisementOwner", false);
        // These hold the counterparty: the person who placed the order when the viewer owns the
        // ad, otherwise the ad owner. The detail header, rating and the rating dialog use them.
        marketplaceUsername = marketplaceAdvertisementOwner? apiOrderUsername : apiOwnerUsername;
        marketplaceNickname = marketplaceAdvertisementOwner? apiOrderNickname : apiOwnerNickname;

        // isC2F is true when the application has no short name for apiCurrency. In that case the
        // unit is apiCurrency itself, uppercased; otherwise it is the short name, uppercased.
        isC2F = application.getMarketplaceCurrencyName("cryptocurrencyShortName",apiCurrency).equals("");

        currencyUnit = isC2F? apiCurrency : application.getMarketplaceCurrencyName("cryptocurrencyShortName",apiCurrency);
        currencyUnit = currencyUnit.toUpperCase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_order_detail_menu, menu);

        // The first point where the menu items exist, so setupMenuItems can run safely from here
        // on.
        marketplaceCancelOrder = menu.findItem(R.id.marketplaceCancelOrder);
        marketplaceIHavePaid = menu.findItem(R.id.marketplaceIHavePaid);
        marketplaceExtendTime = menu.findItem(R.id.marketplaceExtendTime);
        marketplaceRemindSeller = menu.findItem(R.id.marketplaceRemindSeller);
        marketplaceReport = menu.findItem(R.id.marketplaceReport);
        marketplaceReleaseCoins = menu.findItem(R.id.marketplaceReleaseCoins);
        marketplaceRateNow = menu.findItem(R.id.marketplaceRateNow);

        setupMenuItems();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Makes each of the seven items visible exactly when its key is in marketplaceMenuItem. It
     * needs the MenuItem fields to be set, which onCreateOptionsMenu does.
     */
    private void setupMenuItems() {
        if(marketplaceMenuItem.contains("cancelorder")) {
            marketplaceCancelOrder.setVisible(true);
        }
        else {
            marketplaceCancelOrder.setVisible(false);
        }

        if(marketplaceMenuItem.contains("ihavepaid")) {
            marketplaceIHavePaid.setVisible(true);
        }
        else {
            marketplaceIHavePaid.setVisible(false);
        }

        if(marketplaceMenuItem.contains("extendtime")) {
            marketplaceExtendTime.setVisible(true);
        }
        else {
            marketplaceExtendTime.setVisible(false);
        }

        if(marketplaceMenuItem.contains("remindseller")) {
            marketplaceRemindSeller.setVisible(true);
        }
        else {
            marketplaceRemindSeller.setVisible(false);
        }

        if(marketplaceMenuItem.contains("report")) {
            marketplaceReport.setVisible(true);
        }
        else {
            marketplaceReport.setVisible(false);
        }

        if(marketplaceMenuItem.contains("releasecoins")) {
            marketplaceReleaseCoins.setVisible(true);
        }
        else {
            marketplaceReleaseCoins.setVisible(false);
        }

        if(marketplaceMenuItem.contains("ratenow")) {
            marketplaceRateNow.setVisible(true);
        }
        else {
            marketplaceRateNow.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel first goes through a confirmation dialog. Each other request item immediately
        // calls MarketplaceUtil with the advertisement id, the order number, the "detail" tag and
        // the shared loading dialog, and the reply comes back to the receiver. Report opens
        // another screen instead.
        int id = item.getItemId();
        switch(id) {
            case R.id.marketplaceCancelOrder:
                promptCancelDialog();
                return true;
            case R.id.marketplaceIHavePaid:
                MarketplaceUtil.callMarketplacePaidOrder(apiAdvertisementId, apiOrderNo, "detail", OrderDetailActivity.this, loadingDialog);
                return true;
            case R.id.marketplaceExtendTime:
                MarketplaceUtil.callMarketplaceExtendTime(apiAdvertisementId, apiOrderNo, "detail", OrderDetailActivity.this, loadingDialog);
                return true;
            case R.id.marketplaceRemindSeller:
                MarketplaceUtil.callMarketplaceRemindSeller(apiAdvertisementId, apiOrderNo, "detail", OrderDetailActivity.this, loadingDialog);
                return true;
            case R.id.marketplaceReleaseCoins:
                MarketplaceUtil.callMarketplaceReleaseCoins(apiAdvertisementId, apiOrderNo, "detail", OrderDetailActivity.this, loadingDialog);
                return true;
            case R.id.marketplaceReport:
                // Opens the report screen with this advertisement id and order number. With
                // FLAG_ACTIVITY_CLEAR_TOP, an existing instance of that screen in the task is
                // brought forward and the activities above it are closed.
                Intent intentReportPage = new Intent(this, ReportUserActivity.class);

                intentReportPage.putExtra("marketplaceAdsId", apiAdvertisementId);
                intentReportPage.putExtra("marketplaceOrderId", apiOrderNo);
                intentReportPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentReportPage);
                return true;
            // Rate now does not open the rating dialog directly. It first requests the
            // counterparty's summary, and the marketplaceUserSummaryAPIResult reply opens the
            // dialog.
            case R.id.marketplaceRateNow:

                try {
                    // The viewer is identified as username@host and URL-encoded, so '@' becomes
                    // "%40". UTF-8 is a charset every Java platform must support, so the catch is
                    // not expected to run; if it did, nothing is sent and the item is still
                    // reported as handled.
                    String userUsername = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host, "UTF-8");
                    String ratedUserUsername = URLEncoder.encode(marketplaceUsername, "UTF-8");

                    // fetch user summary
                    MarketplaceUtil.callXunAPIUserSummary(
                            this,
                            userUsername,
                            ratedUserUsername,
                            "detail",
                            loadingDialog
                    );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish(); // close this activity as oppose to navigating up
        return true;
    }

    /**
     * Rebuilds marketplaceMenuItem from role and status. An owner of a buy advertisement is the
     * buyer, an owner of any other type is the seller, an orderer on a buy advertisement is the
     * seller, and an orderer on any other type is the buyer. The status parameter is a local copy,
     * so the swap below never changes apiStatus. The first parameter shadows the field of the same
     * name, and every caller passes that field.
     */
    private void setupMarketplaceView(boolean marketplaceAdvertisementOwner, String marketplaceAdvertisementType, String marketplaceAdvertisementStatus, boolean marketplaceAdvertisementHasRated) {
        String marketplaceOwner;
        // A fresh list each call ensures no key from the previous status survives the rebuild.
        marketplaceMenuItem = new ArrayList<>();

        if(marketplaceAdvertisementOwner) { // you are owner
            if(marketplaceAdvertisementType.toLowerCase().equals("buy")) {
                marketplaceOwner = "buyer";
            }
            else {
                marketplaceOwner = "seller";
                // On the seller side, pending_payment and pending_fund_in are swapped before keys
                // are chosen. For example, an orderer on a "buy" advertisement with status
                // pending_payment is the seller, the status is read as pending_fund_in, and the
                // only key is "extendtime".
                if(marketplaceAdvertisementStatus.toLowerCase().equals("pending_payment")) {
                    marketplaceAdvertisementStatus = "pending_fund_in";
                }
                else if(marketplaceAdvertisementStatus.toLowerCase().equals("pending_fund_in")) {
                    marketplaceAdvertisementStatus = "pending_payment";
                }
            }
        }
        else { // you are orderer
            if(marketplaceAdvertisementType.toLowerCase().equals("buy")) {
                marketplaceOwner = "seller";
                if(marketplaceAdvertisementStatus.toLowerCase().equals("pending_payment")) {
                    marketplaceAdvertisementStatus = "pending_fund_in";
                }
                else if(marketplaceAdvertisementStatus.toLowerCase().equals("pending_fund_in")) {
                    marketplaceAdvertisementStatus = "pending_payment";
                }
            }
            else {
                marketplaceOwner = "buyer";
            }
        }
        // Keys per status: pending_payment gives cancel and paid; pending_fund_in gives extend
        // time; paid gives buyer cancel, remind and report, or seller release and report;
        // completed gives report, plus rate if not yet rated. Any other status, such as cancelled
        // or expired, gives only report.
        if(marketplaceAdvertisementStatus.toLowerCase().equals("pending_payment")) {
            marketplaceMenuItem.add("cancelorder");
            marketplaceMenuItem.add("ihavepaid");
        }
        else if(marketplaceAdvertisementStatus.toLowerCase().equals("pending_fund_in")) {
            marketplaceMenuItem.add("extendtime");
        }
        else if(marketplaceAdvertisementStatus.toLowerCase().equals("paid")) {
            if(marketplaceOwner.toLowerCase().equals("buyer")) {
                marketplaceMenuItem.add("cancelorder");
                marketplaceMenuItem.add("remindseller");
                marketplaceMenuItem.add("report");
            }
            else { // seller
                marketplaceMenuItem.add("releasecoins");
                marketplaceMenuItem.add("report");
            }
        }
        else if(marketplaceAdvertisementStatus.toLowerCase().equals("completed")) {
            if(marketplaceAdvertisementHasRated) {
                marketplaceMenuItem.add("report");
            }
            else {
                marketplaceMenuItem.add("ratenow");
                marketplaceMenuItem.add("report");
            }
        }
        else {
            marketplaceMenuItem.add("report");
        }
    }

    /**
     * Asks for confirmation before cancelling. The confirm button stays disabled until the user
     * ticks the checkbox, either directly or by tapping its label.
     */
    private void promptCancelDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_marketplace_cancel_confirmation, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Cancel Order");
        dialog.setView(v);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.thenux_xchange_cancel_confirmation_dialog_confirm,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // The request is sent before the dialog closes, and the reply arrives at the
                    // marketplaceCancelOrderAPIResult case of the receiver.
                    MarketplaceUtil.callMarketplaceCancelOrder(apiAdvertisementId, apiOrderNo, "detail", OrderDetailActivity.this, loadingDialog);
                    dialog.dismiss();
                }
            }
        );
        dialog.setNegativeButton(R.string.thenux_xchange_cancel_confirmation_dialog_back,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            }
        );
        final AlertDialog cancelDialog = dialog.create();
        cancelDialog.show();

        // AlertDialog creates its buttons when it is shown, so getButton returns a button only
        // after show(); disabling it before that would fail.
        final Button button = cancelDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        confirmCancelChecked = false;

        TextView iHaveNotPaidTV = v.findViewById(R.id.iHaveNotPaidTV);
        final CheckBox doNotCancelCheckBox = v.findViewById(R.id.doNotCancelCheckBox);
        // Tapping the label flips the flag, the checkbox and the button together, keeping all
        // three in step.
        iHaveNotPaidTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmCancelChecked) {
                    confirmCancelChecked = false;
                    doNotCancelCheckBox.setChecked(false);
                    button.setEnabled(false);
                }
                else {
                    confirmCancelChecked = true;
                    doNotCancelCheckBox.setChecked(true);
                    button.setEnabled(true);
                }
            }
        });

        doNotCancelCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click has already toggled the checkbox by the time this runs, so its new state
                // is copied into the flag and the button follows it.
                confirmCancelChecked = doNotCancelCheckBox.isChecked();
                if(confirmCancelChecked) {
                    button.setEnabled(true);
                }
                else {
                    button.setEnabled(false);
                }
            }
        });
    }

    /**
     * Shows the counterparty with their trade count and rating and lets the viewer choose 1 to 5
     * stars. SUBMIT sends the count through MarketplaceUtil with the "detail" tag. With no star
     * chosen it shows the empty-rating message instead, and the dialog closes either way, so the
     * viewer must tap Rate now again.
     */
    private void ratingDialog(String totalTrades, String userRating, String maxRating) {
        // Reset so a choice from an earlier opening of the dialog is not submitted again.
        ratingStar = 0;

        AlertDialog.Builder ratingDialogBuilder = new AlertDialog.Builder(this);
        View ratingView = getLayoutInflater().inflate(R.layout.layout_rating, null);

        ratingDialogBuilder.setView(ratingView)
                .setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (ratingStar > 0) {
                            MarketplaceUtil.callMarketplaceRating(
                                    apiAdvertisementId,
                                    apiOrderNo,
                                    marketplaceUsername,
                                    String.valueOf(ratingStar),
                                    "detail",
                                    OrderDetailActivity.this,
                                    loadingDialog
                            );
                        } else {
                            promptAlertDialog(getString(R.string.escrow_chatroom_empty_rating));
                        }
                    }
                });

        ImageView userPicImg = ratingView.findViewById(R.id.userPicImg);
        File folder = new ContextWrapper(getApplicationContext()).getDir("profile_picture", MODE_PRIVATE);
        // Uses the same picture path as the detail header, built from the counterparty's username.
        String userProfilePic = folder.toString() + "/" + marketplaceUsername + "_image.png";
        byte[] historyPictureBuffer = General.readImageFile(new File(userProfilePic).toString());
        General.displayPersonalPicture(
                getApplicationContext(),
                application.getScreenDensity(),
                null,
                userPicImg,
                historyPictureBuffer,
                null,
                null,
                null
        );

        TextView userTitleName = ratingView.findViewById(R.id.userNicknameTV);
        userTitleName.setText(marketplaceNickname);

        TextView tradeRatingText = ratingView.findViewById(R.id.tradeRatingTV);
        String tradeRatingTextDisplay = "Trade: " + totalTrades + " | Rating: " + userRating + "/" + maxRating;
        tradeRatingText.setText(tradeRatingTextDisplay);

        final ImageView rate1 = ratingView.findViewById(R.id.rate1);
        final ImageView rate2 = ratingView.findViewById(R.id.rate2);
        final ImageView rate3 = ratingView.findViewById(R.id.rate3);
        final ImageView rate4 = ratingView.findViewById(R.id.rate4);
        final ImageView rate5 = ratingView.findViewById(R.id.rate5);

        // Each star sets ratingStar to its position and paints stars 1 to n red and the rest grey,
        // so choosing 3 after 5 turns stars 4 and 5 grey again.
        rate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStar = 1;
                rate1.setImageResource(R.drawable.star_red);
                rate2.setImageResource(R.drawable.star_grey);
                rate3.setImageResource(R.drawable.star_grey);
                rate4.setImageResource(R.drawable.star_grey);
                rate5.setImageResource(R.drawable.star_grey);
            }
        });

        rate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStar = 2;
                rate1.setImageResource(R.drawable.star_red);
                rate2.setImageResource(R.drawable.star_red);
                rate3.setImageResource(R.drawable.star_grey);
                rate4.setImageResource(R.drawable.star_grey);
                rate5.setImageResource(R.drawable.star_grey);
            }
        });

        rate3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStar = 3;
                rate1.setImageResource(R.drawable.star_red);
                rate2.setImageResource(R.drawable.star_red);
                rate3.setImageResource(R.drawable.star_red);
                rate4.setImageResource(R.drawable.star_grey);
                rate5.setImageResource(R.drawable.star_grey);
            }
        });

        rate4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStar = 4;
                rate1.setImageResource(R.drawable.star_red);
                rate2.setImageResource(R.drawable.star_red);
                rate3.setImageResource(R.drawable.star_red);
                rate4.setImageResource(R.drawable.star_red);
                rate5.setImageResource(R.drawable.star_grey);
            }
        });

        rate5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStar = 5;
                rate1.setImageResource(R.drawable.star_red);
                rate2.setImageResource(R.drawable.star_red);
                rate3.setImageResource(R.drawable.star_red);
                rate4.setImageResource(R.drawable.star_red);
                rate5.setImageResource(R.drawable.star_red);
            }
        });

        // The builder never calls setCancelable, so the dialog keeps the default and a back press
        // or outside tap closes it without submitting.
        AlertDialog ratingAlertDialog = ratingDialogBuilder.create();
        ratingAlertDialog.show();
    }
}
