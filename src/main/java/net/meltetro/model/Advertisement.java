/*
 * Carries one trade advertisement as a flat bean: every price, amount, limit and date is kept as a
 * string exactly as the caller supplies it, and nothing is parsed, checked or derived inside the
 * class. The only non-string field is the unread counter, which starts at 0. Being Serializable,
 * an instance can be passed or stored whole.
 */
package net.meltetro.model;

import java.io.Serializable;

public class Advertisement implements Serializable {
    private String id = "";
    /**
     * type and typeReversed are stored separately; setting one never updates the other, so callers
     * must keep the pair consistent.
     */
    private String type = "";
    private String typeReversed = "";
    private String status = "";
    private String currency = "";
    private String cryptoCurrShortName = "";
    /**
     * Amounts stay as text, so any arithmetic or comparison must parse them first; an unset amount
     * is the empty string.
     */
    private String price = "";
    private String quantity = "";
    /**
     * qtyLeft is not computed from quantity and the traded totals; it only changes through
     * setQtyLeft.
     */
    private String qtyLeft = "";
    /**
     * min/max and minCryptoCurr/maxCryptoCurr are independent pairs set separately; nothing here
     * keeps min at or below max or ties one pair to the other.
     */
    private String min = "";
    private String max = "";
    private String minCryptoCurr = "";
    private String maxCryptoCurr = "";
    private String qtyTradedCurrency = "";
    private String qtyTradedCryptoCurrency = "";
    private String totalOrder = "";
    private String tradingFee = "";
    private String paymentMethod = "";
    /**
     * orderList and paymentMethod are single strings; any list inside them keeps whatever encoding
     * the caller used and is not split here.
     */
    private String orderList = "";
    private String info = "";
    private String remark = "";
    /**
     * Unlike APIKey and Address, the dates here come back raw from getCreatedAt and getExpiredAt
     * with no display formatting.
     */
    private String createdAt = "";
    private String expiredAt = "";
    /**
     * Primitive int, so a new instance reports 0 unread until setUnreadCount is called.
     */
    private int unreadCount;

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return id;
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

    public void setCurrency(String currency){
        this.currency = currency;
    }

    public String getCurrency(){
        return currency;
    }

    public String getCryptoCurrShortName(){
        return cryptoCurrShortName;
    }

    public String getPrice(){
        return price;
    }

    public String getQuantity(){
        return quantity;
    }

    public String getQtyLeft(){
        return qtyLeft;
    }

    public String getMin(){
        return min;
    }

    public String getMax(){
        return max;
    }

    public String getMinCryptoCurr(){
        return minCryptoCurr;
    }

    public String getMaxCryptoCurr(){
        return maxCryptoCurr;
    }

    public String getQtyTradedCurrency(){
        return qtyTradedCurrency;
    }

    public String getQtyTradedCryptoCurrency(){
        return qtyTradedCryptoCurrency;
    }

    public String getTotalOrder(){
        return totalOrder;
    }

    public String getTradingFee(){
        return tradingFee;
    }

    public String getPaymentMethod(){
        return paymentMethod;
    }

    public String getOrderList(){
        return orderList;
    }

    public String getInfo(){
        return info;
    }

    public String getRemark(){
        return remark;
    }

    public String getCreatedAt(){
        return createdAt;
    }

    public String getExpiredAt(){
        return expiredAt;
    }

    /**
     * Accepts any int, including negative values; there is no clamping.
     */
    public void setUnreadCount(int unreadCount){
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount(){
        return unreadCount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCryptoCurrShortName(String cryptoCurrShortName) {
        this.cryptoCurrShortName = cryptoCurrShortName;
    }

    public void setExpiredAt(String expiredAt) {
        this.expiredAt = expiredAt;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setMaxCryptoCurr(String maxCryptoCurr) {
        this.maxCryptoCurr = maxCryptoCurr;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setMinCryptoCurr(String minCryptoCurr) {
        this.minCryptoCurr = minCryptoCurr;
    }

    public void setOrderList(String orderList) {
        this.orderList = orderList;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setQtyLeft(String qtyLeft) {
        this.qtyLeft = qtyLeft;
    }

    public void setQtyTradedCryptoCurrency(String qtyTradedCryptoCurrency) {
        this.qtyTradedCryptoCurrency = qtyTradedCryptoCurrency;
    }

    public void setQtyTradedCurrency(String qtyTradedCurrency) {
        this.qtyTradedCurrency = qtyTradedCurrency;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalOrder(String totalOrder) {
        this.totalOrder = totalOrder;
    }

    public void setTradingFee(String tradingFee) {
        this.tradingFee = tradingFee;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeReversed(String typeReversed) {
        this.typeReversed = typeReversed;
    }
}
