package net.meltetro.activity;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.util.CustomStanza;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Hosts the navigation drawer and sends chat, group, deletion and file stanzas over the shared
 * XMPP connection. Network work runs in AsyncTasks, and open fragments are found by their tags so
 * they can be refreshed afterwards.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private XunApplication application;

    /**
     * The log tag is taken from the runtime class name.
     */
    private String tag = getClass().getSimpleName();

    public DrawerLayout drawer;
    private RelativeLayout leftDrawer;
    /**
     * Shared instance, used to tell an expired session apart from a lost network during login.
     */
    public NetworkConnection networkConnection = NetworkConnection.getInstance();

    /*------------- XMPP Section Start -------------*/

    public void sendMessageToBusinessChatroom(final long newChatID, final String receiverUsername, final String message, final String departmentName) {
        Log.i(tag, "sendMessageToBusinessChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "receiverUsername = " + receiverUsername);
        Log.i(tag, "message = " + message);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("XUN", "Trying to send message to server");

                try {
                    // receiverUsername must parse as a bare JID. A parse failure is caught by the
                    // outer handler and reported as false.
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);
                    // The department name travels as an extension element next to the plain body.
                    CustomStanza departmentNameExtensionElement = new CustomStanza("tag", "tag", departmentName);
                    Message businessMessage = new Message();
                    businessMessage.setBody(message);
                    businessMessage.addExtension(departmentNameExtensionElement);
                    businessMessage.setTo(jid);

                    // msg_sent is set to 1 only after sendStanza returns without throwing. On any
                    // exception the row is left unsent and the task returns false.
                    MyXMPP.connection.sendStanza(businessMessage);
                    Log.i(tag, "Business Message Stanza = " + businessMessage.toString());

                    // Update message status to "Sent"
                    String checkChatQuery = "UPDATE chat SET msg_sent = 1 WHERE id = '" + newChatID + "'";
                    DatabaseHelper.freeStyleQuery(checkChatQuery);

                    Log.i("XUN", "Message sent");
                } catch (Exception ex) {
                    Log.d("XUN", "Trying Exception = " + ex);
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On success the loading dialog is left as it is. Only the failure branch
                // dismisses it.
                if (success) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                fragment.updateInsertedRecord(newChatID);
                            }

                            BusinessDepartmentChatroomListFragment departmentFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (departmentFragment != null) {
                                departmentFragment.loadChatroomList();
                            }

                            ChatroomListFragment chatroomFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomFragment != null) {
                                chatroomFragment.loadChatroomList();
                            }
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.dismissLoadingDialog();
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Setup Profile");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        };
        task.execute();
    }

    public void sendMessageToGroupChatroom(final long newChatID, final String roomID, final String message) {
        Log.i(tag, "sendMessageToGroupChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "roomID = " + roomID);
        Log.i(tag, "message = " + message);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // roomID is parsed as a bare JID. The manager returns the MultiUserChat for
                    // that room address.
                    EntityBareJid jid = JidCreate.entityBareFrom(roomID);
                    MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(MyXMPP.connection);
                    MultiUserChat multiUserChat = manager.getMultiUserChat(jid);

                    try {
                        // Only a normal return marks the row sent. Interrupted and not-connected
                        // errors, and any other exception from the outer block, all return false.
                        multiUserChat.sendMessage(message);

                        // Update message status to "Sent"
                        String checkChatQuery = "UPDATE chat SET msg_sent = 1 WHERE id = '" + newChatID + "'";
                        DatabaseHelper.freeStyleQuery(checkChatQuery);

                        Log.i("XUN", "Message sent");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                fragment.updateInsertedRecord(newChatID);
                            }

                            BusinessDepartmentChatroomListFragment departmentFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (departmentFragment != null) {
                                departmentFragment.loadChatroomList();
                            }

                            ChatroomListFragment chatroomFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomFragment != null) {
                                chatroomFragment.loadChatroomList();
                            }
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.dismissLoadingDialog();
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Setup Profile");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        };
        task.execute();
    }

    public void deleteReceiverMessage(final String messageIdToDelete, final String receiverUsername) {
        // There is no onPostExecute, so the result is ignored and no fragment is refreshed after a
        // deletion.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Log.d("XUN", "Trying to send stanza to server to delete message at " + receiverUsername);

                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(receiverUsername);
                    try {
                        Message message = new Message();
                        // Sent as a correction, in the message-correct namespace, pointing at
                        // messageIdToDelete. The receiver matches it to the original message by
                        // that id.
                        StandardExtensionElement replaceElement = StandardExtensionElement.builder("replace", "urn:xmpp:message-correct:0")
                                .addAttribute("id", messageIdToDelete)
                                .build();
                        message.addExtension(replaceElement);
                        message.setTo(jid);
                        message.setType(Message.Type.chat);
                        message.setStanzaId(null);

                        // The local row is marked deleted, and no longer pending, only after
                        // sendStanza returns. If it throws, msg_deleted_pending keeps its current
                        // value.
                        MyXMPP.connection.sendStanza(message);
                        // Escape quotes so the message id cannot break out of the SQL literal
                        String updateChatQuery = "UPDATE chat SET msg_deleted = 1, msg_deleted_pending = 0 WHERE msg_id = '" + String.valueOf(messageIdToDelete).replace("'", "''") + "'";
                        DatabaseHelper.freeStyleQuery(updateChatQuery);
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
                } catch (Exception ex) {
                    Log.d("XUN", "Trying Exception = " + ex);
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }
        };
        task.execute();
    }

    public void sendFileToChatroom(final long newChatID, final String roomID, final File file) {
        Log.i(tag, "sendMessageToGroupChatroom");
        Log.i(tag, "newChatID = " + newChatID);
        Log.i(tag, "roomID = " + roomID);
        Log.i(tag, "file = " + file);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // XMPP connect
                if (!application.mConnection.isConnected()) {
                    try {
                        Log.i(tag, "XMPP Connect");
                        application.addLog("XMPP Connect");
                        // The reply timeout is set before connect() so that it also applies to the
                        // connect and login round-trips.
                        application.mConnection.setReplyTimeout(application.packageTimeoutPeriod);
                        application.mConnection.connect();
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
                // XMPP login
                if (!application.mConnection.isAuthenticated()) {
                    Log.i(tag, "XMPP Login");
                    application.addLog("XMPP Login");
                    try {
                        application.mConnection.login();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        try {
                            Log.i(tag, "authenticated = " + application.mConnection.isAuthenticated());
                            // A login error while the network is reachable is taken to mean the
                            // session has expired. With no network, the error is only logged.
                            if (!application.mConnection.isAuthenticated() && networkConnection.checkConnection()) {
                                // SASL authenticated error but connection available, user session expired
                                displaySessionExpiredDialog();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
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
                try {
                    // File Transfer
                    EntityFullJid jid = JidCreate.entityFullFrom(roomID);
                    OutgoingFileTransfer outgoingFileTransfer = application.fileTransferManager.createOutgoingFileTransfer(jid);
                    String description = "test_file";
                    outgoingFileTransfer.sendFile(file, description);
                    // Wait until the transfer is done
                    while (!outgoingFileTransfer.isDone()) {
                        if (outgoingFileTransfer.getStatus().equals(FileTransfer.Status.error)) {
                            Log.i(tag, "ERROR!!! " + outgoingFileTransfer.getError());
                        } else if (outgoingFileTransfer.getStatus().equals(FileTransfer.Status.cancelled)
                                || outgoingFileTransfer.getStatus().equals(FileTransfer.Status.refused)) {
                            Log.i(tag,  "Cancelled!!! " + outgoingFileTransfer.getError());
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The final status is only logged here. The task returns true whenever no
                    // exception was thrown, even if the transfer was refused, cancelled or
                    // errored.
                    if(outgoingFileTransfer.getStatus().equals(FileTransfer.Status.refused) || outgoingFileTransfer.getStatus().equals(FileTransfer.Status.error) || outgoingFileTransfer.getStatus().equals(FileTransfer.Status.cancelled)) {
                        Log.i(tag,  "refused cancelled error " + outgoingFileTransfer.getError());
                    } else {
                        Log.i(tag,  "Success");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                                Log.i(tag, "newChatID = " + newChatID);
                                fragment.updateInsertedRecord(newChatID);
                            }

                            BusinessDepartmentChatroomListFragment departmentFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                            if (departmentFragment != null) {
                                departmentFragment.loadChatroomList();
                            }

                            ChatroomListFragment chatroomFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                            if (chatroomFragment != null) {
                                chatroomFragment.loadChatroomList();
                            }
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.dismissLoadingDialog();
                            // Update RecyclerView status
                            ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Setup Profile");
                            if (fragment != null) {
                                fragment.isProcessing = false;
                            }
                        }
                    });
                }
            }
        };
        task.execute();
    }

    /*------------- XMPP Section End -------------*/

    /*------------- Add contact section Start -------------*/

    public void autoAddContact() {
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
        // Without WRITE_CONTACTS nothing is inserted. The permission is requested instead, and the
        // user has to start this again once it is granted.
        if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
            drawer.closeDrawer(leftDrawer);
            displayLoadingDialog(null);
            // Loading Async Task
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        ArrayList<String> newPhoneList = new ArrayList<>();

                        // Adds 2000 phone rows in one background task. The loading dialog stays up
                        // until every iteration has finished.
                        for (int i = 0; i < 2000; i++) {
                            Log.i(tag, "Adding Contact " + i);
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                            Random generator = new Random();

                            // Used as RAW_CONTACT_ID, in the range 0 to 999999. It is drawn once
                            // per contact and never checked for repeats, so two inserts can share
                            // a raw contact id.
                            int randomID = generator.nextInt(1000000);
                            // 0119999999
                            // Minimum amount of random number is "10" so "1" has 2 more digit after it
                            String newPhoneNumber = "";

                            // Draws again while the number is already in newPhoneList, so the
                            // numbers are unique within one run. contains() is a linear scan, so
                            // each check costs more as the list grows toward 2000.
                            do {
                                int firstNumber = generator.nextInt(10);
                                int secondNumber = generator.nextInt(10000000);
                                String firstNumberString = "";
                                String secondNumberString = "";

                                // A leading 1 always gets one more random digit, so prefixes run
                                // "10" to "19". The comment above gives "10" as the smallest.
                                if (firstNumber == 1) {
                                    firstNumberString = String.valueOf(firstNumber) + String.valueOf(generator.nextInt(10));
                                } else {
                                    firstNumberString = String.valueOf(firstNumber);
                                }

                                // Left-pads secondNumber with zeros to exactly seven digits. 0
                                // becomes "0000000" and 9999999 stays as it is.
                                if (secondNumber >= 1000000) {
                                    secondNumberString = String.valueOf(secondNumber);
                                } else if (secondNumber >= 100000) {
                                    secondNumberString = "0" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 10000) {
                                    secondNumberString = "00" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 1000) {
                                    secondNumberString = "000" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 100) {
                                    secondNumberString = "0000" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 10) {
                                    secondNumberString = "00000" + String.valueOf(secondNumber);
                                } else if (secondNumber >= 1) {
                                    secondNumberString = "000000" + String.valueOf(secondNumber);
                                } else {
                                    secondNumberString = "0000000";
                                }

                                // Numbers always start with "01", then the prefix, then seven
                                // digits. For example, prefix 3 and 4521 give "0130004521" (10
                                // digits), and prefix 1 with extra digit 7 and 4521 give
                                // "01170004521" (11 digits).
                                newPhoneNumber = "01" + firstNumberString + secondNumberString;
                            } while (newPhoneList.contains(newPhoneNumber));

                            newPhoneList.add(newPhoneNumber);

                            Log.i(tag, "Testing " + i + " (" + randomID + ") => " + newPhoneNumber);

                            ops.add(ContentProviderOperation.newInsert(
                                    ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID,
                                            randomID)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhoneNumber)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Testing" + i)
                                    .build()
                            );
                            // Each contact is applied in its own batch. A failed insert is only
                            // logged, and the loop moves on to the next index.
                            try {
                                // ops - an ArrayList of operation
                                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs whether or not individual inserts failed, because every exception is
                    // caught inside doInBackground.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissLoadingDialog();
                        }
                    });
                }
            };
            task.execute();
        } else {
            // Request code 4 identifies this request in the permission result callback.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_CONTACTS}, 4);
        }
    }

    /*------------- Add contact section End -------------*/

    /*------------- Dialog Section Start -------------*/

    public void connectErrorDialog() {
        // A single OK button only closes the dialog. No retry is attempted from here.
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(MainActivity.this);
        alertdialog.setTitle(R.string.all_dialog_title_network_problem);
        alertdialog.setMessage(R.string.all_dialog_message_network_connection_error);
        alertdialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertdialog.show();
    }

    /*------------- Dialog Section End -------------*/
}
