/*
 * Holds one chat message as a mutable bean: identifiers, text, sender details, timing, media
 * attachment data, mention lists, delivery and display flags, and extra values for showing chats
 * in a list. Every field starts with a default: an empty string, zero, false or an empty list. The
 * exceptions are the two image byte arrays, which start null, and accountId, which starts at -10.
 * Only the setters for ID, chatroomID, chatroomBelongID, chatroomType, content, senderID,
 * senderName, date and time turn a null argument into an empty string; every other setter stores
 * what it receives, null included. No method checks or links fields to each other, so callers must
 * keep related values consistent themselves.
 */
package net.meltetro.model;

import java.util.ArrayList;

/**
 * There is no explicit constructor, so instances come from the default no-argument constructor and
 * are filled field by field through the setters.
 */
public class Chat {

    //basic
    long rowID = 0;
    /**
     * Never null after construction, because setID maps null to an empty string.
     */
    String ID = "";
    String chatroomID = "";
    /**
     * Printed by toString under the label "cbelong id".
     */
    String chatroomBelongID = "";
    String chatroomType = "";
    String content = "";
    String senderID = "";
    String senderName = "";
    /**
     * Nothing in this class derives date or time from timestamp, or the reverse. All three are set
     * independently, so they can disagree if a caller updates only one.
     */
    long timestamp = 0;
    String date = "";
    String time = "";
    String tagID = "";
    /**
     * Unlike ID and content, the setter for this field stores null unchanged, so getOriginalMsgID
     * can return null after setOriginalMsgID(null).
     */
    String originalMsgID = "";          // original message id
    String originalMsgContent = "";     // original message content
    String msgType = "";                // message type
    String media = "";
    String msgFrom = "";
    String msgUrl = "";
    String senderNickname = "";

    // Marketplace detail
    String marketplaceDetail = "";

    // Bulk images
    ArrayList<GroupedImage> bulkImage = new ArrayList<>();

    // Chat @mention feature
    private boolean isMention = false;
    /**
     * Plain strings with no parsing here; they are not kept in step with the messageMentions lists
     * below, which are set separately.
     */
    private String mentionInXML = "";
    private String replyMentionInXML = "";

    private String walletRecord = "";

    /**
     * The getter returns this same list object, not a copy, so a caller that adds to or clears the
     * returned list changes this message directly.
     */
    ArrayList<MessageMention> messageMentions = new ArrayList<>();

    /**
     * Kept apart from messageMentions; each list is replaced only by its own setter.
     */
    ArrayList<MessageMention> messageMentionsReply = new ArrayList<>();

    /**
     * A boolean flag, not a type name, read through isMediaType; it is independent of fileExt and
     * mediaRowId.
     */
    boolean mediaType = false;
    String fileExt = "";
    String mediaRowId = "";
    String fileName = "";
    String fileVideoThumbnail = "";

    // chat content
    String fileContent = "";

    // star marked message
    boolean isStarred = false;

    // delivered
    boolean delivered = false;
    /**
     * Set separately from the delivered flag, so delivered can be true while this is still 0, or
     * the reverse.
     */
    long deliveredTime = 0;

    // storage size of message
    long storageSize = 0;

    // mute time
    long muteTime = 0;

    // unread
    boolean unread = false;

    // sent
    boolean sent = false;

    // message selected
    boolean selected = false;

    // to decide whether message should be displayed in chat
    boolean shown = true;

    // to determine whether app is launched after opening
    boolean appLaunched = true;

    // to determine whether this message is deleted
    boolean deleted = false;

    // to determine whether we should soft delete this message in the future
    boolean deletedPending = false;

    /**
     * Stored with no range check, so a negative count is accepted as given.
     */
    private int receipientCount = 0;

    private String contentType = "";
    private String affectedJid = "";
    private String msgFromName = "";
    /**
     * Defaults to true, so a message reads as decoded until a caller explicitly sets this to
     * false.
     */
    private boolean decoded = true;

    // extra info for chat list
    private byte[] senderImage = null; // sender's avatar
    private String chatroomName = ""; // chatroom name
    /**
     * Starts at -10 rather than 0, unlike the other numeric fields, so a fresh instance does not
     * report 0 here.
     */
    private long accountId = -10;
    /**
     * Read through two getters, isOutGoingFlag and getOutGoingFlag, which both return this same
     * field.
     */
    private boolean outGoingFlag = false;

    //Voice
    private boolean isPause = false;
    /**
     * Stored as given, with no check against negative values.
     */
    private int pauseDuration = 0;
    private boolean isPlaying = false;

    //Multiple Group Assistant
    private String businessRecepient = "";

    //Live Chat
    private String liveChatTag = "";
    private String attendingEmployeeNickname = "";
    /**
     * Starts null like senderImage, so callers must handle a null array before reading it.
     */
    private byte[] attendingEmployeeImage = null;

    //Voice file
    private boolean isDownloading = false;

    //Download Progress
    private long mediaFileSize = 0;

    // getter/setter
    public boolean isMediaType() {
        return mediaType;
    }

    public void setMediaType(boolean mediaType) {
        this.mediaType = mediaType;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getMediaRowId() {
        return mediaRowId;
    }

    public void setMediaRowId(String mediaRowId) {
        this.mediaRowId = mediaRowId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileVideoThumbnail() {
        return fileVideoThumbnail;
    }

    public void setFileVideoThumbnail(String fileVideoThumbnail) {
        this.fileVideoThumbnail = fileVideoThumbnail;
    }

    /**
     * Returns the live list held by this message; changes made through the result are seen by
     * every later reader.
     */
    public ArrayList<GroupedImage> getBulkImage() {
        return bulkImage;
    }

    /**
     * Accepts null, after which getBulkImage returns null instead of the initial empty list.
     */
    public void setBulkImage(ArrayList<GroupedImage> bulkImage) {
        this.bulkImage = bulkImage;
    }

    public String getMsgUrl() {
        return msgUrl;
    }

    public void setMsgUrl(String msgUrl) {
        this.msgUrl = msgUrl;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean starred) {
        isStarred = starred;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public long getDeliveredTime() {
        return deliveredTime;
    }

    public void setDeliveredTime(long deliveredTime) {
        this.deliveredTime = deliveredTime;
    }

    /**
     * The only getter for muteTime, despite its doubled name; setMuteTime writes the same field.
     */
    public long getMuteTimegetMuteTime() {
        return muteTime;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }

    public long getRowID() {
        return rowID;
    }

    public void setRowID(long rowID) {
        this.rowID = rowID;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        // Mapping null to an empty string keeps getID non-null, so callers can call String methods
        // on it without checking. Example: setID(null) then getID().isEmpty() returns true. The
        // eight setters that follow apply the same rule to their own fields.
        if (ID == null) {
            this.ID = "";
        } else {
            this.ID = ID;
        }
    }

    public String getChatroomID() {
        return chatroomID;
    }

    public void setChatroomID(String chatroomID) {
        if (chatroomID == null) {
            this.chatroomID = "";
        } else {
            this.chatroomID = chatroomID;
        }
    }

    public String getChatroomBelongID() {
        return chatroomBelongID;
    }

    public void setChatroomBelongID(String chatroomBelongID) {
        if (chatroomBelongID == null) {
            this.chatroomBelongID = "";
        } else {
            this.chatroomBelongID = chatroomBelongID;
        }
    }

    public String getChatroomType() {
        return chatroomType;
    }

    public void setChatroomType(String chatroomType) {
        if (chatroomType == null) {
            this.chatroomType = "";
        } else {
            this.chatroomType = chatroomType;
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        if (content == null) {
            this.content = "";
        } else {
            this.content = content;
        }
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        if (senderID == null) {
            this.senderID = "";
        } else {
            this.senderID = senderID;
        }
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        if (senderName == null) {
            this.senderName = "";
        } else {
            this.senderName = senderName;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        if (date == null) {
            this.date = "";
        } else {
            this.date = date;
        }
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        if (time == null) {
            this.time = "";
        } else {
            this.time = time;
        }
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Note the lowercase t in the name; unlike setID, this setter stores a null id unchanged, so
     * getTagID can return null.
     */
    public void settagID(String id) {
        this.tagID = id;
    }

    public String getTagID() {
        return this.tagID;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isAppLaunched() {
        return appLaunched;
    }

    public void setAppLaunched(boolean appLaunched) {
        this.appLaunched = appLaunched;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(long storageSize) {
        this.storageSize = storageSize;
    }

    public String getOriginalMsgID() {
        return originalMsgID;
    }

    /**
     * Stores null as-is, so getOriginalMsgID is not guaranteed non-null.
     */
    public void setOriginalMsgID(String originalMsgID) {
        this.originalMsgID = originalMsgID;
    }

    public String getOriginalMsgContent() {
        return originalMsgContent;
    }

    public void setOriginalMsgContent(String originalMsgContent) {
        this.originalMsgContent = originalMsgContent;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeletedPending() {
        return deletedPending;
    }

    public void setDeletedPending(boolean deletedPending) {
        this.deletedPending = deletedPending;
    }

    public int getReceipientCount() {
        return receipientCount;
    }

    public void setReceipientCount(int receipientCount) {
        this.receipientCount = receipientCount;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Stores null unchanged; toString then prints "null" for the content type.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAffectedJid() {
        return affectedJid;
    }

    public void setAffectedJid(String affectedJid) {
        this.affectedJid = affectedJid;
    }

    public String getMsgFromName() {
        return msgFromName;
    }

    public void setMsgFromName(String msgFromName) {
        this.msgFromName = msgFromName;
    }

    public boolean isDecoded() {
        return decoded;
    }

    public void setDecoded(boolean decoded) {
        this.decoded = decoded;
    }

    public byte[] getSenderImage() {
        return senderImage;
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array show up through
     * getSenderImage.
     */
    public void setSenderImage(byte[] senderImage) {
        this.senderImage = senderImage;
    }

    public String getChatroomName() {
        return chatroomName;
    }

    /**
     * No null mapping here, unlike setChatroomID, so the name and the ID can differ in whether
     * they are null.
     */
    public void setChatroomName(String chatroomName) {
        this.chatroomName = chatroomName;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isOutGoingFlag() {
        return outGoingFlag;
    }

    public void setOutGoingFlag(boolean outGoingFlag) {
        this.outGoingFlag = outGoingFlag;
    }

    /**
     * Duplicates isOutGoingFlag; both read outGoingFlag, so either can be used without a
     * difference in result.
     */
    public boolean getOutGoingFlag() {
        return this.outGoingFlag;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public int getPauseDuration() {
        return pauseDuration;
    }

    public void setPauseDuration(int pauseDuration) {
        this.pauseDuration = pauseDuration;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getBusinessRecepient() {
        return businessRecepient;
    }

    public void setBusinessRecepient(String businessRecepient) {
        this.businessRecepient = businessRecepient;
    }

    public String getLiveChatTag() {
        return liveChatTag;
    }

    public void setLiveChatTag(String liveChatTag) {
        this.liveChatTag = liveChatTag;
    }

    public String getAttendingEmployeeNickname() {
        return attendingEmployeeNickname;
    }

    public void setAttendingEmployeeNickname(String attendingEmployeeNickname) {
        this.attendingEmployeeNickname = attendingEmployeeNickname;
    }

    public byte[] getAttendingEmployeeImage() {
        return attendingEmployeeImage;
    }

    /**
     * Keeps the caller's array reference, in the same way as setSenderImage.
     */
    public void setAttendingEmployeeImage(byte[] attendingEmployeeImage) {
        this.attendingEmployeeImage = attendingEmployeeImage;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public long getMediaFileSize() {
        return mediaFileSize;
    }

    /**
     * Stores the size with no link to storageSize; the two are separate values with no check
     * between them.
     */
    public void setMediaFileSize(long mediaFileSize) {
        this.mediaFileSize = mediaFileSize;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }

    public boolean isMention() {
        return isMention;
    }

    public void setMention(boolean mention) {
        isMention = mention;
    }

    public String getMentionInXML() {
        return mentionInXML;
    }

    public void setMentionInXML(String mentionInXML) {
        this.mentionInXML = mentionInXML;
    }

    public String getReplyMentionInXML() {
        return replyMentionInXML;
    }

    public void setReplyMentionInXML(String replyMentionInXML) {
        this.replyMentionInXML = replyMentionInXML;
    }

    public String getWalletRecord() {
        return walletRecord;
    }

    public void setWalletRecord(String walletRecord) {
        this.walletRecord = walletRecord;
    }

    public ArrayList<MessageMention> getMessageMentions() {
        return messageMentions;
    }

    /**
     * Replaces the list reference; passing null makes getMessageMentions return null instead of an
     * empty list.
     */
    public void setMessageMentions(ArrayList<MessageMention> messageMentions) {
        this.messageMentions = messageMentions;
    }

    public ArrayList<MessageMention> getMessageMentionsReply() {
        return messageMentionsReply;
    }

    public void setMessageMentionsReply(ArrayList<MessageMention> messageMentionsReply) {
        this.messageMentionsReply = messageMentionsReply;
    }

    public String getMarketplaceDetail() {
        return marketplaceDetail;
    }

    public void setMarketplaceDetail(String marketplaceDetail) {
        this.marketplaceDetail = marketplaceDetail;
    }

    // prints properties of chat for debugging
    @Override
    public String toString() {

        // Builds one line by string concatenation over a subset of fields. Fields that have been
        // set to null print as "null" rather than throwing. The boolean parts come through the
        // is-getters, which return the same fields. Image arrays, mention lists and media details
        // are left out, so this line cannot show them. Example: a new instance with only
        // setContent("hi") prints "ID = 0, message ID = , content = hi, ..." with the other
        // strings empty.
        String chat_details = "ID = " + this.rowID + ", message ID = " + this.ID + ", content = "
                + this.content + ", outgoing flag = " + this.outGoingFlag + ", content type = "
                + this.contentType + ", chatroom id = " + this.chatroomID + ", tag id = " + this.tagID
                + ", cbelong id = " + this.chatroomBelongID + ", unread = " + this.isUnread()
                + ", sent = " + this.isSent() + ", app launch = " + this.isAppLaunched()
                + ", shown = " + this.isShown() + ", media = " + this.getMedia() + ", deleted = "
                + this.isDeleted() + ", delivered = " + this.isDelivered() + ", mention = " + this.isMention();

        // Returns a new string on each call; nothing is cached, so later setter calls are
        // reflected at once.
        return chat_details;
    }
}
