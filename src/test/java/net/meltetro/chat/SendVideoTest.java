package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.activity.VideoEditActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A video picked in the gallery reaches the peer as its file, encrypted in the file store. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendVideoTest {

    @Test
    public void aVideoGoesEncryptedThroughTheFileStore() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000043", "Alice"); ChatPeer bob = ChatPeer.login("+60127000044")) {
            Robolectric.setupContentProvider(SendPhotoTest.PhotoStore.class, "media");
            File video = ChatApp.cameraFile("VID_0001.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            byte[] bytes = new byte[5000];
            new java.util.Random(7).nextBytes(bytes);
            Files.write(video.toPath(), bytes);

            bob.send("+60127000043", "Send me the video");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Send me the video")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);

            ChatApp.Picker picker = ChatApp.attach(chat);
            picker.send(picker.pick(0, VideoEditActivity.class));

            assertTrue(AppDriver.waitUntil(20000, () -> !bob.files().isEmpty()));
            Message sent = bob.files().get(0);
            assertEquals("video", ChatPeer.text(sent, "type"));
            assertArrayEquals(bytes, ChatPeer.decrypted(chat, sent));
        }
    }
}
