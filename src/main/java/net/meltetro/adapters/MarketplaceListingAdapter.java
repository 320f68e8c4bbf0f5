/*
 * Builds the rows of a marketplace offer list, each showing the trader's avatar and nickname,
 * price, currency pair, trade count, rating, limit range and a strip of payment-method icons. Each
 * bind reads marketplace settings from the shared application object. For each row it works out a
 * flag from whether the application knows a short crypto name for the listing's currency. That
 * flag picks the price formatting and the icon set. The list type given at construction decides
 * whether limits are shown in the accept currency or in the crypto currency.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.MarketplaceListing;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketplaceListingAdapter extends ArrayAdapter<MarketplaceListing> implements View.OnClickListener {

    private ArrayList<MarketplaceListing> dataSet;
    Context mContext;
    XunApplication application;
    private String listType;
    /**
     * Rewritten at the start of each row's bind, so it only holds the value for the row currently
     * being drawn.
     */
    private boolean isC2F;

    // View lookup cache
    private static class ViewHolder {
        ImageView userProfilePicImg;
        EmojiTextView userNameETV;
        TextView tradeValueTV, ratingValueTV, limitValueTV, priceValueTV, currencyValueTV;
        LinearLayout bankListLinearLayout;
    }

    /**
     * listType is compared case-insensitively later, where only "sell" is singled out.
     */
    public MarketplaceListingAdapter(ArrayList<MarketplaceListing> data, Context context, XunApplication application, String listType) {
        super(context, R.layout.adapter_marketplace, data);
        this.dataSet = data;
        this.mContext = context;
        this.application = application;
        this.listType = listType;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        MarketplaceListing dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        // Inflate and cache child lookups once; recycled rows take their holder from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_marketplace, parent, false);
            viewHolder.userProfilePicImg = convertView.findViewById(R.id.userProfilePic);
            viewHolder.userNameETV = convertView.findViewById(R.id.userName);
            viewHolder.tradeValueTV = convertView.findViewById(R.id.tradeValue);
            viewHolder.ratingValueTV = convertView.findViewById(R.id.ratingValue);
            viewHolder.limitValueTV = convertView.findViewById(R.id.limitValue);
            viewHolder.priceValueTV = convertView.findViewById(R.id.priceValue);
            viewHolder.currencyValueTV = convertView.findViewById(R.id.currencyValue);
            viewHolder.bankListLinearLayout = convertView.findViewById(R.id.bankListLinearLayout);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MarketplaceUtil.displayMarketplaceUserImage(mContext, dataModel.getUsername(), viewHolder.userProfilePicImg);

        // An empty name, e.g. for a currency the application has no short name for, makes isC2F
        // true.
        String symbolCurrency = application.getMarketplaceCurrencyName("cryptocurrencyShortName", dataModel.getCurrency());
        isC2F = symbolCurrency.equals("");

        viewHolder.userNameETV.setText(dataModel.getNickname());
        // When the default accept type is not "cryptocurrency", comma formatting is used with a
        // flag that is false for C2F rows. When it is "cryptocurrency", the price goes through
        // strimToEightDp.
        if (!application.getMarketplaceDefaultAcceptCurrencyType().equals("cryptocurrency"))
            viewHolder.priceValueTV.setText(General.formatNumberWithCommas(dataModel.getPrice(), (isC2F ? false : true)));
        else {
            viewHolder.priceValueTV.setText(General.strimToEightDp(dataModel.getPrice()));
        }
        // Settings "usd" and "btc" give "USD/BTC", the same for every row.
        viewHolder.currencyValueTV.setText(application.getMarketplaceDefaultAcceptCurrency().toUpperCase() + "/" + application.getMarketplaceDefaultCryptoCurrency().toUpperCase());
        viewHolder.tradeValueTV.setText(dataModel.getTotalTrade());
        // A rating of 4 out of 5 shows as "4/5".
        viewHolder.ratingValueTV.setText(dataModel.getUserRating() + "/" + dataModel.getMaxRating());

        // "sell" rows show min-max in the accept currency; every other type uses the crypto
        // min-max values.
        if (listType.toLowerCase().equals("sell")) {
            viewHolder.limitValueTV.setText(dataModel.getMin() + "-" + dataModel.getMax() + " " + application.getMarketplaceDefaultAcceptCurrency());
        } else {
            viewHolder.limitValueTV.setText(dataModel.getBigDecMinCryptoCurrency() + "-" + dataModel.getBigDecMaxCryptoCurrency() + " " + application.getMarketplaceDefaultCryptoCurrency());
        }

        // Show bank icons
        viewHolder.bankListLinearLayout.removeAllViews();
        // One params object is sized from the current activity's dimensions and shared by every
        // icon in this row.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.banklist_width), application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.banklist_height));
        String paymentMethodString = dataModel.getPaymentMethod();
        try {
            // The payment method string is expected to be a JSON array of objects, each carrying a
            // "name".
            JSONArray arr = new JSONArray(paymentMethodString);
            for (int i = 0; i < arr.length(); i++) {
                // Each element is re-parsed from its string form into its own object.
                JSONObject jsonObj = new JSONObject(arr.get(i).toString());
                String name = jsonObj.getString("name");
                // Add bank icons
                ImageView bankImageView = new ImageView(mContext);
                // Non-C2F rows draw escrow icons for the method name; C2F rows draw bank icons.
                if (!isC2F)
                    bankImageView.setImageResource(MarketplaceUtil.getDrawableImage(name, "escrow"));
                else
                    bankImageView.setImageResource(MarketplaceUtil.getDrawableImage(name, "bank"));
                bankImageView.setLayoutParams(lparams);
                bankImageView.setPadding(0, 5, 5, 0);
                viewHolder.bankListLinearLayout.addView(bankImageView);
            }
        } catch (Exception e) {
            // A parse failure stops the loop but keeps the icons already added; e.g. if the third
            // entry lacks "name", the first two still show.
            Log.i("test", e.getLocalizedMessage());
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Counts from dataSet, the list given to the superclass.
        return dataSet.size();
    }
}
