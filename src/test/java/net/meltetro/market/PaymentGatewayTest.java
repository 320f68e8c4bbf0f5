/*
 * Drives the business payment gateway screens against stubbed hosts. Each test seeds a business
 * and its gateway data through BackendBusiness and BackendMarket, then reaches the business home
 * by signing in with a wallet and switching accounts in the drawer. Results are checked both on
 * screen and in the stub backend. activeGateway first stores a Bitcoin destination, so the Payment
 * gateway row opens the active gateway's screen; without one, that row offers setup instead, as
 * the first test shows. settingsRow and coinOption hold the positions the tests rely on: Settings
 * is tab 2, and the coin sheet's rows are history, addresses and settings.
 */
package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.APIKeyDetailActivity;
import net.meltetro.activity.APIKeyListingActivity;
import net.meltetro.activity.AddressListingActivity;
import net.meltetro.activity.FilterPaymentGatewayTransactionListActivity;
import net.meltetro.activity.GenerateAPIKeyActivity;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.PaymentGatewayCoinStatusActivity;
import net.meltetro.activity.PaymentGatewayTransactionDetailActivity;
import net.meltetro.activity.PaymentGatewayTransactionHistoryActivity;
import net.meltetro.activity.SettingActivePaymentGatewayActivity;
import net.meltetro.activity.SetCallbackURLActivity;
import net.meltetro.activity.SettingPaymentGatewayActivity;
import net.meltetro.activity.SplashActivity;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.stubs.BackendBusiness;
import net.meltetro.stubs.BackendMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 35: a business owner sets up the payment gateway, makes an API key and sets the callback
 * URL, generates receiving addresses and follows the payments made to them.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PaymentGatewayTest {

    @Test
    public void ownerSetsUpTheGatewayForBitcoin() throws Exception {
        String owner = "+601250008";
        AppDriver.startHosts();
        String business = BackendBusiness.business(owner, "Kopi Corner", "hello@kopi.example");
        BackendBusiness.tag(business, "Orders", "Where is my coffee", owner);
        // The business is tagged before the owner reaches the business home through the drawer.
        LiveChatListingActivity2 businessHome = businessHome(owner, business);

        // No destination is stored yet, so the row answers with the setup dialog, whose text
        // includes the app's name.
        AppDriver.tap(settingsRow(businessHome));
        // Not set up yet: the app offers to set it up.
        Market.tapButton(Market.dialogSaying(10000, businessHome.getString(R.string.settings_fragment_dialog_msg_setup_payment_gateway,
                businessHome.getString(R.string.app_name))), DialogInterface.BUTTON_POSITIVE);
        Activity setup = AppDriver.follow(SettingPaymentGatewayActivity.class, 2000);
        RecyclerView coins = (RecyclerView) setup.findViewById(R.id.rvCoinPaymentGateway);
        // The coin list loads after the screen opens. The test waits for the "Bitcoin" text and
        // then taps the first row, which it expects to be Bitcoin.
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(setup).contains("Bitcoin")));
        AppDriver.tap(coins.getChildAt(0));
        Activity coin = AppDriver.follow(PaymentGatewayCoinStatusActivity.class, 2000);
        // A fixed 500 ms pause before the status switch is toggled.
        AppDriver.waitUntil(500, () -> false);
        // Turning the switch on is what the backend stores as status "1".
        AppDriver.tap(coin.findViewById(R.id.swtcptStatus));
        AppDriver.type(coin.findViewById(R.id.etDestinationAddr), "1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        AppDriver.tap(coin.findViewById(R.id.btnSave));

        Market.tapButton(Market.dialogSaying(10000, "Data updated successful"), DialogInterface.BUTTON_POSITIVE);
        // The coin screen closes itself once the success dialog is accepted.
        assertTrue(AppDriver.waitUntil(2000, coin::isFinishing));
        // The stub returns the destinations as one JSON object keyed by wallet type.
        JsonObject bitcoin = new JsonParser().parse(BackendMarket.gatewayDestinationsOf(business)).getAsJsonObject().getAsJsonObject("bitcoin");
        assertEquals("1", bitcoin.get("status").getAsString());
        assertEquals("1BoatSLRHtKNngkdXEeobR76b53LETtpyT", bitcoin.get("destination_address").getAsString());

        // Set up now, the row opens the active gateway's screen instead of the setup offer.
        AppDriver.tap(settingsRow(businessHome));
        // The wait here is 10000 ms, longer than the usual 2000, for the screen that replaces the
        // setup offer.
        AppDriver.follow(SettingActivePaymentGatewayActivity.class, 10000);
    }

    @Test
    public void ownerGeneratesAnApiKey() throws Exception {
        AppDriver.startHosts();
        String business = BackendBusiness.business("+601250009", "Roti House", "hello@roti.example");
        // activeGateway calls startHosts again after this test already did.
        Activity active = activeGateway("+601250009", business);
        AppDriver.tap(active.findViewById(R.id.clAPIKeys));
        Activity keys = AppDriver.follow(APIKeyListingActivity.class, 2000);
        // On the API key listing, the create item uses the id miCreateAddress.
        AppDriver.tapMenuItem(keys, R.id.miCreateAddress);
        Activity generate = AppDriver.follow(GenerateAPIKeyActivity.class, 2000);
        AppDriver.type(generate.findViewById(R.id.etExpiryDate), "2027-12-31");
        AppDriver.tap(generate.findViewById(R.id.btnGenerate));

        Market.tapButton(Market.dialogSaying(10000, "API Key generated successfully."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitUntil(2000, generate::isFinishing));
        // Exactly one key must exist, carrying the expiry that was typed.
        JsonArray saved = new JsonParser().parse(BackendMarket.gatewayApiKeysOf(business)).getAsJsonArray();
        assertEquals(1, saved.size());
        assertEquals("2027-12-31", saved.get(0).getAsJsonObject().get("expired_at").getAsString());

        // The key's details: each date after its label. Then the key is deleted, after a confirmation.
        AppDriver.tap(active.findViewById(R.id.clAPIKeys));
        Activity listed = AppDriver.follow(APIKeyListingActivity.class, 2000);
        // The key listing's rows live in a view with the id rvAddressListing.
        RecyclerView rows = (RecyclerView) listed.findViewById(R.id.rvAddressListing);
        assertTrue(AppDriver.waitUntil(10000, () -> rows.getChildCount() == 1));
        AppDriver.tap(rows.getChildAt(0));
        // Tapping a key row opens a list dialog. Row 1 leads to the key's details, and row 2, used
        // below, deletes the key.
        Market.clickRow((ListView) Market.dialog().findViewById(R.id.listview), 1);
        Activity detail = AppDriver.follow(APIKeyDetailActivity.class, 2000);
        java.util.List<String> texts = AppDriver.texts(detail);
        // The first 10 characters of created_at are taken as the day. The text right after the
        // "Created on" label must start with that day.
        String createdDay = saved.get(0).getAsJsonObject().get("created_at").getAsString().substring(0, 10);
        // A value is found by the label's index plus one. If the label were missing, indexOf would
        // return -1 and the test would read the first text instead.
        assertTrue(texts.get(texts.indexOf("Created on") + 1).startsWith(createdDay));
        assertEquals("2027-12-31", texts.get(texts.indexOf("Expires on") + 1));
        // rows still belongs to the listing screen, which stays open beneath the detail screen.
        AppDriver.tap(rows.getChildAt(0));
        Market.clickRow((ListView) Market.dialog().findViewById(R.id.listview), 2);
        Market.tapButton(Market.dialogSaying(2000, "Are you sure you want to delete?"), DialogInterface.BUTTON_POSITIVE);
        // The stub answers "[]", an empty JSON array, once the key is gone.
        assertTrue(AppDriver.waitUntil(10000, () -> BackendMarket.gatewayApiKeysOf(business).equals("[]")));
    }

    @Test
    public void ownerSetsTheCallbackUrl() throws Exception {
        AppDriver.startHosts();
        String business = BackendBusiness.business("+601250010", "Nasi Stall", "hello@nasi.example");
        // An old URL is stored first so the screen has something to show before it is replaced.
        BackendMarket.gatewayCallbackUrl(business, "https://nasi.example/old");
        Activity active = activeGateway("+601250010", business);
        AppDriver.tap(active.findViewById(R.id.clCallbackURL));
        Activity callback = AppDriver.follow(SetCallbackURLActivity.class, 2000);
        // The screen shows the URL kept (its answer comes after the screen opens), then the owner replaces it.
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(callback).contains("https://nasi.example/old")));
        AppDriver.type(callback.findViewById(R.id.setCallbackUrlInput), "https://shop.example/paid");
        AppDriver.tap(callback.findViewById(R.id.setCallbackUrlSave));

        // The screen finishes after saving, and only then is the stored URL compared.
        assertTrue(AppDriver.waitUntil(10000, callback::isFinishing));
        assertEquals("https://shop.example/paid", BackendMarket.gatewayCallbackUrlOf(business));
    }

    @Test
    public void ownerGeneratesAReceivingAddressForTheCoin() throws Exception {
        AppDriver.startHosts();
        String business = BackendBusiness.business("+601250013", "Teh Tarik", "hello@teh.example");
        Activity active = activeGateway("+601250013", business);
        // Option 1 of the coin's sheet opens the receiving addresses.
        Activity addresses = coinOption(active, 1, AddressListingActivity.class);
        AppDriver.tapMenuItem(addresses, R.id.miCreateAddress);
        // The first dialog is a confirmation with no text checked, and it is accepted as it
        // stands.
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);
        Market.tapButton(Market.dialogSaying(10000, "New address generated."), DialogInterface.BUTTON_POSITIVE);

        // The first stored address must belong to Bitcoin, the coin whose row was tapped.
        JsonObject address = new JsonParser().parse(BackendMarket.gatewayAddressesOf(business)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("bitcoin", address.get("wallet_type").getAsString());
        // The list shows the new address only after it refreshes, hence the wait for the exact
        // address string.
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(addresses).contains(address.get("crypto_address").getAsString())));
    }

    @Test
    public void ownerFiltersThePaymentsAndOpensOne() throws Exception {
        AppDriver.startHosts();
        String business = BackendBusiness.business("+601250014", "Mee Goreng", "hello@mee.example");
        // Customers paid to the receiving address the owner generated earlier; another business
        // was paid too.
        String address = BackendMarket.gatewayAddress(business, "bitcoin");
        // paid is the id of the successful payment. The detail shows it as 64 zero-padded
        // lowercase hex digits, so id 1 reads as 63 zeros followed by 1.
        int paid = BackendMarket.gatewayPayment(business, address, "0.5", "success");
        BackendMarket.gatewayPayment(business, address, "0.25", "pending");
        String other = BackendBusiness.business("+601250018", "Kedai Lain", "hello@lain.example");
        // A payment to another business's address, which this owner's history must leave out.
        BackendMarket.gatewayPayment(other, BackendMarket.gatewayAddress(other, "bitcoin"), "0.75", "success");
        Activity active = activeGateway("+601250014", business);
        AppDriver.tap(active.findViewById(R.id.clTransHistory));
        Activity history = AppDriver.follow(PaymentGatewayTransactionHistoryActivity.class, 2000);
        RecyclerView payments = (RecyclerView) history.findViewById(R.id.rvTransHistory);
        // Two entries: the successful and the pending payment of this business only.
        assertTrue(AppDriver.waitUntil(10000, () -> payments.getAdapter().getItemCount() == 2));

        // Only the successful ones.
        AppDriver.tap(history.findViewById(R.id.llFilterTransaction));
        // started hands back the intent that the history screen started for a result, and open
        // then launches it.
        Intent request = AppDriver.started(FilterPaymentGatewayTransactionListActivity.class, 2000);
        Activity filter = AppDriver.open(request);
        // Tab 1 of the status tabs is the success filter.
        Market.tapTab((TabLayout) filter.findViewById(R.id.tabLayoutStatus), 1);
        AppDriver.tap(filter.findViewById(R.id.btnDone));
        // The finished filter's result code and intent are delivered back to the history screen,
        // as Android would on return.
        Market.returnResult(history, request, filter);
        // Both the adapter count and the laid-out children must drop to one before the first row
        // can be tapped.
        assertTrue(AppDriver.waitUntil(10000, () -> payments.getAdapter().getItemCount() == 1 && payments.getChildCount() == 1));

        AppDriver.tap(payments.getChildAt(0));
        Activity detail = AppDriver.follow(PaymentGatewayTransactionDetailActivity.class, 2000);
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(detail).contains("0.5")
                && AppDriver.texts(detail).contains(String.format("%064x", paid))));
        // The history's "All Coins" choice stays its own: the gateway's coin row is still Bitcoin.
        coinOption(active, 0, PaymentGatewayTransactionHistoryActivity.class);
    }

    /** The owner of a business whose gateway takes Bitcoin opens it from the business settings. */
    private static Activity activeGateway(String owner, String business) throws Exception {
        // Called after the test's own startHosts, so the hosts are started twice.
        AppDriver.startHosts();
        BackendBusiness.tag(business, "Orders", "Where is my order", owner);
        // A stored destination is what makes the Payment gateway row open the active gateway's
        // screen.
        BackendMarket.gatewayDestination(business, "bitcoin", "1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        LiveChatListingActivity2 businessHome = businessHome(owner, business);
        AppDriver.tap(settingsRow(businessHome));
        // Waits up to 10000 ms for the active gateway screen, which is reached after a load.
        return AppDriver.follow(SettingActivePaymentGatewayActivity.class, 10000);
    }

    /** On the active gateway's screen, the first coin's options: 0 history, 1 addresses, 2 settings. */
    private static <T extends Activity> T coinOption(Activity active, int option, Class<T> type) {
        RecyclerView coins = (RecyclerView) active.findViewById(R.id.rvCoinPaymentGateway);
        assertTrue(AppDriver.waitUntil(10000, () -> coins.getChildCount() > 0));
        AppDriver.tap(coins.getChildAt(0));
        Dialog sheet = Market.dialog();
        // The bottom sheet's title confirms that the first coin row is Bitcoin before an option is
        // chosen.
        assertEquals("Bitcoin", ((TextView) sheet.findViewById(R.id.tvBottomSheetDialogTitle)).getText().toString());
        Market.clickRow((ListView) sheet.findViewById(R.id.listview), option);
        return AppDriver.follow(type, 2000);
    }

    /** The business's Settings tab, and on it the Payment gateway row. */
    private static android.view.View settingsRow(LiveChatListingActivity2 businessHome) {
        // Tab 2 of the business home holds the settings, including the Payment gateway row.
        Market.tapTab((TabLayout) businessHome.findViewById(R.id.liveChatListing2TabLayout), 2);
        return businessHome.findViewById(R.id.llPaymentGateway);
    }

    /**
     * The owner, with a wallet, switches from the personal home to the business through the
     * drawer; the business's wallets are there as the wallet sync stores them.
     */
    private static LiveChatListingActivity2 businessHome(String owner, String business) throws Exception {
        Market.withWallet(owner, "Wei");
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        // The business accounts are requested here. The wait then counts stored rows whose
        // business_jid is the business at the host and whose name is not empty.
        application.getEmployeeBusinessAccount();
        BusinessAccountDBHelper accounts = new BusinessAccountDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () -> accounts.countExistingBusinessAccount(
                "business_jid = ? AND business_name != ''", new String[]{business + "@" + BuildConfig.host}) == 1));
        // The app is started again from SplashActivity once the account is stored, and follow
        // takes the home screen it leads to.
        AppDriver.launch(SplashActivity.class);
        Navigation2Activity home = AppDriver.follow(Navigation2Activity.class, 10000);
        Market.tapNavigation((Toolbar) home.findViewById(R.id.navigation2DefaultToolbar));
        // The host draws no frames, so the drawer's slide that the tap started ends at once.
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.leftDrawerBusinessAccountList);
        // The drawer list must hold more than one entry, since the business is taken as the one at
        // position 1.
        assertTrue(AppDriver.waitUntil(5000, () -> drawer.getAdapter() != null && drawer.getAdapter().getItemCount() > 1));
        // Scrolling first makes sure the row at position 1 has a bound view holder before it is
        // tapped.
        drawer.scrollToPosition(1);
        assertTrue(AppDriver.waitUntil(5000, () -> drawer.findViewHolderForAdapterPosition(1) != null));
        AppDriver.tap(drawer.findViewHolderForAdapterPosition(1).itemView);
        LiveChatListingActivity2 businessHome = AppDriver.follow(LiveChatListingActivity2.class, 5000);

        // These wallets are stored after the switch to the business home. Here Ethereum's unit is
        // 100000000, unlike the 10^18 that withWallet stores.
        Market.storeWallets(application, new String[][]{{"Bitcoin", "bitcoin", "BTC", "100000000"},
                {"Ethereum", "ethereum", "ETH", "100000000"}});
        return businessHome;
    }
}
