/*
 * Plain holder for one blocked contact: its number, the time it was blocked, an optional image as
 * bytes, a display name and a database row id. Fields start at 0 and empty strings.
 */
package net.meltetro.model;

public class BlockedUser {
    private long rowID = 0;
    private String blockedContactNumber = "";
    private long blockedTimestamp = 0;
    /**
     * Stays null until setImage is called, so readers must handle a missing image.
     */
    private byte[] image = null;
    private String Name = "";

    public long getRowID() {
        return rowID;
    }

    public void setRowID(int rowID) {
        this.rowID = rowID;
    }

    public String getBlockedContactNumber() {
        return blockedContactNumber;
    }

    public void setBlockedContactNumber(String blockedContactNumber) {
        this.blockedContactNumber = blockedContactNumber;
    }

    public long getBlockedTimestamp() {
        return blockedTimestamp;
    }

    public void setBlockedTimestamp(long blockedTImestamp) {
        this.blockedTimestamp = blockedTImestamp;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
