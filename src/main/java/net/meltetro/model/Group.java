/*
 * Plain data holder for one chat group. It carries identifiers, display details, welcome-message
 * settings, the creator and creation time, an optional image as bytes or as a path, and a member
 * list kept as one string. It has no logic; each field is read and written only through its getter
 * and setter.
 */
package net.meltetro.model;

public class Group {
    private long groupRowId = 0;
    /**
     * Every string starts empty rather than null, so callers can call equals on a getter result
     * unless a setter was given null.
     */
    private String groupName = "", groupJid = "", groupId = "", groupType = "",
            groupLink = "", groupDescription = "", groupWelcomeMessage = "", groupCallbackURL = "",
            groupImagePath = "", groupCreatorJid = "", memberLsits = "";
    /**
     * Starts at 0; this class stores the value without interpreting it.
     */
    private int groupWelcomeMessageStatus = 0;
    /**
     * A new group counts as active until setGroupActive(false) is called.
     */
    private boolean groupActive = true;
    /**
     * Creation time as a long, 0 until set.
     */
    private long createdTimeStamp = 0;
    /**
     * Null until an image is set. The setter keeps the caller's array itself, not a copy, so later
     * changes to that array show through getGroupImage.
     */
    private byte[] groupImage = null;

    /**
     * The member list is a single string that this class never parses or splits.
     */
    public String getMemberLsits() {
        return memberLsits;
    }

    public void setMemberLsits(String memberLsits) {
        this.memberLsits = memberLsits;
    }

    public long getGroupRowId() {
        return groupRowId;
    }

    public void setGroupRowId(long groupRowId) {
        this.groupRowId = groupRowId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupLink() {
        return groupLink;
    }

    public void setGroupLink(String groupLink) {
        this.groupLink = groupLink;
    }

    public boolean isGroupActive() {
        return groupActive;
    }

    public void setGroupActive(boolean groupActive) {
        this.groupActive = groupActive;
    }

    public byte[] getGroupImage() {
        return groupImage;
    }

    public void setGroupImage(byte[] groupImage) {
        this.groupImage = groupImage;
    }

    public String getGroupImagePath() {
        return groupImagePath;
    }

    public void setGroupImagePath(String groupImagePath) {
        this.groupImagePath = groupImagePath;
    }

    public String getGroupCreatorJid() {
        return groupCreatorJid;
    }

    public void setGroupCreatorJid(String groupCreatorJid) {
        this.groupCreatorJid = groupCreatorJid;
    }

    public long getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(long createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public String getGroupWelcomeMessage() {
        return groupWelcomeMessage;
    }

    public void setGroupWelcomeMessage(String groupWelcomeMessage) {
        this.groupWelcomeMessage = groupWelcomeMessage;
    }

    public String getGroupCallbackURL() {
        return groupCallbackURL;
    }

    public void setGroupCallbackURL(String groupCallbackURL) {
        this.groupCallbackURL = groupCallbackURL;
    }

    public int getGroupWelcomeMessageStatus() {
        return groupWelcomeMessageStatus;
    }

    public void setGroupWelcomeMessageStatus(int groupWelcomeMessageStatus) {
        this.groupWelcomeMessageStatus = groupWelcomeMessageStatus;
    }
}
