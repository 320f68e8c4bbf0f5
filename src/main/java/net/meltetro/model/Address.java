/*
 * Holds one crypto address entry as plain strings, each defaulting to an empty string, and gives
 * createdAt back only in display form through General.getDateTimeFormat.
 */
package net.meltetro.model;

import net.meltetro.util.General;

import java.io.Serializable;

public class Address implements Serializable {
    private String addrId = "";
    /**
     * The address text itself; getCryptoAddr returns it exactly as set, with no validation or
     * trimming here.
     */
    private String cryptoAddr = "";
    private String walletId = "";
    private String status = "";
    private String createdAt = "";
    private String updatedAt = "";

    public void setAddrId(String addrId){
        this.addrId = addrId;
    }

    public void setCryptoAddr(String cryptoAddr){
        this.cryptoAddr = cryptoAddr;
    }

    public String getCryptoAddr(){
        return cryptoAddr;
    }

    public void setWalletId(String walletId){
        this.walletId = walletId;
    }

    public void setStatus(String status){
        this.status = status;
    }

    /**
     * createdAt is kept raw; formatting happens on each getCreatedDate call, not when the value is
     * set.
     */
    public void setCreatedAt(String createdAt){
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt){
        this.updatedAt = updatedAt;
    }

    /**
     * createdAt as the server sends it (ISO-8601 in UTC), shown in the device's zone.
     */
    public String getCreatedDate(){
        return General.getDateTimeFormat(createdAt);
    }
}
