package net.meltetro.groups;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.NewGroupActivity;
import net.meltetro.activity.NewGroupSetupActivity;
import net.meltetro.stubs.BackendGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CreateGroupTest {

    @Test
    public void createdGroupReachesTheMemberAndTheMembersReplyShows() throws Exception {
        String ann = "+60124000001";
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000002")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");

            shadowOf(home).clickMenuItem(R.id.navigation2MenuNewGroup);
            NewGroupActivity pick = (NewGroupActivity) AppDriver.follow(5000);
            GroupsApp.tapRow(pick.contactLists, "Bob");
            pick.nextActionButton.performClick();
            NewGroupSetupActivity setup = (NewGroupSetupActivity) AppDriver.follow(5000);
            setup.groupName.setText("Hikers");
            setup.completeButton.performClick();
            Activity chat = AppDriver.follow(30000);
            assertTrue(chat instanceof Chat2Activity);

            String room = BackendGroups.groupJidNamed("Hikers");
            assertNotNull(room);
            assertTrue("both are in the room", AppDriver.waitUntil(15000,
                    () -> bob.isIn(room) && bob.occupants(room).contains(ann)));

            typeAndSend(chat, "Hello hikers");
            assertTrue(AppDriver.waitUntil(10000, () -> bob.hasReceived(room, "Hello hikers")));
            bob.say(room, "Hi Ann");
            assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(chat).contains("Hi Ann")));
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(home).contains("Hikers")));

            // Bob can read the group key the app encrypted for him: it signs what the group key verifies.
            PrivateKey groupKey = bob.groupKeyFrom(BackendGroups.encryptedKeyOf(room, bob.mobile));
            assertTrue(verifies(groupKey, BackendGroups.publicKeyOfGroup(room)));
        }
    }

    static void typeAndSend(Activity chat, String text) {
        ((android.widget.EditText) chat.findViewById(R.id.chat2MessageInput)).setText(text);
        chat.findViewById(R.id.chat2SendButton).performClick();
    }

    private static boolean verifies(PrivateKey privateKey, String publicKeyText) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyText, Base64.DEFAULT)));
        byte[] data = "group".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
