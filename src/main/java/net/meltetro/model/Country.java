/*
 * Carries one country's ID, name, image reference, phone code and code. Each setter turns null
 * into an empty string, but the fields have no initializers, so on a new Country each getter
 * returns null until its setter has run.
 */
package net.meltetro.model;

public class Country {
    String id;
    String countryName;
    String countryImage;
    String countryPhoneCode;
    String countryCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Example: setId(null) stores "", so getId then returns "" instead of null; any non-null
        // value, even an empty one, is kept exactly as given.
        if(id == null){
            this.id = "";
        }else{
            this.id = id;
        }
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        if(countryName == null){
            this.countryName = "";
        }else{
            this.countryName = countryName;
        }
    }

    public String getCountryImage() {
        return countryImage;
    }

    public void setCountryImage(String countryImage) {
        if(countryImage == null){
            this.countryImage = "";
        }else{
            this.countryImage = countryImage;
        }
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        if(countryPhoneCode == null){
            this.countryPhoneCode = "";
        }else{
            this.countryPhoneCode = countryPhoneCode;
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        if(countryCode == null){
            this.countryCode = "";
        }else{
            this.countryCode = countryCode;
        }
    }
}
