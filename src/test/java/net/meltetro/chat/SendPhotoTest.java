package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.GalleryAlbumActivity;
import net.meltetro.activity.PhotoEditActivity;
import net.meltetro.activity.ShowAlbumImagesActivity;
import net.meltetro.helper.MediaDBHelper;
import net.meltetro.security.AES;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A photo sent from the gallery to a peer, and a peer's photo shown in the chat. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendPhotoTest {

    @Test
    public void aPhotoGoesEncryptedThroughTheFileStoreBothWays() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000041", "Alice"); ChatPeer bob = ChatPeer.login("+60127000042")) {
            // The phone's camera took a photo: a file in DCIM/Camera, listed by the media store.
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg");
            photo.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff3366cc);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Robolectric.setupContentProvider(PhotoStore.class, "media");
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
            row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            PhotoStore.db.insert("files", null, row);

            bob.send("+60127000041", "Send me the photo");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Send me the photo")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);

            // Attach, the Camera album, the photo, send.
            AppDriver.tap(chat.findViewById(R.id.chat2AttachButton));
            Intent toGallery = AppDriver.started(GalleryAlbumActivity.class, 5000);
            Activity gallery = AppDriver.open(toGallery);
            AppDriver.tap(((RecyclerView) gallery.findViewById(R.id.albumsList)).findViewHolderForAdapterPosition(0).itemView);
            Intent toAlbum = AppDriver.started(ShowAlbumImagesActivity.class, 5000);
            Activity album = AppDriver.open(toAlbum);
            View picture = ((RecyclerView) album.findViewById(R.id.showAlbumImagesGrid)).findViewHolderForAdapterPosition(0).itemView;
            assertTrue(AppDriver.waitUntil(5000, () -> ((android.widget.ImageView) picture.findViewById(R.id.showAlbumImageThumbnail)).getDrawable() != null));
            AppDriver.tap(picture);
            Intent toEditor = AppDriver.started(PhotoEditActivity.class, 5000);
            Activity editor = AppDriver.open(toEditor);
            AppDriver.tap(editor.findViewById(R.id.imgSend));
            assertTrue(AppDriver.waitUntil(10000, editor::isFinishing));
            shadowOf(album).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            shadowOf(gallery).receiveResult(toAlbum, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
            shadowOf(chat).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

            // Bob gets the url and the key; the file in the store is the sent photo, encrypted.
            assertTrue(AppDriver.waitUntil(20000, () -> bob.received.stream().anyMatch(m -> text(m, "url") != null)));
            Message sent = bob.received.stream().filter(m -> text(m, "url") != null).findFirst().get();
            assertEquals("image", text(sent, "type"));
            byte[] stored;
            try (InputStream in = new URL(text(sent, "url")).openStream()) {
                stored = new net.meltetro.model.DownloadFile(chat).readBytes(in);
            }
            String sentPath = new MediaDBHelper(chat).getFilePath(sent.getStanzaId());
            assertArrayEquals(Files.readAllBytes(new File(sentPath).toPath()), AES.decrypt(stored, text(sent, "aesKey")));

            // Bob's photo: downloaded, decrypted and shown in the open chat.
            RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat2List);
            int shown = messages.getAdapter().getItemCount();
            String bobsPhoto = bob.sendFile("+60127000041", Files.readAllBytes(photo.toPath()), "IMG_0002.jpg");
            assertTrue(AppDriver.waitUntil(20000, () -> {
                RecyclerView.ViewHolder last = messages.findViewHolderForAdapterPosition(shown);
                return last != null && last.itemView.findViewById(R.id.chat2RowImage).getVisibility() == View.VISIBLE;
            }));
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(new MediaDBHelper(chat).getFilePath(bobsPhoto)).toPath()));
        }
    }

    private static String text(Message message, String name) {
        StandardExtensionElement element = (StandardExtensionElement) message.getExtension(name, name);
        return element == null ? null : element.getText();
    }

    /** The phone's media store as the gallery reads it: one table of files, queried by kind. */
    public static class PhotoStore extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, media_type INTEGER, "
                    + "date_added INTEGER DEFAULT 0, date_modified INTEGER DEFAULT 0, mime_type TEXT, _display_name TEXT, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            String kind = path.startsWith("/internal") ? "media_type = -1" : path.contains("/images/") ? "media_type = 1"
                    : path.contains("/video/") ? "media_type = 3" : "1";
            return db.query("files", projection, kind + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
