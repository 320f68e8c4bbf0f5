/*
 * Holds one scan-code record as strings plus an optional image byte array, set and read field by
 * field, with a one-line toString. Amounts stay as text and are never parsed here.
 */
package net.meltetro.model;

public class Scancode {
    private String username = "";
    private String type = "";
    private String date = "";
    private String time = "";
    private String coinName = "";
    /**
     * Defaults to null, unlike the string fields. The setter and getter pass the same array
     * reference in and out, so a change to the array shows on both sides.
     */
    private byte[] coinImage = null;
    private String totalValue = "";
    private String usdValue = "";
    private String tncValue = "";

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    public void setDate(String date){
        this.date = date;
    }

    public String getDate(){
        return date;
    }

    public void setTime(String time){
        this.time = time;
    }

    public String getTime(){
        return time;
    }

    public void setCoinName(String coinName){
        this.coinName = coinName;
    }

    public String getCoinName(){
        return coinName;
    }

    public void setCoinImage(byte[] coinImage){
        this.coinImage = coinImage;
    }

    public byte[] getCoinImage(){
        return coinImage;
    }

    public void setTotalValue(String totalValue){
        this.totalValue = totalValue;
    }

    public String getTotalValue(){
        return totalValue;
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

    @Override
    public String toString(){
        // Prints only type, date, time, usdValue and tncValue, leaving out username, coinName,
        // coinImage and totalValue; a fresh object prints " |  |  |  | ".
        return this.type + " | " + this.date + " | " + this.time + " | " + this.usdValue + " | " + this.tncValue;
    }
}
