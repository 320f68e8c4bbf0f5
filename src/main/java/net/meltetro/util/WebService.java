/*
 * Sends one backend request through Retrofit and turns the JSON reply into a CurlResponse. Callers
 * configure an instance with setters before calling callAPI. setRequestMethod builds the API
 * client and must come first, followed by the URL, JSON body and callback listener. callAPI checks
 * connectivity, maps the URL to an APIService call, sends it asynchronously and reports to the
 * IHandleAPICallBack listener. parseJSONResponse flattens the reply into a code, a status, a
 * message and a data map.
 */
package net.meltetro.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebService {
    public enum RequestMethod {
        GET,
        POST
    }

    private TaskCompletedListener taskCompletedListener;
    private TaskErrorListener taskErrorListener;
    private ConnectionErrorListener connectionErrorListener;
    private IHandleAPICallBack handleCallBackListener;
    private RequestMethod requestMethod;
    APIService mAPI;
    private Context context;
    private String callurl;
    private static int READ_TIMEOUT = 10000;
    private static int CONNECT_TIMEOUT = 10000;
    private String tag = this.getClass().getSimpleName();
    private boolean hasConnection = false;
    private String response = "";
    private  XunApplication application;
    private JsonObject jsonInput;
    NetworkConnection networkConnection = NetworkConnection.getInstance();

    /**
     * The context is cast to the app's Application subclass, so passing an Activity or another
     * context throws ClassCastException.
     */
    public WebService(Context context) {
        this.application = ((XunApplication) context);
        this.context = context;
    }

    /**
     * Asks RetrofitClient for a client for the current request method and creates the APIService
     * from it. The method is therefore fixed into mAPI when this runs.
     */
    public void setRetroClient() {
        mAPI = RetrofitClient.getClient(application, requestMethod).create(APIService.class);
    }

    /**
     * callurl, mAPI and handleCallBackListener must be set first: a null URL or a null listener
     * throws, and mAPI is needed for either supported path.
     */
    public void callAPI() {
        // Connectivity is checked again on every call. When offline, onConnectionError is sent for
        // any URL, supported or not.
        hasConnection = networkConnection.checkConnection();
        Call<JsonObject> call = null;
        // Only these two paths, matched ignoring case, produce a request. Any other URL leaves
        // call null, and while online it is reported as an unsupported-URL failure.
        if (callurl.equalsIgnoreCase("/xun/business/follow")) {
            call = mAPI.followBusiness(jsonInput);
        }else if (callurl.equalsIgnoreCase("/xun/user/setting/notification/chatroom/message/mute/update")) {
            call = mAPI.muteUpdate(jsonInput);
        }
        if (hasConnection && call == null) {
            handleCallBackListener.handleWebserviceCallBackFailure(callurl, "Unsupported URL: " + callurl);
        } else if (hasConnection) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Retrofit gives a null body for non-2xx responses, and then the failure
                    // callback gets the HTTP status message.
                    CurlResponse curlResponse=null;
                    if(response.body()!=null) {
                         curlResponse = parseJSONResponse(response.body().toString());
                    }
                        Log.i(tag, "curl=>" + response);
                        if (curlResponse != null) {
                            // Only the status "SUCCESS" counts as success. "FAILED" and any other
                            // status both go to the failure callback with the parsed response.
                            if (curlResponse.getStatus().equals("SUCCESS")) {
                                handleCallBackListener.handleWebserviceCallBackSuccess(callurl, curlResponse);
                            } else if(curlResponse.getStatus().equals("FAILED")){
                                handleCallBackListener.handleWebserviceCallBackFailure(callurl, curlResponse);
                            }else{
                                handleCallBackListener.handleWebserviceCallBackFailure(callurl, curlResponse);
                            }
                        } else {
                            handleCallBackListener.handleWebserviceCallBackFailure(callurl, response.message());
                        }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called for network errors and for replies that cannot be converted.
                // t.getMessage() may be null.
                handleCallBackListener.handleWebserviceCallBackFailure(callurl, t.getMessage());

            }
        });}else{
            handleCallBackListener.onConnectionError();
        }
    }

    /**
     * Maps "code" to the code, "message" to the status and "message_d" to the message; every other
     * key goes into the map returned by getData(). Plain values are stored as strings. A nested
     * object is flattened one level: its arrays become Gson lists and its other values become
     * strings. Top-level arrays become an empty list, a list of JSONObject when the first item is
     * an object, or otherwise a Gson list. For example,
     * {"code":1,"message":"SUCCESS","data":{"ids":[1,2]}} gives code "1", status "SUCCESS" and
     * data {data:{ids:[1.0,2.0]}}, because Gson reads untyped numbers as Double.
     */
    private CurlResponse parseJSONResponse(String response) {
        CurlResponse curlResponse = new CurlResponse();
        try {
            JSONObject json = new JSONObject(response);
            Gson gson = new Gson();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("code")) {
                    String code = json.getString(key);
                    curlResponse.setCode(code);
                } else if (key.equals("message")) {
                    String status = json.getString(key);
                    curlResponse.setStatus(status);
                } else if (key.equals("message_d")) {
                    String message = json.getString(key);
                    curlResponse.setMessage(message);
                } else {
                    Map<String, Object> data = curlResponse.getData();
                    if (json.get(key) instanceof JSONObject) {
                        JSONObject jsonNested = (JSONObject) json.get(key);
                        Map<String, Object> dataNested = new HashMap<String, Object>();
                        Iterator<String> nestedKey2 = jsonNested.keys();
                        while (nestedKey2.hasNext()) {
                            String nestedElementKey = nestedKey2.next();
                            if (jsonNested.get(nestedElementKey) instanceof JSONArray) {
                                JSONArray nestedArray = (JSONArray) jsonNested.get(nestedElementKey);

                                ArrayList<?> list = gson.fromJson(nestedArray.toString(), ArrayList.class);
                                dataNested.put(nestedElementKey, list);
                            } else {
                                dataNested.put(nestedElementKey, jsonNested.getString(nestedElementKey));
                            }
                        }
                        data.put(key, dataNested);

                    } else if (json.get(key) instanceof JSONArray) {
                        JSONArray jsonNested = (JSONArray) json.get(key);
                        if (jsonNested.length() == 0) {
                            data.put(key, new ArrayList<>());
                        } else if (jsonNested.get(0) instanceof JSONObject) {
                            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                            for (int i = 0; i < jsonNested.length(); i++) {
                                JSONObject jsonOBJ = jsonNested.getJSONObject(i);
                                list.add(jsonOBJ);
                            }
                            data.put(key, list);

                        } else if (!(jsonNested.get(0) instanceof JSONObject)) {
                            ArrayList<?> list = gson.fromJson(jsonNested.toString(), ArrayList.class);
                            data.put(key, list);
                        }
                    }else {
                        data.put(key, json.getString(key));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return curlResponse;
    }

    public void setTaskCompletedListener(TaskCompletedListener listener) {
        this.taskCompletedListener = listener;
    }

    public void setHandleCallBackListener(IHandleAPICallBack listener) {
        this.handleCallBackListener = listener;
    }

    public void setTaskErrorListener(TaskErrorListener listener) {
        this.taskErrorListener = listener;
    }

    public void setConnectionErrorListener(ConnectionErrorListener listener) {
        this.connectionErrorListener = listener;
    }

    /**
     * The path must equal one of the two paths tested in callAPI to be sent.
     */
    public void setUrl(String url) {
        url.equalsIgnoreCase("/xun/business/follow");
        callurl = url;
    }

    /**
     * Rebuilds mAPI at once, so calling it again switches the client used by the next callAPI.
     */
    public void setRequestMethod(RequestMethod reqMethod) {
        this.requestMethod = reqMethod;
        setRetroClient();
    }

    public void setJSONInput(JsonObject jsonInput) {
        this.jsonInput = jsonInput;

    }

    public interface TaskCompletedListener {
        void onTaskCompleted(CurlResponse response);
    }

    public interface TaskErrorListener {
        void onTaskError(CurlResponse response);
    }

    public interface ConnectionErrorListener {
        void onConnectionError(CurlResponse response);
    }

}
