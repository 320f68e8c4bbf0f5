package net.meltetro.adapters;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.text.SimpleDateFormat;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Order;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

/**
 * Shows one row per Order and forwards row taps to OrderItemClick. The list is held by reference,
 * so changes to it show only after a notify call.
 */
public class OrderListingAdapter extends RecyclerView.Adapter<OrderListingAdapter.SingleOrderItem> {

    private Context context;
    private XunApplication application;

    private List<Order> orderList;
    private OrderItemClick itemClick;
    private Dialog loadingDialog;
    private boolean isC2F;

    /**
     * Leaves every field null. Only the three-argument constructor sets up the list that
     * getItemCount reads.
     */
    public OrderListingAdapter() { }

    public OrderListingAdapter(Context context, List<Order> list, OrderItemClick itemClick) {
        // The context's application must be a XunApplication, or this cast throws
        // ClassCastException.
        this.application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.orderList = list;
        this.itemClick = itemClick;
    }

    @Override
    public SingleOrderItem onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adapter_order_listing, parent, false);
        SingleOrderItem singleOrderItem = new SingleOrderItem(view);
        return singleOrderItem;
    }

    @Override
    public void onBindViewHolder(SingleOrderItem holder, int position) {
        // position is always below getItemCount(), so this check only matters when the list is
        // empty.
        if (orderList.size() != 0) {
            final Order order = orderList.get(position);

            MarketplaceUtil.displayMarketplaceUserImage(context, order.getUsername(), holder.ivUserImage);

            // A currency with no cryptocurrency short name (an empty result) is treated as fiat.
            // This field is overwritten on every bind, so it only holds for the row bound last.
            isC2F = application.getMarketplaceCurrencyName("cryptocurrencyShortName", order.getCurrency()).equals("");

            SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            //if result is "", use currency, if not use result
            String fiatCurr = (isC2F) ?
                                  order.getCurrency()
                                :application.getMarketplaceCurrencyName("cryptocurrencyShortName", order.getCurrency());

            // For example, "usd" with no crypto mapping is shown as "USD".
            String currency = fiatCurr.toUpperCase();
            holder.etvUserName.setText(order.getNickname());
            // The second argument is true only when the currency maps to a crypto short name.
            // Amount and price below use the same rule.
            holder.tvValueCurrency.setText(General.formatNumberWithCommas(order.getAmount(), !isC2F) + " " + currency);
            holder.tvTradeCoinType.setText(order.getTypeReversed() + " " + order.getCryptoCurrShortName());
            // Only the exact string "Buy" gets green; every other value gets red.
            if (order.getTypeReversed().equals("Buy")) {
                holder.tvTradeCoinType.setBackgroundResource(R.drawable.status_background_wrapper_green_round);
            } else {
                holder.tvTradeCoinType.setBackgroundResource(R.drawable.status_background_wrapper_red_round);
            }

            holder.tvOrderStatus.setText(order.getStatusDisplay());
            holder.tvOrderStatus.setTextColor(MarketplaceUtil.getListingColor(order.getStatus(), context));
            holder.tvOrderNo.setText(order.getOrderNo());

            holder.tvOrderCreatedDate.setText(MarketplaceUtil.getLocalExpiredDate(order.getCreatedAt()));

            holder.tvOrderPrice.setText(General.formatNumberWithCommas(order.getPrice(), !isC2F) + " " + currency);
            holder.tvOrderQuantity.setText(order.getBigDecQty() + " " + order.getCryptoCurrShortName());

            // Holders are recycled, so the zero branch must hide the badge and clear the count
            // left by an earlier row.
            if (order.getUnreadCount() > 0) {
                holder.notificationBackground.setVisibility(View.VISIBLE);
                holder.notificationCounter.setText(String.valueOf(order.getUnreadCount()));
            } else {
                holder.notificationBackground.setVisibility(View.GONE);
                holder.notificationCounter.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public interface OrderItemClick {
        void toOrderDetailPage(Order order);
    }

    public class SingleOrderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivUserImage;
        private EmojiTextView etvUserName;
        private TextView tvValueCurrency;
        private TextView tvTradeCoinType; //Buy BTC / Sell BTC
        private TextView tvOrderStatus;
        private TextView tvOrderNo;
        private TextView tvOrderCreatedDate;
        private TextView tvOrderPrice;
        private TextView tvOrderQuantity;

        private RelativeLayout notificationBackground;
        private TextView notificationCounter;

        public SingleOrderItem(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            ivUserImage = itemView.findViewById(R.id.ivUserImage);
            etvUserName = itemView.findViewById(R.id.etvUserName);
            tvValueCurrency = itemView.findViewById(R.id.tvValueCurrency);
            tvTradeCoinType = itemView.findViewById(R.id.tvTradeCoinType);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvOrderNo = itemView.findViewById(R.id.tvOrderNo);
            tvOrderCreatedDate = itemView.findViewById(R.id.tvOrderCreatedDate);
            tvOrderPrice = itemView.findViewById(R.id.tvOrderPrice);
            tvOrderQuantity = itemView.findViewById(R.id.tvOrderQuantity);

            notificationBackground = itemView.findViewById(R.id.notificationBackground);
            notificationCounter = itemView.findViewById(R.id.notificationCounter);
        }

        @Override
        public void onClick(View v) {
            if (itemClick != null) {
                Log.i("tag", "OrderlistingAdapter getAdapterPosition = " + getAdapterPosition());
                Log.i("tag", "OrderlistingAdapter orderList.size = " + orderList.size());
                // Reads the position at tap time, so it follows inserts and removals made after
                // binding.
                itemClick.toOrderDetailPage(orderList.get(getAdapterPosition()));
            }
        }
    }

}
