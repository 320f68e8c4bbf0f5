/*
 * Mutable holder for one contact: id, name, username, phone-style number, an optional image as raw
 * bytes, a path, a public key and seven boolean flags. Setters store their arguments as given and
 * getters return them. Nothing is checked or derived, so no flag changes when another field does.
 */
package net.meltetro.model;

public class Contact {
    private int id;
    private String name = "";
    private String username = "";
    /**
     * Kept as text, so a number such as "+0012345" keeps its plus sign and leading zeros, which an
     * int or long would drop.
     */
    private String contactNumber = "";
    /**
     * Starts null, unlike the string fields, which start empty, so callers must handle a contact
     * with no image bytes.
     */
    private byte[] image = null;
    private String path = "";
    private String publicKey = "";
    /**
     * Changed only through setHasImage; setImage does not touch it, so it can read true while
     * image is null, or the reverse.
     */
    private boolean hasImage;
    private boolean registered;
    private boolean block;
    private boolean selected;
    private boolean inviteSelected;
    private boolean inList;
    private boolean memberIsAdded;

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public void setContactNumber(String contactNumber){
        this.contactNumber = contactNumber;
    }

    public String getContactNumber(){
        return contactNumber;
    }

    /**
     * Stores the caller's array itself, and getImage returns that same array, so changing its
     * bytes afterwards changes this contact's image.
     */
    public void setImage(byte[] image){
        this.image = image;
    }

    public byte[] getImage(){
        return image;
    }

    public void setPath(String path){
        this.path = path;
    }

    public String getPath(){
        return path;
    }

    public void setPublicKey(String publicKey){
        this.publicKey = publicKey;
    }

    public String getPublicKey(){
        return publicKey;
    }

    public void setHasImage(boolean hasImage){
        this.hasImage = hasImage;
    }

    public boolean getHasImage(){
        return hasImage;
    }

    public void setRegistered(boolean registered){
        this.registered = registered;
    }

    public boolean isRegistered(){
        return registered;
    }

    public void setBlock(boolean block){
        this.block = block;
    }

    public boolean isBlock(){
        return block;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setInviteSelected(boolean inviteSelected){
        this.inviteSelected = inviteSelected;
    }

    public boolean getInviteSelected(){
        return inviteSelected;
    }

    public void setInList(boolean inList){
        this.inList = inList;
    }

    public boolean isInList(){
        return inList;
    }

    public void setMemberIsAdded(boolean memberIsAdded){
        this.memberIsAdded = memberIsAdded;
    }

    public boolean isMemberIsAdded(){
        return memberIsAdded;
    }
}
