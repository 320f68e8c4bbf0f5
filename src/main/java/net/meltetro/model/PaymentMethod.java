/*
 * Serializable holder for one payment method: two identifiers, name, image string, country,
 * payment type, account name and number, and a QR code string. Every field starts as empty text,
 * and the setters store values unchecked.
 */
package net.meltetro.model;

import java.io.Serializable;

/**
 * Every field is a String, so the whole record serializes as text.
 */
public class PaymentMethod implements Serializable {
    private String id = "";
    /**
     * Separate from id; neither setter reads the other, so both must be set wherever both are
     * needed.
     */
    private String recordId = "";
    private String name = "";
    private String image = "";
    private String country = "";
    private String paymentType = "";
    private String accountName = "";
    /**
     * Text, so an account number such as "0012345" keeps its leading zeros, which a numeric type
     * would turn into 12345.
     */
    private String accountNo = "";
    private String qrCodeString = "";

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }

    public void setRecordId(String recordId){
        this.recordId = recordId;
    }

    public String getRecordId(){
        return recordId;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public String getImage(){
        return image;
    }

    public void setCountry(String country){
        this.country = country;
    }

    public String getCountry(){
        return country;
    }

    public String getPaymentType(){
        return paymentType;
    }

    public void setAccountName(String accountName){
        this.accountName = accountName;
    }

    public String getAccountName(){
        return accountName;
    }

    public void setAccountNo(String accountNo){
        this.accountNo = accountNo;
    }

    public String getAccountNo(){
        return accountNo;
    }

    public void setQrCodeString(String qrCodeString){
        this.qrCodeString = qrCodeString;
    }

    public String getQrCodeString(){
        return qrCodeString;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }
}
