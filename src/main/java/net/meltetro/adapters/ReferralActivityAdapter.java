/*
 * Shows referral history as a mixed list. Each ReferralHistory carries a type string, "header",
 * "list" or "noresult", that picks its row layout. getItemViewType maps that string to an int,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder gets the type
 * again and passes the item to the matching setup method. Header rows show a date. List rows show
 * a user name, time, a USD value, a tnc value and an avatar. No-result rows show only what their
 * layout contains.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.ReferralHistory;
import net.meltetro.util.General;

public class ReferralActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String tag = getClass().getSimpleName();

    /**
     * View type codes; the values only need to be distinct.
     */
    private final int HEADER = 1;
    private final int LIST = 2;
    private final int NO_RESULT = 3;

    private XunApplication application;
    private Context context;
    private ArrayList<ReferralHistory> referralHistoryList;

    public ReferralActivityAdapter(ArrayList<ReferralHistory> referralHistoryList, Context context) {
        // The application instance is used only for its screen density when drawing avatars.
        application = XunApplication.getInstance();
        this.referralHistoryList = referralHistoryList;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {

        // The type is first reduced to a known string, and anything unmatched falls to LIST. For
        // example, a type of "summary" is bound as a list row.
        String value = "";

        if (referralHistoryList.get(position).getType().equals("header")) {
            value = "header";
        } else if (referralHistoryList.get(position).getType().equals("list")) {
            value = "list";
        } else if (referralHistoryList.get(position).getType().equals("noresult")) {
            value = "noresult";
        }

        switch (value) {
            case "header":
                return HEADER;
            case "list":
                return LIST;
            case "noresult":
                return NO_RESULT;
            default:
                return LIST;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;

        // viewType always comes from getItemViewType, which returns only 1, 2 or 3.
        switch(viewType) {
            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_referral_history_header, parent, false);
                viewHolder = new HeaderUIHolder(view);
                break;
            case LIST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_referral_history_list, parent, false);
                viewHolder = new ListUIHolder(view);
                break;
            case NO_RESULT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_result, parent, false);
                viewHolder = new NoResultUIHolder(view);
                break;
            default:
                viewHolder = null;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ReferralHistory referralHistory = referralHistoryList.get(position);

        // RecyclerView binds a holder only at a position whose view type matches the one it was
        // created for, so each cast below matches the holder made for that type.
        switch (getItemViewType(position)) {
            case HEADER:
                setupHeaderUI(referralHistory, (HeaderUIHolder) viewHolder);
                break;
            case LIST:
                setupListUI(referralHistory, (ListUIHolder) viewHolder);
                break;
            case NO_RESULT:
                noResultUI(referralHistory, (NoResultUIHolder) viewHolder);
                break;
            default:
                break;
        }

    }

    @Override
    public int getItemCount() {
        return referralHistoryList.size();
    }

    private class HeaderUIHolder extends RecyclerView.ViewHolder {

        ConstraintLayout headerRow;
        TextView title;

        private HeaderUIHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.headerText);
            headerRow = itemView.findViewById(R.id.headerRow);
        }

    }

    private class ListUIHolder extends RecyclerView.ViewHolder {

        ImageView userimage;
        TextView username;
        TextView time;
        TextView usd_value;
        TextView tnc_value;

        private ListUIHolder(View itemView) {
            super(itemView);
            userimage = itemView.findViewById(R.id.userImage);
            username = itemView.findViewById(R.id.userName);
            time = itemView.findViewById(R.id.history_time);
            usd_value = itemView.findViewById(R.id.usd_value);
            tnc_value = itemView.findViewById(R.id.tnc_value);
        }

    }

    private class NoResultUIHolder extends RecyclerView.ViewHolder {

        TextView noresult;

        private NoResultUIHolder(View itemView) {
            super(itemView);
            noresult = itemView.findViewById(R.id.no_result);
        }

    }

    private void setupHeaderUI(ReferralHistory referralHistory, HeaderUIHolder viewHolder) {
        viewHolder.title.setText(referralHistory.getDate());
    }

    private void setupListUI(ReferralHistory referralHistory, ListUIHolder viewHolder) {

        viewHolder.username.setText(referralHistory.getUsername());
        viewHolder.time.setText(referralHistory.getDate());
        viewHolder.usd_value.setText(referralHistory.getUsdValue());
        viewHolder.tnc_value.setText(referralHistory.getTncValue());

        // Hands the image read from the item's image path and the user name to
        // General.displayPersonalPicture, with userimage as the target view and the app's screen
        // density.
        General.displayPersonalPicture(context, application.getScreenDensity(), null, viewHolder.userimage,
                General.readImageFile(referralHistory.getImagePath()), referralHistory.getUsername(), "", "");

    }

    /**
     * The no-result layout is shown unchanged, so nothing is bound here.
     */
    private void noResultUI(ReferralHistory referralHistory, NoResultUIHolder viewHolder) {
    }

}
