package net.meltetro.activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.AboutFragment;
import net.meltetro.fragment.AddBlockContactFragment;
import net.meltetro.fragment.AddContactFragment;
import net.meltetro.fragment.BlockBusinessFragment;
import net.meltetro.fragment.BlockedFragment;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.fragment.FollowingFragment;
import net.meltetro.fragment.ForwardChatroomFragment;
import net.meltetro.fragment.InviteFriendFragment;
import net.meltetro.fragment.SearchBusinessFragment;
import net.meltetro.fragment.TagInfoFragment;
import net.meltetro.fragment.ViewProfileFragment;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

// this is the main activity container for all fragments
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private String tag = this.getClass().getSimpleName();

    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();

    private String currentViewFragment = "";

    private Map<String, String> contactMapList = new HashMap<>();

    // doubles quotes so the value stays inside its SQL string literal
    private static String escapeSql(Object value) {
        // Example: it's becomes it''s. A null value stays null, and when the caller concatenates
        // it the four letters null end up between the quotes instead of SQL NULL.
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Sends one request to callurl on a background executor. The response is routed by URL for the
     * contact list update, and otherwise by the application's current view fragment. Connection
     * and task errors are routed the same way.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String jsonInput, final Bundle extras) {
        Log.i(tag, "callWebservice() at MainActivity");
        // A network message left over from an earlier failure is cleared before the new request is
        // sent.
        dismissNetworkErrorMessage();

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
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

                final Map<String, Object> data = curlResponse.getData();

                if (callurl.equals("/xun/user/contactlist/update")) {
                    try {
                        // The casts assume the response shape: a map under "xun_user_contact" that
                        // holds a string list under "registered_contact". A null data map or a
                        // missing key throws here and is caught below.
                        Map<String, Object> xunUserContact = (Map<String, Object>)data.get("xun_user_contact");
                        Log.i(tag, "mobile = " + xunUserContact.get("mobile"));
                        Log.i(tag, "registered_contact = " + xunUserContact.get("registered_contact"));

                        final ArrayList<String> registeredContact = (ArrayList<String>)xunUserContact.get("registered_contact");

                        // This local hides the field of the same name. The background task reads
                        // the application's map, not this activity's field.
                        Map<String, String> contactMapList = application.getContactMapList();

                        // execute() returns at once, so everything after this block (the fragment
                        // refreshes and setContactProcessing(false)) runs before this task has
                        // stored the new lists. The Add Contact refresh below therefore copies
                        // whatever application.getContactList() held at that moment.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... arg0) {
                                String xunRegisteredContact = "";
                                ArrayList<Contact> newContactList = new ArrayList<>();
                                ArrayList<Contact> otherContactList = application.getOtherContactList();

                                // Builds the '*'-separated list that is saved under
                                // "registeredXunList". Example: ["a", "b", "c"] gives "a*b*c", and
                                // an empty list gives "".
                                for(int i = 0; i < registeredContact.size(); i++) {
                                    if (!xunRegisteredContact.equals("")) {
                                        xunRegisteredContact += "*";
                                    }

                                    xunRegisteredContact += registeredContact.get(i);

                                    Contact contact = new Contact();
                                    contact.setUsername(registeredContact.get(i));
                                    // The name is null when the username has no entry in the map.
                                    // The chatroom update below then stores the text null as the
                                    // room name.
                                    contact.setName(contactMapList.get(registeredContact.get(i)));
                                    contact.setRegistered(true);

                                    String imageFromDB = null;

                                    // get contact image from database
                                    String contactquery = "SELECT image FROM contactlist WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                    ArrayList<ArrayList> result1 = DatabaseHelper.freeStyleSelect(contactquery);
                                    if (!result1.isEmpty() && result1.get(0).get(0) != null) {
                                        Log.i(tag, "image from db = " + result1.toString());
                                        imageFromDB = result1.get(0).get(0).toString();
                                    }

                                    // escape quotes in the contact name for the SQL literal
                                    String escapedName = contact.getName() == null ? null : contact.getName().replace("'", "''");
                                    // Chatroom ids are the username followed by "@chat.example". A
                                    // row is only renamed when an id in that exact form exists.
                                    String query3 = "UPDATE chatroom SET chatroom_name = '" + escapedName + "' WHERE chatroom_id = '" + escapeSql(contact.getUsername()) + "@chat.example'";
                                    DatabaseHelper.freeStyleQuery(query3);

                                    DatabaseHelper.addContact(contact);

                                    VCard vcard = null;
                                    MyXMPP.connection.isAuthenticated();

                                    if(vcard != null) {
                                        byte[] image = vcard.getAvatar();
                                        contact.setImage(image);

                                        if(image != null) {
                                            String fileName = contact.getUsername();
                                            File profilePicPath = General.writeImageFile(application.getApplicationContext(), fileName, image);
                                            if (profilePicPath != null) {
                                                String query = "UPDATE contactlist SET image = '" + escapeSql(profilePicPath) + "' WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                                DatabaseHelper.freeStyleQuery(query);
                                            } else {
                                                // set contact image to null if delete from server
                                                String query = "UPDATE contactlist SET image = NULL WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                                DatabaseHelper.freeStyleQuery(query);
                                            }
                                        } else {
                                            // set contact image to null if delete from server
                                            String query = "UPDATE contactlist SET image = NULL WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                            DatabaseHelper.freeStyleQuery(query);
                                        }

                                        Log.i(tag, "abc=>" + image);
                                    } else {
                                        // set contact image back from database
                                        String query = "UPDATE contactlist SET image = '" + escapeSql(imageFromDB) + "' WHERE phone_number = '" + escapeSql(contact.getUsername()) + "'";
                                        DatabaseHelper.freeStyleQuery(query);
                                    }

                                    newContactList.add(contact);

                                    // Only the first matching entry is removed because of the
                                    // break. A username listed twice in otherContactList keeps its
                                    // second entry.
                                    for(int j = 0; j < otherContactList.size(); j ++) {
                                        if(otherContactList.get(j).getUsername().equals(registeredContact.get(i))) {
                                            otherContactList.remove(j);
                                            break;
                                        }
                                    }
                                }

                                Log.i(tag, "xunRegisteredContact = " + xunRegisteredContact);

                                SharedPreferences properties = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = properties.edit();
                                editor.putString("registeredXunList", xunRegisteredContact);
                                editor.apply();
                                editor.commit();

                                // The application lists are replaced from the background thread.
                                // The registered list holds only contacts from this response.
                                application.setContactList(newContactList);
                                application.setOtherContactList(otherContactList);

                                // These snapshots are taken after the application lists were set,
                                // so the cleanup below compares against this run's registered
                                // list.
                                ArrayList<Contact> tempNewContactList = new ArrayList<>();
                                ArrayList<Contact> tempOtherContactList = new ArrayList<>();
                                tempNewContactList.addAll(newContactList);
                                tempOtherContactList.addAll(otherContactList);

                                // start delete contact from device
                                String contactquery1 = "SELECT phone_number FROM contactlist WHERE is_registered = '1'";
                                ArrayList<ArrayList> result1 = DatabaseHelper.freeStyleSelect(contactquery1);
                                if (!result1.isEmpty()) {
                                    // Rows are removed while iterating. The x-- keeps the index on
                                    // the element that shifted into the removed slot. Example:
                                    // rows [A, B, C] and new list [A, C]: A is removed and x
                                    // returns to 0, B stays, then C is removed. Only B is left to
                                    // delete.
                                    for(int x = 0; x < result1.size(); x++) {
                                        for(int y = 0; y < tempNewContactList.size(); y++) {
                                            if(result1.get(x).get(0).toString().equals(tempNewContactList.get(y).getUsername())) {
                                                result1.remove(x);
                                                x--;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Whatever is left is a registered row that the server no longer
                                // lists, and it is deleted from the local table.
                                if(result1.size()>0) {
                                    for(int x = 0; x < result1.size(); x++) {
                                        // The is_registered = '1' condition keeps this delete away
                                        // from unregistered rows that share the same phone number.
                                        String contactdeletequery1 = "DELETE FROM contactlist WHERE phone_number = '" + escapeSql(result1.get(x).get(0)) + "' AND is_registered = '1'";
                                        DatabaseHelper.freeStyleQuery(contactdeletequery1);
                                    }
                                }
                                // end delete contact from device

                                return null;
                            }
                        }.execute();

                        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        // These lookups only find fragments that were added with exactly these tag
                        // strings. Fragments that are not attached are skipped.
                        AddContactFragment addContactFragment = (AddContactFragment)fragmentManager.findFragmentByTag("Add Contact");
                        if (addContactFragment != null) {
                            addContactFragment.contactList.clear();
                            addContactFragment.tempContactList.clear();
                            addContactFragment.contactList.addAll(application.getContactList());
                            addContactFragment.loadContactList();
                            dismissLoadingDialog();
                        }

                        android.support.v4.app.FragmentManager fragmentManager3 = getSupportFragmentManager();
                        InviteFriendFragment inviteFriendFragment = (InviteFriendFragment)fragmentManager3.findFragmentByTag("Invite Friend");
                        if (inviteFriendFragment != null) {
                            inviteFriendFragment.contactList.clear();
                            inviteFriendFragment.tempContactList.clear();
                            ArrayList<Contact> tempContactList = new ArrayList<>();
                            tempContactList.addAll(application.getOtherContactList());
                            for(int i = 0; i < tempContactList.size(); i++) {
                                // The user's own number is left out of the invite list.
                                if(!tempContactList.get(i).getUsername().equals(application.getUsername())) {
                                    inviteFriendFragment.contactList.add(tempContactList.get(i));
                                }
                            }

                            //sort the contact according to name
                            Collections.sort(inviteFriendFragment.contactList, new Comparator<Contact>() {
                                @Override
                                public int compare(Contact o1, Contact o2) {
                                    // CASE_INSENSITIVE_ORDER throws on a null name. That exception
                                    // is caught below and ends the refresh.
                                    int i = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                                    if (i == 0) i = compareName(o1, o2);
                                    return i;
                                }

                                // case-sensitive tie-breaker
                                public int compareName(Contact o1, Contact o2) {
                                    return o1.getName().compareTo(o2.getName());
                                }
                            });
                            inviteFriendFragment.tempContactList.addAll(inviteFriendFragment.contactList);
                            inviteFriendFragment.adapter.notifyDataSetChanged();
                            dismissLoadingDialog();
                        }

                        android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment)fragmentManager9.findFragmentByTag("Business Department Chatroom List");
                        if (departmentChatroomListFragment != null) {
                            departmentChatroomListFragment.loadChatroomList();
                        }

                        android.support.v4.app.FragmentManager fragmentManager13 = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment)fragmentManager13.findFragmentByTag("Chatroom List");
                        if(chatroomListFragment != null) {
                            chatroomListFragment.updateChatroomNameInListing();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This runs whether or not the block above threw, so the contact-processing
                    // flag is always cleared once the response arrives. It does not wait for the
                    // background task.
                    application.setContactProcessing(false);
                } else if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment)fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    android.support.v4.app.FragmentManager fragmentManager4 = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment)fragmentManager4.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment)fragmentManager10.findFragmentByTag("Business Department Chatroom List");
                    if (departmentChatroomListFragment != null) {
                        departmentChatroomListFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    android.support.v4.app.FragmentManager fragmentManager1 = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment)fragmentManager1.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager2 = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment)fragmentManager2.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    android.support.v4.app.FragmentManager fragmentManager5 = getSupportFragmentManager();
                    TagInfoFragment tagInfoFragment = (TagInfoFragment)fragmentManager5.findFragmentByTag("Tag Info");
                    if (tagInfoFragment != null) {
                        tagInfoFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    android.support.v4.app.FragmentManager fragmentManager6 = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment)fragmentManager6.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager7 = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment)fragmentManager7.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    android.support.v4.app.FragmentManager fragmentManager8 = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment)fragmentManager8.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked Business")) {
                    android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                    BlockBusinessFragment blockBusinessFragment = (BlockBusinessFragment)fragmentManager9.findFragmentByTag("Blocked Business");
                    if (blockBusinessFragment != null) {
                        blockBusinessFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment)fragmentManager10.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    android.support.v4.app.FragmentManager fragmentManager11 = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment)fragmentManager11.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager12 = getSupportFragmentManager();
                    AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment)fragmentManager12.findFragmentByTag("Add Block Contact");
                    if (addBlockContactFragment != null) {
                        addBlockContactFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager13 = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment)fragmentManager13.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.handleWebserviceCallBack(callurl, curlResponse, extras);
                    }
                } else {
                    if(callurl.equals("/xun/user/contactlist/update")) {
                        Log.i(tag, "running");
                        String query = "UPDATE groupmember SET memberActive = '0' WHERE memberJid = '" + escapeSql(application.getUsername()) + "@chat.example' AND groupJid = '" + escapeSql(data.get("group_jid")) + "' ";
                        DatabaseHelper.freeStyleSelect(query);

                        String query1 = "UPDATE groupinfo SET groupActive = '0' WHERE groupJid = '" + escapeSql(data.get("group_jid")) + "'";
                        DatabaseHelper.freeStyleSelect(query1);
                    }
                }

                // This runs after every branch of the success handler, including the contact
                // update path, which may already have dismissed the dialog.
                dismissLoadingDialog();
            }
        });

        // A connection error clears isProcessing on the fragment for the current view, so that
        // fragment can send another request.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse connectionErrorResponse) {
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment)fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    android.support.v4.app.FragmentManager fragmentManager4 = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment)fragmentManager4.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment)fragmentManager10.findFragmentByTag("Business Department Chatroom List");
                    if (departmentChatroomListFragment != null) {
                        departmentChatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    android.support.v4.app.FragmentManager fragmentManager1 = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment)fragmentManager1.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager2 = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment)fragmentManager2.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    android.support.v4.app.FragmentManager fragmentManager6 = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment)fragmentManager6.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager7 = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment)fragmentManager7.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    android.support.v4.app.FragmentManager fragmentManager8 = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment)fragmentManager8.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment)fragmentManager10.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    android.support.v4.app.FragmentManager fragmentManager11 = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment)fragmentManager11.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager13 = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment)fragmentManager13.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                dismissLoadingDialog();

                // display network error message
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    displayNetworkErrorMessage(false);
                } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    ForwardChatroomFragment forwardChatroomFragment = (ForwardChatroomFragment)fragmentManager.findFragmentByTag("Forward Chatroom");
                    if (forwardChatroomFragment != null) {
                        // true is passed whenever the selection row is not GONE, meaning it is
                        // either VISIBLE or INVISIBLE.
                        if (forwardChatroomFragment.selectionBtnRow.getVisibility() == View.VISIBLE || forwardChatroomFragment.selectionBtnRow.getVisibility() == View.INVISIBLE) {
                            displayNetworkErrorMessage(true);
                        } else {
                            displayNetworkErrorMessage(false);
                        }
                    } else {
                        displayNetworkErrorMessage(false);
                    }
                } else {
                    connectErrorDialog();
                }
            }
        });

        // Task errors are responses the server returned with an error. An errorCode of "-100" on
        // follow, unfollow, block or unblock is handled as if the request had taken effect: the
        // fragment field, the business or contact state and the view are set to the requested
        // value.
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse taskErrorResponse) {

                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager2 = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager2.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    android.support.v4.app.FragmentManager fragmentManager3 = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) fragmentManager3.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;

                        Map<String, Object> data = taskErrorResponse.getData();
                        if(callurl.equals("/xun/business/follow/add")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.followed = true;

                                // The row is matched on both the owning user and the business
                                // uuid, so other users' copies of the same business are not
                                // changed.
                                String query = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setFollowingStatus();

                                // The bundle carries every detail field with followed or blocked
                                // already updated. "type" is always sent empty here.
                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        } else if(callurl.contains("/xun/business/follow/delete")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.followed = false;

                                String query = "UPDATE business SET business_followed = 0 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setFollowingStatus();

                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        } else if(callurl.equals("/xun/business/block")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = true;

                                ArrayList<String> businessBlockList = application.getBusinessBlockList();
                                // The contains() check keeps the uuid from being added twice when
                                // the same error arrives again.
                                if(!businessBlockList.contains(businessDetailFragment.uuid)) {
                                    businessBlockList.add(businessDetailFragment.uuid);
                                    application.setBusinessBlockList(businessBlockList);
                                }

                                String query = "UPDATE business SET business_block = 1 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setBlockedStatus();

                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        } else if(callurl.equals("/xun/business/unblock")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = false;

                                ArrayList<String> businessBlockList = application.getBusinessBlockList();

                                // The list is rebuilt without the uuid, which drops every
                                // occurrence. Example: [u1, u2, u1] without u1 gives [u2].
                                ArrayList<String> temp = new ArrayList<String>();
                                for(int i = 0; i < businessBlockList.size(); i++) {
                                    if(!businessBlockList.get(i).equals(businessDetailFragment.uuid)) {
                                        temp.add(businessBlockList.get(i));
                                    }
                                }

                                application.setBusinessBlockList(temp);

                                String query = "UPDATE business SET business_block = 0 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(businessDetailFragment.uuid) + "'";
                                db.freeStyleQuery(query);
                                businessDetailFragment.setBlockedStatus();

                                Bundle b = new Bundle();
                                b.putString("uuid", businessDetailFragment.uuid);
                                b.putByteArray("image", businessDetailFragment.image);
                                b.putString("email", businessDetailFragment.email);
                                b.putString("name", businessDetailFragment.name);
                                b.putString("website", businessDetailFragment.website);
                                b.putString("address1", businessDetailFragment.address1);
                                b.putString("address2", businessDetailFragment.address2);
                                b.putString("city", businessDetailFragment.city);
                                b.putString("state", businessDetailFragment.state);
                                b.putString("postal", businessDetailFragment.postal);
                                b.putString("country", businessDetailFragment.country);
                                b.putString("info", businessDetailFragment.info);
                                b.putBoolean("verified", businessDetailFragment.verified);
                                b.putInt("status", businessDetailFragment.status);
                                b.putString("companySize", businessDetailFragment.companySize);
                                b.putString("type", "");
                                b.putBoolean("followed", businessDetailFragment.followed);
                                b.putBoolean("notification", businessDetailFragment.notification);
                                b.putString("ringtone", businessDetailFragment.ringtone);
                                b.putBoolean("blocked", businessDetailFragment.blocked);
                                onFragmentCallBack("Business Detail", b);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    android.support.v4.app.FragmentManager fragmentManager4 = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment departmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager4.findFragmentByTag("Business Department Chatroom List");
                    if (departmentChatroomListFragment != null) {
                        departmentChatroomListFragment.isProcessing = false;

                        Map<String, Object> data = taskErrorResponse.getData();
                        if (callurl.equals("/xun/business/follow/add")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                departmentChatroomListFragment.followed = true;

                                String query = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(departmentChatroomListFragment.uuid) + "'";
                                db.freeStyleQuery(query);

                                // The follow prompt row is hidden and the list is reloaded so the
                                // view reflects the followed state.
                                departmentChatroomListFragment.xunFollowBusinessRow.setVisibility(View.GONE);

                                departmentChatroomListFragment.loadChatroomList();

                                // This callback passes no bundle. The receiver gets null for this
                                // tag.
                                onFragmentCallBack("Business Department Chatroom List", null);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    android.support.v4.app.FragmentManager fragmentManager5 = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager5.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager6 = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) fragmentManager6.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;

                        Map<String, Object> data = taskErrorResponse.getData();
                        if(callurl.equals("/xun/user/block")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = true;
                                // Block and unblock switch the same label, text colour and icon
                                // between their two states.
                                contactProfileFragment.blockUserLabel.setText("Unblock");
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block_grey);

                                // The bundle reports the updated blocked flag along with the
                                // current image, notification, ringtone and mute settings.
                                Bundle b = new Bundle();
                                b.putByteArray("image", contactProfileFragment.image);
                                b.putBoolean("notification", contactProfileFragment.notification);
                                b.putString("ringtone", contactProfileFragment.ringtone);
                                b.putBoolean("blocked", contactProfileFragment.blocked);
                                b.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", b);
                            }
                        } else if(callurl.equals("/xun/user/unblock")) {
                            if(data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = false;
                                contactProfileFragment.blockUserLabel.setText(R.string.main_label_block);
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block);

                                Bundle b = new Bundle();
                                b.putByteArray("image", contactProfileFragment.image);
                                b.putBoolean("notification", contactProfileFragment.notification);
                                b.putString("ringtone", contactProfileFragment.ringtone);
                                b.putBoolean("blocked", contactProfileFragment.blocked);
                                b.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", b);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    android.support.v4.app.FragmentManager fragmentManager7 = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) fragmentManager7.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    android.support.v4.app.FragmentManager fragmentManager8 = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment) fragmentManager8.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment) fragmentManager9.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    android.support.v4.app.FragmentManager fragmentManager9 = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment) fragmentManager9.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    android.support.v4.app.FragmentManager fragmentManager10 = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment) fragmentManager10.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager11 = getSupportFragmentManager();
                    AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment) fragmentManager11.findFragmentByTag("Add Block Contact");
                    if (addBlockContactFragment != null) {
                        addBlockContactFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    android.support.v4.app.FragmentManager fragmentManager12 = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment) fragmentManager12.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                // This runs after the per-fragment handling. The server message is then shown in a
                // dialog for every task error, including the "-100" cases above.
                dismissLoadingDialog();

                Log.i(tag, callurl + " (Status) => " + taskErrorResponse.getStatus());
                Log.i(tag, callurl + " (Code) => " + taskErrorResponse.getCode());
                Log.i(tag, callurl + " (Message) => " + taskErrorResponse.getMessage());
                displayCommonDialog(taskErrorResponse.getMessage(), null);
            }
        });

        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the serial queue that plain execute() uses.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
