package net.meltetro.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;

import net.meltetro.AppDriver;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Wallet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the marketplace tests share: a user with a wallet, the xChange tab, results, dialogs. */
final class Market {

    private Market() {
    }

    /** A user with a wallet (see withWallet) on the home screen's xChange tab, its currency list come. */
    static Activity xChange(String mobile, String name) throws Exception {
        return xChange(withWallet(mobile, name));
    }

    /** The xChange tab of this home screen, its currency list come. */
    static Activity xChange(Activity home) {
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        tapTab((TabLayout) home.findViewById(R.id.navigation2TabLayout), 2);
        if (!AppDriver.waitUntil(10000, () -> !application.marketplaceCurrencyList.isEmpty())) {
            throw new AssertionError("no marketplace currency list");
        }
        return home;
    }

    /**
     * A user who signed up and set up a backed-up wallet earlier (Bitcoin, Ethereum and USD2), with
     * an upline added, as the wallet setup stores it; returns the home screen.
     */
    static Activity withWallet(String mobile, String name) throws Exception {
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.setCryptoPrivateAddress("0x8ba1f109551bd432803012645ac136ddd64dba72");
        application.setCryptoPrivateKey("0x4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318");
        application.setWalletVerified(true);
        application.setHasPrivateKeyBackup(true);
        application.setisUplineAdded(true);
        Activity home = AppDriver.signedIn(mobile, name);
        storeWallets(application, new String[][]{{"Bitcoin", "bitcoin", "BTC", "100000000"},
                {"Ethereum", "ethereum", "ETH", "1000000000000000000"}, {"USD2", "usd2", "USD2", "100000000"}});
        return home;
    }

    /** The user's wallets (name, type, short name, unit) as the wallet setup stores them. */
    static void storeWallets(XunApplication application, String[][] kinds) {
        WalletDBHelper wallets = new WalletDBHelper(application);
        for (int i = 0; i < kinds.length; i++) {
            Wallet wallet = new Wallet();
            wallet.setId(UUID.randomUUID().toString());
            wallet.setName(kinds[i][0]);
            wallet.setType(kinds[i][1]);
            wallet.setShortName(kinds[i][2]);
            wallet.setCryptoBalance("0");
            wallet.setUnitChange(kinds[i][3]);
            wallet.setSequence(i + 1);
            wallet.setAccountID(application.getAccountID());
            wallets.insertWalletTable(wallet);
        }
    }

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    static void returnResult(Activity caller, Intent request, Activity finished) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.waitUntil(200, () -> false);
    }

    /** The fragment of this type shown in the activity, nested ones included. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T found = find(activity.getSupportFragmentManager(), type);
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " in " + activity.getClass().getSimpleName());
        }
        return found;
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T nested = find(fragment.getChildFragmentManager(), type);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /** A user's tap on a shown row of a list, once the list has laid it out. */
    static void clickRow(ListView list, int position) {
        AppDriver.waitUntil(5000, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        AppDriver.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** A user's tap on a tab of a tab bar. */
    static void tapTab(TabLayout tabs, int position) {
        AppDriver.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(position));
        AppDriver.waitUntil(200, () -> false);
    }

    /** A user's tap on a toolbar's navigation button (the drawer's or the way back). */
    static void tapNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                AppDriver.tap(toolbar.getChildAt(i));
                AppDriver.waitUntil(500, () -> false);
                return;
            }
        }
        throw new AssertionError("no navigation button on the toolbar");
    }

    /** A user's tap on a dialog's button (DialogInterface.BUTTON_POSITIVE and the like). */
    static void tapButton(AlertDialog dialog, int which) {
        AppDriver.waitUntil(2000, () -> dialog.getButton(which).getWidth() > 0);
        AppDriver.tap(dialog.getButton(which));
    }

    /** The dialog on screen now, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog showing this text and returns it. */
    static AlertDialog dialogSaying(long millis, String text) {
        if (!AppDriver.waitUntil(millis, () -> dialog() instanceof AlertDialog && messageOf((AlertDialog) dialog()).contains(text))) {
            Dialog shown = dialog();
            throw new AssertionError("no dialog saying \"" + text + "\"; shown: "
                    + (shown instanceof AlertDialog ? messageOf((AlertDialog) shown) : String.valueOf(shown)));
        }
        return (AlertDialog) dialog();
    }

    private static String messageOf(AlertDialog dialog) {
        View message = dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : "";
    }
}
