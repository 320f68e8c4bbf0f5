/*
 * Holds one staff member of a business: the business and staff jids, nickname, stream bare jid,
 * tag name, an active flag, join and leave times, an employee id and an optional image. Fields
 * other than staffImg are package-private, so classes in the same package can read and change them
 * without the setters. A default-built object has ID -1, empty strings, false and zero times. The
 * ten-argument constructor sets every field except staffImg.
 */
package net.meltetro.model;

public class BusinessStaff {
    /**
     * -1 marks an entry without an assigned ID; only setID, the full constructor or package code
     * change it.
     */
    long ID = -1;
    String businessJID = "";
    String staffJID = "";
    String staffNickName = "";
    String streamBareJID = "";
    String tagName = "";
    boolean activeFlag = false;
    long joinTimestamp = 0;
    /**
     * Nothing in the class ties this to activeFlag; the two are set independently.
     */
    long leaveTimestamp = 0;
    String employeeID = "";

    public BusinessStaff() {
    }

    public BusinessStaff(long ID, String businessJID, String staffJID, String staffNickName, String streamBareJID, String tagName, boolean activeFlag, long joinTimestamp, long leaveTimestamp, String employeeId) {
        this.ID = ID;
        this.businessJID = businessJID;
        this.staffJID = staffJID;
        this.staffNickName = staffNickName;
        this.streamBareJID = streamBareJID;
        this.tagName = tagName;
        this.activeFlag = activeFlag;
        this.joinTimestamp = joinTimestamp;
        this.leaveTimestamp = leaveTimestamp;
        this.employeeID = employeeId;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setBusinessJID(String businessJID) {
        this.businessJID = businessJID;
    }

    public void setStaffJID(String staffJID) {
        this.staffJID = staffJID;
    }

    public void setStaffNickName(String staffNickName) {
        this.staffNickName = staffNickName;
    }

    public void setStreamBareJID(String streamBareJID) {
        this.streamBareJID = streamBareJID;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public void setJoinTimestamp(long joinTimestamp) {
        this.joinTimestamp = joinTimestamp;
    }

    public void setLeaveTimestamp(long leaveTimestamp) {
        this.leaveTimestamp = leaveTimestamp;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public long getID() {
        return ID;
    }

    public String getBusinessJID() {
        return businessJID;
    }

    public String getStaffJID() {
        return staffJID;
    }

    public String getStaffNickName() {
        return staffNickName;
    }

    public String getStreamBareJID() {
        return streamBareJID;
    }

    public String getTagName() {
        return tagName;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public long getJoinTimestamp() {
        return joinTimestamp;
    }

    public long getLeaveTimestamp() {
        return leaveTimestamp;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    /**
     * Declared below the getters but initialised with the other fields; it stays null unless
     * setStaffImg is called, since no constructor takes an image.
     */
    private byte[] staffImg = null;

    public byte[] getStaffImg() {
        return staffImg;
    }

    public void setStaffImg(byte[] staffImg) {
        this.staffImg = staffImg;
    }
}
