/*
 * Records one message event behind private fields with getters and setters: ids, sender and
 * receiver, a timestamp and two type strings. The five public String constants give shared type
 * names, but nothing in this class checks that stanzaType or transmitType holds one of them.
 */
package net.meltetro.model;

public class MessageLog {

    public static final String MESSAGE_TYPE = "message";
    public static final String RECEIVING_TYPE = "receiving";

    public static final String SENDING_TYPE = "sending";
    public static final String ACK_TYPE = "ack";
    public static final String REMOTE_DELETE_TYPE = "remotedelete";

    private long id = -1;
    private String msgId = "";
    private String senderJid = "";
    private long msgTimestamp = 0;
    private String receiverJid = "";
    private String stanzaType = "";
    private String transmitType = "";

    public MessageLog(){

    }

    /**
     * Always sets id to -1, the same as the field default, so a log built here has no id until
     * setId is called. The other six values are stored as given, nulls included.
     */
    public MessageLog(String msgId, String senderJid, long msgTimestamp, String receiverJid, String stanzaType, String transmitType){
        this.id = -1;
        this.msgId = msgId;
        this.senderJid = senderJid;
        this.msgTimestamp = msgTimestamp;
        this.receiverJid = receiverJid;
        this.stanzaType = stanzaType;
        this.transmitType = transmitType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    public long getMsgTimestamp() {
        return msgTimestamp;
    }

    public void setMsgTimestamp(long msgTimestamp) {
        this.msgTimestamp = msgTimestamp;
    }

    public String getReceiverJid() {
        return receiverJid;
    }

    public void setReceiverJid(String receiverJid) {
        this.receiverJid = receiverJid;
    }

    public String getStanzaType() {
        return stanzaType;
    }

    public void setStanzaType(String stanzaType) {
        this.stanzaType = stanzaType;
    }

    public String getTransmitType() {
        return transmitType;
    }

    public void setTransmitType(String transmitType) {
        this.transmitType = transmitType;
    }
}
