/*
 * Shows the user's starred chat messages in a searchable list, taken from ordinary chatrooms or
 * from live chats depending on the parent extra. onCreate reads starred rows from the local chat
 * table and enriches each Chat object in place. The enrichment adds chatroom names, sender names
 * and images, media details and mention text, using lookups in contacts, chatrooms, tags,
 * businesses, group members and cached vCards. The enriched list then goes to
 * StarredMessagesAdapter. Search text goes to the adapter's filter, result counts arrive through
 * onResultChange, and a tap opens Chat2Activity at the chosen message. Staff vCards missing from
 * the local cache are fetched over the shared XMPP connection on a background thread, then stored.
 */
package net.meltetro.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Iterator;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.StarredMessagesAdapter;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessStaffDBHelper;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.helper.GroupMemberDBHelper;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.helper.MediaDBHelper;
import net.meltetro.helper.MessageDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.Chat;
import net.meltetro.model.Contact;
import net.meltetro.model.GroupMember;
import net.meltetro.model.LiveChatUser;
import net.meltetro.model.MediaFile;
import net.meltetro.model.MessageMention;
import net.meltetro.model.vCard;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.RecyclerViewItemClickListener;
import net.meltetro.util.RecyclerViewSearchResult;
import net.meltetro.util.Utils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class StarredMessagesActivity extends AppCompatActivity implements RecyclerViewItemClickListener, RecyclerViewSearchResult {
    private static final String TAG = "StarredMessagesActivity";
    /**
     * The two values of the parent extra that onCreate acts on; they pick the chatroom query or
     * the live chat query.
     */
    private static final String PARENT_CHATROOM = "ChatroomListing";
    private static final String PARENT_LIVECHAT = "LiveChatListing";
    /**
     * Row id of the business account whose business_jid equals the application's business ID. Only
     * the live chat path sets it, and onClick passes it on when a live chat message is opened.
     */
    private long accountId;
    /**
     * Starred messages shown by the list. onCreate fills them and enriches them in place, and
     * onClick indexes them by adapter position.
     */
    ArrayList <Chat> arrayStarredMessages;
    public LinearLayout emptyStarredMessagesLayout, starredMessagesLayout, noRecordFoundLayout;
    public RecyclerView starredMessagesList;
    private RecyclerView.LayoutManager layoutManager;
    StarredMessagesAdapter adapter;
    Toolbar starredMessagesToolbar;
    XunApplication application;
    public SearchView searchView;
    public TextView noRecordFoundLabel;
    /**
     * Initial search text handed to the adapter. It stays empty here, because later text is pushed
     * straight into the adapter by the search listeners.
     */
    private String searchString = "";
    /**
     * Database helpers built in onCreate with this activity as context; every enrichment lookup
     * below runs through them.
     */
    MessageDBHelper db;
    DatabaseHelper dbHelper;
    MediaDBHelper mediaDB;
    ContactListDBHelper contactListDBHelper;
    vCardDBHelper vCardDBHelper;
    GroupMemberDBHelper groupMemberDBHelper;
    BusinessAccountDBHelper businessAccountDBHelper;
    LiveChatUserDBHelper liveChatUserDBHelper;
    BusinessStaffDBHelper businessStaffDBHelper;

    /**
     * Sets up the toolbar and layouts, loads the starred rows for the chosen parent, enriches them
     * and builds the adapter. The empty or list layout is then shown depending on whether any row
     * was found.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starred_message);
        application = (XunApplication)getApplication();
        application.setCurrentActivity(this);
        Intent i = getIntent();
        db = new MessageDBHelper(this);
        dbHelper = new DatabaseHelper(this);
        mediaDB = new MediaDBHelper(this);
        contactListDBHelper = new ContactListDBHelper(this);
        vCardDBHelper = new vCardDBHelper(this);
        businessAccountDBHelper = new BusinessAccountDBHelper(this);
        liveChatUserDBHelper = new LiveChatUserDBHelper(this);
        businessStaffDBHelper = new BusinessStaffDBHelper(this);
        groupMemberDBHelper = new GroupMemberDBHelper(this);
        arrayStarredMessages = new ArrayList<>();

        emptyStarredMessagesLayout = findViewById(R.id.emptyList);
        // The empty layout starts visible; loadStarredMessageListing or
        // loadEmptyStarredMessageListing below settles the final state.
        emptyStarredMessagesLayout.setVisibility(View.VISIBLE);
        starredMessagesLayout = findViewById(R.id.starredList);
        starredMessagesList = findViewById(R.id.starList);
        noRecordFoundLayout = findViewById(R.id.noRecordFoundLayout);
        noRecordFoundLabel = findViewById(R.id.noRecordFoundLabel);
        layoutManager = new LinearLayoutManager(this);
        starredMessagesList.setLayoutManager(layoutManager);
        starredMessagesToolbar = findViewById(R.id.starredMessageToolbar);
        setSupportActionBar(starredMessagesToolbar);
        getSupportActionBar().setTitle(R.string.starred_msg_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        // Crash reporting is registered with the on/off switch stored in the application.
        ExceptionReporter.register(this, "", application.isSendCrashReportOnOff());

        // Chat table columns read by both starred queries; the enrichment steps rely on these
        // fields, e.g. msg_reply_id for reply detection and msg_mention_xml for mentions.
        ArrayList<String> columns = new ArrayList<String>()
        {
            {
                add("id");
                add("msg_id");
                add("msg_chatroom_id");
                add("msg_chatroom_type");
                add("msg_tag_id");
                add("msg_content");
                add("msg_content_type");
                add("msg_sender_id");
                add("msg_timestamp");
                add("msg_delivered");
                add("msg_sent");
                add("msg_reply_id");
                add("msg_reply_content");
                add("msg_reply_type");
                add("msg_reply_from");
                add("msg_reply_media");
                add("msg_starred");
                add("msg_outgoing_flag");
                add("msg_mention_flag");
                add("msg_mention_xml");
                add("msg_reply_mention_xml");
            }
        };

        // parent chooses which query runs. A value matching neither constant leaves the list
        // empty, so the empty layout is shown.
        String parent = i.getStringExtra("parent");

        // Chatroom path: rows that are starred, not deleted, owned by the logged-in username and
        // of any type except livechat, newest first.
        if (parent.equals(PARENT_CHATROOM))
            arrayStarredMessages = db.queryChatTable(columns, "msg_starred = 1 AND msg_deleted = 0 AND msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_type != 'livechat'", null, "msg_timestamp DESC", null);

        if (parent.equals(PARENT_LIVECHAT)) {
            ArrayList<BusinessAccount> arrayAccount;
            ArrayList<String> columnsAccount = new  ArrayList<String>(){{add("id");}};
            // The live chat path first needs the business account row for the application's
            // business ID. Without that row no live chat query runs and the list stays empty.
            arrayAccount = businessAccountDBHelper.selectBusinessAccountTableQuery(columnsAccount, "business_jid = '" + application.getBusinessID() + "'", null, null, "1");
            if(!arrayAccount.isEmpty()){
                accountId = arrayAccount.get(0).getRowID();
                // Same filters as the chatroom query, but restricted to livechat rows of that
                // account id.
                arrayStarredMessages = db.queryChatTable(columns, "msg_starred = 1 AND msg_deleted = 0 AND msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_type = 'livechat'" +"AND msg_account_id = '" + accountId + "'", null, "msg_timestamp DESC", null);
            }

        }

        //Call loadStarredMessage function if the arrayStarredMessage array is not empty
        if(arrayStarredMessages.size() > 0){
            // The list layout is shown before enrichment; the adapter is attached only after the
            // Chat objects have their names and images.
            loadStarredMessageListing();

            // Chatroom messages get sender, chatroom and media details, then their mention markup
            // is replaced with names. Live chat messages take the separate path below, whose staff
            // details may arrive later from the background task.
            if (parent.equals(PARENT_CHATROOM)) {
                //Get additional information about the chatrooms
                getAdditionalInformation(arrayStarredMessages);
                processAliasMsg(arrayStarredMessages);
            }

            if (parent.equals(PARENT_LIVECHAT))
                getAdditionalLiveChatInformation(arrayStarredMessages);

            // Built after enrichment, so the first bind already shows resolved names; this
            // activity serves as both the click listener and the search result listener.
            adapter = new StarredMessagesAdapter(arrayStarredMessages, arrayStarredMessages, searchString, this, this);
            starredMessagesList.setAdapter(adapter);
            adapter.setClickListener(this);
        } else {
            //Call loadEmptyStarredMessage function if there is no starred messages
            adapter = new StarredMessagesAdapter(arrayStarredMessages, arrayStarredMessages, searchString, this, this);
            // The adapter is still created when nothing is starred, so the adapter field is never
            // left null after onCreate.
            loadEmptyStarredMessageListing();
        }


    }

    /**
     * Shows only the "no starred messages" layout; together with loadStarredMessageListing and
     * onResultChange it keeps exactly one of the three layouts visible.
     */
    private void loadEmptyStarredMessageListing(){
        Log.i(TAG, "Function: loadEmptyStarredMessage");
        //Show the empty starred message layout and hide other layouts
        emptyStarredMessagesLayout.setVisibility(View.VISIBLE);
        starredMessagesLayout.setVisibility(View.GONE);
        noRecordFoundLayout.setVisibility(View.GONE);
    }

    /**
     * Shows only the list layout and hides the empty and no-result layouts.
     */
    private void loadStarredMessageListing(){
        Log.i(TAG, "Function: loadStarredMessageListing with " + arrayStarredMessages.size() + " messages.");
        //Show the starred message layout and hide other layouts
        emptyStarredMessagesLayout.setVisibility(View.GONE);
        starredMessagesLayout.setVisibility(View.VISIBLE);
        noRecordFoundLayout.setVisibility(View.GONE);
    }

    /**
     * The menu, with search and unstar-all, is inflated only when something is starred, so neither
     * action is offered on an empty list. It runs after onCreate has filled the list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(!arrayStarredMessages.isEmpty()){
            getMenuInflater().inflate(R.menu.activity_starred_message_menu, menu);
            // The search item's action view gets the query, open and close listeners.
            searchThroughStarredMessages((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.searchStarredMessage)));
        }

        return true;
    }

    /**
     * Unstar-all clears every shown message. Home only hides the keyboard here; returning the
     * superclass result lets AppCompat fall through to onSupportNavigateUp, which finishes the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.unstarAll:
                removeStarOnAllStarredMessages();break;

            case android.R.id.home:
                InputMethodManager imm = (Build.VERSION.SDK_INT >= 23) ? (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE) : (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides any keyboard the search box opened before the activity closes.
                imm.hideSoftInputFromWindow(starredMessagesLayout.getWindowToken(), 0);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly, without first collapsing an open search view.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Sets msg_starred to '0' in the chat table for each shown message, matched by its msg_id. It
     * then empties the list and notifies the adapter so the rows disappear.
     */
    private void removeStarOnAllStarredMessages(){
        for(Chat chat : arrayStarredMessages) {
            dbHelper.freeStyleQuery("UPDATE chat SET msg_starred = '0' WHERE msg_id = '" + chat.getID() + "'");
        }

        // The list is emptied in place rather than replaced, so the same ArrayList object stays
        // the one this activity and the adapter were built with.
        Iterator<Chat> iter = arrayStarredMessages.iterator();
        while (iter.hasNext()) {
            Chat s = iter.next();
            iter.remove();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Wires the toolbar search view to the adapter. Each accepted text change filters the list and
     * records the search string; opening or closing the search resets that string. Focus is
     * cleared at the end, so the view does not take focus when the menu is built.
     */
    private void searchThroughStarredMessages(final SearchView searchView){
        searchView.setQueryHint("Search");
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit filters with the final query; returning false leaves the default submit
                // handling in place.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //Ignore search texts longer than 255 characters
                if (newText.length() <= 255) {
                    // The search string is passed along as well as the filter text, so the adapter
                    // has the current query.
                    adapter.getFilter().filter(newText);
                    adapter.setSearchString(newText);
                } else {
                    // Returning true marks an over-long change as handled without refiltering, so
                    // the list keeps the results of the last accepted text.
                    return true;
                }
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Opening the search view clears any previous search string before typing starts.
                adapter.setSearchString("");
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing resets the search string and hides the keyboard. Returning false lets
                // the SearchView carry out its own close behaviour.
                adapter.setSearchString("");

                InputMethodManager imm = (Build.VERSION.SDK_INT >= 23) ? (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE) : (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return false;
            }
        });
        searchView.clearFocus();
    }

    /**
     * Enriches chatroom messages in place and returns the same list. Incoming messages get a
     * sender name and image, every message gets its chatroom name, media messages get file
     * details, and replies get the quoted author's name.
     */
    private ArrayList<Chat> getAdditionalInformation(ArrayList<Chat> arrayStarredMessage){
        for(Chat chat : arrayStarredMessage){
            // Only incoming messages need sender details; business senders come from the tag and
            // business tables, all others from the contact list.
            if(!chat.isOutGoingFlag()){
                if(chat.getChatroomType().equals("business"))
                    chat = getBusinessaNameandImage(chat);
                else
                    chat = getSenderImageAndNameFromContactList(chat);
            }

            chat = getChatroomName(chat);

            // Only these four content types carry media details; plain text skips the media
            // lookup.
            if(chat.getContentType().equals("document") || chat.getContentType().equals("image") || chat.getContentType().equals("video") || chat.getContentType().equals("voice")) {
                chat = getMediaInformation(chat);
            }

            // A non-empty original message id marks a reply. The quoted author is "You" when
            // msg_from equals username@host. Group and private chats use the contact name for the
            // part before '@' (e.g. 111@host gives 111), falling back to that number in
            // international format. Business chats use the cached vCard nickname.
            if(!TextUtils.isEmpty(chat.getOriginalMsgID())){
                if(chat.getMsgFrom().equals(application.getUsername() + "@" + BuildConfig.host))
                    chat.setMsgFromName("You");
                else {
                    if (chat.getChatroomType().equals("group") || chat.getChatroomType().equals("private")) {
                        ArrayList<Contact> arrContact = new ArrayList<>();
                        ArrayList<String> columns = new ArrayList<String>()
                        {
                            {
                                add("name");
                            }
                        };

                        arrContact.addAll(contactListDBHelper.selectContactListTableQuery(columns, "phone_number = '" + chat.getMsgFrom().split("@")[0] + "'", null, null, "1"));

                        if (!arrContact.isEmpty())
                            chat.setMsgFromName(arrContact.get(0).getName());
                        else
                            chat.setMsgFromName(General.formatPhoneNumberToInternationalFormat(chat.getMsgFrom().split("@")[0], application));
                    }

                    if (chat.getChatroomType().equals("business"))
                        chat.setMsgFromName(getNameFromVCard(chat.getMsgFrom()));
                }
            }
        }

        return arrayStarredMessage;
    }

    /**
     * Enriches live chat messages in place and returns the same list. It sets the tag and visitor
     * name from the live chat user table and the sender image from the vCard cache. It also
     * resolves the attending staff member, the media details and the name of a quoted reply
     * author.
     */
    private ArrayList<Chat> getAdditionalLiveChatInformation(ArrayList<Chat> arrayStarredMessage){
        for(Chat chat : arrayStarredMessage){
            ArrayList<LiveChatUser> arrayLiveChatUser;
            ArrayList<String> columns = new ArrayList<String>()
            {
                {
                    add("attended_staff_jid");
                    add("sender_name");
                    add("tag_name");
                }
            };
            // Live chat user row for this chatroom JID; it supplies the tag name, the sender name
            // used as chatroom name and the attending staff JID.
            arrayLiveChatUser = liveChatUserDBHelper.selectLiveChatUserTableQuery(columns, "chatroom_jid = '" + chat.getChatroomID() + "'", null, null, "1");
            //Get the livechat tag and staff handling the livechat
            String attStaffJid = "";
            if(!arrayLiveChatUser.isEmpty()){
                chat.setLiveChatTag(arrayLiveChatUser.get(0).getTagName());
                chat.setChatroomName(arrayLiveChatUser.get(0).getSenderName());
                attStaffJid = arrayLiveChatUser.get(0).getAttendedStaffJID();
                // The sender image is looked up only when the lower-cased sender id contains the
                // host.
                if(chat.getSenderID().toLowerCase().contains(BuildConfig.host)){
                    chat.setSenderImage(getImageFromVCard(chat.getSenderID()));
                }
            }
            // When the current staff member is attending, the localized "you" label and the
            // application's stored employee image are used, with no lookup.
            if (attStaffJid.equals(application.getStaffID())) {
                chat.setAttendingEmployeeNickname(getString(R.string.starred_msg_label_atending_employee_you));
                chat.setAttendingEmployeeImage(application.getEmployeeImage());
            } else {
                // Other staff: the attended staff JID is mapped to an employee id, whose vCard is
                // resolved on the background task. staffChat is an effectively final alias, so the
                // lambdas update this same Chat object.
                String staffJid = businessStaffDBHelper.getEmployeeId(attStaffJid);
                Chat staffChat = chat;
                // An uncached vCard is asked of the server, so it loads off the main thread and the list is redrawn with it.
                AsyncTask.execute(() -> {
                    vCard staffVCard = getNameAndImageFromVCard(staffJid);
                    // This runnable is posted from a worker thread while onCreate is still running
                    // on the main thread, so it runs only after onCreate has assigned the adapter
                    // it notifies.
                    runOnUiThread(() -> {
                        staffChat.setAttendingEmployeeImage(General.readImageFile(staffVCard.getvCardImg()));
                        staffChat.setAttendingEmployeeNickname(staffVCard.getvCardNickname());
                        adapter.notifyDataSetChanged();
                    });
                });
            }

            if(chat.getContentType().equals("document") || chat.getContentType().equals("image") || chat.getContentType().equals("video") || chat.getContentType().equals("voice"))
                chat = getMediaInformation(chat);

            if(!TextUtils.isEmpty(chat.getOriginalMsgID())){
                // A quoted sender whose id matches an employee_id in the business staff table is
                // shown as "You". Any other sender gets the cached vCard nickname, which is empty
                // when no vCard is cached.
                if(businessStaffDBHelper.countExistingBusinessStaff("employee_id = ?", new String[]{chat.getMsgFrom()}) > 0)
                    chat.setMsgFromName("You");
                else
                    chat.setMsgFromName(getNameFromVCard(chat.getMsgFrom()));
            }
        }

        return arrayStarredMessage;
    }

    /**
     * Resolves an incoming sender by the JID part before '@'. A contact row supplies both the
     * image path (column 0) and the name (column 1). Without one, private chats use the chatroom
     * image and group chats use the member image, other types keep their image, and the name
     * becomes the number in international format.
     */
    private Chat getSenderImageAndNameFromContactList(Chat chat){

        String[] sender = chat.getSenderID().toString().split("@");
        String senderPhoneNumber = sender[0];
        ArrayList<ArrayList<Object>> arraySender = dbHelper.freeStyleSelect("SELECT image, name FROM contactlist WHERE phone_number = '" + senderPhoneNumber + "'");

        if(!arraySender.isEmpty()) {
            chat.setSenderImage(General.readImageFile(arraySender.get(0).get(0).toString()));
            chat.setSenderName(arraySender.get(0).get(1).toString());
        } else{
            switch(chat.getChatroomType()){
                case "private":
                    chat.setSenderImage(General.readImageFile(getSenderImageFromChatroom(chat.getChatroomID())));break;
                case "group":
                    chat.setSenderImage(General.readImageFile(getSenderImageFromGroup(chat.getSenderID())));break;
            }

            chat.setSenderName(General.formatPhoneNumberToInternationalFormat(senderPhoneNumber, application));
        }

        return chat;
    }

    private String getSenderImageFromChatroom(String chatroomID){
        // Returns the image path of the first matching chatroom row, or null when no row matches.
        ArrayList<ArrayList<Object>> arrChatroom = dbHelper.freeStyleSelect("SELECT chatroom_image_path FROM chatroom WHERE chatroom_id = '" + chatroomID +"'");

        if(!arrChatroom.isEmpty())
            return arrChatroom.get(0).get(0).toString();

        return null;
    }

    /**
     * Returns the image path of the first groupmember row with this JID, or an empty string when
     * none. The match is by JID alone, so it does not depend on which group the message came from.
     */
    private String getSenderImageFromGroup(String senderID){
        String imagePath = "";
        ArrayList<ArrayList<Object>> arrayMember = dbHelper.freeStyleSelect("SELECT memberImage FROM groupmember WHERE memberJid = '" + senderID + "'");

        if(!arrayMember.isEmpty())
            imagePath = arrayMember.get(0).get(0).toString();

        return imagePath;
    }

    /**
     * Two-step lookup: the chat's tag id gives a business_uuid, and that gives the business name
     * and image path. Sender name and image are set only when the business row is found.
     */
    private Chat getBusinessaNameandImage(Chat chat){

        ArrayList<ArrayList<Object>> arrTag = dbHelper.freeStyleSelect("SELECT business_uuid FROM tag WHERE tag_id = '" + chat.getTagID() + "'");
        String businessUUID = "";
        if(!arrTag.isEmpty())
            businessUUID = arrTag.get(0).get(0).toString();

        ArrayList<ArrayList<Object>> arrBusiness = dbHelper.freeStyleSelect("SELECT business_name, business_image_path FROM business WHERE business_uuid = '" + businessUUID + "'");

        if(!arrBusiness.isEmpty()){
            chat.setSenderName(arrBusiness.get(0).get(0).toString());
            chat.setSenderImage(General.readImageFile(arrBusiness.get(0).get(1).toString()));
        }

        return chat;
    }

    /**
     * Sets the name shown for the chatroom according to its type; types other than private, group
     * and business are returned unchanged.
     */
    private Chat getChatroomName(Chat chat){
        switch(chat.getChatroomType()){
            case "private":{
                // Private chatroom ids are JIDs, so the part before '@' is the phone number, e.g.
                // 111@host gives 111.
                String[] splitter = chat.getChatroomID().toString().split("@");
                String contactPhoneNumber = splitter[0];

                //If the chatroom type is private query the chatroom name from the contactlist table
                ArrayList<ArrayList<Object>> arrContact = dbHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = '" + contactPhoneNumber +"'");

                //If the chatroom is in the contact list, set the contact name as name, else, set the phone number as name
                if(!arrContact.isEmpty())
                    chat.setChatroomName(arrContact.get(0).get(0).toString());
                else
                    chat.setChatroomName(General.formatPhoneNumberToInternationalFormat(contactPhoneNumber, application));

                break;
            }
            // Group names come only from the chatroom table; without a row the chatroom name is
            // left as it was.
            case "group":{
                //If its group type query the group name from the chatroom table
                ArrayList<ArrayList<Object>> arrChatroom = dbHelper.freeStyleSelect("SELECT chatroom_name FROM chatroom WHERE chatroom_id ='" + chat.getChatroomID() +"'");

                //Set the chatroom name if the group name is found in the chatroom table
                if(!arrChatroom.isEmpty())
                    chat.setChatroomName(arrChatroom.get(0).get(0).toString());

                break;
            }

            // For business chats the tag name becomes the chatroom name. The business name becomes
            // the recipient for outgoing messages and the sender name for incoming ones.
            case "business":{
                //If chatroom is a business type, query the tag name associated with the chat
                String businessID = "";
                ArrayList<ArrayList<Object>> arrTag = dbHelper.freeStyleSelect("SELECT tag_name, business_uuid FROM tag WHERE tag_id = '" + chat.getTagID() + "'");

                //Set the chatroom name if the tag is found
                if(!arrTag.isEmpty()) {
                    chat.setChatroomName(arrTag.get(0).get(0).toString());
                    businessID = arrTag.get(0).get(1).toString();
                }

                //Get the business name if found
                ArrayList<ArrayList<Object>> arrBusiness = dbHelper.freeStyleSelect("SELECT business_name FROM business WHERE business_uuid = '" + businessID + "'");
                if(!arrBusiness.isEmpty()){
                    if(chat.isOutGoingFlag())
                        chat.setBusinessRecepient(arrBusiness.get(0).get(0).toString());
                    else
                        chat.setSenderName(arrBusiness.get(0).get(0).toString());
                }
                break;
            }
        }

        return chat;
    }

    /**
     * Cached vCard nickname for a user id, or an empty string when no row matches; this method
     * reads only the local table.
     */
    private String getNameFromVCard(String senderID){
        ArrayList<vCard> arrBusinessVCard;
        ArrayList<String> businessColumns = new ArrayList<String>()
        {
            {
                add("vcard_nickname");
            }
        };
        arrBusinessVCard = new ArrayList<>();
        arrBusinessVCard = vCardDBHelper.selectvCardTableQuery(businessColumns, "user_id = '" + senderID + "'", null, null, "1");
        String name = "";

        if(!arrBusinessVCard.isEmpty()){
            name = arrBusinessVCard.get(0).getvCardNickname();
        }
        return name;
    }

    /**
     * Image bytes read from the cached vCard's stored path, or null when no vCard row exists.
     */
    private byte[] getImageFromVCard(String senderID){
        byte[] image = null;
        ArrayList<vCard> arrBusinessVCard;
        ArrayList<String> businessColumns = new ArrayList<String>()
        {
            {
                add("vcard_image_path");
            }
        };
        arrBusinessVCard = new ArrayList<>();
        arrBusinessVCard = vCardDBHelper.selectvCardTableQuery(businessColumns, "user_id = '" + senderID + "'", null, null, "1");

        if(!arrBusinessVCard.isEmpty())
            image = General.readImageFile(arrBusinessVCard.get(0).getvCardImg());

        return image;
    }

    /**
     * Cache first, then server. A local vCard row supplies nickname and image path. Without one,
     * callVCard fetches the vCard over XMPP and stores it, so the next call hits the cache.
     * Because it may block on the network, it is called only from the background task.
     */
    private vCard getNameAndImageFromVCard(String userID){
        vCard staffVCard = new vCard();
        ArrayList<vCard> arrBusinessVCard;
        ArrayList<String> businessColumns = new ArrayList<String>()
        {
            {
                add("vcard_nickname");
                add("vcard_image_path");
            }
        };
        arrBusinessVCard = vCardDBHelper.selectvCardTableQuery(businessColumns, "user_id = '" + userID + "'", null, null, "1");
        if(!arrBusinessVCard.isEmpty()){
            staffVCard.setvCardNickname(arrBusinessVCard.get(0).getvCardNickname());
            staffVCard.setvCardImg(arrBusinessVCard.get(0).getvCardImg());

        }
        if (arrBusinessVCard.isEmpty()) {
            vCard mVCard = callVCard(userID);
            staffVCard.setvCardImg(mVCard.getvCardImg());
            staffVCard.setvCardNickname(mVCard.getvCardNickname());
        }
        return staffVCard;
    }

    /**
     * Copies file details from the media table into the chat: name and extension for documents,
     * the file path for images and the thumbnail for videos. Voice has no case in either switch,
     * so no field is copied for it.
     */
    private Chat getMediaInformation(Chat chat){
        String messageID = chat.getID();
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<MediaFile> arrayMedia = new ArrayList<>();

        switch(chat.getContentType()){
            case "document":
                columns.add("file_name");
                columns.add("file_upload_ext");
                break;
            case "image":
                columns.add("file_path");
                break;
            case "video":
                columns.add("file_video_thumbnail");
                break;
        }

        // Media rows are matched by the chat's message id.
        arrayMedia = mediaDB.queryMediaFileTable(columns, "msg_id = '" + messageID + "'", null, null, null);

        switch(chat.getContentType()){
            case "document":
                // When several rows match, each overwrites the previous one, so the last row's
                // values remain.
                for(MediaFile file : arrayMedia) {
                    chat.setFileName(file.getFileName());
                    chat.setFileExt(file.getFileExt());
                }
                break;
            case "image":
                for(MediaFile file : arrayMedia)
                    chat.setFileContent(file.getFilePath());
                break;
            case "video":
                for(MediaFile file : arrayMedia)
                    chat.setFileVideoThumbnail(file.getFileVideoThumbnail());
                break;
        }

        return chat;
    }

    /**
     * Opens Chat2Activity for the tapped message with parent "Starred Messages", chatroom id and
     * type. A bundle carries the message id, plus tag id and name for business chats or accountId
     * for live chats. CLEAR_TOP closes any activities above an existing Chat2Activity in the task.
     */
    @Override
    public void onClick(View v, int position) {
        // The position indexes arrayStarredMessages directly.
        Chat chat = arrayStarredMessages.get(position);
        Bundle bundle = new Bundle();
        Intent i = new Intent(StarredMessagesActivity.this, Chat2Activity.class);
        i.putExtra("parent", "Starred Messages");
        i.putExtra("chatroomId", chat.getChatroomID());
        i.putExtra("chatroomType", chat.getChatroomType());
        if(chat.getChatroomType().equals("business")){
            bundle.putString("tagId", chat.getTagID());
            bundle.putString("tagName", chat.getChatroomName());
        }
        if(chat.getChatroomType().equals("livechat"))
            bundle.putLong("accountId", accountId);
        bundle.putString("chatId", chat.getID());
        i.putExtra("bundle", bundle);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 3);
    }

    /**
     * Receives the match count val for searchString. Fewer than one match shows the no-result
     * layout with the text formatted into its label, e.g. "xyz". Otherwise the list layout returns
     * and the label is cleared.
     */
    @Override
    public void onResultChange(int val, String searchString) {
        if(val < 1){
            emptyStarredMessagesLayout.setVisibility(View.GONE);
            starredMessagesLayout.setVisibility(View.GONE);
            noRecordFoundLayout.setVisibility(View.VISIBLE);
            noRecordFoundLabel.setText(getString(R.string.starred_msg_label_no_result_found_for, searchString));
        } else {
            emptyStarredMessagesLayout.setVisibility(View.GONE);
            starredMessagesLayout.setVisibility(View.VISIBLE);
            noRecordFoundLayout.setVisibility(View.GONE);
            noRecordFoundLabel.setText("");
        }
    }

    /**
     * Loads a user's vCard over the shared XMPP connection and caches it. A JID-parse or network
     * failure is printed and leaves vCard null, so the returned object has no fields set and
     * nothing is stored.
     */
    private vCard callVCard(String userJID) {
        vCard mVCard = new vCard();
        VCard vCard = null;

        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
            EntityBareJid jid = JidCreate.entityBareFrom(userJID);

            try {
                vCard = vCardManager.loadVCard(jid);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            }
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        if (vCard != null) {
            // save VCard from server to the local database
            ArrayList<vCard> arrvCard;
            ArrayList<String> columns = new ArrayList<String>()
            {
                {
                    add("id");
                }
            };
            // All cached vCard ids are read to pick the new id: one more than the last row's id,
            // e.g. last id 7 gives 8, or 0 for an empty table.
            arrvCard = vCardDBHelper.selectvCardTableQuery(columns, null, null, null, null);
            mVCard.setID(0);
            int vCardSize = arrvCard.size();
            if (vCardSize > 0)
                mVCard.setID(arrvCard.get(vCardSize - 1).getID() + 1);
            mVCard.setvCardNickname(vCard.getNickName());
            mVCard.setUserID(userJID);
            if (vCard.getAvatar() != null) {
                // Avatar bytes are written to a file, and only the returned path is stored in the
                // vCard row.
                String imagePath = String.valueOf(General.writeImageFile(application, userJID, vCard.getAvatar()));
                mVCard.setvCardImg(imagePath);
            }
            vCardDBHelper.insertvCard(mVCard);
        }
        return mVCard;
    }

    /**
     * For group messages, replaces mention markup with member names, both in the message text and
     * in the quoted reply text. Each part is processed only while its mention list is still empty,
     * so a chat is not rewritten twice.
     */
    private void processAliasMsg(ArrayList<Chat> arrayOfChats){
        ArrayList<String> columns = new ArrayList<>();
        columns.add("groupJid");
        columns.add("groupId");
        columns.add("memberName");
        columns.add("memberType");
        columns.add("memberJid");
        columns.add("memberImage");
        columns.add("memberActive");

        for(Chat chatObject : arrayOfChats){
            if(chatObject.getChatroomType().equals("group")){
                if(chatObject.isMention() && chatObject.getMessageMentions().isEmpty()){
                    ArrayList<MessageMention> listAlias = new ArrayList<>();
                    ArrayList<GroupMember> listMember = new ArrayList<>();
                    listAlias = Utils.aliasXMLToObjects(chatObject.getMentionInXML());
                    String inStr = "";
                    // The mentioned JIDs are escaped and comma-joined for an IN clause, e.g. two
                    // mentions give 'a@host', 'b@host'.
                    for (MessageMention aliasObject : listAlias) {
                        if (inStr.equals(""))
                            inStr = DatabaseUtils.sqlEscapeString(String.valueOf(aliasObject.getJid()));
                        else
                            inStr += ", " + DatabaseUtils.sqlEscapeString(String.valueOf(aliasObject.getJid()));
                    }
                    listMember = groupMemberDBHelper.selectGroupMemberTableQuery(columns, "memberJid IN (" + inStr + ")", null, null, null);

                    //format nickname
                    processGroupMember(listMember);
                    // The user's own JID is renamed to the display name after processGroupMember,
                    // so it wins over any contact name set there.
                    for (GroupMember member : listMember) {
                        if (member.getMemberJid().equals(application.getUsername() + "@" + BuildConfig.host)) {
                            member.setMemberName(application.getDisplayName());
                        }
                    }

                    // The rewritten text replaces the content, and the parsed mentions are stored
                    // to mark the message as done.
                    chatObject.setContent(Utils.performStringReplacementForAlias3(chatObject.getContent(), listAlias, listMember));
                    chatObject.setMessageMentions(listAlias);
                }
                // The quoted reply goes through the same steps, using the reply's own mention XML.
                if(!chatObject.getReplyMentionInXML().isEmpty() && chatObject.getMessageMentionsReply().isEmpty()){
                    ArrayList<MessageMention> listAlias = new ArrayList<>();
                    ArrayList<GroupMember> listMember = new ArrayList<>();
                    listAlias = Utils.aliasXMLToObjects(chatObject.getReplyMentionInXML());
                    String inStr = "";
                    for (MessageMention aliasObject : listAlias) {
                        if (inStr.equals(""))
                            inStr = DatabaseUtils.sqlEscapeString(String.valueOf(aliasObject.getJid()));
                        else
                            inStr += ", " + DatabaseUtils.sqlEscapeString(String.valueOf(aliasObject.getJid()));
                    }
                    listMember = groupMemberDBHelper.selectGroupMemberTableQuery(columns, "memberJid IN (" + inStr + ")", null, null, null);

                    //format nickname
                    processGroupMember(listMember);
                    for (GroupMember member : listMember) {
                        if (member.getMemberJid().equals(application.getUsername() + "@" + BuildConfig.host)) {
                            member.setMemberName(application.getDisplayName());
                        }
                    }

                    chatObject.setOriginalMsgContent(Utils.performStringReplacementForAlias3(chatObject.getOriginalMsgContent(), listAlias, listMember));
                    chatObject.setMessageMentionsReply(listAlias);
                }
            }
        }

    }

    /**
     * Fills display data on the given members in place: vCard nicknames matched by full JID and
     * contact names matched by phone number. Phone numbers are the JID part before '@', quoted and
     * comma-joined, e.g. 111@host and 222@host give '111', '222'. Only registered contacts are
     * read.
     */
    private void processGroupMember(ArrayList<GroupMember> member) {
        //process data with contact here first
        //get all phone number, result => inStr
        String inStr = "";
        for (int i = 0; i < member.size(); i++) {
            if (inStr.equals("")) {
                inStr = "'" + member.get(i).getMemberJid().split("@")[0] + "'";
            }else
                inStr += ", '" + member.get(i).getMemberJid().split("@")[0] + "'";
        }


        ContactListDBHelper mContactDB = new ContactListDBHelper(this);
        ArrayList<Contact> allList = new ArrayList<>();

        ArrayList<String> columns2 = new ArrayList<>();
        columns2.add("name");
        columns2.add("phone_number");

        allList = mContactDB.selectContactListTableQuery(columns2, "phone_number IN (" + inStr + ") and is_registered ='1'", null, null, null);


        //process data with VcardDB here.
        inStr = "";
        // The vCard lookup matches on full JIDs, so the IN list is rebuilt from the unsplit member
        // JIDs.
        for (int i = 0; i < member.size(); i++) {
            if (inStr.equals("")) {
                inStr = "'" + member.get(i).getMemberJid() + "'";
            } else
                inStr += ", '" + member.get(i).getMemberJid() + "'";
        }
        vCardDBHelper dbHelperVCard = new vCardDBHelper(application.getApplicationContext());
        ArrayList<vCard> arrvCard = new ArrayList<>();

        ArrayList<String> columns3 = new ArrayList<>();
        columns3.add("vcard_nickname");
        columns3.add("user_id");
        //select matching ids in the vCard DB
        arrvCard = dbHelperVCard.selectvCardTableQuery(columns3, "user_id IN (" + inStr + ")", null, null, null);
        //process hit
        if (arrvCard.size() > 0) {
            // Each vCard row is compared with every member, and matches get memberNickname.
            for (vCard vCard : arrvCard) {
                for (GroupMember groupMember : member) {
                    if (groupMember.getMemberJid().equals(vCard.getUserID())) {
                        groupMember.setMemberNickname(vCard.getvCardNickname());
                    }
                }
            }
        }

        //process hit
        if (allList.size() > 0) {
            // Contact names overwrite memberName for members whose number part equals the
            // contact's number.
            for (Contact contact : allList) {
                for (GroupMember groupMember : member) {
                    if (groupMember.getMemberJid().split("@")[0].equals(contact.getContactNumber())) {
                        groupMember.setMemberName(contact.getName());
                    }
                }
            }
        }

    }
}
