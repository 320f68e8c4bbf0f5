/*
 * Holds one wallet's account data, mostly as strings, with setters that store values as given. The
 * balance is kept twice, as the string cryptoBalance and as the BigDecimal cryptoBalanceInBigD,
 * and the two are set separately with no syncing between them. Live price data can arrive as one
 * JSON string through setLivePriceValueAndUnit, which parses it into livePrice, livePriceUnit and
 * livePricePercent. Those three can also be set directly. The isShow int is exposed both raw and
 * as a boolean.
 */
package net.meltetro.model;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Wallet {

    private String id = "";
    private String accountID = "";
    private String name = "";
    private String type = "";
    private String shortName = "";
    private String feeType = "";
    /**
     * Starts as the text "0" while cryptoBalanceInBigD starts as BigDecimal.ZERO. Setting one
     * never updates the other, so callers must set both to keep them equal.
     */
    private String cryptoBalance = "0";
    private double physicalValue = 0;
    private String physicalValueCurrency = "";
    private long createdTimestamp = 0;
    private long updatedTimestamp = 0;
    private BigDecimal cryptoBalanceInBigD = BigDecimal.ZERO;
    private String nameInCap = "";
    private int sequence = 0;
    private String externalAddress = "";

    private String subject = "";
    private String description = "";
    /**
     * A free-form date string set and read through setCreatedDate and getCreatedDate, separate
     * from the numeric createdTimestamp.
     */
    private String created_date = "";
    private String amount = "";

    private String currencyDisplay ="";

    private String minerFee = "0";
    /**
     * Kept as raw JSON text with rate and unit keys. Nothing here parses it, so
     * setConfirmationTarget stores whatever string it is given.
     */
    private String confirmationTarget = "{\"rate\": \"0\", \"unit\": \"satoshi/kb\"}";

    private String unitChange = "0";

    /**
     * Raw JSON text kept alongside the three fields parsed from it; setting those fields directly
     * does not change this string.
     */
    private String livePriceValueAndUnit ="";
    private String livePrice ="";
    private String livePriceUnit ="";

    private String livePricePercent ="";

    private int isShow = 0; //0:不顯示 1顯示

    /**
     * The only string field with no initial value, so getImageMd5 returns null until set, while
     * the other strings start empty.
     */
    private String imageMd5;

    public String getUnitChange() {
        return unitChange;
    }
    public void setUnitChange(String unitChange) {
        this.unitChange = unitChange;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getAccountID() {
        return accountID;
    }
    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getShortName() {
        return shortName;
    }
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getFeeType() {
        return feeType;
    }
    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getCryptoBalance() {
        return cryptoBalance;
    }
    public void setCryptoBalance(String cryptoBalance) {
        this.cryptoBalance = cryptoBalance;
    }

    public String getPhysicalValueCurrency() {
        return physicalValueCurrency;
    }
    public void setPhysicalValueCurrency(String physicalValueCurrency) {
        this.physicalValueCurrency = physicalValueCurrency;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }
    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }
    public void setUpdatedTimestamp(long updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public BigDecimal getCryptoBalanceInBigD() {
        return cryptoBalanceInBigD;
    }
    public void setCryptoBalanceInBigD(BigDecimal crpytoBalanceInBigD) {
        this.cryptoBalanceInBigD = crpytoBalanceInBigD;
    }

    public String getNameInCap() {
        return nameInCap;
    }
    public void setNameInCap(String nameInCap) {
        this.nameInCap = nameInCap;
    }

    public int getSequence() {
        return sequence;
    }
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getMinerFee() {
        return minerFee;
    }
    public void setMinerFee(String minerFee) {
        this.minerFee = minerFee;
    }

    public String getConfirmationTarget() {
        return confirmationTarget;
    }
    public void setConfirmationTarget(String confirmationTarget) {
        this.confirmationTarget = confirmationTarget;
    }

    public String getExternalAddress() {
        return externalAddress;
    }
    public void setExternalAddress(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    public int getIntIsShow() {
        return isShow;
    }
    /**
     * Stores any int without a range check; getBoolIsShow decides how it is read.
     */
    public void setIntIsShow(int isShow) {
        this.isShow = isShow;
    }

    /**
     * Only an exact 1 counts as shown; 0, 2 or -1 all return false.
     */
    public boolean getBoolIsShow() {
        return isShow == 1;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
    public String getAmount() {
        return amount;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
    public String getSubject() {
        return subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }

    public void setCreatedDate(String created_date) {
        this.created_date = created_date;
    }
    public String getCreatedDate() {
        return created_date;
    }

    public void setCurrencyDisplay(String currencyDisplay) {
        this.currencyDisplay = currencyDisplay;
    }
    public String getCurrencyDisplay() {
        return currencyDisplay;
    }

    public void setLivePriceValueAndUnit(String livePriceValueAndUnit){

        // The raw text is stored first, so it is kept even if the parsing below fails.
        this.livePriceValueAndUnit = livePriceValueAndUnit;
        // A null input is stored as null and skips parsing, leaving the three parsed fields
        // untouched.
        if(livePriceValueAndUnit != null){
            try {
                // Example: {"value":"1.5","unit":"USD","price_change_percentage":"-0.3"} sets
                // livePrice to 1.5, livePriceUnit to USD and livePricePercent to -0.3. A missing
                // key leaves that field at its previous value rather than clearing it.
                JSONObject jsonObject = new JSONObject(livePriceValueAndUnit);
                if(jsonObject.has("value")){
                    livePrice = jsonObject.getString("value");
                }
                if(jsonObject.has("unit")){
                    livePriceUnit = jsonObject.getString("unit");
                }
                if(jsonObject.has("price_change_percentage")){
                    livePricePercent = jsonObject.getString("price_change_percentage");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * These setters overwrite the parsed values directly and leave livePriceValueAndUnit
     * unchanged, so the two can disagree.
     */
    public void setLivePrice(String livePrice){ this.livePrice = livePrice;}
    public String getLivePrice(){return livePrice;}

    public void setLivePriceUnit(String livePriceUnit){ this.livePriceUnit = livePriceUnit;}
    public String getLivePriceUnit(){return livePriceUnit;}

    public void setLivePricePercent(String livePricePercent){ this.livePricePercent = livePricePercent;}

    public String getImageMd5() {
        return imageMd5;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public String getLivePricePercent(){return livePricePercent;}
}
