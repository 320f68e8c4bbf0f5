package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.GalleryAlbumActivity;
import net.meltetro.activity.ShowAlbumImagesActivity;
import net.meltetro.activity.VideoEditActivity;
import net.meltetro.security.AES;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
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
            File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/VID_0001.mp4");
            video.getParentFile().mkdirs();
            byte[] bytes = new byte[5000];
            new java.util.Random(7).nextBytes(bytes);
            Files.write(video.toPath(), bytes);
            Robolectric.setupContentProvider(SendPhotoTest.PhotoStore.class, "media");
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, video.getAbsolutePath());
            row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            SendPhotoTest.PhotoStore.db.insert("files", null, row);

            bob.send("+60127000043", "Send me the video");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Send me the video")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);

            AppDriver.tap(chat.findViewById(R.id.chat2AttachButton));
            Intent toGallery = AppDriver.started(GalleryAlbumActivity.class, 5000);
            Activity gallery = AppDriver.open(toGallery);
            AppDriver.tap(((RecyclerView) gallery.findViewById(R.id.albumsList)).findViewHolderForAdapterPosition(0).itemView);
            Intent toAlbum = AppDriver.started(ShowAlbumImagesActivity.class, 5000);
            Activity album = AppDriver.open(toAlbum);
            AppDriver.tap(((RecyclerView) album.findViewById(R.id.showAlbumImagesGrid)).findViewHolderForAdapterPosition(0).itemView);
            Intent toEditor = AppDriver.started(VideoEditActivity.class, 5000);
            Activity editor = AppDriver.open(toEditor);
            AppDriver.tap(editor.findViewById(R.id.imgSend));
            assertTrue(AppDriver.waitUntil(10000, editor::isFinishing));
            shadowOf(album).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            shadowOf(gallery).receiveResult(toAlbum, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
            shadowOf(chat).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

            assertTrue(AppDriver.waitUntil(20000, () -> bob.received.stream().anyMatch(m -> text(m, "url") != null)));
            Message sent = bob.received.stream().filter(m -> text(m, "url") != null).findFirst().get();
            assertEquals("video", text(sent, "type"));
            byte[] stored;
            try (InputStream in = new URL(text(sent, "url")).openStream()) {
                stored = new net.meltetro.model.DownloadFile(chat).readBytes(in);
            }
            assertArrayEquals(bytes, AES.decrypt(stored, text(sent, "aesKey")));
        }
    }

    private static String text(Message message, String name) {
        StandardExtensionElement element = (StandardExtensionElement) message.getExtension(name, name);
        return element == null ? null : element.getText();
    }
}
