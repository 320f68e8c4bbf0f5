/*
 * Carries one stanza record: its stanza id, a timestamp, the recipient jid and the stanza's XML
 * text, plus a database row id. The no-argument constructor leaves no null text. The four-argument
 * constructor sets everything except rowId.
 */
package net.meltetro.model;

import android.support.annotation.NonNull;

public class AckStanza {
    /**
     * -1 means no database row has been assigned; neither constructor sets it, so only setRowId
     * changes it.
     */
    private long rowId = -1;
    private String stanzaId = "";
    private long timestamp = 0;
    private String toJid = "";
    private String xmlString = "";

    public AckStanza() { }

    public AckStanza(@NonNull() String stanzaId, long timestamp, String toJid, String xmlString) {
        this.stanzaId = stanzaId;
        this.timestamp = timestamp;
        this.toJid = toJid;
        this.xmlString = xmlString;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(@NonNull() String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getToJid() {
        return toJid;
    }

    public void setToJid(String toJid) {
        this.toJid = toJid;
    }

    public String getXmlString() {
        return xmlString;
    }

    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
    }


}
