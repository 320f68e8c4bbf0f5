/*
 * Lists the coins that the payment gateway supports, in the order the user's visible wallets are
 * sequenced in the local database. onCreate loads those wallets, attaches an adapter to an
 * initially empty list, and then requests the gateway coin list. On response code "1", the coins
 * are matched against the wallets and the list is refreshed; any other code closes the screen.
 * Tapping a row opens PaymentGatewayCoinStatusActivity with businessId and the chosen gateway. The
 * adapter holds the same list instance as the activity, so the list is changed in place.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.PaymentGateway;
import net.meltetro.model.Wallet;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;
import net.meltetro.util.WalletUtils;

public class SettingPaymentGatewayActivity extends AppCompatActivity {
    private String tag = getClass().getSimpleName();

    // UI
    private Toolbar tbSettingPaymentGateway;
    private RecyclerView rvCoinPaymentGateway;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private CoinPaymentGatewayAdapter adapter;

    // Object
    private XunApplication application;
    /**
     * The adapter keeps this same instance, so buildSequencedList clears and refills it rather
     * than replacing it; assigning a new list would leave the adapter showing the old one.
     */
    private List<PaymentGateway> paymentGatewayList;
    private WalletDBHelper walletDBHelper;
    /**
     * Holds the visible wallets in ascending sequence order, and this order fixes the order of the
     * rows shown.
     */
    private List<Wallet> walletListInSequence;

    // Variable
    private String businessId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_payment_gateway);

        // initLocalVariables must run first, because loadDBWalletInfo needs walletDBHelper and
        // setupAdapter needs the list and the layout manager.
        initUiVariables();
        initLocalVariables();
        readIntent();
        loadDBWalletInfo();
        setupToolbar();
        setupAdapter();

        initViewListener();
        displayUi();

        // The request is started last, because its callback calls adapter.notifyDataSetChanged and
        // needs the adapter to exist.
        callAPIGetLatestData();
    }

    private void initUiVariables() {
        tbSettingPaymentGateway = findViewById(R.id.tbSettingPaymentGateway);
        rvCoinPaymentGateway = findViewById(R.id.rvCoinPaymentGateway);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        recyclerviewLayoutManager = new LinearLayoutManager(this);
        walletDBHelper = new WalletDBHelper(this);
        paymentGatewayList = new ArrayList<>();
        walletListInSequence = new ArrayList<>();
        businessId = "";
    }

    private void readIntent() {
        // If the extra is missing, businessId becomes null and is forwarded unchanged to the coin
        // status page.
        businessId = getIntent().getStringExtra("businessId");
    }

    private void loadDBWalletInfo() {
        // The anonymous subclass's initializer block adds the three column names that are read
        // from the wallet table.
        ArrayList<String> columns = new ArrayList<String>() {
            {
                add("name");
                add("type");
                add("short_name");
            }
        };

        walletListInSequence = walletDBHelper.selectWalletTable(columns, "is_show = 1", null, "sequence ASC", null);
    }

    private void setupToolbar() {
        tbSettingPaymentGateway.setTitle(R.string.sett_payment_gateway_action_bar_title_settings);

        setSupportActionBar(tbSettingPaymentGateway);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupAdapter() {
        adapter = new CoinPaymentGatewayAdapter(this, paymentGatewayList, new PaymentGatewayClick() {
            @Override
            public void toCoinStatusPage(PaymentGateway paymentGateway) {
                Intent toPaymentGatewayCoinStatusActivity = new Intent(SettingPaymentGatewayActivity.this, PaymentGatewayCoinStatusActivity.class);
                // CLEAR_TOP removes any activities above an existing instance of the target
                // activity, and NEW_TASK is added along with it.
                toPaymentGatewayCoinStatusActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                toPaymentGatewayCoinStatusActivity.putExtra("businessId", businessId);
                // putExtra only takes a PaymentGateway object here because the model is
                // Serializable or Parcelable.
                toPaymentGatewayCoinStatusActivity.putExtra("paymentGateway", paymentGateway);
                startActivity(toPaymentGatewayCoinStatusActivity);
            }
        });

        rvCoinPaymentGateway.setAdapter(adapter);
        rvCoinPaymentGateway.setLayoutManager(recyclerviewLayoutManager);
    }

    private void callAPIGetLatestData() {
        PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayCoinList(this, General.getEncodeStreamJID(this, application.getUsername()), null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
            @Override
            public void onAPICallbackListener(Object object) {
                final CurlResponse curlResponse = (CurlResponse) object;

                // Only code "1" counts as success; any other code finishes this activity and
                // returns to the previous screen.
                if (curlResponse.getCode().equals("1")) {
                    // API Call is successful
                    Map<String, Object> mapCurlResponse = curlResponse.getData();
                    List<PaymentGateway> paymentGatewayListNew = new ArrayList<>();

                    if (mapCurlResponse.containsKey("result")) {
                        try {
                            // Each item is cast to String. A non-string or empty item throws and
                            // is caught below, which ends the loop but keeps the coins already
                            // added.
                            ArrayList walletInPaymentGateway = (ArrayList) mapCurlResponse.get("result");

                            for (Object item : walletInPaymentGateway){
                                String shortName = (String) item;

                                // Prepare upper case
                                shortName = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);

                                PaymentGateway paymentGateway = new PaymentGateway();
                                // This name is provisional: buildSequencedList replaces it with
                                // the wallet's name for every coin it keeps. The coin type keeps
                                // the raw string from the server.
                                paymentGateway.setCoinName(shortName);
                                paymentGateway.setCoinType((String) item);
                                paymentGatewayListNew.add(paymentGateway);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // If "result" is missing, the new list is empty, so the visible list is
                    // cleared and no rows are shown.
                    buildSequencedList(paymentGatewayListNew);
                    adapter.notifyDataSetChanged();
                    displayUi();

                } else {
                    // API call are not successful
                    // return to previous activity
                    finish();
                }
            }
        });
    }

    /**
     * For each wallet in sequence order, every server coin is scanned and the ones whose type
     * matches are kept, ignoring case. Coins with no matching wallet are dropped. For example,
     * wallets in the order [B, A] and a server list [a, b] give the rows b then a.
     */
    private void buildSequencedList(List<PaymentGateway> paymentGatewayListNew) {
        // Clearing first makes each response replace the list rather than add to it.
        paymentGatewayList.clear();

        for (int i = 0; i < walletListInSequence.size(); i++) {
            Wallet wallet = walletListInSequence.get(i);

            for (PaymentGateway paymentGateway : paymentGatewayListNew) {
                // A coin that matches two wallets is added twice as the same object, and its name
                // ends up as the later wallet's name.
                if (paymentGateway.getCoinType().toLowerCase().equals(wallet.getType().toLowerCase())) {
                    paymentGateway.setCoinName(wallet.getName());
                    paymentGatewayList.add(paymentGateway);
                }
            }
        }
    }

    private void initViewListener() {

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void displayUi() {

    }


    /**
     * Shows each gateway's coin name and its wallet image, and reports row taps through
     * PaymentGatewayClick.
     */
    public class CoinPaymentGatewayAdapter extends RecyclerView.Adapter<CoinPaymentGatewayAdapter.SinglePaymentGatewayItem> {
        private Context context;
        private List<PaymentGateway> paymentGatewayList;
        private PaymentGatewayClick itemClick;

        public CoinPaymentGatewayAdapter(Context context, List<PaymentGateway> paymentGatewayList, PaymentGatewayClick itemClick) {
            this.context = context;
            this.paymentGatewayList = paymentGatewayList;
            this.itemClick = itemClick;
        }

        @Override
        public SinglePaymentGatewayItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_select_coin_short_divider, parent, false);
            return new SinglePaymentGatewayItem(itemView);
        }

        @Override
        public void onBindViewHolder(SinglePaymentGatewayItem holder, int position) {
            // When the list is empty, getItemCount returns 0, so this guard is not reached during
            // normal binding.
            if (paymentGatewayList.size() != 0) {
                PaymentGateway paymentGateway = paymentGatewayList.get(position);

                holder.tvCoinName.setText(paymentGateway.getCoinName());
                // The image is chosen by the raw coin type, not by the display name.
                holder.ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(paymentGateway.getCoinType()));
            }
        }

        @Override
        public int getItemCount() {
            return paymentGatewayList.size();
        }


        public class SinglePaymentGatewayItem extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView ivCoinImage;
            private TextView tvCoinName, notificationCounter;
            private RelativeLayout notificationBackground;


            public SinglePaymentGatewayItem(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                ivCoinImage = itemView.findViewById(R.id.ivCoinImage);
                tvCoinName = itemView.findViewById(R.id.tvCoinName);
            }

            @Override
            public void onClick(View view) {
                // NO_POSITION is returned while the row is removed or waiting for layout; checking
                // for it avoids calling get(-1).
                int position = getAdapterPosition();
                if (itemClick != null && position != RecyclerView.NO_POSITION){
                    itemClick.toCoinStatusPage(paymentGatewayList.get(position));
                }
            }
        }
    }

    /**
     * Decouples the row click from the activity; setupAdapter implements it to open the coin
     * status page.
     */
    public interface PaymentGatewayClick {
        void toCoinStatusPage(PaymentGateway paymentGateway);
    }
}
