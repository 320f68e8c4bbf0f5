/*
 * Sends one request to the app's backend on a background thread and delivers the parsed JSON reply
 * to one of three listeners on the main thread. The constructor takes the application object and
 * captures the current activity; callers then set the path or URL, method, optional JSON body and
 * the three listeners before execute. doInBackground fills response, responseCode and
 * hasConnection; onPostExecute parses the body, attaches the HTTP code and picks a listener from
 * the status. A FAILED reply with error code -999 also opens an update dialog, guarded by a flag
 * shared by all instances.
 */
package net.meltetro.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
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

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Like any AsyncTask, an instance can be executed only once, so each request needs a new object.
 */
public class CurlWebService extends AsyncTask<String, Void, Void> {

    private String tag = this.getClass().getSimpleName();

    public enum RequestMethod {
        GET,
        POST
    }

    private XunApplication application;
    /**
     * Captured at construction; the update dialog's positive button starts its intent from this
     * activity, even if another activity has become current since.
     */
    private Activity currentActivity;
    private Context context;

    private String callurl;
    private RequestMethod requestMethod;
    private String response = "";
    private String jsonInput = "";
    private boolean hasConnection = false;

    private TaskCompletedListener taskCompletedListener;
    private TaskErrorListener taskErrorListener;
    private ConnectionErrorListener connectionErrorListener;

    /**
     * Stays 0 when no response arrived; onPostExecute copies it into the CurlResponse after
     * parsing.
     */
    private int responseCode = 0;

    private static int CONNECT_TIMEOUT = 60000; //In Millisecond
    private static int READ_TIMEOUT = 60000; //In Millisecond

    /**
     * Static, so it is shared by every request in the process: it is set when an update dialog
     * opens and cleared by either button or by a failure to show it, which keeps several -999
     * replies from stacking dialogs.
     */
    private static boolean isPromptingDialog;

    public interface TaskCompletedListener {
        void onTaskCompleted(CurlResponse curlResponse);
    }

    public interface TaskErrorListener {
        void onTaskError(CurlResponse curlResponse);
    }

    public interface ConnectionErrorListener {
        void onConnectionError(CurlResponse curlResponse);
    }

    /**
     * The argument is cast to XunApplication, so it must be the application object itself; passing
     * an activity throws ClassCastException.
     */
    public CurlWebService(Context context) {
        application = (XunApplication) context;
        currentActivity = application.getCurrentActivityWeakReference();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.i(tag, "onPreExecute()");
    }

    @Override
    protected Void doInBackground(String... params) {

        //For Debug Console only
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }

        Log.i(tag, "doInBackground() -- Command: " + callurl);
        HttpURLConnection connection = null;
        BufferedReader in = null;
        try {

            // When the network check reports no connection, the request is skipped and
            // onPostExecute reports a connection error.
            hasConnection = NetworkConnection.getInstance().checkConnection();
            if (hasConnection) {
                URL url;

                // The broadcast endpoint is a full URL; all other calls are paths on the API host
                if (!callurl.equals("https://api.backend.example:5281/app/business/broadcast")) {
                    // Here callurl is treated as a path and appended to the fixed API base, so it
                    // must not itself be a full URL; only the one broadcast address compared above
                    // is used as given.
                    url = new URL("https://api.backend.example:5283" + callurl);
                } else {
                    url = new URL(callurl);
                }

                Log.d(tag, "call url: " + url.toString());
                Log.i(tag, "requestMethod = " + requestMethod.toString());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod(requestMethod.toString());
                // The request carries the application's user agent, a JSON content type, the token
                // from application.getPassword(), a fixed OS value and a fixed app version string.
                connection.setRequestProperty("User-Agent", application.getUserAgent());
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Xun-Token", application.getPassword());
                connection.setRequestProperty("X-Dev-Os", "1");
                connection.setRequestProperty("X-App-Version", "1.0.193(1)");

                Log.i(tag, "jsonInput = " + jsonInput);
                Log.i(tag, "connection.setRequestProperty = " + connection);
                Log.i(tag, "connection.setRequestProperty application.getPassword()= [REDACTED]");

                Log.i(tag, "connection.setRequestProperty = " + connection);

                // A body is written only when setJSONInput gave a non-empty string; getBytes uses
                // the platform default charset while the header declares UTF-8.
                if (!jsonInput.equals("")) {
                    connection.setDoOutput(true);
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(jsonInput.getBytes());
                    out.flush();
                    out.close();
                }

                // Kept in a field so onPostExecute can copy it; any code other than 200 reads the
                // error stream, whose body is still parsed.
                responseCode = connection.getResponseCode();

                if (responseCode == 200) {
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                } else {
                    in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }

                String inputLine;
                String responseString = "\n";

                while ((inputLine = in.readLine()) != null) {
                    // Lines that are exactly the text null are skipped; each kept line is passed
                    // with the text so far to General.processCurlResponse, whose result replaces
                    // response.
                    if (inputLine != null && !inputLine.equals("null")) {

                        response = General.processCurlResponse(response, inputLine);
                        responseString += inputLine + "\n";
                    }
                }

                Log.i(tag, "Response from server: " + responseString);
            } else {
                Log.i(tag, "No internet connection detected.");
            }
        } catch (Exception e) {
            // Any exception, including a timeout or an unreachable host, is reported later as a
            // connection error rather than as a server error.
            hasConnection = false;
            e.printStackTrace();
        } finally {
            // Closing the reader in finally also covers the case where reading throws partway
            // through.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Log.i(tag, "onPostExecute()");

        CurlResponse cr = new CurlResponse();
        // Runs on the main thread; the message comes from a string resource read through the
        // context given to the constructor.
        if (!hasConnection) {
            cr.setMessage(context.getString(R.string.all_dialog_message_network_connection_error));
            connectionErrorListener.onConnectionError(cr);
        } else {

            Log.w(tag, "Start parse json response -- " + DateFormat.getDateTimeInstance().format(new Date()));
            cr = parseJSONResponse(response);
            cr.setResponseCode(responseCode);
            Log.w(tag, "End parse json response -- " + DateFormat.getDateTimeInstance().format(new Date()));

            try {
                // The status here is the value of the JSON key message, because parseJSONResponse
                // stores that key as the status; a reply {"message":"SUCCESS","data":{...}} goes
                // to the completed listener.
                if (cr.getStatus().equals("SUCCESS")) {

                    taskCompletedListener.onTaskCompleted(cr);

                } else if (cr.getStatus().equals("FAILED")) {

                    Log.d(tag, "onPostExecute: failed->" + cr.getMessage());

                    // Error code -999 means the app version is outdated
                    if (cr.getErrorCode().equals("-999")) {

                        System.out.println("getCurrentActivityWeakReference check isPromptingDialog = '" + isPromptingDialog + "' from Url = " + callurl + ", activity = " + currentActivity);

                        // The error listener is called whether or not a dialog is shown, so the
                        // caller still learns of the failure.
                        if (!isPromptingDialog) {
                            promptUpdateVersionDialog();
                        }
                        taskErrorListener.onTaskError(cr);

                    } else {

                        taskErrorListener.onTaskError(cr);
                    }

                } else {

                    // Any status other than SUCCESS or FAILED also goes to the error listener.
                    Log.d(tag, "onPostExecute: failed error->" + cr.getMessage());
                    taskErrorListener.onTaskError(cr);
                }
            } catch (Exception e) {

                Log.d(tag, "onPostExecute: e->" + e.getMessage());
                e.printStackTrace();
                // An exception from the checks above or from a listener lands here, and the parsed
                // response goes to the connection error listener.
                connectionErrorListener.onConnectionError(cr);
            }
        }
    }

    /**
     * Sets the shared flag before building the dialog so that a second -999 reply finds it already
     * set. The dialog is built on the activity current at this moment, read again from the
     * application, while the positive button uses the activity captured in the constructor.
     */
    private void promptUpdateVersionDialog() {

        isPromptingDialog = true;

        application.getCurrentActivityWeakReference().getPackageName();

        try {

            System.out.println("getCurrentActivityWeakReference dialog prompt success");

            AlertDialogManager.displayAlertDialog(application.getCurrentActivityWeakReference(),
                    application.getCurrentActivityWeakReference().getResources().getString(R.string.app_name),
                    application.getCurrentActivityWeakReference().getString(R.string.curlwebservice_dialog_msg_update_app_to_latest),
                    application.getCurrentActivityWeakReference().getResources().getString(R.string.all_dialog_update),
                    application.getCurrentActivityWeakReference().getResources().getString(R.string.all_dialog_cancel),
                    new AlertDialogManager.TwoButtons() {
                        @Override
                        public void onPositiveButton(Object items) {

                            isPromptingDialog = false;

                            System.out.println("getCurrentActivityWeakReference on Dialog Positive button isPromptingDialog set to false");

                            try {

                                System.out.println("getCurrentActivityWeakReference try condition = ");
                                // Opens the download page with ACTION_VIEW; when no app can handle
                                // it, the exception is printed and nothing else happens.
                                currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.download.example/dl.php")));
                            } catch (ActivityNotFoundException e) {

                                System.out.println("getCurrentActivityWeakReference catch condition = ");
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onNegativeButton(Object items) {

                            isPromptingDialog = false;
                            System.out.println("getCurrentActivityWeakReference on Dialog Cancel button isPromptingDialog set to = " + isPromptingDialog);

                        }
                    });

        } catch (Exception e) {

            // Clearing the flag when the dialog fails lets a later -999 reply try again.
            isPromptingDialog = false;

            e.printStackTrace();
            System.out.println("getCurrentActivityWeakReference dialog prompt fail");
        }

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        Log.i(tag, "onProgressUpdate()");
    }

    /**
     * After cancel, AsyncTask runs onCancelled instead of onPostExecute, so a cancelled request
     * reaches none of the listeners.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);

        Log.i(tag, "onCancelled(void)");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Log.i(tag, "onCancelled()");
    }


    /**
     * Maps top-level keys code to code, message to status, message_d to message and errorCode to
     * errorCode, and puts every other key into the data map; an exception stops the loop and
     * returns what was filled so far.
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
                if (key.equals("message")) {

                    cr.setStatus(jObj.getString(key));
                    continue;
                }

                if (key.equals("message_d")) {
                    cr.setMessage(jObj.getString(key));
                    continue;
                }


                if (key.equals("errorCode")) {
                    cr.setErrorCode(jObj.getString(key));
                    continue;
                }

                Map<String, Object> data = cr.getData();
                // A nested object becomes a map: arrays inside go through Gson, and every other
                // value is kept as a string, including empty ones, so {"user":{"id":7,"tags":[]}}
                // stores user as {id=7, tags=[]}.
                if (jObj.get(key) instanceof JSONObject) {
                    JSONObject value = (JSONObject) jObj.get(key);
                    Iterator<String> iter2;
                    Map<String, Object> dataInsert = new HashMap<>();
                    iter2 = value.keys();
                    while (iter2.hasNext()) {
                        String key2 = iter2.next();
                        if (value.get(key2) instanceof JSONArray) {
                            dataInsert.put(key2, gson.fromJson(((JSONArray) value.get(key2)).toString(), ArrayList.class));
                        } else {
                            dataInsert.put(key2, value.getString(key2));
                        }
                    }
                    data.put(key, dataInsert);
                } else if (jObj.get(key) instanceof JSONArray) {
                    JSONArray value = (JSONArray) jObj.get(key);
                    // The first element decides how the whole array is read; if it is an object,
                    // every element goes through getJSONObject, and a later non-object element
                    // throws and ends the parse.
                    if (value.length() == 0) {
                        data.put(key, new ArrayList<>());
                    } else if (value.get(0) instanceof JSONObject) {
                        ArrayList<Object> list = new ArrayList<>();
                        for (int t = 0; t < value.length(); t++) {
                            list.add(value.getJSONObject(t));
                        }
                        data.put(key, list);
                    } else {
                        // Gson reads numbers in an untyped ArrayList as Double, so [1,2] becomes
                        // [1.0, 2.0].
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
     * Each of these setters must be called before execute, since the callbacks and request fields
     * are used without null checks.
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

    public void setRequestMethod(CurlWebService.RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setJSONInput(String json) {
        this.jsonInput = json;
    }


}
