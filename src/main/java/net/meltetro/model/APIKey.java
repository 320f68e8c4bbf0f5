/*
 * Holds one API key record as strings, each field starting as an empty string so getters return ""
 * rather than null until a setter stores something else; the two date getters pass the raw
 * timestamps to General.getDateTimeFormat for display.
 */
package net.meltetro.model;

import net.meltetro.util.General;

import java.io.Serializable;

public class APIKey implements Serializable {
    private String keyId = "";
    private String apiKey = "";
    private String businessId = "";
    private String status = "";
    private String createdAt = "";
    private String updatedAt = "";
    private String expiredAt = "";

    public void setKeyId(String keyId){
        this.keyId = keyId;
    }

    public String getKeyId(){
        return keyId;
    }

    public void setAPIKey(String apiKey){
        this.apiKey = apiKey;
    }

    public String getAPIKey(){
        return apiKey;
    }

    public void setBusinessId(String businessId){
        this.businessId = businessId;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public void setCreatedAt(String createdAt){
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt){
        this.updatedAt = updatedAt;
    }

    public void setExpiredAt(String expiredAt){
        this.expiredAt = expiredAt;
    }

    /**
     * createdAt as the server sends it (ISO-8601 in UTC), shown in the device's zone.
     */
    public String getCreatedDate(){
        return General.getDateTimeFormat(createdAt);
    }

    /**
     * Formats expiredAt through the same General.getDateTimeFormat call as getCreatedDate, so both
     * dates come out in one display format.
     */
    public String getExpiredDate(){
        return General.getDateTimeFormat(expiredAt);
    }
}
