/*
 * Shows the delivery details of one chat message. onCreate takes the message, chatroom and
 * chatroom type from the launching intent, and every database query here uses those three fields.
 * getMessageInfo reads the message row, picks one of three bubble layouts and one of three tick
 * states, and fills the delivery time line. For group chats, getGroupMessageInfoLists adds one
 * GroupMember per receipt to groupMembers and sets the "remaining" row;
 * setListViewHeightBasedOnChildren must run after every fill. A local broadcast receiver reruns
 * these steps when status updates for the same message arrive. Mention text goes through
 * processAliasMsg and processGroupMember, and processAlias makes each mention clickable.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.helper.GroupMemberDBHelper;
import net.meltetro.helper.MessageDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.Chat;
import net.meltetro.model.Contact;
import net.meltetro.model.GroupMember;
import net.meltetro.model.MessageMention;
import net.meltetro.model.vCard;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MessageInfoAdapter;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.Utils;

/**
 * Activity that builds its whole state in onCreate, refreshes it from local broadcasts, and
 * unregisters its receiver on back press and on destroy.
 */
public class MessageInfoActivity extends AppCompatActivity{

    /**
     * getMessageInfo shows exactly one of the three bubble rows. chatInboxRightMessageRow is used
     * for messages of 25 characters or fewer, Row2 for longer ones, and Row3 whenever the message
     * quotes a reply, whatever its length.
     */
    public LinearLayout privateMessageInfoRow, groupMessageInfoRow, chatInboxRightMessageRow, chatInboxRightMessageRow2, chatInboxRightMessageRow3, messageBubbleRow, remainingRow;
    public TextView privateMessageInfo, chatInboxRightReplySender3, remaining;
    public View line;
    /**
     * Each bubble variant has its own trio of single tick, double tick and pending icons.
     * getMessageInfo makes exactly one icon of the active trio visible.
     */
    public ImageView singleTickSingleLineMessage, doubleTickSingleLineMessage, pendingSingleLineMessage, singleTickMultiLineMessage, doubleTickMultiLineMessage, pendingMultiLineMessage, singleTickMultiLineMessage3, doubleTickMultiLineMessage3,
            pendingMultiLineMessage3;
    /**
     * Log tag taken from the runtime class's simple name.
     */
    private String tag = this.getClass().getSimpleName();
    private BroadcastReceiver broadcastReceiver;
    private DatabaseHelper db;
    private LocalBroadcastManager localBroadcastManager;
    public ExceptionReporter reporter;
    public Toolbar toolbar;
    private XunApplication application;
    private NetworkConnection networkConnection;
    public EmojiTextView chatInboxRightMessage2, chatInboxRightReplyContent3, chatInboxRightMessage3, chatInboxRightMessage;
    public TextView chatInboxRightTimeStamp, chatInboxRightTimestamp3, chatInboxRightTimeStamp2;
    public MessageInfoAdapter adapter;
    /**
     * These are set in onCreate from intent extras. getStringExtra returns null for a missing
     * extra, so the launching intent must supply chatroomType, or the equals calls in onCreate
     * throw.
     */
    public String messageID = "", chatroomID="", chatroomType="";
    /**
     * This same list instance is handed to MessageInfoAdapter. setMemberInfo changes it in place
     * and then notifies the adapter, so it must never be replaced by a new list.
     */
    public ArrayList<GroupMember> groupMembers;
    public ListView groupMessageInfo;

    /**
     * Runs before onCreate, so it only fetches shared instances and sets up the member list; no
     * Context-dependent work can happen here.
     */
    public MessageInfoActivity(){
        db = DatabaseHelper.getInstance();
        networkConnection = NetworkConnection.getInstance();
        groupMembers = new ArrayList<>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the application's current one before any other setup.
        application = (XunApplication)getApplication();
        application.setCurrentActivity(MessageInfoActivity.this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setContentView(R.layout.activity_message_info);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.msg_info_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              onBackPressed();
            }
        });

        // The three keys used by every later query and by the receiver's filtering.
        messageID = getIntent().getStringExtra("messageID");
        chatroomID = getIntent().getStringExtra("chatroomID");
        chatroomType = getIntent().getStringExtra("chatroomType");
        Log.i(tag,"messageCheck=>"+messageID);

        // Crash reporting is registered with the current username and the user's crash-report
        // setting.
        reporter = ExceptionReporter.register(MessageInfoActivity.this, application.getUsername(), application.isSendCrashReportOnOff());

        // A single receiver serves all four actions. Each case compares the extras with chatroomID
        // and messageID, so updates about other messages or chats are ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                // The action can only be one of the four strings registered below, because each
                // IntentFilter admits only its own action.
                switch (action){
                    case "addReceiveMember":
                        // A new group receipt rebuilds the member list from scratch. It is cleared
                        // first because setMemberInfo only appends, so refilling without clearing
                        // would list every member twice.
                        if(intent.getStringExtra("groupJid")!=null&&intent.getStringExtra("groupJid").equals(chatroomID)&&intent.getStringExtra("msgID").equals(messageID)) {
                            getMessageInfo();
                            groupMembers.clear();
                            getGroupMessageInfoLists();
                            // The list is resized after the rebuild because its height is set to
                            // the sum of its rows, not left to scroll.
                            setListViewHeightBasedOnChildren(groupMessageInfo, "Message Info Adapter");
                            Log.i(tag, "running3");
                        }
                        break;
                    case "updateStatusGroup":
                        // A group status change refreshes only the bubble and ticks; the member
                        // list is left as it is.
                        if(intent.getStringExtra("groupJid")!=null&&intent.getStringExtra("groupJid").equals(chatroomID)&&intent.getStringExtra("msgID").equals(messageID)) {
                            getMessageInfo();
                            Log.i(tag,"running5");
                        }
                        break;
                    // Private and marketplace updates share one handler and match on the
                    // chatroomID extra instead of groupJid.
                    case "updatePrivate":
                    case "updateMarketplace":
                        if(intent.getStringExtra("chatroomID")!=null&&intent.getStringExtra("chatroomID").equals(chatroomID)&&intent.getStringExtra("msgID").equals(messageID)) {
                            getMessageInfo();
                            Log.i(tag,"running4");
                        }
                        break;
                }
            }
        };
        // Each action gets its own IntentFilter, but all four point to the same receiver.
        // onBackPressed and onDestroy unregister that receiver.
        IntentFilter filter = new IntentFilter("addReceiveMember");
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
        IntentFilter privateFilter = new IntentFilter("updatePrivate");
        localBroadcastManager.registerReceiver(broadcastReceiver, privateFilter);
        IntentFilter groupFilter = new IntentFilter("updateStatusGroup");
        localBroadcastManager.registerReceiver(broadcastReceiver, groupFilter);
        IntentFilter marketplaceFilter = new IntentFilter("updateMarketplace");
        localBroadcastManager.registerReceiver(broadcastReceiver, marketplaceFilter);

        privateMessageInfoRow = findViewById(R.id.privateMessageInfoRow);
        privateMessageInfo =findViewById(R.id.privateMessageInfo);
        // The resource ids keep the layout's "groupe" spelling.
        groupMessageInfoRow =findViewById(R.id.groupeMessageInfoRow);
        groupMessageInfo = findViewById(R.id.groupeMessageInfo);
        remaining= findViewById(R.id.remaining);

        chatInboxRightMessageRow = findViewById(R.id.chatInboxRightMessageRow);
        chatInboxRightMessage =findViewById(R.id.chatInboxRightMessage);
        chatInboxRightTimeStamp =findViewById(R.id.chatInboxRightTimestamp);
        singleTickSingleLineMessage =findViewById(R.id.singleTickSingleLineMessage);
        doubleTickSingleLineMessage =findViewById(R.id.doubleTickSingleLineMessage);
        pendingSingleLineMessage =findViewById(R.id.pendingSingleLineMessage);

        chatInboxRightMessageRow2 = findViewById(R.id.chatInboxRightMessageRow2);
        chatInboxRightMessage2 =findViewById(R.id.chatInboxRightMessage2);
        chatInboxRightTimeStamp2 =findViewById(R.id.chatInboxRightTimestamp2);
        singleTickMultiLineMessage  =findViewById(R.id.singleTickMultiLineMessage);
        doubleTickMultiLineMessage  =findViewById(R.id.doubleTickMultiLineMessage);
        pendingMultiLineMessage  =findViewById(R.id.pendingMultiLineMessage);

        chatInboxRightMessageRow3 = findViewById(R.id.chatInboxRightMessageRow3);
        chatInboxRightReplySender3=findViewById(R.id.chatInboxRightReplySender3);
        chatInboxRightReplyContent3=findViewById(R.id.chatInboxRightReplyContent3);
        chatInboxRightMessage3 =findViewById(R.id.chatInboxRightMessage3);
        chatInboxRightTimestamp3 =findViewById(R.id.chatInboxRightTimestamp3);
        singleTickMultiLineMessage3  =findViewById(R.id.singleTickMultiLineMessage3);
        doubleTickMultiLineMessage3  =findViewById(R.id.doubleTickMultiLineMessage3);
        pendingMultiLineMessage3  =findViewById(R.id.pendingMultiLineMessage3);
        messageBubbleRow  =findViewById(R.id.messageBubbleRow);
        line  = findViewById(R.id.line);
        remainingRow=findViewById(R.id.remainingRow);

        // The adapter wraps the shared groupMembers list. It must exist before
        // getGroupMessageInfoLists runs, because setMemberInfo calls adapter.notifyDataSetChanged.
        adapter = new MessageInfoAdapter(groupMembers, getBaseContext());
        groupMessageInfo.setAdapter(adapter);

        // Private and marketplace chats show the single delivery-time row. A group chat shows the
        // member list, fills it, and then sizes it. Any other chatroomType loads no message data
        // at all.
        if(chatroomType.equals("private")||chatroomType.equals("marketplace")){
            privateMessageInfoRow.setVisibility(View.VISIBLE);
            groupMessageInfoRow.setVisibility(View.GONE);
            groupMessageInfo.setVisibility(View.GONE);
            getMessageInfo();
        } else if(chatroomType.equals("group")){
            privateMessageInfoRow.setVisibility(View.GONE);
            groupMessageInfoRow.setVisibility(View.VISIBLE);
            getMessageInfo();
            getGroupMessageInfoLists();
            setListViewHeightBasedOnChildren(groupMessageInfo, "Message Info Adapter");
        }

    }

    /**
     * Returns RESULT_OK with an empty intent to the caller and unregisters the receiver before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        this.localBroadcastManager.unregisterReceiver(broadcastReceiver);
        finish();
    }

    /**
     * Unregisters the receiver here as well, so a finish that does not go through onBackPressed
     * still detaches it.
     */
    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }


    /**
     * Reads the chat row for messageID within chatroomID and replaces each null text column with
     * "". It then resolves the quoted sender's name, picks the bubble and tick state, and fills
     * privateMessageInfo. If no row is found, every value keeps its default: an empty message that
     * was not sent. In that case the short bubble shows the pending icon and privateMessageInfo is
     * hidden.
     */
    public void getMessageInfo(){
        String message="", replyContent="", replyType="", dcType="", replyFrom="", replyMedia="";
        boolean msgSent=false;
        ArrayList<ArrayList<Object>> data = new ArrayList<>();
        ArrayList<MessageMention> messageMentions = new ArrayList<>();
        String sentDate ="", deliverTime ="", contentType="", sentTime="",replyId="", getReplyMentionXML="", getMentionXML="";
        boolean isDelivered=false, isMention = false;

        // The data indexes used below follow this select order: 1 is msg_sent, 4 is msg_timestamp,
        // 6 is msg_delivered_time, and so on up to 15, msg_reply_mention_xml. Only the first
        // returned row is read.
        data = DatabaseHelper.freeStyleSelect("SELECT id, msg_sent, msg_chatroom_type, msg_content, msg_timestamp, msg_delivered, msg_delivered_time, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_content_type, msg_mention_flag, msg_mention_xml, msg_reply_mention_xml FROM chat WHERE msg_id = '"+messageID+
                "' AND msg_chatroom_id ='"+chatroomID+"'");

        if (!data.isEmpty()) {
            // Flags are compared with the string "1", so any value that is not the string "1"
            // counts as false.
            msgSent = data.get(0).get(1).equals("1");

            if (data.get(0).get(2)==null) {
                dcType = "";
            } else {
                dcType = data.get(0).get(2).toString();
            }

            if(data.get(0).get(3)==null)
            {
                message = "";
            }
            else
            {
                message = data.get(0).get(3).toString();
            }

            if(data.get(0).get(4)==null)
            {
                sentDate = "";
                sentTime = "";
            }
            else
            {
                // The stored timestamp must be numeric text because Long.parseLong is applied to
                // it. The time part goes into the bubble, and the date part is not shown in this
                // method.
                sentDate = DateTimeFormatting.getDate(Long.parseLong(data.get(0).get(4).toString()));
                sentTime = DateTimeFormatting.getTime(Long.parseLong(data.get(0).get(4).toString()));
            }

            isDelivered = data.get(0).get(5).equals("1");

            // A null delivery time leaves deliverTime as "". Otherwise it becomes date and time
            // joined by a comma with no space, and is shown only when the message is both sent and
            // delivered.
            if(data.get(0).get(6)==null) {
            }
            else
            {
                deliverTime = DateTimeFormatting.getDate(Long.parseLong(data.get(0).get(6).toString()))+","+DateTimeFormatting.getTime(Long.parseLong(data.get(0).get(6).toString()));
            }

            if(data.get(0).get(7)==null)
            {
                replyId = "";
            }
            else
            {
                replyId = data.get(0).get(7).toString();
            }

            if(data.get(0).get(8)==null)
            {
                replyContent= "";
            }
            else
            {
                replyContent= data.get(0).get(8).toString();
            }

            if(data.get(0).get(9)==null)
            {
                replyType= "";
            }
            else
            {
                replyType= data.get(0).get(9).toString();
            }

            if(data.get(0).get(10)==null) {
                replyFrom = "";
            } else {
                replyFrom = data.get(0).get(10).toString();
            }

            if(data.get(0).get(11)==null)
            {
                replyMedia= "";
            }
            else
            {
                replyMedia = data.get(0).get(11).toString();
            }

            if(data.get(0).get(12)==null)
            {
                contentType = "";
            }
            else
            {
                contentType = data.get(0).get(12).toString();
            }

            // The mention flag decides below whether the text is replaced with alias-resolved
            // content and rendered with clickable spans.
            isMention = data.get(0).get(13).equals("1");

            if(data.get(0).get(14)==null)
            {
                getMentionXML = "";

            }
            else
            {
                getMentionXML = data.get(0).get(14).toString();
            }

            if(data.get(0).get(15)==null)
            {
                getReplyMentionXML= "";

            }
            else
            {
                getReplyMentionXML= data.get(0).get(15).toString();
            }

        }

        Log.i(tag, "private=>"+isDelivered+msgSent+deliverTime+message+sentTime+dcType);
        Log.i(tag,"reply=>"+replyId+replyContent+replyFrom+replyMedia+replyType);
        // A reply sender JID such as "5551234@host" is cut down to "5551234". If that number
        // matches a contact list row, the contact's name is used instead; otherwise the bare
        // number is shown.
        if(!replyFrom.isEmpty())
        {
            replyFrom = replyFrom.split("@")[0];
            ArrayList<ArrayList<Object>> contactListData = DatabaseHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = "+DatabaseUtils.sqlEscapeString(replyFrom));
            if(!contactListData.isEmpty())
            {
                replyFrom = contactListData.get(0).get(0).toString();
            }
        }

        // Media messages, and text replies that quote media, hide the whole bubble row. The tick
        // and time logic below still updates the hidden views.
        if(contentType.equals("image")||contentType.equals("video")||contentType.equals("document")||replyType.equals("image")||replyType.equals("video")||replyType.equals("document"))
        {
            messageBubbleRow.setVisibility(View.GONE);
        }
        else
        {
            messageBubbleRow.setVisibility(View.VISIBLE);
        }

        // The raw content is replaced with the alias-resolved text. The 25-character test below
        // therefore measures the text after substitution. Each processAliasMsg call re-reads and
        // re-resolves the message from the database.
        if (isMention) {
            message = processAliasMsg(messageID).getContent();
        }

        // When the quoted message carried mentions, its alias-resolved text takes the place of the
        // stored reply content.
        if (!getReplyMentionXML.equals("")) {
            replyContent = processAliasMsg(messageID).getOriginalMsgContent();
            messageMentions.addAll(processAliasMsg(messageID).getMessageMentionsReply());
        }

        // The row is made visible first, because some pending branches below hide it. A message
        // that was pending on an earlier refresh would otherwise stay hidden after it is sent.
        privateMessageInfo.setVisibility(View.VISIBLE);
        // The bubble is chosen by length and reply. A 30-character message with no reply uses
        // Row2, a 10-character one uses Row1, and any length with a resolved reply sender uses
        // Row3.
        if(message.length() > 25)
        {
            if(!replyFrom.isEmpty()){
                chatInboxRightMessageRow.setVisibility(View.GONE);
                chatInboxRightMessageRow2.setVisibility(View.GONE);
                chatInboxRightMessageRow3.setVisibility(View.VISIBLE);
                // The quoted sender reads "You" when the reply sender value, cut at "@", equals
                // the logged-in username.
                if(replyFrom.split("@")[0].equals(application.getUsername()))
                {
                    chatInboxRightReplySender3.setText(R.string.msg_info_label_you);
                }
                else
                {
                    chatInboxRightReplySender3.setText(replyFrom);
                }
                chatInboxRightReplyContent3.setText(replyContent);
                if (isMention) {
                    processAlias(chatInboxRightMessage3, processAliasMsg(messageID));
                } else {
                    chatInboxRightMessage3.setText(message);
                }
                chatInboxRightTimestamp3.setText(sentTime);
                // Tick states: sent and delivered shows the double tick and the delivery time;
                // sent only shows the single tick and "-"; otherwise the pending icon shows and
                // privateMessageInfo is hidden.
                if(isDelivered&&msgSent){

                    singleTickMultiLineMessage3.setVisibility(View.GONE);
                    doubleTickMultiLineMessage3.setVisibility(View.VISIBLE);
                    pendingMultiLineMessage3.setVisibility(View.GONE);
                    privateMessageInfo.setText(deliverTime);
                }
                else if(msgSent){

                    singleTickMultiLineMessage3.setVisibility(View.VISIBLE);
                    doubleTickMultiLineMessage3.setVisibility(View.GONE);
                    pendingMultiLineMessage3.setVisibility(View.GONE);
                    privateMessageInfo.setText("-");
                }
                else {

                    singleTickMultiLineMessage3.setVisibility(View.GONE);
                    doubleTickMultiLineMessage3.setVisibility(View.GONE);
                    pendingMultiLineMessage3.setVisibility(View.VISIBLE);
                    privateMessageInfo.setVisibility(View.GONE);
                }

            } else{
                chatInboxRightMessageRow.setVisibility(View.GONE);
                chatInboxRightMessageRow2.setVisibility(View.VISIBLE);
                chatInboxRightMessageRow3.setVisibility(View.GONE);
                if (isMention) {
                    processAlias(chatInboxRightMessage2, processAliasMsg(messageID));
                } else {
                    chatInboxRightMessage2.setText(message);
                }
                chatInboxRightTimeStamp2.setText(sentTime);
                if(isDelivered&&msgSent){

                    singleTickMultiLineMessage.setVisibility(View.GONE);
                    doubleTickMultiLineMessage.setVisibility(View.VISIBLE);
                    pendingMultiLineMessage.setVisibility(View.GONE);
                    privateMessageInfo.setText(deliverTime);
                }
                else if(msgSent){

                    singleTickMultiLineMessage.setVisibility(View.VISIBLE);
                    doubleTickMultiLineMessage.setVisibility(View.GONE);
                    pendingMultiLineMessage.setVisibility(View.GONE);
                    privateMessageInfo.setText("-");
                }
                else {

                    singleTickMultiLineMessage.setVisibility(View.GONE);
                    doubleTickMultiLineMessage.setVisibility(View.GONE);
                    pendingMultiLineMessage.setVisibility(View.VISIBLE);
                    // Unlike the other pending branches, this one keeps privateMessageInfo visible
                    // with "-".
                    privateMessageInfo.setText("-");
                }

            }

        }
        else
        {
            // Short replies use the same Row3 reply layout as long ones, so this branch mirrors
            // the reply branch above.
            if(!replyFrom.isEmpty()){
                chatInboxRightMessageRow.setVisibility(View.GONE);
                chatInboxRightMessageRow2.setVisibility(View.GONE);
                chatInboxRightMessageRow3.setVisibility(View.VISIBLE);
                if(replyFrom.split("@")[0].equals(application.getUsername()))
                {
                    chatInboxRightReplySender3.setText(R.string.msg_info_label_you);
                }
                else
                {
                    chatInboxRightReplySender3.setText(replyFrom);
                }
                chatInboxRightReplyContent3.setText(replyContent);
                if (isMention) {
                    processAlias(chatInboxRightMessage3, processAliasMsg(messageID));
                } else {
                    chatInboxRightMessage3.setText(message);
                }
                chatInboxRightTimestamp3.setText(sentTime);
                if(isDelivered&&msgSent){

                    singleTickMultiLineMessage3.setVisibility(View.GONE);
                    doubleTickMultiLineMessage3.setVisibility(View.VISIBLE);
                    pendingMultiLineMessage3.setVisibility(View.GONE);
                    privateMessageInfo.setText(deliverTime);
                }
                else if(msgSent){

                    singleTickMultiLineMessage3.setVisibility(View.VISIBLE);
                    doubleTickMultiLineMessage3.setVisibility(View.GONE);
                    pendingMultiLineMessage3.setVisibility(View.GONE);
                    privateMessageInfo.setText("-");
                }
                else {

                    singleTickMultiLineMessage3.setVisibility(View.GONE);
                    doubleTickMultiLineMessage3.setVisibility(View.GONE);
                    pendingMultiLineMessage3.setVisibility(View.VISIBLE);
                    privateMessageInfo.setVisibility(View.GONE);
                }
            }
            else{
                // Short messages without a reply use the single-line bubble with its own tick
                // icons.
                chatInboxRightMessageRow.setVisibility(View.VISIBLE);
                chatInboxRightMessageRow2.setVisibility(View.GONE);
                chatInboxRightMessageRow3.setVisibility(View.GONE);
                if (isMention) {
                    processAlias(chatInboxRightMessage, processAliasMsg(messageID));
                } else {
                    chatInboxRightMessage.setText(message);
                }
                chatInboxRightTimeStamp.setText(sentTime);
                if(isDelivered&&msgSent){

                    singleTickSingleLineMessage.setVisibility(View.GONE);
                    doubleTickSingleLineMessage.setVisibility(View.VISIBLE);
                    pendingSingleLineMessage.setVisibility(View.GONE);
                    privateMessageInfo.setText(deliverTime);
                }
                else if(msgSent){

                    singleTickSingleLineMessage.setVisibility(View.VISIBLE);
                    doubleTickSingleLineMessage.setVisibility(View.GONE);
                    pendingSingleLineMessage.setVisibility(View.GONE);
                    privateMessageInfo.setText("-");
                }
                else {

                    singleTickSingleLineMessage.setVisibility(View.GONE);
                    doubleTickSingleLineMessage.setVisibility(View.GONE);
                    pendingSingleLineMessage.setVisibility(View.VISIBLE);
                    privateMessageInfo.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Counts the group's members and this message's receipts, leaving out the user's own JID
     * (username + "@" + BuildConfig.host) from both counts. It adds one list row per receipt and
     * then decides what the remaining row shows. It only appends to groupMembers, so callers
     * refilling the list must clear it first.
     */
    public void getGroupMessageInfoLists(){

        int memberCount=0;
        int deliveredCount=0;

        memberCount = DatabaseHelper.dbCountRecords("groupmember","groupJid ='"+chatroomID+"' AND memberJid !='"+application.getUsername()+"@" + BuildConfig.host + "'");

        deliveredCount = DatabaseHelper.dbCountRecords("groupmessagestatus","msg_id ='"+messageID+"' AND group_jid='"+chatroomID+"' AND member_jid !='"+application.getUsername()+"@" + BuildConfig.host + "'");

        ArrayList<ArrayList<Object>> data = new ArrayList<>();
        String memberJID="";

        // This select does not leave out the user's own JID; setMemberInfo skips that row instead.
        data = DatabaseHelper.freeStyleSelect("SELECT msg_id, member_jid, timestamp, group_jid FROM groupmessagestatus WHERE msg_id = '"+messageID+"' AND group_jid = '"+chatroomID+"'");

        if (!data.isEmpty()) {
            for(int i=0; i<data.size();i++){
                // Receipts missing a member JID or a timestamp are skipped. Date and time are
                // joined with ", " here.
                if (data.get(i).get(1)!=null && data.get(i).get(2)!=null) {
                    memberJID = data.get(i).get(1).toString();
                    String deliveredDay = DateTimeFormatting.getDate(Long.parseLong(data.get(i).get(2).toString()));
                    String deliveredTime = DateTimeFormatting.getTime(Long.parseLong(data.get(i).get(2).toString()));
                    String deliveredDate = deliveredDay+", "+deliveredTime;
                    setMemberInfo(memberJID,deliveredDate);
                }
            }
            groupMessageInfo.setVisibility(View.VISIBLE);
            Log.i(tag, "ssss=>5"+deliveredCount);
            Log.i(tag, "ssss=>5"+memberCount);

            // Examples: 5 members and 5 receipts hide the remaining row. 5 members and 3 receipts
            // show "2" remaining, plus the divider line. 3 members and 4 receipts fall to the
            // inner else, which hides the list and shows the member count.
            if(memberCount == deliveredCount){
                Log.i(tag, "ssss=>1");
                remainingRow.setVisibility(View.GONE);

            }  else if(deliveredCount!=0&&memberCount!=0){
                if ((memberCount > deliveredCount)) {
                    int remainingCount = memberCount - deliveredCount;
                    String remainingMembers = String.valueOf(remainingCount);
                    remainingRow.setVisibility(View.VISIBLE);
                    remaining.setText(getString(R.string.msg_info_label_remaining_ppl, remainingMembers));
                    line.setVisibility(View.VISIBLE);
                    Log.i(tag, "ssss=>2"+remainingMembers);
                }else if (deliveredCount!=0 && memberCount==0){
                    remainingRow.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                    Log.i(tag, "ssss=>6");
                }
                else {
                    groupMessageInfo.setVisibility(View.GONE);
                    remainingRow.setVisibility(View.VISIBLE);
                    line.setVisibility(View.GONE);
                    remaining.setText(getString(R.string.msg_info_label_remaining_member, memberCount));
                }
            }else if(memberCount!=0 && deliveredCount==0){
                remainingRow.setVisibility(View.VISIBLE);
                line.setVisibility(View.GONE);
                remaining.setText(getString(R.string.msg_info_label_remaining_member, memberCount));
                Log.i(tag, "ssss=>7");
            }else if(memberCount==0 && deliveredCount!=0){
                remainingRow.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                Log.i(tag, "ssss=>8");
            }

        } else {
            Log.i(tag, "ssss=>3");
            groupMessageInfo.setVisibility(View.GONE);
            remainingRow.setVisibility(View.VISIBLE);
            line.setVisibility(View.GONE);
            remaining.setText(getString(R.string.msg_info_label_remaining_member, memberCount));
        }

    }


    /**
     * Builds one list row for jid with the given delivery text, appends it to groupMembers, and
     * notifies the adapter. The user's own JID adds nothing. When a groupmember row exists, its
     * stored name is only checked for null. The displayed name comes from the contact list, or
     * failing that the phone number, and the image comes from the groupmember row.
     */
    public void setMemberInfo(String jid, String datetime){

        GroupMember groupMemberModel = new GroupMember();
        String memberNameV="", checkMemberValue ="";

        ArrayList<ArrayList<Object>> dataIntent = new ArrayList<>();
        // The member is looked up within this chatroom only. The same JID in another group does
        // not match.
        dataIntent = DatabaseHelper.freeStyleSelect("SELECT memberName, memberImage FROM groupmember WHERE memberJid = "+DatabaseUtils.sqlEscapeString(jid)+" AND groupJid ='"+chatroomID+"'");
        Log.i(tag,"dddd=>"+dataIntent);

        if (!jid.equals(application.getUsername()+"@" + BuildConfig.host))
        {
            // Contacts are matched on the JID's part before "@", the same key used for reply
            // senders.
            ArrayList<ArrayList<Object>> dataSetContact = DatabaseHelper.freeStyleSelect("SELECT name, image FROM contactlist WHERE phone_number = "+DatabaseUtils.sqlEscapeString(jid.split("@")[0]));
            if (!dataIntent.isEmpty()) {
                if (dataIntent.get(0).get(0) == null) {
                    memberNameV = "";
                } else {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    PhoneNumber phoneNumber = null;

                    try {
                        if(!dataSetContact.isEmpty())
                        {
                            checkMemberValue = dataSetContact.get(0).get(0).toString();
                        } else {
                            // The part before "@" is parsed with the app's country code,
                            // upper-cased, as the default region. It is then formatted in
                            // international style with a leading plus and country code.
                            phoneNumber = phoneUtil.parse(jid .split("@")[0], application.getCountryCode().toUpperCase());
                            checkMemberValue = phoneUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
                        }

                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                        checkMemberValue = jid.split("@")[0];
                    }

                    memberNameV = checkMemberValue;
                    groupMemberModel.setMemberName(memberNameV);
                }

                if (dataIntent.get(0).get(1) == null) {

                } else {
                    // memberImage holds a file path, and General.readImageFile turns it into the
                    // bytes the model keeps.
                    byte[] imageM= General.readImageFile(dataIntent.get(0).get(1).toString());
                    groupMemberModel.setMemberImage(imageM);

                }
                Log.i(tag,"dddd=>22");
            } else {
                Log.i(tag,"dddd=>33");
                if (!dataSetContact.isEmpty()) {
                    if (dataSetContact.get(0).get(0) == null) {

                    } else {
                        memberNameV = dataSetContact.get(0).get(0).toString();
                        groupMemberModel.setMemberName(memberNameV);
                    }

                    if (dataSetContact.get(0).get(1) == null) {

                    } else {
                        byte[] imageM= General.readImageFile(dataSetContact.get(0).get(1).toString());
                        groupMemberModel.setMemberImage(imageM);

                    }

                } else {

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    PhoneNumber phoneNumber = null;

                    try {
                        phoneNumber = phoneUtil.parse(jid .split("@")[0], application.getCountryCode().toUpperCase());
                        checkMemberValue = phoneUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                        checkMemberValue = jid.split("@")[0];
                    }

                    memberNameV = checkMemberValue;
                    groupMemberModel.setMemberName(memberNameV);

                }
            }

            // The delivery text is attached whichever branch supplied the name. The adapter is
            // notified after every single append, not once per batch.
            groupMemberModel.setGetDeliveredTime(datetime);
            groupMembers.add(groupMemberModel);
            adapter.notifyDataSetChanged();
            Log.i(tag, "ssss=>4"+groupMemberModel.getGetDeliveredTime());
            Log.i(tag, "ssss=>4"+groupMemberModel.getMemberName());

        }
    }

    /**
     * Does nothing unless status is "Message Info Adapter". It sums the measured height of each
     * row from the activity's adapter, so listView must be the list that adapter is attached to.
     * measure(0, 0) passes UNSPECIFIED for both dimensions, so each row takes its natural size.
     * Example: three 120px rows with a 2px divider give 360 + 2×2 = 364.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, String status) {
        if (status.equals("Message Info Adapter")) {

            int totalHeight = 0;

            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(params);

        }

    }

    /**
     * Appends rows for one member's receipts of this message, then posts the count and
     * remaining-row update, an adapter refresh and a resize to the UI thread. It does not check
     * groupMembers, so calling it for a member already listed adds a second row.
     */
    public void addReceiveMember(String memberJID){

        ArrayList<ArrayList<Object>> data = new ArrayList<>();

        data = DatabaseHelper.freeStyleSelect("SELECT msg_id, member_jid, timestamp, group_jid FROM groupmessagestatus WHERE msg_id = '"+messageID+"' AND group_jid = '"+chatroomID+"' AND member_jid ='"+memberJID+"'");

        if (!data.isEmpty()) {
            try {
                for(int i=0; i<data.size();i++){
                    if (data.get(i).get(1)!=null && data.get(i).get(2)!=null) {
                        String deliveredDay = DateTimeFormatting.getDate(Long.parseLong(data.get(i).get(2).toString()));
                        String deliveredTime = DateTimeFormatting.getTime(Long.parseLong(data.get(i).get(2).toString()));
                        // Date and time are joined with a bare comma here, unlike the ", " used in
                        // getGroupMessageInfoLists.
                        String deliveredDate = deliveredDay+","+deliveredTime;
                        setMemberInfo(data.get(i).get(1).toString(),deliveredDate);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is made visible before the counts are checked; the branches below may
                // hide it again.
                groupMessageInfo.setVisibility(View.VISIBLE);
                int memberCount = DatabaseHelper.dbCountRecords("groupmember","groupJid ='"+chatroomID+"' AND memberJid !='"+application.getUsername()+"@" + BuildConfig.host + "'");
                int deliveredCount = DatabaseHelper.dbCountRecords("groupmessagestatus","msg_id ='"+messageID+"' AND group_jid='"+chatroomID+"' AND member_jid !='"+application.getUsername()+"@" + BuildConfig.host + "'");

                Log.i(tag, "ssss=>5"+deliveredCount);
                Log.i(tag, "ssss=>5"+memberCount);

                // Uses the same count rules as getGroupMessageInfoLists, but re-reads both counts
                // so they include the receipt just added.
                if(memberCount == deliveredCount){
                    Log.i(tag, "ssss=>1");
                    remainingRow.setVisibility(View.GONE);

                }  else if(deliveredCount!=0&&memberCount!=0){
                    if ((memberCount > deliveredCount)) {
                        int remainingCount = memberCount - deliveredCount;
                        String remainingMembers = String.valueOf(remainingCount);
                        remainingRow.setVisibility(View.VISIBLE);
                        remaining.setText(getString(R.string.msg_info_label_remaining_ppl, remainingMembers));
                        line.setVisibility(View.VISIBLE);
                        Log.i(tag, "ssss=>2"+remainingMembers);
                    }else if (deliveredCount!=0 && memberCount==0){
                        remainingRow.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);
                        Log.i(tag, "ssss=>6");
                    }
                    else {
                        groupMessageInfo.setVisibility(View.GONE);
                        remainingRow.setVisibility(View.VISIBLE);
                        line.setVisibility(View.GONE);
                        remaining.setText(getString(R.string.msg_info_label_remaining_member, memberCount));
                    }
                }else if(memberCount!=0 && deliveredCount==0){
                    remainingRow.setVisibility(View.VISIBLE);
                    line.setVisibility(View.GONE);
                    remaining.setText(getString(R.string.msg_info_label_remaining_member, memberCount));
                    Log.i(tag, "ssss=>7");
                }else if(memberCount==0 && deliveredCount!=0){
                    remainingRow.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                    Log.i(tag, "ssss=>8");
                }
                adapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(groupMessageInfo, "Message Info Adapter");

            }
        });
    }

    /**
     * Only acts when msg is a mention; otherwise the text view keeps whatever text it has. Each
     * mention range becomes a clickable span that opens that member's profile.
     */
    private void processAlias(final EmojiTextView textView, Chat msg) {
        if (msg.isMention()) {
            SpannableString spannedString = new SpannableString(msg.getContent());
            final ClickableSpan[] clickableSpans = new ClickableSpan[msg.getMessageMentions().size()];
            for (int i=0; i<msg.getMessageMentions().size(); i++) {
                final MessageMention botMentionModal = msg.getMessageMentions().get(i);

                ClickableSpan word1 = new ClickableSpan() {
                    public void onClick(View view){
                        toContactInfoActivity(botMentionModal);
                    }
                    // Keeps the mention's link styling but removes the underline.
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                clickableSpans[i] = word1;
                // getEndPos is treated as inclusive, hence the +1. A mention with begin 0 and end
                // 5 spans characters 0 through 5, six in all.
                spannedString.setSpan(clickableSpans[i], msg.getMessageMentions().get(i).getBeginPos(), msg.getMessageMentions().get(i).getEndPos()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // LinkMovementMethod is required for a TextView to deliver clicks to ClickableSpans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannedString);
        }
    }

    /**
     * Reloads the message by msg_id alone and, for group chats, resolves mention JIDs to display
     * names in the content and in the quoted reply. It returns the first matching row, so the
     * caller must be sure the message exists; an empty result throws IndexOutOfBoundsException.
     * Messages that are not group messages come back with their content unchanged.
     */
    private Chat processAliasMsg(String messageId) {
        GroupMemberDBHelper gmd = new GroupMemberDBHelper(this);
        vCardDBHelper vBD = new vCardDBHelper(this);
        MessageDBHelper chatDBHelper = new MessageDBHelper(this);
        ArrayList<Chat> data;

        data = chatDBHelper.queryChatTable(
                new ArrayList<String>() {{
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
                }},
                "msg_id ='" + messageId + "'",
                null,
                null,
                null);

        // Group member columns shared by the mention pass and the reply-mention pass.
        ArrayList<String> groupMemberSelectArg = new ArrayList<String>();
        groupMemberSelectArg.add("groupJid");
        groupMemberSelectArg.add("groupId");
        groupMemberSelectArg.add("memberName");
        groupMemberSelectArg.add("memberType");
        groupMemberSelectArg.add("memberJid");
        groupMemberSelectArg.add("memberImage");
        groupMemberSelectArg.add("memberActive");

        for (Chat feedMsg: data) {
            if (feedMsg.getChatroomType().equals("group")) {
                // The mention XML is parsed only when the Chat does not already carry parsed
                // mentions.
                if (feedMsg.isMention() && feedMsg.getMessageMentions().isEmpty()) {
                    ArrayList<GroupMember> gml = new ArrayList<>();
                    ArrayList<MessageMention> messageMentions = new ArrayList<>();

                    // The mentioned JIDs become a quoted, comma-separated IN list. Two mentions
                    // a@h and b@h produce 'a@h', 'b@h'; sqlEscapeString adds the quotes and
                    // doubles any quote inside a JID.
                    messageMentions = Utils.aliasXMLToObjects(feedMsg.getMentionInXML());
                    String mentionListJidStr = "";
                    for (MessageMention messageMention: messageMentions) {
                        if (mentionListJidStr.equals("")) {
                            mentionListJidStr = DatabaseUtils.sqlEscapeString(messageMention.getJid());
                        } else {
                            mentionListJidStr = mentionListJidStr + ", " + DatabaseUtils.sqlEscapeString(messageMention.getJid());
                        }
                    }
                    gml = gmd.selectGroupMemberTableQuery(groupMemberSelectArg, "memberJid IN (" + mentionListJidStr + ")", null, null, null);
                    // processGroupMember fills contact names and vCard nicknames first. The user's
                    // own entry is renamed afterwards, so the app display name replaces anything
                    // processGroupMember set for it.
                    processGroupMember(gml);
                    for (GroupMember gm: gml) {
                        if (gm.getMemberJid().equals(application.getUsername()+"@" + BuildConfig.host)) {
                            gm.setMemberName(application.getDisplayName());
                        }
                    }
                    // The content is replaced with Utils.performStringReplacementForAlias3's
                    // result for these mentions and members, and the parsed mentions are stored
                    // for processAlias.
                    feedMsg.setContent(Utils.performStringReplacementForAlias3(feedMsg.getContent(), messageMentions, gml));
                    feedMsg.setMessageMentions(messageMentions);
                }

                // Runs the same steps on the quoted reply's mentions. The result goes into
                // originalMsgContent and messageMentionsReply, which getMessageInfo reads for the
                // reply text.
                if (!feedMsg.getReplyMentionInXML().isEmpty() && feedMsg.getMessageMentionsReply().isEmpty()) {
                    ArrayList<GroupMember> gml = new ArrayList<>();
                    ArrayList<MessageMention> messageMentions = new ArrayList<>();

                    messageMentions = Utils.aliasXMLToObjects(feedMsg.getReplyMentionInXML());
                    String mentionListJidStr = "";
                    for (MessageMention messageMention: messageMentions) {
                        if (mentionListJidStr.equals("")) {
                            mentionListJidStr = DatabaseUtils.sqlEscapeString(messageMention.getJid());
                        } else {
                            mentionListJidStr = mentionListJidStr + ", " + DatabaseUtils.sqlEscapeString(messageMention.getJid());
                        }
                    }
                    gml = gmd.selectGroupMemberTableQuery(groupMemberSelectArg, "memberJid IN (" + mentionListJidStr + ")", null, null, null);
                    processGroupMember(gml);
                    for (GroupMember gm: gml) {
                        if (gm.getMemberJid().equals(application.getUsername()+"@" + BuildConfig.host)) {
                            gm.setMemberName(application.getDisplayName());
                        }
                    }
                    feedMsg.setOriginalMsgContent(Utils.performStringReplacementForAlias3(feedMsg.getOriginalMsgContent(), messageMentions, gml));
                    feedMsg.setMessageMentionsReply(messageMentions);
                }
            }
        }

        return data.get(0);
    }

    /**
     * Mentions of the user's own JID do nothing. Any other mention opens ContactProfileActivity
     * for that JID, clearing activities above an existing instance in the task.
     */
    private void toContactInfoActivity(MessageMention botMentionModal){
        if(!botMentionModal.getJid().equals(application.getUsername()+"@" + BuildConfig.host))
        {
            Intent intent;
            intent = new Intent(MessageInfoActivity.this, ContactProfileActivity.class);
            intent.putExtra("chatroomId", botMentionModal.getJid());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Updates the given members in place with two batch lookups. vCard nicknames are matched on
     * the full JID. Names come from registered contacts, matched on the part of the JID before
     * "@".
     */
    private void processGroupMember(ArrayList<GroupMember> gml) {
        String groupMembercontactPhoneNumberList= "";
        for (int i=0; i<gml.size(); i++) {
            if (groupMembercontactPhoneNumberList.equals("")) {
                groupMembercontactPhoneNumberList = DatabaseUtils.sqlEscapeString(gml.get(i).getMemberJid().split("@")[0]);
            } else {
                groupMembercontactPhoneNumberList = groupMembercontactPhoneNumberList + ", " + DatabaseUtils.sqlEscapeString(gml.get(i).getMemberJid().split("@")[0]);
            }
        }

        ContactListDBHelper contactListDBHelper = new ContactListDBHelper(this);
        ArrayList<Contact> clm = new ArrayList<>();
        ArrayList<String> contactListColumns = new ArrayList<>();
        contactListColumns.clear();
        contactListColumns.add("name");
        contactListColumns.add("phone_number");

        // Only contacts with is_registered '1' can rename a member.
        clm = contactListDBHelper.selectContactListTableQuery(contactListColumns, "phone_number IN (" + groupMembercontactPhoneNumberList + ")" + " and " + "is_registered" + " ='1'", null, null, null);

        String groupMembervCardPhoneNumberList = "";
        for (int i=0; i<gml.size(); i++) {
            if (groupMembervCardPhoneNumberList.equals("")) {
                groupMembervCardPhoneNumberList = DatabaseUtils.sqlEscapeString(gml.get(i).getMemberJid());
            } else {
                groupMembervCardPhoneNumberList = groupMembervCardPhoneNumberList + ", " + DatabaseUtils.sqlEscapeString(gml.get(i).getMemberJid());
            }
        }

        vCardDBHelper VCardDBHelper = new vCardDBHelper(application.getApplicationContext());
        ArrayList<vCard> vl = new ArrayList<>();
        ArrayList<String> vCardContactListColumns = new ArrayList<>();
        vCardContactListColumns.clear();
        vCardContactListColumns.add("vcard_nickname");
        vCardContactListColumns.add("user_id");

        vl = VCardDBHelper.selectvCardTableQuery(vCardContactListColumns, "user_id IN (" + groupMembervCardPhoneNumberList + ")", null, null, null);
        if (vl.size()>0) {
            for (vCard item: vl) {
                for (GroupMember gm: gml) {
                    // A vCard applies only when its user_id equals the member's full JID exactly.
                    if (gm.getMemberJid().equals(item.getUserID())) {
                        gm.setMemberNickname(item.getvCardNickname());
                    }
                }
            }
        }

        if (clm.size()>0) {
            for(Contact cm : clm) {
                for (GroupMember gm : gml) {
                    // The contact number must equal the JID's part before "@" exactly. A contact
                    // stored in another format, for example with a leading plus, does not match
                    // and the member keeps its previous name.
                    if (gm.getMemberJid().split("@")[0].equals(cm.getContactNumber())) {
                        gm.setMemberName(cm.getName());
                    }
                }
            }
        }
    }

}
