/*
 * Holds one chat record as a mutable bean. Values arrive through the fifteen-argument constructor
 * or a setter per field and leave through plain getters, with no validation or derived values.
 * Defaults are empty strings, false, zero, an ID of -1 and unreadMark set to true, so an object
 * from the no-argument constructor already reports itself unread. The three counters
 * filtered_count, countNewChat and countMyChat are never set by a constructor and change only
 * through their own setters.
 */
package net.meltetro.model;

public class LiveChat {
    /**
     * Starts at -1 and keeps that value until setID or the full constructor assigns one.
     */
    long ID = -1;
    String nameColor = "";
    String businessJID = "";
    String contentType = "";
    String customTone = "";
    String messageBody = "";
    String senderJID = "";
    String streamBareJID = "";
    String tagName = "";
    String recordType = "";
    boolean outgoingFlag = false;
    long muteValidity = 0;
    long createdTimestamp = 0;

    /**
     * Neither constructor sets these counts, so they stay 0 until their setters run.
     */
    int filtered_count = 0;
    /**
     * The full constructor or setFilterConf replaces this default as a whole; nothing in this
     * class reads or splits the string.
     */
    String filterConf = "0000";
    int countNewChat = 0;
    int countMyChat = 0;

    boolean unreadMark = true;

    public LiveChat(){}

    /**
     * Parameters are positional, and the order differs from the field order: filterConf,
     * unreadMark and recordType come last, after the two longs. Eight String parameters sit in a
     * row, so swapping two of them still compiles and stores each value in the wrong field.
     */
    public LiveChat(long ID, String nameColor, String businessJID, String contentType, String customTone, String messageBody,
                    String senderJID, String streamBareJID, String tagName, boolean outgoingFlag,
                    long muteValidity, long createdTimestamp, String filterConf, boolean unreadMark, String recordType){
        // Each argument is stored as given. A null here replaces the field's non-null default, so
        // the matching getter can later return null.
        this.ID = ID;
        this.nameColor = nameColor;
        this.businessJID = businessJID;
        this.contentType = contentType;
        this.customTone = customTone;
        this.messageBody = messageBody;
        this.senderJID = senderJID;
        this.streamBareJID = streamBareJID;
        this.tagName = tagName;
        this.outgoingFlag = outgoingFlag;
        this.muteValidity = muteValidity;
        this.createdTimestamp = createdTimestamp;
        this.filterConf = filterConf;
        this.unreadMark = unreadMark;
        this.recordType = recordType;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setNameColor(String nameColor) {
        this.nameColor = nameColor;
    }

    public void setBusinessJID(String businessJID) {
        this.businessJID = businessJID;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCustomTone(String customTone) {
        this.customTone = customTone;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public void setSenderJID(String senderJID) {
        this.senderJID = senderJID;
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

    public void setMuteValidity(long muteValidity) {
        this.muteValidity = muteValidity;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setFilterConf(String filterConf){
        this.filterConf = filterConf;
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

    public String getNameColor() {
        return nameColor;
    }

    public String getBusinessJID() {
        return businessJID;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCustomTone() {
        return customTone;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public String getSenderJID() {
        return senderJID;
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

    public long getMuteValidity() {
        return muteValidity;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    /**
     * Reads filtered_count; the accessor pair drops the underscore from the field name.
     */
    public int getFilteredCount() {
        return filtered_count;
    }

    public void setFilteredCount(int filtered_count) {
        this.filtered_count = filtered_count;
    }

    public String getFilterConf(){
        return filterConf;
    }

    public int getCountNewChat() {
        return countNewChat;
    }

    public void setCountNewChat(int countNewChat) {
        this.countNewChat = countNewChat;
    }

    public int getCountMyChat() {
        return countMyChat;
    }

    public void setCountMyChat(int countMyChat) {
        this.countMyChat = countMyChat;
    }

    /**
     * True by default, including after the no-argument constructor; only the full constructor or
     * setUnreadMark can make it false.
     */
    public boolean isUnreadMark() {
        return unreadMark;
    }

    public void setUnreadMark(boolean unreadMark) {
        this.unreadMark = unreadMark;
    }
}
