package net.meltetro.activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import com.google.gson.JsonObject;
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
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.WebService;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * The main activity - hosts the fragments and passes web service results on to the fragment currently on screen
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag for this class. It takes the runtime class's simple name, so a subclass logs under
     * its own name.
     */
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    /**
     * This instance is used only for addContact(). Every raw SQL statement in this class goes
     * through the static freeStyleQuery/freeStyleSelect instead.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private String currentViewFragment = "";
    /**
     * This field is shadowed inside the contact-list handler, which reads the application's map
     * instead.
     */
    private Map<String, String> contactMapList = new HashMap<>();

    /**
     * Call web service when app needs to talk to the server via HTTP request
     * @param urlString URL that will be access to interact with server
     * @param method Get/Post methods for sending data through
     * @param json Type of data format - json
     * @param extras Any extra data we want to pass along to retrieve later on
     */
    public void callWebserviceRetrofit(String urlString, WebService.RequestMethod method, JsonObject json, final Bundle extras) {
        // The listeners below compare the path passed in with exact strings such as
        // "/xun/user/contactlist/update". A caller that sends the same endpoint spelled
        // differently skips the contact sync and goes to the per-fragment dispatch instead.
        Log.i(tag, "callWebservice() at MainActivity");
        Log.d("test retro before", System.currentTimeMillis()+"");
        // The listener classes below capture this copy. All URL matching uses this copy rather
        // than anything taken from the response.
        final String callurl = urlString;
        WebService webService = new WebService(getApplicationContext());
        webService.setUrl(urlString);
        webService.setRequestMethod(method);
        webService.setJSONInput(json);
        webService.setTaskCompletedListener(new WebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // Paired with the log line before the request, so the two timestamps bracket the
                // round trip.
                Log.d("test retro after", System.currentTimeMillis()+"");

                Log.i(tag, callurl + " (Status) => " + response.getStatus());
                Log.i(tag, callurl + " (Code) => " + response.getCode());
                Log.i(tag, callurl + " (Message) => " + response.getMessage());
                Log.i(tag, callurl + " (Data) => " + response.getData());
                Map data = response.getData();
                // The contact-list update is handled here for every screen. Every other URL is
                // handed only to the fragment whose name matches the current view.
                if (callurl.equals("/xun/user/contactlist/update")) {
                    // Any exception in this block abandons the rest of the sync. Examples are a
                    // missing key, an unexpected type, a null name during sorting, or an unset
                    // XMPP connection. Rows already written stay written. The
                    // dismissLoadingDialog() call after the if/else still runs.
                    try {
                        Map<String, Object> xunContactMap = (Map<String, Object>) data.get("xun_user_contact");
                        Log.i(tag, "mobile = " + xunContactMap.get("mobile"));
                        Log.i(tag, "registered_contact = " + xunContactMap.get("registered_contact"));

                        // The cast is unchecked. A value that is not a list fails when it is first
                        // used, and the catch below handles that.
                        ArrayList<String> registeredContactList = (ArrayList<String>) xunContactMap.get("registered_contact");

                        String xunRegisteredContact = "";

                        // This local map shadows the field of the same name. Names come from the
                        // application's map, keyed by phone number.
                        Map<String, String> contactMapList = application.getContactMapList();

                        ArrayList<Contact> updatedContactList = new ArrayList<>();
                        // Numbers found registered are removed from this list below. The list is
                        // then handed back to the application as the new "other" contacts.
                        ArrayList<Contact> updatedOtherContactList = application.getOtherContactList();

                        // The registered numbers are joined with "*" and no trailing separator,
                        // e.g. ["a", "b", "c"] gives "a*b*c". An empty list leaves the string "".
                        for (int i = 0; i < registeredContactList.size(); i++) {
                            if (!xunRegisteredContact.equals("")) {
                                xunRegisteredContact += "*";
                            }
                            xunRegisteredContact += registeredContactList.get(i);
                            Contact contact = new Contact();
                            contact.setUsername(registeredContactList.get(i));
                            // The name is null when the number is not in the map.
                            contact.setName(contactMapList.get(registeredContactList.get(i)));
                            contact.setRegistered(true);

                            String profilePicPath = null;

                            // Only the first column of the first row is used. A missing row or a
                            // NULL image leaves profilePicPath null.
                            String ownerQuery = "SELECT image FROM contactlist WHERE phone_number = " + sqlLiteral(contact.getUsername());
                            ArrayList<ArrayList> select = DatabaseHelper.freeStyleSelect(ownerQuery);
                            if (!select.isEmpty()) {
                                if (select.get(0).get(0) != null) {
                                    Log.i(tag, "image from db = " + select.toString());
                                    profilePicPath = select.get(0).get(0).toString();
                                }
                            }

                            // The name's quotes are doubled by hand, as sqlLiteral() would do, so
                            // a name such as O'Neil stays a single literal. The chatroom id is the
                            // username with "@prod.xun.global" appended.
                            String empUpdateQuery = "UPDATE chatroom SET chatroom_name = '" + (contact.getName() == null ? null : contact.getName().replace("'", "''")) + "' WHERE chatroom_id = " + sqlLiteral(contact.getUsername() + "@prod.xun.global");
                            DatabaseHelper.freeStyleQuery(empUpdateQuery);
                            // Runs after the chatroom rename and before the image column is set.
                            // The image UPDATEs below act on the contact row by phone number.
                            db.addContact(contact);

                            VCard vcard = null;

                            MyXMPP.connection.isAuthenticated();

                            // With no vCard, the branch below writes back whatever path was read
                            // from the table earlier.
                            if (vcard != null) {
                                byte[] imageByte = vcard.getAvatar();
                                contact.setImage(imageByte);
                                if (imageByte != null) {
                                    // The image file is named after the username, so each contact
                                    // has at most one file.
                                    String fileName = contact.getUsername();

                                    File image = General.writeImageFile(application.getApplicationContext(), fileName, imageByte);
                                    if (image != null) {
                                        String empimage = image + "";


                                        String empUpdateQuery1 = "UPDATE contactlist SET image = " + sqlLiteral(empimage) + " WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                        DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                                    } else {
                                        String empUpdateQuery1 = "UPDATE contactlist SET image = NULL WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                        DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                                    }
                                } else {
                                    String empUpdateQuery1 = "UPDATE contactlist SET image = NULL WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                    DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                                }
                                Log.i(tag, "abc=>" + imageByte);
                            } else {
                                // Writes back the image path read at the start of this iteration.
                                String empUpdateQuery1 = "UPDATE contactlist SET image = " + sqlLiteral(profilePicPath) + " WHERE phone_number = " + sqlLiteral(contact.getUsername());
                                DatabaseHelper.freeStyleQuery(empUpdateQuery1);
                            }


                            // Added to the new registered list whatever happened with the image.
                            updatedContactList.add(contact);

                            //Remove from other contact list
                            for (int j = 0; j < updatedOtherContactList.size(); j++) {
                                // Only the first matching entry is removed. The break stops the
                                // loop right after remove(), so the index shift caused by the
                                // removal is never stepped over.
                                if (updatedOtherContactList.get(j).getUsername().equals(registeredContactList.get(i))) {
                                    updatedOtherContactList.remove(j);
                                    break;
                                }
                            }
                        }

                        // Replaces the application's registered list wholesale with the contacts
                        // built in this pass.
                        application.setContactList(updatedContactList);

                        FragmentManager manager = getSupportFragmentManager();
                        // Fragments are looked up by the tag they were added with. These strings
                        // must match those tags exactly, or the refresh is skipped.
                        AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                        if (addContactFragment != null) {
                            addContactFragment.contactList.clear();
                            addContactFragment.tempContactList.clear();
                            // The fragment is reloaded from the list just stored in the
                            // application, so setContactList() must stay above this.
                            addContactFragment.contactList.addAll(application.getContactList());
                            addContactFragment.loadContactList();
                            dismissLoadingDialog();
                        }

                        // Stored after the Add Contact refresh. The Invite Friend refresh below
                        // reads it from the application, so it must stay before that block.
                        application.setOtherContactList(updatedOtherContactList);

                        // Copies of the new lists. The cleanup below compares against these
                        // copies.
                        ArrayList<Contact> tempUpdatedContactList = new ArrayList<>();
                        ArrayList<Contact> tempUpdatedOtherContactList = new ArrayList<>();
                        tempUpdatedContactList.addAll(updatedContactList);
                        tempUpdatedOtherContactList.addAll(updatedOtherContactList);

                        // Every number currently flagged registered in the local table. These are
                        // pruned below against the registered list built in this pass.
                        String registeredQuery = "SELECT phone_number FROM contactlist WHERE is_registered = '1'";
                        ArrayList<ArrayList> registeredSelect = DatabaseHelper.freeStyleSelect(registeredQuery);

                        //Keep only the stored registered numbers that are no longer registered
                        if (!registeredSelect.isEmpty()) {
                            for (int i = 0; i < registeredSelect.size(); i++) {
                                for (int j = 0; j < tempUpdatedContactList.size(); j++) {
                                    if (registeredSelect.get(i).get(0).toString().equals(tempUpdatedContactList.get(j).getUsername())) {
                                        // After remove(i), the next row shifts into slot i. The
                                        // i-- makes the outer loop check that row instead of
                                        // skipping it. For example, rows [A, B, C] checked against
                                        // [B] leave [A, C].
                                        registeredSelect.remove(i);
                                        i--;
                                        break;
                                    }
                                }
                            }
                        }

                        // Whatever rows remain were registered before this sync but are missing
                        // from the server's list.
                        if (registeredSelect.size() > 0) {
                            for (int i = 0; i < registeredSelect.size(); i++) {
                                // The is_registered condition limits the delete to registered
                                // rows, so an unregistered row with the same number survives.
                                String deleteContactQuery = "DELETE FROM contactlist WHERE phone_number = " + sqlLiteral(registeredSelect.get(i).get(0)) + " AND is_registered = '1'";
                                DatabaseHelper.freeStyleQuery(deleteContactQuery);
                            }
                        }

                        Log.i(tag, "xunRegisteredContact = " + xunRegisteredContact);

                        // The joined number string is saved under "registeredXunList" in the
                        // private "xunPreferences" file.
                        SharedPreferences sharedpreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("registeredXunList", xunRegisteredContact);
                        editor.apply();
                        // apply() queues an asynchronous write. commit() then writes synchronously
                        // and returns a result that is ignored here.
                        editor.commit();

                        FragmentManager manager1 = getSupportFragmentManager();
                        InviteFriendFragment inviteFriendFragment = (InviteFriendFragment) manager1.findFragmentByTag("Invite Friend");
                        if (inviteFriendFragment != null) {
                            inviteFriendFragment.contactList.clear();
                            inviteFriendFragment.tempContactList.clear();
                            // Works on a copy so that filtering out the user's own number leaves
                            // the application's list unchanged.
                            ArrayList<Contact> tempContactList = new ArrayList<>();
                            tempContactList.addAll(application.getOtherContactList());
                            for (int j = 0; j < tempContactList.size(); j++) {
                                // The signed-in user's own number is never offered as someone to
                                // invite.
                                if (!tempContactList.get(j).getUsername().equals(application.getUsername())) {
                                    inviteFriendFragment.contactList.add(tempContactList.get(j));
                                }
                            }

                            // Sorted case-insensitively by name. Names that differ only in case,
                            // e.g. "anna" and "Anna", are then ordered case-sensitively so their
                            // order is stable. A null name makes the comparison throw.
                            Collections.sort(inviteFriendFragment.contactList, new Comparator<Contact>() {
                                @Override
                                public int compare(Contact lhs, Contact rhs) {
                                    int ret = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                                    if (ret == 0) {
                                        ret = compareName(lhs, rhs);
                                    }
                                    return ret;
                                }

                                public int compareName(Contact lhs, Contact rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                            // The temporary list mirrors the sorted list after sorting, so both
                            // hold the same order.
                            inviteFriendFragment.tempContactList.addAll(inviteFriendFragment.contactList);
                            inviteFriendFragment.adapter.notifyDataSetChanged();
                            // dismissLoadingDialog() can run up to three times in one callback:
                            // here, for Add Contact, and once more after the if/else.
                            dismissLoadingDialog();
                        }

                        FragmentManager manager2 = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager2.findFragmentByTag("Business Department Chatroom List");
                        if (businessDepartmentChatroomListFragment != null) {
                            // The chatroom lists are reloaded because contact names written into
                            // the chatroom table may have changed.
                            businessDepartmentChatroomListFragment.loadChatroomList();
                        }

                        FragmentManager manager3 = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager3.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            chatroomListFragment.loadChatroomList();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only the fragment named by the current view receives the response. If the
                    // current view has no entry in this chain, or its fragment is not found by
                    // tag, the response is dropped.
                    if (application.getCurrentViewFragment().equals("Chatroom List")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            chatroomListFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) manager.findFragmentByTag("Business Detail");
                        if (businessDetailFragment != null) {
                            businessDetailFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager.findFragmentByTag("Business Department Chatroom List");
                        if (businessDepartmentChatroomListFragment != null) {
                            businessDepartmentChatroomListFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) manager.findFragmentByTag("Chat Inbox");
                        if (chatInboxFragment != null) {
                            chatInboxFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ContactProfileFragment contactProfileFragment = (ContactProfileFragment) manager.findFragmentByTag("Contact Profile");
                        if (contactProfileFragment != null) {
                            contactProfileFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    }else if (application.getCurrentViewFragment().equals("Tag Info")) {
                        FragmentManager manager = getSupportFragmentManager();
                        TagInfoFragment tagInfoFragment = (TagInfoFragment) manager.findFragmentByTag("Tag Info");
                        if (tagInfoFragment != null) {
                            tagInfoFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Search Business")) {
                        FragmentManager manager = getSupportFragmentManager();
                        SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) manager.findFragmentByTag("Search Business");
                        if (searchBusinessFragment != null) {
                            searchBusinessFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("View Profile")) {
                        FragmentManager manager = getSupportFragmentManager();
                        ViewProfileFragment viewProfileFragment = (ViewProfileFragment) manager.findFragmentByTag("View Profile");
                        if (viewProfileFragment != null) {
                            viewProfileFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Following")) {
                        FragmentManager manager = getSupportFragmentManager();
                        FollowingFragment followingFragment = (FollowingFragment) manager.findFragmentByTag("Following");
                        if (followingFragment != null) {
                            followingFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Blocked Business")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BlockBusinessFragment blockedBusinessFragment = (BlockBusinessFragment) manager.findFragmentByTag("Blocked Business");
                        if (blockedBusinessFragment != null) {
                            blockedBusinessFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Blocked")) {
                        FragmentManager manager = getSupportFragmentManager();
                        BlockedFragment blockedFragment = (BlockedFragment) manager.findFragmentByTag("Blocked");
                        if (blockedFragment != null) {
                            blockedFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    }  else if (application.getCurrentViewFragment().equals("About")) {
                        FragmentManager manager = getSupportFragmentManager();
                        AboutFragment aboutFragment = (AboutFragment) manager.findFragmentByTag("About");
                        if (aboutFragment != null) {
                            aboutFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                        FragmentManager manager = getSupportFragmentManager();
                        AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment) manager.findFragmentByTag("Add Block Contact");
                        if (addBlockContactFragment != null) {
                            addBlockContactFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                        FragmentManager manager = getSupportFragmentManager();
                        AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                        if (addContactFragment != null) {
                            addContactFragment.handleWebserviceCallBack(callurl, response, extras);
                        }
                    }
                }

                // Runs for every successful response, on both branches, even if the sync above
                // threw.
                dismissLoadingDialog();
            }
        });
        webService.setConnectionErrorListener(new WebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // isProcessing is cleared on the fragment named by the current view, so that
                // fragment can send a new request.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) manager.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager.findFragmentByTag("Business Department Chatroom List");
                    if (businessDepartmentChatroomListFragment != null) {
                        businessDepartmentChatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) manager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) manager.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    FragmentManager manager = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) manager.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment) manager.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    FragmentManager manager = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment) manager.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment) manager.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment) manager.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                // Chatroom List and Forward Chatroom show the network-error message. Every other
                // screen gets the connection error dialog instead.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    displayNetworkErrorMessage(false);
                } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                    //Check forward chatroom page content to see what to pass in here
                    FragmentManager manager = getSupportFragmentManager();
                    ForwardChatroomFragment forwardChatroomFragment = (ForwardChatroomFragment) manager.findFragmentByTag("Forward Chatroom");
                    if (forwardChatroomFragment != null) {
                        // Anything but GONE counts as showing the selection row, so INVISIBLE
                        // passes true just as VISIBLE does.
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
        webService.setTaskErrorListener(new WebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                // Every branch clears isProcessing on the fragment for the current view. A few
                // branches also act on particular server responses.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) manager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) manager.findFragmentByTag("Business Detail");
                    if (businessDetailFragment != null) {
                        businessDetailFragment.isProcessing = false;

                        Map data = response.getData();

                        // An errorCode of "-100" is the only case that continues with the local
                        // update. Any other error only clears the flag and shows the dialog below.
                        if (callurl.equals("/xun/business/follow/add")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                //Continue processing
                                businessDetailFragment.followed = true;

                                // Restricted to the current user's rows, so the same business
                                // saved under another account on this device is left unchanged.
                                String updateQuery = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                // The screen is refreshed after both the fragment field and the
                                // local table have been updated.
                                businessDetailFragment.setFollowingStatus();

                                // The bundle carries the fragment's current state, with the new
                                // followed flag, to onFragmentCallBack(). "type" is always sent
                                // empty.
                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        } else if (callurl.contains("/xun/business/follow/delete")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                //Continue processing
                                businessDetailFragment.followed = false;

                                String updateQuery = "UPDATE business SET business_followed = 0 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                businessDetailFragment.setFollowingStatus();

                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        } else if (callurl.equals("/xun/business/block")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = true;
                                //Add to list of blocked businesses
                                ArrayList<String> businessBlockList = application.getBusinessBlockList();
                                // Checked first, so the same uuid is never added to the block list
                                // twice.
                                if (!businessBlockList.contains(businessDetailFragment.uuid)) {
                                    businessBlockList.add(businessDetailFragment.uuid);
                                    application.setBusinessBlockList(businessBlockList);
                                }

                                //Continue processing
                                String updateQuery = "UPDATE business SET business_block = 1 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                businessDetailFragment.setBlockedStatus();
                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        } else if (callurl.equals("/xun/business/unblock")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                businessDetailFragment.blocked = false;
                                //Remove from list of blocked businesses
                                ArrayList businessBlockList = application.getBusinessBlockList();
                                // The new list drops every entry equal to this uuid, not just the
                                // first.
                                ArrayList<String> tempBusinessBlockList = new ArrayList<>();
                                for (int i = 0; i < businessBlockList.size(); i++) {
                                    if (!businessBlockList.get(i).equals(businessDetailFragment.uuid)) {
                                        // The cast is to String because the list is read through a
                                        // raw ArrayList.
                                        tempBusinessBlockList.add((String) businessBlockList.get(i));
                                    }
                                }

                                application.setBusinessBlockList(tempBusinessBlockList);

                                //Continue processing
                                String updateQuery = "UPDATE business SET business_block = 0 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDetailFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                businessDetailFragment.setBlockedStatus();

                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", businessDetailFragment.uuid);
                                bundle.putByteArray("image", businessDetailFragment.image);
                                bundle.putString("email", businessDetailFragment.email);
                                bundle.putString("name", businessDetailFragment.name);
                                bundle.putString("website", businessDetailFragment.website);
                                bundle.putString("address1", businessDetailFragment.address1);
                                bundle.putString("address2", businessDetailFragment.address2);
                                bundle.putString("city", businessDetailFragment.city);
                                bundle.putString("state", businessDetailFragment.state);
                                bundle.putString("postal", businessDetailFragment.postal);
                                bundle.putString("country", businessDetailFragment.country);
                                bundle.putString("info", businessDetailFragment.info);
                                bundle.putBoolean("verified", businessDetailFragment.verified);
                                bundle.putInt("status", businessDetailFragment.status);
                                bundle.putString("companySize", businessDetailFragment.companySize);
                                bundle.putString("type", "");
                                bundle.putBoolean("followed", businessDetailFragment.followed);
                                bundle.putBoolean("notification", businessDetailFragment.notification);
                                bundle.putString("ringtone", businessDetailFragment.ringtone);
                                bundle.putBoolean("blocked", businessDetailFragment.blocked);

                                onFragmentCallBack("Business Detail", bundle);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) manager.findFragmentByTag("Business Department Chatroom List");
                    if (businessDepartmentChatroomListFragment != null) {
                        businessDepartmentChatroomListFragment.isProcessing = false;

                        Map data = response.getData();

                        if (callurl.equals("/xun/business/follow/add")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                //Continue processing
                                businessDepartmentChatroomListFragment.followed = true;

                                String updateQuery = "UPDATE business SET business_followed = 1 WHERE business_user_belong_id = " + sqlLiteral(application.getUsername()) + " AND business_uuid = " + sqlLiteral(businessDepartmentChatroomListFragment.uuid);
                                DatabaseHelper.freeStyleQuery(updateQuery);

                                // The follow row is hidden and the chatroom list reloaded before
                                // the fragment callback runs.
                                businessDepartmentChatroomListFragment.xunFollowBusinessRow.setVisibility(View.GONE);
                                businessDepartmentChatroomListFragment.loadChatroomList();
                                onFragmentCallBack("Business Department Chatroom List", null);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) manager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        chatInboxFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) manager.findFragmentByTag("Contact Profile");
                    if (contactProfileFragment != null) {
                        contactProfileFragment.isProcessing = false;

                        Map data = response.getData();

                        // Only an errorCode of "-100" changes the block state. On block, the
                        // label, its grey colour and the grey icon all switch together.
                        if (callurl.equals("/xun/user/block")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = true;
                                contactProfileFragment.blockUserLabel.setText(R.string.main_label_unblock);
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block_grey);
                                // The bundle carries the profile's image, notification, ringtone,
                                // mute time and the new blocked flag.
                                Bundle bundle = new Bundle();
                                bundle.putByteArray("image", contactProfileFragment.image);
                                bundle.putBoolean("notification", contactProfileFragment.notification);
                                bundle.putString("ringtone", contactProfileFragment.ringtone);
                                bundle.putBoolean("blocked", contactProfileFragment.blocked);
                                bundle.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", bundle);
                            }
                        } else if (callurl.equals("/xun/user/unblock")) {
                            if (data.get("errorCode") != null && data.get("errorCode").toString().equals("-100")) {
                                contactProfileFragment.blocked = false;
                                contactProfileFragment.blockUserLabel.setText(R.string.main_label_block);
                                contactProfileFragment.blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                                contactProfileFragment.blockContactIcon.setImageResource(R.drawable.block);
                                Bundle bundle = new Bundle();
                                bundle.putByteArray("image", contactProfileFragment.image);
                                bundle.putBoolean("notification", contactProfileFragment.notification);
                                bundle.putString("ringtone", contactProfileFragment.ringtone);
                                bundle.putBoolean("blocked", contactProfileFragment.blocked);
                                bundle.putLong("muteNotification", contactProfileFragment.muteTime);
                                onFragmentCallBack("Contact Profile", bundle);
                            }
                        }
                    }
                } else if (application.getCurrentViewFragment().equals("Search Business")) {
                    FragmentManager manager = getSupportFragmentManager();
                    SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) manager.findFragmentByTag("Search Business");
                    if (searchBusinessFragment != null) {
                        searchBusinessFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("View Profile")) {
                    FragmentManager manager = getSupportFragmentManager();
                    ViewProfileFragment viewProfileFragment = (ViewProfileFragment) manager.findFragmentByTag("View Profile");
                    if (viewProfileFragment != null) {
                        viewProfileFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Following")) {
                    FragmentManager manager = getSupportFragmentManager();
                    FollowingFragment followingFragment = (FollowingFragment) manager.findFragmentByTag("Following");
                    if (followingFragment != null) {
                        followingFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Blocked")) {
                    FragmentManager manager = getSupportFragmentManager();
                    BlockedFragment blockedFragment = (BlockedFragment) manager.findFragmentByTag("Blocked");
                    if (blockedFragment != null) {
                        blockedFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("About")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment) manager.findFragmentByTag("About");
                    if (aboutFragment != null) {
                        aboutFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AddBlockContactFragment addBlockContactFragment = (AddBlockContactFragment) manager.findFragmentByTag("Add Block Contact");
                    if (addBlockContactFragment != null) {
                        addBlockContactFragment.isProcessing = false;
                    }
                } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                    FragmentManager manager = getSupportFragmentManager();
                    AddContactFragment addContactFragment = (AddContactFragment) manager.findFragmentByTag("Add Contact");
                    if (addContactFragment != null) {
                        addContactFragment.isProcessing = false;
                    }
                }

                // The loading dialog is dismissed before the error dialog is shown.
                dismissLoadingDialog();

                Log.i(tag, callurl + " (Status) => " + response.getStatus());
                Log.i(tag, callurl + " (Code) => " + response.getCode());
                Log.i(tag, callurl + " (Message) => " + response.getMessage());
                // Every task error ends with the server's message in a common dialog, including
                // the "-100" cases handled above.
                displayCommonDialog(response.getMessage(), null);
            }
        });
        // All three listeners are set before the request is sent, so whichever outcome arrives has
        // a handler.
        webService.callAPI();
    }

    /**
     * Turns any value into a quoted SQL literal, with embedded quotes doubled. For example, O'Neil
     * becomes 'O''Neil'. A null value goes through String.valueOf, so it is stored as the text
     * 'null', not as SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
