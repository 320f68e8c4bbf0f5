package net.meltetro.model;

import java.io.Serializable;

public class Advertisement implements Serializable {
    private String id = "";
    private String type = "";
    private String typeReversed = "";
    private String status = "";
    private String currency = "";
    private String cryptoCurrShortName = "";
    private String price = "";
    private String quantity = "";
    private String qtyLeft = "";
    private String min = "";
    private String max = "";
    private String minCryptoCurr = "";
    private String maxCryptoCurr = "";
    private String qtyTradedCurrency = "";
    private String qtyTradedCryptoCurrency = "";
    private String totalOrder = "";
    private String tradingFee = "";
    private String paymentMethod = "";
    private String orderList = "";
    private String info = "";
    private String remark = "";
    private String createdAt = "";
    private String expiredAt = "";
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

    public void setUnreadCount(int unreadCount){
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount(){
        return unreadCount;
    }
}
