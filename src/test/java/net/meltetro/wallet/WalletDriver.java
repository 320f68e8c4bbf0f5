package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.meltetro.AppDriver;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.RedeemCodeActivity;
import net.meltetro.activity.SettingWalletActivity;
import net.meltetro.activity.SettingWalletCallbackActivity;
import net.meltetro.activity.WalletSendCryptoActivityV2;
import net.meltetro.activity.ScanCodeScannerActivity;
import net.meltetro.fragment.ScanCodeCustomQRFragment;
import net.meltetro.fragment.ScanCodeScannerFragment;
import net.meltetro.stubs.BackendWallet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import android.graphics.Bitmap;

/**
 * A user who signed up and set up a wallet earlier: the relay holds the wallet, and the app holds
 * its address and key and the flags wallet creation leaves behind (email verified, key backed
 * up, upline added), stored through the app's own setters, with the account id verification
 * stores.
 */
public final class WalletDriver {

    private WalletDriver() {
    }

    /** Makes the wallet on the relay side and returns {address, private key}. */
    public static String[] wallet(String mobile) {
        return BackendWallet.createWallet(mobile);
    }

    /** Starts the app for the user holding this wallet; returns the home screen. */
    public static Activity signedIn(String mobile, String name, String[] wallet) throws Exception {
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.setCryptoPrivateAddress(wallet[0]);
        application.setCryptoPrivateKey(wallet[1]);
        application.setWalletVerified(true);
        application.setHasPrivateKeyBackup(true);
        application.setisUplineAdded(true);
        return AppDriver.signedIn(mobile, name);
    }

    /** Whether the app has started an activity of this class since the last follow. */
    static boolean started(Class<? extends Activity> activityClass) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Taps the home screen's tab at this position (1 Wallet, 4 Settings). */
    static void tapTab(Activity home, int position) {
        TabLayout tabs = home.findViewById(R.id.navigation2TabLayout);
        AppDriver.tap(tabs.getTabAt(position).view);
    }

    /** Settings tab, then its Wallet row. */
    public static Activity walletSettings(Activity home) {
        tapTab(home, 4);
        AppDriver.waitUntil(2000, () -> home.findViewById(R.id.llSettingsWallet) != null);
        AppDriver.tap(home.findViewById(R.id.llSettingsWallet));
        return AppDriver.follow(SettingWalletActivity.class, 5000);
    }

    /** Taps the home screen's Wallet tab and returns the tab's view once its list has rows. */
    static View walletTab(Activity home) {
        tapTab(home, 1);
        AppDriver.waitUntil(10000, () -> {
            RecyclerView list = home.findViewById(R.id.wallet_recyclerview);
            return list != null && list.isShown() && list.getChildCount() > 0;
        });
        return home.findViewById(R.id.wallet_recyclerview).getRootView();
    }

    /** The Wallet tab's Send button: the send screen. */
    static Activity sendScreen(Activity home) {
        walletTab(home);
        AppDriver.tap(home.findViewById(R.id.sendWallet));
        return AppDriver.follow(WalletSendCryptoActivityV2.class, 5000);
    }

    /**
     * On the callback URL screen that this row opens, saves the URL; the success dialog's OK
     * closes the screen, and the screen opened again shows the URL the server kept.
     */
    public static void savesCallbackUrl(Activity from, int row, String url) {
        AppDriver.tap(from.findViewById(row));
        Activity callback = AppDriver.follow(SettingWalletCallbackActivity.class, 5000);
        AppDriver.type(callback.findViewById(R.id.callback_url), url);
        AppDriver.tap(callback.findViewById(R.id.set_callback_button));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(callback.getString(R.string.callback_url_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(callback.isFinishing());

        AppDriver.tap(from.findViewById(row));
        Activity again = AppDriver.follow(SettingWalletCallbackActivity.class, 5000);
        EditText field = again.findViewById(R.id.callback_url);
        assertTrue(AppDriver.waitUntil(10000, () -> url.equals(field.getText().toString())));
    }

    /**
     * Settings tab, Redeem code, its scan button, then the scan screen's Receive tab: returns the
     * scan screen once the receive page shows the wallet's receive address.
     */
    static AppCompatActivity receivePage(Activity home) {
        AppCompatActivity scanner = scanScreen(home);
        AppDriver.tap(((TabLayout) scanner.findViewById(R.id.scanCodeScannerTabLayout)).getTabAt(2).view);
        if (!AppDriver.waitUntil(10000, () -> customQr(scanner) != null
                && ((TextView) customQr(scanner).getView().findViewById(R.id.wallet_address)).getText().toString().startsWith("0x"))) {
            throw new AssertionError("the receive page shows no address");
        }
        return scanner;
    }

    /** Settings tab, Redeem code, its scan button: the scan screen. */
    public static AppCompatActivity scanScreen(Activity home) {
        tapTab(home, 4);
        AppDriver.waitUntil(2000, () -> home.findViewById(R.id.redeemCodeRow) != null);
        AppDriver.tap(home.findViewById(R.id.redeemCodeRow));
        Activity redeem = AppDriver.follow(RedeemCodeActivity.class, 5000);
        AppDriver.tap(redeem.findViewById(R.id.ivScanRedeemQr));
        return AppDriver.follow(ScanCodeScannerActivity.class, 5000);
    }

    /** The scan screen's scanner, which is handed the result its camera view would give (no camera here). */
    public static ScanCodeScannerFragment scanner(AppCompatActivity scanScreen) {
        for (Fragment fragment : scanScreen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanCodeScannerFragment) {
                return (ScanCodeScannerFragment) fragment;
            }
        }
        throw new AssertionError("the scan screen holds no scanner");
    }

    /** The scan screen's receive page (the custom QR), once it has its view. */
    static ScanCodeCustomQRFragment customQr(AppCompatActivity scanner) {
        for (Fragment fragment : scanner.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanCodeCustomQRFragment && fragment.getView() != null) {
                return (ScanCodeCustomQRFragment) fragment;
            }
        }
        return null;
    }

    /** Taps the wallet row showing this short name ("TNC"). */
    static void tapWallet(Activity home, String shortName) {
        RecyclerView list = home.findViewById(R.id.wallet_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView balance = row.findViewById(R.id.wallet_crypto_balance);
            if (balance.getText().toString().endsWith(" " + shortName)) {
                AppDriver.tap(row);
                return;
            }
        }
        throw new AssertionError("no wallet row for " + shortName);
    }

    /**
     * The text of the QR code in the bitmap, or null when none can be read there. The bitmap is
     * the code as the app drew it, not a camera's picture of it: read as such (about one code in
     * fifty is not found by the camera-picture search).
     */
    static String qrText(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
