/*
 * Lists wallets for the user to pick a coin. Entries typed "header" use the header layout, and
 * every other entry shows the coin name and icon. Tapping a coin row saves the whole wallet as
 * JSON in the "xunPreferences" shared preferences under "myWalletData" and then finishes the
 * hosting ScanCodeChooseCoinActivity. When qr_type is "chooseCoin", it first sets a RESULT_OK
 * result carrying the wallet's id, type and name. The context must be that activity, or the casts
 * in goToInput throw.
 */
package net.meltetro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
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
import net.meltetro.activity.ScanCodeChooseCoinActivity;
import net.meltetro.model.Wallet;
import net.meltetro.util.WalletUtils;

public class ScanCodeChooseCoinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private  final String tag = getClass().getSimpleName();
    private ArrayList<Wallet> scancode_list;
    private Context context;
    /**
     * Decides what happens after a pick: "myqrreceive", "chooseCoin" or any other value. It must
     * not be null, because goToInput calls equals on it.
     */
    private String qr_type;

    private final int HEADER = 1;
    private final int LIST = 2;

    private XunApplication application = XunApplication.getInstance();

    public ScanCodeChooseCoinAdapter(ArrayList<Wallet> scancode_list, Context context, String qr_type) {
        this.scancode_list = scancode_list;
        this.context = context;
        this.qr_type = qr_type;
    }

    @Override
    public int getItemViewType(int position) {
        // Only "header" gives the header layout; every other type, including coin types, gives a
        // selectable coin row.
        switch (scancode_list.get(position).getType()) {
            case "header":
                return HEADER;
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
                        .inflate(R.layout.activity_scan_code_choose_coin_list, parent, false);
                viewHolder = new ListUIHolder(view);
                break;
            case HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_scan_code_choose_coin_header, parent, false);
                viewHolder = new HeaderUIHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        final Wallet item = scancode_list.get(listPosition);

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
        return scancode_list.size();
    }

    /**
     * Header rows are shown exactly as inflated; no item data is bound to them.
     */
    private void setupHeaderUI(Wallet item, HeaderUIHolder holder) {

    }

    private void setupListUI(Wallet item, ListUIHolder holder) {

        String coin_name = item.getName();

        Log.d(tag, "coinname = " + coin_name);

        // Both the literal text "null" and an empty name count as missing, and the wallet type is
        // shown instead. For example, name "" with type "BTC" shows "BTC". A real null name would
        // throw on equals.
        if(coin_name.equals("null") || coin_name.length() == 0) {
            coin_name = item.getType();
        }

        holder.coinName.setText(coin_name);
        // The icon is looked up by the wallet's short name as it is, with no lower-casing.
        holder.coinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(item.getShortName()));
    }

    /**
     * Saves the wallet at the given position for other screens to read, then closes the picker.
     * The steps depend on qr_type.
     */
    private void goToInput(final int position) {

        Wallet item = scancode_list.get(position);
        Log.d(tag , "currency = " + item.getPhysicalValueCurrency());
        SharedPreferences myPrefs = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        Gson gson = new Gson();
        // The whole Wallet object is serialized, so a reader can rebuild the full wallet from the
        // single "myWalletData" key.
        String my_wallet = gson.toJson(item);
        prefsEditor.putString("myWalletData", my_wallet);
        prefsEditor.apply();
        // commit writes synchronously, so the stored wallet is on disk before the activity
        // finishes below.
        prefsEditor.commit();

        // "myqrreceive" and any unknown qr_type only finish the activity. Only "chooseCoin"
        // returns the selection to the caller through the result intent.
        if(qr_type.equals("myqrreceive")) {
            ((ScanCodeChooseCoinActivity)context).finish();
        }else if (qr_type.equals("chooseCoin")){

            // The caller reads these three extras from the RESULT_OK intent. The full wallet is
            // also available from shared preferences.
            Intent data = new Intent();
            data.putExtra("walletID", item.getId());
            data.putExtra("coinType", item.getType());
            data.putExtra("walletName", item.getName());

            ((ScanCodeChooseCoinActivity)context).setResult(Activity.RESULT_OK, data);

            ((ScanCodeChooseCoinActivity)context).finish();
        }else {
            ((ScanCodeChooseCoinActivity)context).finish();
        }
    }

    private class ListUIHolder extends RecyclerView.ViewHolder {

        ImageView coinImage;
        TextView coinName;

        ConstraintLayout chooseCoinRow;

        private ListUIHolder(View itemView) {
            super(itemView);

            this.coinImage = itemView.findViewById(R.id.coinImage);
            this.coinName = itemView.findViewById(R.id.coinName);
            this.chooseCoinRow = itemView.findViewById(R.id.chooseCoinRow);

            // The position is read when the row is tapped, not when it is bound, so a row moved
            // since binding still resolves to its current item.
            View.OnClickListener chooseListener = new View.OnClickListener() {
                public void onClick(View v) {
                    goToInput(getAdapterPosition());
                }
            };

            // Only the chooseCoinRow container takes taps; taps elsewhere in the row do nothing.
            chooseCoinRow.setOnClickListener(chooseListener);
        }
    }

    private class HeaderUIHolder extends RecyclerView.ViewHolder {

        TextView title;
        ConstraintLayout headerRow;

        private HeaderUIHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.headerText);
            this.headerRow = itemView.findViewById(R.id.headerRow);
        }
    }
}
