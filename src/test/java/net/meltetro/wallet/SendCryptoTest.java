/*
 * Drives the app's send screen under Robolectric to check that theNuxCoin moves between wallets
 * held by BackendWallet, and that refused sends move none. Each test creates wallets, deposits
 * coins, signs in through WalletDriver, fills the recipient and amount fields, then follows the
 * summary screen and checks both balances on the backend. The recipient kind is set through the
 * Type row with pickType: a phone number when nothing is picked, a wallet address, or a business
 * found by search. After a successful send, sentTransferDetail closes the success dialog and walks
 * from the Wallet tab through the history list to the transfer's detail, so it must run while that
 * dialog is still the latest one.
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.FilterSearchBusinessActivity;
import net.meltetro.activity.TransactionActivity;
import net.meltetro.activity.TransactionDetailActivity;
import net.meltetro.activity.TransactionSummaryActivity;
import net.meltetro.stubs.BackendBusiness;
import net.meltetro.stubs.BackendWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 23: send coins to another user by phone number; the transfer is signed and moves the coins. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendCryptoTest {

    /**
     * Sends 2.5 out of a 20 deposit to another registered number: the receiver ends with 2.5 and
     * the sender with 20 - 2.5 = 17.5, so no fee is taken on this kind of send.
     */
    @Test
    public void sendToPhoneNumberMovesCoins() throws Exception {
        // The receiver's wallet is made before the send; a number with no wallet is refused with
        // "Not registered account.", as refusedSendsMoveNothing shows.
        String[] receiver = WalletDriver.wallet("+601250102");
        String mobile = "+601250101";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "20");

        Activity home = WalletDriver.signedIn(mobile, "Sam", wallet);
        Activity send = WalletDriver.sendScreen(home);
        AppDriver.type(send.findViewById(R.id.etContactNumber), "+601250102");
        // No Type is picked, so the contact field is read as a phone number.
        AppDriver.type(send.findViewById(R.id.etCoinInput), "2.5");
        AppDriver.tap(send.findViewById(R.id.btnNext));

        // The summary shows the number with a space after the country code, while the history and
        // detail later show it as typed.
        Activity summary = AppDriver.follow(TransactionSummaryActivity.class, 10000);
        assertTrue(AppDriver.texts(summary).toString(), AppDriver.texts(summary).contains("+60 1250102"));
        AppDriver.tap(summary.findViewById(R.id.btnContinue));
        // The receiver's balance is waited for because the transfer lands after Continue; the
        // sender's balance is then checked at once, since the same transfer moves both.
        assertTrue(AppDriver.waitUntil(10000, () -> "2.5".equals(BackendWallet.balanceOf(receiver[0], "theNuxCoin"))));
        assertEquals("17.5", BackendWallet.balanceOf(wallet[0], "theNuxCoin"));
        // The success dialog names the amount with the short name TNC, e.g. "2.5 TNC".
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("2.5 TNC")));

        // The wallet's history and the transfer's detail name the receiver by number.
        Activity detail = sentTransferDetail(home, "-2.5", "To +601250102");
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.waitUntil(10000,
                () -> AppDriver.texts(detail).containsAll(Arrays.asList("Sent", "2.5 TNC", "+601250102"))));
    }

    /**
     * A partial amount "." is refused like an empty one; the relay refuses more than the balance;
     * a number without a wallet is refused before it.
     */
    @Test
    public void refusedSendsMoveNothing() throws Exception {
        // The receiver exists so that the first two refusals come from the amount, not from the
        // number.
        String[] receiver = WalletDriver.wallet("+601250112");
        String mobile = "+601250111";
        String[] wallet = WalletDriver.wallet(mobile);
        // A balance of 1 makes the 1.5 below too much and the 0.5 affordable, so only the missing
        // wallet can refuse the third try.
        BackendWallet.deposit(wallet[0], "theNuxCoin", "1");

        Activity home = WalletDriver.signedIn(mobile, "Sid", wallet);
        Activity send = WalletDriver.sendScreen(home);
        EditText to = send.findViewById(R.id.etContactNumber);
        EditText amount = send.findViewById(R.id.etCoinInput);
        TextView insufficient = send.findViewById(R.id.tvCoinInsufficient);

        AppDriver.type(to, "+601250112");
        // A lone "." is refused under the same "Empty amount." title as an empty field.
        AppDriver.type(amount, ".");
        AppDriver.tap(send.findViewById(R.id.btnNext));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "Empty amount.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString())));
        // The dialog is closed with its positive button before the next try, so the later dialog
        // checks see a new dialog.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        AppDriver.type(amount, "1.5");
        AppDriver.tap(send.findViewById(R.id.btnNext));
        // Too large an amount is shown inline in tvCoinInsufficient rather than in a dialog: 1.5
        // is more than the balance of 1.
        assertTrue(AppDriver.waitUntil(10000, () -> insufficient.isShown() && "Insufficient balance.".equals(insufficient.getText().toString())));

        // +601250119 has no wallet, and 0.5 fits the balance, so the refusal can only be about the
        // number.
        AppDriver.type(to, "+601250119");
        AppDriver.type(amount, "0.5");
        AppDriver.tap(send.findViewById(R.id.btnNext));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "Not registered account.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));

        // started drains the queue of started activities, so this checks that none of the three
        // tries opened the summary screen.
        assertFalse(WalletDriver.started(TransactionSummaryActivity.class));
        // Nothing moved: the sender still holds 1 and the receiver 0.
        assertEquals("1", BackendWallet.balanceOf(wallet[0], "theNuxCoin"));
        assertEquals("0", BackendWallet.balanceOf(receiver[0], "theNuxCoin"));
    }

    /**
     * To a business (Type: Business), found by its name through Search: the coins reach the
     * business's wallet. A business id that names no business is refused first.
     */
    @Test
    public void sendToBusinessFoundBySearchPaysItsWallet() throws Exception {
        AppDriver.startHosts();
        // The business wallet's address is kept to read its balance after the send.
        String business = BackendWallet.createBusinessWallet(BackendBusiness.business("+601250132", "Roti Canai House", "hello@roti.example"));
        String mobile = "+601250131";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "20");

        Activity home = WalletDriver.signedIn(mobile, "Bea", wallet);
        Activity send = WalletDriver.sendScreen(home);
        // Position 2 of the Type list is Business; the contact field is then read as a business
        // id.
        pickType(send, 2); // Business
        // "99999" names no business, so the send is refused with the same message as an
        // unregistered number.
        AppDriver.type(send.findViewById(R.id.etContactNumber), "99999");
        AppDriver.type(send.findViewById(R.id.etCoinInput), "3");
        AppDriver.tap(send.findViewById(R.id.btnNext));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "Not registered account.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));
        // The refusal dialog is closed so the send screen takes taps again.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // The icon beside the recipient field starts the business search; its intent is kept so
        // the search's result can be handed back.
        AppDriver.tap(send.findViewById(R.id.ivToAction));
        Intent toSearch = AppDriver.started(FilterSearchBusinessActivity.class, 5000);
        Activity search = AppDriver.open(toSearch);
        AppDriver.type(search.findViewById(R.id.etSearchBar), "canai");
        RecyclerView found = search.findViewById(R.id.rvSearchResultList);
        // The lower-case part "canai" must give exactly one result, the Roti Canai House row,
        // before it is tapped.
        assertTrue(AppDriver.waitUntil(10000, () -> found.getChildCount() == 1 && AppDriver.texts(search).contains("Roti Canai House")));
        AppDriver.tap(found.getChildAt(0));
        // Robolectric does not deliver an activity result by itself, so the search's result code
        // and intent are passed to the send screen by hand, as if the search had closed.
        shadowOf(send).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The send screen now names the business in place of the refused id.
        assertTrue(AppDriver.texts(send).toString(), AppDriver.texts(send).contains("Roti Canai House"));
        AppDriver.tap(send.findViewById(R.id.btnNext));

        Activity summary = AppDriver.follow(TransactionSummaryActivity.class, 10000);
        assertTrue(AppDriver.texts(summary).toString(), AppDriver.texts(summary).contains("Roti Canai House"));
        AppDriver.tap(summary.findViewById(R.id.btnContinue));
        // The 3 reaches the business wallet, and the sender keeps 20 - 3 = 17.
        assertTrue(AppDriver.waitUntil(10000, () -> "3".equals(BackendWallet.balanceOf(business, "theNuxCoin"))));
        assertEquals("17", BackendWallet.balanceOf(wallet[0], "theNuxCoin"));
    }

    /** To an address outside the app: the relay's miner fee is shown, signed for and paid. */
    @Test
    public void sendToOutsideAddressPaysFee() throws Exception {
        // The same string is typed as the destination and then looked for on the summary and in
        // the success dialog.
        String outside = "0x00000000000000000000000000000000000a11ce";
        String mobile = "+601250121";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "10");

        Activity home = WalletDriver.signedIn(mobile, "Ola", wallet);
        Activity send = WalletDriver.sendScreen(home);
        // Position 1 of the Type list is Wallet Address, the only kind here for which a miner fee
        // is shown.
        pickType(send, 1); // Wallet Address
        AppDriver.type(send.findViewById(R.id.etContactNumber), outside);
        AppDriver.type(send.findViewById(R.id.etCoinInput), "4");
        TextView fee = send.findViewById(R.id.tvMinerFeesValue);
        // The fee text is filled in after the address and amount are typed, so the test waits for
        // it to begin with "0.01 TNC".
        assertTrue(fee.getText().toString(), AppDriver.waitUntil(10000, () -> fee.getText().toString().startsWith("0.01 TNC")));
        AppDriver.tap(send.findViewById(R.id.btnNext));

        Activity summary = AppDriver.follow(TransactionSummaryActivity.class, 10000);
        assertTrue(AppDriver.texts(summary).toString(), AppDriver.texts(summary).contains(outside));
        AppDriver.tap(summary.findViewById(R.id.btnContinue));
        // The sender pays the amount and the fee: 10 - 4 - 0.01 = 5.99.
        assertTrue(AppDriver.waitUntil(10000, () -> "5.99".equals(BackendWallet.balanceOf(wallet[0], "theNuxCoin"))));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(outside)));

        // The transfer's detail shows the fee it was charged.
        Activity detail = sentTransferDetail(home, "-4", null);
        // The history row was matched by its amount alone (a null "To" text), so it must be the
        // only row showing -4.
        TextView shownFee = detail.findViewById(R.id.tvMinerFees);
        // Only the start "0.01 TNC (" is checked; what follows in the parentheses is not.
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.waitUntil(10000,
                () -> shownFee.isShown() && shownFee.getText().toString().startsWith("0.01 TNC (")));
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).containsAll(Arrays.asList("Sent", "4 TNC", outside)));
    }

    /** Picks the row at this position in the list that the "Type" row opens. */
    private static void pickType(Activity send, int position) {
        AppDriver.tap(send.findViewById(R.id.rlType));
        // The list is read from the latest dialog, so no other dialog may open between the tap on
        // the Type row and this line.
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The position counts the list's children as laid out, so the row must already be on
        // screen.
        AppDriver.tap(types.getChildAt(position));
    }

    /**
     * Closes the success dialog, opens the wallet's history from the Wallet tab (two rows: the
     * deposit and the send, whose fee has no row of its own) and the row of the transfer sent (its
     * amount and, unless null, its "To" line): returns the transfer's detail.
     */
    private static Activity sentTransferDetail(Activity home, String amount, String to) {
        // Closes the success dialog, which must still be the latest dialog when this runs.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        WalletDriver.walletTab(home);
        WalletDriver.tapWallet(home, "TNC");
        // The TNC wallet row opens the history screen for that coin.
        Activity history = AppDriver.follow(TransactionActivity.class, 5000);
        RecyclerView rows = history.findViewById(R.id.transaction_recyclerview);
        // A one-element array carries the matched row out of the lambda, which can only read
        // effectively final locals.
        View[] row = new View[1];
        assertTrue(AppDriver.texts(history).toString(), AppDriver.waitUntil(10000, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                View child = rows.getChildAt(i);
                // Children without a recyclerTransaction view leave texts empty and so never
                // match.
                if (child.findViewById(R.id.recyclerTransaction) != null) {
                    // The amount and the address line of each row are gathered; amount must equal
                    // one exactly, e.g. "-2.5", and to the other, e.g. "To +601250102".
                    for (int id : new int[]{R.id.transactionCryptoValueIn, R.id.walletAddressInfo}) {
                        texts.add(((TextView) child.findViewById(id)).getText().toString());
                    }
                }
                if (texts.contains(amount) && (to == null || texts.contains(to))) {
                    // The tap target is the recyclerTransaction view, not the whole child.
                    row[0] = child.findViewById(R.id.recyclerTransaction);
                    return true;
                }
            }
            return false;
        }));
        // Exactly two items, the deposit and the send; a separate fee item would make this three.
        assertEquals(2, rows.getAdapter().getItemCount());
        AppDriver.tap(row[0]);
        // Returns the detail screen that the tap on the matched row opens.
        return AppDriver.follow(TransactionDetailActivity.class, 5000);
    }
}
