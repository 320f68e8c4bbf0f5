/*
 * Keeps the app's single XMPP connection and turns incoming stanzas into database rows and local
 * broadcasts. getInstance stores the credentials and, once, builds the connection with its
 * listeners. connect() opens the connection on a background thread, and XMPPConnectionListener
 * then logs in. After authentication it joins rooms and resends messages stored while offline.
 * Message stanzas go through processMessage, which sends each one to storeLiveChatMessage,
 * deleteMessage, broadcastChatState or storeMessage. Those write the chat, chatroom and
 * livechatuser tables through DatabaseHelper, then tell the screens with local broadcasts and
 * notifications with a NotificationReceiver broadcast. The static connection, connected flag and
 * credentials are shared with the rest of the app.
 */
package net.meltetro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.receiver.NotificationReceiver;
import net.meltetro.security.RSA;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's XMPP connection. It logs in with the stored account on BuildConfig.host, keeps the
 * connection alive (reconnection, server pings), accepts roster subscriptions, joins the user's
 * group rooms and the live chat rooms of the user's departments, stores incoming one-to-one and
 * group messages in the chat and chatroom tables and live chat messages in the chat and
 * livechatuser tables, and tells the screens through local broadcasts and NotificationReceiver.
 */
public class MyXMPP {

    /**
     * Static tag, needed by the static addLog; the instance methods log under tag.
     */
    private static final String TAG = "MyXMPP";
    private String tag = getClass().getSimpleName();

    public static XMPPTCPConnection connection;
    public static MyXMPP instance;
    // true while the connection is logged in
    public static boolean connected = false;

    /**
     * Replaced on every getInstance call and read by login each time it logs in, so the newest
     * credentials are used on the next login.
     */
    private static String loginUser = "";
    private static String passwordUser = "";

    private final XunApplication application;
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only while spamMessagesForDBVolume is running.
     */
    private Timer spamTimer;

    private MyXMPP(Context context, String serviceName) throws XmppStringprepException {
        application = (XunApplication) context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(application);

        // With SecurityMode.required, the connection fails rather than continue unencrypted when
        // TLS cannot be negotiated. Integer.parseInt throws if BuildConfig.port is not a number.
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(serviceName)
                .setHost(BuildConfig.host)
                .setPort(Integer.parseInt(BuildConfig.port))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build();
        connection = new XMPPTCPConnection(config);
        // This listener drives login and every step that follows authentication.
        connection.addConnectionListener(new XMPPConnectionListener());
        // one at a time, in arrival order: the chat list keeps the last message that came in
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                // The cast holds because of the MESSAGE filter below. A failure in one message is
                // caught and logged here and goes no further.
                try {
                    processMessage((Message) packet);
                } catch (Exception e) {
                    e.printStackTrace();
                    addLog("XMPP Message Error\n" + e.toString());
                }
            }
        }, StanzaTypeFilter.MESSAGE);

        // Reconnects automatically after the connection drops on an error.
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.enableAutomaticReconnection();
        // The alarm-based ping must be set up for the application before it is enabled for this
        // connection.
        ServerPingWithAlarmManager.onCreate(application);
        ServerPingWithAlarmManager pingWithAlarmManager = ServerPingWithAlarmManager.getInstanceFor(connection);
        pingWithAlarmManager.setEnabled(true);

        // Other parts of the app reach the connection and its managers through the application
        // object.
        application.mConnection = connection;
        application.xmpp = this;
        application.reconnectionManager = reconnectionManager;
        application.pingWithAlarmManager = pingWithAlarmManager;
        application.pingManager = PingManager.getInstanceFor(connection);
        application.fileTransferManager = FileTransferManager.getInstanceFor(connection);

        Roster roster = Roster.getInstanceFor(connection);
        // Subscription requests from any contact are accepted without asking the user.
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {
            }

            @Override
            public void presenceChanged(Presence presence) {
                Intent intent = new Intent();
                // mode xa is what the app sends while it is in the background
                if (presence.isAvailable() && presence.getMode() != Presence.Mode.xa) {
                    intent.setAction("getOnlineStatus");
                } else {
                    intent.setAction("getOfflineStatus");
                }
                // The bare JID is used so that presences from different resources of a contact
                // update the same entry.
                intent.putExtra("from", presence.getFrom().asBareJid().toString());
                localBroadcastManager.sendBroadcast(intent);
            }
        });

        DeliveryReceiptManager deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        // Receipts are returned for every incoming message that asks for one, and requests are
        // added to outgoing messages. The receipt id is the message's stanza id.
        deliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        deliveryReceiptManager.autoAddDeliveryReceiptRequests();
        deliveryReceiptManager.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
                String chatroomID = fromJid.asBareJid().toString();
                // The update matches on msg_id alone. Because resent messages keep the id they
                // were stored under, their receipts find their rows.
                DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_delivered = 1, msg_delivered_time = ? WHERE msg_id = ?",
                        new String[]{String.valueOf(System.currentTimeMillis()), receiptId});
                // the chat list ticks the chat when this was its last message
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_is_delivered = 1 WHERE chatroom_belong_id = ? AND chatroom_id = ? "
                                + "AND chatroom_last_msg_timestamp = (SELECT msg_timestamp FROM chat WHERE msg_id = ? LIMIT 1)",
                        new String[]{application.getUsername(), chatroomID, receiptId});
                Intent intent = new Intent("getSentStatus");
                intent.putExtra("chatroomID", chatroomID);
                intent.putExtra("msgID", receiptId);
                localBroadcastManager.sendBroadcast(intent);
            }
        });
        // Called for its effect of attaching the chat state manager to the connection; the
        // returned instance is not kept.
        ChatStateManager.getInstance(connection);

        MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
        // Rooms joined earlier are joined again by Smack after a reconnection.
        multiUserChatManager.setAutoJoinOnReconnect(true);
        multiUserChatManager.addInvitationListener(new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason,
                                           String password, Message message, MUCUser.Invite invitation) {
                // a new live chat of the user's department: the sync stores it, then "updateLiveChat" joins it
                if (room.getRoom().getDomain().toString().equals(BuildConfig.live_chat_host)) {
                    application.getAllChatroomStatus();
                    return;
                }
                // Any other invitation is joined right away, on the listener's thread.
                joinRoom(room.getRoom().toString());
            }
        });

        // a group stored after login (XunApplication's group sync) is joined at once
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String groupJid = intent.getStringExtra("groupJid");
                // A broadcast without a usable groupJid is ignored.
                if (groupJid != null && !groupJid.equals("")) {
                    // Joining blocks on the network, so it runs on the thread pool instead of the
                    // main thread that delivers broadcasts.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            joinRoom(groupJid);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, new IntentFilter("updateGroupChatroomIntent"));

        // a live chat stored after login (XunApplication's live chat sync) is joined at once
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Joins every open live chat again; rooms already joined are skipped by
                        // joinRoom.
                        joinLiveChatRooms();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new IntentFilter("updateLiveChat"));
    }

    /**
     * The one instance, created on first use with the XMPP domain serviceName; user and password
     * become the stored account.
     */
    public static synchronized MyXMPP getInstance(Context context, String serviceName, String user, String password) {
        // Credentials are stored on every call, while context and serviceName only matter on the
        // first call, which creates the instance.
        loginUser = user;
        passwordUser = password;
        if (instance == null) {
            try {
                instance = new MyXMPP(context, serviceName);
            } catch (XmppStringprepException e) {
                // The checked exception from a malformed domain becomes an unchecked one, so
                // callers need no try block.
                throw new IllegalArgumentException("Invalid XMPP domain " + serviceName, e);
            }
        }
        return instance;
    }

    public static String getLoginUser() {
        return loginUser;
    }

    public static void setLoginUser(String user) {
        loginUser = user;
    }

    public static String getPasswordUser() {
        return passwordUser;
    }

    public static void setPasswordUser(String password) {
        passwordUser = password;
    }

    /**
     * Adds a line to today's log table (log_yyyyMMdd, made by createAndDeleteLogTable).
     */
    public static void addLog(String message) {
        Log.i(TAG, message);
        long now = System.currentTimeMillis();
        // The day formatted as yyyyMMdd and read as a number picks the table. Long.valueOf would
        // throw if the formatted text were not all digits.
        long logDay = Long.valueOf(DateTimeFormatting.getDateTime("yyyyMMdd", now));
        DatabaseHelper.addLog(logDay, message, now);
    }

    public XMPPTCPConnection getXMPPConnection() {
        return connection;
    }

    /**
     * Connects in the background; the connection listener logs in with the stored account.
     * Returns the task, so a caller on a background thread can wait until the attempt ends.
     */
    public AsyncTask<Void, Void, Void> connect() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Holding the instance lock keeps two connect tasks from connecting or logging in
                // at the same time. An already authenticated connection is left as it is.
                synchronized (MyXMPP.this) {
                    try {
                        if (!connection.isConnected()) {
                            Log.i(tag, "Connecting to " + BuildConfig.host + ":" + BuildConfig.port);
                            // Only connects; the login happens in
                            // XMPPConnectionListener.connected.
                            connection.connect();
                        } else if (!connection.isAuthenticated()) {
                            // Covers a connection that is up but whose earlier login failed.
                            login();
                        }
                    } catch (Exception e) {
                        Log.e(tag, "connect: " + e.toString());
                        addLog("XMPP Connect Error\n" + e.toString());
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reconnect() {
        // Same as connect(); the returned task is dropped.
        connect();
    }

    public void disconnect() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread because disconnect does network I/O.
                connection.disconnect();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports an error (the DB helpers call it from their catch blocks) into the app's log.
     */
    public void send_notification(String text) {
        Log.e(tag, "send_notification: " + text);
        addLog("Error\n" + text);
    }

    /**
     * Developer switch: sends a message to the own account every second so the database grows.
     */
    public void spamMessagesForDBVolume() {
        // Stops a previous timer first, so at most one spam timer is running.
        stopSpammingMessage();
        spamTimer = new Timer();
        spamTimer.schedule(new TimerTask() {
            // Numbers the messages of this timer; ticks while not authenticated send nothing and
            // do not count.
            private int count = 0;

            @Override
            public void run() {
                try {
                    if (connection.isAuthenticated()) {
                        count++;
                        // Addressed to the user's own bare JID on the connected service domain.
                        Message message = new Message(JidCreate.entityBareFrom(loginUser + "@" + connection.getXMPPServiceDomain()),
                                "Spam message " + count);
                        connection.sendStanza(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 1000);
    }

    public void stopSpammingMessage() {
        if (spamTimer != null) {
            spamTimer.cancel();
            spamTimer = null;
        }
    }

    private void login() throws Exception {
        Log.i(tag, "XMPP Login " + loginUser);
        addLog("XMPP Login");
        // Uses whatever credentials getInstance or the setters stored last.
        connection.login(loginUser, passwordUser);
    }

    private void joinGroupRooms() {
        // DISTINCT keeps a group listed twice from being joined twice; rows with a null JID are
        // skipped.
        ArrayList<ArrayList> rows = DatabaseHelper.freeStyleSelect("SELECT DISTINCT groupJid FROM groupinfo WHERE groupActive = 1");
        for (ArrayList row : rows) {
            if (row.get(0) != null) {
                joinRoom(row.get(0).toString());
            }
        }
    }

    /**
     * Joins the live chat rooms (on BuildConfig.live_chat_host) of the user's departments that are
     * not closed, so that the visitors' messages come in while the chats wait and are attended.
     */
    private void joinLiveChatRooms() {
        // The user's stream JID is the user name plus "@" plus BuildConfig.host. The LIKE pattern
        // keeps only rooms on the live chat host. For example, with user name u1, only rows whose
        // stream_bare_jid is u1@ plus that host and whose status is not closed are joined.
        ArrayList<ArrayList> rows = DatabaseHelper.freeStyleSelect("SELECT DISTINCT chatroom_jid FROM livechatuser WHERE stream_bare_jid = ? "
                        + "AND chatroom_status != 'closed' AND chatroom_jid LIKE ?",
                new String[]{application.getUsername() + "@" + BuildConfig.host, "%@" + BuildConfig.live_chat_host});
        for (ArrayList row : rows) {
            if (row.get(0) != null) {
                joinRoom(row.get(0).toString());
            }
        }
    }

    /**
     * Joins a group room under the own user name; the room's history comes in as group messages.
     */
    private void joinRoom(String roomJid) {
        try {
            MultiUserChat multiUserChat = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(roomJid));
            // Rooms already joined are skipped, so repeated calls after reconnects or broadcasts
            // do no harm.
            if (!multiUserChat.isJoined()) {
                // The nickname is the login user name. processMessage and storeLiveChatMessage
                // drop messages from this nickname as the echo of the user's own messages.
                multiUserChat.join(Resourcepart.from(loginUser));
                Log.i(tag, "Joined " + roomJid);
            }
        } catch (Exception e) {
            Log.e(tag, "joinRoom " + roomJid + ": " + e.toString());
            addLog("XMPP Join Room Error " + roomJid + "\n" + e.toString());
        }
    }

    /**
     * Sends the own messages stored while the connection was down (msg_sent 0), with the ids
     * they were stored under, and marks them sent.
     */
    private void resendPendingMessages() {
        String username = application.getUsername();
        // Columns in order: row id, stanza id, chatroom, chatroom type, text, then the replied
        // message's id, content, type, media and sender. ORDER BY id resends them in the order
        // they were written.
        ArrayList<ArrayList> rows = DatabaseHelper.freeStyleSelect("SELECT id, msg_id, msg_chatroom_id, msg_chatroom_type, msg_content, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_media, msg_reply_from FROM chat "
                + "WHERE msg_chatroom_belong_id = ? AND msg_sender_id = ? AND msg_sent = 0 ORDER BY id", new String[]{username, username});
        for (ArrayList row : rows) {
            try {
                String chatroomID = row.get(2).toString();
                String chatroomType = row.get(3) == null ? "" : row.get(3).toString();
                // a one-to-one chat with the peer's public key goes out encrypted, as Chat2Activity sends it
                String key = peerPublicKey(chatroomID, chatroomType);
                // peerPublicKey returns "" for everything except a private chat with a stored key,
                // so only those bodies are RSA encrypted.
                Message message = new Message(JidCreate.entityBareFrom(chatroomID), key.isEmpty() ? row.get(4).toString() : RSA.encryptByPublicKey(row.get(4).toString(), key));
                // Tells the receiver whether the body must be decrypted, as "true" or "false".
                message.addExtension(new CustomStanza("encrypt", "encrypt", String.valueOf(!key.isEmpty())));
                // a reply goes out with what it answers, as Chat2Activity sends it
                if (row.get(5) != null && !row.get(5).toString().isEmpty()) {
                    // replyElement takes id, from, body, media, type, so the row's columns are
                    // passed as 5, 9, 6, 8, 7.
                    message.addExtension(replyElement(row.get(5).toString(), String.valueOf(row.get(9)), String.valueOf(row.get(6)),
                            row.get(8) == null ? "" : row.get(8).toString(), String.valueOf(row.get(7))));
                }
                if (row.get(1) != null) {
                    // Reusing the stored id lets the delivery receipt and the receiver's duplicate
                    // check match this message.
                    message.setStanzaId(row.get(1).toString());
                }
                // Group, livechat and marketplace chats are rooms and need the groupchat type;
                // anything else is sent as a one-to-one chat.
                boolean room = chatroomType.equals("group") || chatroomType.equals("livechat") || chatroomType.equals("marketplace");
                message.setType(room ? Message.Type.groupchat : Message.Type.chat);
                connection.sendStanza(message);

                // Marked sent only after sendStanza returned. A row that throws stays msg_sent 0
                // and is tried again at the next authentication.
                DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_sent = 1 WHERE id = ?", new String[]{row.get(0).toString()});
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1 WHERE chatroom_belong_id = ? AND chatroom_id = ?",
                        new String[]{username, chatroomID});
                Intent sent = new Intent("setChatInboxMessageId");
                sent.putExtra("chatroomID", chatroomID);
                // The row id becomes an int, so Integer.parseInt would throw for an id above
                // Integer.MAX_VALUE.
                sent.putExtra("messageID", Integer.parseInt(row.get(0).toString()));
                sent.putExtra("stanzaID", message.getStanzaId());
                localBroadcastManager.sendBroadcast(sent);
                localBroadcastManager.sendBroadcast(new Intent("updateChatroomData"));
            } catch (Exception e) {
                Log.e(tag, "resend: " + e.toString());
                addLog("XMPP Resend Error\n" + e.toString());
            }
        }
    }

    private void processMessage(Message message) {
        Jid from = message.getFrom();
        // Error stanzas and stanzas without a sender are ignored.
        if (from == null || message.getType() == Message.Type.error) {
            return;
        }
        boolean group = message.getType() == Message.Type.groupchat;
        String chatroomID = from.asBareJid().toString();
        // Live chat rooms are recognised by their domain, and the resource is the occupant's
        // nickname.
        if (group && from.getDomain().toString().equals(BuildConfig.live_chat_host)) {
            storeLiveChatMessage(message, chatroomID, from.getResourceOrEmpty().toString());
            return;
        }
        // private messages through a group, order or live chat room (such as its invitation) are not used by the app
        if (!group && (from.getDomain().toString().equals(BuildConfig.conference_host) || from.getDomain().toString().equals(BuildConfig.marketplace_host)
                || from.getDomain().toString().equals(BuildConfig.live_chat_host))) {
            return;
        }
        // In a room the sender is the occupant nickname. In a one-to-one chat it is the JID's
        // local part, or the whole bare JID when there is none, such as a message from a server
        // domain.
        String sender = group ? from.getResourceOrEmpty().toString() : from.getLocalpartOrNull() == null ? chatroomID : from.getLocalpartOrNull().toString();
        // the room's own messages and the echo of the own group messages
        if (group && (sender.equals("") || sender.equals(loginUser))) {
            return;
        }

        // "delete for everyone" arrives as a correction of the message id
        MessageCorrectExtension correction = message.getExtension(MessageCorrectExtension.ELEMENT, MessageCorrectExtension.NAMESPACE);
        // A correction is handled only as a deletion; its body is never stored.
        if (correction != null) {
            deleteMessage(chatroomID, correction.getIdInitialMessage());
            return;
        }

        ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
        if (chatState != null) {
            // A message can carry both a chat state and a body, so it falls through to storing
            // after the broadcast.
            broadcastChatState(group, chatroomID, sender, chatState.getChatState());
        }

        // Messages without a body, such as chat state notices, are not stored.
        if (message.getBody() != null) {
            storeMessage(message, group, chatroomID, sender);
        }
    }

    private void broadcastChatState(boolean group, String chatroomID, String sender, ChatState state) {
        Intent intent = new Intent();
        if (group) {
            // composing means typing; every other state (active, paused, inactive, gone) means the
            // sender stopped.
            intent.setAction(state == ChatState.composing ? "updateGroupTypingStatus" : "updateGroupStopTypingStatus");
            intent.putExtra("groupJid", chatroomID);
            intent.putExtra("memberPhoneNo", sender);
        } else {
            intent.setAction(state == ChatState.composing ? "updateTypingStatus" : "updateStopTyping");
            intent.putExtra("fromReceiver", chatroomID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void deleteMessage(String chatroomID, String messageID) {
        Log.i(tag, "Delete message " + messageID + " in " + chatroomID);
        // The row is flagged, not removed. Matching on the chatroom as well means a message with
        // the same id in another chat is left alone.
        DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_deleted = 1 WHERE msg_id = ? AND msg_chatroom_id = ?",
                new String[]{messageID, chatroomID});
        Intent intent = new Intent("updateDeletedMessageFromXMPPRequest");
        intent.putExtra("chatroomIdFromStanza", chatroomID);
        intent.putExtra("messageIdToDelete", messageID);
        localBroadcastManager.sendBroadcast(intent);
        localBroadcastManager.sendBroadcast(new Intent("refreshChats"));
    }

    private void storeMessage(Message message, boolean group, String chatroomID, String sender) {
        String username = application.getUsername();
        String stanzaID = message.getStanzaId();

        // Blocking is checked only for one-to-one messages, against the sender's local part.
        if (!group && DatabaseHelper.dbCountRecords("blockeduser", "blocked_number = ?", new String[]{sender}) > 0) {
            Log.i(tag, "Message from blocked user " + sender + " dropped");
            return;
        }
        // offline messages and room history can repeat a message already stored
        if (stanzaID != null && DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = ? AND msg_id = ?",
                new String[]{username, stanzaID}) > 0) {
            return;
        }

        // an order's chat is a room on the marketplace host
        String chatroomType = group ? (chatroomID.endsWith("@" + BuildConfig.marketplace_host) ? "marketplace" : "group")
                : (sender.equals(username) ? "self private" : "private");
        // a department's reply comes from the business with the department's tag, as the user's messages to it go
        String department = group ? null : extensionText(message, "tag");
        // For example, chatroomID biz@h with tag sales gives tagID biz@h#$sales. A tagged
        // one-to-one message becomes a "business" chat.
        String tagID = department == null ? "" : chatroomID + "#$" + department;
        if (department != null) {
            chatroomType = "business";
        }
        long timestamp = System.currentTimeMillis();
        DelayInformation delay = message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        if (delay != null) {
            // Offline messages and room history carry the original send time in a delay element;
            // that time replaces the receive time.
            timestamp = delay.getStamp().getTime();
        }
        String senderName = sender;
        // the phone's contacts hold "+" and the user name
        if (application.getContactMapList() != null && application.getContactMapList().get("+" + sender) != null) {
            senderName = application.getContactMapList().get("+" + sender);
        }

        Chat chat = new Chat();
        if (stanzaID != null) {
            // The stanza id is stored as the message id, which the receipt, deletion and duplicate
            // checks look up.
            chat.setID(stanzaID);
        }
        chat.setChatroomID(chatroomID);
        chat.setChatroomBelongID(username);
        chat.setChatroomType(chatroomType);
        chat.settagID(tagID);
        chat.setContent(message.getBody());
        String mediaType = extensionText(message, "type");
        String mediaUrl = extensionText(message, "url");
        // A content type is set only when the message carries both a media type and a URL; the
        // same pair triggers the download below.
        if (mediaUrl != null && mediaType != null) {
            chat.setContentType(mediaType);
        }
        chat.setSenderID(sender);
        chat.setSenderName(senderName);
        // The size is the body's length in bytes in the platform's default charset.
        chat.setStorageSize(message.getBody().getBytes().length);
        chat.setTimestamp(timestamp);
        chat.setUnread(true);
        chat.setSent(true);
        chat.setAppLaunched(!application.isAppInBackground());
        chat.setShown(false);
        // a reply quotes the message it answers, in the "reply" element MainActivity's sendReplyMessageToPrivateChatroom sends
        StandardExtensionElement reply = message.getExtension("reply", "reply");
        if (reply != null) {
            chat.setOriginalMsgID(replyPart(reply, "id"));
            chat.setMsgFrom(replyPart(reply, "from"));
            chat.setOriginalMsgContent(replyPart(reply, "body"));
            chat.setMedia(replyPart(reply, "media"));
            chat.setMsgType(replyPart(reply, "type"));
        }
        // The row is added with the body as received, which may still be ciphertext; the decrypted
        // text replaces it below.
        long messageRowID = DatabaseHelper.addChat(chat);
        addLog("XMPP Message Received\nID = " + stanzaID + "\nFrom = " + message.getFrom());
        String body = message.getBody();
        String aesKey = extensionText(message, "aesKey");
        // end-to-end encrypted with the user's public key: the row, stored as it came, gets the text
        if ("true".equals(extensionText(message, "encrypt"))) {
            body = decrypted(body);
            // The file key of an encrypted media message is encrypted too and gets the same
            // treatment. If decryption fails, decrypted returns its input unchanged.
            aesKey = aesKey == null ? null : decrypted(aesKey);
            // The open chat may already show the ciphertext, so it is told the row id's new text.
            replaceDecryptedMessage(chatroomID, messageRowID, stanzaID, body);
        }
        // A file message: the home screen records it in the mediafile table and downloads it.
        if (mediaUrl != null && mediaType != null) {
            Intent media = new Intent("addMedia");
            media.putExtra("msgID", stanzaID);
            media.putExtra("chatroomId", chatroomID);
            media.putExtra("type", mediaType);
            media.putExtra("url", mediaUrl);
            media.putExtra("extension", android.webkit.MimeTypeMap.getFileExtensionFromUrl(mediaUrl));
            media.putExtra("aesKey", aesKey != null ? aesKey : "");
            localBroadcastManager.sendBroadcast(media);
        }

        // The new row is already stored, so the count includes it: two older unread messages give
        // 3.
        int unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = ? AND msg_chatroom_id = ? AND msg_unread = 1",
                new String[]{username, chatroomID});
        ArrayList<ArrayList> chatroomRows = DatabaseHelper.freeStyleSelect("SELECT chatroom_name, chatroom_show_notification, chatroom_ringtone, chatroom_default_color FROM chatroom WHERE chatroom_belong_id = ? AND chatroom_id = ?",
                new String[]{username, chatroomID});
        String chatroomName;
        boolean showNotification = true;
        String ringtone = application.getNotificationSound();
        String defaultColor = application.getString(R.string.chatroom_default_color);
        if (chatroomRows.isEmpty()) {
            // A chat seen for the first time gets a chatroom row named after the group, or after
            // the sender for one-to-one chats, with notifications on and the app's ringtone and
            // color.
            chatroomName = group ? groupName(chatroomID) : senderName;
            Chatroom chatroom = new Chatroom();
            chatroom.setID(chatroomID);
            chatroom.setName(chatroomName);
            chatroom.setBelongID(username);
            chatroom.setType(chatroomType);
            chatroom.setDefaultColor(defaultColor);
            chatroom.setUnread(unread);
            chatroom.setReadStatus(false);
            chatroom.setRingtone(ringtone);
            chatroom.setShowNotification(1);
            chatroom.setUuid("");
            chatroom.setLastMessage(body);
            chatroom.setLastMessageSenderID(sender);
            chatroom.setLastMessageSenderName(senderName);
            chatroom.setLastMessageTimestamp(timestamp);
            DatabaseHelper.addChatroom(chatroom);
        } else {
            ArrayList row = chatroomRows.get(0);
            chatroomName = row.get(0) != null ? row.get(0).toString() : senderName;
            // Notifications are off only when the stored value is "0"; a stored ringtone or color
            // replaces the defaults.
            showNotification = !"0".equals(row.get(1));
            if (row.get(2) != null && !row.get(2).toString().equals("")) {
                ringtone = row.get(2).toString();
            }
            if (row.get(3) != null) {
                defaultColor = row.get(3).toString();
            }
            // The last message is now incoming, so the pending, sent and delivered ticks of the
            // user's own last message are cleared. The unread count is replaced with the recount.
            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = ?, chatroom_last_msg_sender_id = ?, chatroom_last_msg_sender_name = ?, "
                            + "chatroom_last_msg_timestamp = ?, chatroom_last_msg_deleted = 0, chatroom_last_msg_content_type = '', "
                            + "chatroom_unread = ?, chatroom_read_status = 0, chatroom_is_pending = 0, chatroom_is_sent = 0, chatroom_is_delivered = 0 "
                            + "WHERE chatroom_belong_id = ? AND chatroom_id = ?",
                    new String[]{body, sender, senderName, String.valueOf(timestamp), String.valueOf(unread), username, chatroomID});
        }

        Intent inserted = new Intent("afterInsertChat2");
        inserted.putExtra("chatroomType", chatroomType);
        inserted.putExtra("chatroomID", chatroomID);
        inserted.putExtra("tagID", tagID);
        inserted.putExtra("messageid", messageRowID);
        inserted.putExtra("message", body);
        inserted.putExtra("messageSenderId", sender);
        inserted.putExtra("messageTimestamp", timestamp);
        inserted.putExtra("messageContentType", "");
        localBroadcastManager.sendBroadcast(inserted);
        localBroadcastManager.sendBroadcast(new Intent("refreshChats"));

        // The user's own one-to-one messages raise no notification.
        if (!chatroomType.equals("self private")) {
            Intent notification = new Intent(application, NotificationReceiver.class);
            notification.setAction("notification");
            notification.putExtra("chatroomID", chatroomID);
            notification.putExtra("messageID", (int) messageRowID);
            notification.putExtra("title", chatroomName);
            notification.putExtra("message", body);
            notification.putExtra("name", senderName);
            // Business chats are reported to the notification as "private"; rooms keep their group
            // or marketplace type.
            notification.putExtra("chatroomType", group ? chatroomType : "private");
            // an order's message names its sender and advertisement (id, ownerUsername, ownerNickname)
            notification.putExtra("marketplaceSenderNickname", extensionText(message, "sender_name"));
            notification.putExtra("marketplaceDetail", extensionText(message, "marketplace_detail"));
            notification.putExtra("contentType", "");
            notification.putExtra("showNotification", showNotification);
            notification.putExtra("ringtone", ringtone);
            notification.putExtra("defaultColor", defaultColor);
            application.sendBroadcast(notification);
        }
    }

    /**
     * The newest active public key stored for a one-to-one chat's peer, which its messages go out
     * encrypted with; "" for any other chat or without a key.
     */
    public static String peerPublicKey(String chatroomID, String chatroomType) {
        // The query runs for any chat, but the result is used only for type "private". The newest
        // active key wins when several are stored.
        ArrayList<ArrayList> rows = DatabaseHelper.freeStyleSelect("SELECT public_key FROM encryptionkey WHERE jid = ? AND active = 1 ORDER BY timestamp DESC LIMIT 1", new String[]{chatroomID});
        return chatroomType.equals("private") && rows != null && !rows.isEmpty() && rows.get(0).get(0) != null ? rows.get(0).get(0).toString() : "";
    }

    /**
     * Text encrypted with the user's public key, decrypted with the private key; as it came if it
     * can't be.
     */
    private String decrypted(String text) {
        try {
            // On failure the text comes back unchanged, so callers always get something to show.
            return RSA.decryptByPrivateKey(text, application.getPrivateKey());
        } catch (Exception e) {
            Log.e(tag, "decrypt: " + e.toString());
            addLog("XMPP Decrypt Error\n" + e.toString());
            return text;
        }
    }

    /**
     * A stored message's text is now the decrypted one: its row gets it, and the open chat and
     * the chat list are told.
     */
    private void replaceDecryptedMessage(String chatroomID, long messageRowID, String stanzaID, String decoded) {
        DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_content = ? WHERE id = ?", new String[]{decoded, String.valueOf(messageRowID)});
        Bundle bundle = new Bundle();
        // The decrypted text is sent both as a direct extra and inside a bundle, for receivers
        // that read either one.
        bundle.putString("decodedMessage", decoded);
        Intent intent = new Intent("replaceDecryptedMessage");
        intent.putExtra("chatroomID", chatroomID);
        intent.putExtra("msgIdToReplace", stanzaID);
        intent.putExtra("decodedMessage", decoded);
        intent.putExtra("bundle", bundle);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A message in a live chat room: stored in the chat table as a "livechat" message, made the
     * room's last message in the livechatuser table (counted unread unless the chat is open), and
     * told to the open chat, the live chat listing and NotificationReceiver.
     */
    private void storeLiveChatMessage(Message message, String chatroomID, String nickname) {
        // the room's own messages and the echo of the own messages
        if (message.getBody() == null || nickname.equals("") || nickname.equals(loginUser)) {
            return;
        }
        String username = application.getUsername();
        String stanzaID = message.getStanzaId();
        // the room's history repeats the messages already stored
        if (stanzaID != null && DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = ? AND msg_id = ?",
                new String[]{username, stanzaID}) > 0) {
            return;
        }
        // The live chat must already be stored for this account; messages of other rooms are
        // logged and dropped.
        ArrayList<ArrayList> liveChatRows = DatabaseHelper.freeStyleSelect("SELECT business_jid, tag_name, chatroom_status, sender_name FROM livechatuser "
                + "WHERE chatroom_jid = ? AND stream_bare_jid = ?", new String[]{chatroomID, username + "@" + BuildConfig.host});
        if (liveChatRows.isEmpty()) {
            Log.i(tag, "Message of unknown live chat " + chatroomID + " dropped");
            return;
        }
        // toString assumes business_jid and tag_name are set; chatroom_status goes through
        // String.valueOf, so a null becomes "null".
        String businessJid = liveChatRows.get(0).get(0).toString();
        String tagName = liveChatRows.get(0).get(1).toString();
        String chatroomStatus = String.valueOf(liveChatRows.get(0).get(2));

        String contentType = extensionText(message, "type");
        if (contentType == null) {
            // Messages without a type element are stored as text.
            contentType = "text";
        }
        // staff write their nickname in sender_name; a visitor is named as the live chat row names them
        String senderName = extensionText(message, "sender_name");
        if (senderName == null) {
            Object rowName = liveChatRows.get(0).get(3);
            senderName = rowName != null && !rowName.toString().equals("") ? rowName.toString() : nickname;
        }
        long timestamp = System.currentTimeMillis();
        DelayInformation delay = message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        if (delay != null) {
            timestamp = delay.getStamp().getTime();
        }
        // A message for the chat on screen counts as read at once.
        boolean open = chatroomID.equals(application.getCurrentChatroomID());

        Chat chat = new Chat();
        if (stanzaID != null) {
            chat.setID(stanzaID);
        }
        chat.setChatroomID(chatroomID);
        chat.setChatroomBelongID(username);
        chat.setChatroomType("livechat");
        chat.setContent(message.getBody());
        chat.setContentType(contentType);
        chat.setSenderID(nickname);
        chat.setSenderName(senderName);
        chat.setStorageSize(message.getBody().getBytes().length);
        chat.setTimestamp(timestamp);
        // The message row and the room's unread count agree: both stay unchanged when the chat is
        // open.
        chat.setUnread(!open);
        chat.setSent(true);
        chat.setAppLaunched(!application.isAppInBackground());
        chat.setShown(false);
        long messageRowID = DatabaseHelper.addChat(chat);
        addLog("XMPP Live Chat Message Received\nID = " + stanzaID + "\nFrom = " + message.getFrom());

        // IFNULL treats a missing count as 0, so a count of 2 becomes 3, or stays 2 while the chat
        // is open. outgoing_flag 0 marks the last message as incoming. created_timestamp takes the
        // message time and updated_timestamp the current time.
        DatabaseHelper.freeStyleQuery("UPDATE livechatuser SET message_body = ?, content_type = ?, outgoing_flag = 0, created_timestamp = ?, "
                        + "updated_timestamp = ?, unread_count = IFNULL(unread_count, 0) + ? WHERE chatroom_jid = ? AND stream_bare_jid = ?",
                new String[]{message.getBody(), contentType, String.valueOf(timestamp), String.valueOf(System.currentTimeMillis()),
                        open ? "0" : "1", chatroomID, username + "@" + BuildConfig.host});

        // Three broadcasts: the open chat adds the row, the live chat list refreshes, and the
        // badge count updates.
        Intent inserted = new Intent("addLiveChatMessage");
        inserted.putExtra("messageid", messageRowID);
        inserted.putExtra("msgId", stanzaID);
        inserted.putExtra("liveChatJid", chatroomID);
        localBroadcastManager.sendBroadcast(inserted);
        Intent listed = new Intent("updateLiveChatMessage");
        listed.putExtra("chatroomid", chatroomID);
        localBroadcastManager.sendBroadcast(listed);
        Intent badges = new Intent("updateLivaChatUserBadges");
        badges.putExtra("chatroomJid", chatroomID);
        localBroadcastManager.sendBroadcast(badges);

        Intent notification = new Intent(application, NotificationReceiver.class);
        notification.setAction("notification");
        notification.putExtra("chatroomID", chatroomID);
        notification.putExtra("messageID", (int) messageRowID);
        notification.putExtra("title", tagName);
        notification.putExtra("message", message.getBody());
        notification.putExtra("name", senderName);
        notification.putExtra("chatroomType", "livechat");
        notification.putExtra("contentType", contentType);
        notification.putExtra("businessJID", businessJid);
        notification.putExtra("tagName", tagName);
        // Built like the department tags storeMessage makes, business JID plus "#$" plus tag name.
        // Live chat notifications are always asked to show.
        notification.putExtra("tagID", businessJid + "#$" + tagName);
        notification.putExtra("chatroomStatus", chatroomStatus);
        notification.putExtra("showNotification", true);
        notification.putExtra("ringtone", application.getNotificationSound());
        notification.putExtra("defaultColor", application.getString(R.string.chatroom_default_color));
        application.sendBroadcast(notification);
    }

    /**
     * The text of the app's own message element named like its namespace (e.g. {@code <type
     * xmlns="type">text</type>}), or null.
     */
    private static String extensionText(Message message, String name) {
        // The name is used as both the element name and the namespace. Only elements Smack kept as
        // StandardExtensionElement yield text; anything else, or no element, gives null.
        ExtensionElement element = message.getExtension(name, name);
        if (element instanceof StandardExtensionElement) {
            return ((StandardExtensionElement) element).getText();
        }
        return null;
    }

    /**
     * The "reply" element, as MainActivity's sendReplyMessageToPrivateChatroom sends it: the
     * quoted message's body, media and type, and its id and sender.
     */
    public static StandardExtensionElement replyElement(String id, String from, String body, String media, String type) {
        // Body, media and type become child elements, and id and from become attributes, next to a
        // fixed type="chat" attribute. replyPart reads the "type" child, not this attribute.
        return StandardExtensionElement.builder("reply", "reply")
                .addElement("body", body)
                .addElement("media", media)
                .addElement("type", type)
                .addAttribute("type", "chat")
                .addAttribute("id", id)
                .addAttribute("from", from)
                .build();
    }

    /**
     * A reply element's child of this name (body, media, type), else its attribute (id, from):
     * its text, "" when it has none.
     */
    private static String replyPart(StandardExtensionElement reply, String name) {
        // A child element wins over an attribute of the same name. So "type" yields the child's
        // text, not "chat", while "id" and "from" come from attributes.
        String value = reply.getFirstElement(name) != null ? reply.getFirstElement(name).getText() : reply.getAttributeValue(name);
        return value == null ? "" : value;
    }

    private String groupName(String groupJid) {
        ArrayList<ArrayList> rows = DatabaseHelper.freeStyleSelect("SELECT groupName FROM groupinfo WHERE groupJid = ?", new String[]{groupJid});
        if (!rows.isEmpty() && rows.get(0).get(0) != null) {
            return rows.get(0).get(0).toString();
        }
        // Without a stored name, the JID's local part is used: team1@ plus the conference host
        // gives team1.
        return groupJid.split("@")[0];
    }

    /**
     * Turns connection events into login, room joins, resends, the static connected flag and
     * broadcasts to the screens.
     */
    private class XMPPConnectionListener implements ConnectionListener {

        @Override
        public void connected(XMPPConnection conn) {
            Log.i(tag, "Connected");
            // A new connection, whether from connect() or a reconnection, is followed by a login
            // with the stored account here; a failed login is only logged.
            if (!conn.isAuthenticated()) {
                try {
                    login();
                } catch (Exception e) {
                    Log.e(tag, "login: " + e.toString());
                    addLog("XMPP Login Error\n" + e.toString());
                }
            }
        }

        @Override
        public void authenticated(XMPPConnection conn, boolean resumed) {
            Log.i(tag, "Authenticated");
            // The flag turns true only here, after login, not when the socket connects.
            connected = true;
            addLog("XMPP Authenticated");
            // Rooms are joined before pending messages are resent, since a groupchat message
            // reaches a room only when the user is an occupant.
            joinGroupRooms();
            joinLiveChatRooms();
            resendPendingMessages();
            localBroadcastManager.sendBroadcast(new Intent("authenticated"));
        }

        @Override
        public void connectionClosed() {
            Log.i(tag, "Connection closed");
            // The flag is cleared on every close, with or without error.
            connected = false;
            localBroadcastManager.sendBroadcast(new Intent("connectionClosed"));
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.i(tag, "Connection closed on error: " + e.toString());
            connected = false;
            // Only closes caused by an error are written to the log table.
            addLog("XMPP Connection Closed\n" + e.toString());
            localBroadcastManager.sendBroadcast(new Intent("connectionClosed"));
        }
    }
}
