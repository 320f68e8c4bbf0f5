/*
 * Plain data holder pairing a message id with a group member and a group, plus a long timestamp.
 * Strings start empty and the timestamp at 0.
 */
package net.meltetro.model;

public class GroupMessageDeliveryReceipt {
    private String msgId = "", memberJid = "", groupJid = "";
    private long timestamp = 0;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
