/*
 * Holds one trade order as received: identifiers, the counterparty's username and nickname, type
 * and status strings with display variants, fiat and crypto currency names, and price, amount and
 * quantity as text. It also keeps dates as text, an unread counter and the detail fields below.
 * Every setter stores its argument as is, except setQuantity, which also parses the quantity into
 * a BigDecimal so numeric work needs no reparsing. Nothing links status to statusDisplay or type
 * to typeReversed; each pair is set separately.
 */
package net.meltetro.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable; every field, including the BigDecimal, is itself serializable, so an Order can be
 * passed whole.
 */
public class Order implements Serializable {
    private String id = "";
    private String orderNo = "";
    private String advertisementId = "";
    private String username = "";
    private String nickname = "";
    private String type = "";
    /**
     * Set on its own; nothing derives it from type, so the two can disagree if only one is
     * updated.
     */
    private String typeReversed = "";
    private String status = "";
    private String statusDisplay = "";
    private String currency = "";
    private String cryptoCurrency = "";
    private String cryptoCurrShortName = "";
    /**
     * Price, amount and quantity are text as received; only quantity also gets a numeric form.
     */
    private String price = "";
    private String amount = "";
    private String quantity = "";
    /**
     * Starts at ZERO and changes only through setQuantity, so it matches quantity only after that
     * setter has run; until then quantity is empty text while this reads 0.
     */
    private BigDecimal bigDecQty = BigDecimal.ZERO;
    private String hasRated = "";
    /**
     * Dates are kept as unparsed text.
     */
    private String createdAt = "";
    private String expiredAt = "";
    /**
     * Defaults to 0 and is set directly; nothing here increments it.
     */
    private int unreadCount;
    // The other party's trade count and rating, and the advertisement's payment methods (JSON
    // array), info and remarks, which the order's detail shows.
    private String totalTrade = "";
    private String userRating = "";
    private String maxRating = "";
    private String paymentMethod = "";
    private String info = "";
    private String remarks = "";

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }

    public String getOrderNo(){
        return orderNo;
    }

    public String getAdvertisementId(){
        return advertisementId;
    }

    public String getUsername(){
        return username;
    }

    public String getNickname(){
        return nickname;
    }

    public String getType(){
        return type;
    }

    public String getTypeReversed(){
        return typeReversed;
    }

    public String getStatus(){
        return status;
    }

    public String getStatusDisplay(){
        return statusDisplay;
    }

    public String getCurrency(){
        return currency;
    }

    public String getCryptoCurrency(){
        return cryptoCurrency;
    }

    public String getCryptoCurrShortName(){
        return cryptoCurrShortName;
    }

    public String getPrice(){
        return price;
    }

    public String getAmount(){
        return amount;
    }

    public String getQuantity(){
        return quantity;
    }

    public BigDecimal getBigDecQty(){
        return bigDecQty;
    }

    public String getHasRated(){
        return hasRated;
    }

    public String getCreatedAt(){
        return createdAt;
    }

    public String getExpiredAt(){
        return expiredAt;
    }

    public void setUnreadCount(int unreadCount){
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount(){
        return unreadCount;
    }

    public void setAdvertisementId(String advertisementId) {
        this.advertisementId = advertisementId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCryptoCurrShortName(String cryptoCurrShortName) {
        this.cryptoCurrShortName = cryptoCurrShortName;
    }

    public void setCryptoCurrency(String cryptoCurrency) {
        this.cryptoCurrency = cryptoCurrency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setExpiredAt(String expiredAt) {
        this.expiredAt = expiredAt;
    }

    public void setHasRated(String hasRated) {
        this.hasRated = hasRated;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
        // Parses the text exactly: "0.50" gives a BigDecimal of scale 2, which equals() treats as
        // different from 0.5 although compareTo returns 0, so compare with compareTo. Text that is
        // not a plain decimal, such as "" or "1,000", throws NumberFormatException. Because
        // quantity is assigned first, the string is then updated while bigDecQty keeps its old
        // value.
        this.bigDecQty = new BigDecimal(quantity);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDisplay(String statusDisplay) {
        this.statusDisplay = statusDisplay;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeReversed(String typeReversed) {
        this.typeReversed = typeReversed;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTotalTrade(){
        return totalTrade;
    }

    public void setTotalTrade(String totalTrade) {
        this.totalTrade = totalTrade;
    }

    public String getUserRating(){
        return userRating;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    public String getMaxRating(){
        return maxRating;
    }

    public void setMaxRating(String maxRating) {
        this.maxRating = maxRating;
    }

    public String getPaymentMethod(){
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getInfo(){
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getRemarks(){
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
