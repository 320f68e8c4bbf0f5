/*
 * Mutable record of one referral history entry: type, username, coin name, date, image path,
 * usdValue, tncValue, a total and the previous total, all kept as text. Setters store values
 * unchecked, and nothing is computed.
 */
package net.meltetro.model;

public class ReferralHistory {
    private String type = "";
    private String username = "";
    private String coinName = "";
    private String date = "";
    private String imagePath = "";
    /**
     * Values are strings, so no rounding happens here; any sum or comparison needs parsing by the
     * caller.
     */
    private String usdValue = "";
    private String tncValue = "";
    private String totalValue = "";
    /**
     * Set independently of totalValue, and this class computes no difference between them; for
     * example, totals "120" and "100" are just stored as two strings.
     */
    private String prevTotalValue = "";

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public void setCoinName(String coinName){
        this.coinName = coinName;
    }

    public String getCoinName(){
        return coinName;
    }

    public void setDate(String date){
        this.date = date;
    }

    public String getDate(){
        return date;
    }

    public void setImagePath(String imagePath){
        this.imagePath = imagePath;
    }

    public String getImagePath(){
        return imagePath;
    }

    public void setUsdValue(String usdValue){
        this.usdValue = usdValue;
    }

    public String getUsdValue(){
        return usdValue;
    }

    public void setTncValue(String tncValue){
        this.tncValue = tncValue;
    }

    public String getTncValue(){
        return tncValue;
    }

    public void setTotalValue(String totalValue){
        this.totalValue = totalValue;
    }

    public String getTotalValue(){
        return totalValue;
    }

    public void setPrevTotalValue(String prevTotalValue){
        this.prevTotalValue = prevTotalValue;
    }

    public String getPrevTotalValue(){
        return prevTotalValue;
    }
}
