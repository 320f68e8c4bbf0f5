package net.meltetro.model;

public class vCard
{
    /**
     * Starts as -1, so an object made with the no-arg constructor can be told apart from one given
     * a real ID. The fields are package-private, so code in net.meltetro.model can change them without
     * the setters.
     */
    long ID = -1;
    String vCardImg = "";
    String vCardNickname = "";
    String userID = "";

    public vCard() {}

    /**
     * Arguments are stored as given. Nulls passed here replace the "" defaults.
     */
    public vCard(long ID, String vCardImg,
                 String vCardNickname, String userID) {
        this.ID = ID;
        this.vCardImg = vCardImg;
        this.vCardNickname = vCardNickname;
        this.userID = userID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setvCardImg(String vCardImg) {
        this.vCardImg = vCardImg;
    }

    public void setvCardNickname(String vCardNickname) {
        this.vCardNickname = vCardNickname;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public long getID() {
        return ID;
    }

    public String getvCardImg() {
        return vCardImg;
    }

    public String getvCardNickname() {
        return vCardNickname;
    }

    public String getUserID() {
        return userID;
    }
}
