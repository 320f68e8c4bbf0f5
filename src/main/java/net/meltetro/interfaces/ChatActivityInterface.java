/*
 * Declares the callbacks a chat screen implements so that message items can report clicks,
 * voice-message playback controls, grouped-media downloads and sizes, reply and mention choices,
 * and toolbar changes back to it.
 */
package net.meltetro.interfaces;

import android.widget.ImageView;
import android.widget.SeekBar;

import net.meltetro.model.Chat;

public interface ChatActivityInterface {

    void onDownloadClick(int position,int groupNumber);
    void  onVoiceMessageButtonsClick(int type, int position);
    void  updatemProgressUpdater(SeekBar seekBar, ImageView repeat, ImageView pause, int position);
    void  checkVoiceSeekBarAndNullIt(SeekBar seekBar);
    void  updateChatroomToolbar(int type);
    void  redirectReplyMsg(String fromJid);
    void  selectedMemberToMention(String withName, String selectedJID);
    void  getGroupedMediaTotalFileSize(int size);
    void  getGroupedImageData(String[] data, String type);
    void  onMessageItemClick(int mPosition);
    void  onGroupedMediaDownloadClick(int groupCount, Chat currentChat);
}
