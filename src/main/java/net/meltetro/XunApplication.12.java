package net.meltetro;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChatUser;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.receiver.LivechatPrompt;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private String tag = this.getClass().getSimpleName();
    public int livechatPromptMinute = 3;
    /**
     * Delay, in seconds, before the LivechatPrompt alarm fires.
     */
    public int livechatPromptIntervalSec = 10;
    private String businessID = "";
    private boolean livechatTimerStarted;
    private boolean livechatFirstTimerStarted;
    private LocalBroadcastManager localBroadcastManager;

    public ArrayList<MarketplaceCurrencyListing> marketplaceCurrencyList;
    public ArrayList<MarketplaceCurrencyListing> marketplaceCryptoToAcceptList;
    public ArrayList<MarketplaceCurrencyListing> marketplaceCryptoCurrencyList;

    public void scheduleLivechatDetailIQ(){
        // Repeat calls do nothing while this flag is set. This method only sets it and nothing in
        // it clears it, so the alarm below is armed once per flag cycle.
        if(!livechatTimerStarted) {
            livechatTimerStarted = true;
            // The details query is tried only on the first scheduling. If the connection is down,
            // this call only starts connecting and sends nothing; the query goes out only when
            // already connected.
            if (!livechatFirstTimerStarted) {
                livechatFirstTimerStarted = true;
                try {
                    if (!MyXMPP.connection.isConnected()) {
                        MyXMPP.connection.connect();
                    } else {
                        callLivechatDetailIQ();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(this, LivechatPrompt.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // One-shot wake-up alarm delivered to LivechatPrompt. With livechatPromptIntervalSec =
            // 10 it fires at now + 10 000 ms. The product is int arithmetic, so values above 2 147
            // 483 seconds overflow. The PendingIntent uses request code 0 and the same intent each
            // time, so setting it again replaces a pending alarm rather than adding one.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + livechatPromptIntervalSec * 1000, pendingIntent);
        }
    }

    public void callLivechatDetailIQ(){
        Calendar rightNow = Calendar.getInstance();
        LiveChatUserDBHelper liveChatUserDBHelper = new LiveChatUserDBHelper(this);

        ArrayList<String> attributeArrayList = new ArrayList<>();
        attributeArrayList.add("chatroom_jid");
        attributeArrayList.add("business_jid");
        // open live chat rooms updated within the last livechatPromptMinute minutes
        String selection="chatroom_status ='open' AND record_type = 'LC' AND chatroom_jid LIKE '%@livechat.%' AND " +
                "updated_timestamp >= '"+(System.currentTimeMillis() - (livechatPromptMinute*60*1000))+"' ";

        // With livechatPromptMinute = 3 the cutoff is now minus 180 000 ms.
        final ArrayList<LiveChatUser> liveChatUserArrayList = liveChatUserDBHelper.selectLiveChatUserTableQuery(
                attributeArrayList,selection,null,null,null);

        final IQ iq = new IQ("query", "urn:xmpp:xun:livechat:details") {
            @Override
            protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                for(int i=0;i<liveChatUserArrayList.size();i++) {

                    xml.halfOpenElement("item");
                    xml.attribute("chat_room_jid", liveChatUserArrayList.get(i).getChatroomJID());
                    // Only the part before the first '@' is sent; a value without '@' is sent
                    // whole.
                    xml.attribute("business_id", liveChatUserArrayList.get(i).getBusinessJID().split("@")[0]);
                    xml.closeEmptyElement();
                }
                return xml;
            }
        };
        // The IQ is built even when no room matched, but it is only sent when at least one did.
        if(liveChatUserArrayList.size()>0) {
            try {
                Jid jidFrom = JidCreate.from(MyXMPP.getLoginUser() + "@" + "prod.xun.global");
                iq.setType(IQ.Type.get);
                iq.setFrom(jidFrom);
                iq.setStanzaId();
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }

            Log.i("TWS test", "IQ Stanza: " + iq.toXML(null));
            try {
                // Sending is skipped when there is no connection object. A dropped connection or
                // an interrupt is only logged, with no retry.
                if (MyXMPP.connection != null) {
                    MyXMPP.connection.sendStanza(iq);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("TWS test", ">>>>>3");
            }
        }
    }

    /**
     * Keyed by the caller's request code. Entries are only added or replaced in these methods,
     * never removed here.
     */
    private final HashMap<Integer, onWebServiceResultCallback> webserviceresultCallbacks;
    public interface onWebServiceResultCallback{
        void onWebServiceResult(String returncode, String errmsg);
    }

    /**
     * Posts the wallet backup email request. The server's code and message, or "0" on connection
     * failure, go to the callback registered under requestcode.
     */
    public void call_request_wallet_email_otp(int requestcode, String email, final onWebServiceResultCallback mCallback){

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", getUsername() + "@" + "prod.xun.global");
        jsonObject.addProperty("crypto_address", getCryptoPrivateAddress());
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("encrypted_private_key", getEncryptedWalletPrivateKey());
        // business_id is sent only when a business ID is set, and then only the part before the
        // first '@'.
        if(!getBusinessID().isEmpty()){
            jsonObject.addProperty("business_id", businessID.split("@")[0]);
        }

        Gson gson = new Gson();
        final CurlWebService curlWebService;
        curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/backup/request");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        // One callback is kept per request code, and a second call with the same code replaces the
        // first. The listeners below look the callback up by code only when the reply arrives, so
        // an earlier request still in flight would report to the newer callback.
        webserviceresultCallbacks.put(requestcode, mCallback);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/request (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/request (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/request (Message) => " + response.getMessage());
                Log.d(tag, "/xun/app/crypto/backup/request (Data) => " + response.getData());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/request connection error.");
                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                // A connection failure reports code "0" with the localized network error message
                // in place of a server code.
                wsCallback.onWebServiceResult("0", getString(R.string.all_dialog_message_network_connection_error));
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/request (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/request (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/request (Message) => " + response.getMessage());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the OTP for verification. Results reach the callback under requestcode the same way as
     * for the backup request.
     */
    public void call_verify_wallet_email_otp(int requestcode, String otp, final onWebServiceResultCallback mCallback){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", getUsername() + "@" + "prod.xun.global");
        jsonObject.addProperty("crypto_address", getCryptoPrivateAddress());
        jsonObject.addProperty("verification_code", otp);

        Gson gson = new Gson();
        final CurlWebService curlWebService;
        curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/backup/verify");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        webserviceresultCallbacks.put(requestcode, mCallback);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/verify (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/verify (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/verify (Message) => " + response.getMessage());
                Log.d(tag, "/xun/app/crypto/backup/verify (Data) => " + response.getData());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/verify connection error.");
                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult("0", getString(R.string.all_dialog_message_network_connection_error));
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/backup/verify (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/backup/verify (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/backup/verify (Message) => " + response.getMessage());

                onWebServiceResultCallback wsCallback = webserviceresultCallbacks.get(requestcode);
                wsCallback.onWebServiceResult(response.getCode(), response.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Returns one field of a listing found by another, with iS picking the mode and lists.
     * Comparisons ignore case and the first match in list order wins. Returns "" for an unknown
     * mode or no match. Every list the chosen mode reads must be non-null, and targetCurrency must
     * be non-null.
     */
    public String getMarketplaceCurrencyName(String iS, String targetCurrency){
        String currencyType = iS;
        String currencyName = "";

        // Symbol to name, from marketplaceCurrencyList.
        if(currencyType.equals("currencyName")){
            for (int i=0; i<marketplaceCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                if(atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyName;
                }
            }
        }
        else if(currencyType.equals("currencyShortName")){
            // Name or currency ID to symbol, from marketplaceCryptoToAcceptList.
            for (int i=0; i<marketplaceCryptoToAcceptList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoToAcceptList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                if(atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyId.toLowerCase().equals(targetCurrency.toLowerCase())){
                    return atributCurrencyShortName;
                }
            }
        }
        else if(currencyType.equals("currencyCurrencyId")){
            // Searches the to-accept list, then marketplaceCurrencyList, then
            // marketplaceCryptoCurrencyList, and returns the ID of the first listing whose name or
            // symbol matches. Only the last list also matches on the ID itself.
            Log.d(tag, "to accept list");
            for (int i=0; i<marketplaceCryptoToAcceptList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoToAcceptList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                Log.d(tag, atributCurrencyShortName+" | "+atributCurrencyName+" | "+atributCurrencyId+" | "+targetCurrency);
                if(atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyId;
                }
            }

            Log.d(tag, "currency list");
            for (int i=0; i<marketplaceCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                Log.d(tag, atributCurrencyShortName+" | "+atributCurrencyName+" | "+atributCurrencyId+" | "+targetCurrency);
                if(atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyId;
                }
            }

            Log.d(tag, "crypto currency list");
            for (int i=0; i<marketplaceCryptoCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                Log.d(tag, atributCurrencyShortName+" | "+atributCurrencyName+" | "+atributCurrencyId+" | "+targetCurrency);
                if(atributCurrencyId.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase())|| atributCurrencyName.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyId;
                }
            }
        }else if(iS.equals("cryptocurrencyName")){

            // Symbol or currency ID to name, from marketplaceCryptoCurrencyList.
            for (int i=0; i<marketplaceCryptoCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCurrencyName = marketplaceCurrencyListing.getName();
                String atributCryptoId = marketplaceCurrencyListing.getCurrencyId();
                if(atributCurrencyShortName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCryptoId.toLowerCase().equals(targetCurrency.toLowerCase())){
                    return atributCurrencyName;
                }
            }
        }else if(iS.equals("cryptocurrencyShortName")){
            // Name or currency ID to symbol, from marketplaceCryptoCurrencyList.
            for (int i=0; i<marketplaceCryptoCurrencyList.size(); i++){
                MarketplaceCurrencyListing marketplaceCurrencyListing = marketplaceCryptoCurrencyList.get(i);
                String atributCurrencyShortName = marketplaceCurrencyListing.getSymbol();
                String atributCryptoName = marketplaceCurrencyListing.getName();
                String atributCurrencyId = marketplaceCurrencyListing.getCurrencyId();
                if(atributCryptoName.toUpperCase().equals(targetCurrency.toUpperCase()) || atributCurrencyId.toUpperCase().equals(targetCurrency.toUpperCase())){
                    return atributCurrencyShortName;
                }
            }
        }
        return currencyName;
    }

    /**
     * Searches marketplaceCurrencyList before marketplaceCryptoCurrencyList and returns the
     * upper-cased symbol of the first listing whose ID matches, ignoring case. Returns null, not
     * "", when nothing matches; both lists must be non-null.
     */
    public String getShortName(String targetCurrency){
        String shortname = "";
        ArrayList<MarketplaceCurrencyListing> allcurrency = new ArrayList<>();
        allcurrency.addAll(marketplaceCurrencyList);
        allcurrency.addAll(marketplaceCryptoCurrencyList);

        for (MarketplaceCurrencyListing i : allcurrency) {
            if (i.getCurrencyId().toLowerCase().equals(targetCurrency.toLowerCase())) {
                return i.getSymbol().toUpperCase();
            }
        }

        return null;
    }

    /**
     * Returns the type column of the first wallet row for this short name and the current account,
     * or "" when no row matches. String.valueOf turns a null argument into the text "null", which
     * is then matched as such.
     */
    public String getWalletCryptoFullName(String shortname){
        String cryptoname = "";
        // single quotes are doubled so the values stay inside their SQL string literals
        String selectquery = "SELECT type " +
                "FROM wallet " +
                "WHERE short_name = '" + String.valueOf(shortname).replace("'", "''") + "' " +
                "AND accountID = '" + String.valueOf(getAccountID()).replace("'", "''") + "' ";

        ArrayList<ArrayList<Object>> selectqueryresultdata = DatabaseHelper.freeStyleSelect(selectquery);
        if (!selectqueryresultdata.isEmpty()) {
            cryptoname = selectqueryresultdata.get(0).get(0).toString();
        }
        return cryptoname;
    }


    public interface onKYCSendFileResultCallback{
        void onKYCSendFileResult(int returncode);
    }

    /**
     * Fetches a vCard and shows its photo, rounded, in ivUserImage. The reply must hold
     * data.vcard.photo as JSON text with a base64 "binval". Any failure inside the try is only
     * logged and leaves the image as it was; the error listeners only log.
     */
    public void setUserImageViaMobileNo(final ImageView ivUserImage, final String callurl, CurlWebService.RequestMethod method, String jsoninput){
        final CurlWebService curlWebService;
        curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput(jsoninput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i(tag, callurl + " at SetuprofileActivity (Status) => " + response.getStatus());
                Log.i(tag, callurl + " at SetuprofileActivity (Code) => " + response.getCode());
                Log.i(tag, callurl + " at SetuprofileActivity (Message) => " + response.getMessage());
                Log.i(tag, callurl + " at SetuprofileActivity (Data) => " + response.getData());

                Map respdata = response.getData();
                Log.i(tag, "vcardgetsuccess");
                Log.i(tag, "webservicedata" + respdata);
                Log.i(tag, "webservicejid" + respdata.get("jid"));
                Log.i(tag, "webservicevcard" + respdata.get("vcard"));

                Map respdatavcard = (Map)respdata.get("vcard");

                Log.i(tag, "webservicephoto" + respdatavcard.get("photo"));
                Log.i(tag, "webservicenickname" + respdatavcard.get("nickname"));

                byte[] binval = null;
                try{
                    JsonParser parser = new JsonParser();
                    JsonObject imagemap = (JsonObject) parser.parse(respdatavcard.get("photo").toString());
                    Log.i(tag, "imagemap"+imagemap);
                    Log.i(tag, "imagemapbinval"+imagemap.get("binval"));

                    binval = Base64.decode(imagemap.get("binval").toString(), Base64.DEFAULT);
                    Bitmap photoBitmap = BitmapFactory.decodeByteArray(binval,0,binval.length);
                    // BitmapFactory returns null for bytes it cannot decode, and the view then
                    // keeps its current image.
                    if(photoBitmap != null){
                        Bitmap profilePhoto = General.getRoundedCornerBitmap(photoBitmap);
                        ivUserImage.setImageBitmap(profilePhoto);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
                Log.i(tag, "webservicebinval" + binval);
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i(tag, "setUserImageViaMobileNo onTaskError");
                Log.i(tag, callurl + " at SetuprofileActivity (Message) => " + response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.i(tag, "setUserImageViaMobileNo onConnectionError");
                Log.i(tag, callurl + " at SetuprofileActivity (Message) => " + response.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Required by ActivityLifecycleCallbacks; nothing is done on save or destroy.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Posts the given JSON to the backup status endpoint. Only a completed task updates the flag
     * and broadcasts; task and connection errors send no broadcast, so "hasPrivateKeyBackup"
     * listeners hear nothing then.
     */
    public void callXunAPIGetWalletBackupStatus(JSONObject jsondata) {

        CurlWebService.RequestMethod method = CurlWebService.RequestMethod.POST;
        Gson gson = new Gson();
        final CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/backup/status");
        curlWebService.setRequestMethod(method);

        curlWebService.setJSONInput(jsondata.toString());

        String url =jsondata.toString();
        String data = gson.toJson(jsondata);
        String s = jsondata.toString();

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                HashMap<String,Object> mapData = (HashMap<String,Object>) response.getData().get("data");
                // A missing has_verified leaves the stored flag unchanged. Boolean.valueOf gives
                // true only for "true" in any letter case, so any other value stores false.
                if(mapData.get("has_verified")!=null) {
                    boolean hasveriify = Boolean.valueOf(mapData.get("has_verified").toString());
                    setHasPrivateKeyBackup(hasveriify);
                }

                // Sent after every completed task, whether or not has_verified was present,
                // carrying the server code and message.
                Intent hasPrivateKeyBackupIntent = new Intent();
                hasPrivateKeyBackupIntent.setAction("hasPrivateKeyBackup");
                hasPrivateKeyBackupIntent.putExtra("code", response.getCode());
                hasPrivateKeyBackupIntent.putExtra("message", response.getMessage());
                localBroadcastManager.sendBroadcast(hasPrivateKeyBackupIntent);
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only 1 maps to true; 0, 2 and negative values all give false.
     */
    public boolean returnboolean(final int x)
    {
        return x == 1;
    }
}
