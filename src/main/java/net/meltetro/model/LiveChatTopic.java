/*
 * Mutable record of one live-chat topic linked to a business jid and a stream bare jid, with a
 * title, a description, an int active value, a priority and a timestamp. Setters store values
 * unchecked.
 */
package net.meltetro.model;

public class LiveChatTopic {
    private long id;
    private String businessJid = "";
    private String streamBareJid = "";
    private String topic = "";
    private String topicDesc = "";
    /**
     * An int rather than a boolean, so any integer fits and callers decide which values count as
     * active.
     */
    private int active;
    private int priority;
    private long timeStamp;

    /**
     * id can be set but has no getter in this class.
     */
    public void setId(long id){
        this.id = id;
    }

    public void setBusinessJid(String businessJid){
        this.businessJid = businessJid;
    }

    public String getBusinessJid(){
        return businessJid;
    }

    public void setStreamBareJid(String streamBareJid){
        this.streamBareJid = streamBareJid;
    }

    public String getStreamBareJid(){
        return streamBareJid;
    }

    public void setTopic(String topic){
        this.topic = topic;
    }

    public String getTopic(){
        return topic;
    }

    public void setTopicDesc(String topicDesc){
        this.topicDesc = topicDesc;
    }

    public String getTopicDesc(){
        return topicDesc;
    }

    public void setActive(int active){
        this.active = active;
    }

    public int getActive(){
        return active;
    }

    public void setPriority(int priority){
        this.priority = priority;
    }

    public int getPriority(){
        return priority;
    }

    public void setTimeStamp(long timeStamp){
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp(){
        return timeStamp;
    }
}
