/*
 * The first test creates wallets for two numbers, then the first user goes Settings → Referral →
 * downline → share. There the shown address is checked against the backend's primary address, and
 * the QR against "bitcoin:<address>?type=myqr". The second user's side runs outside the app:
 * scanAs validates the scanned address through the relay and adds the first user as referrer, and
 * payReferral pays a commission of 2. The first user then reopens the summary, downline and
 * history and finds the second number. The other test makes a master dealer and checks that the
 * Settings item opens the summary with "from" set to "masterdealer".
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.activity.ReferralHistoryActivity;
import net.meltetro.activity.ReferralShareActivity;
import net.meltetro.activity.ReferralSummaryActivity;
import net.meltetro.activity.SettingReferralActivity;
import net.meltetro.stubs.BackendWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 29: Ann's referral QR (Settings → Referral → share) is scanned by Bob, who thereby becomes
 * her referral; once his activity earns her a commission, her referral summary, downline and
 * history show him.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ReferralTest {

    @Test
    public void scannedReferralQrMakesADownline() throws Exception {
        String mobile = "+601250901";
        String[] wallet = WalletDriver.wallet(mobile);
        // The second user's wallet is made here; later the test refers to that user only by
        // number.
        WalletDriver.wallet("+601250902");

        Activity home = WalletDriver.signedIn(mobile, "Ann", wallet);
        Activity summary = openReferral(home);
        // Waits for the summary amount to load before going on; the result is not asserted.
        AppDriver.waitUntil(10000, () -> ((TextView) summary.findViewById(R.id.referral_amount)).getText().length() > 0);
        AppDriver.tap(summary.findViewById(R.id.referral_view));
        Activity downline = AppDriver.follow(SettingReferralActivity.class, 5000);
        AppDriver.tap(downline.findViewById(R.id.referral_share_button));
        Activity share = AppDriver.follow(ReferralShareActivity.class, 5000);
        TextView address = share.findViewById(R.id.wallet_address);
        ImageView qr = share.findViewById(R.id.referral_qr_image);
        // the address shown is the one the server holds, and the QR carries it
        assertTrue(AppDriver.waitUntil(10000, () -> address.getText().toString().equals(BackendWallet.primaryAddressOf(mobile))
                && qr.getDrawable() instanceof BitmapDrawable
                && ("bitcoin:" + address.getText() + "?type=myqr").equals(WalletDriver.qrText(((BitmapDrawable) qr.getDrawable()).getBitmap()))));
        // Rebuilt from the shown address in the same form the QR was just checked against, so it
        // is the text a scan would read.
        String link = "bitcoin:" + address.getText() + "?type=myqr";
        // Share offers the app the user picks a picture: the QR poster.
        AppDriver.tap(share.findViewById(R.id.referral_share_button));
        // Share starts a chooser, and its EXTRA_INTENT is the inner intent offered to the picked
        // app.
        Intent offered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", offered.getType());
        // A read of at least 0 proves the shared image stream holds at least one byte, since read
        // returns -1 on an empty stream.
        assertTrue(share.getContentResolver().openInputStream((Uri) offered.getParcelableExtra(Intent.EXTRA_STREAM)).read() >= 0);

        scanAs("+601250902", link);
        // After this commission the summary is expected to show "Referral (1)", "2.00" and "TNC".
        BackendWallet.payReferral("+601250902", "theNuxCoin", "2");

        Activity again = openReferral(home);
        assertTrue(AppDriver.texts(again).toString(), AppDriver.waitUntil(10000, () -> AppDriver.texts(again).contains("Referral (1)")
                && AppDriver.texts(again).contains("2.00") && AppDriver.texts(again).contains("TNC")));
        AppDriver.tap(again.findViewById(R.id.referral_view));
        Activity list = AppDriver.follow(SettingReferralActivity.class, 5000);
        assertTrue(AppDriver.texts(list).toString(), AppDriver.waitUntil(10000, () -> AppDriver.texts(list).contains("601250902")));
        // The history button is on the summary screen, so it is tapped there even though the
        // downline list opened over it.
        AppDriver.tap(again.findViewById(R.id.referral_history_button));
        Activity history = AppDriver.follow(ReferralHistoryActivity.class, 5000);
        assertTrue(AppDriver.texts(history).toString(), AppDriver.waitUntil(10000, () -> AppDriver.texts(history).contains("601250902")
                && AppDriver.texts(history).contains("2")));
    }

    @Test
    public void aMasterDealerOpensTheMasterDealerSummary() throws Exception {
        String mobile = "+601250903";
        String[] wallet = WalletDriver.wallet(mobile);
        // Set before sign-in, so the Settings tab is expected to show the master dealer item.
        BackendWallet.makeMasterDealer(mobile);

        Activity home = WalletDriver.signedIn(mobile, "Max", wallet);
        WalletDriver.tapTab(home, 4);
        assertTrue(AppDriver.waitUntil(10000, () -> home.findViewById(R.id.settingsMasterDealer) != null
                && home.findViewById(R.id.settingsMasterDealer).isShown()));
        AppDriver.tap(home.findViewById(R.id.settingsMasterDealer));
        // started returns the launching intent without creating the activity, so the "from" extra
        // is checked before open builds the screen from that intent.
        Intent opened = AppDriver.started(ReferralSummaryActivity.class, 5000);
        assertEquals("masterdealer", opened.getStringExtra("from"));
        Activity summary = AppDriver.open(opened);
        // A new master dealer has no referrals yet, hence "Referral (0)".
        assertTrue(AppDriver.texts(summary).toString(), AppDriver.waitUntil(10000, () -> AppDriver.texts(summary).contains("Referral (0)")));
    }

    /** Settings tab → Referral. */
    private static Activity openReferral(Activity home) {
        WalletDriver.tapTab(home, 4);
        AppDriver.waitUntil(2000, () -> home.findViewById(R.id.settingsReferral) != null);
        AppDriver.tap(home.findViewById(R.id.settingsReferral));
        return AppDriver.follow(ReferralSummaryActivity.class, 5000);
    }

    /**
     * Bob's app scanning the QR, as its scanner does for a "myqr" code: the relay names the wallet
     * behind the address, and the app adds that wallet's owner as Bob's referrer.
     */
    private static void scanAs(String mobile, String link) throws Exception {
        // Takes the text between the first ':' and the first '?', so "bitcoin:0xAB?type=myqr"
        // gives "0xAB".
        String scanned = link.substring(link.indexOf(':') + 1, link.indexOf('?'));
        JsonObject validated = post("https://crypto.example/bcForwarder.php", "{\"command\":\"validateAddress\",\"partnerSite\":\"xun\","
                + "\"params\":{\"address\":\"" + scanned + "\",\"walletType\":\"bitcoin\",\"transactionType\":\"external\"}}");
        // The relay's data.address is the internal address that the referrer-add call below needs.
        String internal = validated.getAsJsonObject("data").get("address").getAsString();
        // Adds the owner of the internal address as the referrer of this mobile's user, with an
        // empty "ref".
        post("https://api.backend.example:5283/xun/app/user/referral/referrer/add", "{\"stream_jid\":\"" + mobile + "@" + BuildConfig.host
                + "\",\"internal_address\":\"" + internal + "\",\"ref\":\"\"}");
    }

    /**
     * Sends the body as UTF-8, requires HTTP 200, and parses the reply as a JSON object; a reply
     * that is not an object throws.
     */
    private static JsonObject post(String url, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
