/*
 * Supplies the rows of a marketplace currency picker list, one row per listing, each with a label,
 * an icon and a tick mark. The type string fixed in the constructor decides how each row's label
 * and icon are drawn: "currency", "filter", "payment_method", or any other value as a default. The
 * selected array lives in the adapter and is read on every bind, so rows only show new ticks after
 * the list redraws. Row views are recycled, with their child lookups cached in each view's tag.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

public class MarketplaceCurrencyListAdapter extends ArrayAdapter<MarketplaceCurrencyListing> implements View.OnClickListener {

    /**
     * The same list handed to the superclass, so getCount reflects any change made to it.
     */
    private ArrayList<MarketplaceCurrencyListing> dataSet;
    Context mContext;
    XunApplication application;
    private String type;
    /**
     * Entries are matched against the upper-cased symbol, the name as-is or upper-cased, and the
     * upper-cased currency id.
     */
    private String[] selectedCurrency;
    private boolean showImage;

    // View lookup cache
    private static class ViewHolder {
        TextView currencyNameTV;
        ImageView currencyImage;
        ImageView currencyTick;

    }

    public MarketplaceCurrencyListAdapter(ArrayList<MarketplaceCurrencyListing> data, Context context, String type, XunApplication application, String[] selectedCurrency, boolean showImage) {
        super(context, R.layout.marketplace_currency_list_row, data);
        this.dataSet = data;
        this.mContext = context;
        this.type = type;
        this.application = application;
        this.selectedCurrency = selectedCurrency;
        this.showImage = showImage;
    }

    /**
     * Replaces only the reference; rows already on screen keep their old ticks until they are
     * bound again.
     */
    public void setSelectedCurrency(String[] selectedCurrency) {
        this.selectedCurrency = selectedCurrency;
    }

    public String[] getSelectedCurrency() {
        return selectedCurrency;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        MarketplaceCurrencyListing dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        // A fresh row is inflated and its child views looked up once; a recycled row gets them
        // back from its tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.marketplace_currency_list_row, parent, false);
            viewHolder.currencyNameTV = convertView.findViewById(R.id.currencyName);
            viewHolder.currencyTick = convertView.findViewById(R.id.currencyTick);
            viewHolder.currencyImage = convertView.findViewById(R.id.currencyImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Visibility is set on every bind rather than at inflation, because row views are reused
        // for other positions.
        viewHolder.currencyImage.setVisibility(View.VISIBLE);
        // The type is compared after lower-casing, so "Currency" and "CURRENCY" both take this
        // branch.
        if (type.toLowerCase().equals("currency")) {
            viewHolder.currencyNameTV.setText(dataModel.getCurrencyId().toUpperCase());
            viewHolder.currencyImage.setImageResource(MarketplaceUtil.getCoinImage(type, dataModel.getSymbol().toUpperCase()));
        } else if (type.toLowerCase().equals("filter")) {
            viewHolder.currencyNameTV.setText(dataModel.getName());
            viewHolder.currencyImage.setImageBitmap(WalletUtils.getWalletImageDrawable(dataModel.getSymbol()));
        } else {
            viewHolder.currencyNameTV.setText(dataModel.getSymbol().toUpperCase());
            viewHolder.currencyImage.setImageBitmap(WalletUtils.getWalletImageDrawable(dataModel.getSymbol().toLowerCase()));
            if (type.toLowerCase().equals("payment_method")) {
                // A name of "Bank Transfer" gives "bank_transfer" followed by whatever suffix
                // getIconFileType derives from the listing's image value.
                String image_filename = dataModel.getName().toLowerCase().replace(" ", "_") + General.getIconFileType(dataModel.getImage());
                ContextWrapper cw = new ContextWrapper(mContext);
                // getDir gives an app-private directory named payment_method_icon, where the icon
                // file is looked for by that name.
                File directory = cw.getDir("payment_method_icon", Context.MODE_PRIVATE);
                File myPath = new File(directory, image_filename);
                Bitmap paymentIconImage = General.getImageFromFile(mContext, myPath, dataModel.getImage(), "payment_method_icon", image_filename, false);
                // A null result from getImageFromFile sends the row to the bank fallback.
                if (paymentIconImage != null) {
                    viewHolder.currencyImage.setImageBitmap(paymentIconImage);
                } else {
                    // The fallback goes to the background, so the wallet image set above stays as
                    // the foreground image.
                    viewHolder.currencyImage.setBackgroundResource(R.drawable.default_bank);
                }
            }
        }
        // A tick shows if any of the four forms is in the array; e.g. selected {"BTC"} with symbol
        // "btc" matches via the upper-cased symbol.
        if (Arrays.asList(selectedCurrency).contains(dataModel.getSymbol().toUpperCase()) || Arrays.asList(selectedCurrency).contains(dataModel.getName().toUpperCase()) || Arrays.asList(selectedCurrency).contains(dataModel.getName()) || Arrays.asList(selectedCurrency).contains(dataModel.getCurrencyId().toUpperCase()))
            viewHolder.currencyTick.setVisibility(View.VISIBLE);
        else
            viewHolder.currencyTick.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public int getCount() {
        // Counts from dataSet rather than the superclass.
        return dataSet.size();
    }
}
