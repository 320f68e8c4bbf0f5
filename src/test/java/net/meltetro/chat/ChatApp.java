package net.meltetro.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.R;
import net.meltetro.activity.GalleryAlbumActivity;
import net.meltetro.activity.ShowAlbumImagesActivity;
import net.meltetro.util.MyXMPP;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app signed in, with its chat connection (MyXMPP, run by the MyService the home screen
 * binds) logged in. close() ends the connection, so the other side sees the user go offline.
 */
final class ChatApp implements AutoCloseable {

    final Activity home;

    private ChatApp(Activity home) {
        this.home = home;
    }

    static ChatApp signedIn(String mobile, String name) throws Exception {
        Activity home = AppDriver.signedIn(mobile, name);
        if (!AppDriver.waitUntil(20000, () -> MyXMPP.connection != null && MyXMPP.connection.isAuthenticated())) {
            throw new AssertionError("the app did not log in to the chat server");
        }
        return new ChatApp(home);
    }

    /** Taps the row at position in the home screen's chat list and opens the chat it starts. */
    static Activity openChatFromList(Activity home, int position) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.main_chatroom_list);
        AppDriver.tap(list.findViewHolderForAdapterPosition(position).itemView);
        return AppDriver.follow(5000);
    }

    /** A long-press on the chat's message at position, then the action of that title. */
    static void messageAction(Activity chat, int position, String action) {
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat2List);
        View row = messages.findViewHolderForAdapterPosition(position).itemView;
        assertTrue(row.isShown());
        row.performLongClick();
        tapDialogItem(action);
    }

    /** Taps the item of this title in the shown dialog's list. */
    static void tapDialogItem(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(AppDriver.waitUntil(5000, () -> items.getChildCount() > 0));
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                AppDriver.tap(items.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** Types into the chat's box and taps send. */
    static void send(Activity chat, String text) {
        AppDriver.type(chat.findViewById(R.id.chat2MessageInput), text);
        AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
    }

    /** A file in the phone's camera folder (DCIM/Camera), listed in the media store the gallery reads (SendPhotoTest.PhotoStore). */
    static File cameraFile(String name, int mediaType) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        SendPhotoTest.PhotoStore.db.insert("files", null, row);
        return file;
    }

    /** A photo the camera took: a small picture of one colour, as a JPEG in the camera folder. */
    static File cameraPhoto(String name, int color) throws Exception {
        File photo = cameraFile(name, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** Taps the chat's attach button, then the gallery's first album: returns the album's screens. */
    static Picker attach(Activity chat) {
        AppDriver.tap(chat.findViewById(R.id.chat2AttachButton));
        Intent toGallery = AppDriver.started(GalleryAlbumActivity.class, 5000);
        Activity gallery = AppDriver.open(toGallery);
        AppDriver.tap(((RecyclerView) gallery.findViewById(R.id.albumsList)).findViewHolderForAdapterPosition(0).itemView);
        Intent toAlbum = AppDriver.started(ShowAlbumImagesActivity.class, 5000);
        return new Picker(chat, toGallery, gallery, toAlbum, AppDriver.open(toAlbum));
    }

    /** The chat, the gallery it started and the album open on top, each screen's result handed back down. */
    static final class Picker {
        private final Activity album;
        final RecyclerView grid;
        private final Activity chat;
        private final Intent toGallery;
        private final Activity gallery;
        private final Intent toAlbum;
        private Intent toEditor;

        private Picker(Activity chat, Intent toGallery, Activity gallery, Intent toAlbum, Activity album) {
            this.chat = chat;
            this.toGallery = toGallery;
            this.gallery = gallery;
            this.toAlbum = toAlbum;
            this.album = album;
            this.grid = (RecyclerView) album.findViewById(R.id.showAlbumImagesGrid);
        }

        /** Taps the album's item at position and opens the editor of this kind it starts. */
        Activity pick(int position, Class<? extends Activity> editor) {
            AppDriver.tap(grid.findViewHolderForAdapterPosition(position).itemView);
            toEditor = AppDriver.started(editor, 5000);
            return AppDriver.open(toEditor);
        }

        /** Hands the editor's result back to the album. */
        void back(Activity editor) {
            shadowOf(album).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }

        /** Taps the editor's send and hands the results down to the chat. */
        void send(Activity editor) {
            AppDriver.tap(editor.findViewById(R.id.imgSend));
            assertTrue(AppDriver.waitUntil(10000, editor::isFinishing));
            back(editor);
            shadowOf(gallery).receiveResult(toAlbum, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
            shadowOf(chat).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        }
    }

    @Override
    public void close() {
        MyXMPP.connection.disconnect();
    }
}
