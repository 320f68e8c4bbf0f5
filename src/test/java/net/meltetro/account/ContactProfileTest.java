/*
 * Runs contact-profile tests against the stub servers. Each test opens a peer's profile and taps
 * mute, block or the photo. It then checks the label, date or image on screen, and the mute or
 * block the server stores, read through BackendAccount. clickLatestDialogButton confirms the
 * dialog the last tap opened.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.PhotoDetailActivity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendAccount;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ContactProfileTest {

    @Test
    public void aContactMutedBlockedAndUnblockedFromItsProfileIsSoOnTheServer() throws Exception {
        String mobile = "+12015550731";
        String peer = "+12015550732";
        Activity profile = Steps.openProfile(AppDriver.signedIn(mobile, "Ivan"), peer);

        // Turning the switch on opens a confirmation dialog, which the next line accepts.
        AppDriver.tap(profile.findViewById(R.id.alertSwitch));
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The server keeps each mute as JSON, looked up by the muting account and the muted peer's
        // key.
        assertTrue(AppDriver.waitUntil(10000, () -> BackendAccount.muteOf(mobile, Backend.mobileKey(peer)) != null));
        JsonObject mute = new JsonParser().parse(BackendAccount.muteOf(mobile, Backend.mobileKey(peer))).getAsJsonObject();
        Duration mutedFor = Duration.between(Instant.now(), Instant.parse(mute.get("mute_validity").getAsString()));
        // The mute lasts eight hours. toMinutes truncates, so it must be from 479 to 480 minutes;
        // the rest allows for the time between the request and this check.
        assertTrue("muted for " + mutedFor, mutedFor.toMinutes() > 7 * 60 + 58 && mutedFor.toMinutes() <= 8 * 60);
        // 0 means this mute keeps notifications off.
        assertEquals(0, mute.get("show_notification").getAsInt());
        assertTrue(((TextView) profile.findViewById(R.id.dateDisplayer)).getText().toString().startsWith("Until "));
        assertTrue(profile.findViewById(R.id.dateDisplayer).isShown());

        AppDriver.tap(profile.findViewById(R.id.blockUserRow));
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        TextView blockLabel = (TextView) profile.findViewById(R.id.blockUserLabel);
        assertTrue(AppDriver.waitUntil(10000, () -> "Unblock".equals(blockLabel.getText().toString())));
        assertTrue(BackendAccount.blockedBy(mobile).contains(Backend.mobileKey(peer)));

        // Unblocking asks for no confirmation, so no dialog button is tapped here.
        AppDriver.tap(profile.findViewById(R.id.blockUserRow));
        assertTrue(AppDriver.waitUntil(10000, () -> "Block".equals(blockLabel.getText().toString())));
        assertTrue(BackendAccount.blockedBy(mobile).isEmpty());
    }

    @Test
    public void blockingAContactTheServerHasBlockedAlreadyShowsItBlocked() throws Exception {
        String mobile = "+12015550733";
        String peer = "+12015550734";
        // The server already lists the peer as blocked, yet the profile opens with "Block", so the
        // app doesn't take its label from the server.
        BackendAccount.blockedEarlier(mobile, peer);
        Activity profile = Steps.openProfile(AppDriver.signedIn(mobile, "Jade"), peer);
        TextView blockLabel = (TextView) profile.findViewById(R.id.blockUserLabel);
        assertEquals("Block", blockLabel.getText().toString());

        AppDriver.tap(profile.findViewById(R.id.blockUserRow));
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitUntil(10000, () -> "Unblock".equals(blockLabel.getText().toString())));
    }

    /**
     * Runs on a phone-sized screen, so the sizes of the large photo are checked against real
     * dimensions.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the round avatar is drawn from the photo, as on a phone
    public void theContactsPhotoOpensLargeFromItsProfile() throws Exception {
        String mobile = "+12015550735";
        String peer = "+12015550736";
        Activity home = AppDriver.signedIn(mobile, "Kai");
        // The contact's photo, in the contact's vCard on the server.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        for (int x = 0; x < 64; x++) {
            photo.setPixel(x, 40, 0xffffcc00); // a photo, not a one-colour placeholder
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The value Backend.account returns for the peer serves as its chat-server password.
        XMPPTCPConnection contact = AppDriver.xmppClient(Backend.mobileKey(peer), Backend.account(peer));
        contact.connect().login();
        VCard card = new VCard();
        card.setAvatar(jpeg.toByteArray(), "image/jpeg");
        VCardManager.getInstanceFor(contact).saveVCard(card);
        contact.disconnect();

        Activity profile = Steps.openProfile(home, peer);
        ImageView userPhoto = (ImageView) profile.findViewById(R.id.userPhoto);
        // The profile loads the photo from the server, so this waits until the view has a
        // drawable.
        assertTrue(AppDriver.waitUntil(10000, () -> userPhoto.isShown() && userPhoto.getDrawable() != null));
        AppDriver.tap(userPhoto);
        Activity detail = AppDriver.follow(PhotoDetailActivity.class, 5000);
        ImageView large = (ImageView) detail.findViewById(R.id.photoview);
        assertTrue(large.isShown());
        // A width of 64 shows that the large view holds the photo at its stored size.
        assertEquals(64, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
        View screen = detail.getWindow().getDecorView();
        // The photo fills the screen's width and more than a third of its height; the message
        // gives both sizes if it doesn't.
        assertTrue(large.getWidth() + "x" + large.getHeight() + " of " + screen.getWidth() + "x" + screen.getHeight(), large.getWidth() == screen.getWidth() && large.getHeight() > screen.getHeight() / 3);
    }

    private static void clickLatestDialogButton(int which) {
        // Assumes the newest dialog is an AlertDialog; a tap that opened none, or another kind,
        // fails here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.tap(dialog.getButton(which));
    }
}
