/*
 * Exercises a business account's Settings tab. settingsTab creates a business and a tag on the
 * backend stub, opens the owner's home, switches to the business from the drawer and selects the
 * Settings tab. One test edits the website and photo, saves, and reopens the profile to see both
 * come back. The other hands saving a login callback URL to WalletDriver. Both run under one fixed
 * screen configuration.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.ManageBusinessProfileActivity;
import net.meltetro.stubs.BackendBusiness;
import net.meltetro.wallet.WalletDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The business's Settings tab: the owner edits the business profile and sets its login callback. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BusinessSettingsTest {

    @Test
    public void theOwnersNewPictureAndWebsiteAreTheBusinesssProfile() throws Exception {
        Activity business = settingsTab("60125800001", "Satay Corner");
        AppDriver.tap(business.findViewById(R.id.llBusinessProfileRow));
        ManageBusinessProfileActivity profile = AppDriver.follow(ManageBusinessProfileActivity.class, 5000);
        // The save button is waited for as the sign that the profile screen is ready for input.
        assertTrue(AppDriver.waitUntil(10000, () -> profile.findViewById(R.id.btnSave) != null));
        AppDriver.type(profile.findViewById(R.id.etWebsite), "https://satay.example");

        // A new photo: the app asks for the storage first; allowed, the user taps the photo row again.
        AppDriver.tap(profile.findViewById(R.id.rlBusinessImage));
        // Item 0 of the photo dialog. Without storage access, a permission explainer opens first,
        // and its Continue button sends the request.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(0));
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.storagePermissionSetupProfileDialogContinueBtn));
        // Grants exactly the permissions the activity last asked for, without naming them here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(profile).getLastRequestedPermission().requestedPermissions);
        // The first tap stopped at the permission request, so the photo row is tapped a second
        // time and item 0 picked again.
        AppDriver.tap(profile.findViewById(R.id.rlBusinessImage));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(0));
        // Hands the profile a picked 64 by 64 image named IMG_0002.jpg through the crop step.
        AppDriver.cropPickedPhoto(profile, "IMG_0002.jpg", 64, 64, 0xffcc6633);
        // A non-empty binval shows the activity holds the encoded image it will upload.
        assertTrue(AppDriver.waitUntil(5000, () -> !profile.binval.isEmpty()));

        AppDriver.tap(profile.findViewById(R.id.btnSave));
        // Waits for a showing AlertDialog that has a message view, since the permission dialogs
        // stay the latest dialog until a new one appears.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        assertEquals("Your business profile has been updated.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // Opened again, the profile is the one the server keeps: the website and the photo.
        profile.onBackPressed();
        // A fresh profile activity, so the values shown come from the server and not from the
        // previous screen's fields.
        AppDriver.tap(business.findViewById(R.id.llBusinessProfileRow));
        ManageBusinessProfileActivity again = AppDriver.follow(ManageBusinessProfileActivity.class, 5000);
        assertTrue(AppDriver.waitUntil(10000, () -> again.findViewById(R.id.etWebsite) != null));
        assertEquals("https://satay.example", ((EditText) again.findViewById(R.id.etWebsite)).getText().toString());
        // businessImage must be a non-empty byte array.
        assertTrue(again.businessImage != null && again.businessImage.length > 0);
    }

    @Test
    public void theLoginCallbackUrlIsKeptForTheBusiness() throws Exception {
        Activity business = settingsTab("60125800002", "Putu Piring");
        WalletDriver.savesCallbackUrl(business, R.id.loginCallbackRow, "https://putu.example/login");
    }

    /** The owner of a new business, switched to it from the drawer, on its Settings tab. */
    private static Activity settingsTab(String owner, String name) throws Exception {
        // Hosts are started before any backend stub call.
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, name, "hello@" + owner + ".example");
        BackendBusiness.tag(id, "General", name, owner);
        // Opens the owner's home for this business, then taps drawer row 1, the business, to
        // switch to it.
        AppDriver.tap(StaffHome.row(StaffHome.openDrawer(StaffHome.open(owner, "Aminah", id), 3), 1));
        LiveChatListingActivity2 business = AppDriver.follow(LiveChatListingActivity2.class, 5000);
        // Tab index 2 of the business screen is Settings.
        StaffHome.tapTab(business, R.id.liveChatListing2TabLayout, 2);
        // Callers get the tab only once the profile row is shown, so they can tap it directly.
        assertTrue(AppDriver.waitUntil(5000, () -> business.findViewById(R.id.llBusinessProfileRow) != null
                && business.findViewById(R.id.llBusinessProfileRow).isShown()));
        return business;
    }
}
