/*
 * Holds one key record for a jid and its type: public and private keys as text, a timestamp, an
 * active flag and pairing fields. rowId, keyPaired, pairTimestamp and randKey have getters only,
 * so inside this class they keep their defaults of -1, false, 0 and empty text.
 */
package net.meltetro.model;

public class EncryptionKey {
    // -1 marks a key not yet stored, so DatabaseHelper.addEncryptionKey lets SQLite assign the id.
    private int rowId = -1;
    private String jid = "";
    private String jidType = "";
    private String publicKey = "";
    private String privateKey = "";
    private long timestamp;
    /**
     * A plain boolean set by setActive; nothing here clears it on other records, so more than one
     * key for the same jid can hold true at once.
     */
    private boolean active;
    private boolean keyPaired;
    private long pairTimestamp;
    private String randKey = "";

    public int getRowId(){
        return rowId;
    }

    public void setJid(String jid){
        this.jid = jid;
    }

    public String getJid(){
        return jid;
    }

    public void setJidType(String jidType){
        this.jidType = jidType;
    }

    public String getJidType(){
        return jidType;
    }

    public void setPublicKey(String publicKey){
        this.publicKey = publicKey;
    }

    public String getPublicKey(){
        return publicKey;
    }

    public void setPrivateKey(String privateKey){
        this.privateKey = privateKey;
    }

    public String getPrivateKey(){
        return privateKey;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    public boolean getActive(){
        return active;
    }

    public boolean getKeyPaired(){
        return keyPaired;
    }

    public long getPairTimestamp(){
        return pairTimestamp;
    }

    public String getRandKey(){
        return randKey;
    }
}
