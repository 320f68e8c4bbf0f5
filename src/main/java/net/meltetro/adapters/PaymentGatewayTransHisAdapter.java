/*
 * Shows payment gateway transactions in a RecyclerView, one row per Transaction, with a date label
 * only on the first row of each run of equal dates. The constructor keeps a reference to the
 * caller's list rather than a copy, so later changes to that list show up once the adapter is
 * notified. onBindViewHolder fills each row from its Transaction. A tap goes through the row's
 * holder to the TransHisItemClick callback, which gets the transaction at the tapped position.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Transaction;
import net.meltetro.util.WalletUtils;

public class PaymentGatewayTransHisAdapter extends RecyclerView.Adapter<PaymentGatewayTransHisAdapter.SinglePGTransHisItem> {

    private Context context;
    private XunApplication application;

    private List<Transaction> transHisList;
    private TransHisItemClick itemClick;

    public PaymentGatewayTransHisAdapter() { }

    public PaymentGatewayTransHisAdapter(Context context, List<Transaction> list, TransHisItemClick itemClick) {
        this.application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.transHisList = list;
        this.itemClick = itemClick;
    }

    @Override
    public SinglePGTransHisItem onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adapter_pg_transaction, parent, false);
        SinglePGTransHisItem singleTransHisItem = new SinglePGTransHisItem(view);
        return singleTransHisItem;
    }

    @Override
    public void onBindViewHolder(SinglePGTransHisItem holder, int position) {
        // getItemCount returns the list size, so RecyclerView asks for no rows when the list is
        // empty and this guard then has nothing to skip.
        if (transHisList.size() != 0) {
            Transaction transHis = transHisList.get(position);
            holder.tvTransDate.setText(transHis.getTransDate());
            // Holders are recycled, so the label is made visible again on every bind; a holder
            // hidden for a repeated date would otherwise stay hidden on a row that starts a new
            // date.
            holder.tvTransDate.setVisibility(View.VISIBLE);

            int lastPos = position - 1;
            // Compares with the row above. With dates A, A, B, position 0 shows A, position 1 is
            // hidden, and position 2 shows B. Position 0 has no row above, so it always shows its
            // date.
            if (lastPos >= 0 && transHis.getTransDate().equals(transHisList.get(lastPos).getTransDate())) {
                holder.tvTransDate.setVisibility(View.GONE);
                holder.tvTransDate.setText("");
            }

            // Only the exact strings "success" and "pending" are matched. A success amount gets a
            // "+ " prefix and the success colour, pending stays black, and any other status gets
            // the failed colour with no prefix.
            if (transHis.getStatus().equals("success")) {
                holder.tvAmount.setTextColor(context.getResources().getColor(R.color.wallet_transaction_details_status_success));
                holder.tvAmount.setText("+ " + transHis.getAmount());
            } else if (transHis.getStatus().equals("pending")) {
                holder.tvAmount.setTextColor(context.getResources().getColor(R.color.xun_black));
                holder.tvAmount.setText(transHis.getAmount());
            } else {
                holder.tvAmount.setTextColor(context.getResources().getColor(R.color.wallet_transaction_details_status_failed));
                holder.tvAmount.setText(transHis.getAmount());
            }

            holder.tvTransTime.setText(transHis.getTransTime());
            holder.ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(transHis.getWalletType()));

            holder.tvStatus.setText(transHis.getStatusDisplay());

            //hide converted amount
            holder.tvConvertedAmount.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {
        return transHisList.size();
    }

    public interface TransHisItemClick {
        void toTransDetailPage(Transaction transHis);
    }

    /**
     * Holds one row's views and listens for taps on the whole row.
     */
    public class SinglePGTransHisItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTransDate;
        private ImageView ivCoinImage;
        private TextView tvTransTime;
        private TextView tvStatus;
        private TextView tvConvertedAmount; //RM0.04, RM0.05
        private TextView tvAmount;

        public SinglePGTransHisItem(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            tvTransDate = itemView.findViewById(R.id.tvTransDate);
            ivCoinImage = itemView.findViewById(R.id.ivCoinImage);
            tvTransTime = itemView.findViewById(R.id.tvTransTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvConvertedAmount = itemView.findViewById(R.id.tvConvertedAmount);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives NO_POSITION while the item is removed or a layout is
            // pending; the check keeps that value from being used as a list index.
            int position = getAdapterPosition();
            if (itemClick != null && position != RecyclerView.NO_POSITION) {
                itemClick.toTransDetailPage(transHisList.get(position));
            }
        }
    }

}
