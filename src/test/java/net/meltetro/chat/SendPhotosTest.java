package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.GroupedImageActivity;
import net.meltetro.activity.PhotoEditActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Two photos gathered with the editor's add button, each captioned, reach the peer as picked, and open together as a group. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor sends the page it draws, so its canvas is drawn as on a phone
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendPhotosTest {

    @Test
    public void twoPhotosGoTogetherAndOpenAsAGroup() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000045", "Alice"); ChatPeer bob = ChatPeer.login("+60127000046")) {
            Activity chat = chatWithTwoCameraPhotos(app, bob, "+60127000045", "Send me the photos");

            // Attach, the Camera album, a photo, the editor's add button, the other photo.
            ChatApp.Picker picker = firstPhotoAdded(chat);
            Activity photos = picker.pick(1, PhotoEditActivity.class);

            // The user waits until the editor shows both photos, its pages and the strip's thumbnails.
            ViewGroup pages = (ViewGroup) photos.findViewById(R.id.viewPager);
            RecyclerView strip = (RecyclerView) photos.findViewById(R.id.recycler_images);
            assertTrue(AppDriver.waitUntil(10000, () -> pages.getChildCount() == 2 && strip.getChildCount() == 2
                    && ((PhotoEditorView) pages.getChildAt(0)).getSource().getDrawable() != null
                    && ((PhotoEditorView) pages.getChildAt(1)).getSource().getDrawable() != null
                    && ((ImageView) strip.getChildAt(0).findViewById(R.id.imgContent)).getDrawable() != null
                    && ((ImageView) strip.getChildAt(1).findViewById(R.id.imgContent)).getDrawable() != null));
            assertTrue("the strip stays a strip: " + strip.getHeight() + " of " + pages.getHeight(), strip.getHeight() < pages.getHeight() / 2);

            // Each photo captioned from its thumbnail, then send.
            AppDriver.tap(strip.findViewHolderForAdapterPosition(1).itemView);
            AppDriver.type(photos.findViewById(R.id.editCaption), "The second");
            AppDriver.tap(strip.findViewHolderForAdapterPosition(0).itemView);
            AppDriver.type(photos.findViewById(R.id.editCaption), "The first");
            picker.send(photos);

            // The peer gets the photos picked, in the order picked, each with its caption.
            assertTrue(AppDriver.waitUntil(20000, () -> bob.files().size() == 2));
            List<Message> files = bob.files();
            assertEquals(java.util.Arrays.asList("image", "image"), files.stream().map(m -> ChatPeer.text(m, "type")).collect(Collectors.toList()));
            assertEquals(java.util.Arrays.asList("The first", "The second"), files.stream().map(Message::getBody).collect(Collectors.toList()));
            assertColour(0xff3366cc, ChatPeer.decrypted(chat, files.get(0)));
            assertColour(0xffcc6633, ChatPeer.decrypted(chat, files.get(1)));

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
            // Nothing picked yet: the selection's tools stay in their hidden toolbar.
            assertTrue(group.findViewById(R.id.groupedImgRecyclerView).isShown() && !group.findViewById(R.id.selectedDelete).isShown());
        }
    }

    @Test
    public void aPhotoLeftWithBackIsNotGathered() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000047", "Alice"); ChatPeer bob = ChatPeer.login("+60127000048")) {
            Activity chat = chatWithTwoCameraPhotos(app, bob, "+60127000047", "Just one more");

            // A photo added; the other opened beside it and left with back, then picked again.
            // The phone is slow: the editor's copies of the photos are not made yet.
            File[] camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
            byte[][] taken = {Files.readAllBytes(camera[0].toPath()), Files.readAllBytes(camera[1].toPath())};
            ChatApp.Picker picker = firstPhotoAdded(chat);
            ShadowPausedAsyncTask.overrideExecutor(compression -> { });
            Activity left = picker.pick(1, PhotoEditActivity.class);
            RecyclerView leftStrip = (RecyclerView) left.findViewById(R.id.recycler_images);
            assertTrue(AppDriver.waitUntil(10000, () -> leftStrip.getChildCount() == 2
                    && ((ImageView) leftStrip.getChildAt(1).findViewById(R.id.imgContent)).getDrawable() != null));
            left.onBackPressed();
            picker.back(left);
            assertTrue(camera[0].exists() && camera[1].exists());

            // The editor holds the two photos, not the one left as well; sent, the photos stay as taken.
            Activity photos = picker.pick(1, PhotoEditActivity.class);
            ShadowPausedAsyncTask.reset();
            RecyclerView strip = (RecyclerView) photos.findViewById(R.id.recycler_images);
            ViewGroup pages = (ViewGroup) photos.findViewById(R.id.viewPager);
            assertTrue(AppDriver.waitUntil(10000, () -> strip.getChildCount() >= 2 && pages.getChildCount() == 2
                    && ((PhotoEditorView) pages.getChildAt(0)).getSource().getDrawable() != null));
            assertEquals(2, strip.getAdapter().getItemCount());
            picker.send(photos);
            assertTrue(AppDriver.waitUntil(20000, () -> bob.files().size() == 2));
            assertArrayEquals(taken, new byte[][]{Files.readAllBytes(camera[0].toPath()), Files.readAllBytes(camera[1].toPath())});
        }
    }

    /** Two photos in the camera album, and the chat opened from the home when the peer's message shows there. */
    private static Activity chatWithTwoCameraPhotos(ChatApp app, ChatPeer bob, String mobile, String message) throws Exception {
        Robolectric.setupContentProvider(SendPhotoTest.PhotoStore.class, "media");
        ChatApp.cameraPhoto("IMG_0001.jpg", 0xff3366cc);
        ChatApp.cameraPhoto("IMG_0002.jpg", 0xffcc6633);
        bob.send(mobile, message);
        assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains(message)));
        return ChatApp.openChatFromList(app.home, 0);
    }

    /** The camera album's first photo opened in the editor and added with its add button, back at the album. */
    private static ChatApp.Picker firstPhotoAdded(Activity chat) throws Exception {
        ChatApp.Picker picker = ChatApp.attach(chat);
        assertTrue(AppDriver.waitUntil(5000, () -> ((ImageView) picker.grid.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.showAlbumImageThumbnail)).getDrawable() != null));
        Activity editor = picker.pick(0, PhotoEditActivity.class);
        AppDriver.tap(editor.findViewById(R.id.imgAdd));
        picker.back(editor);
        return picker;
    }

    /** The picture's middle is of this colour (within what JPEG keeps of it). */
    private static void assertColour(int expected, byte[] picture) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift <= 24; shift += 8) {
            assertTrue(String.format("colour %08x, picked %08x", actual, expected), Math.abs((actual >>> shift & 0xff) - (expected >>> shift & 0xff)) <= 12);
        }
    }
}
