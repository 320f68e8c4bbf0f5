package net.meltetro.model;

/**
 * Filled by SecondCurlWebService from the server's JSON reply; data holds the "data" object as
 * JSON text.
 */
public class SecondCurlResponse {
    private String code;
    private String status;
    private String message;
    private String data;

    public void setCode(String code){
        this.code = code;
    }

    public String getCode(){
        return code;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public String getMessage(){
        return message;
    }

    public void setData(String data){
        this.data = data;
    }

    public String getData(){
        return data;
    }
}
