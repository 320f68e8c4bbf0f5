package net.meltetro.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Filled by CurlWebService and CryptoCurlWebService from the server's JSON reply: the known keys
 * go into the fields and every other top-level key into data. status and errorCode stay null
 * when the reply lacks them.
 */
public class CurlResponse {
    private String code;
    private String status;
    private String message;
    private String statusMsg;
    private String errorCode;
    private int responseCode;
    private Map<String, Object> data = new HashMap<>();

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

    public void setStatusMsg(String statusMsg){
        this.statusMsg = statusMsg;
    }

    public String getStatusMsg(){
        return statusMsg;
    }

    public void setErrorCode(String errorCode){
        this.errorCode = errorCode;
    }

    public String getErrorCode(){
        return errorCode;
    }

    public void setResponseCode(int responseCode){
        this.responseCode = responseCode;
    }

    public Map<String, Object> getData(){
        return data;
    }
}
