package net.meltetro;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import net.meltetro.helper.MessageLogDBHelper;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CSVUtils;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;

/**
 * Application object that runs message-log and KYC file uploads and holds the accessors for the
 * "xunPreferences" file.
 */
public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    //set context
    private static Context context;
    //set Tag value
    private String tag = getClass().getSimpleName();
    //set date for message log
    private String lastLogSentManualDate, lastLogSentDate;
    //executor for manual message log upload
    private ThreadPoolExecutor manualSendMessageLogExecutor;
    //KYC file upload callbacks by request id
    private volatile int lastkycReqId;
    /**
     * Filled by kycFileUploading under the current lastkycReqId and read back from background
     * threads under whatever value lastkycReqId holds when that upload finishes.
     */
    private final HashMap<Integer, onKYCSendFileResultCallback> KYCSendFileCallbacks;
    //callback for KYC file upload result
    public interface onKYCSendFileResultCallback{
        /**
         * resultCode is 0 after a 200, 201 or 204 reply and -1 after an IOException during the
         * upload.
         */
        void onKYCSendFileResult(int resultCode);
    }

    /**
     * Asks the backend for a put_url for sourceFile, then hands off to logFileUploading. The file
     * name and size go into the query string, so the file must be fully written before this call.
     * On a task or connection error the file is deleted and lastLogSentManualDate is cleared, so
     * the next manual run starts again from lastLogSentDate (or two days ago) instead of the day
     * after the failed one.
     */
    public void requestLinkFromBackendForLog(File sourceFile, String logDate, long getLogDateEndTimestamp, String action, boolean isStopManualUploadLog) {
        //create username value to encode
        String username = "";
        //encode username for the url
        try {
            // UTF-8 is a charset every Java platform must support. Encoding keeps characters such
            // as '+' or '@' intact inside the query string.
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //set api url
        String apiUrl = "/xun/app/message/transaction/upload?filename=" + sourceFile.getName() + "&content_type=text/csv&size=" + sourceFile.length() + "&mobile=" + username;
        //call CurlWebservice to access api
        CurlWebService webservice = new CurlWebService(getApplicationContext());
        //set url for webservice
        webservice.setUrl(apiUrl);
        //set request type for webservice
        webservice.setRequestMethod(CurlWebService.RequestMethod.GET);
        //upload json value
        webservice.setJSONInput("");
        //define onTaskComplete function for webservice
        webservice.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                //receive assigned link
                String putURL = curlResponse.getData().get("put_url").toString();
                //call logFileUploading function
                logFileUploading(sourceFile, putURL, "text/csv", logDate, getLogDateEndTimestamp, action, isStopManualUploadLog);
            }
        });
        //on task error, delete the file and reset the manual log date
        webservice.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                sourceFile.delete();
                lastLogSentManualDate = "";
            }
        });
        //on connection error, delete the file and reset the manual log date
        webservice.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                sourceFile.delete();
                lastLogSentManualDate = "";
            }
        });
        //initialize executeOnExecutor function for webservice
        webservice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * PUTs sourceFile to putURL, then continues by action. auto_upload records the date, deletes
     * rows up to the end of that day and chains to uploadMessageLogToBackend. manual_upload
     * records the date and either queues the next day or shuts the manual executor down. Whatever
     * path is taken, the finally block deletes the file and clears lastLogSentManualDate.
     */
    private void logFileUploading(final File sourceFile, final String putURL, final String contentType, final String logDate, final long getLogDateEndTimestamp, final String action, final boolean isStopManualUploadLog) {
        //initialize AsyncTask initialization
        new AsyncTask<Void, Void, Void>() {
            //defineBackground Function
            @Override
            protected Void doInBackground(Void... params) {
                //set source file size
                long sourceFileSize = sourceFile.length();
                //set connection
                HttpURLConnection connection = null;
                //open file by InputStream
                FileInputStream inputStream = null;
                //set url
                URL url = null;
                //OPEN INPUT STREAM
                try {
                    // The size is read before the file is opened. The fixed-length streaming mode
                    // set below requires the bytes written to equal that size exactly, so the file
                    // must not change while it uploads.
                    inputStream = new FileInputStream(sourceFile);
                    //set URL value
                    url = new URL(putURL);
                    //write on log putURL
                    Log.i(tag, "putUrl = " + url);
                    //open url connection
                    connection = (HttpURLConnection) url.openConnection();
                    //send the request to put the file to given put url
                    connection.setRequestMethod("PUT");
                    //disable caches for the connection
                    connection.setUseCaches(false);
                    //allow to write request body to connection
                    connection.setDoOutput(true);
                    //allow to process data from connection
                    connection.setDoInput(true);
                    //set fixed length for connection
                    connection.setFixedLengthStreamingMode((int)sourceFileSize);
                    //set connection property
                    connection.setRequestProperty("content-type", contentType);
                }catch (FileNotFoundException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                }
                //START UPLOAD FILE
                try {
                    //get outputstream of connection
                    OutputStream output = connection.getOutputStream();
                    //read file as buffer
                    BufferedInputStream inputBuffer = new BufferedInputStream(inputStream);
                    //transfer the buffer by chunks to the destination
                    byte[] buffer = new byte[4096];

                    // Copies in 4096-byte chunks until read() returns -1. For example, a
                    // 10,000-byte file goes out as 4096 + 4096 + 1808.
                    try {
                        int bytesRead = -1;
                        while ((bytesRead = inputBuffer.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        System.out.println("PRINT finally");
                        // Closing the output ends the request body, which must happen before
                        // getResponseCode() reads the reply. Errors on close are ignored.
                        try {
                            inputBuffer.close();
                            output.close();
                        } catch (IOException e) {
                        }
                    }

                    //set responsecode
                    int responseCode = connection.getResponseCode();
                    //put responsecode
                    System.out.println("PRINT STATUS-" + responseCode);
                    Log.d(tag, "doInBackground: PRINT STATUS-"+ responseCode);
                    //condition to achieve different functions for particulat response code
                    if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                        // Only 200, 201 and 204 count as success. Any other code deletes the file
                        // and throws, so the catch below runs and no follow-up upload is started.
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                            case HttpURLConnection.HTTP_CREATED:
                                break;
                            default:
                                sourceFile.delete();
                                lastLogSentManualDate = "";
                                throw new IOException ("Error response " + responseCode + " from server during file upload: " + connection.getResponseMessage() + ", file size: " + sourceFileSize + ", put URL: " + url);
                        }
                    }
                    //delete file upon uploading successed
                    sourceFile.delete();
                    //condition for diff action
                    if (action.equals("auto_upload")) {
                        //update last log date value
                        setLastLogSentDate(logDate);
                        //open message log database
                        MessageLogDBHelper mMessageLogDb = new MessageLogDBHelper(context);
                        //set conditions
                        String selection = "msg_timestamp <= ?";
                        // The condition is <= the end of the uploaded day, so rows from every
                        // earlier day are deleted too, not only that day's.
                        String[] selectionArgs = { String.valueOf(getLogDateEndTimestamp) };
                        mMessageLogDb.deleteMessageLog(selection, selectionArgs);
                        //call uploadMessageLogToBackend function
                        uploadMessageLogToBackend();
                    } else if (action.equals("manual_upload")) {
                        lastLogSentManualDate = logDate;
                        // True only when the uploaded day was today, which is the last day in the
                        // chain.
                        if (!isStopManualUploadLog) {
                            //call manualUploadMessageLogToBackend function
                            manualUploadMessageLogToBackend();
                        } else {
                            lastLogSentManualDate = "";
                            // shutdown() lets already queued tasks finish but accepts no new ones.
                            manualSendMessageLogExecutor.shutdown();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                } finally {
                    //disconnect connection
                    if (connection != null) {
                        connection.disconnect();
                    }
                    //delete the file and reset the manual log date
                    sourceFile.delete();
                    lastLogSentManualDate = "";
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same PUT flow as logFileUploading, but it reports to the registered callback instead of
     * chaining more uploads. The file is deleted on every path.
     */
    public void kycFileUploading(final File sourceFile, final String putURL, final String contentType, final onKYCSendFileResultCallback mKYCSendFileCallback) {
        // Registered before the task starts, so the lookup in the background thread finds an entry
        // for this id.
        KYCSendFileCallbacks.put(lastkycReqId, mKYCSendFileCallback);
        //initialize AsyncTask initialization
        new AsyncTask<Void, Void, Void>() {
            //define background function
            @Override
            protected Void doInBackground(Void... params) {
                //set source file size
                long sourceFileSize = sourceFile.length();
                //set connection
                HttpURLConnection connection = null;
                //open file by InputStream
                FileInputStream inputStream = null;
                //set url
                URL url = null;
                //OPEN INPUT STREAM
                try {
                    inputStream = new FileInputStream(sourceFile);
                    //set URL value
                    url = new URL(putURL);
                    //write on log putURL
                    Log.i(tag, "putUrl = " + url);
                    //open url connection
                    connection = (HttpURLConnection) url.openConnection();
                    //send the request to put the file to given put url
                    connection.setRequestMethod("PUT");
                    //disable caches for the connection
                    connection.setUseCaches(false);
                    //allow to write request body to connection
                    connection.setDoOutput(true);
                    //allow to process data from connection
                    connection.setDoInput(true);
                    //set fixed length for connection
                    connection.setFixedLengthStreamingMode((int)sourceFileSize);
                    //set connection property
                    connection.setRequestProperty("content-type", contentType);
                }catch (FileNotFoundException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (ProtocolException ex) {
                    System.out.println("ERROR-" + ex);
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                }
                //START UPLOAD FILE
                try {
                    //get outputstream of connection
                    OutputStream output = connection.getOutputStream();
                    //read file as buffer
                    BufferedInputStream inputBuffer = new BufferedInputStream(inputStream);
                    //transfer the buffer by chunks to the destination
                    byte[] buffer = new byte[4096];
                    try {
                        int bytesRead = -1;
                        while ((bytesRead = inputBuffer.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        System.out.println("PRINT finally");
                        try {
                            inputBuffer.close();
                            output.close();
                        } catch (IOException e) {
                        }
                    }

                    //set responsecode
                    int responseCode = connection.getResponseCode();
                    //put responsecode
                    System.out.println("PRINT STATUS-" + responseCode);
                    Log.d(tag, "kycFileUploading: PRINT STATUS-"+ responseCode);
                    //condition to achieve different functions for particulat response code
                    if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                break;
                            case HttpURLConnection.HTTP_CREATED:
                                break;
                            default:
                                sourceFile.delete();
                                lastLogSentManualDate = "";
                                throw new IOException ("Error response " + responseCode + " from server during file upload: " + connection.getResponseMessage() + ", file size: " + sourceFileSize + ", put URL: " + url);
                        }
                    }
                    //delete file upon uploading successed
                    sourceFile.delete();
                    //send success msg to specified KYC request id
                    KYCSendFileCallbacks.get(lastkycReqId).onKYCSendFileResult(0);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR-" + e);
                    // The lookup uses lastkycReqId as it is now, not as it was when the upload
                    // began.
                    KYCSendFileCallbacks.get(lastkycReqId).onKYCSendFileResult(-1);
                } finally {
                    //disconnect connection
                    if (connection != null) {
                        connection.disconnect();
                    }
                    //delete the file and reset the manual log date
                    sourceFile.delete();
                    lastLogSentManualDate = "";
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads one day of message log per task and then queues the next day, either from
     * logFileUploading after a successful PUT or directly below when the day has no records. The
     * start day is the day after lastLogSentManualDate if that is set, otherwise the day after
     * lastLogSentDate, otherwise two days ago.
     */
    public void manualUploadMessageLogToBackend() {
        // After shutdown() and before termination, execute() on this pool would throw
        // RejectedExecutionException, so no further day is queued while it drains.
        if(manualSendMessageLogExecutor != null && manualSendMessageLogExecutor.isTerminating())return;
        // A shut-down pool cannot be reused, so a new one is built. That is how a manual upload
        // can start again after an earlier chain ended with shutdown().
        if(manualSendMessageLogExecutor == null || manualSendMessageLogExecutor.isShutdown()){
            // Core and maximum are both twice the core count, e.g. 4 cores gives 8 threads. With
            // the unbounded LinkedBlockingQueue the pool never grows past that, and extra tasks
            // wait in the queue.
            int threadNum = Runtime.getRuntime().availableProcessors();
            manualSendMessageLogExecutor = new ThreadPoolExecutor(threadNum * 2, threadNum * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        Runnable runnableTask = new Runnable() {
            @Override
            public void run() {
                boolean isStopManualUploadLog = false;
                String startLogDate;
                long getLogDateTimestamp;
                long getLogDateEndTimestamp;

                if (lastLogSentManualDate.isEmpty()) {
                    if (lastLogSentDate.isEmpty()) {
                        startLogDate = DateTimeFormatting.getTwoDaysAgoDate();
                    } else {
                        startLogDate = DateTimeFormatting.getNextDayDate(lastLogSentDate);
                    }
                } else {
                    // Once the manual date has reached today, today is queried again and this run
                    // is marked as the last, so the chain stops after it.
                    if (lastLogSentManualDate.equals(DateTimeFormatting.getTodayDate())) {
                        startLogDate = lastLogSentManualDate;
                        isStopManualUploadLog = true;
                    } else {
                        startLogDate = DateTimeFormatting.getNextDayDate(lastLogSentManualDate);
                    }
                }

                // The window covers one whole day with both ends inclusive. For example, a start
                // of 1,000,000,000,000 gives an end of 1,000,086,399,999, so the next day's window
                // begins at 1,000,086,400,000 without overlap.
                getLogDateTimestamp = DateTimeFormatting.getTimestampForLogDate(startLogDate);
                //last millisecond of the log date
                getLogDateEndTimestamp = getLogDateTimestamp + 86400000 - 1;

                //extracting data from message log table
                MessageLogDBHelper mMessageLogDb = new MessageLogDBHelper(context);
                //set column names for message_log table
                ArrayList<String> columnNames = new ArrayList<String>() {
                    {
                        add("msg_id");
                        add("sender_jid");
                        add("msg_timestamp");
                        add("receiver_jid");
                        add("stanza_type");
                        add("transmit_type");
                    }
                };
                // Both bounds are longs, so concatenating them needs no quoting. The inclusive <=
                // matches the end value computed above.
                String selection = "msg_timestamp >= " + getLogDateTimestamp + " AND msg_timestamp <= " + getLogDateEndTimestamp;

                //message log records of the log date
                final List beforeMessageLogList = new ArrayList<>();

                beforeMessageLogList.addAll(mMessageLogDb.queryMessageLogTable(columnNames, selection, null, null, null));

                //run through the condition if messageLog is not empty
                if (!beforeMessageLogList.isEmpty()) {
                    FileWriter fileWriter;
                    File sourceFileLog = General.createCSVFile(context, "transactionRecordv2_" + "_" + startLogDate + "_" + General.generateCustomisedString());
                    try {
                        fileWriter = new FileWriter(sourceFileLog);
                        List afterMessageLogList = new ArrayList<>();
                        afterMessageLogList.addAll(CSVUtils.messageLogObjectToList(beforeMessageLogList));

                        for (int index =0; index < afterMessageLogList.size(); index++) {
                            Log.i(tag, "list = " + afterMessageLogList.get(index).toString());
                            CSVUtils.writeLine(fileWriter, (List) afterMessageLogList.get(index));
                        }
                        // The writer must be flushed and closed before the link request, because
                        // that request sends sourceFile.length() as the size and the PUT streams
                        // exactly that many bytes.
                        fileWriter.flush();
                        fileWriter.close();

                        requestLinkFromBackendForLog(sourceFileLog, startLogDate, getLogDateEndTimestamp, "manual_upload", isStopManualUploadLog);
                    } catch (Exception e) {
                        // Any failure here leaves lastLogSentManualDate unchanged and queues no
                        // further day, so the chain ends until manualUploadMessageLogToBackend is
                        // called again.
                        e.printStackTrace();
                    }
                } else {
                    // A day with no records counts as done without any network call, and the next
                    // day is queued at once.
                    lastLogSentManualDate = startLogDate;
                    if (!isStopManualUploadLog) {
                        manualUploadMessageLogToBackend();
                    } else {
                        manualSendMessageLogExecutor.shutdown();
                        lastLogSentManualDate = "";
                    }
                }
            }
        };
        manualSendMessageLogExecutor.execute(runnableTask);
    }

    private boolean isNetworkConnected() {
        //network connectivity testing
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that some active network exists; getActiveNetworkInfo() returns null when
        // there is none.
        return (cm.getActiveNetworkInfo() != null);
    }

    /**
     * Inserts a wallet row when no row of this type exists; otherwise updates the row matching
     * both the type and the current account ID.
     */
    private void queryWalletTable (String name, String type, String shortName, String feeType, long createdTimestamp, long updatedTimestamp, String physicalValueCurrency, String cryptoBalance, String unitChange, String confirmationTarget, String minerFee, int sequence) {
        WalletDBHelper walletDb = new WalletDBHelper(getApplicationContext());

        ArrayList<String> columns = new ArrayList<String>() {
            {
                add("type");
            }
        };

        //escape quotes in the literal value
        String selection = "type = '" + String.valueOf(type).replace("'", "''") + "'";
        String sortOrder = "sequence ASC";

        List<Wallet> mWallet = walletDb.selectWalletTable(columns, selection, null, sortOrder, null);
        // A new row gets a fresh random UUID and createdTimestamp. The update path sets
        // updatedTimestamp instead and carries no id, type or shortName.
        if (mWallet.isEmpty()) {
            //create wallet object to insert
            Wallet mWalletEntity = new Wallet();
            //generate an id
            String id = UUID.randomUUID().toString();
            //create new wallet object with the info
            mWalletEntity.setCreatedTimestamp(createdTimestamp);
            mWalletEntity.setCryptoBalance(cryptoBalance);
            mWalletEntity.setPhysicalValueCurrency(physicalValueCurrency);
            mWalletEntity.setName(name);
            mWalletEntity.setType(type);
            mWalletEntity.setFeeType(feeType);
            mWalletEntity.setShortName(shortName);
            mWalletEntity.setId(id);
            mWalletEntity.setUnitChange(unitChange);
            mWalletEntity.setConfirmationTarget(confirmationTarget);
            mWalletEntity.setMinerFee(minerFee);
            mWalletEntity.setSequence(sequence);
            mWalletEntity.setAccountID(getAccountID());
            walletDb.insertWalletTable(mWalletEntity);
        } else {
            //get wallet object to update
            Wallet mWalletEntity = new Wallet();
            //set up wallet object
            mWalletEntity.setUpdatedTimestamp(updatedTimestamp);
            mWalletEntity.setCryptoBalance(cryptoBalance);
            mWalletEntity.setPhysicalValueCurrency(physicalValueCurrency);
            mWalletEntity.setUnitChange(unitChange);
            mWalletEntity.setConfirmationTarget(confirmationTarget);
            mWalletEntity.setName(name);
            mWalletEntity.setMinerFee(minerFee);
            mWalletEntity.setFeeType(feeType);
            mWalletEntity.setSequence(sequence);
            String selectionWallet = "type =? and accountID = ?";
            String[] selectionArgsWallet = {type, getAccountID()};
            walletDb.updateWalletTable(mWalletEntity, selectionWallet, selectionArgsWallet);
        }
    }

    /**
     * All preference accessors read and write the single private file "xunPreferences", so the key
     * names must stay stable to keep stored values.
     */
    public Boolean getisUplineAdded() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean isUplineAdded = sharedPref.getBoolean("isUplineAdded", false);
        return isUplineAdded;
    }

    public void setisUplineAdded(boolean isUplineAdded) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isUplineAdded", isUplineAdded);
        editor.apply();
        editor.commit();
    }

    public Boolean getIsUplineBonusReceived() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean isUplineBonusReceived = sharedPref.getBoolean("isUplineBonusReceived", false);
        return isUplineBonusReceived;
    }

    public void setIsUplineBonusReceived(boolean isUplineBonusReceived) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isUplineBonusReceived", isUplineBonusReceived);
        editor.apply();
        editor.commit();
    }

    public String getDefaultCoin() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String defaultCoin = sharedPref.getString("defaultCoin", "");
        return defaultCoin;
    }

    public void setDefaultCoin(String defaultCoin) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("defaultCoin", defaultCoin);
        editor.apply();
        editor.commit();
    }

    public Boolean getEtherUpgradeDone() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean isEtherUpgradeDone = sharedPref.getBoolean("etherUpgradeDone", false);
        return isEtherUpgradeDone;
    }

    public void setEtherUpgradeDone(Boolean etherUpgradeDone) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("etherUpgradeDone", etherUpgradeDone);
        editor.apply();
        editor.commit();
    }

    public String getAccountID() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // Returns "" when no account has been stored. queryWalletTable uses this value as the
        // accountID filter.
        String accountID = sharedPref.getString("accountID", "");
        return accountID;
    }

    public void setAccountID(String accountID) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("accountID", accountID);
        editor.apply();
        editor.commit();
    }

    public Boolean getAuthWalletOpen() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written, unlike most flags here, which
        // default to false.
        Boolean authWalletOpen = sharedPref.getBoolean("authWalletOpen", true);
        return authWalletOpen;
    }

    public void setAuthWalletOpen(Boolean authWalletOpen) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("authWalletOpen", authWalletOpen);
        editor.apply();
        editor.commit();
    }

    public Boolean getWalletVerified() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // Also defaults to true when the key has never been written.
        Boolean walletVerified = sharedPref.getBoolean("walletVerified", true);
        return walletVerified;
    }

    public void setWalletVerified(Boolean walletVerified) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("walletVerified", walletVerified);
        editor.apply();
        editor.commit();
    }

    public boolean getHasPrivateKeyBackup() {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // The stored key is "privateKeyBackup", not the method name, and changing it would lose
        // existing values.
        boolean hasPrivateKeyBackup = sharedPref.getBoolean("privateKeyBackup", false);
        return hasPrivateKeyBackup;
    }

    public void setHasPrivateKeyBackup(boolean hasPrivateKeyBackup) {
        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("privateKeyBackup", hasPrivateKeyBackup);
        editor.apply();
        editor.commit();
    }

}
