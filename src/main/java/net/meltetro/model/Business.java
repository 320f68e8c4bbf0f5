/*
 * Holds a business profile as a serializable bean: identifiers, contact and address text, flags
 * for verification, follow, block and pin state, and an image that may be held as raw bytes, a
 * local file path or a URL. Only the file path feeds the one computed method, which decodes a
 * Bitmap from disk on each call. String fields start empty, image starts null and createdDate
 * starts at construction time.
 */
package net.meltetro.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Date;

public class Business implements Serializable {
    /**
     * Stays 0 until setRowID is called; nothing here assigns it otherwise.
     */
    private long rowID;
    private String uuid = "";
    private String userUuid = "";
    private String userBelongID = "";
    private String name = "";
    /**
     * Unlike the string fields, image starts null; setImage stores the caller's array reference
     * and getImage returns that same array, so edits to it change this object's image.
     */
    private byte[] image = null;
    private String imagePath = "";
    private String imageUrl = "";
    private String email = "";
    private String website = "";
    private String phoneNumber = "";
    private String contactUsUrl = "";
    private String address1 = "";
    private String address2 = "";
    private String city = "";
    private String state = "";
    private String postal = "";
    private String country = "";
    private String info = "";
    private boolean verified;
    /**
     * Plain int status starting at 0; its meaning comes from callers and is not checked here.
     */
    private int status;
    private String companySize = "";
    /**
     * Set to the moment the object is constructed, not to any server time, until setCreatedDate
     * replaces it; getCreatedDate returns this same mutable Date instance.
     */
    private Date createdDate = new Date();
    private boolean followed;
    private boolean blocked;
    /**
     * pinned and pinnedTimestamp change independently, so unpinning leaves the old timestamp in
     * place unless it is reset too.
     */
    private boolean pinned;
    private long pinnedTimestamp;

    public void setRowID(long rowID){
        this.rowID = rowID;
    }

    public long getRowID(){
        return rowID;
    }

    public void setUuid(String uuid){
        this.uuid = uuid;
    }

    public String getUuid(){
        return uuid;
    }

    public void setUserUuid(String userUuid){
        this.userUuid = userUuid;
    }

    public String getUserUuid(){
        return userUuid;
    }

    public void setUserBelongID(String userBelongID){
        this.userBelongID = userBelongID;
    }

    public String getUserBelongID(){
        return userBelongID;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setImage(byte[] image){
        this.image = image;
    }

    public byte[] getImage(){
        return image;
    }

    /**
     * imagePath is the only image source getBusinessProfileImageFromFile uses; setting it loads
     * nothing until that method runs.
     */
    public void setImagePath(String imagePath){
        this.imagePath = imagePath;
    }

    public String getImagePath(){
        return imagePath;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl = imageUrl;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public String getEmail(){
        return email;
    }

    public void setWebsite(String website){
        this.website = website;
    }

    public String getWebsite(){
        return website;
    }

    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }

    public void setContactUsUrl(String contactUsUrl){
        this.contactUsUrl = contactUsUrl;
    }

    public String getContactUsUrl(){
        return contactUsUrl;
    }

    public void setAddress1(String address1){
        this.address1 = address1;
    }

    public String getAddress1(){
        return address1;
    }

    public void setAddress2(String address2){
        this.address2 = address2;
    }

    public String getAddress2(){
        return address2;
    }

    public void setCity(String city){
        this.city = city;
    }

    public String getCity(){
        return city;
    }

    public void setState(String state){
        this.state = state;
    }

    public String getState(){
        return state;
    }

    public void setPostal(String postal){
        this.postal = postal;
    }

    public String getPostal(){
        return postal;
    }

    public void setCountry(String country){
        this.country = country;
    }

    public String getCountry(){
        return country;
    }

    public void setInfo(String info){
        this.info = info;
    }

    public String getInfo(){
        return info;
    }

    public void setVerified(boolean verified){
        this.verified = verified;
    }

    public boolean isVerified(){
        return verified;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public int getStatus(){
        return status;
    }

    public void setCompanySize(String companySize){
        this.companySize = companySize;
    }

    public String getCompanySize(){
        return companySize;
    }

    public void setCreatedDate(Date createdDate){
        this.createdDate = createdDate;
    }

    public Date getCreatedDate(){
        return createdDate;
    }

    public void setFollowed(boolean followed){
        this.followed = followed;
    }

    public boolean isFollowed(){
        return followed;
    }

    /**
     * Setter for blocked, read back through isBlocked; its name differs from the field's other
     * accessor.
     */
    public void setBlock(boolean blocked){
        this.blocked = blocked;
    }

    public boolean isBlocked(){
        return blocked;
    }

    public void setPinned(boolean pinned){
        this.pinned = pinned;
    }

    public boolean isPinned(){
        return pinned;
    }

    public void setPinnedTimestamp(long pinnedTimestamp){
        this.pinnedTimestamp = pinnedTimestamp;
    }

    public long getPinnedTimestamp(){
        return pinnedTimestamp;
    }

    /**
     * Decodes the picture saved at imagePath; null when there is no readable image there.
     */
    public Bitmap getBusinessProfileImageFromFile(){
        // Reads and decodes the whole file at full size on the calling thread every time, with no
        // caching; the image byte array and imageUrl are not consulted.
        return BitmapFactory.decodeFile(imagePath);
    }
}
