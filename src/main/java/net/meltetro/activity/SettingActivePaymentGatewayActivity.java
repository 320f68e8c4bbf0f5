/*
 * Lists the active crypto payment gateways of one business and sends taps on them to other
 * screens. onCreate finds the views, reads businessId from the intent, loads the local wallets
 * ordered by sequence and binds an adapter to paymentGatewayList, which starts empty. Each
 * onResume fetches the gateways, keeps those with status "1", rebuilds that same list in
 * wallet-sequence order, and then refreshes the adapter and the section visibility. A tap on a
 * coin row opens the coin status screen when hasSetup is true, or else a three-option bottom
 * sheet. The four fixed rows below open business-wide screens that carry businessId.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.PaymentGateway;
import net.meltetro.model.Wallet;
import net.meltetro.util.BottomSheetDialogManager;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

public class SettingActivePaymentGatewayActivity extends AppCompatActivity implements View.OnClickListener{
    private String tag = this.getClass().getSimpleName();

    /**
     * Bottom sheet labels, whose index is the optionPos switched on in displaySettingBSDialog: 0
     * opens history, 1 opens the address listing and 2 opens settings, so reordering them changes
     * where each option leads.
     */
    private static final String[] settingList = {"Transaction History", "Address Listing", "Settings"};

    // variables
    private String businessId;
    /**
     * Picks the row-tap path in setupAdapter: true opens PaymentGatewayCoinStatusActivity directly
     * and false shows the option sheet; initLocalVariables sets it to false.
     */
    private boolean hasSetup;

    private Toolbar tbSettingPaymentGateway;
    private LinearLayout llActiveCryptoRow, llOverallSetting;
    private RecyclerView rvCoinPaymentGateway;
    private ConstraintLayout clTransHistory, clSettings, clAPIKeys, clCallbackURL;

    private XunApplication application;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    /**
     * The same instance is handed to CoinPaymentGatewayAdapter, so it is cleared and refilled in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private List<PaymentGateway> paymentGatewayList;
    /**
     * Wallet rows from the local table in ascending sequence; this order becomes the display order
     * of the gateways.
     */
    private List<Wallet> walletListInSequence;
    private WalletDBHelper walletDBHelper;
    private CoinPaymentGatewayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_active_payment_gateway);

        // The order matters: views are found before the toolbar, adapter and listeners use them,
        // and initLocalVariables creates the helper and lists before loadDBWalletInfo and
        // setupAdapter need them and sets the "" default that readIntent then overwrites.
        this.initUiVariables();
        this.initLocalVariables();
        this.readIntent();
        this.loadDBWalletInfo();
        this.setupToolbar();
        this.setupAdapter();
        this.initViewListener();
        this.displayUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first fetch happens here, because onCreate leaves the list empty; it runs again on
        // every return, so the list is current after the user leaves a child screen.
        this.callAPIGetLatestData();
    }

    private void initUiVariables(){
        tbSettingPaymentGateway = findViewById(R.id.tbSettingPaymentGateway);
        llActiveCryptoRow = findViewById(R.id.llActiveCryptoRow);
        rvCoinPaymentGateway = findViewById(R.id.rvCoinPaymentGateway);
        llOverallSetting = findViewById(R.id.llOverallSetting);
        clTransHistory = findViewById(R.id.clTransHistory);
        clSettings = findViewById(R.id.clSettings);
        clAPIKeys = findViewById(R.id.clAPIKeys);
        clCallbackURL = findViewById(R.id.clCallbackURL);
    }

    private void initLocalVariables(){
        this.application = (XunApplication) getApplication();
        this.recyclerviewLayoutManager = new LinearLayoutManager(this);
        this.walletDBHelper = new WalletDBHelper(this);
        this.paymentGatewayList = new ArrayList<>();
        this.walletListInSequence = new ArrayList<>();
        this.hasSetup = false;
        this.businessId = "";
    }

    private void readIntent(){
        // getStringExtra returns null when the extra is absent, which replaces the "" default set
        // in initLocalVariables.
        this.businessId = getIntent().getStringExtra("businessId");
    }

    private void loadDBWalletInfo(){
        // Only these columns are read; buildSequencedList matches on type and displays name.
        ArrayList<String> column = new ArrayList<String>(){{
            add("name");
            add("type");
            add("short_name");
        }};

        // The empty selection with a "sequence ASC" order clause reads the wallet rows sorted by
        // their sequence column.
        this.walletListInSequence = this.walletDBHelper.selectWalletTable(column, "",
                null, "sequence ASC", null);
    }

    private void setupToolbar(){
        tbSettingPaymentGateway.setTitle(R.string.sett_payment_gateway_action_bar_title_payment_gateway);
        setSupportActionBar(tbSettingPaymentGateway);
        // The action bar is present once setSupportActionBar has run; the up arrow is handled by
        // onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupAdapter(){
        adapter = new CoinPaymentGatewayAdapter(this, this.paymentGatewayList, new PaymentGatewayClick() {
            @Override
            public void toPaymentGatewayPage(PaymentGateway paymentGateway) {
                System.out.println(paymentGateway);
                if (hasSetup) {
                    Intent toPaymentGatewayIntent = new Intent(SettingActivePaymentGatewayActivity.this, PaymentGatewayCoinStatusActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target screen in
                    // the task is brought forward and the screens above it are closed.
                    toPaymentGatewayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    toPaymentGatewayIntent.putExtra("businessId", businessId);
                    toPaymentGatewayIntent.putExtra("paymentGateway", paymentGateway);
                    startActivity(toPaymentGatewayIntent);
                } else {
                    displaySettingBSDialog(paymentGateway);
                }
            }
        });

        rvCoinPaymentGateway.setAdapter(adapter);
        rvCoinPaymentGateway.setLayoutManager(recyclerviewLayoutManager);
    }

    private void initViewListener(){
        clTransHistory.setOnClickListener(this);
        clSettings.setOnClickListener(this);
        clAPIKeys.setOnClickListener(this);
        clCallbackURL.setOnClickListener(this);
    }

    private void displayUi(){
        // Hides the whole coin section while no gateway qualifies, for example before the first
        // response or when no entry has status "1".
        if (this.paymentGatewayList.size() > 0)
            llActiveCryptoRow.setVisibility(View.VISIBLE);
        else
            llActiveCryptoRow.setVisibility(View.GONE);
    }

    private void callAPIGetLatestData() {
        // Sends the username encoded by General.getEncodeStreamJID along with businessId; the
        // callback gets a map keyed by coin type, and each value is JSON holding status and
        // destination_address.
        PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayDestinationAddr(SettingActivePaymentGatewayActivity.this,
                General.getEncodeStreamJID(this, this.application.getUsername()), this.businessId, "", null,
                new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                    @Override
                    public void onAPICallbackListener(Object paymentGatewayResponse) {
                        System.out.println("alertdialog negative string = " + paymentGatewayResponse.toString());
                        HashMap<String, Object> responseHashMap = (HashMap<String, Object>) paymentGatewayResponse;
                        List<String> keyList = new ArrayList<>(responseHashMap.keySet());
                        List<PaymentGateway> tempList = new ArrayList<>();
                        for (int i = 0; i < responseHashMap.size(); i++) {
                            String key = keyList.get(i);
                            if (responseHashMap.containsKey(key)) {
                                try {
                                    // The value's text must parse as a JSON object with both
                                    // fields; a parse failure, a missing field or an empty key
                                    // throws, and the catch below skips only that coin.
                                    JSONObject paymentGatewayJsonObject = new JSONObject(responseHashMap.get(key).toString());
                                    PaymentGateway tempPaymentGateway = new PaymentGateway();
                                    // Capitalises the first letter, so "bitcoin" becomes
                                    // "Bitcoin"; buildSequencedList later replaces this with the
                                    // wallet's name.
                                    tempPaymentGateway.setCoinName(key.substring(0, 1).toUpperCase() + key.substring(1));
                                    tempPaymentGateway.setCoinType(key);
                                    tempPaymentGateway.setStatus(paymentGatewayJsonObject.getString("status"));
                                    tempPaymentGateway.setDestinationAddr(paymentGatewayJsonObject.getString("destination_address"));
                                    // only active gateways are listed
                                    if (paymentGatewayJsonObject.getString("status").equals("1"))
                                        tempList.add(tempPaymentGateway);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The list must be rebuilt before notifyDataSetChanged and displayUi read
                        // it.
                        buildSequencedList(tempList);
                        adapter.notifyDataSetChanged();
                        displayUi();
                    }
                });
    }

    /**
     * Orders the gateways by wallet sequence: for each wallet, every gateway whose coin type
     * equals the wallet type, ignoring case, is renamed to the wallet name and appended. Gateways
     * with no matching wallet are dropped. With wallets [ethereum, bitcoin] and tempList [bitcoin,
     * ethereum], the result is [ethereum, bitcoin].
     */
    private void buildSequencedList(List<PaymentGateway> tempList) {
        // Cleared in place because the adapter holds this same list.
        this.paymentGatewayList.clear();

        for (int pos = 0; pos < walletListInSequence.size(); pos++) {
            Wallet tempWallet = walletListInSequence.get(pos);
            for (PaymentGateway paymentGateway : tempList) {
                if (paymentGateway.getCoinType().toLowerCase().equals(tempWallet.getType().toLowerCase())) {
                    paymentGateway.setCoinName(tempWallet.getName());
                    this.paymentGatewayList.add(paymentGateway);
                }
            }
        }
    }

    /**
     * Shows a sheet titled with the coin name. Each option opens a per-coin screen with the chosen
     * gateway and businessId, using NEW_TASK|CLEAR_TOP.
     */
    private void displaySettingBSDialog(PaymentGateway paymentGateway){
        BottomSheetDialogManager bottomSheetDialogManager = new BottomSheetDialogManager();
        bottomSheetDialogManager.setBottomSheetDialogClick(new BottomSheetDialogManager.BottomSheetDialogClick() {
            @Override
            public void onBottomSheetDialogClick(String selectedOption, int optionPos) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // optionPos is the index of the tapped label in settingList.
                switch (optionPos) {
                    // transaction history
                    case 0:
                        intent.setClass(SettingActivePaymentGatewayActivity.this, PaymentGatewayTransactionHistoryActivity.class);
                        intent.putExtra("paymentGateway", paymentGateway);
                        intent.putExtra("businessId", businessId);
                        startActivity(intent);
                        break;

                    // Address listing
                    case 1:
                        intent.setClass(SettingActivePaymentGatewayActivity.this, AddressListingActivity.class);
                        intent.putExtra("businessId", businessId);
                        intent.putExtra("listingDisplayType", "addressListing");
                        intent.putExtra("paymentGateway", paymentGateway);
                        startActivity(intent);
                        break;

                    // Setting
                    case 2:
                        intent.setClass(SettingActivePaymentGatewayActivity.this, PaymentGatewayCoinStatusActivity.class);
                        intent.putExtra("businessId", businessId);
                        intent.putExtra("paymentGateway", paymentGateway);
                        startActivity(intent);
                        break;
                }
            }
        });
        bottomSheetDialogManager.displayBottomSheetDialog(SettingActivePaymentGatewayActivity.this, paymentGateway.getCoinName(), settingList);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // setFlags replaces the flags, so the last three cases end with NEW_TASK|CLEAR_TOP and the
        // transaction history case keeps only NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (v.getId()) {
            case R.id.clTransHistory:
                intent.setClass(SettingActivePaymentGatewayActivity.this, PaymentGatewayTransactionHistoryActivity.class);
                // The cast picks the putExtra(String, Serializable) overload, so the whole
                // filtered and ordered list goes along.
                intent.putExtra("paymentGatewayList", (Serializable) this.paymentGatewayList);
                intent.putExtra("businessId", this.businessId);
                startActivity(intent);
                break;
            case R.id.clSettings:
                intent.setClass(SettingActivePaymentGatewayActivity.this, SettingPaymentGatewayActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("businessId", this.businessId);
                intent.putExtra("paymentGatewayList", (Serializable) this.paymentGatewayList);
                startActivity(intent);
                break;
            case R.id.clAPIKeys:
                intent.setClass(SettingActivePaymentGatewayActivity.this, APIKeyListingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("businessId", this.businessId);
                startActivity(intent);
                break;
            case R.id.clCallbackURL:
                intent.setClass(SettingActivePaymentGatewayActivity.this, SetCallbackURLActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("businessId", this.businessId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen to go back; returning true marks the up navigation as handled.
        finish();
        return true;
    }

    // Coin Payment Gateway Adapter
    public class CoinPaymentGatewayAdapter extends RecyclerView.Adapter<CoinPaymentGatewayAdapter.SinglePaymentGatewayItem>{
        private Context context;
        /**
         * The same instance as the activity's paymentGatewayList, so rebuilds there appear here
         * after notifyDataSetChanged.
         */
        private List<PaymentGateway> paymentGatewayList;

        private PaymentGatewayClick itemClick;

        public CoinPaymentGatewayAdapter(Context context, List<PaymentGateway> paymentGatewayList, PaymentGatewayClick paymentGatewayClick){
            this.context = context;
            this.paymentGatewayList = paymentGatewayList;
            this.itemClick = paymentGatewayClick;
        }

        @Override
        public SinglePaymentGatewayItem onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_select_coin_short_divider, viewGroup, false);
            return new SinglePaymentGatewayItem(view);
        }

        @Override
        public void onBindViewHolder(SinglePaymentGatewayItem singlePaymentGatewayItem, int i) {
            // Binding only happens for positions below getItemCount, so an empty list produces no
            // rows.
            if (paymentGatewayList.size() != 0) {
                PaymentGateway paymentGateway = this.paymentGatewayList.get(i);
                singlePaymentGatewayItem.tvCoinName.setText(paymentGateway.getCoinName());
                // The icon is chosen by coin type, not by the display name that buildSequencedList
                // sets.
                singlePaymentGatewayItem.ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(paymentGateway.getCoinType()));
            }
        }

        @Override
        public int getItemCount() {
            return this.paymentGatewayList.size();
        }

        public class SinglePaymentGatewayItem extends RecyclerView.ViewHolder implements View.OnClickListener{
            private ImageView ivCoinImage;

            private TextView tvCoinName;

            private RelativeLayout notificationBackground;
            private TextView notificationCounter;

            public SinglePaymentGatewayItem(View itemView){
                super(itemView);
                itemView.setOnClickListener(this);

                ivCoinImage = itemView.findViewById(R.id.ivCoinImage);
                tvCoinName = itemView.findViewById(R.id.tvCoinName);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's current place in the list, so the gateway
                // passed on matches what is shown even after the data changed.
                if (itemClick != null){
                    itemClick.toPaymentGatewayPage(paymentGatewayList.get(this.getAdapterPosition()));
                }
            }
        }
    }

    /**
     * Carries a row tap from the adapter back to the activity, which decides where to go based on
     * hasSetup.
     */
    public interface PaymentGatewayClick {
        void toPaymentGatewayPage(PaymentGateway paymentGateway);
    }
}
