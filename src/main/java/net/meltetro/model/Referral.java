/*
 * Holds one referral entry as four strings and two doubles, exposed through getters and setters
 * and joined into one line by toString.
 */
package net.meltetro.model;

public class Referral {
    private String type = "";
    private String username = "";
    private String treeType = "";
    private String phonenumber = "";
    /**
     * The float literal 0.0f widens to exactly 0.0 as a double, so both amounts start at zero.
     */
    private double usdValue = 0.0f;
    private double tncValue = 0.0f;

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public void setTreeType(String treeType){
        this.treeType = treeType;
    }

    public String getTreeType(){
        return treeType;
    }

    public void setPhonenumber(String phonenumber){
        this.phonenumber = phonenumber;
    }

    public String getPhonenumber(){
        return phonenumber;
    }

    public void setUsdValue(double usdValue){
        this.usdValue = usdValue;
    }

    public double getUsdValue(){
        return usdValue;
    }

    public void setTncValue(double tncValue){
        this.tncValue = tncValue;
    }

    public double getTncValue(){
        return tncValue;
    }

    @Override
    public String toString(){
        // Fields print in the order type, treeType, username, phonenumber, then the amounts, which
        // is not declaration order. Doubles use Double.toString, so 10000000.0 prints as "1.0E7"
        // and a fresh object ends in "0.0 | 0.0".
        return this.type + " | " + this.treeType + " | " + this.username + " | " + this.phonenumber + " | " + this.usdValue + " | " + this.tncValue;
    }
}
