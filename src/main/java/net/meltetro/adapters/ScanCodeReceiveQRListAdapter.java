/*
 * Shows received QR codes in a RecyclerView that mixes date header rows, selectable code rows and
 * an empty-state row, choosing each row's kind from the QRCode's type string. getItemViewType maps
 * that string to a view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it from the same list position. Tapping a code row runs selectAddress. It
 * loads the wallet whose type matches the code and copies the code's address, subject, amount,
 * description and date onto it. It then stores the wallet as JSON in shared preferences under
 * "myWalletData" and finishes the hosting activity.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ScanCodeReceiveQRList;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.QRCode;
import net.meltetro.model.Wallet;

public class ScanCodeReceiveQRListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference from the constructor, so changes the caller makes to this list are what
     * getItemCount, binding and selectAddress see.
     */
    private ArrayList<QRCode> QRCodeList;
    private final String tag = getClass().getSimpleName();
    private Context context;
    /**
     * The three row-kind ids below are returned by getItemViewType and switched on in
     * onCreateViewHolder and onBindViewHolder; they only need to differ from one another.
     */
    private final int HEADER = 1;
    private final int LIST = 2;
    private final int NO_RESULT = 3;
    private XunApplication application;


    @Override
    public int getItemViewType(int position) {
        // Matching is exact and case-sensitive, and any string other than "header" or "noresult"
        // becomes a selectable code row; a null type throws NullPointerException, because a switch
        // on a String dereferences it.
        switch (QRCodeList.get(position).getType()) {
            case "header":
                return HEADER;
            case "noresult":
                return NO_RESULT;
            default:
                return LIST;
        }
    }

    public ScanCodeReceiveQRListAdapter(ArrayList<QRCode> QRCodeList, Context context) {
        application = XunApplication.getInstance();
        this.QRCodeList = QRCodeList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Each row kind gets its own layout and holder class, and onBindViewHolder casts the
        // holder to the class chosen here for that same kind.
        switch (viewType) {
            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_referral_history_header, parent, false);
                viewHolder = new HeaderUIHolder(view);
                break;
            case LIST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_scan_code_receive_qr_address_list, parent, false);
                viewHolder = new ListUIHolder(view);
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
        QRCode qrCode = QRCodeList.get(position);

        // The kind is worked out again from the list item rather than read from the holder, so the
        // cast below holds only while the item at this position keeps the type it had when its
        // holder was made.
        switch (getItemViewType(position)) {
            case HEADER:
                setupHeaderUI(qrCode, (HeaderUIHolder) holder);
                break;
            case LIST:
                setupListUI(qrCode, (ListUIHolder) holder);
                break;
            case NO_RESULT:
                noResultUI(qrCode, (NoResultUIHolder) holder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return QRCodeList.size();
    }

    private void setupHeaderUI(QRCode qrCode, HeaderUIHolder ui) {
        ui.title.setText(qrCode.getDate());
    }

    private void setupListUI(QRCode qrCode, ListUIHolder ui) {
        // fall back to the address when the code has no subject
        if (TextUtils.isEmpty(qrCode.getSubject())) {
            ui.qr_subject.setText(qrCode.getAddress());
        } else {
            ui.qr_subject.setText(qrCode.getSubject());
        }

        // The second line of a code row shows the code's display-formatted date.
        ui.qr_description.setText(qrCode.getDateDisplay());

        // INVISIBLE rather than GONE keeps the tick's space reserved, so the row's text does not
        // move when the selection changes.
        if(qrCode.getSelected()) {
            ui.tick_icon.setVisibility(View.VISIBLE);
        } else {
            ui.tick_icon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs when a code row is tapped, with the holder's position at the moment of the tap, and
     * ends the screen after saving the chosen code as a wallet record.
     */
    private void selectAddress(int position) {
        QRCode qrCode = QRCodeList.get(position);

        // The anonymous ArrayList subclass's initializer block adds these column names in order;
        // they are the wallet columns read back from the database.
        ArrayList<String> columnsList = new ArrayList<String>() {
            {
                add("id");
                add("name");
                add("short_name");
                add("type");
                add("fee_type");
                add("balance");
                add("value_currency");
                add("confirmation_target");
                add("miner_fee");
                add("unit_conversion");
                add("external_address");
                add("subject");
                add("description");
                add("amount");
                add("created_date");
            }
        };

        Log.d(tag, "wallet type = " + qrCode.getWalletType());

        // escape quotes so the wallet type cannot break out of the SQL literal
        ArrayList<Wallet> allWallets = new WalletDBHelper(context).selectWalletTable(columnsList, "lower(type) = '" + qrCode.getWalletType().toLowerCase().replace("'", "''") + "'", "", "", "");
        // Only the first matching wallet is used, and the code's values overwrite its address,
        // subject, amount, description and created date before it is serialized.
        Wallet wallet = allWallets.get(0);
        wallet.setExternalAddress(qrCode.getAddress());
        wallet.setSubject(qrCode.getSubject());
        wallet.setAmount(qrCode.getCryptoValue());
        wallet.setDescription(qrCode.getDescription());
        wallet.setCreatedDate(qrCode.getDate());

        // Any earlier value under "myWalletData" in the "xunPreferences" file is replaced by this
        // serialized wallet.
        SharedPreferences sp = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String myWalletData = new Gson().toJson(wallet);

        editor.putString("myWalletData", myWalletData);
        editor.apply();
        editor.commit();

        ((ScanCodeReceiveQRList) context).finish();
    }

    /**
     * Binds nothing, so the empty-state row shows only what its inflated layout contains.
     */
    private void noResultUI(QRCode qrCode, NoResultUIHolder ui) {

    }

    /**
     * Holder for date header rows; setupHeaderUI writes the QRCode's date into title.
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

    private class NoResultUIHolder extends RecyclerView.ViewHolder {
        TextView noresult;

        private NoResultUIHolder(View view) {
            super(view);
            noresult = view.findViewById(R.id.no_result);
        }
    }

    /**
     * Holder for code rows. The tap listener is attached once when the holder is made, and
     * getAdapterPosition is read at tap time, so a recycled holder acts on whichever item it
     * currently shows.
     */
    private class ListUIHolder extends RecyclerView.ViewHolder {
        ConstraintLayout qrListRow;
        TextView qr_subject;
        TextView qr_description;
        ImageView tick_icon;

        private ListUIHolder(View view) {
            super(view);
            qrListRow = view.findViewById(R.id.qrListRow);
            qr_subject = view.findViewById(R.id.qr_subject);
            qr_description = view.findViewById(R.id.qr_description);
            tick_icon = view.findViewById(R.id.tick_icon);

            View.OnClickListener onClickConstraintLayout = view1 -> selectAddress(getAdapterPosition());

            qrListRow.setOnClickListener(onClickConstraintLayout);
        }
    }
}
