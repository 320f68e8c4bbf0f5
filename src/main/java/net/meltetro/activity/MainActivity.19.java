package net.meltetro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.StorageDetailFragment;
import net.meltetro.model.Chat;
import net.meltetro.util.MyXMPP;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener {

    // controls
    public Toolbar subToolbar, chatrommListToolbar;

    private TextView subSelCount, chatroomListSelCount;

    private String currentViewFragment = "";

    private XunApplication application;

    /**
     * Shows a toast for each chat-state element in this namespace; a message without that
     * extension, or with an element name not listed, shows nothing.
     */
    public void processChatState(Message message) {
        ExtensionElement packetExtension = message.getExtension("http://jabber.org/protocol/chatstates");
        if (packetExtension != null) {
            switch (packetExtension.getElementName()) {
                case "composing":
                    Toast.makeText(application, R.string.main_toast_composing, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "paused":
                    Toast.makeText(application, R.string.main_toast_paused, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "active":
                    Toast.makeText(application, R.string.main_toast_active, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "inactive":
                    Toast.makeText(application, R.string.main_toast_inactive, Toast
                            .LENGTH_LONG)
                            .show();
                    break;

                case "gone":
                    Toast.makeText(application, R.string.main_toast_gone, Toast
                            .LENGTH_LONG)
                            .show();
                    break;
            }
        }

    }

    public void isAlreadyLogin() {
        final boolean isLogin = MyXMPP.connection.isAuthenticated();
        Log.i("tag", "authenticated = " + isLogin);
        displaySessionExpiredDialog();
    }

    /**
     * An empty list returns to the main toolbar. Otherwise the count goes in the selection toolbar
     * and its actions are set from the deleted, sent and delivered flags.
     */
    public void updateToolbar(ArrayList<Chat> selectedChats) {
        if (selectedChats.size() > 0) {
            subSelCount.setText(String.valueOf(selectedChats.size()));

            // set mix message selection toolbar
            if (selectedChats.size() > 1) {

                // Disable reply and info for multiple selection
                findViewById(R.id.reply_sub).setVisibility(View.INVISIBLE);
                findViewById(R.id.info_sub).setVisibility(View.INVISIBLE);

                // Compares each neighbouring pair's deleted flag. The first mismatch hides copy
                // and forward and stops. If all flags agree, the last pass decides. For example,
                // flags [false, false, true]: i=0 matches and shows everything, then i=1 differs,
                // hides copy and forward, and breaks.
                for (int i = 0; i < selectedChats.size() - 1; i++) {

                    // Comparing the text forms of the booleans gives the same result as comparing
                    // the booleans.
                    String firstBoolean = String.valueOf(((Chat) selectedChats.get(i)).isDeleted());
                    String secondBoolean = String.valueOf(((Chat) selectedChats.get(i+1)).isDeleted());

                    if (!firstBoolean.equals(secondBoolean)) {
                        // no options for mixed msg if either one of the msg is deleted
                        findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                        findViewById(R.id.copy_sub).setVisibility(View.GONE);
                        findViewById(R.id.forward_sub).setVisibility(View.GONE);
                        break;
                    } else {
                        if (((Chat) selectedChats.get(i)).isDeleted()) {
                            findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                            findViewById(R.id.copy_sub).setVisibility(View.GONE);
                            findViewById(R.id.forward_sub).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                            findViewById(R.id.copy_sub).setVisibility(View.VISIBLE);
                            findViewById(R.id.forward_sub).setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
            else {
                // Disable for deleted msg
                if (((Chat) selectedChats.get(0)).isDeleted()) {
                    findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.copy_sub).setVisibility(View.GONE);
                    findViewById(R.id.forward_sub).setVisibility(View.GONE);
                    findViewById(R.id.reply_sub).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.delete_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.copy_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.forward_sub).setVisibility(View.VISIBLE);
                    findViewById(R.id.reply_sub).setVisibility(View.VISIBLE);
                }

                // show or hide information button readable/delivered
                if (((Chat) selectedChats.get(0)).isSent() || ((Chat) selectedChats.get(0)).isDelivered()) {
                    findViewById(R.id.info_sub).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.info_sub).setVisibility(View.INVISIBLE);
                }
            }

            openSubToolbar();
        } else {
            openMainToolbar();
        }
    }

    /**
     * Takes a count rather than a list; zero or less goes to the main toolbar.
     */
    public void updateChatromListToolbar(int selectedChats) {
        if (selectedChats > 0) {
            chatroomListSelCount.setText(String.valueOf(selectedChats));
            openChatroomlistToolbar();
        } else
            openMainToolbar();
    }

    /**
     * Setting VISIBLE before the fade lets the fade-in be seen. setListener takes the place of the
     * fade-out listener that would set GONE at its end.
     */
    public void openSubToolbar() {
        subToolbar.setVisibility(View.VISIBLE);
        subToolbar.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                subToolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void openChatroomlistToolbar() {
        chatrommListToolbar.setVisibility(View.VISIBLE);
        chatrommListToolbar.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                chatrommListToolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fades the selection toolbar out and only then sets GONE, so it stays in the layout while it
     * fades.
     */
    public void openMainToolbar() {
        subToolbar.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                subToolbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same fade-then-GONE sequence for the chat room list toolbar.
     */
    public void closeToolbar() {
        chatrommListToolbar.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                chatrommListToolbar.setVisibility(View.GONE);
            }
        });
    }


    public void displayConfirmationClearDialog(String title, String btnCancel, String btnOk, String btnDelForEveryone, final Bundle bundle) {

        // Showing a dialog on an activity that is finishing can fail, so nothing is shown then.
        if (!isFinishing()) {
            // Any null label skips the dialog. An empty title also skips it, while empty button
            // labels fall back to string resources.
            if (title == null || btnCancel == null || btnOk == null || btnDelForEveryone == null) return;
            if (!title.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.main_dialog_title_clear_msg);

                builder.setMessage(title);
                // Not cancelable, so the dialog closes only through a button.
                builder.setCancelable(false);

                if (btnDelForEveryone.equals(""))
                    btnDelForEveryone = this.getString(R.string.all_dialog_cancel);

                if (btnOk.equals(""))
                    btnOk = this.getString(R.string.all_dialog_OK);

                final ChatInboxFragment chatInboxFragment;

                // display dialog confirmation on storage detail fragment
                if (application.getCurrentViewFragment().equals("Storage Detail") && bundle.getString("type").equals("Clear")) {
                    if (getSupportFragmentManager().findFragmentByTag("Storage Detail") != null) {
                        builder.setNeutralButton(btnDelForEveryone, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The fragment is looked up again at click time instead of being
                                // captured when the dialog is built.
                                StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");

                                dialog.dismiss();
                                storageDetailFragment.clearMessageRow.setVisibility(View.GONE);
                                storageDetailFragment.manageRow.setVisibility(View.VISIBLE);
                                storageDetailFragment.textMessageCheckbox.setVisibility(View.GONE);

                                // clear messages for chat room
                                if (!storageDetailFragment.chatroomID.equals("")) {
                                    storageDetailFragment.clearChatroom(bundle);

                                } else if (!storageDetailFragment.tagID.equals("")) {
                                    // clear messages for tag
                                    storageDetailFragment.clearTag(bundle);
                                }
                            }
                        });
                        // On this screen the positive and neutral buttons do the same thing: reset
                        // the rows and clear.
                        builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");

                                dialog.dismiss();
                                storageDetailFragment.clearMessageRow.setVisibility(View.GONE);
                                storageDetailFragment.manageRow.setVisibility(View.VISIBLE);
                                storageDetailFragment.textMessageCheckbox.setVisibility(View.GONE);

                                if (!storageDetailFragment.chatroomID.equals("")) {
                                    storageDetailFragment.clearChatroom(bundle);

                                } else if (!storageDetailFragment.tagID.equals("")) {
                                    storageDetailFragment.clearTag(bundle);
                                }

                            }
                        });
                        // Cancel restores the manage row without clearing anything.
                        builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");
                                dialog.dismiss();
                                storageDetailFragment.clearMessageRow.setVisibility(View.GONE);
                                storageDetailFragment.manageRow.setVisibility(View.VISIBLE);
                                storageDetailFragment.textMessageCheckbox.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                // display dialog confirmation on Chat inbox fragment
                if (application.getCurrentViewFragment().equals("Chat Inbox") && bundle.getString("type").equals("Delete")) {
                    // On the inbox, positive deletes for this user, neutral deletes for everyone,
                    // and negative drops the selection.
                    chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                                // selectedChatsWithoutFinal is read when the button is pressed, so
                                // it reflects the selection at that moment.
                                chatInboxFragment.deleteForMeAfterConfirmation(chatInboxFragment.selectedChatsWithoutFinal);

                            }
                        });
                        builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Ends selection mode and refreshes the list before fading the
                                // selection toolbar out.
                                chatInboxFragment.adapter.setSelectionAction(false);
                                chatInboxFragment.adapter.clearSelections();
                                chatInboxFragment.adapter.notifyDataSetChanged();
                                openMainToolbar();

                            }
                        });
                            builder.setNeutralButton(btnDelForEveryone, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    chatInboxFragment.deleteForEveryoneAfterConfirmation(chatInboxFragment.selectedChatsWithoutFinal);
                                }
                            });
                    }
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
