/*
 * Shows a history of received QR payments. Entries typed "header" become a group header with coin
 * icon, optional date and remark; "noresult" becomes a placeholder row; every other type becomes a
 * transaction row. A transaction row shows the payer's image and nickname, the amount in coin and
 * in USD, and the time. Tapping a transaction row opens TransactionDetailActivity with that
 * entry's record id and created timestamp. The list and context are kept as given, and rows read
 * the list again when clicked, so clicks resolve against the list's current contents.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.TransactionDetailActivity;
import net.meltetro.model.WalletTransaction;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

public class ScanCodeReceiveQRHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @SuppressWarnings("unused")
    private final String tag = getClass().getSimpleName();
    private ArrayList<WalletTransaction> walletTransactionArrayList;
    private Context context;

    private final int HEADER = 1;
    private final int LIST = 2;
    /**
     * The three view-type codes: HEADER, LIST and NO_RESULT. getItemViewType maps each entry's
     * type string to one of them.
     */
    private final int NO_RESULT = 3;

    private XunApplication application = XunApplication.getInstance();

    public ScanCodeReceiveQRHistoryAdapter(ArrayList<WalletTransaction> transactions, Context context) {
        this.walletTransactionArrayList = transactions;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact strings "header" and "noresult" are special; anything else is drawn as a
        // transaction.
        switch (walletTransactionArrayList.get(position).getType()) {
            case "header":
                return HEADER;
            case "noresult":
                return NO_RESULT;
            default:
                return LIST;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case LIST:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_scan_code_receive_qr_history_list, parent, false);
                viewHolder = new ListUIHolder(view);
                break;
            case HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_scan_code_receive_qr_history_header, parent, false);
                viewHolder = new HeaderUIHolder(view);
                break;
            case NO_RESULT:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_result, parent, false);
                viewHolder = new NoResultUIHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        final WalletTransaction item = walletTransactionArrayList.get(listPosition);

        switch (getItemViewType(listPosition)) {
            case LIST:
                final ListUIHolder listUIHolder = (ListUIHolder) holder;
                setupListUI(item , listUIHolder);
                break;
            case HEADER:
                final HeaderUIHolder headerUIHolder = (HeaderUIHolder) holder;
                setupHeaderUI(item , headerUIHolder);
                break;
            case NO_RESULT:
                final NoResultUIHolder noResultUIHolder = (NoResultUIHolder) holder;
                noResultUI(item , noResultUIHolder);
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return walletTransactionArrayList.size();
    }

    private void setupHeaderUI(WalletTransaction item, HeaderUIHolder holder) {

        // For a header entry, the amount-currency field selects the coin icon.
        holder.coinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(item.getAmountCurrency()));

        // TextUtils.isEmpty treats null and "" alike. GONE removes the date's space from the
        // layout. The else branch sets VISIBLE again because a recycled header may have been
        // hidden for an earlier entry.
        if(TextUtils.isEmpty(item.getDateDisplay())) {
            holder.created_date.setVisibility(View.GONE);
        }else{
            holder.created_date.setVisibility(View.VISIBLE);
            holder.created_date.setText(item.getDateDisplay());
        }

        // The header title text comes from the entry's remark field.
        holder.headerText.setText(item.getRemark());
    }

    private void setupListUI(WalletTransaction item, ListUIHolder holder) {

        // A list entry's remark field is what is passed to load the user image.
        MarketplaceUtil.displayMarketplaceUserImage(context, item.getRemark(), holder.userimage);
        holder.username.setText(item.getNickname());
        // The coin amount is cut to 8 decimals, always rounding down, and trailing zeros are
        // dropped. For example, 1.234567891 becomes 1.23456789, and 2.50000000 becomes 2.5.
        // toPlainString keeps 100 as "100" rather than "1E+2". The currency code follows after a
        // space.
        holder.tnc_value.setText(item.getAmountInBigD().setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString().concat(" ").concat(item.getAmountCurrency()));
        // The converted amount is shown as supplied, with " USD" appended. A null value would
        // throw on concat.
        holder.usd_value.setText(item.getConvertedAmount().concat(" USD"));
        holder.time.setText(item.getDateDisplay());
    }

    private class ListUIHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView userimage;
        TextView username,usd_value,tnc_value,time;

        private ListUIHolder(View itemView) {
            super(itemView);

            this.userimage = itemView.findViewById(R.id.userImage);
            this.username = itemView.findViewById(R.id.userName);
            this.time = itemView.findViewById(R.id.history_time);
            this.usd_value = itemView.findViewById(R.id.usd_value);
            this.tnc_value = itemView.findViewById(R.id.tnc_value);

            // The whole row view is clickable, not just one child view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so the record matches whatever entry the row shows
            // now.
            String recordId = walletTransactionArrayList.get(getAdapterPosition()).getRecordId();
            long createdTimestamp = walletTransactionArrayList.get(getAdapterPosition()).getCreatedTimestamp();

            Intent intent = new Intent(context, TransactionDetailActivity.class);
            // FLAG_ACTIVITY_NEW_TASK allows the start even when the context is not an activity.
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing detail activity in the task and removes
            // any activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("recordID", recordId);
            // The timestamp is sent as a String extra, so the receiver must read it with
            // getStringExtra.
            intent.putExtra("createdTimestamp", String.valueOf(createdTimestamp));

            context.startActivity(intent);
        }
    }

    /**
     * The no-result row needs no binding; its layout's own text is shown.
     */
    private void noResultUI(WalletTransaction item, NoResultUIHolder holder) {
    }

    private class NoResultUIHolder extends RecyclerView.ViewHolder {

        TextView noresult;

        private NoResultUIHolder(View itemView) {
            super(itemView);

            this.noresult = itemView.findViewById(R.id.no_result);
        }
    }

    private class HeaderUIHolder extends RecyclerView.ViewHolder {

        ImageView coinImage;
        TextView created_date,headerText;

        private HeaderUIHolder(View itemView) {
            super(itemView);

            this.coinImage = itemView.findViewById(R.id.coinImage);
            this.created_date = itemView.findViewById(R.id.created_date);
            this.headerText = itemView.findViewById(R.id.headerText);
        }
    }
}
