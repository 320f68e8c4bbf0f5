package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.LiveChatListingFragment;
import net.meltetro.fragment.SettingsFragment;
import net.meltetro.fragment.WalletFragment;
import net.meltetro.helper.LiveChatDBHelper;
import net.meltetro.model.LiveChat;

/**
 * Home of a business account: the business's live chats (one row per tag), its wallet and the
 * settings, as three pages of one ViewPager. Page 1 is the wallet, the page
 * WalletUtils.promptWalletBlocking opens.
 */
public class LiveChatListingActivity2 extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private static final int LIVE_CHAT = 0;
    private static final int WALLET = 1;
    private static final int SETTINGS = 2;

    private XunApplication application;
    private LiveChatDBHelper liveChatDBHelper;

    public String businessID = "";
    public String businessName = "";
    public ArrayList<LiveChat> liveChats = new ArrayList<>();

    private Toolbar toolbar;
    private TabLayout tabLayout;
    public ViewPager viewPager;
    public MenuItem miFilterCoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_chat_listing2);

        initLocalVariables();
        readIntent(getIntent());
        loadFromLiveChat();
        initUiVariables();
        setupToolbar();
        initViewListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        liveChatDBHelper = new LiveChatDBHelper(this);
    }

    /**
     * Without extras (the launcher route) the business is the application's current one.
     */
    private void readIntent(Intent intent) {
        businessID = intent.getStringExtra("businessID") != null ? intent.getStringExtra("businessID") : application.getBusinessID();
        businessName = intent.getStringExtra("businessName") != null ? intent.getStringExtra("businessName") : application.getBusinessName();
        Log.d(tag, "readIntent: businessID->" + businessID + " businessName->" + businessName);
    }

    private void loadFromLiveChat() {
        ArrayList<String> columnList = new ArrayList<String>() {{
            add("name_color");
            add("business_jid");
            add("content_type");
            add("custom_tone");
            add("message_body");
            add("sender_jid");
            add("stream_bare_jid");
            add("tag_name");
            add("outgoing_flag");
            add("mute_validity");
            add("created_timestamp");
            add("filtered_count");
        }};
        // One row per tag of this business, newest first.
        liveChats.clear();
        liveChats.addAll(liveChatDBHelper.selectLiveChatTableQuery(columnList, "business_jid = ?", "business_jid, tag_name",
                "created_timestamp DESC", null, new String[]{businessID}));
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.liveChatListing2Toolbar);
        tabLayout = findViewById(R.id.liveChatListing2TabLayout);
        viewPager = findViewById(R.id.liveChatListing2ViewPager);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.live_chat_listing2_tab_chats));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.live_chat_listing2_tab_wallet));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.live_chat_listing2_tab_settings));

        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case WALLET:
                        return new WalletFragment();
                    case SETTINGS:
                        return new SettingsFragment();
                    default:
                        return LiveChatListingFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle(businessName);
        setSupportActionBar(toolbar);
    }

    private void initViewListener() {
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_chat_listing2, menu);
        // Shown once the wallet is verified; WalletFragment also shows it right after verifying.
        miFilterCoin = menu.findItem(R.id.miFilterCoin);
        miFilterCoin.setVisible(application.getWalletVerified());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.miFilterCoin) {
            startActivity(new Intent(this, MarketplaceCurrencyFilterActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
