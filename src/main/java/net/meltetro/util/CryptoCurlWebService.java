/*
 * Sends one HTTP request on a background thread and hands the parsed JSON reply to one of three
 * listeners on the main thread. The caller sets the URL, request method, optional JSON body and
 * all three listeners through the setters before calling execute, because doInBackground reads
 * only those fields and ignores its params. doInBackground fills response and hasConnection;
 * onPostExecute then turns response into a CurlResponse with parseJSONResponse and picks the
 * listener from hasConnection and the parsed status.
 */
package net.meltetro.util;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.meltetro.model.CurlResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As with any AsyncTask, an instance can be executed only once, so each request needs a new
 * object.
 */
public class CryptoCurlWebService extends AsyncTask<String, Void, Void> {

    private String tag = this.getClass().getSimpleName();

    public enum RequestMethod {
        GET,
        POST
    }

    private String callurl;
    private RequestMethod requestMethod;
    /**
     * Holds the reply body with its line breaks removed, since processCurlResponse joins lines
     * directly; it stays empty when no connection was made.
     */
    private String response = "";
    private String jsonInput = "";
    /**
     * Reset to false by any exception in doInBackground, so a timeout or I/O failure reaches the
     * connection error listener rather than the error listener.
     */
    private boolean hasConnection = false;

    private TaskCompletedListener taskCompletedListener;
    private TaskErrorListener taskErrorListener;
    private ConnectionErrorListener connectionErrorListener;

    /**
     * Both limits are one minute, so a request can wait up to a minute to connect and up to a
     * minute between reads.
     */
    private static int CONNECT_TIMEOUT = 60000; //In Millisecond
    private static int READ_TIMEOUT = 60000; //In Millisecond

    public interface TaskCompletedListener {
        void onTaskCompleted(CurlResponse curlResponse);
    }

    public interface TaskErrorListener {
        void onTaskError(CurlResponse curlResponse);
    }

    public interface ConnectionErrorListener {
        void onConnectionError(CurlResponse curlResponse);
    }

    @Override
    protected Void doInBackground(String... params) {

        //For Debug Console only
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        Log.i(tag, "Calling API From :" + callurl);
        Log.i(tag, "json input = " + jsonInput);

        HttpURLConnection connection = null;
        try {
            // When the network check reports no connection, the request is skipped entirely and
            // onPostExecute reports a connection error.
            hasConnection = NetworkConnection.getInstance().checkConnection();
            if (hasConnection) {
                URL url = new URL(callurl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // requestMethod must be set before execute; the enum name GET or POST is passed
                // straight to HttpURLConnection.
                connection.setRequestMethod(requestMethod.toString());
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));

                // A body is sent only when setJSONInput gave a non-empty string; getBytes uses the
                // platform default charset, and no Content-Type header is set here.
                if (!jsonInput.equals("")) {
                    connection.setDoOutput(true);
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(jsonInput.getBytes());
                    out.flush();
                }

                int responseCode = connection.getResponseCode();
                BufferedReader in;

                // Any status other than 200 reads the error stream instead, and that body is still
                // stored and parsed, so a JSON error reply still reaches the status checks.
                if (responseCode == 200) {
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                } else {
                    in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }

                String inputLine;
                // Starts with a newline and is used only for the log line below, never for
                // parsing.
                String responseString = "\n";

                while ((inputLine = in.readLine()) != null) {
                    // Lines that are exactly the text null are dropped; a reply whose only line is
                    // null leaves response empty, JSONObject then throws, and parseJSONResponse
                    // returns a CurlResponse with nothing set.
                    if (inputLine != null && !inputLine.equals("null")) {
                        response = processCurlResponse(response, inputLine);
                        responseString += inputLine + "\n";
                    }
                }

                in.close();
                Log.i(tag, "Response from server: " + responseString);
            }
        } catch (Exception e) {

            Log.d(tag, "doInBackground: e->" + e.getMessage());
            hasConnection = false;
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        CurlResponse cr = new CurlResponse();
        // Runs on the main thread; the connection error listener is called without a null check,
        // so it must have been set.
        if (!hasConnection) {
            cr.setMessage("Unable to connect. Please check that you are connected to the Internet and try again.");
            connectionErrorListener.onConnectionError(cr);
        } else {

            Log.w(tag, "Start parse json response -- " + DateFormat.getDateTimeInstance().format(new Date()));
            cr = parseJSONResponse(response);
            Log.w(tag, "End parse json response -- " + DateFormat.getDateTimeInstance().format(new Date()));
            Log.w(tag, " json response -- " + response);
            try {
                // Only the exact lower-case status ok counts as success; error and any other
                // non-null status go to the error listener.
                if (cr.getStatus().equals("ok")) {
                    taskCompletedListener.onTaskCompleted(cr);
                } else if (cr.getStatus().equals("error")) {
                    taskErrorListener.onTaskError(cr);
                } else {
                    taskErrorListener.onTaskError(cr);
                }
            } catch (Exception e) {

                Log.d(tag, "onPostExecute: e->" + e.getMessage());
                e.printStackTrace();
                // An exception from the status checks or from a listener lands here, and the
                // parsed response is passed to the connection error listener.
                connectionErrorListener.onConnectionError(cr);
            }
        }

    }

    /**
     * Joins with no separator, so the lines of a multi-line JSON reply become one string that
     * JSONObject can still parse.
     */
    private String processCurlResponse(String inputLineResponse, String inputLine) {
        return inputLineResponse + inputLine;
    }

    /**
     * Copies the top-level keys code, status, message and statusMsg into CurlResponse fields and
     * every other key into its data map; an exception partway stops the loop and returns whatever
     * was filled so far.
     */
    private CurlResponse parseJSONResponse(String json) {
        CurlResponse cr = new CurlResponse();
        try {
            JSONObject jObj = new JSONObject(json);
            Gson gson = new Gson();

            Iterator<String> iter = jObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                //check if it is error or success message
                if (key.equals("code")) {
                    cr.setCode(jObj.getString(key));
                    continue;
                }
                if (key.equals("status")) {

                    cr.setStatus(jObj.getString(key));
                    continue;
                }

                if (key.equals("message")) {
                    cr.setMessage(jObj.getString(key));
                    continue;
                }
                if (key.equals("statusMsg")) {
                    cr.setStatusMsg(jObj.getString(key));
                    continue;
                }

                Map<String, Object> data = cr.getData();
                // A nested object becomes a map of its keys: arrays inside go through Gson, other
                // values become strings, and empty strings are left out, so
                // {"result":{"a":"1","b":""}} stores result as {a=1}.
                if (jObj.get(key) instanceof JSONObject) {
                    JSONObject value = (JSONObject) jObj.get(key);
                    Iterator<String> iter2;
                    Map<String, Object> dataInsert = new HashMap<>();
                    iter2 = value.keys();
                    while (iter2.hasNext()) {
                        String key2 = iter2.next();
                        Log.i("TAG", "jsonObject2.get(key2), key2 = " + key2 + ", getclass.getName(Type) = " + value.get(key2).getClass().getName());
                        Log.i("TAG", "jsonObject2.get(key2), " + key2 + " value = " + value.getString(key2));
                        if (value.get(key2) instanceof JSONArray) {
                            // Gson reads numbers into an untyped ArrayList as Double, so [1,2]
                            // becomes [1.0, 2.0].
                            dataInsert.put(key2, gson.fromJson(((JSONArray) value.get(key2)).toString(), ArrayList.class));
                        } else {
                            if (!value.getString(key2).isEmpty()) {
                                dataInsert.put(key2, value.getString(key2));
                            }
                        }
                    }
                    data.put(key, dataInsert);
                } else if (jObj.get(key) instanceof JSONArray) {
                    JSONArray value = (JSONArray) jObj.get(key);

                    // The first element decides how the whole array is read; if it is an object,
                    // every element goes through getJSONObject, which throws on a later non-object
                    // and ends the parse.
                    if (value.length() == 0) {
                        data.put(key, new ArrayList<>());
                    } else if (value.get(0) instanceof JSONObject) {
                        ArrayList<Object> list = new ArrayList<>();
                        for (int t = 0; t < value.length(); t++) {
                            list.add(value.getJSONObject(t));
                        }
                        data.put(key, list);
                    } else {
                        data.put(key, gson.fromJson(value.toString(), ArrayList.class));
                    }
                } else {
                    // Numbers and booleans at the top level are stored in string form, so 5
                    // becomes "5".
                    data.put(key, jObj.getString(key));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cr;
    }


    /**
     * Each of these setters must be called before execute, since the callbacks and the request
     * fields are used without null checks.
     */
    public void setTaskCompletedListener(TaskCompletedListener taskCompletedListener) {
        this.taskCompletedListener = taskCompletedListener;
    }

    public void setTaskErrorListener(TaskErrorListener taskErrorListener) {
        this.taskErrorListener = taskErrorListener;
    }

    public void setConnectionErrorListener(ConnectionErrorListener connectionErrorListener) {
        this.connectionErrorListener = connectionErrorListener;
    }

    public void setUrl(String url) {
        this.callurl = url;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setJSONInput(String json) {
        this.jsonInput = json;
    }


}
