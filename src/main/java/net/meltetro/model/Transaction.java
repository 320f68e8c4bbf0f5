/*
 * Holds one wallet transaction: ids, wallet type, amount, received amount and fee as text, status,
 * a URL string, creation and update text, and a parsed transaction time. setTransDateTime fills
 * the Date that getTransDate and getTransTime format, and getStatusDisplay derives its text from
 * status on each call.
 */
package net.meltetro.model;

import android.util.Log;

import net.meltetro.util.DateTimeFormatting;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Transaction implements Serializable {
    /**
     * The runtime class's simple name, used as the log tag in setTransDateTime.
     */
    private String tag = getClass().getSimpleName();
    private String id = "";
    private String transId = "";
    private String referenceId = "";
    private String businessId = "";
    private String walletType = "";
    private String amount = "";
    private String amountReceived = "";
    private String transFee = "";
    private String status = "";
    private String transUrl = "";
    /**
     * Null until setTransDateTime parses a value; getTransDate and getTransTime return empty text
     * while it is null.
     */
    private Date transactionDateTime = null;
    private String createdAt = "";
    private String updatedAt = "";

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }

    public void setTransId(String transId){
        this.transId = transId;
    }

    public String getTransId(){
        return transId;
    }

    public void setReferenceId(String referenceId){
        this.referenceId = referenceId;
    }

    public void setBusinessId(String businessId){
        this.businessId = businessId;
    }

    public void setWalletType(String walletType){
        this.walletType = walletType;
    }

    public String getWalletType(){
        return walletType;
    }

    public void setAmount(String amount){
        this.amount = amount;
    }

    public String getAmount(){
        return amount;
    }

    public void setAmountReceived(String amountReceived){
        this.amountReceived = amountReceived;
    }

    public void setTransFee(String transFee){
        this.transFee = transFee;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    public void setTransUrl(String transUrl){
        this.transUrl = transUrl;
    }

    public void setCreatedAt(String createdAt){
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt){
        this.updatedAt = updatedAt;
    }

    /**
     * Takes the server's transaction_date (ISO-8601 in UTC). A value that does not parse leaves
     * the transaction time null.
     */
    public void setTransDateTime(String transDateTime){
        // A new formatter on each call, so no SimpleDateFormat instance is shared between threads.
        // The pattern wants exactly seconds followed by Z, so a value ending ":00.123Z" fails at
        // the dot and leaves the time null.
        SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Without this, the formatter uses the device zone and the quoted Z is just a literal. A
        // value ending T14:05:00Z would then be read as 14:05 local time; with UTC it becomes
        // 22:05 on a UTC+8 device.
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.transactionDateTime = utcFormatter.parse(transDateTime);
        } catch (ParseException e) {
            Log.d(tag, "setTransDateTime: e->" + e.getMessage());
            // Clears the field explicitly, so a failed parse also drops any time set by an earlier
            // call.
            this.transactionDateTime = null;
        }
    }

    public Date getTransactionDateTime(){
        return transactionDateTime;
    }

    // Day heading of the transaction in the device's zone, e.g. "05 March 2020".
    public String getTransDate(){
        if (transactionDateTime == null) {
            return "";
        }
        return DateTimeFormatting.getDateTime("dd MMMM yyyy", transactionDateTime.getTime());
    }

    // Clock time in the device's zone, e.g. "2:05 PM".
    public String getTransTime(){
        if (transactionDateTime == null) {
            return "";
        }
        return DateTimeFormatting.getTime(transactionDateTime.getTime());
    }

    // The stored status ("success", "pending", ...) with a capital first letter.
    public String getStatusDisplay(){
        // Guards substring, which would throw StringIndexOutOfBoundsException on empty text.
        if (status.isEmpty()) {
            return status;
        }
        // Upper-cases only the first character: "pending" gives "Pending", while "PENDING" stays
        // as it is.
        return status.substring(0, 1).toUpperCase() + status.substring(1);
    }
}
