/*
 * Builds the referral settings list as one RecyclerView over Referral items, where each item's
 * type string picks one of five row kinds: header, add, share, referral entry or empty state.
 * getItemViewType maps the string to a view type, onCreateViewHolder inflates the layout for it,
 * and onBindViewHolder fills the row through a per-kind setup method. Only header and referral
 * rows get data from their item. Tapping the share row opens ReferralShareActivity through the
 * stored context.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ReferralShareActivity;
import net.meltetro.model.Referral;
import net.meltetro.util.General;

public class SettingReferralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, so the caller adds or removes rows by changing this list and then
     * notifying the adapter.
     */
    private ArrayList<Referral> referralList;
    private final String tag = getClass().getSimpleName();
    private Context context;
    /**
     * The five row-kind ids below are returned by getItemViewType and used as switch cases when
     * creating and binding holders; they only need to differ from one another.
     */
    private final int HEADER = 1;
    private final int ADD = 2;
    private final int SHARE = 3;
    private final int REFERRAL = 4;
    private final int NO_RESULT = 5;
    private XunApplication application;

    @Override
    public int getItemViewType(int position) {
        // Exact, case-sensitive match on the item's type, so for example "Header" fits none of the
        // named cases.
        switch (referralList.get(position).getType()) {
            case "header":
                return HEADER;
            case "add":
                return ADD;
            case "share":
                return SHARE;
            case "referral":
                return REFERRAL;
            case "noresult":
                return NO_RESULT;
            default:
                return 0;
        }
    }

    public SettingReferralAdapter(ArrayList<Referral> referralList, Context context) {
        this.context = XunApplication.getContext();
        application = XunApplication.getInstance();
        this.referralList = referralList;
        // This assignment replaces the application context set two lines above, so shareQRCode and
        // setupReferralUI both use the context the caller passes in.
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Each row kind has its own layout and holder class, and the cast in onBindViewHolder
        // relies on this same pairing.
        switch (viewType) {
            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_setting_referral_header, parent, false);
                viewHolder = new HeaderUIHolder(view);
                break;
            case ADD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_setting_referral_add, parent, false);
                viewHolder = new AddUIHolder(view);
                break;
            case SHARE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_setting_referral_share, parent, false);
                viewHolder = new ShareUIHolder(view);
                break;
            case REFERRAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_setting_referral_list, parent, false);
                viewHolder = new ReferralUIHolder(view);
                break;
            case NO_RESULT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_result, parent, false);
                viewHolder = new NoResultUIHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Referral referral = referralList.get(position);

        // The kind is derived again from the item at this position, so each cast matches only
        // while the item's type is unchanged since its holder was created.
        switch (getItemViewType(position)) {
            case HEADER:
                setupHeaderUI(referral, (HeaderUIHolder) holder);
                break;
            case ADD:
                setupAddUI(referral, (AddUIHolder) holder);
                break;
            case SHARE:
                setupShareUI(referral, (ShareUIHolder)holder);
                break;
            case REFERRAL:
                setupReferralUI(referral, (ReferralUIHolder) holder);
                break;
            case NO_RESULT:
                noResultUI(referral, (NoResultUIHolder) holder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return referralList.size();
    }

    /**
     * Header rows reuse the item's username field as their title text.
     */
    private void setupHeaderUI(Referral referral, HeaderUIHolder ui) {
        ui.title.setText(referral.getUsername());
    }

    /**
     * Add rows bind nothing; their text and image come from the inflated layout alone.
     */
    private void setupAddUI(Referral referral, AddUIHolder ui) {

    }

    /**
     * Share rows need no binding, because their only behaviour, the tap, is wired in
     * ShareUIHolder.
     */
    private void setupShareUI(Referral referral, ShareUIHolder ui) {
        //nothing to configure for now
    }

    /**
     * Reached only from the share row's click listener. It starts ReferralShareActivity with an
     * intent that carries no extras.
     */
    private void shareQRCode() {
        Log.d(tag, "share qr code");

        Intent shareReferralCode = new Intent(context, ReferralShareActivity.class);
        context.startActivity(shareReferralCode);
    }

    /**
     * Fills in the name and phone number from the item. The picture call passes the context,
     * screen density and target ImageView, with null for all five remaining arguments.
     */
    private void setupReferralUI(Referral referral, ReferralUIHolder ui) {
        ui.username.setText(referral.getUsername());
        ui.phonenumber.setText(referral.getPhonenumber());
        General.displayPersonalPicture(context, application.getScreenDensity(), null, ui.referralImage, null, null, null, null);
    }

    /**
     * Binds nothing, so the empty-state row shows only its layout's content.
     */
    private void noResultUI(Referral referral, NoResultUIHolder ui) {

    }

    /**
     * Holder for header rows; only title is written during binding.
     */
    private class HeaderUIHolder extends RecyclerView.ViewHolder {
        TextView title;
        ConstraintLayout headerRow;

        private HeaderUIHolder(View view) {
            super(view);
            title = view.findViewById(R.id.headerText);
            headerRow = view.findViewById(R.id.headerRow);
        }
    }

    /**
     * Holder for add rows; it looks up its views but attaches no listener.
     */
    private class AddUIHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView addImage;
        ConstraintLayout addRow;

        private AddUIHolder(View view) {
            super(view);
            title = view.findViewById(R.id.addText);
            addImage = view.findViewById(R.id.addImage);
            addRow = view.findViewById(R.id.addRow);
        }
    }

    /**
     * Holder for the share row. Its listener is set once here, and because it ignores position,
     * any share row opens the same share screen.
     */
    private class ShareUIHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView shareImage;
        ConstraintLayout shareRow;

        private ShareUIHolder(View view) {
            super(view);
            title = view.findViewById(R.id.shareText);
            shareImage = view.findViewById(R.id.shareImage);
            shareRow = view.findViewById(R.id.shareRow);

            View.OnClickListener shareOnClick = view1 -> shareQRCode();

            shareRow.setOnClickListener(shareOnClick);
        }
    }

    /**
     * Holder for referral entries; setupReferralUI writes the name, the number and the picture
     * into these views.
     */
    private class ReferralUIHolder extends RecyclerView.ViewHolder {
        TextView username;
        TextView phonenumber;
        ImageView referralImage;
        ConstraintLayout referralRow;

        private ReferralUIHolder(View view) {
            super(view);
            username = view.findViewById(R.id.referralName);
            phonenumber = view.findViewById(R.id.referralNumber);
            referralImage = view.findViewById(R.id.referralImage);
            referralRow = view.findViewById(R.id.referralListRow);
        }
    }

    /**
     * Holder for the empty-state row; its text view is looked up but never written.
     */
    private class NoResultUIHolder extends RecyclerView.ViewHolder {
        TextView noresult;

        private NoResultUIHolder(View view) {
            super(view);
            noresult = view.findViewById(R.id.no_result);
        }
    }
}
