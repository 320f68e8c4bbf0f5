/*
 * Static helpers that each build a CurlWebService request to a marketplace endpoint and run it on
 * the thread pool. Only the cryptocurrency price call hands a result back. It sends a local
 * broadcast carrying a list of Advertisement objects. Every error and connection-error listener
 * here is empty, so failures give callers no signal. Each call re-fetches the
 * LocalBroadcastManager into one shared static field.
 */
package net.meltetro.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.meltetro.XunApplication;
import net.meltetro.model.Advertisement;
import net.meltetro.model.CurlResponse;

import org.json.JSONObject;

public class AdvertisementUtil {
    /**
     * Taken from the application context on each call, so the static field holds no reference to
     * an activity.
     */
    private static LocalBroadcastManager localBroadcastManager;
    public static void callXunAPIAdvertisementGetPaymentMethodListing(final Context context, String encodeStreamJID) {
        final XunApplication application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // The values are concatenated without escaping, so the caller must pass them already
        // URL-encoded; the country code is appended as stored.
        String callurl = "/xun/marketplace/currency/list?stream_jid="+encodeStreamJID+"&country_iso_code_2="+application.getCountryCode();
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        // A GET request carries an empty JSON body.
        String jsonInput = "";
        CurlWebService mWebService = new CurlWebService(application.getApplicationContext());
        mWebService.setUrl(callurl);
        mWebService.setRequestMethod(requestMethod);
        mWebService.setJSONInput(jsonInput);
        mWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                final Map<String, Object> data = response.getData();

                try {
                    Gson gson = new Gson();
                    Gson gson1 = new Gson();
                    // The "data" entry is turned back into JSON with Gson and re-read with
                    // org.json. A missing key or a non-object value throws and is only printed.
                    String user = gson.toJson(data.get("data"));
                    String c_crrency = gson1.toJson(data.get("cryptocurrency"));
                    JSONObject json_data = new JSONObject(user);
                    int currency_id = json_data.getInt("currency_id");
                    String name = json_data.getString("name");
                    String image = json_data.getString("image");
                    String symbol = json_data.getString("symbol");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<Advertisement> advertisementGetPaymentListing = new ArrayList<>();

            }
        });

        mWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });

        mWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });

        mWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Get Cryptocurrency Price for Create Advertisement
    public static void callXunAPIGetCryptocurrencyPriceForCreateAdvertisement(final Context context, String encodeStreamJID, String encodeType, String encodeCurrency, String encodeCryptocurrency) {
        final XunApplication application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // Four caller-supplied values are appended as query parameters without escaping.
        String callurl = "/xun/marketplace/advertisement/cryptocurrency/price?stream_jid="+encodeStreamJID+"&type="+encodeType+"&currency="+encodeCurrency+"&crypto_currency="+encodeCryptocurrency;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        String jsonInput = "";
        CurlWebService mWebService = new CurlWebService(application.getApplicationContext());
        mWebService.setUrl(callurl);
        mWebService.setRequestMethod(requestMethod);
        mWebService.setJSONInput(jsonInput);
        mWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                final Map<String, Object> data = response.getData();

                // The unchecked cast assumes the response map holds a list of org.json JSONObjects
                // under "data"; a mismatch only shows up while iterating.
                final ArrayList<JSONObject> createAdvertisementJSONList = (ArrayList<JSONObject>) data.get("data");
                final List<Advertisement> advertisementGetPaymentListing = new ArrayList<>();
                if (data.get("data").toString() != null) {
                    // Each element that fails is logged and skipped while the rest are kept; for
                    // example, three elements with the middle one lacking advertisement_currency
                    // yield a list of two.
                    for (JSONObject pmJs: createAdvertisementJSONList) {
                        try {
                            Advertisement advert = new Advertisement();
                            advert.setCurrency(pmJs.getString("advertisement_currency"));


                            advertisementGetPaymentListing.add(advert);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("tag", "callXunAPIGetPaymentMethodListing jsonObject Exception = "+e);
                        }
                    }

                    // Receivers registered with the local manager for this action read the Bundle
                    // under "BUNDLE" and the list under "ADVERTISEMENT_GETPAYMENTMETHODLISTING".
                    Intent intent = new Intent();
                    intent.setAction("AdvertisementGetPaymentMethodListing");
                    Bundle bulk = new Bundle();
                    // The cast holds because the list was created as an ArrayList, which is
                    // Serializable.
                    bulk.putSerializable("ADVERTISEMENT_GETPAYMENTMETHODLISTING", (Serializable) advertisementGetPaymentListing);
                    intent.putExtra("BUNDLE", bulk);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });

        mWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });

        mWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });

        mWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void callXunAPIAddPaymentMethod(final Context context, JSONObject jsonInput) {
        final XunApplication application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // POSTs the caller's JSONObject as its string form.
        String callurl = "/xun/marketplace/payment_method/user/add";
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;

        CurlWebService mWebService = new CurlWebService(application.getApplicationContext());
        mWebService.setUrl(callurl);
        mWebService.setRequestMethod(requestMethod);
        mWebService.setJSONInput(jsonInput.toString());
        // All three listeners are empty, so the outcome of this request is never reported to the
        // caller.
        mWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

            }
        });

        mWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });

        mWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });

        mWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
