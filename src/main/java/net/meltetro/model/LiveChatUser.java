/*
 * Holds one chat-room entry as a mutable bean whose getters and setters read and write fields
 * directly, with no checks between them. The seventeen-argument constructor fills most fields.
 * recordType, attendedStaffImg, senderImg, typingStatus and archive keep their defaults until
 * their setters run. Defaults are empty strings, zero, false, unreadMark true, an ID of -1 and a
 * null attendedStaffImg. unreadCount and unreadMark are stored independently, so changing one
 * never updates the other.
 */
package net.meltetro.model;

public class LiveChatUser{
    long ID = -1;
    int unreadCount = 0;
    String attendedStaffJID = "";
    String businessJID = "";
    String chatroomJID = "";
    String chatroomStatus = "";
    String contentType = "";
    String messageBody = "";
    String senderJID = "";
    String senderName = "";
    String streamBareJID = "";
    String tagName = "";
    String recordType = "";
    boolean outgoingFlag = false;
    /**
     * Both timestamps default to 0 and are set separately; nothing here keeps updatedTimestamp at
     * or after createdTimestamp.
     */
    long createdTimestamp = 0;
    long updatedTimestamp = 0;
    String topicDesc = "";
    /**
     * This is the only field that defaults to null rather than an empty value, so readers must
     * handle null until setAttendedStaffImg runs. senderImg, by contrast, is a String that
     * defaults to "".
     */
    byte[] attendedStaffImg = null;
    String senderImg = "";
    boolean typingStatus = false;
    boolean unreadMark = true;
    boolean archive = false;

    public LiveChatUser(){}

    /**
     * Arguments are positional. Ten String parameters run in a row from attendedStaffJID to
     * tagName, and the two long timestamps sit side by side, so a swapped pair still compiles and
     * lands in the wrong fields.
     */
    public LiveChatUser(long ID, int unreadCount, String attendedStaffJID, String businessJID, String chatroomJID,
                    String chatroomStatus, String contentType, String messageBody, String senderJID, String senderName,
                    String streamBareJID, String tagName, boolean outgoingFlag, long createdTimestamp,
                    long updatedTimestamp, String topicDesc, boolean unreadMark){

        // Each argument is stored as given, nulls included, so a null String here makes the
        // matching getter return null instead of "".
        this.ID = ID;
        this.unreadCount = unreadCount;
        this.attendedStaffJID = attendedStaffJID;
        this.businessJID = businessJID;
        this.chatroomJID = chatroomJID;
        this.chatroomStatus = chatroomStatus;
        this.contentType = contentType;
        this.messageBody = messageBody;
        this.senderJID = senderJID;
        this.senderName = senderName;
        this.streamBareJID = streamBareJID;
        this.tagName = tagName;
        this.outgoingFlag = outgoingFlag;
        this.createdTimestamp = createdTimestamp;
        this.updatedTimestamp = updatedTimestamp;
        this.topicDesc = topicDesc;
        this.unreadMark = unreadMark;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setAttendedStaffJID(String attendedStaffJID) {
        this.attendedStaffJID = attendedStaffJID;
    }

    public void setBusinessJID(String businessJID) {
        this.businessJID = businessJID;
    }

    public void setChatroomJID(String chatroomJID) {
        this.chatroomJID = chatroomJID;
    }

    public void setChatroomStatus(String chatroomStatus) {
        this.chatroomStatus = chatroomStatus;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public void setSenderJID(String senderJID) {
        this.senderJID = senderJID;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setStreamBareJID(String streamBareJID) {
        this.streamBareJID = streamBareJID;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setOutgoingFlag(boolean outgoingFlag) {
        this.outgoingFlag = outgoingFlag;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setUpdatedTimestamp(long updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public void setTopicDesc(String topicDesc) {
        this.topicDesc = topicDesc;
    }

    public void setRecordType(String recordType){
        this.recordType = recordType;
    }

    public String getRecordType() {
        return recordType;
    }

    public long getID() {
        return ID;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getAttendedStaffJID() {
        return attendedStaffJID;
    }

    public String getBusinessJID() {
        return businessJID;
    }

    public String getChatroomJID() {
        return chatroomJID;
    }

    public String getChatroomStatus() {
        return chatroomStatus;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public String getSenderJID() {
        return senderJID;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getStreamBareJID() {
        return streamBareJID;
    }

    public String getTagName() {
        return tagName;
    }

    public boolean isOutgoingFlag() {
        return outgoingFlag;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public String getTopicDesc() {
        return topicDesc;
    }

    /**
     * Returns the stored array itself rather than a copy, so writing into the returned bytes also
     * changes this object's image.
     */
    public byte[] getAttendedStaffImg() {
        return attendedStaffImg;
    }

    /**
     * Keeps the caller's array reference, so later changes the caller makes to that array show
     * through getAttendedStaffImg.
     */
    public void setAttendedStaffImg(byte[] attendedStaffImg) {
        this.attendedStaffImg = attendedStaffImg;
    }

    public String getSenderImg() {
        return senderImg;
    }

    public void setSenderImg(String senderImg) {
        this.senderImg = senderImg;
    }

    public boolean isTypingStatus() {
        return typingStatus;
    }

    public void setTypingStatus(boolean typingStatus) {
        this.typingStatus = typingStatus;
    }

    public boolean isUnreadMark() {
        return unreadMark;
    }

    public void setUnreadMark(boolean unreadMark) {
        this.unreadMark = unreadMark;
    }

    public boolean isArchive() {
        return archive;
    }

    /**
     * No constructor sets archive; this setter is the only way to change it from false.
     */
    public void setArchive(boolean archive) {
        this.archive = archive;
    }
}
