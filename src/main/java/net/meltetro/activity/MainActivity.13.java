package net.meltetro.activity;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ViewProfileFragment;
import net.meltetro.model.IQCustomVCard;
import net.meltetro.util.CustomStanza;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The main activity. Its helpers do XMPP work on AsyncTask threads and push results into the
 * fragments registered under "View Profile", "Chat Inbox", "Chatroom List" and "Business
 * Department Chatroom List".
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private XunApplication application;
    private TextView userInitial;
    private ImageView userPhoto;

    private String tag = getClass().getSimpleName();

    public NetworkConnection networkConnection = NetworkConnection.getInstance();

    private String currentViewFragment = "";

    /**
     * Makes sure the connection is up and logged in, shows the new name and picture locally, then
     * writes them into the user's vCard on the server. A null displayPicture keeps the server's
     * avatar, re-encoded as PNG. The task yields false on any exception in the save block.
     */
    public void loadVCard(final String displayName, final byte[] displayPicture) {
        Log.i(tag, "loadvcard");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                if (!MyXMPP.connection.isConnected()) {
                    Log.i(tag,"ty1");
                    try {
                        Log.i(tag, "XMPP Connect");

                        // The reply timeout is set before connect so the connect and the later
                        // waits on this connection use the application's period.
                        MyXMPP.connection.setReplyTimeout(application.packageTimeoutPeriod);
                        MyXMPP.connection.connect();

                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!MyXMPP.connection.isAuthenticated()) {
                    Log.i(tag, "XMPP Login");
                    MyXMPP.addLog("XMPP Login");

                    try {
                        MyXMPP.connection.login();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        try {
                            Log.i(tag,"authenticated = "+MyXMPP.connection.isAuthenticated());
                            // The session-expired dialog appears only when login failed and the
                            // network check passes. A login that fails while offline is only
                            // logged.
                            if (!MyXMPP.connection.isAuthenticated()) {
                                if (networkConnection.checkConnection()) {
                                    displaySessionExpiredDialog();
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This is posted before the vCard is saved. The new name and picture appear
                // locally and the loading dialog closes whatever the save later returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(tag, "Dismiss Loading 1");
                        dismissLoadingDialog();

                        application.setDisplayName(displayName);
                        if (displayPicture != null) {
                            application.setDisplayPicture(displayPicture);
                        }

                        // Fragments are found by tag string. A fragment added under a different
                        // tag is never found, and its updates are skipped.
                        final ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                        if (viewProfileFragment != null) {
                            viewProfileFragment.isProcessing = false;

                            // Setup left drawer
                            setupLeftDrawer();

                            if (application.getCurrentViewFragment().equals("View Profile")) {
                                // Cancelling any pending Picasso load into this view first stops
                                // an older request from finishing later and replacing the picture
                                // drawn next.
                                Picasso.with(getApplicationContext()).cancelRequest(viewProfileFragment.userPhoto);
                                General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), viewProfileFragment.userInitial, viewProfileFragment.userPhoto, application.getDisplayPicture(), application.getDisplayName(), application.getDefaultColor(), application.getCurrentChatroomID());
                            }
                        }
                        Log.i(tag,"ty2"+MyXMPP.connection.getReplyTimeout());
                    }
                });

                try {
                    application.setDisplayName(displayName);
                    if (displayPicture != null) {
                        application.setDisplayPicture(displayPicture);
                    }
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                    org.jxmpp.jid.EntityBareJid entityBareJid = JidCreate.entityBareFrom(MyXMPP.getLoginUser() + "@messaging.example");
                    // The current vCard is loaded first and only nickname and avatar are changed,
                    // so the other fields the server holds go back unchanged when the whole vCard
                    // is saved.
                    VCard vCard = vCardManager.loadVCard(entityBareJid);
                    Log.i(tag,"cc"+vCard);
                    vCard.setNickName(displayName);
                    if (displayPicture != null) {
                        vCard.setAvatar(displayPicture);
                    } else {
                        if (vCard.getAvatar() != null) {
                            // Re-encode the existing avatar as PNG
                            byte[] tempImage = vCard.getAvatar();
                            // decodeByteArray returns null for bytes it cannot decode. The
                            // compress call then throws, the last catch takes it, and the task
                            // reports false without saving.
                            Bitmap imageBitmap = BitmapFactory.decodeByteArray(tempImage, 0, tempImage.length);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // PNG is lossless, so Android ignores the quality argument for this
                            // format.
                            imageBitmap.compress(Bitmap.CompressFormat.PNG, application.getImageQuality(), bytes);
                            tempImage = bytes.toByteArray();
                            vCard.setAvatar(tempImage);
                        }
                    }

                    Log.i(tag, "profile picture processing 1");

                    vCardManager.saveVCard(vCard);

                    // Errors from this follow-up IQ are only logged, so the task still returns
                    // true once the vCard has been saved.
                    try {
                        org.jxmpp.jid.Jid to = JidCreate.from(MyXMPP.getLoginUser() + "@messaging.example");
                        MyXMPP.connection.sendStanza(new IQCustomVCard(to, to));
                        Log.i(tag, "profile picture processing 2");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (SmackException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (XMPPException e) {
                    e.printStackTrace();
                    return false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                if (isSuccessful) {
                    // onPostExecute already runs on the UI thread, so runOnUiThread here runs its
                    // Runnable at once rather than posting it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag, "Dismiss Loading 1");
                            dismissLoadingDialog();

                            final ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                            if (viewProfileFragment != null) {
                                // Clearing isProcessing on every outcome lets the profile screen
                                // start another update.
                                viewProfileFragment.isProcessing = false;

                                // Setup left drawer
                                setupLeftDrawer();

                                if (application.getCurrentViewFragment().equals("View Profile")) {
                                    Picasso.with(getApplicationContext()).cancelRequest(viewProfileFragment.userPhoto);
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag,"Dismiss Loading 2");
                            dismissLoadingDialog();

                            final ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                            if (viewProfileFragment != null) {
                                viewProfileFragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * newChatID is the local chat row id. After sending, that row is marked sent with the stanza
     * id, the chatroom row is cleared of pending, and any open inbox and chatroom list fragments
     * are updated.
     */
    public void sendMessageToPrivateChatroom(final long newChatID, final String receiverUsername, final String message) {
        Log.i(tag, "sendMessageToPrivateChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "receiverUsername = " +receiverUsername);
        Log.i(tag, "message = " +message);
        Log.i(tag, "send3");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("XUN", "Trying to send message to server");

                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);

                    ChatManager chatManager = ChatManager.getInstanceFor(MyXMPP.connection);

                    ChatStateManager chatStateManager = ChatStateManager.getInstance(MyXMPP.connection);

                    try {
                        String url = "123";
                        String type = "123";
                        String test = "123";

                        // Url extension
                        CustomStanza urlExtensionElement = new CustomStanza("url", url,test);
                        // Type extension
                        CustomStanza typeExtensionElement = new CustomStanza("type", type, test);

                        Message chatMessage = new Message();
                        chatMessage.addExtension(urlExtensionElement);
                        chatMessage.addExtension(typeExtensionElement);
                        chatMessage.setBody(message);
                        chatMessage.setTo(jid);

                        // Send the message
                        MyXMPP.connection.sendStanza(chatMessage);

                        // The stanza id stored as msg_id links the local row (id = newChatID) to
                        // the id the server sees for this message. It is read after sendStanza, so
                        // an exception from sendStanza leaves the row with msg_sent unchanged.
                        String unformatedMessage = "UPDATE chat SET msg_sent = 1, msg_id = '" + chatMessage.getStanzaId() + "' WHERE id = '" + newChatID + "'";
                        DatabaseHelper.freeStyleQuery(unformatedMessage);
                        final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                        if (chatInboxFragment != null) {
                            // Rows are matched by their local row id, since the stanza id is only
                            // known after sending. The adapter is notified on the UI thread
                            // because views may only be changed there.
                            for (int i=0 ; i < chatInboxFragment.chatInboxListItems.size() ; i++) {
                                if (chatInboxFragment.chatInboxListItems.get(i).getRowID() == newChatID) {
                                    chatInboxFragment.chatInboxListItems.get(i).setID(chatMessage.getStanzaId());
                                }
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    chatInboxFragment.adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        // sqlEscapeString quotes the value and doubles single quotes, so a JID
                        // like a'b@host becomes 'a''b@host' inside the statement.
                        String  UpdatesendUnformatedMessage = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ="+ DatabaseUtils.sqlEscapeString(receiverUsername);
                        DatabaseHelper.freeStyleSelect(UpdatesendUnformatedMessage);

                        final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            for (int i = 0; i < chatroomListFragment.chatroomListItems.size(); i++) {
                                if (chatroomListFragment.chatroomListItems.get(i).getID() == chatMessage.getStanzaId()) {
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessagePending(false);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageSent(true);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageDelivered(false);
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chatroomListFragment.adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        Log.i("XUN", "Message sent");
                    } catch (InterruptedException e) {
                        Log.d("XUN", "Trying InterruptedException = " + e);
                        e.printStackTrace();
                        return false;
                    } catch (SmackException.NotConnectedException e) {
                        Log.d("XUN", "Trying NotConnectedException = " + e);
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("XUN", "Trying Exception = " + e);
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                // The chatroom lists reload here so they show the chatroom flags written during
                // the send. The inbox refreshes only the row just sent.
                if (isSuccessful) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                chatInboxFragment.updateInsertedRecord(newChatID);
                                Log.i(tag, "send4");

                            }
                            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (businessDepartmentChatroomListFragment != null) {
                                businessDepartmentChatroomListFragment.loadChatroomList();
                            }
                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomListFragment != null) {
                                chatroomListFragment.loadChatroomList();
                            }


                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissLoadingDialog();
                            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        }.execute();
    }


    /**
     * Works like sendMessageToPrivateChatroom but adds a "reply" element that quotes the original
     * message: its id, sender, body, type and media. It also hides the inbox's reply panel.
     */
    public void sendReplyMessageToPrivateChatroom(final long newChatID, final String receiverUsername, final String message,
                                                         final String type, final String messageID, final String sender,
                                                         final String originalMsg, final String media) {

        Log.i(tag, "sendMessageReplyToPrivateChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "receiverUsername = " +receiverUsername);
        Log.i(tag, "message = " +message);


        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("XUN", "Trying to send message to server");
                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);

                    try {
                        String url = "url";
                        String typeName = "type";
                        String test = "123 ";

                        // Url extension
                        CustomStanza urlExtensionElement = new CustomStanza("url", url, test);
                        // Type extension
                        CustomStanza typeExtensionElement = new CustomStanza("type", typeName, test);

                        Message chatMessage = new Message();
                        chatMessage.addExtension(urlExtensionElement);
                        chatMessage.addExtension(typeExtensionElement);

                        // for plain text
                        chatMessage.setBody(message);

                        // Create custom Xml element to represent reply message sent by user
                        String byteMedia;
                        // A null media still yields an empty "media" child, so the reply element
                        // always has the same three children.
                        if (media == null) {
                            byteMedia = "";
                        } else {
                            byteMedia = String.valueOf(media);
                        }

                        // The element name and the namespace are both "reply". The caller's
                        // message type goes in a "type" child, while the "type" attribute is
                        // always "chat".
                        StandardExtensionElement reply = StandardExtensionElement.builder("reply", "reply")
                                .addElement("body", originalMsg)
                                .addElement("media",byteMedia)
                                .addElement("type", type)
                                .addAttribute("type", "chat")
                                .addAttribute("id", messageID)
                                .addAttribute("from", sender)
                                .build();

                        chatMessage.addExtension(reply);
                        chatMessage.setTo(jid);
                        // Send the message
                        MyXMPP.connection.sendStanza(chatMessage);
                        Log.i(tag,"get=>"+chatMessage);
                        String unformatedMessage = "UPDATE chat SET msg_sent = 1, msg_id = '" + chatMessage.getStanzaId() + "' WHERE id = '" + newChatID + "'";
                        DatabaseHelper.freeStyleQuery(unformatedMessage);
                        final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                        if (chatInboxFragment != null) {

                            chatInboxFragment.chatReply.setVisibility(View.GONE);

                            for (int i=0 ; i < chatInboxFragment.chatInboxListItems.size() ; i++) {
                                if (chatInboxFragment.chatInboxListItems.get(i).getRowID() == newChatID) {
                                    chatInboxFragment.chatInboxListItems.get(i).setID(chatMessage.getStanzaId());
                                }
                            }
                        }

                        String  UpdatesendUnformatedMessage = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ="+ DatabaseUtils.sqlEscapeString(receiverUsername);
                        DatabaseHelper.freeStyleSelect(UpdatesendUnformatedMessage);

                        final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            for (int i = 0; i < chatroomListFragment.chatroomListItems.size(); i++) {
                                if (chatroomListFragment.chatroomListItems.get(i).getID() == chatMessage.getStanzaId()) {
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessagePending(false);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageSent(true);
                                    chatroomListFragment.chatroomListItems.get(i).setLastMessageDelivered(false);
                                }
                            }

                        }

                        // One UI post refreshes both adapters, and each is guarded because either
                        // fragment may not be attached.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (chatInboxFragment != null) {
                                    chatInboxFragment.adapter.notifyDataSetChanged();
                                }
                                if (chatroomListFragment != null) {
                                    chatroomListFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        Log.i("XUN", "Message sent");

                    } catch (InterruptedException e) {
                        Log.d("XUN", "Trying InterruptedException = " + e);
                        e.printStackTrace();
                        return false;
                    } catch (SmackException.NotConnectedException e) {
                        Log.d("XUN", "Trying NotConnectedException = " + e);
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("XUN", "Trying Exception = " + e);
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                if (isSuccessful) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                chatInboxFragment.updateInsertedRecord(newChatID);

                            }
                            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (businessDepartmentChatroomListFragment != null) {
                                businessDepartmentChatroomListFragment.loadChatroomList();
                            }
                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomListFragment != null) {
                                chatroomListFragment.loadChatroomList();
                            }


                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissLoadingDialog();
                            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (chatInboxFragment != null) {
                                chatInboxFragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        }.execute();
    }


}
