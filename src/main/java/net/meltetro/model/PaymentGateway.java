/*
 * Serializable holder for one coin option: its type code, name, status text and destination
 * address. All start as empty text and are stored by setters as given.
 */
package net.meltetro.model;

import java.io.Serializable;

public class PaymentGateway implements Serializable {
    private String coinType = "";
    private String coinName = "";
    private String status = "";
    /**
     * Stored as given text; nothing checks its format against coinType.
     */
    private String destinationAddr = "";

    public void setCoinType(String coinType){
        this.coinType = coinType;
    }

    public String getCoinType(){
        return coinType;
    }

    public void setCoinName(String coinName){
        this.coinName = coinName;
    }

    public String getCoinName(){
        return coinName;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    public void setDestinationAddr(String destinationAddr){
        this.destinationAddr = destinationAddr;
    }

    public String getDestinationAddr(){
        return destinationAddr;
    }
}
