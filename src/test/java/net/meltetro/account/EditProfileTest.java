/*
 * Runs profile-editing tests. The user's vCard nickname or avatar is changed from the profile
 * screen, and is then read back through a separate login as that user to the chat server.
 * nameTyped brings the name editor to the point where Done can be tapped, and assertServerName
 * polls the server's vCard until it holds the name.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.MainActivity;
import net.meltetro.stubs.Backend;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Settings → profile → the name, the photo: the new name and photo are the user's vCard on the server. */
@RunWith(AppTestRunner.class)
public class EditProfileTest {

    @Test
    public void theNameChangedFromTheProfileIsTheServersVCardName() throws Exception {
        String mobile = "+12015550791";
        MainActivity main = nameTyped(mobile, "Wanda");
        // Done sends the typed name to the server.
        AppDriver.tap(main.findViewById(R.id.done));

        assertServerName(mobile, "Wanda");
    }

    @Test
    public void aNameTheNetworkLostCanBeSentAgainOnceItIsBack() throws Exception {
        String mobile = "+12015550793";
        MainActivity main = nameTyped(mobile, "Wanda");

        // The phone has no network when Done is tapped: the app says so, and the user taps OK.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be brought back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network makes the app show its dialog when Done is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppDriver.tap(main.findViewById(R.id.done));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // The network is back: Done is still there, and the name goes to the server.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After OK, Done must still be on screen, so the name can be sent again.
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.done) != null && main.findViewById(R.id.done).isShown()));
        AppDriver.tap(main.findViewById(R.id.done));

        assertServerName(mobile, "Wanda");
    }

    @Test
    public void thePhotoChangedFromTheProfileIsTheServersVCardAvatar() throws Exception {
        String mobile = "+12015550792";
        MainActivity main = Steps.editProfile(mobile);
        // The photo must be shown before it can be tapped.
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.userPhoto) != null && main.findViewById(R.id.userPhoto).isShown()));
        AppDriver.tap(main.findViewById(R.id.userPhoto));

        // First the app asks for the storage: Continue, and the user allows it in the system's prompt.
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.storagePermissionViewProfileDialogContinueBtn));
        // Takes the last permission request the activity made, so the same permissions and request
        // code are granted and passed back.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Two grant results are passed, one for each of the two permissions this request is
        // expected to name.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The cropper asks the phone's picker for an image: the picker hands back a photo the camera took.
        AppDriver.cropPickedPhoto(main, "IMG_0001.jpg", 64, 48, 0xff3366cc);

        XMPPTCPConnection server = AppDriver.xmppClient(Backend.mobileKey(mobile), Backend.passwordFor(mobile));
        server.connect().login();
        final Bitmap[] avatar = new Bitmap[1];
        // The avatar reaches the server later, so this polls until the vCard holds bytes that
        // decode as an image.
        assertTrue(AppDriver.waitUntil(10000, () -> {
            byte[] bytes = VCardManager.getInstanceFor(server).loadVCard().getAvatar();
            // The decoded image is stored in the array, because the lambda can't assign a local
            // variable.
            return bytes != null && (avatar[0] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length)) != null;
        }));
        server.disconnect();
        // The centre pixel is read, so cropping at the edges doesn't affect the check.
        int pixel = avatar[0].getPixel(avatar[0].getWidth() / 2, avatar[0].getHeight() / 2);
        // JPEG shifts colours a little, so the red 0x33 and blue 0xcc of 0xff3366cc are each
        // checked to within 8.
        assertEquals(0x33, (pixel >> 16) & 0xff, 8.0);
        assertEquals(0xcc, pixel & 0xff, 8.0);
    }

    /** Settings → profile → the name: the new name is typed and Done shows. */
    private static MainActivity nameTyped(String mobile, String name) throws Exception {
        MainActivity main = Steps.editProfile(mobile);
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.editName) != null && main.findViewById(R.id.editName).isShown()));
        AppDriver.tap(main.findViewById(R.id.editName));
        // The word count appears only while the name is being edited.
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.userNameWordCount) != null));
        AppDriver.type(main.findViewById(R.id.userName), name);
        // A width above zero means Done has been laid out and can be tapped.
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.done) != null && main.findViewById(R.id.done).getWidth() > 0));
        return main;
    }

    private static void assertServerName(String mobile, String name) throws Exception {
        XMPPTCPConnection server = AppDriver.xmppClient(Backend.mobileKey(mobile), Backend.passwordFor(mobile));
        server.connect().login();
        // Polls until the nickname matches, because the app sends the name asynchronously.
        assertTrue(AppDriver.waitUntil(10000, () -> name.equals(VCardManager.getInstanceFor(server).loadVCard().getNickName())));
        server.disconnect();
    }
}
