/*
 * Shows the archived live chats for one tag of the current business as a vertical list. onCreate
 * reads the tag from the launching intent, creates the two database helpers and the toolbar, then
 * calls selectArchiveList. That method queries the chat-user table, looks up the business account
 * row id and hands both to the adapter. The list is loaded once at creation and never reloaded.
 * Leaving by the back key or the home arrow returns RESULT_OK with an empty intent.
 */
package net.meltetro.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.LiveChatArchiveAdapter;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.LiveChatUser;

public class LiveChatArchiveActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private LiveChatArchiveAdapter liveChatArchiveAdapter;
    private Toolbar archiveToolbar;
    private ActionBar actionBar;
    /**
     * Replaced by the query result in selectArchiveList; the empty list only exists until onCreate
     * runs that method.
     */
    private ArrayList<LiveChatUser> archiveList = new ArrayList<LiveChatUser>();
    /**
     * Taken from the "tagName" extra. If the extra is absent, String.valueOf turns the null into
     * the text "null", and the query then filters on that text.
     */
    private String tagName = "";

    private LiveChatUserDBHelper liveChatUserDBHelper;
    private BusinessAccountDBHelper businessAccountDBHelper;

    private XunApplication application;

    /**
     * Stays -1 when no matching business account row is found, and is passed to the adapter
     * unchanged in that case.
     */
    private long businessAccountRowId = -1;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livechat_archive);

        // read intent
        Intent intent = getIntent();
        tagName = intent.getStringExtra("tagName");

        liveChatUserDBHelper = new LiveChatUserDBHelper((this));
        businessAccountDBHelper = new BusinessAccountDBHelper((this));
        application = (XunApplication) getApplication();


        // The toolbar is set up before the list is loaded, but the two steps do not depend on each
        // other.
        setupToolbar();
        selectArchiveList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it hands the caller the same RESULT_OK
            // result as the back key.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // The result carries no extras; it only tells the caller that this screen has closed.
        Intent intent = new Intent();
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Installs the layout's toolbar as the support action bar, then gives it the back icon and the
     * archive title; the null check skips the styling if no action bar is returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setupToolbar() {
        archiveToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(archiveToolbar);
        actionBar = getSupportActionBar();

        if(null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setTitle(R.string.live_chat_archive_action_bar_title);
        }
    }


    /**
     * Loads the listed columns for rows that match the current business, the exact tag and archive
     * = 1, then binds the rows to a new adapter on the RecyclerView.
     */
    public void selectArchiveList() {

        ArrayList<String> queryColumns = new ArrayList<String>();
        queryColumns.add("id");
        queryColumns.add("unread_count");
        queryColumns.add("attended_staff_jid");
        queryColumns.add("business_jid");
        queryColumns.add("chatroom_jid");
        queryColumns.add("chatroom_status");
        queryColumns.add("content_type");
        queryColumns.add("message_body");
        queryColumns.add("sender_jid");
        queryColumns.add("sender_name");
        queryColumns.add("stream_bare_jid");
        queryColumns.add("tag_name");
        queryColumns.add("outgoing_flag");
        queryColumns.add("created_timestamp");
        queryColumns.add("updated_timestamp");
        queryColumns.add("topic_desc");

        // Only the tag is escaped; for example, a tag O'Neil becomes 'O''Neil' through
        // sqlEscapeString. The business id is wrapped in plain quotes.
        String whereCondition = "business_jid ='" + application.getBusinessID() + "'" + " AND " + "tag_name =" + DatabaseUtils.sqlEscapeString(String.valueOf(tagName)) + " AND archive =1";

        archiveList = liveChatUserDBHelper.selectLiveChatUserTableQuery(queryColumns,
                whereCondition,
                null,
                null,
                null);


        // Must run before the adapter is built, because the row id it fills in is passed to the
        // adapter just below.
        getBusinessAccountRowId();


        recyclerView = findViewById(R.id.archive_livechatlist);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        liveChatArchiveAdapter = new LiveChatArchiveAdapter(archiveList, LiveChatArchiveActivity.this);
        liveChatArchiveAdapter.setBusinessAccountRowId(businessAccountRowId);
        recyclerView.setAdapter(liveChatArchiveAdapter);
        liveChatArchiveAdapter.notifyDataSetChanged();
    }


    /**
     * Finds the business account whose business_jid is the current business and whose
     * stream_bare_jid is username@host, and keeps the id of the first row returned; an empty
     * result leaves the field at -1.
     */
    private void getBusinessAccountRowId() {
        ArrayList<String> queryColumns = new ArrayList<String>();
        queryColumns.add("id");
        ArrayList<BusinessAccount> businessAccountList = businessAccountDBHelper.selectBusinessAccountTableQuery(queryColumns,
                "business_jid = '" + application.getBusinessID() + "' AND stream_bare_jid = '" + application.getUsername() + "@" + BuildConfig.host + "'",
                null,
                null,
                "1");

        if (!businessAccountList.isEmpty()) {
            businessAccountRowId = businessAccountList.get(0).getRowID();
        }
    }

}
