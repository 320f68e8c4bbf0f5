package net.meltetro.util;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.meltetro.XunApplication;
import net.meltetro.model.APIKey;
import net.meltetro.model.Address;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Transaction;

import org.json.JSONObject;

/**
 * Static helpers, one per payment gateway endpoint. Each method builds a CurlWebService request
 * and attaches completion, task-error and connection-error listeners. It then starts the request
 * on the AsyncTask thread pool and returns at once; results arrive later through
 * PaymentGatewayUtilCallback.
 */
public class PaymentGatewayUtil {

    /**
     * Resolved once, when the class is first loaded. Every method builds its CurlWebService from
     * this object's application context, so each service holds the application context rather than
     * the context argument it was given.
     */
    public static XunApplication application = XunApplication.getContext();

    /**
     * Single entry point for every result, and the argument's type depends on the method. The coin
     * list, key create and remove, callback URL set, destination set and address create calls pass
     * the raw CurlResponse. The list getters pass a List of APIKey, Transaction or Address. The
     * others pass the callback_url value, a Boolean setup flag, the literal "Success", the raw
     * result map, or one Transaction for the detail call.
     */
    public interface PaymentGatewayUtilCallback{
        /**
         * Callers must cast apiResult to the type their method delivers; a wrong cast fails only
         * at run time, inside the caller.
         */
        void onAPICallbackListener(Object apiResult);
    }

    // Get Payment Gateway coin list
    public static void callTheNuxAPIGetPaymentGatewayCoinList(final Context context, String streamJid, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        // streamJid is joined into the query string exactly as passed; a null becomes the text
        // "null" through string concatenation.
        String apiUrl = "/xun/app/paymentgateway/coinlist/get?stream_jid=" + streamJid;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        // A new service object is built for every call, so concurrent requests share no URL, body
        // or listener state.
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        // GET requests carry no body, so the JSON input is the empty string; the POST methods
        // below pass the caller's JSONObject instead.
        apiService.setJSONInput("");
        // All three outcomes hand the same CurlResponse to the callback unchanged, so the caller
        // must inspect it to tell success from a server or connection failure.
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        // executeOnExecutor with the thread pool lets several of these requests run at once
        // instead of queueing on AsyncTask's default serial executor. The method returns before
        // any listener runs.
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Get Payment Gateway API Key List
    public static void callTheNuxAPIGetPaymentGatewayAPIKey(final Context context, String streamJid, String businessId, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        // Both query values are appended as given, stream first and business second.
        String apiUrl = "/xun/app/paymentgateway/apikey/get?stream_jid=" + streamJid + "&business_id=" + businessId;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput("");
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // getData is read without a null check, so a completed response is expected to
                // carry a data map.
                Map<String, Object>  resultResponse = response.getData();
                // Starts as an empty map so that, when the cast below throws, json stays empty and
                // containsKey fails, yielding an empty list instead of an exception.
                HashMap<String, Object> json = new HashMap<>();
                try {
                    // A missing "result" key gives null, which casts without error, and the null
                    // check below then skips parsing. A value that is not a HashMap throws
                    // ClassCastException, which is caught and printed here.
                    json = (HashMap<String, Object>) resultResponse.get("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                List<APIKey> apiKeys = new ArrayList<APIKey>();

                // Worked case: result {"apikeys": [k1, k2]} with k2 lacking "status" gives a list
                // holding only k1, because k2's setter chain throws and that entry is skipped.
                if(json != null && json.containsKey("apikeys")){
                    // Each element must be a Gson LinkedTreeMap, since the enhanced for casts
                    // every element. The apikeys value itself is cast from Object to a list
                    // without a check.
                    for (LinkedTreeMap<String, Object> hashMap : (ArrayList<LinkedTreeMap<String, Object>>) json.get("apikeys")) {

                        // The try wraps one key entry at a time. A missing field makes get return
                        // null, and toString then throws NullPointerException. That drops only
                        // this entry while the loop continues with the next.
                        try{
                            // Every field is copied through toString, so numbers and booleans
                            // reach APIKey in their Java text form.
                            APIKey apiKey = new APIKey();
                            apiKey.setKeyId(hashMap.get("id").toString());
                            apiKey.setBusinessId(hashMap.get("business_id").toString());
                            apiKey.setAPIKey(hashMap.get("apikey").toString());
                            apiKey.setStatus(hashMap.get("status").toString());
                            apiKey.setCreatedAt(hashMap.get("created_at").toString());
                            apiKey.setUpdatedAt(hashMap.get("updated_at").toString());
                            apiKey.setExpiredAt(hashMap.get("expired_at").toString());
                            // Added only after all seven fields are set, so a partly filled key
                            // never enters the list.
                            apiKeys.add(apiKey);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                // Invoked on every completed task, with an empty list when the result or the
                // apikeys array is absent or unreadable.
                paymentGatewayUtilCallback.onAPICallbackListener(apiKeys);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Create Payment Gateway API Key
    public static void callTheNuxAPICreatePaymentGatewayAPIKey(final Context context, JSONObject jsonObject, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        // Create and remove take the request body as a JSONObject the caller has built; its keys
        // are not checked here.
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl("/xun/app/paymentgateway/apikey/create");
        apiService.setRequestMethod(requestMethod);
        // jsonObject must be non-null. toString runs before the task starts, so a null throws
        // NullPointerException in the calling thread.
        apiService.setJSONInput(jsonObject.toString());
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The raw CurlResponse is forwarded, leaving the caller to read whether the key
                // was created.
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Delete Payment Gateway API Key
    public static void callTheNuxAPIDeletePaymentGatewayAPIKey(final Context context, JSONObject jsonObject, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        // Sent as a POST to the remove path, carrying whatever the caller put in the JSON body.
        apiService.setUrl("/xun/app/paymentgateway/apikey/remove");
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput(jsonObject.toString());
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // Prints to standard output before forwarding the raw response.
                System.out.println("Success");
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                System.out.println("");
            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Get Business Callback URL
    public static void callTheNuxAPIGetBusinessCallbackURL(final Context context, String streamJid, String businessId, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        // Same query pair as the API key getter, aimed at the callback URL path.
        String apiUrl = "/xun/app/paymentgateway/callbackurl/get?stream_jid=" + streamJid + "&business_id=" + businessId;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput("");
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                Map<String, Object>  resultResponse = response.getData();
                // "result" must be a HashMap or absent, because this cast has no try around it,
                // unlike the list getters.
                HashMap<String, Object> json = (HashMap<String, Object>) resultResponse.get("result");

                // The callback runs only when callback_url is present. It receives that value as
                // stored in the map, without conversion to String.
                if(json != null && json.containsKey("callback_url")){
                    paymentGatewayUtilCallback.onAPICallbackListener(json.get("callback_url"));
                }
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Set Business Callback URL
    public static void callTheNuxAPISetBusinessCallbackURL(final Context context, JSONObject jsonObject, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        // Sets the callback URL from the caller's JSON body; the completed listener forwards the
        // raw response.
        apiService.setUrl("/xun/app/paymentgateway/callbackurl/set");
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput(jsonObject.toString());
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Get Payment Gateway has_setup status
    public static void callTheNuxAPIGetPaymentGatewayStatus(final Context context, String streamJid, String businessId, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        // Status query takes stream and business, in the same order as the other business getters.
        String apiUrl = "/xun/app/paymentgateway/status?stream_jid=" + streamJid + "&business_id=" + businessId;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput("");
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                // has_setup is read from the top level of the data map, not from under "result" as
                // in the other getters.
                Map<String, Object> result = response.getData();
                if(result.containsKey("has_setup")){
                    // Boolean.valueOf(String) gives true only for "true" in any letter case. So
                    // "TRUE" becomes true, while "1" or "yes" become false.
                    boolean hasSetup = Boolean.valueOf(result.get("has_setup").toString());
                    // Invoked only when has_setup exists; the primitive is autoboxed to a Boolean
                    // for the Object parameter.
                    paymentGatewayUtilCallback.onAPICallbackListener(hasSetup);
                }
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Set Payment Gateway Status
    public static void callTheNuxAPISetPaymentGatewayStatus(final Context context, JSONObject jsonObject, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        // Status change is a POST whose content comes entirely from the caller's JSON body.
        apiService.setUrl("/xun/app/paymentgateway/status/update");
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput(jsonObject.toString());
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // Passes the literal string "Success" whatever the response holds, so the caller
                // learns only that the task completed.
                paymentGatewayUtilCallback.onAPICallbackListener("Success");
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Get Payment Gateway Destination address
    public static void callTheNuxAPIGetPaymentGatewayDestinationAddr(final Context context, String streamJid, String businessId, String walletType, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        // Adds wallet_type as a third query value after stream and business.
        String apiUrl = "/xun/app/paymentgateway/destination/address/get?stream_jid=" + streamJid + "&business_id=" + businessId + "&wallet_type=" + walletType;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput("");
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                Map<String, Object>  resultResponse = response.getData();
                // "result" must be a HashMap or absent, since this cast also has no try.
                HashMap<String, Object> json = (HashMap<String, Object>) resultResponse.get("result");
                // The result map goes to the callback unparsed. It is null when "result" is
                // absent, so the caller must check it before reading keys.
                paymentGatewayUtilCallback.onAPICallbackListener(json);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Set Payment Gateway Destination address
    public static void callTheNuxAPISetPaymentGatewayDestinationAddr(final Context context, JSONObject jsonObject, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback) {
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        // Sets the destination address from the caller's JSON body via POST.
        apiService.setUrl("/xun/app/paymentgateway/destination/address/set");
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput(jsonObject.toString());
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The completed and task-error listeners both forward the CurlResponse. The caller
                // gets the same type for either outcome and must inspect it to tell them apart.
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Get Payment Gateway transaction List
    public static void callTheNuxAPIGetPaymentGatewayTransactionList(final Context context, String stream_jid, String business_id,
                                                                     String wallet_type, String status, String from, String to,
                                                                     final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback){
        // Six query values are appended in order, each as given. A null argument shows up as text;
        // for example, a null status gives "&status=null".
        String apiUrl = "/xun/app/paymentgateway/transactionlist/get?stream_jid=" + stream_jid + "&business_id=" + business_id
                        + "&wallet_type=" + wallet_type + "&status=" + status + "&from=" + from + "&to=" + to;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput("");
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                // getData is read without a null check, as in the API key getter.
                Map<String, Object>  resultResponse = response.getData();
                // Same fallback as the API key getter: an empty map on a failed cast and null when
                // "result" is missing. Both end in an empty list.
                HashMap<String, Object> json = new HashMap<>();
                try{
                    json = (HashMap<String, Object>) resultResponse.get("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                List<Transaction> transactionList = new ArrayList<>();

                if(json != null && json.containsKey("transaction_list")){
                    // Every element of transaction_list must be a Gson LinkedTreeMap, since the
                    // loop casts each one.
                    for (LinkedTreeMap<String, Object> hashMap : (ArrayList<LinkedTreeMap<String, Object>>) json.get("transaction_list")) {

                        // One try per transaction, so an entry missing any of its thirteen keys is
                        // skipped and printed while the rest are kept.
                        try {
                            Transaction transaction = new Transaction();
                            transaction.setId(hashMap.get("id").toString());
                            transaction.setTransId(hashMap.get("transaction_id").toString());
                            transaction.setReferenceId(hashMap.get("reference_id").toString());
                            transaction.setBusinessId(hashMap.get("business_id").toString());
                            // Amounts and the fee are kept as strings; nothing here parses them as
                            // numbers.
                            transaction.setAmount(hashMap.get("amount").toString());
                            transaction.setAmountReceived(hashMap.get("amount_receive").toString());
                            transaction.setTransFee(hashMap.get("transaction_fee").toString());
                            // Status is lower-cased with the default locale, so "SUCCESS" is
                            // stored as "success"; the detail getter does the same.
                            transaction.setStatus(hashMap.get("status").toString().toLowerCase());
                            transaction.setTransDateTime(hashMap.get("transaction_date").toString());
                            transaction.setTransUrl(hashMap.get("transaction_url").toString());
                            transaction.setWalletType(hashMap.get("wallet_type").toString());
                            transaction.setCreatedAt(hashMap.get("created_at").toString());
                            transaction.setUpdatedAt(hashMap.get("updated_at").toString());
                            transactionList.add(transaction);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Delivered on every completed task, as an empty list when no entry could be read.
                paymentGatewayUtilCallback.onAPICallbackListener(transactionList);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                System.out.println();
            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Get Payment Gateway transaction Detail
    public static void callTheNuxAPIGetPaymentGatewayTransactionDetail(final Context context, String stream_jid, String id,
                                                                       final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback){
        // stream_jid and id are the only query values; id picks the single record returned.
        String apiUrl = "/xun/app/paymentgateway/transactionlist/detail?stream_jid=" + stream_jid + "&id=" + id;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput("");
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                Map<String, Object>  resultResponse = response.getData();

                // Created before the check so the callback still gets a Transaction when "result"
                // is missing; in that case every field keeps its default.
                Transaction transaction = new Transaction();

                if(resultResponse.containsKey("result")){
                    // "result" arrives as a map, as for the other getters.
                    JSONObject json = new JSONObject((Map) resultResponse.get("result"));

                        // All thirteen reads share one try, so the first missing key throws
                        // JSONException and stops filling. For example, if reference_id is
                        // missing, id and transId are set, the other eleven stay unset, and the
                        // partial object is still delivered.
                        try {
                            // org.json getString converts a non-null value of another type to its
                            // text form and throws only when the key is missing.
                            transaction.setId(json.getString("id"));
                            transaction.setTransId(json.getString("transaction_id"));
                            transaction.setReferenceId(json.getString("reference_id"));
                            transaction.setBusinessId(json.getString("business_id"));
                            transaction.setAmount(json.getString("amount"));
                            transaction.setAmountReceived(json.getString("amount_receive"));
                            transaction.setTransFee(json.getString("transaction_fee"));
                            // Lower-cased like the list getter, so list and detail results share
                            // one status form.
                            transaction.setStatus(json.getString("status").toLowerCase());
                            transaction.setTransDateTime(json.getString("transaction_date"));
                            transaction.setTransUrl(json.getString("transaction_url"));
                            transaction.setWalletType(json.getString("wallet_type"));
                            transaction.setCreatedAt(json.getString("created_at"));
                            transaction.setUpdatedAt(json.getString("updated_at"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

                // Runs on every completed task, with a full, partial or empty Transaction.
                paymentGatewayUtilCallback.onAPICallbackListener(transaction);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                System.out.println();
            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Get Payment Gateway address Listing
    public static void callTheNuxAPIGetPaymentGatewayAddressListing(final Context context, String stream_jid, String business_id, String wallet_type,
                                                                    String fetch_limit, String order_by, String last_id,
                                                                    final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback){
        // Three more values follow wallet_type: fetch_limit, order_by and last_id, each appended
        // as given, with a null becoming "null".
        String apiUrl = "/xun/app/paymentgateway/addresslist/get?stream_jid=" + stream_jid + "&business_id=" + business_id
                + "&wallet_type=" + wallet_type + "&fetch_limit=" + fetch_limit + "&order_by=" + order_by + "&last_id=" + last_id;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        apiService.setUrl(apiUrl);
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput("");
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                // getData is read without a null check, as in the other list getters.
                Map<String, Object> resultResponse = response.getData();
                HashMap<String, Object> json = new HashMap<>();
                try{
                    // Same fallback as the other list getters: a failed cast leaves the empty map,
                    // and a missing "result" gives null; both produce an empty list.
                    json = (HashMap<String, Object>) resultResponse.get("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                List<Address> addressList = new ArrayList<>();

                if(json != null && json.containsKey("addresses")){
                    // Every element of addresses must be a Gson LinkedTreeMap, since the loop
                    // casts each one.
                    for (LinkedTreeMap<String, Object> hashMap : (ArrayList<LinkedTreeMap<String, Object>>) json.get("addresses")) {

                        // Per-entry try: an address missing any of its six keys is skipped, and
                        // the loop moves on.
                        try {
                            Address address = new Address();
                            // Each field is copied through toString, so a null value counts as
                            // missing and drops the whole entry.
                            address.setAddrId(hashMap.get("id").toString());
                            address.setWalletId(hashMap.get("wallet_id").toString());
                            address.setCryptoAddr(hashMap.get("crypto_address").toString());
                            address.setStatus(hashMap.get("status").toString());
                            address.setCreatedAt(hashMap.get("created_at").toString());
                            address.setUpdatedAt(hashMap.get("updated_at").toString());

                            addressList.add(address);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Delivered on every completed task, as an empty list when nothing could be read.
                paymentGatewayUtilCallback.onAPICallbackListener(addressList);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Create Payment Gateway address
    public static void callTheNuxAPICreatePaymentGatewayAddress(final Context context, JSONObject jsonObject, final Dialog dialog, final PaymentGatewayUtilCallback paymentGatewayUtilCallback){
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;
        CurlWebService apiService = new CurlWebService(application.getApplicationContext());
        // Creates an address from the caller's JSON body via POST.
        apiService.setUrl("/xun/app/paymentgateway/address/create");
        apiService.setRequestMethod(requestMethod);
        apiService.setJSONInput(jsonObject.toString());
        apiService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The raw CurlResponse is forwarded, and the caller reads it to learn the outcome.
                paymentGatewayUtilCallback.onAPICallbackListener(response);
            }
        });
        apiService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        apiService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        apiService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
