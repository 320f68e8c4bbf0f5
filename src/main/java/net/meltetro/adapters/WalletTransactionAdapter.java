/*
 * Shows a wallet's transactions as RecyclerView rows, grouped under date headers. onBindViewHolder
 * formats each transaction's creation timestamp into a date and a time and stores the date back on
 * the model. It then shows the date header only when that date differs from the row above. A row
 * is styled as outgoing when its type is "Send" and as incoming otherwise. Tapping a row's inner
 * layout starts TransactionDetailActivity with the record id and timestamp. A tap on the row
 * itself goes to an optional WalletTransactionAdapterInterface listener instead.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.TransactionDetailActivity;
import net.meltetro.model.WalletTransaction;
import net.meltetro.util.DateTimeFormatting;

/**
 * Declared with the raw ViewHolder type, so each use of the holder in onBindViewHolder casts it to
 * WalletTransactionItem.
 */
public class WalletTransactionAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the caller that passed it in; onWalletTransactionListChange refills this same
     * object.
     */
    private ArrayList<WalletTransaction> walletTransactionList;
    private WalletTransactionAdapterInterface walletTransactionClickListener;
    private XunApplication application;
    /**
     * Computed at runtime from the concrete class, and used as the log tag.
     */
    private String tag = this.getClass().getSimpleName();
    private long dateTime = 0;
    private String walletName = "";
    private String conversionRate = "0";

    public WalletTransactionAdapter(ArrayList<WalletTransaction> listTransactions, Context context, String walletName, String conversionRate) {
        this.walletTransactionList = listTransactions;
        // The cast requires the app's Application class to be XunApplication; the application
        // context is also what starts the detail screen.
        application = (XunApplication) context.getApplicationContext();
        this.walletName = walletName;
        this.conversionRate = conversionRate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(tag, "onCreateViewHolder: ");
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_transaction, parent, false);
        return new WalletTransactionItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        final WalletTransaction mTransaction = walletTransactionList.get(position);
        // Date and time both come from the same creation timestamp.
        String mDate = DateTimeFormatting.getDate(mTransaction.getCreatedTimestamp());
        // Lower-cases the meridiem marker, so "10:15 PM" becomes "10:15 pm".
        String mTime = DateTimeFormatting.getTime(mTransaction.getCreatedTimestamp()).replace("AM", "am").replace("PM","pm");

        // Stores the formatted date on the model because the header check below compares this
        // row's date with the date stored on the row above.
        walletTransactionList.get(position).setDate(mDate);

        ((WalletTransactionItem)holder).transactionTime.setText(mTime);

        // The match is exact and case-sensitive; any type other than "Send" gets the incoming icon
        // and colour. Both branches set visibility and colour because holders are reused.
        if (walletTransactionList.get(position).getType().equals("Send")) {

            ((WalletTransactionItem)holder).transactionImageOut.setVisibility(View.VISIBLE);
            ((WalletTransactionItem)holder).transactionImageIn.setVisibility(View.INVISIBLE);
            ((WalletTransactionItem)holder).transactionCryptoValue.setTextColor(application.getApplicationContext().getResources().getColor(R.color.black));
            ((WalletTransactionItem)holder).transactionCryptoCurrency.setTextColor(application.getApplicationContext().getResources().getColor(R.color.black));
        } else {
            // Receive
            ((WalletTransactionItem)holder).transactionImageOut.setVisibility(View.INVISIBLE);
            ((WalletTransactionItem)holder).transactionImageIn.setVisibility(View.VISIBLE);
            ((WalletTransactionItem)holder).transactionCryptoValue.setTextColor(application.getApplicationContext().getResources().getColor(R.color.transaction_crypto));
            ((WalletTransactionItem)holder).transactionCryptoCurrency.setTextColor(application.getApplicationContext().getResources().getColor(R.color.transaction_crypto));
        }


        ((WalletTransactionItem)holder).transactionCryptoValue.setText(mTransaction.getTransactionCryptoValue());
        ((WalletTransactionItem)holder).walletAddressInfo.setText(mTransaction.getToFromMessage());
        ((WalletTransactionItem)holder).transactionCryptoCurrency.setText(mTransaction.getAmountCurrency());
        ((WalletTransactionItem)holder).transactionFee.setText(String.valueOf(mTransaction.getConvertedAmount()).concat(" USD"));
        ((WalletTransactionItem)holder).transactionFeeCurrency.setVisibility(View.GONE);

        ((WalletTransactionItem)holder).constraintLayout.setOnClickListener(new View.OnClickListener() {
            // Runs at tap time but reads from mTransaction, the item captured when the row was
            // bound.
            @Override
            public void onClick(View v) {
                String recordId = mTransaction.getRecordId();
                long createdTime = mTransaction.getCreatedTimestamp();
                Intent toTransactionDetail = new Intent(application.getApplicationContext(), TransactionDetailActivity.class);
                Log.i(tag,"recordID = "+recordId+", createdTimestamp here "+createdTime);
                toTransactionDetail.putExtra("recordID", recordId);
                // The timestamp is sent as a String extra, so the detail screen must read it as a
                // string, not as a long.
                toTransactionDetail.putExtra("createdTimestamp", String.valueOf(createdTime));
                // Needed because the activity is started from the application context rather than
                // from an Activity, and Android requires a new task in that case.
                toTransactionDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.getApplicationContext().startActivity(toTransactionDetail);
            }
        });


            ((WalletTransactionItem)holder).walletDivider.setVisibility(mTransaction.getDividerVisibility());

        // The first row always shows its header. A later row hides it when its date matches the
        // row above, so dates A, A, B show a header, no header, then a header again.
        if(position == 0) {
            ((WalletTransactionItem)holder).transactionDateView.setVisibility(View.VISIBLE);
            ((WalletTransactionItem)holder).transactionDate.setVisibility(View.VISIBLE);

            ((WalletTransactionItem)holder).transactionDate.setText(walletTransactionList.get(position).getDate());

        }
        else if(walletTransactionList.get(position).getDate().equals(walletTransactionList.get(position-1).getDate())) {

                ((WalletTransactionItem)holder).transactionDate.setVisibility(View.GONE);
                ((WalletTransactionItem)holder).transactionDateView.setVisibility(View.GONE);
        }
        else {

            ((WalletTransactionItem)holder).transactionDate.setVisibility(View.VISIBLE);
            ((WalletTransactionItem)holder).transactionDateView.setVisibility(View.VISIBLE);
            ((WalletTransactionItem)holder).transactionDate.setText(walletTransactionList.get(position).getDate());

        }
    }

    @Override
    public int getItemCount() {
        return walletTransactionList.size();
    }

    /**
     * Holds the row's views, looked up once per inflated layout.
     */
    public class WalletTransactionItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView transactionDate, transactionTime, walletAddressInfo, transactionCryptoCurrency,
                transactionFeeCurrency,transactionCryptoValue, transactionFee;
        ImageView transactionImageIn, transactionImageOut;
        ConstraintLayout constraintLayout;
        android.view.View walletDivider;
        LinearLayout transactionDateView;

        public WalletTransactionItem(android.view.View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            // The whole row reports taps to the listener; the inner layout gets its own
            // detail-screen click handler in onBindViewHolder.
            itemView.setOnClickListener(this);

            transactionDateView = itemView.findViewById(R.id.transactionDateView);
            walletDivider = itemView.findViewById(R.id.wallet_divider);
            transactionDate = itemView.findViewById(R.id.transactionDate);
            constraintLayout = itemView.findViewById(R.id.recyclerTransaction);
            transactionImageIn = itemView.findViewById(R.id.transferIn);
            transactionImageOut = itemView.findViewById(R.id.transferOut);
            transactionTime = itemView.findViewById(R.id.transactionTime);
            walletAddressInfo = itemView.findViewById(R.id.walletAddressInfo);
            transactionCryptoValue = itemView.findViewById(R.id.transactionCryptoValueIn);
            transactionCryptoCurrency = itemView.findViewById(R.id.transactionCryptoCurrency);
            transactionFee = itemView.findViewById(R.id.transactionFee);
            transactionFeeCurrency = itemView.findViewById(R.id.transactionFeeCurrency);

        }
        @Override
        public void onClick(android.view.View v) {
            if (walletTransactionClickListener != null) {
                // Passes the transaction id of the item at the holder's current adapter position.
                walletTransactionClickListener.onTransactionClick(walletTransactionList.get(getAdapterPosition()).getId());
            }
        }
    }
    /**
     * Callback for row taps, given the transaction id.
     */
    public interface WalletTransactionAdapterInterface {
        void onTransactionClick(String Id);
    }
    /**
     * Replaces any earlier listener; passing null turns row-tap callbacks off.
     */
    public void setOnWalletTransactionClickListener(WalletTransactionAdapterInterface listener) {
        walletTransactionClickListener = listener;
    }
    /**
     * Empties and refills the shared list in place, then rebinds every row so headers and dates
     * are computed again.
     */
    public void onWalletTransactionListChange(ArrayList<WalletTransaction> updatedList) {
        walletTransactionList.clear();
        walletTransactionList.addAll(updatedList);
        notifyDataSetChanged();
    }
}
