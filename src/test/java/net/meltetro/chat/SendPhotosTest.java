package net.meltetro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.List;
import java.util.stream.Collectors;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.GroupedImageActivity;
import net.meltetro.activity.PhotoEditActivity;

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
            ChatApp.cameraPhoto("IMG_0001.jpg", 0xff3366cc);
            ChatApp.cameraPhoto("IMG_0002.jpg", 0xffcc6633);

            bob.send("+60127000045", "Send me the photos");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Send me the photos")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);

            // Attach, the Camera album, a photo, the editor's add button, the other photo, send.
            ChatApp.Picker picker = ChatApp.attach(chat);
            assertTrue(AppDriver.waitUntil(5000, () -> ((android.widget.ImageView) picker.grid.findViewHolderForAdapterPosition(1).itemView
                    .findViewById(R.id.showAlbumImageThumbnail)).getDrawable() != null));
            Activity editor = picker.pick(0, PhotoEditActivity.class);
            AppDriver.tap(editor.findViewById(R.id.imgAdd));
            picker.back(editor);
            picker.send(picker.pick(1, PhotoEditActivity.class));

            assertTrue(AppDriver.waitUntil(20000, () -> bob.files().size() == 2));
            List<String> types = bob.files().stream().map(m -> ChatPeer.text(m, "type")).collect(Collectors.toList());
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
}
