/*
 * Sends business profile edits and fetches business details through CurlWebService, showing a
 * translucent loading dialog while requests run. A profile update is two chained POSTs: completion
 * of the picture upload starts the info edit, which reuses the same loading dialog and dismisses
 * it before showing a success alert. Fetching details can go two ways. It can parse the response
 * on a worker thread, write the result to the local business, businessaccount and chatroom tables,
 * and then broadcast a chat refresh. Or it can hand the raw response to a caller's callback, which
 * can build a Business with analyseBusinessDetailCurlResponse. The update methods cast their
 * Context to Activity, so callers must pass an Activity.
 */
package net.meltetro.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;

import org.json.JSONObject;

public class BusinessUtil {

    /**
     * Set once when the class loads, from XunApplication.getContext();
     * analyseBusinessDetailCurlResponse reads the username from it, while the request methods use
     * a local application variable taken from the Context passed in.
     */
    public static XunApplication application = XunApplication.getContext();
    /**
     * Shared by all calls; callAPIGetBusinessDetails reassigns it on each call, and its worker
     * thread reads it later to send the refresh broadcast.
     */
    private static LocalBroadcastManager localBroadcastManager;

    /**
     * Uploads the picture JSON first and, only on success, chains callTheNuxAPIUpdateBusinessInfo
     * with jsonObjectProfile and the same dialog, so one dialog covers both requests. On a task or
     * connection error the dialog is dismissed and the info edit is never sent.
     */
    public static void callTheNuxAPIUpdateBusinessImage(final Context context, String jsonInput, JSONObject jsonObjectProfile){

        // A final copy that the anonymous completion listener below can capture.
        final JSONObject finalJsonObjectProfile = jsonObjectProfile ;

        final XunApplication application = (XunApplication) context.getApplicationContext();

        // Created before the request so the listeners can capture it; it is shown only after the
        // task has been queued.
        final Dialog loadingDialogBS = setupLoadingDialogBS(context);

        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());

        String url = "/xun/app/business/profile_picture/update" ;

        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMethod);

        curlWebService.setJSONInput(jsonInput);

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener(){
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The dialog stays up here; the chained method calls show again, which does
                // nothing while it is already showing, and dismisses it when the edit finishes.
                callTheNuxAPIUpdateBusinessInfo(context, finalJsonObjectProfile, loadingDialogBS);
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener(){
            @Override
            public void onTaskError(CurlResponse response){
                BusinessUtil.dismissLoadingDialogBS((Activity)context, loadingDialogBS);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener(){
            @Override
            public void onConnectionError(CurlResponse response){
                BusinessUtil.dismissLoadingDialogBS((Activity)context, loadingDialogBS);
            }
        });
        // The shared thread pool lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // displayLoadingDialogBS skips the call when the activity is finishing or the dialog is
        // already visible.
        BusinessUtil.displayLoadingDialogBS((Activity)context, loadingDialogBS);

    }

    // this method will call the nux api to send the business profile info
    public static void callTheNuxAPIUpdateBusinessInfo(final Context context, JSONObject jsonObjectProfile, final Dialog loadingDialogBS ){

        // jsonObjectProfile must be non-null, since its toString() becomes the POST body.
        JSONObject data =jsonObjectProfile ;

        final XunApplication application = (XunApplication) context.getApplicationContext();

        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());

        String url = "/xun/app/business/edit" ;

        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMethod);

        curlWebService.setJSONInput(data.toString());

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener(){
            @Override
            public void onTaskCompleted(CurlResponse response) {

                // The loading mask is removed before the success alert appears, and the alert is
                // skipped when the activity is already finishing.
                BusinessUtil.dismissLoadingDialogBS((Activity)context,loadingDialogBS);
                if(!((Activity)context).isFinishing()) {
                    BusinessUtil.promptSuccessDialog(context,response.getMessage());
                }

            }
        });
        // Failures only remove the loading dialog; the user sees no error message from this
        // method.
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener(){
            @Override
            public void onTaskError(CurlResponse response){
                BusinessUtil.dismissLoadingDialogBS((Activity)context, loadingDialogBS);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener(){
            @Override
            public void onConnectionError(CurlResponse response){
                BusinessUtil.dismissLoadingDialogBS((Activity)context, loadingDialogBS);
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // In the picture-update chain the dialog is already showing, so this call leaves it
        // unchanged.
        BusinessUtil.displayLoadingDialogBS((Activity)context, loadingDialogBS);
    }

    /**
     * The alert cannot be cancelled by back or an outside tap; only the OK button closes it, and
     * message is shown exactly as the server returned it.
     */
    public static void promptSuccessDialog(Context context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create();

        builder.show();
    }



    /**
     * Fetches a business profile by jid with a GET and mirrors it locally: the business row whose
     * uuid equals the text before '@' in jid, plus the name columns of businessaccount and
     * chatroom rows keyed by the full jid. jid is appended to the query string unchanged. Errors
     * are ignored, and no dialog or callback reports the result; success ends with a local
     * 'refreshChats' broadcast.
     */
    public static void callAPIGetBusinessDetails(Context context, final String jid){

        final XunApplication application = (XunApplication) context.getApplicationContext();
        // LocalBroadcastManager.getInstance returns one instance per process, so overwriting the
        // static field here leaves earlier worker threads with an equivalent manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // Created on the calling thread and used later by the worker thread for the business table
        // update.
        final BusinessDBHelper businessDBHelper = new BusinessDBHelper(application);
        CurlWebService curlWebService = new CurlWebService(context.getApplicationContext());
        curlWebService.setUrl("/xun/business/profile/get?business_id="+jid);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        // The response is handled on its own thread, as the picture download below needs the
        // network and the listener itself runs on the main thread.
        curlWebService.setTaskCompletedListener(curlResponse -> new Thread(() -> {
            // Stays empty when business_name is absent; both UPDATE statements then set the stored
            // names to an empty string.
            String name = "";

            // getData() must return a map; when it has no xun_business entry, nothing is written
            // and no broadcast is sent.
            Map xunBusiness = (Map) curlResponse.getData().get("xun_business");
            if (xunBusiness == null) {
            } else {
                System.out.print("xunBusiness data return from API==> " +xunBusiness);

                // Each fetched business is saved as followed, not blocked, and owned by the
                // current username.
                Business business = new Business();
                business.setUserBelongID(application.getUsername());
                business.setFollowed(true);
                business.setBlock(false);

                if (xunBusiness.get("uuid") != null)
                    business.setUuid(xunBusiness.get("uuid").toString());
                if (xunBusiness.get("business_email_address") != null)
                    business.setEmail(xunBusiness.get("business_email_address").toString());
                if (xunBusiness.get("business_name") != null) {
                    business.setName(xunBusiness.get("business_name").toString());
                    name = xunBusiness.get("business_name").toString();
                }
                if (xunBusiness.get("business_website") != null)
                    business.setWebsite(xunBusiness.get("business_website").toString());
                if (xunBusiness.get("business_phone_number") != null)
                    business.setPhoneNumber(xunBusiness.get("business_phone_number").toString());
                if (xunBusiness.get("contactUsUrl") != null)
                    business.setContactUsUrl(xunBusiness.get("contactUsUrl").toString());
                if (xunBusiness.get("business_address1") != null)
                    business.setAddress1(xunBusiness.get("business_address1").toString());
                if (xunBusiness.get("business_address2") != null)
                    business.setAddress2(xunBusiness.get("business_address2").toString());
                if (xunBusiness.get("business_city") != null)
                    business.setCity(xunBusiness.get("business_city").toString());
                if (xunBusiness.get("business_state") != null)
                    business.setState(xunBusiness.get("business_state").toString());
                if (xunBusiness.get("business_postal") != null)
                    business.setPostal(xunBusiness.get("business_postal").toString());
                if (xunBusiness.get("business_country") != null)
                    business.setCountry(xunBusiness.get("business_country").toString());
                if (xunBusiness.get("business_info") != null)
                    business.setInfo(xunBusiness.get("business_info").toString());
                if (xunBusiness.get("business_profile_picture_url") != null) {
                    // An empty, single-space or "undefined" value clears the stored image instead
                    // of attempting a download.
                    if (xunBusiness.get("business_profile_picture_url").toString().equals("") || xunBusiness.get("business_profile_picture_url").toString().equals("undefined") ||
                            (xunBusiness.get("business_profile_picture_url").toString().equals(" ")) || (xunBusiness.get("business_profile_picture_url").toString() == null)) {
                        business.setImage(null);
                    } else {
                        String business_pic_url_link = xunBusiness.get("business_profile_picture_url").toString();
                        // The check is a substring test anywhere in the URL, so "logo.png?size=2"
                        // is downloaded, while a .webp or .gif link clears the image.
                        if (business_pic_url_link.contains(".jpg") || business_pic_url_link.contains(".png")) {
                            // Starting empty means a malformed URL leaves zero bytes, which
                            // decodeByteArray turns into a null Bitmap, so the image is cleared.
                            byte[] image = new byte[0];
                            try {
                                image = General.fromUrlToByteArray(new URL(business_pic_url_link));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            // Decoding only checks that the bytes form a valid image; the raw
                            // bytes are stored, not the Bitmap.
                            Bitmap bmImage = BitmapFactory.decodeByteArray(image, 0, image.length);

                            if (bmImage != null)
                                business.setImage(image);
                            else
                                business.setImage(null);
                        } else {
                            business.setImage(null);
                        }
                    }
                }
                // "1" gives verified, while "0" or a missing field gives unverified; a non-integer
                // string such as "1.0" makes Integer.valueOf throw NumberFormatException.
                if (xunBusiness.get("business_verified") != null && (Integer.valueOf(xunBusiness.get("business_verified").toString())) == 1)
                    business.setVerified(true);
                else
                    business.setVerified(false);
                // A missing status is stored as 0; a present value must parse as an integer.
                if (xunBusiness.get("business_status") != null)
                    business.setStatus(Integer.valueOf(xunBusiness.get("business_status").toString()));
                else
                    business.setStatus(0);
                // A missing company size becomes an empty string instead of null.
                if (xunBusiness.get("business_company_size") != null) {
                    business.setCompanySize(xunBusiness.get("business_company_size").toString());
                } else {
                    business.setCompanySize("");
                }
                if (xunBusiness.get("business_created_date") != null) {
                    String createdDATE = xunBusiness.get("business_created_date").toString();

                    // The trailing Z is matched as a literal character, so the formatter's zone is
                    // set to UTC. If parsing fails, createdDate is left unset.
                    // Only a missing field falls back to the current time.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        Date date = sdf.parse(createdDATE);
                        business.setCreatedDate(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else
                    business.setCreatedDate(new java.util.Date());
                //Update local
                // quotes are doubled so names and ids cannot break out of the SQL literal
                String safeName = name.replace("'", "''");
                String safeJid = jid.replace("'", "''");
                // Run as literal SQL through DatabaseHelper.freeStyleSelect, matching rows by the
                // full jid, whereas the business table row is matched by its uuid part only.
                String businessSelect = "UPDATE businessaccount SET business_name ='"
                        + safeName
                        +  "' WHERE business_jid ='"
                        + safeJid
                        +"'";
                String chatroomSelect = "UPDATE chatroom SET chatroom_name ='"
                        + safeName
                        +  "' WHERE chatroom_id ='"
                        + safeJid
                        +"'";

                // jidParts[0] is the text before the first '@', or the whole jid when it has none.
                String[] jidParts = jid.split("\\@");
                // All three writes finish before the broadcast, so receivers see the new name in
                // every table.
                businessDBHelper.updateBusinessTable(business,"business_uuid = ?", new String[]{jidParts[0]});
                DatabaseHelper.freeStyleSelect(businessSelect);
                DatabaseHelper.freeStyleSelect(chatroomSelect);
                Intent intent = new Intent();
                intent.setAction("refreshChats");
                // Sent through LocalBroadcastManager, so only receivers registered inside this app
                // process get it.
                localBroadcastManager.sendBroadcast(intent);
            }
        }).start());

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener(){
            @Override
            public void onTaskError(CurlResponse response){
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener(){
            @Override
            public void onConnectionError(CurlResponse response){
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sends the same GET as callAPIGetBusinessDetails but neither parses nor stores anything.
     * Completion and task errors both pass the CurlResponse to businessUtilCallback, so the
     * callback must tell success from failure itself. A connection error calls nothing back.
     */
    public static void callTheNuxAPIGetBusinessDetail(Context context, String jid, BusinessUtilCallback businessUtilCallback){

        final XunApplication application = (XunApplication) context.getApplicationContext();

        CurlWebService curlWebService = new CurlWebService(context.getApplicationContext());
        curlWebService.setUrl("/xun/business/profile/get?business_id="+jid);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setTaskCompletedListener(completedCurlResponse -> {
            businessUtilCallback.onAPICallbackListener(completedCurlResponse);
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener(){
            @Override
            public void onTaskError(CurlResponse response){
                businessUtilCallback.onAPICallbackListener(response);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener(){
            @Override
            public void onConnectionError(CurlResponse response){
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a Business from a detail response using the same field rules as
     * callAPIGetBusinessDetails, but returns it instead of saving it. It can fetch the picture
     * bytes from their URL while it runs, so call it off the main thread, as
     * callAPIGetBusinessDetails does with its own copy of this logic.
     */
    public static Business analyseBusinessDetailCurlResponse(CurlResponse curlResponse){
        Business business = null;

        // curlResponse.getData() must be non-null; only the xun_business entry is read.
        Map xunBusiness = (Map) curlResponse.getData().get("xun_business");
        if (xunBusiness == null) {
        } else {
            System.out.print("xunBusiness data return from API==> " +xunBusiness);

            business = new Business();
            // The owner comes from the static application field, not from any Context argument.
            business.setUserBelongID(application.getUsername());
            business.setFollowed(true);
            business.setBlock(false);

            if (xunBusiness.get("uuid") != null)
                business.setUuid(xunBusiness.get("uuid").toString());
            if (xunBusiness.get("business_email_address") != null)
                business.setEmail(xunBusiness.get("business_email_address").toString());
            if (xunBusiness.get("business_name") != null) {
                business.setName(xunBusiness.get("business_name").toString());
                String name = xunBusiness.get("business_name").toString();
            }
            if (xunBusiness.get("business_website") != null)
                business.setWebsite(xunBusiness.get("business_website").toString());
            if (xunBusiness.get("business_phone_number") != null)
                business.setPhoneNumber(xunBusiness.get("business_phone_number").toString());
            if (xunBusiness.get("contactUsUrl") != null)
                business.setContactUsUrl(xunBusiness.get("contactUsUrl").toString());
            if (xunBusiness.get("business_address1") != null)
                business.setAddress1(xunBusiness.get("business_address1").toString());
            if (xunBusiness.get("business_address2") != null)
                business.setAddress2(xunBusiness.get("business_address2").toString());
            if (xunBusiness.get("business_city") != null)
                business.setCity(xunBusiness.get("business_city").toString());
            if (xunBusiness.get("business_state") != null)
                business.setState(xunBusiness.get("business_state").toString());
            if (xunBusiness.get("business_postal") != null)
                business.setPostal(xunBusiness.get("business_postal").toString());
            if (xunBusiness.get("business_country") != null)
                business.setCountry(xunBusiness.get("business_country").toString());
            if (xunBusiness.get("business_info") != null)
                business.setInfo(xunBusiness.get("business_info").toString());
            if (xunBusiness.get("business_profile_picture_url") != null) {
                if (xunBusiness.get("business_profile_picture_url").toString().equals("") || xunBusiness.get("business_profile_picture_url").toString().equals("undefined") ||
                        (xunBusiness.get("business_profile_picture_url").toString().equals(" ")) || (xunBusiness.get("business_profile_picture_url").toString() == null)) {
                    business.setImage(null);
                } else {
                    String business_pic_url_link = xunBusiness.get("business_profile_picture_url").toString();
                    if (business_pic_url_link.contains(".jpg") || business_pic_url_link.contains(".png")) {
                        byte[] image = new byte[0];
                        try {
                            image = General.fromUrlToByteArray(new URL(business_pic_url_link));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        Bitmap bmImage = BitmapFactory.decodeByteArray(image, 0, image.length);

                        if (bmImage != null)
                            business.setImage(image);
                        else
                            business.setImage(null);
                    } else {
                        business.setImage(null);
                    }
                }
            }
            // Same rule as the stored path: only a value that parses to 1 means verified.
            if (xunBusiness.get("business_verified") != null && (Integer.valueOf(xunBusiness.get("business_verified").toString())) == 1)
                business.setVerified(true);
            else
                business.setVerified(false);
            if (xunBusiness.get("business_status") != null)
                business.setStatus(Integer.valueOf(xunBusiness.get("business_status").toString()));
            else
                business.setStatus(0);
            if (xunBusiness.get("business_company_size") != null) {
                business.setCompanySize(xunBusiness.get("business_company_size").toString());
            } else {
                business.setCompanySize("");
            }
            // Parsed in UTC as in callAPIGetBusinessDetails; a parse failure leaves createdDate
            // unset, while a missing field gets the current time.
            if (xunBusiness.get("business_created_date") != null) {
                String createdDATE = xunBusiness.get("business_created_date").toString();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    Date date = sdf.parse(createdDATE);
                    business.setCreatedDate(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else
                business.setCreatedDate(new java.util.Date());
        }
        // null when xun_business was absent, so callers must check before using it.
        return business ;
    }

    // An interface to define the callback method
    public interface BusinessUtilCallback {
        /**
         * Receives the CurlResponse as an Object on both success and task error.
         */
        void onAPICallbackListener(Object data);
    }


    // =========================  LOADING PROCESS DIALOG related methods ============================>
    public static Dialog setupLoadingDialogBS(Context context){
        // Theme_Translucent plus the dialog_background_mask colour gives a full-screen mask over
        // the activity, with the dialog_loading layout on top.
        final Dialog loadingDialog = new Dialog(context, android.R.style.Theme_Translucent);

        // hides the title of the loadingDialog
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // set the outside of the loading dialog is cannot be cancelled
        loadingDialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because setContentView attaches it; the root view of
        // dialog_loading must be a LinearLayout, or this cast fails.
        LinearLayout loadingView = (LinearLayout) inflater.inflate(R.layout.dialog_loading, null, false);
        loadingDialog.setContentView(loadingView);

        return loadingDialog;
    }

    /**
     * Shows the dialog only while the activity is running and the dialog is hidden, so repeated
     * calls during chained requests do not stack. Exceptions are printed, not thrown.
     */
    public static void displayLoadingDialogBS(Activity activity, Dialog loadingDialog){

        try{
            if(!activity.isFinishing()){
                if(loadingDialog != null){ // prevent nullpointer exception
                    if(!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The dialog is dismissed even when the activity is finishing. Any exception from dismiss() is
     * printed and swallowed.
     */
    public static void dismissLoadingDialogBS(Activity activity, Dialog loadingDialog ){
        try{
            if(loadingDialog != null){ // prevent nullpointer exception
                // The isShowing check lets both the error and completion paths call this without
                // failing on an already-dismissed dialog.
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
