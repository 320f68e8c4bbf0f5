/*
 * Drives the app and a peer that holds keys through encrypted one-to-one chats, and checks that
 * the user's texts never cross the wire as plain text. Each test signs a fresh user in and calls
 * openChatWith, which uploads the user's public key, waits for the peer's first encrypted message
 * and opens that chat. The test then acts in the opened chat. Both the app and the peer are closed
 * by try-with-resources when the test ends. The first test also checks an encrypted text and photo
 * from the peer. The second checks a message written while the connection is down.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.MediaDBHelper;
import net.meltetro.stubs.Backend;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** A one-to-one chat with a user whose public key is on the server is end-to-end encrypted both ways. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class EncryptedChatTest {

    @Test
    public void messagesGoBothWaysEncryptedWithTheOtherSidesKey() throws Exception {
        // Going by its use below, loginWithKeys gives a peer that can decrypt what it receives and
        // send encrypted messages, unlike the plain login used in the other chat tests.
        try (ChatApp app = ChatApp.signedIn("+60127000051", "Alice"); ChatPeer bob = ChatPeer.loginWithKeys("+60127000052")) {
            Activity chat = openChatWith(app, bob, "+60127000051", "Hi Alice, it's Bob");
            ChatApp.send(chat, "Hello Bob");
            ChatApp.send(chat, "The code is 4711");
            assertTrue(AppDriver.waitUntil(15000, () -> bob.received.size() == 2));
            String[] sent = {"Hello Bob", "The code is 4711"};
            for (int i = 0; i < 2; i++) {
                Message message = bob.received.get(i);
                // The raw stanza body must not hold the plain text, and decrypting it must give
                // that text back. Matching by index expects the two sends to arrive in the order
                // they were sent.
                assertTrue(!message.getBody().contains(sent[i]));
                assertEquals(sent[i], bob.decrypted(message));
            }

            // Bob's encrypted answers show in the open chat: a text, and a photo whose key came encrypted
            bob.sendEncrypted("+60127000051", "Got it");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(chat).contains("Got it")));
            // A small 32 by 24 bitmap, compressed to JPEG at quality 90, gives real image bytes
            // whose exact copy can be compared once the app has stored the file.
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            byte[] photo = jpeg.toByteArray();
            // The user's public key is passed so that the photo's key travels encrypted for the
            // user. The returned id is the one the app files the photo under, used with
            // MediaDBHelper below.
            String photoId = bob.sendFile("+60127000051", photo, "IMG_0003.jpg", Backend.publicKeyOf("+60127000051"));
            RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat2List);
            // The item count taken before the photo arrives is the adapter position its row will
            // take. For example, 3 rows shown means the photo lands at position 3.
            int last = messages.getAdapter().getItemCount();
            // The view holder is null until that row is laid out, so both checks are needed before
            // the image view is looked at.
            assertTrue(AppDriver.waitUntil(20000, () -> messages.findViewHolderForAdapterPosition(last) != null
                    && messages.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.chat2RowImage).getVisibility() == View.VISIBLE));
            assertTrue(AppDriver.texts(chat).contains("Photo"));
            // The stored file must equal the sent JPEG byte for byte, so the app must have
            // decrypted it back to the original bytes.
            assertArrayEquals(photo, Files.readAllBytes(new File(new MediaDBHelper(chat).getFilePath(photoId)).toPath()));
        }
    }

    @Test
    public void aMessageWrittenOfflineGoesOutEncrypted() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000053", "Carol"); ChatPeer dave = ChatPeer.loginWithKeys("+60127000054")) {
            Activity chat = openChatWith(app, dave, "+60127000053", "Call me");

            // written while the connection is down, sent when it is back
            MyXMPP.connection.disconnect();
            // With the connection dropped, this send cannot go out yet and has to wait in the app.
            ChatApp.send(chat, "In a tunnel");
            // This is the same broadcast that PendingMessageTest sends for a returning network. It
            // makes the app reconnect and send what was waiting.
            LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("Disconnect"));
            assertTrue(AppDriver.waitUntil(15000, () -> dave.received.size() == 1));
            assertTrue(!dave.received.get(0).getBody().contains("In a tunnel"));
            assertEquals("In a tunnel", dave.decrypted(dave.received.get(0)));
        }
    }

    /**
     * What the user's sign-up left: their key pair, its public half on the server; the peer writes
     * first, encrypted with it; the user opens the chat, which gets the peer's key and says so.
     */
    private static Activity openChatWith(ChatApp app, ChatPeer peer, String mobile, String first) throws Exception {
        ((XunApplication) app.home.getApplication()).uploadRSAPublicKeyToServer();
        // The peer's first message is encrypted with this key, so the test polls the backend until
        // the upload above has landed.
        assertTrue(AppDriver.waitUntil(15000, () -> Backend.publicKeyOf(mobile) != null));
        peer.sendEncrypted(mobile, first);
        assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains(first)));
        // Position 0 is the newest chat in the home list, which the peer's message just put on
        // top.
        Activity chat = ChatApp.openChatFromList(app.home, 0);
        // This notice shows that the app has fetched the peer's key. Tests send only after it
        // appears, so their messages go out encrypted.
        assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(chat).contains("Messages to this chat are now secured with end-to-end encryption")));
        return chat;
    }
}
