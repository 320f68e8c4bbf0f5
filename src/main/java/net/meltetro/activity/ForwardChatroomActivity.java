/*
 * Reads the message ids to forward from the intent. It then queries the chats owned by the current
 * user and lists their names in a plain ListView. Picking a row opens a confirmation dialog. If
 * the user confirms, toChatActivity records the chosen chat as the current one, opens the chat
 * screen with the ids and chat details, and closes this picker. The chatrooms list and the names
 * shown in the list are built in the same order, so a list position is also the index into
 * chatrooms.
 */
package net.meltetro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.model.Chatroom;

/**
 * Picks the chat to forward messages to (forwardMessageId). After confirming, the chosen chat
 * opens with the message ids under "forwardMessage" in its bundle, as the forward fragment does,
 * and the chat sends them.
 */
public class ForwardChatroomActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private XunApplication application;
    private ArrayList<String> forwardMessage = new ArrayList<>();
    private ArrayList<Chatroom> chatrooms = new ArrayList<>();

    private Toolbar toolbar;
    private ListView chatroomList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_chatroom);

        application = (XunApplication) getApplication();
        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
        initViewListener();
    }

    private void readIntent(Intent intent) {
        // The ids are copied into the field's own list, so a missing extra leaves an empty list,
        // never null, to be forwarded.
        if (intent.getStringArrayListExtra("forwardMessageId") != null) {
            forwardMessage.addAll(intent.getStringArrayListExtra("forwardMessageId"));
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.forwardChatroomToolbar);
        chatroomList = findViewById(R.id.forwardChatroomList);

        // The three columns are the only ones filled on each Chatroom, which covers the id, name
        // and type used below.
        ArrayList<String> columns = new ArrayList<String>() {{
            add("chatroom_id");
            add("chatroom_name");
            add("chatroom_type");
        }};
        // Rows are limited to chats owned by the current username and sorted by last-message
        // timestamp, newest first, so recent chats appear at the top.
        chatrooms = new ChatroomDBHelper(this).selectChatroomTable(columns, "chatroom_belong_id = ?", null,
                "chatroom_last_msg_timestamp DESC", null, new String[]{application.getUsername()});
        ArrayList<String> names = new ArrayList<>();
        // Names are added in the same order as the query results, so the row at position p shows
        // chatrooms.get(p).
        for (Chatroom chatroom : chatrooms) {
            names.add(chatroom.getName());
        }
        chatroomList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.forward_chatroom_action_bar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void initViewListener() {
        chatroomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The variable is final so the dialog's anonymous listener can reach it later.
                final Chatroom chatroom = chatrooms.get(position);
                new AlertDialog.Builder(ForwardChatroomActivity.this)
                        .setMessage(getString(R.string.forward_chatroom_confirm, chatroom.getName()))
                        .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toChatActivity(chatroom);
                            }
                        })
                        .setNegativeButton(R.string.all_dialog_cancel, null)
                        .show();
            }
        });
    }

    private void toChatActivity(Chatroom chatroom) {
        // The current chatroom id is set before the chat screen starts, so it is already in place
        // when that screen runs.
        application.setCurrentChatroomID(chatroom.getID());

        Bundle bundle = new Bundle();
        // The ids travel inside a nested Bundle stored under the "bundle" extra, not as a
        // top-level extra.
        bundle.putStringArrayList("forwardMessage", forwardMessage);

        Intent intent = new Intent(this, Chat2Activity.class);
        // The "parent" value tells the chat screen which screen opened it.
        intent.putExtra("parent", "Forward Chatroom");
        intent.putExtra("chatroomId", chatroom.getID());
        intent.putExtra("chatroomType", chatroom.getType());
        intent.putExtra("bundle", bundle);
        startActivity(intent);

        // RESULT_OK with no data tells the caller that a target chat was opened. Finishing here
        // means pressing back from the chat does not return to this picker.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
