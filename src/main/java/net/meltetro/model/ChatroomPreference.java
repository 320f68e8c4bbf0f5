/*
 * Holds one set of per-chat notification preferences tied to a user name and chat room ID: a tag,
 * ringtone, mute validity, notification setting and modification time. Each setter stores its
 * argument unchanged, null included, and each getter returns the stored value, with no validation
 * and no required call order.
 */
package net.meltetro.model;

public class ChatroomPreference {
    private int rowId = 0;
    private String user_username = "";
    private String chat_room_id = "";
    private String tag = "";
    private String ringtone = "";
    /**
     * mute_validity and modified_date start at 0 and are kept as raw long values with no unit
     * conversion here.
     */
    private long mute_validity = 0;
    /**
     * Starts at 1, the same default as Chatroom.showNotification.
     */
    private int show_notification = 1;
    private long modified_date = 0;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getUser_username() {
        return user_username;
    }

    public void setUser_username(String user_username) {
        this.user_username = user_username;
    }

    public String getChat_room_id() {
        return chat_room_id;
    }

    public void setChat_room_id(String chat_room_id) {
        this.chat_room_id = chat_room_id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public long getMute_validity() {
        return mute_validity;
    }

    public void setMute_validity(long mute_validity) {
        this.mute_validity = mute_validity;
    }

    public int getShow_notification() {
        return show_notification;
    }

    public void setShow_notification(int show_notification) {
        this.show_notification = show_notification;
    }

    public long getModified_date() {
        return modified_date;
    }

    public void setModified_date(long modified_date) {
        this.modified_date = modified_date;
    }
}
