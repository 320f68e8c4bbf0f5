/*
 * Horizontal one-item-at-a-time viewer for a chatroom's media, opened with "chatroomId" and
 * "messageId" extras. initView first loads only the chosen message's media, so the adapter starts
 * with that item. getMediaList then inserts the chatroom's other media into the same mediaList
 * around it and scrolls to the chosen item. Before the adapter is refreshed, processAliasChat
 * rewrites captions that contain mentions, resolving each mentioned jid to a name through group
 * member, contact and vCard lookups. PagerSnapHelper makes each swipe settle on a single item.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ChatroomMediaViewAdapter;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.helper.GroupMemberDBHelper;
import net.meltetro.helper.MediaDBHelper;
import net.meltetro.helper.MessageDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.Contact;
import net.meltetro.model.GalleryImage;
import net.meltetro.model.GroupMember;
import net.meltetro.model.MessageMention;
import net.meltetro.model.vCard;
import net.meltetro.util.Utils;

public class ChatroomMediaViewActivity extends AppCompatActivity{
    private static final String TAG = "ChatroomMediaView";
    private LinearLayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    private PagerSnapHelper recyclerViewHelper;

    private RecyclerView chatroomMediaViewRecyclerView;
    private ChatroomMediaViewAdapter adapter;
    private Toolbar chatroomMediaViewToolbar;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private XunApplication application;
    private ExceptionReporter reporter;

    private MediaDBHelper mediaDBHelper;
    private MessageDBHelper messageDBHelper;
    private GroupMemberDBHelper groupMemberDBHelper;

    /**
     * Both ids default to empty. When an intent exists they are overwritten by getStringExtra, and
     * initView then calls isEmpty on them, so both extras are expected.
     */
    private String intentChatroomId = "";
    private String intentMessageId = "";

    private GalleryImage selectedGalleryItem = new GalleryImage();
    /**
     * Handed to the adapter in initView and later grown in place by getMediaList, which then
     * notifies the adapter of the whole range.
     */
    private ArrayList<GalleryImage> mediaList = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom_media);
        application = (XunApplication) getApplication();
        // The current-activity reference is set on the application before anything else loads.
        application.setCurrentActivity(this);
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        messageDBHelper = new MessageDBHelper(this);
        mediaDBHelper = new MediaDBHelper(this);
        groupMemberDBHelper = new GroupMemberDBHelper(this);


        if (getIntent() != null){
            intentChatroomId = getIntent().getStringExtra("chatroomId");
            intentMessageId = getIntent().getStringExtra("messageId");
        }

        initView();


    }

    private void initView(){
        chatroomMediaViewToolbar = findViewById(R.id.chatroom_media_toolbar);
        setSupportActionBar(chatroomMediaViewToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
            getSupportActionBar().setTitle("");
        }
        chatroomMediaViewRecyclerView = findViewById(R.id.chatroom_media_recyclerview);
        recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        chatroomMediaViewRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewHelper = new PagerSnapHelper();
        recyclerViewHelper.attachToRecyclerView(chatroomMediaViewRecyclerView);

        // Needs both ids. Otherwise no adapter is attached and the pager stays blank.
        if (!intentChatroomId.isEmpty() && !intentMessageId.isEmpty()){

            System.nanoTime();
            ArrayList<GalleryImage> selectedMedia = messageDBHelper.querySelectedMedia(intentMessageId);
            // The selected message's media are looked up first, then mediaDBHelper fills in their
            // details. The first result becomes selectedGalleryItem.
            mediaList = mediaDBHelper.getMediaDetail(selectedMedia);

            if (!mediaList.isEmpty()){
                selectedGalleryItem = mediaList.get(0);
                adapter = new ChatroomMediaViewAdapter(this, application, mediaList);
                chatroomMediaViewRecyclerView.setAdapter(adapter);
                // Called only after the adapter exists, because getMediaList notifies it.
                getMediaList(intentChatroomId);
            } else {
                showMediaNotFoundError();
            }

        }



    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Details are fetched only when the chatroom has more than one media item; with one or none,
     * the loop has nothing to insert.
     */
    private void getMediaList(String chatroomId){
        ArrayList<GalleryImage> mediaListInChatroom = messageDBHelper.queryAllMediaInChatroom(chatroomId);
        ArrayList<GalleryImage> galleryImageArrayList = new ArrayList<>();

        if (!mediaListInChatroom.isEmpty() && mediaListInChatroom.size() > 1){
            galleryImageArrayList = mediaDBHelper.getMediaDetail(mediaListInChatroom);
        }

        // Stays -1 if the chosen message is not found among the chatroom's media.
        int selectedMediaIndex = -1;

        // insert the other media around the already shown selected one, keeping chatroom order
        for (GalleryImage image : galleryImageArrayList){
            if (!image.getMessageId().equals(intentMessageId)){
                mediaList.add(galleryImageArrayList.indexOf(image), image);
            } else {
                selectedMediaIndex = galleryImageArrayList.indexOf(image);
            }
        }

        // Runs over the merged list, so the chosen item's caption is rewritten too.
        processAliasChat(mediaList);

        adapter.notifyItemRangeChanged(0, mediaList.size());
        chatroomMediaViewRecyclerView.scrollToPosition(selectedMediaIndex);
    }

    /**
     * For each item with mention XML, this parses the mentions and builds a quoted IN list of
     * their jids. It reads those members' rows with the listed columns, fills their names through
     * processGroupMember, and then rewrites the caption. For example, jids a@h and b'c@h become
     * 'a@h', 'b''c@h'.
     */
    private void processAliasChat(ArrayList<GalleryImage> content) {

        ArrayList<GroupMember> groupMembers;
        ArrayList<String> column = new ArrayList<>();
        column.add("groupJid");
        column.add("groupId");
        column.add("memberName");
        column.add("memberType");
        column.add("memberJid");
        column.add("memberImage");
        column.add("memberActive");

        for (GalleryImage message : content) {
            if (!message.getMentionInXML().isEmpty()) {
                ArrayList<MessageMention> mentions = new ArrayList<>();
                mentions.addAll(Utils.aliasXMLToObjects(message.getMentionInXML()));
                String jidString = "";
                for (MessageMention mention : mentions) {
                    // escape quotes so a jid from the message cannot break out of the SQL literal
                    String escapedJid = String.valueOf(mention.getJid()).replace("'", "''");
                    if (jidString.equals("")) {
                        jidString = "'" + escapedJid + "'";
                    } else {
                        jidString += ", '" + escapedJid + "'";
                    }
                }
                groupMembers = groupMemberDBHelper.selectGroupMemberTableQuery(column, "memberJid IN (" + jidString + ")", null, null, null);

                processGroupMember(groupMembers);
                for (GroupMember groupMember : groupMembers) {
                    // The own jid is built as username + "@" + host. This override runs after
                    // processGroupMember, so the user's display name replaces any contact name for
                    // their own entry.
                    if (groupMember.getMemberJid().equals(application.getUsername()+ "@" + BuildConfig.host))
                        groupMember.setMemberName(application.getDisplayName());
                }

                // The caption is replaced with the alias-resolved text, and the parsed mentions
                // are stored on the item for later use.
                String aliasXMLString = Utils.performStringReplacementForAlias3(message.getImgCaption(), mentions, groupMembers);
                message.setImgCaption(aliasXMLString);
                message.setMessageMentionArrayList(mentions);
            }
        }
    }

    /**
     * Builds two quoted IN lists from the members. The part of each jid before '@' is matched
     * against registered contacts' phone numbers, and the full jid is matched against vCard user
     * ids. Nicknames are applied first and contact names second, and both are written into the
     * member objects in place.
     */
    private void processGroupMember(ArrayList<GroupMember> groupMemberList) {
        String phoneNumberList = "";
        String memberJidList = "";

        for (int tempIndex = 0; tempIndex < groupMemberList.size(); tempIndex++) {
            String escapedNumber = groupMemberList.get(tempIndex).getMemberJid().split("@")[0].replace("'", "''");
            if (phoneNumberList.equals("")) {
                phoneNumberList = "'" + escapedNumber + "'";
            } else {
                phoneNumberList += ", '" + escapedNumber + "'";
            }
        }

        // look up registered contacts by the members' phone numbers
        ContactListDBHelper contactListDBHelper = new ContactListDBHelper(this);
        ArrayList<String> column = new ArrayList<>();
        column.add("name");
        column.add("phone_number");
        ArrayList<Contact> contactArrayList = new ArrayList<>();
        // The results are limited to contacts marked registered ('1'), and only their name and
        // phone number are read.
        contactArrayList = contactListDBHelper.selectContactListTableQuery(column, "phone_number IN (" + phoneNumberList + ") and is_registered ='1'", null, null, null);

        for (int tempIndex = 0; tempIndex < groupMemberList.size(); tempIndex++) {
            String escapedMemberJid = groupMemberList.get(tempIndex).getMemberJid().replace("'", "''");
            if (memberJidList.equals("")) {
                memberJidList = "'" + escapedMemberJid + "'";
            } else {
                memberJidList += ", '" + escapedMemberJid + "'";
            }
        }

        vCardDBHelper vCardDBHelper = new vCardDBHelper(application.getApplicationContext());
        ArrayList<vCard> vCards = new ArrayList<>();
        ArrayList<String> columnvCard = new ArrayList<>();
        columnvCard.add("vcard_nickname");
        columnvCard.add("user_id");
        vCards = vCardDBHelper.selectvCardTableQuery(columnvCard, "user_id IN (" + memberJidList + ")", null, null, null);

        // assign GroupMember nickname
        if (vCards.size() > 0) {
            // Every vCard is compared with every member, and a full-jid match copies the vCard
            // nickname onto that member.
            for (vCard vCard : vCards) {
                for (GroupMember groupMember : groupMemberList) {
                    if (groupMember.getMemberJid().equals(vCard.getUserID()))
                        groupMember.setMemberNickname(vCard.getvCardNickname());
                }
            }
        }

        // assign GroupMember display name
        if (contactArrayList.size() > 0) {
            // A contact whose number equals the part of a member's jid before '@' replaces that
            // member's name, overriding the name read from the group member table.
            for (Contact contact : contactArrayList) {
                for (GroupMember groupMember : groupMemberList) {
                    if (groupMember.getMemberJid().split("@")[0].equals(contact.getContactNumber())) {
                        groupMember.setMemberName(contact.getName());
                    }
                }
            }
        }
    }

    private void showMediaNotFoundError(){

    }

}
