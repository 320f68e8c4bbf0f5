package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.GalleryAlbumActivity;
import net.meltetro.activity.GroupedImageActivity;
import net.meltetro.activity.PhotoEditActivity;
import net.meltetro.activity.ShowAlbumImagesActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Two photos gathered with the editor's add button reach the peer, and open together as a group. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendPhotosTest {

    @Test
    public void twoPhotosGoTogetherAndOpenAsAGroup() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000045", "Alice"); ChatPeer bob = ChatPeer.login("+60127000046")) {
            Robolectric.setupContentProvider(SendPhotoTest.PhotoStore.class, "media");
            for (int i = 1; i <= 2; i++) {
                File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_000" + i + ".jpg");
                photo.getParentFile().mkdirs();
                Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(i == 1 ? 0xff3366cc : 0xffcc6633);
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
                row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
                row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                SendPhotoTest.PhotoStore.db.insert("files", null, row);
            }

            bob.send("+60127000045", "Send me the photos");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Send me the photos")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);

            // Attach, the Camera album, a photo, the editor's add button, the other photo, send.
            AppDriver.tap(chat.findViewById(R.id.chat2AttachButton));
            Intent toGallery = AppDriver.started(GalleryAlbumActivity.class, 5000);
            Activity gallery = AppDriver.open(toGallery);
            AppDriver.tap(((RecyclerView) gallery.findViewById(R.id.albumsList)).findViewHolderForAdapterPosition(0).itemView);
            Intent toAlbum = AppDriver.started(ShowAlbumImagesActivity.class, 5000);
            Activity album = AppDriver.open(toAlbum);
            RecyclerView grid = (RecyclerView) album.findViewById(R.id.showAlbumImagesGrid);
            assertTrue(AppDriver.waitUntil(5000, () -> ((android.widget.ImageView) grid.findViewHolderForAdapterPosition(1).itemView
                    .findViewById(R.id.showAlbumImageThumbnail)).getDrawable() != null));
            AppDriver.tap(grid.findViewHolderForAdapterPosition(0).itemView);
            Intent toEditor = AppDriver.started(PhotoEditActivity.class, 5000);
            Activity editor = AppDriver.open(toEditor);
            AppDriver.tap(editor.findViewById(R.id.imgAdd));
            shadowOf(album).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            AppDriver.tap(grid.findViewHolderForAdapterPosition(1).itemView);
            Intent toEditor2 = AppDriver.started(PhotoEditActivity.class, 5000);
            Activity editor2 = AppDriver.open(toEditor2);
            AppDriver.tap(editor2.findViewById(R.id.imgSend));
            assertTrue(AppDriver.waitUntil(10000, editor2::isFinishing));
            shadowOf(album).receiveResult(toEditor2, shadowOf(editor2).getResultCode(), shadowOf(editor2).getResultIntent());
            shadowOf(gallery).receiveResult(toAlbum, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
            shadowOf(chat).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

            assertTrue(AppDriver.waitUntil(20000, () -> bob.received.stream().filter(m -> text(m, "url") != null).count() == 2));
            List<String> types = bob.received.stream().filter(m -> text(m, "url") != null).map(m -> text(m, "type")).collect(Collectors.toList());
            assertEquals(java.util.Arrays.asList("image", "image"), types);

            // A tap on one of the two pictures opens both in the grouped view.
            RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat2List);
            int last = messages.getAdapter().getItemCount() - 1;
            assertTrue(AppDriver.waitUntil(10000, () -> messages.findViewHolderForAdapterPosition(last) != null
                    && messages.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.chat2RowImage).getVisibility() == android.view.View.VISIBLE));
            AppDriver.tap(messages.findViewHolderForAdapterPosition(last).itemView);
            Intent toGroup = AppDriver.started(GroupedImageActivity.class, 5000);
            assertEquals(2, toGroup.getStringArrayExtra("chatID").length);
            Activity group = AppDriver.open(toGroup);
            assertEquals(2, ((RecyclerView) group.findViewById(R.id.groupedImgRecyclerView)).getAdapter().getItemCount());
        }
    }

    private static String text(Message message, String name) {
        StandardExtensionElement element = (StandardExtensionElement) message.getExtension(name, name);
        return element == null ? null : element.getText();
    }
}
