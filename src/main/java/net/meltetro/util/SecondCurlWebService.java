/*
 * Posts one JSON command to a server on a background thread and reports the outcome to a listener
 * on the UI thread. Callers set the url, command, input map and listener, then execute the task;
 * the execute arguments are ignored. doInBackground checks connectivity, wraps the inputs as an
 * object with "command", "partnerSite" set to "xun" and "params", sends it with OkHttp and keeps
 * the raw body in responseBody. onPostExecute parses that body into a SecondCurlResponse and picks
 * a callback, guided by hasConnection, which the background step sets false on any exception.
 */
package net.meltetro.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.SecondCurlResponse;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SecondCurlWebService extends AsyncTask<String, Void, Void>
{
    private final String tag = this.getClass().getSimpleName();

    private Context context;
    private boolean hasConnection = false;
    /**
     * Each timeout is 30 * 1000 = 30000 milliseconds, applied separately to connect, write and
     * read.
     */
    private static int READ_TIMEOUT = 30 * 1000;
    private static int WRITE_TIMEOUT = 30 * 1000;
    private static int CONNECT_TIMEOUT = 30 * 1000;
    /**
     * Called in onPostExecute without a null check, so it must be set before the task finishes.
     */
    private SecondCurlWebServiceListener secondCurlWebServiceListener;
    private String url = "";
    private String command = "";
    private String responseBody = "";
    /**
     * Its entries become the "params" object of the request; doInBackground decides which value
     * types are kept.
     */
    private Map<String, Object> inputMap = new HashMap<>();
    private XunApplication application;

    /**
     * onTaskCompleted follows status "ok" with code "0", onTaskError any other parsed status or
     * code, and onConnectionError an offline device, a failed request, or an exception while
     * reading the parsed result.
     */
    public interface SecondCurlWebServiceListener
    {
        void onTaskCompleted(SecondCurlResponse response);

        void onTaskError(SecondCurlResponse response);

        void onConnectionError(SecondCurlResponse response);
    }

    public SecondCurlWebService(XunApplication application, Context context)
    {
        this.application = application;
        this.context = context;
    }

    public void setSecondCurlWebServiceListener(SecondCurlWebServiceListener secondCurlWebServiceListener)
    {
        this.secondCurlWebServiceListener = secondCurlWebServiceListener;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
    public void setCommand(String command)
    {
        this.command = command;
    }
    public void setInputMap(Map<String, Object> inputMap)
    {
        this.inputMap = inputMap;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        try
        {
            // Without a connection no request is sent and hasConnection stays false, which
            // onPostExecute turns into onConnectionError.
            hasConnection = NetworkConnection.getInstance().checkConnection();
            if (hasConnection)
            {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build();

                // Create the final request payload
                com.google.gson.JsonObject requestJson = new com.google.gson.JsonObject();
                requestJson.addProperty("command", command);
                requestJson.addProperty("partnerSite", "xun");

                // Create the parameters object
                com.google.gson.JsonObject paramsJson = new com.google.gson.JsonObject();
                // Only JsonArray, JsonObject, String, Number, Boolean and Character values are
                // copied; null values and any other type are skipped without notice.
                for (Map.Entry<String, Object> entry : inputMap.entrySet())
                {
                    if (entry.getValue() instanceof JsonArray)
                    {
                        paramsJson.add(entry.getKey(), (JsonArray) entry.getValue());
                    }
                    else if (entry.getValue() instanceof JsonObject)
                    {
                        paramsJson.add(entry.getKey(), (JsonObject) entry.getValue());
                    }
                    else if (entry.getValue() instanceof String)
                    {
                        paramsJson.addProperty(entry.getKey(), (String) entry.getValue());
                    }
                    else if (entry.getValue() instanceof Number)
                    {
                        paramsJson.addProperty(entry.getKey(), (Number) entry.getValue());
                    }
                    else if (entry.getValue() instanceof Boolean)
                    {
                        paramsJson.addProperty(entry.getKey(), (Boolean) entry.getValue());
                    }
                    else if (entry.getValue() instanceof Character)
                    {
                        paramsJson.addProperty(entry.getKey(), (Character) entry.getValue());
                    }
                }

                // Add params to the request
                requestJson.add("params", paramsJson);

                // Convert the request payload to a JSON string
                String jsonInput = new Gson().toJson(requestJson);

                Log.i(tag, "jsonInput = " + jsonInput);

                // Create the request body
                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        jsonInput
                );

                // url must be set and valid, since OkHttp's builder throws on an empty or
                // malformed url, and the catch below then reports it as a connection failure.
                Request request = new Request.Builder()
                        .header("User-Agent", application.getUserAgent())
                        .header("Content-Type", "application/json; charset=utf-8")
                        .post(requestBody)
                        .url(url)
                        .build();

                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                String responseMessage = response.message();
                // The body is read whatever the HTTP code, so an error page from the server still
                // goes to parseJSONResponse.
                responseBody = response.body().string();

                Log.i(tag, "Response code: " + responseCode);
                Log.i(tag, "Response message: " + responseMessage);
                Log.i(tag, "Response from server: " + responseBody);
            }
            else
            {
                Log.i(tag, "No internet connection detected.");
            }
        }
        catch (Exception e)
        {
            // Any failure here, including a timeout or unreadable body, is reported as a
            // connection error even when the server was reached.
            hasConnection = false;
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        SecondCurlResponse secondCurlResponse = new SecondCurlResponse();

        // AsyncTask runs this on the UI thread after doInBackground; a false hasConnection covers
        // both offline and failed requests, and the shown message comes from a string resource.
        if (!hasConnection)
        {
            secondCurlResponse.setMessage(context.getString(R.string.all_dialog_message_network_connection_error));
            secondCurlWebServiceListener.onConnectionError(secondCurlResponse);
        }
        else
        {
            secondCurlResponse = parseJSONResponse(this.responseBody);
            try
            {
                // If the parsed status or code is missing and its getter returns null, the
                // exception lands in the catch below; an exception thrown by a listener callback
                // inside this block also does, so onConnectionError may follow another callback.
                if (secondCurlResponse.getStatus().equals("ok"))
                {
                    if (!secondCurlResponse.getCode().equals("0"))
                    {
                        secondCurlWebServiceListener.onTaskError(secondCurlResponse);
                    }
                    else
                    {
                        secondCurlWebServiceListener.onTaskCompleted(secondCurlResponse);
                    }
                }
                else if (secondCurlResponse.getStatus().equals("error"))
                {
                    secondCurlWebServiceListener.onTaskError(secondCurlResponse);
                }
                else
                {
                    secondCurlWebServiceListener.onTaskError(secondCurlResponse);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                secondCurlWebServiceListener.onConnectionError(secondCurlResponse);
            }
        }
    }

    /**
     * Copies known top-level keys into a fresh response and ignores the rest; invalid or empty
     * JSON yields a response with nothing set. Both statusMsg and message fill the message, so
     * when both exist the one iterated last is kept.
     */
    private SecondCurlResponse parseJSONResponse(String response)
    {
        SecondCurlResponse secondCurlResponse = new SecondCurlResponse();

        try
        {
            JSONObject jResponseObject = new JSONObject(response);
            Iterator<String> keys = jResponseObject.keys();
            while(keys.hasNext())
            {
                String currentKey = keys.next();

                if (currentKey.equals("code"))
                {
                    secondCurlResponse.setCode(jResponseObject.getString(currentKey));
                }
                else if (currentKey.equals("status"))
                {
                    secondCurlResponse.setStatus(jResponseObject.getString(currentKey));
                }
                else if (currentKey.equals("statusMsg"))
                {
                    secondCurlResponse.setMessage(jResponseObject.getString(currentKey));
                }
                else if (currentKey.equals("message"))
                {
                    secondCurlResponse.setMessage(jResponseObject.getString(currentKey));
                }
                else if (currentKey.equals("data"))
                {
                    // data must be a JSON object; anything else throws, and the catch ends parsing
                    // so keys not yet visited stay unset.
                    JSONObject currentValue = jResponseObject.getJSONObject(currentKey);
                    secondCurlResponse.setData(currentValue.toString());
                }
            }
        }
        catch(Exception e)
        {
            Log.d(tag, "parseJSONResponse: e->" + e.getMessage());
            e.printStackTrace();
        }

        return secondCurlResponse;
    }
}
