/*
 * Holds the state of one chat room as a mutable bean: its identity, last-message preview and
 * delivery flags, unread count, pin, archive, mute and notification settings, typing and mention
 * state, and profile details such as address and contact fields. Values come in through setters
 * or, within the package, by direct field access, and go out through getters; no setter depends on
 * another having run first. Most String setters turn null into an empty string, setCreatedDate
 * turns null into the current time, and setLastMessage unwraps a JSON "message" field. clone
 * copies the Date and image array so that a copy can be changed without touching the source.
 */
package net.meltetro.model;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Cloneable so that super.clone() inside clone() succeeds instead of throwing.
 */
public class Chatroom implements Cloneable {

    /**
     * Fields without a modifier are package-private, so other classes in net.meltetro.model can
     * assign them directly and skip the null checks in the setters; the private fields can only
     * change through their own setters or clone.
     */
    boolean isArchive = false;
    long rowID = 0;
    /**
     * ID and every other String field except path start as empty strings, so a fresh instance
     * returns "" rather than null from their getters.
     */
    String ID = "";
    String name = "";
    /**
     * Starts null and stays null until setImage is given an array; clone copies it only when it is
     * non-null.
     */
    byte[] image = null;
    String belongID = "";
    int unread = 0;
    String type = "";
    String defaultColor = "";
    String lastMessage = "";
    String lastMessageSenderID = "";
    String lastMessageSenderName = "";
    long lastMessageTimestamp = 0;
    boolean lastMessageDeleted = false;
    boolean exitedGroup = false;
    boolean group = false;
    private boolean isMention = false;
    private String mentionInXML = "";
    boolean lastMessagePending = false;
    boolean lastMessageSent = false;
    boolean lastMessageDelivered = false;
    boolean notification = false;
    String ringtone = "";
    boolean blocked = false;
    boolean pinned = false;
    long pinnedTimestamp = 0;
    long muteTime = 0;
    /**
     * Kept as an int, not a boolean, and starts at 1.
     */
    int showNotification = 1;
    String path = null;
    String userUuid = "";
    String uuid = "";
    String departmentName = "";
    String email = "";
    String website = "";
    String address1 = "";
    String address2 = "";
    String city = "";
    String state = "";
    String postal = "";
    String country = "";
    String info = "";
    boolean verified = false;
    int status = 0;
    String companySize = "";
    /**
     * Initialized when the object is constructed, so a new Chatroom carries its creation time
     * until setCreatedDate replaces it.
     */
    Date createdDate = new Date();
    boolean followed = false;
    String tagID = "";
    String time_display = "";
    boolean isTyping = false;
    long memorySize = 0;
    boolean muted = false;
    boolean ignored = false;
    boolean partialMute = false;
    /**
     * appLaunched and readStatus are the only boolean fields that default to true; all others
     * start false.
     */
    boolean appLaunched = true;
    boolean readStatus = true;
    int totalMessages = 0;
    private String imagePath = "";
    private String lastMessageContentType = "";
    private String lastMessageAffectedJid= "";
    private String groupMemberTypingName = "";
    private String groupMemberTypingPhoneNo = "";

    /**
     * Starts at 3 rather than 0; being private, it changes only through setReceivedIndicator.
     */
    private int receivedIndicator = 3;

    /**
     * Does no work itself; every default comes from the field initializers above.
     */
    public Chatroom(){

    }

    public boolean isArchive() {
        return isArchive;
    }

    public void setArchive(int archive) {        // Indication that this is a archive chat
        // Any non-zero value counts as archived: 1, 2 and -1 all set isArchive to true, and only 0
        // clears it.
        if(archive == 0) {
            isArchive = false;
        }
        else{
            isArchive = true;
        }
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isExitedGroup() {
        return exitedGroup;
    }

    public void setExitedGroup(boolean exitedGroup) {
        this.exitedGroup = exitedGroup;
    }

    public boolean isLastMessagePending() {
        return lastMessagePending;
    }

    public void setLastMessagePending(boolean lastMessagePending) {
        this.lastMessagePending = lastMessagePending;
    }

    public boolean isLastMessageSent() {
        return lastMessageSent;
    }

    public void setLastMessageSent(boolean lastMessageSent) {
        this.lastMessageSent = lastMessageSent;
    }

    public boolean isLastMessageDelivered() {
        return lastMessageDelivered;
    }

    public void setLastMessageDelivered(boolean lastMessageDelivered) {
        this.lastMessageDelivered = lastMessageDelivered;
    }

    public boolean isTyping() {
        return isTyping;
    }

    public void setTyping(boolean typing) {
        isTyping = typing;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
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

    /**
     * A null ID is stored as "", so getID returns "" rather than null after this call; the other
     * null-checked String setters below follow the same rule.
     */
    public void setID(String ID) {
        if(ID == null){
            this.ID = "";
        }else{
            this.ID = ID;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if(name == null){
            this.name = "";
        }else{
            this.name = name;
        }
    }

    /**
     * Returns the stored array itself, so changes made through the returned reference show up in
     * this chat room.
     */
    public byte[] getImage() {
        return image;
    }

    /**
     * Keeps the caller's array by reference without copying; passing null clears the image.
     */
    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getBelongID() {
        return belongID;
    }

    public void setBelongID(String belongID) {
        if(belongID == null){
            this.belongID = "";
        }else{
            this.belongID = belongID;
        }
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        if(type == null){
            this.type = "";
        }else{
            this.type = type;
        }
    }

    public String getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(String defaultColor) {
        if(defaultColor == null){
            this.defaultColor = "";
        }else{
            this.defaultColor = defaultColor;
        }
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Tries to read the input as a JSON object and keep only its "message" value, falling back to
     * the raw text otherwise.
     */
    public void setLastMessage(String lastMessage) {
        if(lastMessage==null){
            this.lastMessage = "";
        }else {
            try {
                // Parsing throws JSONException for text that is not a JSON object, and getString
                // throws it when the "message" key is absent; both cases end in the catch.
                JSONObject json = new JSONObject(lastMessage);
                this.lastMessage = json.getString("message");
            } catch (JSONException e) {
                // Example: {"message":"hi"} stores hi, plain hello is stored unchanged, and
                // {"text":"x"} has no message key, so the whole string is stored.
                this.lastMessage = lastMessage;
            }
        }
    }

    public String getLastMessageSenderID() {
        return lastMessageSenderID;
    }

    public void setLastMessageSenderID(String lastMessageSenderID) {
        if(lastMessageSenderID == null){
            this.lastMessageSenderID = "";
        }else{
            this.lastMessageSenderID = lastMessageSenderID;
        }
    }

    public String getLastMessageSenderName() {
        return lastMessageSenderName;
    }

    public void setLastMessageSenderName(String lastMessageSenderName) {
        if(lastMessageSenderName == null){
            this.lastMessageSenderName = "";
        }else{
            this.lastMessageSenderName = lastMessageSenderName;
        }
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        if(ringtone == null){
            this.ringtone = "";
        }else{
            this.ringtone = ringtone;
        }
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getPinnedTimestamp() {
        return pinnedTimestamp;
    }

    public void setPinnedTimestamp(long pinnedTimestamp) {
        this.pinnedTimestamp = pinnedTimestamp;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        if(userUuid == null){
            this.userUuid = "";
        }else{
            this.userUuid = userUuid;
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        if(uuid == null){
            this.uuid = "";
        }else{
            this.uuid = uuid;
        }
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        if(departmentName == null){
            this.departmentName = "";
        }else{
            this.departmentName = departmentName;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if(email == null){
            this.email = "";
        }else{
            this.email = email;
        }
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        if(website == null){
            this.website = "";
        }else{
            this.website = website;
        }
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        if(address1 == null){
            this.address1 = "";
        }else{
            this.address1 = address1;
        }
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        if(address2 == null){
            this.address2 = "";
        }else{
            this.address2 = address2;
        }
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        if(city == null){
            this.city = "";
        }else{
            this.city = city;
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        if(state == null){
            this.state = "";
        }else{
            this.state = state;
        }
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        if(postal == null){
            this.postal = "";
        }else{
            this.postal = postal;
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        if(country == null){
            this.country = "";
        }else{
            this.country = country;
        }
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        if(info == null){
            this.info = "";
        }else{
            this.info = info;
        }
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCompanySize() {
        return companySize;
    }

    public void setCompanySize(String companySize) {
        if(companySize == null){
            this.companySize = "";
        }else{
            this.companySize = companySize;
        }
    }

    /**
     * Returns the stored Date itself, not a copy, which is why clone copies it separately.
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        // A null argument is replaced with a new Date holding the current time, so this setter
        // never leaves the field null.
        if(createdDate == null){
            this.createdDate = new Date();
        }else{
            this.createdDate = createdDate;
        }
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public long getMuteTime() {
        return muteTime;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }

    /**
     * Returns the int field unchanged despite the is- prefix.
     */
    public int isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(int showNotification) {
        this.showNotification = showNotification;
    }

    /**
     * Can return null: path starts null and setPath stores whatever it receives.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path){this.path = path;}

    /**
     * Stores tagID as given, null included, unlike the null-checked String setters.
     */
    public void settagID(String tagID){this.tagID = tagID;}

    public String getTagID(){return this.tagID;}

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

    public boolean isPartialMute() {
        return partialMute;
    }

    public void setPartialMute(boolean partialMute) {
        this.partialMute = partialMute;
    }

    public boolean isAppLaunched() {
        return appLaunched;
    }

    public void setAppLaunched(boolean appLaunched) {
        this.appLaunched = appLaunched;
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

    public boolean isLastMessageDeleted() {
        return lastMessageDeleted;
    }

    public void setLastMessageDeleted(boolean lastMessageDeleted) {
        this.lastMessageDeleted = lastMessageDeleted;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Like the other setters of private String fields, this stores its argument as given, so a
     * null passed in comes back from the getter.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getLastMessageContentType() {
        return lastMessageContentType;
    }

    public void setLastMessageContentType(String lastMessageContentType) {
        this.lastMessageContentType = lastMessageContentType;
    }

    public String getLastMessageAffectedJid() {
        return lastMessageAffectedJid;
    }

    public void setLastMessageAffectedJid(String lastMessageAffectedJid) {
        this.lastMessageAffectedJid = lastMessageAffectedJid;
    }

    public String getGroupMemberTypingName() {
        return groupMemberTypingName;
    }

    public void setGroupMemberTypingName(String groupMemberTypingName) {
        this.groupMemberTypingName = groupMemberTypingName;
    }

    public String getGroupMemberTypingPhoneNo() {
        return groupMemberTypingPhoneNo;
    }

    public void setGroupMemberTypingPhoneNo(String groupMemberTypingPhoneNo) {
        this.groupMemberTypingPhoneNo = groupMemberTypingPhoneNo;
    }

    public int getReceivedIndicator() {
        return receivedIndicator;
    }

    public void setReceivedIndicator(int receivedIndicator) {
        this.receivedIndicator = receivedIndicator;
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

    /**
     * time_display is stored as given and is kept apart from lastMessageTimestamp; nothing here
     * derives one from the other.
     */
    public void setTimeDisplay(String time_display){this.time_display = time_display;}
    public String getTimeDisplay(){return this.time_display;}

    /**
     * super.clone copies every field shallowly, which is enough for Strings and primitives but
     * would leave the copy sharing the mutable Date and image array with this object.
     */
    @Override
    public Chatroom clone() throws CloneNotSupportedException {
        try {
            Chatroom clone = (Chatroom) super.clone();

            // Gives the clone its own Date so that changing the clone's createdDate does not
            // change this object's.
            clone.setCreatedDate((Date)this.getCreatedDate().clone());
            // The image is copied only when present; a null image stays null in the clone.
            if(this.getImage()!=null) {
                clone.setImage(this.getImage().clone());
            }

            return clone;
        } catch (CloneNotSupportedException e) {
            Log.d("Chatroom.java", "clone error = " + e.toString());
            throw new RuntimeException(e);
        }
    }

}
