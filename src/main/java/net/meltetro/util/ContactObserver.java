/*
 * Watches for content changes and rebuilds the app's list of registered contacts by posting the
 * device's phone numbers to the server and syncing the local database with the reply. A change
 * notification calls fetchContactList, which runs a BackgroundProcess with the "Get Contact List"
 * operation; when that completes, the phone numbers are posted through callWebservice. The reply
 * is then handled on an AsyncTask that updates the contactlist and chatroom tables, shared
 * preferences and the application's contact lists. The application's contact-processing flag is
 * shared across these steps to keep runs from overlapping: it is set before a fetch and cleared
 * once the update reply has been handled or the request has failed.
 */
package net.meltetro.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.XunApplication;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ContactObserver extends ContentObserver {

  private String tag = this.getClass().getSimpleName();
  private Context context;
  private XunApplication application;
  private DatabaseHelper db = DatabaseHelper.getInstance();
  private NetworkConnection networkConnection = NetworkConnection.getInstance();
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Leaves context, application and localBroadcastManager null; only the two-argument constructor
   * prepares an instance whose onChange, fetchContactList and callWebservice can run.
   */
  public ContactObserver() {
    super(null);
  }

  /**
   * Doubles each single quote so the value can sit inside a single-quoted SQL literal, for example
   * O'Neil becomes O''Neil. String.valueOf turns null into the text "null", which is then written
   * as that literal.
   */
  private static String escapeSqlString(Object value) {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Keeps the context for the application context and the local broadcast manager, and keeps the
   * application object for the shared contact lists and the processing flag.
   */
  public ContactObserver(Context context, XunApplication application) {
    super(null);
    this.context = context;
    this.application = application;
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
  }

  @Override
  public void onChange(boolean selfChange) {
    Log.i("ContactObserver", "onChange()");
    Log.i("ContactObserver", "isContactProcessing = " + this.application.isContactProcessing());
    super.onChange(selfChange);

    // Starts a refresh only when none is running. The flag is set before the fetch, so another
    // notification that arrives in the meantime is dropped, not queued.
    if ( !this.application.isContactProcessing() ) {
      this.application.setContactProcessing(true);
      fetchContactList("Refresh Contact List");
    }
  }

  /**
   * Returns early without touching the processing flag when a first load finds contacts already in
   * memory. Otherwise it sets the flag and runs the background process on the thread pool, and its
   * completion listener posts the contact numbers.
   */
  public void fetchContactList(final String type) {
    Log.i(this.tag, "fetch contact from server");

    // For example, "First Time Load" with 3 contacts in memory returns at once, while "Refresh
    // Contact List" goes on whatever the list size.
    if ( type.equals("First Time Load") && this.application.getContactList().size() > 0 ) {
      return;
    }

    this.application.setContactProcessing(true);

    BackgroundProcess bp = new BackgroundProcess(this.context.getApplicationContext());
    bp.setOperation("Get Contact List");
    bp.setCountryCode(this.application.getCountryCode());
    bp.setListener(new BackgroundProcess.BackgroundProcessListener() {
      @Override
      public void onTaskCompleted() {
        final String callUrl = "/xun/user/contactlist/update";

        try {
          // This only logs; the catch lets the upload go ahead when no current activity is set.
          Log.i(tag, "currentActivity = " + application.getCurrentActivity().getLocalClassName());
        } catch ( Exception e ) {
          e.printStackTrace();
        }

        // Builds a body of the form {"mobile": username, "contact_list": [numbers]}, using the
        // phone number list as it stands once the background process has completed.
        JsonObject jsonInput = new JsonObject();
        jsonInput.addProperty("mobile", application.getUsername());

        JsonArray contactList = new JsonArray();
        ArrayList<String> phoneNumberList = application.getPhoneNumberList();

        for ( int i = 0; i < phoneNumberList.size(); i++ ) {
          contactList.add(phoneNumberList.get(i));
        }
        jsonInput.add("contact_list", contactList);

        Gson gson = new Gson();
        callWebservice(callUrl, CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);

        // callWebservice returns once the request is queued, so the flag is cleared once the
        // reply has been handled or the request has failed.
      }
    });
    bp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Configures a CurlWebService with the URL, method and JSON body, and runs it on the thread
   * pool. Only the contact-list update URL gets reply handling and flag clearing; for other URLs
   * the reply and errors are only logged.
   */
  public void callWebservice(final String callurl, final CurlWebService.RequestMethod requestMethod, String jsonInput, final Bundle extras) {
    Log.i(this.tag, "callWebservice()");

    CurlWebService curlWebService = new CurlWebService(this.context.getApplicationContext());
    curlWebService.setUrl(callurl);
    curlWebService.setRequestMethod(requestMethod);
    curlWebService.setJSONInput(jsonInput);
    curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
      @Override
      public void onTaskCompleted(CurlResponse curlResponse) {
        Log.i(tag, callurl + " (Status) => " + curlResponse.getStatus());
        Log.i(tag, callurl + " (Code) => " + curlResponse.getCode());
        Log.i(tag, callurl + " (Message) => " + curlResponse.getMessage());

        Log.i(tag, callurl + " (Data) => " + curlResponse.getData());

        Map<String, Object> data = curlResponse.getData();

        if ( callurl.equals("/xun/user/contactlist/update") ) {
          try {
            // A missing key or a value of the wrong type throws here. The outer catch then skips
            // everything below and clears the processing flag.
            Map<String, Object> xunUserContact = (Map<String, Object>) data.get("xun_user_contact");
            Log.i(tag, "mobile = " + xunUserContact.get("mobile"));
            Log.i(tag, "registered_contact = " + xunUserContact.get("registered_contact"));

            // The server's registered_contact list is taken as the usernames (phone numbers) that
            // drive every step of the loop below.
            final ArrayList<String> registeredContact = (ArrayList<String>) xunUserContact.get("registered_contact");
            final Map<String, String> contactMapList = application.getContactMapList();

            // The database and list work runs off the main thread. onPostExecute then clears the
            // flag and refreshes the screen on the main thread.
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(Void... params) {
                try {
                  String xunRegisteredContact = "";
                  ArrayList<Contact> newContactList = new ArrayList<Contact>();
                  ArrayList<Contact> otherContactList = application.getOtherContactList();

                  // Joins the numbers with "*". For example, ["601", "602"] gives "601*602", and
                  // an empty reply leaves an empty string.
                  for ( int i = 0; i < registeredContact.size(); i++ ) {
                    if ( !xunRegisteredContact.equals("") ) {
                      xunRegisteredContact += "*";
                    }
                    xunRegisteredContact += registeredContact.get(i);

                    Contact contact = new Contact();
                    contact.setUsername(registeredContact.get(i));
                    // The display name is looked up by number in the application's contact map,
                    // and is null for a number missing from that map.
                    contact.setName(contactMapList.get(registeredContact.get(i)));
                    contact.setRegistered(true);

                    // Get the original profile picture path
                    String path = null;
                    // The image path is read before db.addContact and written back by the later
                    // UPDATE, so the row keeps the path it had before this refresh.
                    String contactquery = "SELECT image FROM contactlist WHERE phone_number = '"+escapeSqlString(contact.getUsername())+"'";
                    ArrayList<ArrayList> imageRows = DatabaseHelper
                            .freeStyleSelect(contactquery);

                    // With no row, or a null image column, path stays null, and the UPDATE below
                    // then stores the text "null" through escapeSqlString.
                    if (!imageRows.isEmpty() && !(imageRows.get(0).get(0)==null)){
                      Log.i(tag,"image from db = "+ imageRows.toString());
                      path = imageRows.get(0).get(0).toString();
                    }
                    // update chatroom_name
                    contactquery = "UPDATE chatroom SET chatroom_name = '" + escapeSqlString(contact.getName()) + "' WHERE chatroom_id = '" + escapeSqlString(contact.getUsername()) + "@" + BuildConfig.host + "'";
                    DatabaseHelper.freeStyleQuery(contactquery);
                    // save contact to database
                    db.addContact(contact);

                    // broadcast for navigation activity
                    Intent intent = new Intent();
                    // One broadcast is sent per registered contact, from inside the loop.
                    intent.setAction("updateChatroomData");
                    localBroadcastManager.sendBroadcast(intent);

                    VCard vCard = null;
                    // loading the avatar from the vCard is switched off, so the stored image path is kept
                    if (MyXMPP.connection.isAuthenticated() && false) {
                      byte[] image = vCard.getAvatar();
                      contact.setImage(image);
                      if (image != null) {
                        //save to local file
                        String filename = contact.getUsername();
                        File imageFile = General.writeImageFile(application.getApplicationContext(),
                                filename, image);
                        //update to database
                        if (imageFile != null) {

                          DatabaseHelper
                                  .freeStyleQuery("UPDATE contactlist SET image = '"
                                          + escapeSqlString(imageFile) + "' WHERE phone_number = '"
                                          + escapeSqlString(contact.getUsername()) + "'");
                        } else {
                          DatabaseHelper
                                  .freeStyleQuery("UPDATE contactlist SET image = '"
                                          + "" + "' WHERE phone_number = '"
                                          + escapeSqlString(contact.getUsername()) + "'");
                        }
                      } else {
                        DatabaseHelper
                                .freeStyleQuery("UPDATE contactlist SET image = '"
                                        + "" + "' WHERE phone_number = '"
                                        + escapeSqlString(contact.getUsername()) + "'");
                      }
                      Log.i(tag, "abc=>"+image);
                    } else {
                      DatabaseHelper
                              .freeStyleQuery("UPDATE contactlist SET image = '"
                                      + escapeSqlString(path) + "' WHERE phone_number = '"
                                      + escapeSqlString(contact.getUsername()) + "'");
                    }
                    newContactList.add(contact);

                    // Drops the first entry with the same username from the application's
                    // other-contact list. That list object is changed in place, so a registered
                    // number does not also appear as an unregistered contact.
                    for ( int j = 0; j < otherContactList.size(); j++ ) {
                      if ( otherContactList.get(j).getUsername().equals(registeredContact.get(i)) ) {
                        otherContactList.remove(j);
                        break;
                      }
                    }
                  }
                  Log.i(tag, "xunRegisteredContact = " + xunRegisteredContact);

                  // The joined string is stored under "registeredXunList" in the private
                  // "xunPreferences" file.
                  SharedPreferences settings = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = settings.edit();
                  editor.putString("registeredXunList", xunRegisteredContact);
                  editor.apply();
                  editor.commit();

                  // Both application lists are replaced from the background thread before
                  // onPostExecute runs.
                  application.setContactList(newContactList);
                  application.setOtherContactList(otherContactList);
                  // reassign contact list to check..
                  ArrayList<Contact> temp_newContactList= new ArrayList<Contact>();;
                  ArrayList<Contact> temp_otherContactList= new ArrayList<Contact>();;
                  temp_newContactList.addAll(newContactList);
                  temp_otherContactList.addAll(otherContactList);
                  // contact remove code //
                  String contactquery = "SELECT phone_number FROM contactlist WHERE is_registered = '1'";
                  ArrayList<ArrayList> registeredRows = DatabaseHelper
                          .freeStyleSelect(contactquery);
                  if (!registeredRows.isEmpty()) {
                    for ( int x = 0; x < registeredRows.size(); x++ ) {
                      for ( int y = 0; y < temp_newContactList.size(); y++ ) {
                        if (registeredRows.get(x).get(0).toString().equals(temp_newContactList.get(y).getUsername())) {
                          registeredRows.remove(x);
                          x--;
                          break;
                        }
                      }
                    }
                  }
                  if(registeredRows.size()>0){
                    for ( int x = 0; x < registeredRows.size(); x++ ) {
                      contactquery = "DELETE FROM contactlist WHERE phone_number = '"+ escapeSqlString(registeredRows.get(x).get(0)) + "' AND is_registered = '1'";
                      DatabaseHelper
                              .freeStyleQuery(contactquery);
                    }
                  }
                  return true;
                } catch ( Exception e ) {
                  e.printStackTrace();
                }
                return false;
              }

              @Override
              protected void onPostExecute(Boolean result) {
                // The flag is cleared whatever the result. The chatroom names are refreshed only
                // on success, and only when the current activity is a Navigation2Activity.
                application.setContactProcessing(false);
                if ( result ) {
                  if ( application.getCurrentActivity() instanceof Navigation2Activity ) {
                    ((Navigation2Activity)application.getCurrentActivity()).updateChatroomNameInListing();
                  }
                }
              }
            };
            task.execute();

          } catch ( Exception e ) {
            e.printStackTrace();
            application.setContactProcessing(false);
          }
        }
      }
    });
    // Connection errors only release the contact processing flag here.
    curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
      @Override
      public void onConnectionError(CurlResponse curlResponse) {
        if ( callurl.equals("/xun/user/contactlist/update") ) {
          application.setContactProcessing(false);
        }
      }
    });
    // Task errors are logged and release the contact processing flag. Nothing in memory or the database changes.
    curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
      @Override
      public void onTaskError(CurlResponse curlResponse) {
        if ( callurl.equals("/xun/user/contactlist/update") ) {
          application.setContactProcessing(false);
        }
        // The error reply is logged after the flag is released.
        Log.i(tag, callurl + " (Status) => " + curlResponse.getStatus());
        Log.i(tag, callurl + " (Code) => " + curlResponse.getCode());
        Log.i(tag, callurl + " (Message) => " + curlResponse.getMessage());
      }
    });
    curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
