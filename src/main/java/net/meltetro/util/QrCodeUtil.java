/*
 * Static helpers that start background web requests about crypto addresses and report any result
 * through a local broadcast instead of a return value. Each method builds a request: a JSON body
 * for a fixed crypto service endpoint through CryptoCurlWebService, or a relative app-API path
 * through CurlWebService. It then attaches completion, task-error and connection-error listeners
 * and runs the request on AsyncTask's thread pool, so the call returns at once. Every call first
 * stores the application's LocalBroadcastManager in a shared static field, and the callbacks that
 * broadcast use that field. Callers receive a result only if a receiver for the matching action is
 * registered before the request completes.
 */
package net.meltetro.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;

import org.json.JSONObject;

public class QrCodeUtil {

    /**
     * Shared by all methods and their callbacks and overwritten on each call;
     * LocalBroadcastManager.getInstance returns one process-wide instance, so the overwrite does
     * not change which receivers are reached.
     */
    static private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Sends a createMultiWallet command carrying the user's private crypto address and the
     * requested wallet type, then broadcasts the address returned by the service.
     */
    static public void callCryptoCreateMultipleWallet(final Context context, final String walletType) {
        final XunApplication application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());

        JsonObject jsonInput = new JsonObject();
        jsonInput.addProperty("command", "createMultiWallet");
        jsonInput.addProperty("partnerSite", "xun");

        JsonObject para = new JsonObject();
        para.addProperty("address", application.getCryptoPrivateAddress());
        para.addProperty("walletType", walletType);
        // The body becomes
        // {"command":"createMultiWallet","partnerSite":"xun","params":{"address":…,"walletType":…}}.
        jsonInput.add("params", para);

        Gson gson = new Gson();
        String requestData = gson.toJson(jsonInput);
        CryptoCurlWebService.RequestMethod requestMethod = CryptoCurlWebService.RequestMethod.POST;
        CryptoCurlWebService webServiceCall = new CryptoCurlWebService();
        webServiceCall.setUrl("https://crypto.wallet.example/forwarder.php");
        webServiceCall.setRequestMethod(requestMethod);
        webServiceCall.setJSONInput(requestData);
        webServiceCall.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Map<String, Object> data = response.getData();

                try {
                    Gson gson = new Gson();
                    // The response's "data" entry arrives as a generic object, so Gson turns it
                    // back into JSON text that org.json can parse and read by key.
                    String strData = gson.toJson(data.get("data"));
                    JSONObject jsonData = new JSONObject(strData);
                    String address = jsonData.getString("address");
                    // Removes every double-quote character, so a value such as "\"abc\"" is
                    // broadcast as abc.
                    address = address.replace("\"", "");
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("GetCertainExternalCryptoAddress");
                    broadcastIntent.putExtra("cryptoExternalAddress", address);
                    QrCodeUtil.localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Neither error path broadcasts anything, so a listening screen gets no signal when the
        // request fails.
        webServiceCall.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                String error = response.getMessage();
            }
        });
        webServiceCall.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                String message = result.getMessage();
            }
        });
        // The thread-pool executor lets this request run in parallel with other AsyncTasks instead
        // of waiting in the default serial queue.
        webServiceCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the stored primary address for a stream JID and broadcasts it under
     * GetUserPrimaryAddress.
     */
    static public void callTheNuxAPIGetUserPrimaryAddress(final Context context, final String streamJID) {
        final XunApplication application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());

        String callurl = "/xun/app/user/primary_address/get?stream_jid=" + streamJID;
        if (!application.getBusinessID().isEmpty()) {
            // Only the part before the first "@" is sent, so a business ID of "b42@x" becomes
            // business_id=b42.
            callurl += "&business_id=" + application.getBusinessID().split("@")[0];
        }
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        // A GET sends no body, so the JSON input is left empty.
        String requestData = "";

        CurlWebService webServiceCall = new CurlWebService(application.getApplicationContext());
        webServiceCall.setUrl(callurl);
        webServiceCall.setRequestMethod(requestMethod);
        webServiceCall.setJSONInput(requestData);
        webServiceCall.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Map<String, Object> data = response.getData();

                // Expects the response's "data" entry to be a map of result fields.
                Map<String, Object> results = (Map<String, Object>) data.get("data");

                // When the key is absent, receivers get an empty string as primaryAddress.
                String strUserPrimaryAddress = "";
                if (results.containsKey("primary_address")) {
                    strUserPrimaryAddress = results.get("primary_address").toString();
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("GetUserPrimaryAddress");
                broadcastIntent.putExtra("primaryAddress", strUserPrimaryAddress);
                QrCodeUtil.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        });
        webServiceCall.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                String error = response.getMessage();
            }
        });
        webServiceCall.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                String message = result.getMessage();
            }
        });
        webServiceCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the caller's JSON to the primary-address update endpoint and broadcasts the outcome
     * under UpdatedUserPrimaryAddress.
     */
    static public void callTheNuxAPIUpdateUserPrimaryAddress(final Context context, final JSONObject jsonInput) {
        final XunApplication application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());

        String callurl = "/xun/app/user/primary_address/update/v2";
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;

        CurlWebService webServiceCall = new CurlWebService(application.getApplicationContext());
        webServiceCall.setUrl(callurl);
        webServiceCall.setRequestMethod(requestMethod);
        webServiceCall.setJSONInput(jsonInput.toString());
        webServiceCall.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                try {
                    // The address broadcast is the one taken from the request input, not one
                    // echoed by the server.
                    String primaryAddr = jsonInput.getString("primary_address");
                    // The response code is passed through unchanged, so receivers decide for
                    // themselves whether the update succeeded.
                    String updatedCode = response.getCode();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("UpdatedUserPrimaryAddress");
                    broadcastIntent.putExtra("updatedSuccessCode", updatedCode);
                    broadcastIntent.putExtra("primaryAddress", primaryAddr);
                    QrCodeUtil.localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webServiceCall.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                String error = response.getMessage();
            }
        });
        webServiceCall.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                String message = result.getMessage();
            }
        });
        webServiceCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests details for one external address; unlike the primary-address lookup, the business
     * ID is used exactly as passed.
     */
    static public void callTheNuxAPIGetExternalAddrDetail(final Context context, final String streamJID, final String externalAddr, String business_uuid) {

        final XunApplication application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());

        String callurl = "/xun/app/crypto/address/external/details?stream_jid=" + streamJID + "&address=" + externalAddr + "&business_id=" + business_uuid;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        String requestData = "";

        CurlWebService webServiceCall = new CurlWebService(application.getApplicationContext());
        webServiceCall.setUrl(callurl);
        webServiceCall.setRequestMethod(requestMethod);
        webServiceCall.setJSONInput(requestData);
        webServiceCall.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Map<String, Object> data = response.getData();

                Map<String, Object> results = (Map<String, Object>) data.get("data");

                // Each detail field defaults to an empty string when the server omits its key.
                String address = "";
                if (results.containsKey("address"))
                    address = results.get("address").toString();

                String description = "";
                if (results.containsKey("description"))
                    description = results.get("description").toString();

                String amount = "";
                if (results.containsKey("amount"))
                    amount = results.get("amount").toString();

                String wallet_type = "";
                if (results.containsKey("wallet_type"))
                    wallet_type = results.get("wallet_type").toString();

                String created_at = "";
                if (results.containsKey("created_at"))
                    created_at = results.get("created_at").toString();
            }
        });
        webServiceCall.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                String error = response.getMessage();
            }
        });
        webServiceCall.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {

            }
        });
        webServiceCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
