/*
 * Serializable record of one mention inside message text: the mentioned jid and the begin and end
 * positions given to the constructor.
 */
package net.meltetro.model;

import java.io.Serializable;

public class MessageMention implements Serializable {
    private String jid = "";
    private int beginPos;
    private int endPos;
    /**
     * memberName and memberNickName have getters only, so they read as empty text.
     */
    private String memberName = "";
    private String memberNickName = "";

    public MessageMention(String jid, int beginPos, int endPos){
        this.jid = jid;
        this.beginPos = beginPos;
        this.endPos = endPos;
    }

    public String getJid(){
        return jid;
    }

    /**
     * Positions can move after construction while the jid stays fixed.
     */
    public void setBeginPos(int beginPos){
        this.beginPos = beginPos;
    }

    public int getBeginPos(){
        return beginPos;
    }

    public void setEndPos(int endPos){
        this.endPos = endPos;
    }

    public int getEndPos(){
        return endPos;
    }

    public String getMemberName(){
        return memberName;
    }

    public String getMemberNickName(){
        return memberNickName;
    }
}
