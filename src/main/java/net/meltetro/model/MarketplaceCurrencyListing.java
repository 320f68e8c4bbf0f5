/*
 * Serializable holder for one currency offered in the marketplace: id, name, symbol, type and an
 * image string. All start as empty text, and the setters store values without checks.
 */
package net.meltetro.model;

import java.io.Serializable;

public class MarketplaceCurrencyListing implements Serializable {
    private String currencyId = "";
    private String name = "";
    private String symbol = "";
    private String type = "";
    /**
     * A string, not bytes, so serializing a listing copies only this text.
     */
    private String image = "";

    public String getCurrencyId(){
        return currencyId;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setSymbol(String symbol){
        this.symbol = symbol;
    }

    public String getSymbol(){
        return symbol;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    public String getImage(){
        return image;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
