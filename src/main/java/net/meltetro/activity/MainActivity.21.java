package net.meltetro.activity;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.vanniktech.emoji.EmojiTextView;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.model.Chatroom;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Hosts the chatroom list, inbox and business fragments, found by tag. It launches the other
 * screens for a result and updates typing and presence in the header row.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private String currentViewFragment = "";
    private boolean startAnotherActivity = false;

    public ImageView businessIcon;
    public EmojiTextView businessDepartmentName;
    public LinearLayout businessInfoRow;

    public void toBusinessDetailActivity(Activity activity, String parent, String uuid, Bundle bundle) {
        // This flag is set before each launch and cleared in onActivityResult.
        // toAddContactActivity, goToDeleteAccount and goToChangeNumber do not set it.
        startAnotherActivity = true;
        Intent intent = new Intent(activity, BusinessDetailActivity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("uuid", uuid);

        // The extra bundle is forwarded only when coming from "Search Business". Other callers'
        // bundles are dropped.
        if(parent.equals("Search Business") && bundle != null) {
            intent.putExtra("bundle", bundle);
        }

        // CLEAR_TOP finishes any activities above an existing BusinessDetailActivity in the task
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 2);
    }

    public void toChatActivity(String parent, String chatroomID, String chatroomType, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(MainActivity.this, ChatActivity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", chatroomID);
        intent.putExtra("chatroomType", chatroomType);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 3);
    }

    /**
     * Unlike the four-argument overload, this opens Chat2Activity and starts it from the given
     * activity, so the result (request code 3) goes to that activity's onActivityResult, which is
     * only this class when this activity itself is passed.
     */
    public void toChatActivity(Activity activity, String parent, String chatroomId, String chatroomType, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(activity, Chat2Activity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", chatroomId);
        intent.putExtra("chatroomType", chatroomType);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 3);
    }

    public void toBusinessChatActivity(Activity activity, String parent, String chatroomID, String chatroomType, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(activity, BusinessTagListActivity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", chatroomID);
        intent.putExtra("chatroomType", chatroomType);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent,6);
    }
    public void toTagInfoActivity(Activity activity, String parent, Bundle bundle) {
        startAnotherActivity = true;
        Intent intent = new Intent(activity, TagInfoActivity.class);
        intent.putExtra("parent", parent);
        if(bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent,5);
    }

    public void toNewGroupActivity(String parent) {
        startAnotherActivity = true;
        Intent intent = new Intent(this, NewGroupActivity.class);
        intent.putExtra("parent", parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 4);
    }

    public void toAddContactActivity() {
        Intent intent = new Intent(this, StartChatActivity.class);
        startActivityForResult(intent, 9);
    }


    public void toStarredMessageActivity(String parent) {
        startAnotherActivity = true;
        Intent intent = new Intent(this, StarredMessagesActivity.class);
        intent.putExtra("parent", parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 contact profile, 2 business detail, 3 chat, 4 new group or starred
        // messages, 5 tag info or delete account, 6 business tag list, 7 change number, 9 add
        // contact. Code 7 has no branch and gets only the common reset below. Result code 0 is
        // RESULT_CANCELED.
        if(requestCode == 1) {
            if(resultCode == 0) {
                startAnotherActivity = false;
                Log.i(tag, "Contact Profile Activity ended with error.");
            } else {
                startAnotherActivity = false;

                if(data.getBooleanExtra("Clear Chat", false)) {
                    final ChatInboxFragment chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                  if (chatInboxFragment!=null) {
                      // Clearing applies only to a private chat's inbox. Group inboxes keep their
                      // items.
                      if (chatInboxFragment.chatroomType.equals("private")) {
                          chatInboxFragment.chatInboxListItems.clear();
                          final ChatInboxFragment finalChatInboxFragment = chatInboxFragment;
                          runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  finalChatInboxFragment.adapter.notifyDataSetChanged();
                              }
                          });

                      }
                  }


                }
            }
        } else if (requestCode == 4 ) {
            if (resultCode == 0) {
                startAnotherActivity = false;
                Log.i(tag, "New Group Activity ended with error.");
            } else {
                startAnotherActivity = false;
            }
        } else if (requestCode == 5) {
            if (resultCode == 0) {
                startAnotherActivity = false;
                Log.i(tag, "Delete Account Activity ended with error.");
            } else {
                startAnotherActivity = false;
            }
        } else if (requestCode == 2) {
            if (resultCode == 0) {
                startAnotherActivity = false;
                Log.i(tag, "Business Detail Activity ended with error.");
            } else {
                startAnotherActivity = false;
            }
        } else if(requestCode == 3) {
            if(resultCode == 0) {
                startAnotherActivity = false;
                Log.i(tag, "Chat Activity ended with error.");
            }else{
                startAnotherActivity = false;
            }
            // Returning from a chat re-enables paging in the business department list.
            BusinessDepartmentChatroomListFragment businessFragment = (BusinessDepartmentChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List" );
            if (businessFragment != null) {
                businessFragment.isNextPageClicked = false;
            }
        }
        else if(requestCode == 9) {
           // A null result from Add Contact, for example after pressing back, does nothing.
           if(data == null)
            {

            }
           else {
               if (data.getStringExtra("Username") == null) {

               } else {
                   //BlockedUser
                   ArrayList<ArrayList<String>> blockedContactNumber = DatabaseHelper.freeStyleSelect("SELECT blocked_number FROM blockeduser WHERE blocked_number = '" + data.getStringExtra("Username").replace("'", "''") + "'");
                   if (blockedContactNumber.isEmpty()) {
                       // The username is turned into a JID by appending the server domain. That
                       // JID is used as the private chatroom id.
                       toChatActivityFromAddContactNew(data.getStringExtra("Username") + "@prod.xun.global");
                   }
               }
           }

       } else if(requestCode == 6) {
            if(resultCode == 0) {
                startAnotherActivity = false;
                Log.i(tag, "Business Tag List ended with error.");
            }else{
                startAnotherActivity = false;
            }

        }else if(requestCode == -1) {
            Log.i(tag, "ww");
            displayCommonDialog(data.getStringExtra("success"), null);
        }


        // Every result, whatever the request code, ends chatroom-list selection mode and paging,
        // and makes this the current activity again.
        ChatroomListFragment fragment = (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List");
        if(fragment != null) {
            fragment.adapter.setSelectionAction(false);
            fragment.adapter.clearSelections();
            fragment.adapter.isLongPress = false;
            fragment.isNextPageClicked = false;
        }

        application.setCurrentActivity(this);
    }


    /**
     * Despite the name, this sends an available presence with mode xa (extended away).
     * updateStopTyping reads xa as offline, so the type must stay available for that check to see
     * it.
     */
    public void sendOffline()
    {

        Log.i(tag,"offline");


        DatabaseHelper.freeStyleSelect("SELECT phone_number FROM contactlist");

        // Priority 1 and status text "hello". Mode chat in sendonline is what updateStopTyping
        // shows as online.
        Presence presence = new Presence(Presence.Type.available,
                "hello", 1, Presence.Mode.xa);
        try {
            if(MyXMPP.connection!=null) {
            MyXMPP.connection.sendStanza(presence);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void sendonline()
    {
        Log.i(tag,"online");
        DatabaseHelper.freeStyleSelect("SELECT phone_number FROM contactlist");
        Presence presence = new Presence(Presence.Type.available,
                "hello", 1, Presence.Mode.chat);
        try {
            if(MyXMPP.connection!=null) {
                MyXMPP.connection.sendStanza(presence);
            }
            } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setActionBarConnectivityStatus(final String title) {
        // This checks this activity's own currentViewFragment field, while the typing methods
        // check the application's.
        if(currentViewFragment.equals("Chatroom List")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().setTitle(title);
                }
            });
        }
    }

    /**
     * Shows "online" only when the Chat Inbox is open on this same chatroom. Other chatrooms are
     * ignored.
     */
    public void setOnlineStatus(final String chatroomID) {
        final ChatInboxFragment fragment2 = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        Log.i(tag,"onlinehaha"+chatroomID);
        if(fragment2!=null&&fragment2.chatroomID.equals(chatroomID)){
            Log.i(tag,"i am online=>"+fragment2.chatroomID);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i(tag,"onuithread");
                    businessInfoRow.setVisibility(View.VISIBLE);
                    businessIcon.setVisibility(View.GONE);
                    businessDepartmentName.setVisibility(View.VISIBLE);
                businessDepartmentName.setText(R.string.main_label_online);


                }
            });

        }
    }

    /**
     * Hides the status row only when the Chat Inbox is showing this chatroom.
     */
    public void setOfflineStatus(final String chatroomID) {
        Log.i(tag,"offlinehaha"+chatroomID);
        final ChatInboxFragment fragment2 = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        if(fragment2!=null&&fragment2.chatroomID.equals(chatroomID)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    businessInfoRow.setVisibility(View.GONE);
                    businessDepartmentName.setVisibility(View.GONE);
                }
            });

        }
    }


    /**
     * Only the first row with a matching id is flagged. The list changes on the calling thread and
     * the adapter refresh is posted to the UI thread.
     */
    public void updateTypingStatus(final String chatroomID) {
        String currentGUI = application.getCurrentViewFragment();
        if(currentGUI.equals("Chatroom List")) {
            final ChatroomListFragment fragment =
                    (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
            if(fragment != null) {
                for(int i = 0; i < fragment.chatroomListItems.size(); i++) {
                    if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {
                        fragment.chatroomListItems.get(i).setTyping(true);
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        final   ChatInboxFragment fragment2 = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        // The header shows "typing" only while the inbox for this chatroom is on screen.
        if(application.getCurrentViewFragment().equals("Chat Inbox") && fragment2!=null) {
            if(fragment2.chatroomID.equals(chatroomID))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        businessInfoRow.setVisibility(View.VISIBLE);
                        businessIcon.setVisibility(View.GONE);
                        businessDepartmentName.setText(R.string.main_label_typing);
                    }
                });
                Log.i(tag,"typing...");

            }

        }
    }
    public void updateGroupTypingStatus(String chatroomID, String memberPhoneNo) {
        final   ChatroomListFragment fragment =
                (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
        if(fragment != null) {
            for(int i = 0; i < fragment.chatroomListItems.size(); i++) {


                if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {


                    fragment.chatroomListItems.get(i).setTyping(true);
                    fragment.chatroomListItems.get(i).setGroupMemberTypingPhoneNo(memberPhoneNo);
                    ArrayList<ArrayList<String>> usersName = DatabaseHelper.freeStyleSelect(
                            "SELECT name FROM contactlist WHERE phone_number = '" + String.valueOf(memberPhoneNo).replace("'", "''") + "'");
                    // With no saved contact, the raw number is formatted in international style
                    // using the app's country code as the region. If parsing fails, the number is
                    // shown as received.
                    if(usersName.isEmpty()) {
                        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                        try {
                            Phonenumber.PhoneNumber phoneNumberProto
                                    = phoneNumberUtil.parse(memberPhoneNo,
                                    application.getCountryCode().toUpperCase());
                            memberPhoneNo = phoneNumberUtil.format(phoneNumberProto,
                                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        } catch (NumberParseException e) {
                            System.err.println("NumberParseException was thrown: " + e.toString());
                        }
                        fragment.chatroomListItems.get(i).setGroupMemberTypingName(memberPhoneNo);
                    } else {
                        // A null name leaves the name set on any earlier typing event in place.
                        if(usersName.get(0).get(0) != null) {
                            fragment.chatroomListItems.get(i).setGroupMemberTypingName(usersName.get(0).get(0).toString());
                        }
                    }

                    break;
                }
            }
            // This notifies the adapter on the calling thread, so callers must already be on the
            // UI thread.
            fragment.adapter.notifyDataSetChanged();
        }


    }

    public void updateGroupStopTypingStatus(String chatroomID, String memberPhoneNo) {
        final   ChatroomListFragment fragment =
                (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
        if(fragment != null) {
            for(int i = 0; i < fragment.chatroomListItems.size(); i++) {
                if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {
                    // Typing is cleared only when the member who stopped is the one recorded as
                    // typing, so a stop from another member leaves the indicator on.
                    if(memberPhoneNo.equals(fragment.chatroomListItems.get(i).getGroupMemberTypingPhoneNo())) {
                        fragment.chatroomListItems.get(i).setTyping(false);
                    }
                    break;
                }
            }
            fragment.adapter.notifyDataSetChanged();
        }
    }

    public void updateStopTyping(String chatroomID,final String fromWhoIsOnline) {
        final ChatInboxFragment  chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        String currentGUI = application.getCurrentViewFragment();
        if(currentGUI.equals("Chatroom List")) {
            final ChatroomListFragment fragment = (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List" );
            if(fragment != null) {
                for(int i = 0; i < fragment.chatroomListItems.size(); i++) {
                    if(chatroomID.equals(fragment.chatroomListItems.get(i).getID())) {
                        fragment.chatroomListItems.get(i).setTyping(false);
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        if(application.getCurrentViewFragment().equals("Chat Inbox")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This builds the JID and reads the roster presence for the inbox header on
                    // the UI thread.
                    EntityBareJid onlyUser = null;
                    try {
                        onlyUser = JidCreate.entityBareFrom(fromWhoIsOnline);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    Roster roster = Roster.getInstanceFor(MyXMPP.connection);
                    Presence entryPresence = roster.getPresence(onlyUser.asBareJid());
                    if(entryPresence.isAvailable()) {
                        // The roster presence carries a full JID. Splitting on "/" keeps the bare
                        // part, e.g. "a@host/res" becomes "a@host", which is what chatroomID
                        // holds.
                        if(chatInboxFragment!=null&&chatInboxFragment.chatroomID.equals(entryPresence.getFrom().toString().split("/")[0])) {
                            if(entryPresence.getMode().equals(Presence.Mode.chat)) {
                                businessDepartmentName.setVisibility(View.VISIBLE);
                                businessDepartmentName.setText(R.string.main_label_online);

                            } else if (entryPresence.getMode().equals(Presence.Mode.xa)){
                                Log.i(tag,"isoffline");
                                businessInfoRow.setVisibility(View.GONE);
                            }else{
                                Log.i(tag,"isoffline2");
                                businessInfoRow.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Log.i(tag,"isoffline3");
                        businessInfoRow.setVisibility(View.GONE);
                    }
                }
            });

            Log.i(tag,"stop typing");
        }
    }


    public void loadVcardToSetup() {
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {


                        VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                        EntityBareJid jidContact = JidCreate.entityBareFrom(application.getUsername()+"@prod.xun.global");

                        VCard vCard = vCardManager.loadVCard(jidContact);
                                    application.setDisplayName(vCard.getNickName());


                                    application.setDisplayPicture(vCard.getAvatar());

                        // This runs on a pool thread. The drawer is rebuilt only when MainActivity
                        // is still the current activity. Any failure, such as no connection or no
                        // vCard, returns false, and nothing reads the result.
                        if(application.getCurrentActivity() instanceof MainActivity) {
                            setupLeftDrawer();
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * popBackStack only queues the pop, so the chat screen is opened 150 ms later to let the pop
     * run first. toChatActivityFromAddContactNew opens it straight away.
     */
    public void toChatActivityFromAddContact(final String chatroomId) {
        getSupportFragmentManager().popBackStack();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toChatActivity("Add Contact",chatroomId, "private", null);
            }
        }, 150);
    }
    public void toChatActivityFromAddContactNew(final String chatroomId) {
        getSupportFragmentManager().popBackStack();
        toChatActivity("Add Contact",chatroomId, "private", null);
    }

    public void  clearChatroomLastMessage(String chatroomID) {
        ChatroomListFragment chatroomListFragment =
                (ChatroomListFragment)getSupportFragmentManager().findFragmentByTag("Chatroom List");
        if(chatroomListFragment != null) {
            chatroomListFragment.clearChatroomLastMessage(chatroomID);
        }
        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment =
                (BusinessDepartmentChatroomListFragment)getSupportFragmentManager().findFragmentByTag(
                        "Business Department Chatroom List");
        if(businessDepartmentChatroomListFragment != null) {
            Log.i(tag, "businessDepartmentChatroomListFragment.chatroomID = "
                    + businessDepartmentChatroomListFragment.chatroomID);
            Log.i(tag, "chatroomId = " + chatroomID);
            if(businessDepartmentChatroomListFragment.chatroomID.equals(chatroomID)) {
                businessDepartmentChatroomListFragment.clearAllTagMessages();
            }
        }

    }


    public void goToDeleteAccount() {
        Log.i(tag, "goToDeleteAccount()");
        Intent intent = new Intent(MainActivity.this, DeleteAccountActivity.class);
        startActivityForResult(intent, 5);

    }

    public void goToChangeNumber() {
        Log.i(tag, "goToChangeNumber()");
        Intent intent = new Intent(MainActivity.this, ChangeNumberDescriptionActivity.class);
        startActivityForResult(intent, 7);

    }


    public void deleteGroup() {
        ChatroomListFragment chatroomListFragment = (ChatroomListFragment)
                getSupportFragmentManager().findFragmentByTag("Chatroom List");
        // This requires the Chatroom List fragment to be attached with its selection in place.
        ArrayList<Chatroom> selectedChatrooms = chatroomListFragment.adapter.getSelected();
        displayLoadingDialog(getString(R.string.main_dialog_msg_deleting_group));
        Log.i(tag,"Deleting group");
        final ArrayList<String> chatroomIdList = new ArrayList<>();
        final ArrayList<String> chatroomTypeList = new ArrayList<>();
        final ArrayList<String> chatroomNameList = new ArrayList<>();
        // The three lists are parallel, so index i describes the same chatroom in each.
        for(int i = 0; i < selectedChatrooms.size(); i++) {
            chatroomIdList.add(selectedChatrooms.get(i).getID());
            chatroomTypeList.add(selectedChatrooms.get(i).getType());
            chatroomNameList.add(selectedChatrooms.get(i).getName());
        }
        Bundle bundle = new Bundle();
        // The "Delete Group" type travels in the bundle so the confirmation handler knows which
        // action the lists belong to.
        bundle.putString("type", "Delete Group");
        bundle.putStringArrayList("chatroomIdList", chatroomIdList);
        bundle.putStringArrayList("chatroomTypeList", chatroomTypeList);
        bundle.putStringArrayList("chatroomNameList", chatroomNameList);
        // One chatroom gets a message that names it. Several get a message with the count.
        if(chatroomIdList.size() == 1) {
            displayConfirmationDialog(getString(R.string.main_dialog_msg_delete_group,
                            chatroomNameList.get(0)),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_delete),
                    bundle);
        } else {
            displayConfirmationDialog(getString(R.string.main_dialog_msg_delete_selected_chat,
                            chatroomIdList.size()),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_delete),
                    bundle);
        }
        dismissLoadingDialog();
    }





}
