/*
 * Holds the data of one wallet transaction as a plain mutable bean. Each private field has a
 * setter that stores its argument as given and a getter (an is-method for the boolean) that
 * returns it. No field is derived from, checked against or synchronized with another, so setting
 * one never changes any other. Instances are not synchronized either: one filled on one thread and
 * read on another needs coordination from outside.
 */
package net.meltetro.model;

import java.math.BigDecimal;

public class WalletTransaction {
    /**
     * Every String field starts as "" rather than null, so a getter on a fresh instance returns ""
     * until its setter is called. Passing null to a setter stores null, and the getter then
     * returns null.
     */
    private String id = "";
    private String recordId = "";
    private String walletId = "";
    private String accountID = "";
    private String exId = "";
    private String tbl = "";
    private String type = "";
    private String status = "";
    /**
     * amount and amountInBigD are separate fields. setAmount does not parse into amountInBigD, and
     * setAmountInBigD does not update amount, so a caller that reads both has to set both itself.
     */
    private String amount = "";
    /**
     * Unlike the String fields this one starts as null, so getAmountInBigD on a fresh instance
     * returns null, and any BigDecimal arithmetic on that result throws NullPointerException.
     */
    private BigDecimal amountInBigD = null;
    private String amountCurrency = "";
    private String convertedAmount = "";
    /**
     * fee is a double while the other money values are Strings or a BigDecimal. A value such as
     * 0.1 is therefore held as the nearest binary double, not exactly.
     */
    private double fee;
    private String feeCurrency = "";
    private String feeValueCurrency = "";
    private String feeExchangeRate = "";
    private String tokenName = "";
    private String fromAddress = "";
    private String toAddress = "";
    private String nickname = "";
    private String remark = "";
    /**
     * external starts as false, and the numeric fields start at 0 by Java defaults, except
     * transactionIndex.
     */
    private boolean external;
    private String confirmationNumber = "";
    /**
     * blockNumber is a double, so integral values up to 2^53 are held exactly and larger ones are
     * rounded.
     */
    private double blockNumber;
    /**
     * transactionIndex starts at -1 instead of 0, so a fresh instance can be told apart from one
     * whose index was set to 0.
     */
    private double transactionIndex = -1;
    /**
     * The timestamps are plain longs starting at 0. Nothing here converts them, so their unit is
     * whatever the caller stores.
     */
    private long createdTimestamp;
    private long successTimestamp;
    private String date = "";
    private String dateDisplay = "";
    /**
     * dividerVisibility and isMainSelected are ints stored without checks. Any int value is
     * accepted, and nothing limits isMainSelected to 0 and 1.
     */
    private int dividerVisibility;
    private int isMainSelected;
    private String toFromMessage = "";
    private String transactionCryptoValue = "";
    private String transactionDescription = "";
    private String transactionRef = "";
    private String transactionSubject = "";

    /**
     * Setters store the reference exactly as passed, with no trimming, null check or copy.
     */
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

    public void setWalletId(String walletId){
        this.walletId = walletId;
    }

    public String getWalletId(){
        return walletId;
    }

    public void setAccountID(String accountID){
        this.accountID = accountID;
    }

    public String getAccountID(){
        return accountID;
    }

    public void setExId(String exId){
        this.exId = exId;
    }

    public String getExId(){
        return exId;
    }

    public void setTbl(String tbl){
        this.tbl = tbl;
    }

    public String getTbl(){
        return tbl;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    public void setAmount(String amount){
        this.amount = amount;
    }

    public String getAmount(){
        return amount;
    }

    public void setAmountInBigD(BigDecimal amountInBigD){
        this.amountInBigD = amountInBigD;
    }

    /**
     * Returns the stored reference itself. BigDecimal is immutable, so a caller cannot change this
     * object's amount through it.
     */
    public BigDecimal getAmountInBigD(){
        return amountInBigD;
    }

    public void setAmountCurrency(String amountCurrency){
        this.amountCurrency = amountCurrency;
    }

    public String getAmountCurrency(){
        return amountCurrency;
    }

    public void setConvertedAmount(String convertedAmount){
        this.convertedAmount = convertedAmount;
    }

    public String getConvertedAmount(){
        return convertedAmount;
    }

    public void setFee(double fee){
        this.fee = fee;
    }

    public double getFee(){
        return fee;
    }

    public void setFeeCurrency(String feeCurrency){
        this.feeCurrency = feeCurrency;
    }

    public String getFeeCurrency(){
        return feeCurrency;
    }

    public void setFeeValueCurrency(String feeValueCurrency){
        this.feeValueCurrency = feeValueCurrency;
    }

    public String getFeeValueCurrency(){
        return feeValueCurrency;
    }

    public void setFeeExchangeRate(String feeExchangeRate){
        this.feeExchangeRate = feeExchangeRate;
    }

    public String getFeeExchangeRate(){
        return feeExchangeRate;
    }

    public void setTokenName(String tokenName){
        this.tokenName = tokenName;
    }

    public String getTokenName(){
        return tokenName;
    }

    public void setFromAddress(String fromAddress){
        this.fromAddress = fromAddress;
    }

    public String getFromAddress(){
        return fromAddress;
    }

    public void setToAddress(String toAddress){
        this.toAddress = toAddress;
    }

    public String getToAddress(){
        return toAddress;
    }

    public void setNickname(String nickname){
        this.nickname = nickname;
    }

    public String getNickname(){
        return nickname;
    }

    public void setRemark(String remark){
        this.remark = remark;
    }

    public String getRemark(){
        return remark;
    }

    public void setExternal(boolean external){
        this.external = external;
    }

    /**
     * The boolean is read through isExternal rather than a get-prefixed name, following the
     * JavaBeans convention for boolean properties.
     */
    public boolean isExternal(){
        return external;
    }

    public void setConfirmationNumber(String confirmationNumber){
        this.confirmationNumber = confirmationNumber;
    }

    public String getConfirmationNumber(){
        return confirmationNumber;
    }

    public void setBlockNumber(double blockNumber){
        this.blockNumber = blockNumber;
    }

    public double getBlockNumber(){
        return blockNumber;
    }

    /**
     * The index is taken as a double, so a fractional value is stored unchanged.
     */
    public void setTransactionIndex(double transactionIndex){
        this.transactionIndex = transactionIndex;
    }

    public double getTransactionIndex(){
        return transactionIndex;
    }

    public void setCreatedTimestamp(long createdTimestamp){
        this.createdTimestamp = createdTimestamp;
    }

    public long getCreatedTimestamp(){
        return createdTimestamp;
    }

    public void setSuccessTimestamp(long successTimestamp){
        this.successTimestamp = successTimestamp;
    }

    public long getSuccessTimestamp(){
        return successTimestamp;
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

    public void setDividerVisibility(int dividerVisibility){
        this.dividerVisibility = dividerVisibility;
    }

    public int getDividerVisibility(){
        return dividerVisibility;
    }

    public void setIsMainSelected(int isMainSelected){
        this.isMainSelected = isMainSelected;
    }

    public int getIsMainSelected(){
        return isMainSelected;
    }

    public void setToFromMessage(String toFromMessage){
        this.toFromMessage = toFromMessage;
    }

    public String getToFromMessage(){
        return toFromMessage;
    }

    public void setTransactionCryptoValue(String transactionCryptoValue){
        this.transactionCryptoValue = transactionCryptoValue;
    }

    public String getTransactionCryptoValue(){
        return transactionCryptoValue;
    }

    public void setTransactionDescription(String transactionDescription){
        this.transactionDescription = transactionDescription;
    }

    public String getTransactionDescription(){
        return transactionDescription;
    }

    public void setTransactionRef(String transactionRef){
        this.transactionRef = transactionRef;
    }

    public String getTransactionRef(){
        return transactionRef;
    }

    public void setTransactionSubject(String transactionSubject){
        this.transactionSubject = transactionSubject;
    }

    public String getTransactionSubject(){
        return transactionSubject;
    }
}
