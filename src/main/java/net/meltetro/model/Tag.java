/*
 * Holds one record's state in plain mutable fields, read and written through getters and setters.
 * The fields cover naming strings, an image as bytes or a path, the latest message's text, sender,
 * time, content type and state flags, unread and total counts, mute, pin, notification and
 * visibility settings, and three Jid strings. Only setTagID, setTagName, setTagImageInPath and
 * setTagBusinessUuid add logic, turning null into an empty string. No field is derived from
 * another, so callers must keep related fields consistent themselves.
 */
package net.meltetro.model;

// Model for Tag storage
public class Tag
{
    /**
     * Starts at 0, and setRowID stores any value without checks, so a stored 0 looks the same as
     * one never set.
     */
    private long rowID = 0;
    /**
     * tagID, tagName and tagImageInPath start as null, so their getters return null until the
     * setter runs. After any setter call they are never null, because the setter turns null into
     * an empty string.
     */
    private String tagID;
    private String tagName;
    /**
     * The setter stores the caller's array reference and the getter returns that same array, so
     * later changes to it by either side show up here. Passing null sets the field back to null,
     * unlike the string setters that substitute an empty string.
     */
    private byte[] tagImageInByte = null;
    private String tagImageInPath;
    /**
     * Starts null, but getTagBusinessUuid returns an empty string in that case, so callers never
     * get null from it even before the setter runs.
     */
    private String tagBusinessUuid;
    /**
     * tagDefaultColor, tagLastMsg and the sender fields have no null handling: a null passed to
     * their setters is stored and returned as null.
     */
    private String tagDefaultColor;
    /**
     * Starts at 0, and setTagUnread accepts any int, including negatives.
     */
    private int tagUnread = 0;
    private String tagLastMsg;
    private String tagLastMsgSenderId;
    private String tagLastMsgSenderName;
    private long tagLastMsgTimestamp;
    /**
     * Defaults to 0 and is stored apart from the muted flag; nothing here ties one to the other,
     * so the caller must update both.
     */
    private long tagMuteValidity;
    private String tagRingtone;
    /**
     * Declared as a boxed Boolean but only written through setTagPinned(boolean), so it starts
     * false, cannot become null through these setters, and getTagPinned unboxes it.
     */
    private Boolean tagPinned = false;
    /**
     * Set independently of tagPinned, so unpinning does not reset it to 0.
     */
    private long tagPinnedTimestamp = 0;
    /**
     * An int starting at 1 rather than a boolean, so setTagShowNotification passes any int through
     * unchanged.
     */
    private int tagShowNotification = 1;
    private boolean muted = false;
    private boolean ignored = false;
    /**
     * shown and readStatus start true while muted and ignored start false, so a fresh object reads
     * as visible and read until set otherwise.
     */
    private boolean shown = true;

    private long memorySize = 0;

    private boolean readStatus = true;

    private String tagLastMsgContentType = "";

    /**
     * Four independent flags for the last message's state; nothing stops several being true at
     * once, so callers decide which combination is valid.
     */
    private boolean lastMessageDeleted	= false;
    private boolean lastMessagePending	= false;
    private boolean lastMessageSent		= false;
    private boolean lastMessageDelivered= false;

    /**
     * tagBelongId, tagLastMsgContentType and the three Jid fields start as empty strings, but
     * their setters store null as given.
     */
    private String tagBelongId = "";

    private int totalMessageCount = 0;
    /**
     * Starts at 1, while totalMessageCount starts at 0; both setters accept any int.
     */
    private int receivedIndicator = 1;

    private String liveChatroomJid = "";

    private String attendedStaffJid = "";
    private String attendedEmployeeJid = "";

    public String getTagBelongId()
    {
        return tagBelongId;
    }
    public void setTagBelongId(String tagBelongId)
    {
        this.tagBelongId = tagBelongId;
    }

    public boolean isLastMessageDeleted()
    {
        return lastMessageDeleted;
    }
    public void setLastMessageDeleted(boolean lastMessageDeleted)
    {
        this.lastMessageDeleted = lastMessageDeleted;
    }
    public boolean isLastMessagePending()
    {
        return lastMessagePending;
    }
    public void setLastMessagePending(boolean lastMessagePending)
    {
        this.lastMessagePending = lastMessagePending;
    }
    public boolean isLastMessageSent()
    {
        return lastMessageSent;
    }
    public void setLastMessageSent(boolean lastMessageSent)
    {
        this.lastMessageSent = lastMessageSent;
    }
    public boolean isLastMessageDelivered()
    {
        return lastMessageDelivered;
    }
    public void setLastMessageDelivered(boolean lastMessageDelivered)
    {
        this.lastMessageDelivered = lastMessageDelivered;
    }

    public void setRowID(long rowID)
    {
        this.rowID = rowID;
    }
    public long getRowID()
    {
        return this.rowID;
    }
    public void setTagID(String tagID)
    {
        // Null becomes an empty string here, so getTagID returns a non-null value after this call.
        if(tagID != null) this.tagID = tagID;
        else this.tagID = "";
    }
    public String getTagID()
    {
        return this.tagID;
    }
    public void setTagName(String tagName)
    {
        if(tagName != null) this.tagName = tagName;
        else this.tagName = "";
    }
    public String getTagName()
    {
        return this.tagName;
    }
    public void setTagImageInByte(byte[] tagImageInByte)
    {
        if(tagImageInByte != null) this.tagImageInByte = tagImageInByte;
        else this.tagImageInByte = null;
    }
    public byte[] getTagImageInByte()
    {
        return this.tagImageInByte;
    }
    public void setTagImageInPath(String tagImageInPath)
    {
        if(tagImageInPath != null) this.tagImageInPath = tagImageInPath;
        else this.tagImageInPath = "";
    }
    public String getTagImageInPath()
    {
        return this.tagImageInPath;
    }
    public void setTagBusinessUuid(String tagBusinessUuid)
    {
        if(tagBusinessUuid != null) this.tagBusinessUuid = tagBusinessUuid;
        else this.tagBusinessUuid = "";
    }
    public String getTagBusinessUuid()
    {
        if(this.tagBusinessUuid == null) return "";
        else return this.tagBusinessUuid;
    }
    public void setTagDefaultColor(String tagDefaultColor)
    {
        this.tagDefaultColor = tagDefaultColor;
    }
    public String getTagDefaultColor()
    {
        return this.tagDefaultColor;
    }
    public void setTagUnread(int tagUnread)
    {
        this.tagUnread = tagUnread;
    }
    public int getTagUnread()
    {
        return this.tagUnread;
    }
    public void setTagLastMsg(String tagLastMsg)
    {
        this.tagLastMsg = tagLastMsg;
    }
    public String getTagLastMsg()
    {
        return this.tagLastMsg;
    }
    public void setTagLastMsgSenderId(String tagLastMsgSenderId)
    {
        this.tagLastMsgSenderId = tagLastMsgSenderId;
    }
    public String getTagLastMsgSenderId()
    {
        return this.tagLastMsgSenderId;
    }

    public void setTagLastMsgSenderName(String tagLastMsgSenderName) { this.tagLastMsgSenderName = tagLastMsgSenderName; }
    public String getTagLastMsgSenderName() {return this.tagLastMsgSenderName; }

    public void setTagLastMsgTimestamp(long tagLastMsgTimestamp) {
        this.tagLastMsgTimestamp = tagLastMsgTimestamp;
    }
    public long getTagLastMsgTimestamp() {
        return this.tagLastMsgTimestamp;
    }
    public void setTagMuteValidity(long tagMuteValidity)
    {
        this.tagMuteValidity = tagMuteValidity;
    }
    public long getTagMuteValidity()
    {
        return this.tagMuteValidity;
    }
    public void setTagRingtone(String tagRingtone) {
        this.tagRingtone = tagRingtone;
    }
    public String getTagRingtone() {
        return this.tagRingtone;
    }
    public void setTagPinned(boolean tagPinned) {
        this.tagPinned = tagPinned;
    }
    public boolean getTagPinned() {
        return this.tagPinned;
    }
    public void setTagPinnedTimestamp(long tagPinnedTimestamp) {
        this.tagPinnedTimestamp = tagPinnedTimestamp;
    }
    public long getTagPinnedTimestamp() {
        return this.tagPinnedTimestamp;
    }
    public void setTagShowNotification(int tagShowNotification) {
        this.tagShowNotification = tagShowNotification;
    }

    public int getTagShowNotification() { return this.tagShowNotification; }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public boolean isReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    public int getReceivedIndicator() {
        return receivedIndicator;
    }

    public void setReceivedIndicator(int receivedIndicator) {
        this.receivedIndicator = receivedIndicator;
    }

    public String getLiveChatroomJid() {
        return liveChatroomJid;
    }

    public void setLiveChatroomJid(String liveChatroomJid) {
        this.liveChatroomJid = liveChatroomJid;
    }

    public String getAttendedStaffJid() {
        return attendedStaffJid;
    }

    public void setAttendedStaffJid(String attendedStaffJid) {
        this.attendedStaffJid = attendedStaffJid;
    }

    public String getAttendedEmployeeJid() {
        return attendedEmployeeJid;
    }

    public void setAttendedEmployeeJid(String attendedEmployeeJid) {
        this.attendedEmployeeJid = attendedEmployeeJid;
    }

    public String getTagLastMsgContentType() {
        return tagLastMsgContentType;
    }

    public void setTagLastMsgContentType(String tagLastMsgContentType) {
        this.tagLastMsgContentType = tagLastMsgContentType;
    }

    public int getTotalMessageCount() {
        return totalMessageCount;
    }

    public void setTotalMessageCount(int totalMessageCount) {
        this.totalMessageCount = totalMessageCount;
    }
}
