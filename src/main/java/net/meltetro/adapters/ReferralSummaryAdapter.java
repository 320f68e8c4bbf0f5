/*
 * Shows a referral earnings summary as a RecyclerView list: entries typed "header" get a header
 * row with the total and previous-total values, and every other entry gets a coin row with name,
 * icon, USD value and TNC value. Tapping the header's button or title opens a single-choice dialog
 * of today, this week and this month. Picking an option goes through earningButtonHandler, which
 * updates date_range and totalEarnedSelection, redraws the header at position 0 and asks the
 * hosting ReferralSummaryActivity to reload the summary for the new range. Every header bind
 * reapplies totalEarnedSelection to the header label, and the dialog uses it as the preselected
 * option. The context must be a ReferralSummaryActivity, or the reload cast throws.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ReferralSummaryActivity;
import net.meltetro.model.ReferralHistory;
import net.meltetro.util.WalletUtils;

public class ReferralSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private  final String tag = getClass().getSimpleName();
    private ArrayList<ReferralHistory> referralHistoryList;
    private Context context;
    /**
     * date_range is the key passed to getSummary and is overwritten with "day", "week" or "month"
     * on each selection; from picks the header colours and must not be null, because setupHeaderUI
     * calls equals on it.
     */
    private String date_range, from;

    /**
     * View-type codes returned by getItemViewType and switched on when holders are created and
     * bound.
     */
    private final int HEADER = 1;
    private final int LIST = 2;
    private XunApplication application = XunApplication.getInstance();
    /**
     * Index of the chosen earnings period: 0 is today, 1 is this week, 2 is this month. It starts
     * at today and is the dialog's preselected option.
     */
    private int totalEarnedSelection = 0;

    public ReferralSummaryAdapter(ArrayList<ReferralHistory> data, Context context, String range, String from) {
        this.referralHistoryList = data;
        this.context = context;
        this.date_range = range;
        this.from = from;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact string "header" gives a header row; any other type string gives a coin
        // row. A null type throws, as a String switch does on null.
        switch (referralHistoryList.get(position).getType()) {
            case "header":
                return HEADER;
            default:
                return LIST;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // getItemViewType returns only HEADER or LIST, so one of the two cases always runs and
        // null is not returned.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case LIST:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_referral_summary_list, parent, false);
                viewHolder = new ListUIHolder(view);
                break;
            case HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_referral_summary_header, parent, false);
                viewHolder = new HeaderUIHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        final ReferralHistory item = referralHistoryList.get(listPosition);

        // The view type is derived again from the item, so the cast matches the holder class that
        // onCreateViewHolder made for this type.
        switch (getItemViewType(listPosition)) {
            case LIST:
                final ListUIHolder listUIHolder = (ListUIHolder) holder;
                setupListUI(item , listUIHolder);
                break;
            case HEADER:
                final HeaderUIHolder headerUIHolder = (HeaderUIHolder) holder;
                setupHeaderUI(item , headerUIHolder);
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return referralHistoryList.size();
    }

    private void setupHeaderUI(ReferralHistory item, HeaderUIHolder holder) {
        // Passing the holder only sets the label and skips the reload. For example, with selection
        // 1 the label becomes the this-week text and date_range becomes "week".
        earningButtonHandler(totalEarnedSelection, holder);
        holder.totalEarned.setText(item.getTotalValue());
        holder.totalEarnedPrev.setText(item.getPrevTotalValue());
        // The exact value "masterdealer" gets the gold background and gold rounded badge; any
        // other value gets white and medium grey. Both branches set both views, so a recycled
        // header never keeps the other scheme.
        if(from.equals("masterdealer")){
            holder.headerRow.setBackgroundResource(R.color.xun_gold);
            holder.totalEarnedPrevText.setBackgroundResource(R.drawable.rounded_corner_xun_gold_dark);
        }else {
            holder.headerRow.setBackgroundResource(R.color.xun_white);
            holder.totalEarnedPrevText.setBackgroundResource(R.drawable.rounded_corner_xun_medium_grey);
        }
    }

    private void setupListUI(ReferralHistory item, ListUIHolder holder) {
        holder.coinName.setText(item.getCoinName());
        holder.usd_value.setText(item.getUsdValue());
        holder.tnc_value.setText(item.getTncValue());
        // The icon is looked up by the lower-cased coin name, so "TNC" and "tnc" give the same
        // image. A null coin name would throw here.
        holder.coinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(item.getCoinName().toLowerCase()));
    }

    private class ListUIHolder extends RecyclerView.ViewHolder {

        ImageView coinImage;
        TextView coinName,usd_value,tnc_value;

        private ListUIHolder(View itemView) {
            super(itemView);

            this.coinImage = itemView.findViewById(R.id.coinImage);
            this.coinName = itemView.findViewById(R.id.coinName);
            this.usd_value = itemView.findViewById(R.id.usd_value);
            this.tnc_value = itemView.findViewById(R.id.tnc_value);
        }
    }

    class HeaderUIHolder extends RecyclerView.ViewHolder {

        TextView title,totalEarned,totalEarnedPrev,totalEarnedPrevText,headerText;
        ImageView totalEarnedButton;
        ConstraintLayout headerRow;

        private HeaderUIHolder(View itemView) {
            super(itemView);

            // title and headerText are read from the same view id, so the click target and the
            // label written by earningButtonHandler are one widget.
            this.title = itemView.findViewById(R.id.headerText);
            this.totalEarned = itemView.findViewById(R.id.totalEarned);
            this.totalEarnedPrev = itemView.findViewById(R.id.totalEarnedPrev);
            this.totalEarnedPrevText = itemView.findViewById(R.id.totalEarnedPrevText);
            this.headerText = itemView.findViewById(R.id.headerText);
            this.totalEarnedButton = itemView.findViewById(R.id.totalEarnedButton);
            this.headerRow = itemView.findViewById(R.id.headerRow);

            // The three labels are added in the same order as the cases in earningButtonHandler,
            // so a dialog index maps straight to a period.
            View.OnClickListener chooseListener = new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("");

                    List<String> data = new ArrayList<>();
                    data.add(context.getString(R.string.qr_today_earning));
                    data.add(context.getString(R.string.qr_this_week_earning));
                    data.add(context.getString(R.string.qr_this_month_earning));

                    // The chosen index is handled with a null holder, which takes the reload path
                    // rather than only relabelling.
                    builder.setSingleChoiceItems(data.toArray(new CharSequence[data.size()]), totalEarnedSelection , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            earningButtonHandler(item, null);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            };

            totalEarnedButton.setOnClickListener(chooseListener);
            title.setOnClickListener(chooseListener);
        }
    }

    /**
     * Maps a period index to its label and range key. With a holder it only writes the label, as
     * on a bind. With null it redraws the header and reloads the data for the new range. An index
     * outside 0 to 2 leaves the text empty and date_range unchanged but is still stored as the
     * selection.
     */
    final void earningButtonHandler(int i, HeaderUIHolder holder) {

        String text = "";
        Log.d(tag, "earning handler = " + i);

        switch (i) {
            case 0:
                Log.d(tag, "today's earnings");
                text = context.getString(R.string.qr_today_earning);
                this.date_range = "day";
                break;
            case 1:
                Log.d(tag, "this week's earnings");
                text = context.getString(R.string.qr_this_week_earning);
                this.date_range = "week";
                break;
            case 2:
                Log.d(tag, "this month's earnings");
                text = context.getString(R.string.qr_this_month_earning);
                this.date_range = "month";
                break;
        }

        if(holder != null) {
            holder.headerText.setText(text);
        }else {
            // The header is taken to be at position 0. The rebind runs in a later layout pass, by
            // which time totalEarnedSelection holds the new index, so the label shows the new
            // period.
            notifyItemChanged(0);
            ((ReferralSummaryActivity)context).getSummary(date_range);
        }
        // The index is stored on both paths, so the next bind and the next dialog both reflect the
        // latest choice.
        totalEarnedSelection = i;
    }
}
