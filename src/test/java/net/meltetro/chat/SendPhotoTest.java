/*
 * Sends a camera photo from the gallery picker to a peer and receives one back. It checks the
 * encrypted upload, the stored files and the media viewer. PhotoStore answers the gallery's media
 * queries from one in-memory SQLite table and is registered under the media authority before the
 * picker opens. The peer writes, the user opens the chat, types a text, picks and sends the photo,
 * then taps send for the text. The peer must get the file message first and the text second. The
 * peer's own photo must then be stored unchanged and open in ChatroomMediaViewActivity.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.nio.file.Files;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ChatroomMediaViewActivity;
import net.meltetro.activity.PhotoEditActivity;
import net.meltetro.helper.MediaDBHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A photo sent from the gallery to a peer, and a peer's photo shown in the chat and opened from it. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendPhotoTest {

    @Test
    public void aPhotoGoesEncryptedThroughTheFileStoreBothWays() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000041", "Alice"); ChatPeer bob = ChatPeer.login("+60127000042")) {
            // The phone's camera took a photo: a file in DCIM/Camera, listed by the media store.
            Robolectric.setupContentProvider(PhotoStore.class, "media");
            // The same file's bytes are later sent back by the peer, so they serve as the expected
            // content both ways.
            File photo = ChatApp.cameraPhoto("IMG_0001.jpg", 0xff3366cc);

            bob.send("+60127000041", "Send me the photo");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Send me the photo")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);
            AppDriver.type(chat.findViewById(R.id.chat2MessageInput), "The blue one");

            // Attach, the Camera album, the photo, send; then the text written, while the photo uploads.
            ChatApp.Picker picker = ChatApp.attach(chat);
            View picture = picker.grid.findViewHolderForAdapterPosition(0).itemView;
            // Waits for the first thumbnail to load before picking, so the grid item is ready to
            // use.
            assertTrue(AppDriver.waitUntil(5000, () -> ((android.widget.ImageView) picture.findViewById(R.id.showAlbumImageThumbnail)).getDrawable() != null));
            // The first photo is opened in PhotoEditActivity and sent from there, while the typed
            // text waits in the input.
            picker.send(picker.pick(0, PhotoEditActivity.class));
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));

            // Bob gets the url and the key; the file in the store is the sent photo, encrypted.
            assertTrue(AppDriver.waitUntil(20000, () -> !bob.files().isEmpty()));
            Message sent = bob.files().get(0);
            // The file message names its content type as image.
            assertEquals("image", ChatPeer.text(sent, "type"));
            String sentPath = new MediaDBHelper(chat).getFilePath(sent.getStanzaId());
            // Decrypting what the peer got, with the key it carries, must give the same bytes the
            // app stored for that message id.
            assertArrayEquals(Files.readAllBytes(new File(sentPath).toPath()), ChatPeer.decrypted(chat, sent));
            assertTrue(AppDriver.waitUntil(15000, () -> bob.received.size() == 2));
            // The file message comes first and the text second, even though the text was typed
            // before the photo was picked.
            assertEquals(sent, bob.received.get(0));
            assertEquals("The blue one", bob.received.get(1).getBody());

            // Bob's photo: downloaded, decrypted and shown in the open chat.
            RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat2List);
            // The item count taken before the peer's photo arrives is the adapter position its row
            // will take.
            int shown = messages.getAdapter().getItemCount();
            String bobsPhoto = bob.sendFile("+60127000041", Files.readAllBytes(photo.toPath()), "IMG_0002.jpg");
            assertTrue(AppDriver.waitUntil(20000, () -> {
                RecyclerView.ViewHolder last = messages.findViewHolderForAdapterPosition(shown);
                return last != null && last.itemView.findViewById(R.id.chat2RowImage).getVisibility() == View.VISIBLE;
            }));
            // The stored copy of the peer's photo must equal the original camera file byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(new MediaDBHelper(chat).getFilePath(bobsPhoto)).toPath()));

            // A tap on Bob's photo opens it in the chat room's media viewer.
            AppDriver.tap(messages.findViewHolderForAdapterPosition(shown).itemView);
            // The intent that opens the viewer carries the tapped message's id under messageId;
            // open then starts the activity from that intent.
            Intent toViewer = AppDriver.started(ChatroomMediaViewActivity.class, 5000);
            assertEquals(bobsPhoto, toViewer.getStringExtra("messageId"));
            RecyclerView media = (RecyclerView) AppDriver.open(toViewer).findViewById(R.id.chatroom_media_recyclerview);
            // A GlideBitmapDrawable in the first preview shows that Glide loaded the image into
            // it.
            assertTrue(AppDriver.waitUntil(5000, () -> media.getChildCount() > 0
                    && ((ImageView) media.getChildAt(0).findViewById(R.id.photoPreview)).getDrawable() instanceof GlideBitmapDrawable));
        }
    }

    /** The phone's media store as the gallery reads it: one table of files, queried by kind. */
    public static class PhotoStore extends ContentProvider {
        /**
         * Static, so every query reaches the database that the latest onCreate made.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, created empty each time the provider is set
            // up.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, media_type INTEGER, "
                    + "date_added INTEGER DEFAULT 0, date_modified INTEGER DEFAULT 0, mime_type TEXT, _display_name TEXT, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // The URI picks the rows. Internal paths match only media_type -1, image paths 1 and
            // video paths 3. Any other path uses the condition 1, which matches every row.
            String kind = path.startsWith("/internal") ? "media_type = -1" : path.contains("/images/") ? "media_type = 1"
                    : path.contains("/video/") ? "media_type = 3" : "1";
            // The caller's selection is put in parentheses after the kind. For example, an images
            // URI with bucket_display_name = ? gives media_type = 1 AND (bucket_display_name = ?),
            // so an OR inside the selection cannot widen the query beyond that kind.
            return db.query("files", projection, kind + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes through the resolver change nothing: insert gives null, and delete and update
            // report 0 rows.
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
