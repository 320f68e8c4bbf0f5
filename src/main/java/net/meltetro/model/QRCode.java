/*
 * Mutable record of one QR entry: address, wallet type, type, subject, description, a crypto
 * value, a date with a separate display form, and a selected flag. Setters store values unchecked,
 * and nothing is derived.
 */
package net.meltetro.model;

public class QRCode {
    private String address = "";
    private String walletType = "";
    private String type = "";
    private String subject = "";
    private String description = "";
    /**
     * Text, so an amount such as "0.00012000" keeps every digit and trailing zero that a double
     * would round or drop.
     */
    private String cryptoValue = "";
    private String date = "";
    /**
     * Set on its own; setDate does not refresh it, so both must be updated together.
     */
    private String dateDisplay = "";
    /**
     * Starts false; only setSelected changes it.
     */
    private boolean selected;

    public void setAddress(String address){
        this.address = address;
    }

    public String getAddress(){
        return address;
    }

    public void setWalletType(String walletType){
        this.walletType = walletType;
    }

    public String getWalletType(){
        return walletType;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    public void setSubject(String subject){
        this.subject = subject;
    }

    public String getSubject(){
        return subject;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getDescription(){
        return description;
    }

    public void setCryptoValue(String cryptoValue){
        this.cryptoValue = cryptoValue;
    }

    public String getCryptoValue(){
        return cryptoValue;
    }

    public void setDate(String date){
        this.date = date;
    }

    public String getDate(){
        return date;
    }

    public void setDateDisplay(String dateDisplay){
        this.dateDisplay = dateDisplay;
    }

    public String getDateDisplay(){
        return dateDisplay;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean getSelected(){
        return selected;
    }
}
