/*
 * Walks a user from the exchange tab through the create-advertisement screen, its pickers, the
 * confirmation screen and, for a sell, the escrow screen. It then reads the advertisement back
 * from BackendMarket as JSON. The helpers form, buyForm and payByMaybank fill in the shared part
 * of the form; form stores the home and create activities in fields, which later steps use: the
 * listing step needs home, and every picker result goes back to create. Picker activities are
 * opened by hand from their started intents, and their results are handed back through
 * Market.returnResult. Each test uses its own phone number.
 */
package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.CreateAdvertisementActivity;
import net.meltetro.activity.CreateAdvertisementConfirmationActivity;
import net.meltetro.activity.ManageAdvertisementActivity;
import net.meltetro.activity.MarketplaceEscrowActivity;
import net.meltetro.activity.MarketplaceCreateAdvertisementSelectPaymentMethod;
import net.meltetro.activity.MarketplaceCurrencyPickerList;
import net.meltetro.fragment.AdvertisementBuyFragment;
import net.meltetro.fragment.AdvertisementSellFragment;
import net.meltetro.stubs.BackendMarket;
import net.meltetro.stubs.BackendWallet;
import net.meltetro.wallet.WalletDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 31: the user places a buy advertisement from the xChange tab. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CreateAdvertisementTest {

    /**
     * Set by form or by the coin-picker test; read afterwards to reach the listing and the string
     * resources.
     */
    private Activity home;
    /**
     * The create screen; each picker's result is delivered back to it.
     */
    private FragmentActivity create;

    @Test
    public void buyAdvertisementIsPlacedAndListed() throws Exception {
        View buy = buyForm("+601250001");
        // The switch turns the form to fixed price; the floating fields shown by default are
        // hidden.
        AppDriver.tap(buy.findViewById(R.id.advertisementSwitch));
        // The switch shows the fixed price in place of the floating ratio and its maximum.
        assertFalse(buy.findViewById(R.id.etFloatingRatio).isShown());
        assertFalse(buy.findViewById(R.id.tvAdvertMinPrice).isShown());
        // A fixed price of 1,100 ringgit, above the market's 1,000; the limits in Ether.
        AppDriver.type(buy.findViewById(R.id.tvAdvertFixPrice), "1100");
        AppDriver.type(buy.findViewById(R.id.tvTransactionLimit), "100");
        AppDriver.type(buy.findViewById(R.id.tvMaxTransactionLimit), "2000");
        AppDriver.type(buy.findViewById(R.id.tvProcessingOrders), "3");
        AppDriver.tap(buy.findViewById(R.id.btnToConfirmation));
        Activity confirmation = AppDriver.follow(CreateAdvertisementConfirmationActivity.class, 2000);
        // A fixed price shows no floating ratio.
        assertFalse(AppDriver.texts(confirmation).contains("null%"));
        AppDriver.tap(confirmation.findViewById(R.id.btnAdvertConfirmation));

        Market.tapButton(Market.dialogSaying(10000, "Your advertisement has been placed."), DialogInterface.BUTTON_POSITIVE);
        List<String> ads = BackendMarket.advertisementsOf("+601250001");
        // Exactly one advertisement exists, so the fields read below belong to this placement
        // alone.
        assertEquals(1, ads.size());
        JsonObject ad = new JsonParser().parse(ads.get(0)).getAsJsonObject();
        assertEquals("buy", ad.get("type").getAsString());
        assertEquals("ethereum", ad.get("crypto_currency").getAsString());
        // These two values come from the first row of the currency list and the second row of the
        // crypto list picked in form.
        assertEquals("MYR", ad.get("currency").getAsString());
        assertEquals("1100", ad.get("price").getAsString());
        assertEquals("100", ad.get("min_cryptocurrency").getAsString());
        assertEquals("2000", ad.get("max_cryptocurrency").getAsString());
        // Picking the first row of the payment-method list is stored as the method with id "1".
        assertEquals("[{\"id\":\"1\",\"name\":\"Maybank\"}]", ad.get("payment_methods").toString());

        // The user's listing shows it.
        AppDriver.tap(home.findViewById(R.id.newAdvertisementButton));
        // The first row of the new-advertisement dialog opens the user's own listing, while the
        // second opens the create screen.
        Market.clickRow(((AlertDialog) Market.dialog()).getListView(), 0);
        Activity manage = AppDriver.follow(ManageAdvertisementActivity.class, 2000);
        // The fixed price of 1100 is shown formatted with two decimals and a thousands separator.
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(manage).contains("1,100.00 MYR")));
        assertTrue(AppDriver.texts(manage).contains("Buy ETH"));
    }

    @Test
    public void floatingPriceBuyAdvertisementIsPlaced() throws Exception {
        View buy = buyForm("+601250017");
        // A floating price is the form's first mode: the fixed price field does not show.
        assertFalse(buy.findViewById(R.id.tvAdvertFixPrice).isShown());
        // 2.5% below the market price of 1,000 ringgit, paying at most 1,020.
        AppDriver.type(buy.findViewById(R.id.etFloatingRatio), "-2.5");
        // The payment method picked stays.
        AppDriver.type(buy.findViewById(R.id.tvAdvertMinPrice), "1020");
        AppDriver.type(buy.findViewById(R.id.tvTransactionLimit), "0.1");
        AppDriver.type(buy.findViewById(R.id.tvMaxTransactionLimit), "2");
        AppDriver.type(buy.findViewById(R.id.tvProcessingOrders), "3");
        AppDriver.tap(buy.findViewById(R.id.btnToConfirmation));
        Activity confirmation = AppDriver.follow(CreateAdvertisementConfirmationActivity.class, 2000);
        // The expected type line is built from the same resources the screen uses.
        assertTrue(AppDriver.texts(confirmation).contains(confirmation.getString(R.string.marketplace_advertisement_confirmation_type, confirmation.getString(R.string.buy))));
        // The floating price is the market price moved by the ratio: 1,000 × (1 − 0.025) = 975,
        // shown as "975.00 MYR/ETH".
        assertTrue(AppDriver.texts(confirmation).containsAll(Arrays.asList("-2.5%", "975.00 MYR/ETH")));
        AppDriver.tap(confirmation.findViewById(R.id.btnAdvertConfirmation));

        Market.tapButton(Market.dialogSaying(10000, "Your advertisement has been placed."), DialogInterface.BUTTON_POSITIVE);
        JsonObject ad = new JsonParser().parse(BackendMarket.advertisementsOf("+601250017").get(0)).getAsJsonObject();
        assertEquals("false", ad.get("fix_price").getAsString());
        assertEquals("-2.5", ad.get("floating_ratio").getAsString());
        // Listed and traded at the ratio's price, as confirmed.
        assertEquals("975", ad.get("price").getAsString());
        // A second account orders 1 unit; at 975 each, the order's amount is 1 × 975 = 975.00.
        BackendMarket.order("+601250917", ad.get("id").getAsInt(), "1");
        JsonObject order = new JsonParser().parse(BackendMarket.ordersOf("+601250917").get(0)).getAsJsonObject();
        assertEquals("975.00", order.get("amount").getAsString());
    }

    @Test
    public void sellAdvertisementPutsItsCoinsInEscrow() throws Exception {
        // Tab 0 is the sell page, so the form is filled in on AdvertisementSellFragment.
        View sell = form("+601250019", 0, AdvertisementSellFragment.class);
        // The seller's wallet, as wallet setup made it, holds five Ether.
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        String[] wallet = BackendWallet.createWallet("+601250019");
        BackendWallet.deposit(wallet[0], "ethereum", "5");
        application.setCryptoPrivateAddress(wallet[0]);
        application.setCryptoPrivateKey(wallet[1]);
        AppDriver.tap(sell.findViewById(R.id.advertisementSwitch));
        AppDriver.type(sell.findViewById(R.id.tvTransactionLimit), "100");
        AppDriver.type(sell.findViewById(R.id.tvMaxTransactionLimit), "2000");
        AppDriver.type(sell.findViewById(R.id.tvProcessingOrders), "3");
        AppDriver.tap(sell.findViewById(R.id.btnToConfirmation));
        Activity confirmation = AppDriver.follow(CreateAdvertisementConfirmationActivity.class, 2000);
        AppDriver.tap(confirmation.findViewById(R.id.btnAdvertConfirmation));
        // A sell goes through the escrow screen before it is placed; a buy does not.
        Activity escrow = AppDriver.follow(MarketplaceEscrowActivity.class, 2000);
        AppDriver.tap(escrow.findViewById(R.id.escrowButton));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);

        // The escrow transfer may take time, so the success dialog is given up to 20 seconds.
        Market.dialogSaying(20000, escrow.getString(R.string.buy_sell_ad_placed_success));
        JsonObject ad = new JsonParser().parse(BackendMarket.advertisementsOf("+601250019").get(0)).getAsJsonObject();
        assertEquals("sell", ad.get("type").getAsString());
        assertEquals("2", ad.get("quantity").getAsString());
        assertTrue(ad.get("transact_transaction_hash").getAsString().startsWith("0x"));
        // The balance falls from 5 to 3, the escrowed quantity of 2.
        assertEquals("3", BackendWallet.balanceOf(wallet[0], "ethereum"));
    }

    @Test
    public void aMinimumAboveTheMaximumIsRefusedBeforeConfirming() throws Exception {
        View buy = buyForm("+601250007");
        AppDriver.tap(buy.findViewById(R.id.advertisementSwitch));
        // The minimum of 2000 is above the maximum of 100, which the form must refuse.
        AppDriver.type(buy.findViewById(R.id.tvTransactionLimit), "2000");
        AppDriver.type(buy.findViewById(R.id.tvMaxTransactionLimit), "100");
        AppDriver.type(buy.findViewById(R.id.tvProcessingOrders), "3");
        AppDriver.tap(buy.findViewById(R.id.btnToConfirmation));

        Market.dialogSaying(2000, home.getString(R.string.marketplace_create_advertisement_checking_min_larger_than_max));
        // No activity was started, so the form never reached the confirmation screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(BackendMarket.advertisementsOf("+601250007").isEmpty());
    }

    @Test
    public void theBuyPagesCoinPickerOffersTheWalletsCoins() throws Exception {
        // A user whose wallet, made by wallet setup, the wallet relay lists.
        home = Market.xChange(WalletDriver.signedIn("+601250021", "Mia", WalletDriver.wallet("+601250021")));
        AppDriver.tap(home.findViewById(R.id.newAdvertisementButton));
        Market.clickRow(((AlertDialog) Market.dialog()).getListView(), 1);
        create = AppDriver.follow(CreateAdvertisementActivity.class, 10000);
        Market.tapTab((TabLayout) create.findViewById(R.id.advertisement_tablayout), 1);
        AppDriver.tap(Market.fragment(create, AdvertisementBuyFragment.class).getView().findViewById(R.id.llAdvertCryptocurrency));
        Activity picker = AppDriver.open(AppDriver.started(MarketplaceCurrencyPickerList.class, 2000));

        // The picker's texts serve as the failure message, so a missing coin shows what was
        // listed.
        assertTrue(AppDriver.texts(picker).toString(), AppDriver.texts(picker).containsAll(Arrays.asList("BTC", "ETH", "USD2")));
    }

    /**
     * From the xChange tab to the create screen's Buy page, paying in ringgit for Ethereum by
     * Maybank, all picked on the app's own pickers.
     */
    private View buyForm(String mobile) throws Exception {
        // Tab 1 is the buy page.
        return form(mobile, 1, AdvertisementBuyFragment.class);
    }

    /** The same on the create screen's page of this tab (0 sell, 1 buy). */
    private View form(String mobile, int tab, Class<? extends Fragment> page) throws Exception {
        home = Market.xChange(mobile, "Mia");
        AppDriver.tap(home.findViewById(R.id.newAdvertisementButton));
        Market.clickRow(((AlertDialog) Market.dialog()).getListView(), 1);
        create = AppDriver.follow(CreateAdvertisementActivity.class, 10000);
        Market.tapTab((TabLayout) create.findViewById(R.id.advertisement_tablayout), tab);
        // The same page view is used for both tabs; only the fragment class tells them apart.
        View buy = Market.fragment(create, page).getView();

        AppDriver.tap(buy.findViewById(R.id.acceptedLinearLayout));
        Intent request = AppDriver.started(MarketplaceCurrencyPickerList.class, 2000);
        Activity picker = AppDriver.open(request);
        Market.clickRow((ListView) picker.findViewById(R.id.currencyList), 0);
        // The picker's result is delivered to create by hand, since nothing else hands it back in
        // these tests.
        Market.returnResult(create, request, picker);
        AppDriver.tap(buy.findViewById(R.id.llAdvertCryptocurrency));
        request = AppDriver.started(MarketplaceCurrencyPickerList.class, 2000);
        picker = AppDriver.open(request);
        // The second row of the crypto list is the one the buy test later reads back as
        // "ethereum".
        Market.clickRow((ListView) picker.findViewById(R.id.cryptoCurrencyList), 1);
        Market.returnResult(create, request, picker);
        payByMaybank(buy);
        return buy;
    }

    /** Picks Maybank as the advertisement's payment method on the app's own picker. */
    private void payByMaybank(View buy) {
        AppDriver.tap(buy.findViewById(R.id.selectPaymentMethodLinearLayout));
        Intent request = AppDriver.started(MarketplaceCreateAdvertisementSelectPaymentMethod.class, 2000);
        Activity methods = AppDriver.open(request);
        Market.clickRow((ListView) methods.findViewById(R.id.selectPaymentMethodList), 0);
        // Done closes the picker with the selected method; returnResult below then delivers it to
        // create.
        AppDriver.tap(methods.findViewById(R.id.selectPaymentMethodDone));
        Market.returnResult(create, request, methods);
    }
}
