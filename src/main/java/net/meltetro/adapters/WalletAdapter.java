/*
 * Shows a list of wallets as RecyclerView rows and reports a tapped wallet to a registered
 * listener. For each row, onBindViewHolder reads the Wallet at that position and fills in the
 * name, icon and crypto balance, and its value in a physical currency. It also fills an optional
 * live-price line whose arrow and colour follow the sign of the price change. WalletItem caches
 * the row's views and turns a tap into a WalletAdapterInterface callback, using the current
 * adapter position. The adapter and any caller that passed the list in share the same walletList
 * object, and onWalletListChange refills that object in place.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Wallet;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses the typed WalletItem holder, so the bind method reaches the cached views without casts.
 */
public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.WalletItem> {

    private static final String TAG = "WalletAdapter";

    /**
     * The same list object given to the constructor, so changes made here or by the caller are
     * seen by both; it is read by position in both binding and clicks.
     */
    private ArrayList<Wallet> walletList;
    /**
     * Stays null until setOnWalletClickListener is called, and row taps do nothing while it is
     * null.
     */
    private WalletAdapterInterface walletClickListener;
    /**
     * Taken from the application context so the adapter does not hold an Activity; the cast throws
     * ClassCastException if the app's Application class is not XunApplication.
     */
    private XunApplication application;


    public WalletAdapter(ArrayList<Wallet> walletList, Context context) {
        this.walletList = walletList;
        this.application = (XunApplication) context.getApplicationContext();
    }

    @Override
    public WalletAdapter.WalletItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_wallet, parent, false);
        return new WalletItem(view);
    }

    @Override
    public void onBindViewHolder(WalletAdapter.WalletItem holder, int position) {
        Wallet wallet = walletList.get(position);
        String mName = wallet.getName();

        // Falls back to the wallet type when the name is the literal text "null" or empty; for
        // example, name "" with type "Bitcoin" shows "Bitcoin".
        if (mName.equals("null") || mName.length()==0)
        {
            mName = wallet.getType();
        }

        holder.walletName.setText(mName);
        holder.walletImage.setImageBitmap(WalletUtils.getWalletImageDrawable(wallet.getShortName().toLowerCase()));

        // toPlainString keeps small amounts out of scientific notation, so a balance of 0.00000001
        // shows as "0.00000001 BTC" rather than "1E-8 BTC".
        holder.cryptoBalance.setText(wallet.getCryptoBalanceInBigD().toPlainString() + " " + wallet.getShortName());
        holder.physicalValue.setText(wallet.getCurrencyDisplay());

        // The live-price row is shown only when a price is present; otherwise it is set to GONE so
        // a recycled row does not keep an old price.
        if (StringUtils.isNotBlank(wallet.getLivePrice())) {
            holder.clLivePriceRow.setVisibility(View.VISIBLE);

            // Stays 0 when the percent is blank, so the text then ends in "(0.00%)" with the
            // neutral black arrow.
            double livePricePercentInDouble = 0.0;

            String prepend = "";
            if (StringUtils.isNotBlank(wallet.getLivePricePercent())) {
                livePricePercentInDouble = Double.parseDouble(wallet.getLivePricePercent());
                // Only positive changes get a "+", because String.format already prints the "-"
                // for negatives; "1.234" gives "+1.23" and "-0.5" gives "-0.50". A non-numeric
                // percent makes parseDouble throw NumberFormatException.
                if (livePricePercentInDouble > 0) {
                    prepend = "+";
                    holder.ivLivePriceArrowUpDown.setBackgroundResource(R.drawable.arrow_up);
                    holder.tvLivePrice.setTextColor(application.getApplicationContext().getResources().getColor(R.color.wallet_live_price_up));
                } else if(livePricePercentInDouble == 0) {
                    holder.ivLivePriceArrowUpDown.setBackgroundResource(R.drawable.arrow_black);
                    prepend = "";
                    holder.tvLivePrice.setTextColor(application.getApplicationContext().getResources().getColor(R.color.xun_black));
                } else {
                    holder.ivLivePriceArrowUpDown.setBackgroundResource(R.drawable.price_down);
                    prepend = "";
                    holder.tvLivePrice.setTextColor(application.getApplicationContext().getResources().getColor(R.color.wallet_live_price_down));
                }
            } else {
                holder.ivLivePriceArrowUpDown.setBackgroundResource(R.drawable.arrow_black);
                holder.tvLivePrice.setTextColor(application.getApplicationContext().getResources().getColor(R.color.xun_black));
            }

            // For example, price "9000", unit "USD" and percent "1.234" produce "9000 USD
            // (+1.23%)".
            holder.tvLivePrice.setText(wallet.getLivePrice()+" "+ wallet.getLivePriceUnit() +" (" + prepend + String.format("%.2f", livePricePercentInDouble) +"%)");
        } else {
            holder.clLivePriceRow.setVisibility(View.GONE);
        }

        // A balance that parses to zero gets the "nil" colours. Both branches set both colours
        // because holders are reused, so a row must not keep the colour of a previous wallet.
        if (Double.parseDouble(wallet.getCryptoBalance()) == 0) {
            holder.cryptoBalance.setTextColor(
                    application.getApplicationContext().getResources().getColor(
                            R.color.cryptocurrency_value_nil));
            holder.physicalValue.setTextColor(
                    application.getApplicationContext().getResources().getColor(
                            R.color.physical_currency_value_nil));
        } else {
            holder.cryptoBalance.setTextColor(
                    application.getApplicationContext().getResources().getColor(
                            R.color.xun_black));
            holder.physicalValue.setTextColor(
                    application.getApplicationContext().getResources().getColor(
                            R.color.xun_black));
        }

    }

    @Override
    public int getItemCount() {
        return walletList.size();
    }

    private Drawable getCryptocurrencyImage(String shortName) {
        Drawable drawable;
        switch (shortName.toUpperCase()) {
            case "BTC":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.wallet_bitcoin);
                break;
            case "ETH":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.wallet_ethereum);
                break;
            case "DASH":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.wallet_dash);
                break;
            case "BCH":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.bitcoin_cash);
                break;
            case "TNC":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.tnc_coin);
                break;
            case "EUR2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.eur2);
                break;
            case "HKD2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.hkd2);
                break;
            case "WON2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.won2);
                break;
            case "SGD2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.sgd2);
                break;
            case "RMB2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.rmb2);
                break;
            case "LTC":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.lite_wallet);
                break;
            case "MYC":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.mycoin);
                break;
            case "MYR2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.myr2);
                break;
            case "YEN2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.yen2);
                break;
            case "USD2":
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.usd2);
                break;
            default:
                drawable = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.default_coin_icon);
                Log.w(TAG, "Resource drawable unavailable for " + shortName);
                break;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if(drawable != null)
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);

        return drawable;

    }

    /**
     * Looks up the row's views once per inflated layout and makes the whole row the tap target.
     */
    public class WalletItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView walletName, cryptoBalance, physicalValue, tvLivePrice;
        private ImageView walletImage, ivLivePriceArrowUpDown;
        private ConstraintLayout clLivePriceRow;

        public WalletItem(View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            walletImage = itemView.findViewById(R.id.wallet_image);
            walletName = itemView.findViewById(R.id.wallet_name);
            cryptoBalance = itemView.findViewById(R.id.wallet_crypto_balance);
            physicalValue = itemView.findViewById(R.id.wallet_physical_value);
            tvLivePrice = itemView.findViewById(R.id.tvLivePrice);
            ivLivePriceArrowUpDown = itemView.findViewById(R.id.ivLivePriceArrowUpDown);

            clLivePriceRow = itemView.findViewById(R.id.clLivePriceRow);

        }

        @Override
        public void onClick(View v) {
            if (walletClickListener != null) {
                // getAdapterPosition returns NO_POSITION (-1) while the item is removed or a data
                // change has not yet been laid out, and indexing the list with it would throw.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // Built the same way as the balance text in onBindViewHolder, for example "0.5
                    // ETH".
                    String cryptoBalance = walletList.get(getAdapterPosition()).getCryptoBalanceInBigD().toPlainString()
                            + " " + walletList.get(getAdapterPosition()).getShortName();
                    // Passes the raw getName value, not the type fallback shown in the row, so the
                    // listener can receive "null" or an empty name.
                    walletClickListener.onWalletClick(walletList.get(getAdapterPosition()).getId(), cryptoBalance,
                            walletList.get(getAdapterPosition()).getPhysicalValueCurrency(),
                            walletList.get(getAdapterPosition()).getName(),
                            walletList.get(getAdapterPosition()).getShortName(),
                            walletList.get(getAdapterPosition()).getUnitChange().toString());
                }
            }
        }
    }

    /**
     * Callback for wallet taps; all values arrive as strings, including unitChange, which is
     * passed through toString.
     */
    public interface WalletAdapterInterface {
        void onWalletClick(String Id, String cryptoBalance, String physicalValueCode, String walletName, String shortName, String unitChange);
    }

    /**
     * Replaces any earlier listener; passing null turns tap handling off.
     */
    public void setOnWalletClickListener(WalletAdapterInterface listener) {
        walletClickListener = listener;
    }

    /**
     * Empties and refills the shared list in place rather than swapping the reference, then
     * rebinds every row with notifyDataSetChanged.
     */
    public void onWalletListChange(ArrayList<Wallet> newList) {
        walletList.clear();
        walletList.addAll(newList);
        notifyDataSetChanged();
    }
}
