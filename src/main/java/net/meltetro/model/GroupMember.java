/*
 * Plain data holder for one member of a group. It holds the group and member ids, member type,
 * names, who invited, appointed or removed the member and when, an image as bytes or path, and
 * contact and active flags. Each field is reached only through its getter and setter, with no
 * checks or derived values.
 */
package net.meltetro.model;

public class GroupMember {
    private long groupMemberRowId = 0;
    /**
     * All strings start empty rather than null. getDeliveredTime is a String field despite its
     * name, so its accessors are getGetDeliveredTime and setGetDeliveredTime.
     */
    private String groupId = "", groupJid = "", memberJid = "", memberType = "", memberName = "",
            inviterJid = "", appointerJid = "", removerJid = "", memberImagePath = "",
            getDeliveredTime="", memberNickname = "";
    /**
     * A new member starts active and not in contact.
     */
    private boolean memberActive = true, inContact = false;
    /**
     * Join, appointed and removed times are longs that stay 0 until set.
     */
    private long memberJoinTime = 0, appointedTimeStamp = 0, removedTimeStamp = 0;
    /**
     * Null until set; the setter keeps the caller's array, not a copy.
     */
    private byte[] memberImage = null;

    public String getMemberNickname() {
        return memberNickname;
    }

    public void setMemberNickname(String memberNickname) {
        this.memberNickname = memberNickname;
    }

    /**
     * Returns the stored string as is; no time parsing happens here.
     */
    public String getGetDeliveredTime() {
        return getDeliveredTime;
    }

    public void setGetDeliveredTime(String getDeliveredTime) {
        this.getDeliveredTime = getDeliveredTime;
    }

    public long getGroupMemberRowId() {
        return groupMemberRowId;
    }

    public void setGroupMemberRowId(long groupMemberRowId) {
        this.groupMemberRowId = groupMemberRowId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public long getMemberJoinTime() {
        return memberJoinTime;
    }

    public void setMemberJoinTime(long memberJoinTime) {
        this.memberJoinTime = memberJoinTime;
    }

    public boolean isMemberActive() {
        return memberActive;
    }

    public void setMemberActive(boolean memberActive) {
        this.memberActive = memberActive;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public byte[] getMemberImage() {
        return memberImage;
    }

    public void setMemberImage(byte[] memberImage) {
        this.memberImage = memberImage;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public void setInviterJid(String inviterJid) {
        this.inviterJid = inviterJid;
    }

    public String getAppointerJid() {
        return appointerJid;
    }

    public void setAppointerJid(String appointerJid) {
        this.appointerJid = appointerJid;
    }

    public long getAppointedTimeStamp() {
        return appointedTimeStamp;
    }

    public void setAppointedTimeStamp(long appointedTimeStamp) {
        this.appointedTimeStamp = appointedTimeStamp;
    }

    public String getRemoverJid() {
        return removerJid;
    }

    public void setRemoverJid(String removerJid) {
        this.removerJid = removerJid;
    }

    public long getRemovedTimeStamp() {
        return removedTimeStamp;
    }

    public void setRemovedTimeStamp(long removedTimeStamp) {
        this.removedTimeStamp = removedTimeStamp;
    }

    public String getMemberImagePath() {
        return memberImagePath;
    }

    public void setMemberImagePath(String memberImagePath) {
        this.memberImagePath = memberImagePath;
    }

    public boolean isInContact() {
        return inContact;
    }

    public void setInContact(boolean inContact) {
        this.inContact = inContact;
    }
}
