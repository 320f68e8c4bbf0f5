/*
 * Carries one marketplace listing as string fields with plain getters and setters. Four more
 * getters turn the stored min and max amounts into normalized decimal text. These getBigDec
 * methods parse the text with BigDecimal, cut it to at most eight decimal places toward zero, drop
 * trailing zeros and print it without an exponent. The two crypto variants first rewrite an empty
 * stored value to "0", so calling them changes what the plain crypto getters return afterwards.
 */
package net.meltetro.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MarketplaceListing {

    /**
     * Defaults to 0, and no constructor other than the implicit no-argument one exists, so it
     * stays 0 until setID runs.
     */
    int id = 0;
    String username = "";
    String min = "";
    String max = "";
    String min_cryptocurrency = "";
    String max_cryptocurrency = "";
    String quantity = "";
    String status = "";
    String created_at = "";
    String updated_at = "";
    String currency = "";
    String crypto_currency = "";
    String price = "";
    String payment_method = "";
    String user_rating = "";
    String max_rating = "";
    String total_trade = "";
    String nickname = "";

    public void setID(int id){
        this.id = id;
    }

    public int getID(){
        return id;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public void setMin(String min){
        this.min = min;
    }

    public String getMin(){
        return min;
    }

    public void setMax(String max){
        this.max = max;
    }

    public String getMax(){
        return max;
    }

    public void setMinCryptoCurrency(String min_cryptocurrency){
        this.min_cryptocurrency = min_cryptocurrency;
    }

    public String getMinCryptoCurrency(){
        return min_cryptocurrency;
    }

    public void setMaxCryptoCurrency(String max_cryptocurrency){
        this.max_cryptocurrency = max_cryptocurrency;
    }

    /**
     * Note the lowercase "c" in this name, while its setter is spelled setMaxCryptoCurrency;
     * callers must use each spelling exactly.
     */
    public String getMaxCryptocurrency(){
        return max_cryptocurrency;
    }

    /**
     * For example, "12.3456789999" becomes 12.34567899 after setScale(8, DOWN), and "5.50000000"
     * becomes "5.5". This getter has no empty check, so min must already hold a decimal string; a
     * non-numeric value makes the BigDecimal constructor throw NumberFormatException.
     */
    public String getBigDecMin(){
        // toPlainString is needed because stripTrailingZeros turns 100.00000000 into 1E+2, which
        // toString would print as "1E+2"; toPlainString gives "100".
        return new BigDecimal(min).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    public String getBigDecMax(){
        return new BigDecimal(max).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    public String getBigDecMinCryptoCurrency(){
        // An empty value is replaced by "0" in the field itself, not in a local copy, so it parses
        // as zero and getMinCryptoCurrency also returns "0" from then on. A null field throws
        // NullPointerException at length().
        if( min_cryptocurrency.length() == 0 ){
            min_cryptocurrency = "0";
        }
        return new BigDecimal(min_cryptocurrency).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    public String getBigDecMaxCryptoCurrency(){
        // Same rewrite for max_cryptocurrency. Truncation is toward zero for negatives too, so
        // "-1.999999999" yields "-1.99999999".
        if( max_cryptocurrency.length() == 0 ){
            max_cryptocurrency = "0";
        }
        return new BigDecimal(max_cryptocurrency).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    public void setQuantity(String quantity){
        this.quantity = quantity;
    }

    public String getQuantity(){
        return quantity;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    public void setCreatedAt(String created_at){
        this.created_at = created_at;
    }

    public String getCreatedAt(){
        return created_at;
    }

    public void setUpdatedAt(String updated_at){
        this.updated_at = updated_at;
    }

    public String getUpdatedAt(){
        return updated_at;
    }

    public void setCurrency(String currency){
        this.currency = currency;
    }

    public String getCurrency(){
        return currency;
    }

    public void setCryptoCurrency(String crypto_currency){
        this.crypto_currency = crypto_currency;
    }

    public String getCryptoCurrency(){
        return crypto_currency;
    }

    public void setPrice(String price){
        this.price = price;
    }

    public String getPrice(){
        return price;
    }

    public void setUserRating(String user_rating){
        this.user_rating = user_rating;
    }

    public String getUserRating(){
        return user_rating;
    }

    public void setMaxRating(String max_rating){
        this.max_rating = max_rating;
    }

    public String getMaxRating(){
        return max_rating;
    }

    public void setTotalTrade(String total_trade){
        this.total_trade = total_trade;
    }

    public String getTotalTrade(){
        return total_trade;
    }

    public void setNickname(String nickname){
        this.nickname = nickname;
    }

    public String getNickname(){
        return nickname;
    }

    public void setPaymentMethod(String payment_method){
        this.payment_method = payment_method;
    }

    public String getPaymentMethod(){
        return payment_method;
    }
}
