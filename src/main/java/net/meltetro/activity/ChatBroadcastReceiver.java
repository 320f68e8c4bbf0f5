/*
 * Updates one open chat screen when the rest of the app broadcasts an event, choosing what to do
 * by the intent's action string. Most cases first compare an extra (a chatroom id, group JID,
 * sender JID, tag id, or marketplace ad and order ids) with the screen's own fields, and drop
 * broadcasts that belong to other chats. The receiver has no state of its own: it reads and writes
 * the activity's fields directly (blocked, marketplaceStatus, marketplaceExpiredAt,
 * typingGroupMemberPhoneNo) and calls the activity's methods to reload history, refresh headers or
 * show dialogs. View changes for typing and presence are posted through runOnUiThread. Marketplace
 * API result cases dismiss the activity's loading dialog once their match check has run, whether
 * or not the result was for the order on screen.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.model.Chat;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Package-private receiver that is tied to exactly one Chat2Activity instance, which is passed in
 * at construction.
 */
class ChatBroadcastReceiver extends BroadcastReceiver {

    /**
     * Keeps a strong reference to the activity so that every case below can read and change that
     * activity's fields and views directly.
     */
    ChatBroadcastReceiver(Chat2Activity chat2Activity) {
        this.chat2Activity = chat2Activity;
    }
    /**
     * The screen whose chatroomId, chatroomType, tagId and marketplace fields decide which
     * broadcasts apply; it is also where every update is sent.
     */
    final Chat2Activity chat2Activity;
    /**
     * Dispatches on the action string. Each case reads its own extras, and Bundle keys are
     * case-sensitive, so "chatroomID", "chatroomId" and "groupJid" are different keys. An action
     * with no matching case is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is replaced with the empty string, because a switch on a null String
        // throws NullPointerException. The empty string matches no case, so such an intent does
        // nothing.
        String action = "";
        if (intent.getAction() != null) {
            action = intent.getAction();
        }
        Log.d(chat2Activity.tag, "Alex onReceive: action->" + action + " ");
        switch (action) {
            // A remote delete request is applied only when the stanza's chatroom is the one on
            // screen. The message id is passed on even if it is null.
            case "updateDeletedMessageFromXMPPRequest":
                String chatroomIdUpdate = intent.getStringExtra("chatroomIdFromStanza");
                if (chatroomIdUpdate != null) {
                    if (chatroomIdUpdate.equals(chat2Activity.chatroomId)) {
                        String id = intent.getStringExtra("messageIdToDelete");
                        chat2Activity.updateDeletedMessageFromRequest(id);
                    }
                }
                break;

            // Business chats are matched by tagId, while every other chat type is matched by
            // chatroomId. In both branches the new row id is handed to loadChatHistory with the
            // same second argument, 1, that the other insert-style cases use.
            case "afterInsertChat2":
                if (chat2Activity.chatroomType.equals("business")) {
                    String tagIDInsertChat2 = intent.getStringExtra("tagID");
                    if (tagIDInsertChat2 != null) {
                        if (tagIDInsertChat2.equals(chat2Activity.tagId)) {
                            // getLongExtra falls back to 0 when the key is missing. It also
                            // returns 0 when the sender stored the value as an int, because Bundle
                            // returns the default on a type mismatch.
                            long messageId = intent.getLongExtra("messageid", 0);
                            chat2Activity.loadChatHistory(messageId, 1);
                        }
                    }
                } else {

                    String chatroomIDInsertChat2 = intent.getStringExtra("chatroomID");
                    if (chatroomIDInsertChat2 != null) {
                        if (chatroomIDInsertChat2.equals(chat2Activity.chatroomId)) {
                            long messageId = intent.getLongExtra("messageid", 0);
                            chat2Activity.loadChatHistory(messageId, 1);
                        }
                    }


                }
                break;
            // Presence changes are applied only when the "from" extra equals the chatroom id
            // exactly. A JID that carries a resource part, such as "a@host/res", would not match
            // "a@host".
            case "getOnlineStatus":
                String from = intent.getStringExtra("from");
                if (from != null) {
                    if (from.equals(chat2Activity.chatroomId)) {
                        chat2Activity.setOnlineStatus();
                    }
                }
                break;
            case "getOfflineStatus":
                String from1 = intent.getStringExtra("from");
                if (from1 != null) {
                    if (from1.equals(chat2Activity.chatroomId)) {
                        chat2Activity.setOfflineStatus();
                    }
                }
                break;
            // No chat check here: when the connection closes, whichever chat is on screen is
            // marked offline.
            case "connectionClosed":
                chat2Activity.setOfflineStatus();
                break;
            // The message id is read as an int, with -1 meaning absent. It is passed along with
            // the stanza id so the activity can link its local row to the server-side id.
            case "setChatInboxMessageId":
                String chatroomIDSetMessageId = intent.getStringExtra("chatroomID");
                if (chatroomIDSetMessageId != null) {
                    if (chatroomIDSetMessageId.equals(chat2Activity.chatroomId)) {
                        chat2Activity.setMessageId(intent.getIntExtra("messageID", -1), intent.getStringExtra("stanzaID"));
                    }
                }
                break;
            // Shows the typing label in the info row. Ellipsize is cleared so the label is not cut
            // short with an ellipsis.
            case "updateTypingStatus":
                String typingFrom = intent.getStringExtra("fromReceiver");
                if (typingFrom != null) {
                    if (typingFrom.equals(chat2Activity.chatroomId)) {
                        chat2Activity.runOnUiThread(() -> {
                            chat2Activity.chatroomInfoRow.setVisibility(View.VISIBLE);
                            chat2Activity.otherInfo.setVisibility(View.VISIBLE);
                            chat2Activity.otherInfo.setEllipsize(null);
                            chat2Activity.otherInfo.setText(R.string.chat2_label_typing);
                        });
                    }
                }
                break;
            // When typing stops, the label is not simply cleared. The roster presence of the peer
            // is looked up again, and the label shows "online" or is hidden to match that
            // presence.
            case "updateStopTyping":
                String stopTypingFrom = intent.getStringExtra("fromReceiver");
                if (stopTypingFrom.equals(chat2Activity.chatroomId)) {
                    // The sender string is converted to a bare entity JID so the roster, which is
                    // keyed by bare JID, can be asked about it.
                    EntityBareJid jid = null;
                    try {
                        jid = JidCreate.entityBareFrom(stopTypingFrom);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    // The presence comes from the roster of the shared MyXMPP connection, which
                    // means the local presence cache is read and no network request is made.
                    Presence presence = Roster.getInstanceFor(MyXMPP.connection).getPresence(jid.asBareJid());
                    chat2Activity.runOnUiThread(() -> {
                        if (presence.isAvailable()) {
                            // The presence sender has its resource stripped before the comparison.
                            // For example, "peer@host/phone" becomes "peer@host" and is then
                            // compared with chatroomId.
                            if (chat2Activity.chatroomId.equals(presence.getFrom().toString().split("/")[0])) {
                                // Only Mode.chat shows the "online" label. Mode xa and every other
                                // mode hide the label, just as an unavailable presence does.
                                if (presence.getMode().equals(Presence.Mode.chat)) {
                                    chat2Activity.otherInfo.setVisibility(View.VISIBLE);
                                    chat2Activity.otherInfo.setText(R.string.chat2_label_online);
                                } else if (presence.getMode().equals(Presence.Mode.xa)) {
                                    chat2Activity.otherInfo.setVisibility(View.GONE);
                                } else {
                                    chat2Activity.otherInfo.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            chat2Activity.otherInfo.setVisibility(View.GONE);
                        }
                    });
                }
                break;
            // Picture refresh after an IQ is applied only to private chats, and only to the chat
            // on screen.
            case "getIQ":
                String chatroomIDGetIQ = intent.getStringExtra("chatroomID");
                if (chatroomIDGetIQ != null && chat2Activity.chatroomType.equals("private")) {
                    if (chatroomIDGetIQ.equals(chat2Activity.chatroomId)) {
                        chat2Activity.updateImage();
                    }
                }
                break;
            // The id is read as an int with a default of -1 and then widened to long. If the
            // sender stored a long instead, getIntExtra returns -1 and updateInsertedRecord
            // receives -1.
            case "afterInsertChat":
                String chatroomIDInsertChat = intent.getStringExtra("chatroomID");
                long messageId = intent.getIntExtra("messageID", -1);
                if (chatroomIDInsertChat != null) {
                    if (chatroomIDInsertChat.equals(chat2Activity.chatroomId)) {
                        chat2Activity.updateInsertedRecord(messageId);
                    }
                }
                break;
            // The sent-status update is matched by chatroom. msgID is passed on unchecked, so it
            // may be null.
            case "getSentStatus":
                String chatroomID = intent.getStringExtra("chatroomID");
                String msgID = intent.getStringExtra("msgID");
                if (chatroomID != null) {
                    if (chatroomID.equals(chat2Activity.chatroomId)) {
                        chat2Activity.updateStatus(msgID);
                    }
                }
                break;
            // This case reads the extra key "chatroomId" (lowercase d), not the "chatroomID" that
            // the neighbouring cases use.
            case "clearChats":
                String chatroomId = intent.getStringExtra("chatroomId");
                if (chatroomId != null) {
                    if (chatroomId.equals(chat2Activity.chatroomId)) {
                        chat2Activity.clearChatsInChatroom();
                    }
                }
                break;
            // Grouped-image deletion has no chatroom filter, so the activity's
            // deleteGroupedImageChat decides what applies.
            case "deleteChatInGroupedImage":
                ArrayList<Object> selectedChatItems2 = new ArrayList<>();
                try {
                    // The cast is checked only against ArrayList at run time. If the extra holds
                    // another type, the ClassCastException is caught and the empty list from the
                    // line above is kept. A missing extra gives null, which is passed on as is.
                    selectedChatItems2 = (ArrayList<Object>) intent.getSerializableExtra("selectedChat");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String firstChatID = intent.getStringExtra("firstChatID");
                Log.d(chat2Activity.tag, "first id: " + firstChatID);
                chat2Activity.deleteGroupedImageChat(selectedChatItems2, firstChatID);
                break;
            // The block flag is set only for the chat on screen. If the extra is missing, the flag
            // becomes false, which means not blocked.
            case "chatroomBlockStatus":
                String blockedId = intent.getStringExtra("chatroomId");
                if (blockedId != null) {
                    if (blockedId.equals(chat2Activity.chatroomId)) {
                        chat2Activity.blocked = intent.getBooleanExtra("blockStatus", false);
                    }
                }
                break;

            // Announcements are handled for group, livechat and marketplace chats; other chat
            // types ignore them. Each of the three reloads history only when groupJid equals the
            // chat on screen.
            case "announcementBroadcast":
                if (chat2Activity.chatroomType.equals("group")) {
                    if (intent.getStringExtra("groupJid") != null) {

                        String groupId1 = intent.getStringExtra("groupJid");

                        if (chat2Activity.chatroomId.equals(groupId1)) {
                            long messageId1 = intent.getLongExtra("messageid", 0);

                            chat2Activity.loadChatHistory(messageId1, 1);
                        }
                        // This call sits outside the chatroom comparison. Any announcement that
                        // carries a groupJid refreshes the group info of the open group chat, even
                        // when the announcement is for another group.
                        chat2Activity.updateGroupChatInfo();
                    }
                } else if(chat2Activity.chatroomType.equals("livechat")){
                    if (intent.getStringExtra("groupJid") != null) {
                        String groupId1 = intent.getStringExtra("groupJid");
                        if (chat2Activity.chatroomId.equals(groupId1)) {
                            long messageId1 = intent.getLongExtra("messageid", 0);
                            chat2Activity.loadChatHistory(messageId1, 1);
                        }
                    }

                }else if(chat2Activity.chatroomType.equals("marketplace")){
                    if (intent.getStringExtra("groupJid") != null) {
                        String groupId1 = intent.getStringExtra("groupJid");
                        if (chat2Activity.chatroomId.equals(groupId1)) {
                            long messageId1 = intent.getLongExtra("messageid", 0);
                            chat2Activity.loadChatHistory(messageId1, 1);
                        }
                    }
                }
                break;
            // Group typing is shown only for the open group. The typing member's phone number is
            // stored on the activity so that the matching stop-typing broadcast can later be
            // recognised.
            case "updateGroupTypingStatus":
                if (chat2Activity.chatroomType.equals("group")) {

                    if (intent.getStringExtra("groupJid") != null) {
                        if (chat2Activity.chatroomId.equals(intent.getStringExtra("groupJid"))) {
                            if (intent.getStringExtra("memberPhoneNo") != null) {
                                chat2Activity.typingGroupMemberPhoneNo = intent.getStringExtra("memberPhoneNo");
                                // The phone number is passed as a bound parameter, not
                                // concatenated into the SQL. The name is looked up in the local
                                // contact list.
                                String sql = "SELECT name FROM contactlist WHERE phone_number = ?";
                                ArrayList<ArrayList<Object>> contact2 = DatabaseHelper.freeStyleSelect(sql, new String[]{intent.getStringExtra("memberPhoneNo")});
                                // With no contact row, the raw number is formatted for display
                                // instead of a name.
                                if (contact2.isEmpty()) {
                                    // Unknown contact: show the formatted phone number instead of a name
                                    String phoneNo = intent.getStringExtra("memberPhoneNo");
                                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                    try {
                                        // The app's country code, upper-cased, is the default
                                        // region. A number without a leading "+" is read as a
                                        // local number of that region, then formatted in
                                        // international style.
                                        String countryCode = chat2Activity.application.getCountryCode();
                                        PhoneNumber numberProto = phoneUtil.parse(phoneNo, countryCode.toUpperCase());
                                        phoneNo = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                                    } catch (NumberParseException e) {
                                        System.err.println("NumberParseException was thrown: " + e.toString());
                                    }
                                    final String alias = phoneNo;
                                    if (alias != null) {
                                        chat2Activity.runOnUiThread(() -> {
                                            chat2Activity.chatroomInfoRow.setVisibility(View.VISIBLE);
                                            chat2Activity.otherInfo.setEllipsize(null);
                                            chat2Activity.otherInfo.setText(chat2Activity.getString(R.string.chat2_label_is_typing, alias));
                                        });
                                    }
                                } else {
                                    // Row 0, column 0 holds the name selected by the query. A
                                    // stored null name leaves the info row unchanged.
                                    if (contact2.get(0).get(0) != null){
                                        final String alias = contact2.get(0).get(0).toString();
                                        if (alias != null) {
                                            chat2Activity.runOnUiThread(() -> {
                                                chat2Activity.chatroomInfoRow.setVisibility(View.VISIBLE);
                                                chat2Activity.otherInfo.setEllipsize(null);
                                                chat2Activity.otherInfo.setText(chat2Activity.getString(R.string.chat2_label_is_typing, alias));
                                            });
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

                break;
            // The label returns to the participant list only when the member who stops is the one
            // last recorded as typing. For example, if A starts, then B starts (the stored number
            // becomes B), then A stops, "B is typing" stays on screen.
            case "updateGroupStopTypingStatus":
                if (chat2Activity.chatroomType.equals("group")) {
                    if (intent.getStringExtra("groupJid") != null) {
                        if (chat2Activity.chatroomId.equals(intent.getStringExtra("groupJid"))) {
                            if (intent.getStringExtra("memberPhoneNo") != null) {
                                if (chat2Activity.typingGroupMemberPhoneNo.equals(intent.getStringExtra("memberPhoneNo"))) {
                                    chat2Activity.runOnUiThread(() -> {
                                        chat2Activity.chatroomInfoRow.setVisibility(View.VISIBLE);
                                        chat2Activity.otherInfo.setEllipsize(null);
                                        chat2Activity.otherInfo.setText(chat2Activity.participantsString);
                                    });
                                }

                            }
                        }
                    }
                }
                break;
            // After a successful key exchange, the inserted message is reloaded and the chat's
            // public key is fetched again.
            case "E2EEsucess":
                String chatroomID1 = intent.getStringExtra("chatroomID");
                if (chatroomID1 != null) {
                    if (chatroomID1.equals(chat2Activity.chatroomId)) {
                        long messageId3 = intent.getLongExtra("messageid", 0);
                        chat2Activity.loadChatHistory(messageId3, 1);
                        chat2Activity.getPublicKeyForChatroom();
                    }
                }
                break;
            // Only re-fetches the public key, and only for the chat on screen.
            case "updateLatestPublicKey":
                String chatroomID2 = intent.getStringExtra("chatroomID");
                if (chatroomID2 != null) {
                    if (chatroomID2.equals(chat2Activity.chatroomId)) {
                        chat2Activity.getPublicKeyForChatroom();
                    }
                }
                break;
            // Swaps a message's encrypted content for its decrypted text in place.
            case "replaceDecryptedMessage":
                String chatroomID3 = intent.getStringExtra("chatroomID");
                if (chatroomID3 != null) {
                    if (chatroomID3.equals(chat2Activity.chatroomId)) {
                        String msgIdToReplace = intent.getStringExtra("msgIdToReplace");
                        String decodedMessage = intent.getStringExtra("decodedMessage");
                        String decodedReplyMessage = intent.getStringExtra("decodedReplyMessage");
                        String replyImagePath = intent.getStringExtra("replyImagePath");

                        // A missing reply text or reply image path becomes "", so
                        // replaceDecryptedMessage always receives non-null strings for those two
                        // arguments.
                        if (decodedReplyMessage == null) {
                            decodedReplyMessage = "";
                        }

                        if (replyImagePath == null) {
                            replyImagePath = "";
                        }

                        // The message id and the decrypted body are both required. Without either
                        // of them nothing is replaced and the list is not redrawn.
                        if (msgIdToReplace != null && decodedMessage != null) {
                            chat2Activity.replaceDecryptedMessage(msgIdToReplace, decodedMessage, decodedReplyMessage, replyImagePath);
                            // The whole list is redrawn, because the position of the replaced item
                            // is not known here.
                            chat2Activity.adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Media updates are not filtered here. The chatroom id from the extra is passed to
            // updateMediaInChat together with the message id, the type and the "messageBelongID"
            // extra, which is passed as the stanza id.
            case "updateMediaChat":
                String messageType1 = intent.getStringExtra("messageType");
                String chatroomId2 = intent.getStringExtra("chatroomID");
                String messageID = intent.getStringExtra("messageID");
                String stanzaID = intent.getStringExtra("messageBelongID");

                chat2Activity.updateMediaInChat(messageID, messageType1, chatroomId2, stanzaID);

                break;

            // Reads no extras and checks no chat. It reloads contact data, then refreshes the
            // header image and name and the add-contact bar of the chat on screen.
            case "updateChatroomData":
                chat2Activity.getContactData();
                chat2Activity.updateLatestImageAndName();
                chat2Activity.updateAddContactBar();
                break;
            // Live chat messages are matched by the liveChatJid extra instead of a chatroom id.
            case "addLiveChatMessage":
                long messageId2 = intent.getLongExtra("messageid", 0);
                intent.getStringExtra("msgId");
                String liveChatJid = intent.getStringExtra("liveChatJid");

                if (liveChatJid != null) {
                    if (liveChatJid.equals(chat2Activity.chatroomId)) {
                        chat2Activity.loadChatHistory(messageId2, 1);
                    }
                }
                break;

            // The decryption error dialog is shown only when the failing message id equals the id
            // of the item at messageMediaPosition in chatInboxListItems. The break below runs in
            // every case, whatever the outcome of the nested ifs.
            case "onFailedDecryption":

                if (intent.getStringExtra("chatroomID") != null && intent.getStringExtra("messageID") != null)
                        if (intent.getStringExtra("chatroomID").equals(chat2Activity.chatroomId)
                                && intent.getStringExtra("messageID").equals(chat2Activity.chatInboxListItems.get(chat2Activity.messageMediaPosition).getID())) {
                            chat2Activity.displayErrorDialog("failedFileDecryption");
                        }
                    break;


            // Same matching as the decryption failure case above, but it shows the storage
            // connection error dialog.
            case "onS3ConnectionFailed":

                if (intent.getStringExtra("chatroomID") != null && intent.getStringExtra("messageID") != null)
                        if (intent.getStringExtra("chatroomID").equals(chat2Activity.chatroomId)
                                && intent.getStringExtra("messageID").equals(chat2Activity.chatInboxListItems.get(chat2Activity.messageMediaPosition).getID())) {
                            chat2Activity.displayErrorDialog("failedS3Connection");
                        }
                    break;

            // Cancel-order result. It is acted on only when both the ad id and the order number
            // match the order on screen and the request came from the "chatroom" source. Success
            // and failure both show the API's own message.
            case "marketplaceCancelOrderAPIResult":
                String apiResultCancelOrder = intent.getStringExtra("apiResult");
                String apiMessageCancelOrder = intent.getStringExtra("apiMessage");
                String advertisementIDCancel = intent.getStringExtra("advertisementID");

                String orderIDCancelOrder = intent.getStringExtra("orderID");
                String source = intent.getStringExtra("source");

                if (advertisementIDCancel.equals(chat2Activity.marketplaceAdsId) && orderIDCancelOrder.equals(chat2Activity.marketplaceOrderNo)) {
                    if (source.equals("chatroom")) {
                        // The result is lower-cased first, so "SUCCESS" and "Success" both count
                        // as success.
                        if (apiResultCancelOrder.toLowerCase().equals("success")) {
                            chat2Activity.promptAlertDialog(apiMessageCancelOrder);
                        } else {
                            chat2Activity.promptAlertDialog(apiMessageCancelOrder);
                        }
                    }
                }

                // Runs after the match check, so the loading dialog is dismissed even when the
                // result belongs to another order.
                MarketplaceUtil.dismissLoadingDialogMP(chat2Activity, chat2Activity.loadingDialog);
                break;
            // Paid-order result. Matching and dialogs work as in the cancel case: both ids must
            // match, the source must be "chatroom", and the API message is shown.
            case "marketplacePaidOrderAPIResult":
                String apiResultPaidOrder = intent.getStringExtra("apiResult");
                String apiMessagePaidOrder = intent.getStringExtra("apiMessage");

                String advertisementIDPaidOrder = intent.getStringExtra("advertisementID");
                String orderIDPaidOrder = intent.getStringExtra("orderID");
                String sourcePaidOrder = intent.getStringExtra("source");

                if (advertisementIDPaidOrder.equals(chat2Activity.marketplaceAdsId) && orderIDPaidOrder.equals(chat2Activity.marketplaceOrderNo)) {
                    if (sourcePaidOrder.equals("chatroom")) {
                        if (apiResultPaidOrder.toLowerCase().equals("success")) {
                            chat2Activity.promptAlertDialog(apiMessagePaidOrder);
                        } else {
                            chat2Activity.promptAlertDialog(apiMessagePaidOrder);
                        }
                    }
                }

                MarketplaceUtil.dismissLoadingDialogMP(chat2Activity, chat2Activity.loadingDialog);
                break;
            // Remind-seller result. There is no source check. On success, a reminder is posted
            // into the chat instead of showing a dialog; on failure, the API message is shown.
            case "marketplaceRemindSellerAPIResult":
                String apiResultRemindSeller = intent.getStringExtra("apiResult");
                String apiMessageRemindSeller = intent.getStringExtra("apiMessage");

                String advertisementIDRemindSeller = intent.getStringExtra("advertisementID");
                String orderIDRemindSeller = intent.getStringExtra("orderID");
                String sourceRemindSeller = intent.getStringExtra("source");

                if (advertisementIDRemindSeller.equals(chat2Activity.marketplaceAdsId) && orderIDRemindSeller.equals(chat2Activity.marketplaceOrderNo)) {
                    if (apiResultRemindSeller.toLowerCase().equals("success")) {

                        // Post the reminder as a chat message to the seller
                        String message = chat2Activity.application.getString(R.string.escrow_chatroom_remind_message, chat2Activity.marketplaceCryptoCurrency);
                        long currentDateTime = System.currentTimeMillis();

                        // The stanza id is built from the username with "+" removed. For example,
                        // "+15550100" becomes "15550100".
                        String stanzaId = General.generateCustomisedStanzaId(chat2Activity.application.getUsername().replace("+", ""));
                        // The message is stored locally first, because its returned row id is
                        // needed by the send call. The same stanza id is used for both the stored
                        // row and the outgoing stanza.
                        long messageRowId = chat2Activity.addMessageItem(message, currentDateTime, "text", null, false, stanzaId, chat2Activity.aliasArrayList);
                        chat2Activity.sendMessageStanza(chat2Activity.chatroomId, message, false, messageRowId, stanzaId, chat2Activity.aliasArrayList, chat2Activity.chatroomId);
                    } else {
                        chat2Activity.promptAlertDialog(apiMessageRemindSeller);
                    }
                }

                MarketplaceUtil.dismissLoadingDialogMP(chat2Activity, chat2Activity.loadingDialog);
                break;
            // Release-coins result, handled the same way as the cancel and paid results.
            case "marketplaceReleaseCoinsAPIResult":
                String apiResultReleaseCoins = intent.getStringExtra("apiResult");
                String apiMessageReleaseCoins = intent.getStringExtra("apiMessage");

                String advertisementIDReleaseCoins = intent.getStringExtra("advertisementID");
                String orderIDReleaseCoins = intent.getStringExtra("orderID");
                String sourceReleaseCoins = intent.getStringExtra("source");

                if (advertisementIDReleaseCoins.equals(chat2Activity.marketplaceAdsId) && orderIDReleaseCoins.equals(chat2Activity.marketplaceOrderNo)) {
                    if (sourceReleaseCoins.equals("chatroom")) {
                        if (apiResultReleaseCoins.toLowerCase().equals("success")) {
                            chat2Activity.promptAlertDialog(apiMessageReleaseCoins);
                        } else {
                            chat2Activity.promptAlertDialog(apiMessageReleaseCoins);
                        }
                    }
                }

                MarketplaceUtil.dismissLoadingDialogMP(chat2Activity, chat2Activity.loadingDialog);
                break;

            // Extend-time result, handled the same way as the other order results. The new expiry
            // itself arrives later through the "extend_time" event callback.
            case "marketplaceExtendTimeAPIResult":
                String apiResultExtendTime = intent.getStringExtra("apiResult");
                String apiMessageExtendTime = intent.getStringExtra("apiMessage");

                String advertisementIDExtendTime = intent.getStringExtra("advertisementID");
                String orderIDExtendTime = intent.getStringExtra("orderID");
                String sourceExtendTime = intent.getStringExtra("source");

                if (advertisementIDExtendTime.equals(chat2Activity.marketplaceAdsId) && orderIDExtendTime.equals(chat2Activity.marketplaceOrderNo)) {
                    if (sourceExtendTime.equals("chatroom")) {
                        if (apiResultExtendTime.toLowerCase().equals("success")) {
                            chat2Activity.promptAlertDialog(apiMessageExtendTime);
                        } else {
                            chat2Activity.promptAlertDialog(apiMessageExtendTime);
                        }
                    }
                }

                MarketplaceUtil.dismissLoadingDialogMP(chat2Activity, chat2Activity.loadingDialog);
                break;
            // Order events are matched only by order number, and equals is called on the stored
            // number. Most event types store the raw event string as the status, then rebuild the
            // order view and the options menu, in that order.
            case "marketplaceEventCallback":
                String eventType = intent.getStringExtra("eventType");
                String callbackOrderNo = intent.getStringExtra("orderId");
                String orderExtendExpiry = intent.getStringExtra("expiresAt");

                if (chat2Activity.marketplaceOrderNo.equals(callbackOrderNo)) {
                    // Each comparison lower-cases the event type, but the status is stored as
                    // received. For example, "PAID" is matched here and saved as "PAID".
                    if (eventType.toLowerCase().equals("cancelled")) {
                        chat2Activity.marketplaceStatus = eventType;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if (eventType.toLowerCase().equals("coin_released")) {
                        chat2Activity.marketplaceStatus = eventType;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if (eventType.toLowerCase().equals("paid")) {
                        chat2Activity.marketplaceStatus = eventType;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if (eventType.toLowerCase().equals("extend_time")) {
                        // Extend-time changes only the expiry, which may be null if "expiresAt"
                        // was not sent. The status is left as it was before the view is rebuilt.
                        chat2Activity.marketplaceExpiredAt = orderExtendExpiry;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if ((eventType.toLowerCase().equals("new_order")) || (eventType.toLowerCase().equals("remind_seller")) || (eventType.toLowerCase().equals("completed_escrow")) || (eventType.toLowerCase().equals("pending_escrow")) || (eventType.toLowerCase().equals("report"))) {
                        // These events leave the order view unchanged
                    } else if (eventType.toLowerCase().equals("pending_payment")) {
                        chat2Activity.marketplaceStatus = eventType;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if (eventType.toLowerCase().equals("completed")) {
                        chat2Activity.marketplaceStatus = eventType;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if (eventType.toLowerCase().equals("expired")) {
                        chat2Activity.marketplaceStatus = eventType;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if (eventType.toLowerCase().equals("pending_fund_in")) {
                        chat2Activity.marketplaceStatus = eventType;
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    } else if (eventType.toLowerCase().equals("refund_successful")) {
                        // A successful refund is stored as the status "cancelled", not under its
                        // own event name.
                        chat2Activity.marketplaceStatus = "cancelled";
                        chat2Activity.setupMarketplaceView();
                        chat2Activity.setupMarketplaceOptionMenu();
                    }
                }

                break;
            // User-summary result. It opens the rating dialog only when the result is success and
            // the source is "chatroom".
            case "marketplaceUserSummaryAPIResult":

                String apiResultUserSummary = intent.getStringExtra("apiResult");
                String sourceUserSummary = intent.getStringExtra("source");

                if (apiResultUserSummary.toLowerCase().equals("success")) {
                    if (sourceUserSummary.equals("chatroom")) {

                        String rating = intent.getStringExtra("userRating");
                        String max_rating = intent.getStringExtra("maxRating");
                        String total_trade = intent.getStringExtra("totalTrade");

                        // The arguments are passed in the order total trades, rating, maximum
                        // rating. All three are strings taken straight from the extras.
                        chat2Activity.ratingDialog(total_trade, rating, max_rating);
                    }
                }
                break;
            // Rating result, handled only for the "chatroom" source. The test for success is made
            // on the apiMessage extra: a message of "success" in any case shows the localized
            // success text, and any other message is shown as is.
            case "marketplaceRatingAPIResult":

                String apiResult_Rating = intent.getStringExtra("apiResult");
                String apiMessage_Rating = intent.getStringExtra("apiMessage");

                String source_Rating = intent.getStringExtra("source");
                if (source_Rating.equals("chatroom")) {
                    if (apiMessage_Rating.toLowerCase().equals("success")) {
                        chat2Activity.promptAlertDialog(chat2Activity.getString(R.string.escrow_chatroom_rating_success));
                    } else {
                        chat2Activity.promptAlertDialog(apiMessage_Rating);
                    }
                }

                MarketplaceUtil.dismissLoadingDialogMP(chat2Activity, chat2Activity.loadingDialog);
                break;
            // Attaches a wallet record to the chat item whose row id matches. If the extra is
            // missing, the id defaults to 0.
            case "updateChatWalletTransStatus":
                int toUpdateChatId = intent.getIntExtra("toUpdateChatId", 0);
                int index = -1;
                // The whole list is scanned, and every item with a matching row id gets the
                // record. The index is set again at each match, so only the position found for the
                // last match is redrawn.
                for (Chat chat : chat2Activity.chatInboxListItems) {
                    if (chat.getRowID() == toUpdateChatId) {
                        chat.setWalletRecord(intent.getStringExtra("walletRecord"));
                        index = chat2Activity.chatInboxListItems.indexOf(chat);
                    }
                }
                // The adapter is notified only if a match was found. With no match, the list is
                // left untouched.
                if (index >= 0) {
                    chat2Activity.adapter.notifyItemChanged(index);
                }
                break;
            // Closes this chat screen so the marketplace screen behind it can be shown.
            case "goToMarketplaceFragment":
                chat2Activity.finish();
                break;
        }
    }
}
