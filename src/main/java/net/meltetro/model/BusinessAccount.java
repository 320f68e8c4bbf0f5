/*
 * Holds one business account record: its jid, name, role, the stream bare jid, an active flag
 * stored as a long, a creation time, a custom ringtone, a filtered count and an image as bytes.
 * The seven-argument constructor fills only the identity fields. customRingtone, filteredCount and
 * businessImage keep their defaults until their setters run.
 */
package net.meltetro.model;

import java.util.Arrays;

/**
 * All fields except businessImage are package-private, so other classes in net.meltetro.model can
 * change them without the setters. rowID -1 means no stored row.
 */
public class BusinessAccount {
    long rowID = -1;
    String businessJID = "";
    String businessName = "";
    String businessRole = "";
    String streamBareJID = "";
    /**
     * A long rather than a boolean; the class stores it as given and gives its values no meaning.
     */
    long activeFlag = 0;
    long createdTimestamp = 0;
    String customRingtone = "";
    /**
     * No constructor takes this count, so it stays 0 until setFilteredCount or package code
     * changes it.
     */
    int filteredCount = 0;
    /**
     * The only private field; it starts null because no constructor sets it.
     */
    private byte[] businessImage;

    public BusinessAccount() {
    }

    public BusinessAccount(long rowID, String businessJID, String businessName, String businessRole, String streamBareJID, long activeFlag, long createdTimestamp) {
        this.rowID = rowID;
        this.businessJID = businessJID;
        this.businessName = businessName;
        this.businessRole = businessRole;
        this.streamBareJID = streamBareJID;
        this.activeFlag = activeFlag;
        this.createdTimestamp = createdTimestamp;
    }

    public void setRowID(long rowID) {
        this.rowID = rowID;
    }

    public void setBusinessJID(String businessJID) {
        this.businessJID = businessJID;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setBusinessRole(String businessRole) {
        this.businessRole = businessRole;
    }

    public void setStreamBareJID(String streamBareJID) {
        this.streamBareJID = streamBareJID;
    }

    public void setActiveFlag(long activeFlag) {
        this.activeFlag = activeFlag;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public long getRowID() {
        return rowID;
    }

    public String getBusinessJID() {
        return businessJID;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getBusinessRole() {
        return businessRole;
    }

    public String getStreamBareJID() {
        return streamBareJID;
    }

    public long getActiveFlag() {
        return activeFlag;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getCustomRingtone() {
        return customRingtone;
    }

    public void setCustomRingtone(String customRingtone) {
        this.customRingtone = customRingtone;
    }

    public int getFilteredCount() {
        return filteredCount;
    }

    public void setFilteredCount(int filteredCount) {
        this.filteredCount = filteredCount;
    }

    public byte[] getBusinessImage() {
        return businessImage;
    }

    public void setBusinessImage(byte[] businessImage) {
        this.businessImage = businessImage;
    }

    @Override
    public String toString() {
        // Prints every field. Arrays.toString writes each image byte as a number, so the string
        // grows with the image size, and a null image prints as null.
        return "BusinessAccount{" +
                "rowID=" + rowID +
                ", businessJID='" + businessJID + '\'' +
                ", businessName='" + businessName + '\'' +
                ", businessRole='" + businessRole + '\'' +
                ", streamBareJID='" + streamBareJID + '\'' +
                ", activeFlag=" + activeFlag +
                ", createdTimestamp=" + createdTimestamp +
                ", customRingtone='" + customRingtone + '\'' +
                ", filteredCount=" + filteredCount +
                ", businessImage=" + Arrays.toString(businessImage) +
                '}';
    }
}
