package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.BusinessTagListingAdapter;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.helper.TagDBHelper;
import net.meltetro.interfaces.businessTagInterface;
import net.meltetro.model.Business;
import net.meltetro.model.Tag;

/**
 * The departments (tags) of one followed business; a tap opens that department's chat.
 */
public class BusinessTagListActivity extends AppCompatActivity implements businessTagInterface {

    private String tag = getClass().getSimpleName();

    /** The business shown; BaseActivity's mute dialog reads it while this screen is current. */
    public static String uuid = "";

    private XunApplication application;
    private TagDBHelper tagDBHelper;

    private String parent = "";
    private String chatroomId = "";
    private String chatroomType = "business";
    private String businessName = "";

    private Toolbar toolbar;
    private RecyclerView tagList;
    private BusinessTagListingAdapter adapter;
    private ArrayList<Tag> tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_tag_list);

        initLocalVariables();
        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
        adapter.isNextPageClicked = false;
        loadTags();
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        tagDBHelper = new TagDBHelper(this);
    }

    /**
     * The chat list sends chatroomId (the business chatroom); a notification also sends uuid and
     * chatroomID, and both put them in the bundle.
     */
    private void readIntent(Intent intent) {
        if (intent.getStringExtra("parent") != null) {
            parent = intent.getStringExtra("parent");
        }
        if (intent.getStringExtra("chatroomType") != null) {
            chatroomType = intent.getStringExtra("chatroomType");
        }
        if (intent.getStringExtra("chatroomId") != null) {
            chatroomId = intent.getStringExtra("chatroomId");
        } else if (intent.getStringExtra("chatroomID") != null) {
            chatroomId = intent.getStringExtra("chatroomID");
        }
        Bundle bundle = intent.getBundleExtra("bundle");
        if (intent.getStringExtra("uuid") != null) {
            uuid = intent.getStringExtra("uuid");
        } else if (bundle != null && bundle.getString("uuid") != null) {
            uuid = bundle.getString("uuid");
        } else {
            uuid = chatroomId;
        }
        Log.d(tag, "readIntent: parent->" + parent + " chatroomId->" + chatroomId + " uuid->" + uuid);

        ArrayList<String> columns = new ArrayList<String>() {{
            add("business_name");
        }};
        ArrayList<Business> businesses = new BusinessDBHelper(this).selectBusinessTableQuery(columns,
                "business_uuid = ? AND business_user_belong_id = ?", null, null, "1",
                new String[]{uuid.split("@")[0], application.getUsername()});
        if (!businesses.isEmpty() && businesses.get(0).getName() != null) {
            businessName = businesses.get(0).getName();
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.businessTagListToolbar);
        tagList = findViewById(R.id.businessTagList);
        tagList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BusinessTagListingAdapter(tags, "", this, this, businessName);
        tagList.setAdapter(adapter);
    }

    private void setupToolbar() {
        toolbar.setTitle(businessName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void loadTags() {
        ArrayList<String> columns = new ArrayList<String>() {{
            add("id");
            add("tag_id");
            add("tag_name");
            add("tag_image");
            add("tag_unread");
            add("tag_default_color");
            add("tag_last_msg");
            add("tag_last_msg_sender_id");
            add("tag_last_msg_sender_name");
            add("tag_last_msg_timestamp");
            add("tag_last_msg_content_type");
            add("tag_ringtone");
            add("tag_mute_validity");
            add("tag_show_notification");
            add("tag_is_sent");
            add("tag_is_pending");
            add("tag_is_delivered");
            add("tag_is_last_msg_deleted");
        }};
        tags.clear();
        tags.addAll(tagDBHelper.selectTag(columns, "business_uuid = ?", null, "tag_last_msg_timestamp DESC", null,
                new String[]{uuid.split("@")[0]}));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void toChatAcivity(Tag businessTag) {
        application.setCurrentChatroomID(businessTag.getTagID());

        Bundle data = new Bundle();
        data.putString("tagId", businessTag.getTagID());
        data.putString("uuid", uuid);
        data.putString("chatroomID", chatroomId);

        Intent intent = new Intent(this, Chat2Activity.class);
        intent.putExtra("parent", "Business Department List");
        intent.putExtra("chatroomId", chatroomId);
        intent.putExtra("chatroomType", chatroomType);
        intent.putExtra("bundle", data);
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
