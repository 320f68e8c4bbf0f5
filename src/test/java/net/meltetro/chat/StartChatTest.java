package net.meltetro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.InviteFriendActivity;
import net.meltetro.activity.StartChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** A new chat with a phone contact who uses the app, started from the home screen. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartChatTest {

    @Test
    public void contactWhoUsesTheAppGetsTheFirstMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install();
        try (ChatApp app = ChatApp.signedIn("+60127000021", "Erin"); ChatPeer frank = ChatPeer.login("+60127000022")) {
            PhoneContacts.add(app.home, "Frank", "+60127000022");
            PhoneContacts.add(app.home, "Grace", "+60127000029");
            // the app asks the server which contacts use it
            XunApplication application = (XunApplication) app.home.getApplication();
            assertTrue(AppDriver.waitUntil(10000, () -> application.getContactList().size() == 1));

            AppDriver.tap(app.home.findViewById(R.id.add_new_chat_button));
            Activity startChat = AppDriver.follow(5000);
            assertTrue(startChat instanceof StartChatActivity);
            ListView contacts = (ListView) startChat.findViewById(R.id.contactList);
            assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(startChat).contains("Frank")));
            assertTrue(!AppDriver.texts(startChat).contains("Grace"));

            AppDriver.tap(contacts.getChildAt(0));
            Activity chat = AppDriver.follow(5000);
            assertTrue(chat instanceof Chat2Activity);
            assertEquals("Frank", ((TextView) chat.findViewById(R.id.chat2Name)).getText().toString());
            AppDriver.type(chat.findViewById(R.id.chat2MessageInput), "Hi Frank");
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            assertTrue(AppDriver.waitUntil(15000, () -> frank.hasReceived("Hi Frank")));
            // the new chat is in the home screen's list
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(app.home).contains("Hi Frank")));
        }
    }

    @Test
    public void inviteSharesTheDownloadLinkThroughAMessagingApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install();
        // a messaging app on the phone that shares plain text
        ComponentName messenger = new ComponentName("org.example.sms", "org.example.sms.Compose");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(messenger);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(messenger, send);

        try (ChatApp app = ChatApp.signedIn("+60127000023", "Hana")) {
            AppDriver.tap(app.home.findViewById(R.id.add_new_chat_button));
            Activity startChat = AppDriver.follow(5000);
            AppDriver.tap(startChat.findViewById(R.id.invite_contact_row));

            Intent chooser = shadowOf(startChat).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(messenger, share.getComponent());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://download.example/dl.php"));
        }
    }

    @Test
    public void inviteBySmsAddressesOneMessageToThePickedContacts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install();
        try (ChatApp app = ChatApp.signedIn("+60127000024", "Ivy")) {
            PhoneContacts.add(app.home, "Jack", "+60127000025");
            PhoneContacts.add(app.home, "Kim", "+60127000026");
            PhoneContacts.add(app.home, "Lee", "+60127000027");
            XunApplication application = (XunApplication) app.home.getApplication();
            assertTrue(AppDriver.waitUntil(10000, () -> application.getOtherContactList().size() == 3));

            AppDriver.tap(app.home.findViewById(R.id.add_new_chat_button));
            Activity startChat = AppDriver.follow(5000);
            AppDriver.tap(startChat.findViewById(R.id.inviteBySms));
            Activity invite = AppDriver.follow(InviteFriendActivity.class, 5000);
            ListView contacts = (ListView) invite.findViewById(R.id.contactList);
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(invite).containsAll(java.util.Arrays.asList("Jack", "Kim", "Lee"))));
            AppDriver.tap(contacts.getChildAt(0));
            AppDriver.tap(contacts.getChildAt(2));
            AppDriver.tap(invite.findViewById(R.id.inviteFooter));

            Intent sms = shadowOf(invite).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sms.getAction());
            assertEquals("sms:+60127000025, +60127000027, ", sms.getDataString());
            assertTrue(sms.getStringExtra("sms_body").contains("https://app.example/dl.php"));
        }
    }
}
