package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.APIKeyListingActivity;
import net.meltetro.activity.GenerateAPIKeyActivity;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.PaymentGatewayCoinStatusActivity;
import net.meltetro.activity.SettingActivePaymentGatewayActivity;
import net.meltetro.activity.SetCallbackURLActivity;
import net.meltetro.activity.SettingPaymentGatewayActivity;
import net.meltetro.activity.SplashActivity;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Wallet;
import net.meltetro.stubs.BackendBusiness;
import net.meltetro.stubs.BackendMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 35: a business owner sets up the payment gateway, makes an API key and sets the callback URL. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PaymentGatewayTest {

    @Test
    public void ownerSetsUpTheGatewayForBitcoin() throws Exception {
        String owner = "+601250008";
        AppDriver.startHosts();
        String business = BackendBusiness.business(owner, "Kopi Corner", "hello@kopi.example");
        BackendBusiness.tag(business, "Orders", "Where is my coffee", owner);
        LiveChatListingActivity2 businessHome = businessHome(owner, business);

        TabLayout tabs = (TabLayout) businessHome.findViewById(R.id.liveChatListing2TabLayout);
        tabs.getTabAt(1).select();
        AppDriver.waitUntil(200, () -> false);
        tabs.getTabAt(2).select();
        AppDriver.waitUntil(200, () -> false);
        businessHome.findViewById(R.id.llPaymentGateway).performClick();
        // Not set up yet: the app offers to set it up.
        Market.dialogSaying(10000, businessHome.getString(R.string.settings_fragment_dialog_msg_setup_payment_gateway, businessHome.getString(R.string.app_name)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity setup = AppDriver.follow(SettingPaymentGatewayActivity.class, 2000);
        RecyclerView coins = (RecyclerView) setup.findViewById(R.id.rvCoinPaymentGateway);
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(setup).contains("Bitcoin")));
        coins.getChildAt(0).performClick();
        Activity coin = AppDriver.follow(PaymentGatewayCoinStatusActivity.class, 2000);
        AppDriver.waitUntil(500, () -> false);
        coin.findViewById(R.id.swtcptStatus).performClick();
        ((TextView) coin.findViewById(R.id.etDestinationAddr)).setText("1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        coin.findViewById(R.id.btnSave).performClick();

        Market.dialogSaying(10000, "Data updated successful").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(2000, coin::isFinishing));
        JsonObject bitcoin = new JsonParser().parse(BackendMarket.gatewayDestinationsOf(business)).getAsJsonObject().getAsJsonObject("bitcoin");
        assertEquals("1", bitcoin.get("status").getAsString());
        assertEquals("1BoatSLRHtKNngkdXEeobR76b53LETtpyT", bitcoin.get("destination_address").getAsString());

        // Set up now, the row opens the active gateway's screen instead of the setup offer.
        businessHome.findViewById(R.id.llPaymentGateway).performClick();
        AppDriver.follow(SettingActivePaymentGatewayActivity.class, 10000);
    }

    @Test
    public void ownerGeneratesAnApiKey() throws Exception {
        String business = BackendBusiness.business("+601250009", "Roti House", "hello@roti.example");
        Activity active = activeGateway("+601250009", business);
        active.findViewById(R.id.clAPIKeys).performClick();
        Activity keys = AppDriver.follow(APIKeyListingActivity.class, 2000);
        shadowOf(keys).clickMenuItem(R.id.miCreateAddress);
        Activity generate = AppDriver.follow(GenerateAPIKeyActivity.class, 2000);
        ((TextView) generate.findViewById(R.id.etExpiryDate)).setText("2027-12-31");
        generate.findViewById(R.id.btnGenerate).performClick();

        Market.dialogSaying(10000, "API Key generated successfully.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(2000, generate::isFinishing));
        JsonArray saved = new JsonParser().parse(BackendMarket.gatewayApiKeysOf(business)).getAsJsonArray();
        assertEquals(1, saved.size());
        assertEquals("2027-12-31", saved.get(0).getAsJsonObject().get("expired_at").getAsString());
    }

    @Test
    public void ownerSetsTheCallbackUrl() throws Exception {
        String business = BackendBusiness.business("+601250010", "Nasi Stall", "hello@nasi.example");
        Activity active = activeGateway("+601250010", business);
        active.findViewById(R.id.clCallbackURL).performClick();
        Activity callback = AppDriver.follow(SetCallbackURLActivity.class, 2000);
        ((TextView) callback.findViewById(R.id.setCallbackUrlInput)).setText("https://shop.example/paid");
        callback.findViewById(R.id.setCallbackUrlSave).performClick();

        assertTrue(AppDriver.waitUntil(10000, callback::isFinishing));
        assertEquals("https://shop.example/paid", BackendMarket.gatewayCallbackUrlOf(business));
    }

    /** The owner of a business whose gateway takes Bitcoin opens it from the business settings. */
    private static Activity activeGateway(String owner, String business) throws Exception {
        AppDriver.startHosts();
        BackendBusiness.tag(business, "Orders", "Where is my order", owner);
        BackendMarket.gatewayDestination(business, "bitcoin", "1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        LiveChatListingActivity2 businessHome = businessHome(owner, business);
        TabLayout tabs = (TabLayout) businessHome.findViewById(R.id.liveChatListing2TabLayout);
        tabs.getTabAt(1).select();
        AppDriver.waitUntil(200, () -> false);
        tabs.getTabAt(2).select();
        AppDriver.waitUntil(200, () -> false);
        businessHome.findViewById(R.id.llPaymentGateway).performClick();
        return AppDriver.follow(SettingActivePaymentGatewayActivity.class, 10000);
    }

    /**
     * The owner, with a wallet, switches from the personal home to the business through the
     * drawer; the business's wallets are there as the wallet sync stores them.
     */
    private static LiveChatListingActivity2 businessHome(String owner, String business) throws Exception {
        Market.withWallet(owner, "Wei");
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getEmployeeBusinessAccount();
        BusinessAccountDBHelper accounts = new BusinessAccountDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () -> accounts.countExistingBusinessAccount(
                "business_jid = ? AND business_name != ''", new String[]{business + "@" + BuildConfig.host}) == 1));
        AppDriver.launch(SplashActivity.class);
        Navigation2Activity home = AppDriver.follow(Navigation2Activity.class, 10000);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.leftDrawerBusinessAccountList);
        assertTrue(AppDriver.waitUntil(5000, () -> drawer.getAdapter() != null && drawer.getAdapter().getItemCount() > 1));
        drawer.scrollToPosition(1);
        assertTrue(AppDriver.waitUntil(5000, () -> drawer.findViewHolderForAdapterPosition(1) != null));
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        LiveChatListingActivity2 businessHome = AppDriver.follow(LiveChatListingActivity2.class, 5000);

        WalletDBHelper wallets = new WalletDBHelper(application);
        String[][] kinds = {{"Bitcoin", "bitcoin", "BTC"}, {"Ethereum", "ethereum", "ETH"}};
        for (int i = 0; i < kinds.length; i++) {
            Wallet wallet = new Wallet();
            wallet.setId(UUID.randomUUID().toString());
            wallet.setName(kinds[i][0]);
            wallet.setType(kinds[i][1]);
            wallet.setShortName(kinds[i][2]);
            wallet.setCryptoBalance("0");
            wallet.setUnitChange("100000000");
            wallet.setSequence(i + 1);
            wallet.setAccountID(application.getAccountID());
            wallets.insertWalletTable(wallet);
        }
        return businessHome;
    }
}
