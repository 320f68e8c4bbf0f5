/*
 * Sends a business registration request as a JSON POST through a CurlWebService built from the
 * Application. createBusinessAccount sets the path, method, body and three listeners on one shared
 * instance, then starts it on the AsyncTask thread pool. Results arrive asynchronously and are
 * only logged. The Bundle argument is not read.
 */
package net.meltetro.Data.remote;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;

public class BusinessWebservice {
    private final static String TAG = "BusinessWebservice";

    /**
     * Relative path handed to setUrl on every registration call.
     */
    private volatile static String BUSINESS_REGISTER_URL = "/xun/business/register";

    /**
     * One CurlWebService per BusinessWebservice; each createBusinessAccount call reconfigures and
     * executes this same instance.
     */
    CurlWebService curlWebService;

    public BusinessWebservice(Application application){
        curlWebService = new CurlWebService(application);
    }

    public void createBusinessAccount( String json, Bundle bundle){
        String tag = TAG;
        // Final local copy of the tag, captured by the anonymous success listener below.
        final String urlTag = TAG;
        Log.d(tag, "createBusinessAccount: called");
        curlWebService.setUrl(BUSINESS_REGISTER_URL);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(json);
        // Success callback: logs status, code, message and the raw data map.
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(urlTag, " at (Status) => " + curlResponse.getStatus());
                Log.i(urlTag, " at (Code) => " + curlResponse.getCode());
                Log.i(urlTag, " at (Message) => " + curlResponse.getMessage());
                // print raw JSON data.
                Log.i(urlTag, " at (Data) => " + curlResponse.getData());
                curlResponse.getData();
            }
        });

       curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
           @Override
           public void onConnectionError(CurlResponse curlResponse) {

           }
       });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                // This is for error handling
                Log.i(TAG,"taskerrorlistener");
                // The response data map is logged first, then the status, code and message fields.
                Map<String, Object> data = curlResponse.getData();
                Log.d(TAG, "onTaskError: data" + data.toString());
                Log.i(TAG," (Status) => " + curlResponse.getStatus());
                Log.i(TAG," (Code) => " + curlResponse.getCode());
                Log.i(TAG," (Message) => " + curlResponse.getMessage());

                if (curlResponse.getMessage().equals("Missing GET data")) {
                    // GET data was missing
                } else if (curlResponse.getMessage().equals("Missing POST data")) {
                    // POST data was missing
                }
            }
        });
        // Runs last so the task starts with the path, method, body and listeners already set.
        // THREAD_POOL_EXECUTOR lets it run alongside other tasks instead of queuing on the serial
        // default.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
