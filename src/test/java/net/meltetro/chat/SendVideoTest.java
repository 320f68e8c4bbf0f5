package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ChatroomMediaViewActivity;
import net.meltetro.activity.VideoEditActivity;
import net.meltetro.helper.MediaDBHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A video picked in the gallery reaches the peer as its file, encrypted in the file store, and opens from the chat. */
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
            // The preview: the video, a caption and send, without image tools it cannot apply to a video.
            Activity editor = picker.pick(0, VideoEditActivity.class);
            for (int tool : new int[]{R.id.imgUndo, R.id.tglDelete, R.id.tglCrop, R.id.tglEmoj, R.id.tglText, R.id.tglDraw}) {
                assertFalse(editor.getResources().getResourceEntryName(tool), editor.findViewById(tool).isShown());
            }
            AppDriver.type(editor.findViewById(R.id.editCaption), "Our holiday");
            picker.send(editor);

            assertTrue(AppDriver.waitUntil(20000, () -> !bob.files().isEmpty()));
            Message sent = bob.files().get(0);
            assertEquals("video", ChatPeer.text(sent, "type"));
            assertEquals("Our holiday", sent.getBody());
            assertArrayEquals(bytes, ChatPeer.decrypted(chat, sent));

            // A tap on the video in the chat opens it in the chat room's media viewer.
            RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat2List);
            AppDriver.tap(messages.findViewHolderForAdapterPosition(messages.getAdapter().getItemCount() - 1).itemView);
            Intent toViewer = AppDriver.started(ChatroomMediaViewActivity.class, 5000);
            assertEquals(sent.getStanzaId(), toViewer.getStringExtra("messageId"));
            RecyclerView media = (RecyclerView) AppDriver.open(toViewer).findViewById(R.id.chatroom_media_recyclerview);
            assertTrue(AppDriver.waitUntil(5000, () -> media.getChildCount() > 0 && media.getChildAt(0).findViewById(R.id.videoPreview).isShown()));
            // The viewer's own toolbar leads back; the page shows no second Back of its own.
            assertFalse(media.getChildAt(0).findViewById(R.id.back).isShown());

            // Bob's video comes back and is saved; its thumbnail is not the whole video once more.
            String videoId = bob.sendFile("+60127000043", bytes, "VID_0002.mp4", null, "video");
            MediaDBHelper mediaFiles = new MediaDBHelper(chat);
            assertTrue(AppDriver.waitUntil(20000, () -> mediaFiles.getFilePath(videoId) != null && !mediaFiles.getFilePath(videoId).isEmpty()));
            String thumbnail = mediaFiles.queryMediaFileTable(new java.util.ArrayList<>(java.util.Collections.singletonList("file_video_thumbnail")),
                    "msg_id = ?", null, null, null, new String[]{videoId}).get(0).getFileVideoThumbnail();
            assertTrue(thumbnail == null || thumbnail.isEmpty() || !java.util.Arrays.equals(bytes, Files.readAllBytes(new File(thumbnail).toPath())));
        }
    }
}
