/*
 * Serializable holder for one image or video item: URL, name, caption, type, timestamp, thumbnail,
 * message id, mention markup and a list of mentions. It also has two fixed 300-slot arrays, handed
 * out by reference, for tag positions and member phone numbers.
 */
package net.meltetro.model;

import java.io.Serializable;
import java.util.ArrayList;

public class GalleryImage implements Serializable {
    private String imgUrl = "";
    private String imgName = "";
    private String imgCaption = "";
    private String type = "";
    private long timestamp;
    private String videoThumbnail = "";
    private String messageId = "";
    private String mentionInXML = "";
    /**
     * Starts as an empty list; the setter stores the caller's list object itself rather than
     * copying its entries.
     */
    private ArrayList<MessageMention> messageMentionArrayList = new ArrayList<>();
    /**
     * Preallocated as 300 rows of two ints, all 0. Callers write into the returned array in place,
     * and an index of 300 or beyond throws ArrayIndexOutOfBoundsException.
     */
    private int[][] tagPosition = new int[300][2];
    /**
     * 300 slots that start null, not empty text, so readers must check each entry.
     */
    private String[] memberPhoneNo = new String[300];

    public void setImgUrl(String imgUrl){
        this.imgUrl = imgUrl;
    }

    public String getImgUrl(){
        return imgUrl;
    }

    public void setImgName(String imgName){
        this.imgName = imgName;
    }

    public void setImgCaption(String imgCaption){
        this.imgCaption = imgCaption;
    }

    public String getImgCaption(){
        return imgCaption;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public void setVideoThumbnail(String videoThumbnail){
        this.videoThumbnail = videoThumbnail;
    }

    public void setMessageId(String messageId){
        this.messageId = messageId;
    }

    public String getMessageId(){
        return messageId;
    }

    public void setMentionInXML(String mentionInXML){
        this.mentionInXML = mentionInXML;
    }

    public String getMentionInXML(){
        return mentionInXML;
    }

    public void setMessageMentionArrayList(ArrayList<MessageMention> messageMentionArrayList){
        this.messageMentionArrayList = messageMentionArrayList;
    }

    public ArrayList<MessageMention> getMessageMentionArrayList(){
        return messageMentionArrayList;
    }

    public int[][] getTagPosition(){
        return tagPosition;
    }

    public String[] getMemberPhoneNo(){
        return memberPhoneNo;
    }
}
