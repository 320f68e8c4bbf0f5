package net.meltetro.util;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Country;

/**
 * Adapter over a country list that filter() can narrow by name. tempListData keeps the full set
 * that every filter() call searches.
 */
public class CountryListAdapter extends BaseAdapter {

    private String tag = this.getClass().getSimpleName();
    private ArrayList<Country> listData;
    private ArrayList<Country> tempListData;

    /**
     * The passed list itself is kept, not a copy, so filter() clears and refills the caller's list
     * too. The snapshot below is taken only once, so later changes to the list are not searched.
     */
    public CountryListAdapter(ArrayList listData) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;

        // To make a temporary clone of the listData for use in the filter
        tempListData = new ArrayList<>();
        tempListData.addAll(this.listData);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    /**
     * Ids are positions in the current filtered list, so one country gets a different id after
     * filter() changes the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        ImageView countrySelectionImage;
        TextView countrySelectionName;
        TextView countrySelectionPhoneCode;
    }

    /**
     * Method to create initial view or recycle it and show the corresponding data
     *
     * @param position    Integer number representing the index of the ListView item
     * @param convertView View object to be recycled, or null value
     * @param parent      The parent ViewGroup that is used for inflation
     * @return The View object showing the country at the given position
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Log.i(tag, "getView (" + position + ")");

        ViewHolder holder = new ViewHolder();
        XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_country_selection, null);

            holder.countrySelectionImage = convertView.findViewById(R.id.countrySelectionImage);
            holder.countrySelectionName = convertView.findViewById(R.id.countrySelectionName);
            holder.countrySelectionPhoneCode = convertView.findViewById(R.id.countrySelectionPhoneCode);

            // Recycled views are read back through this tag in the else branch, so every inflated
            // view must carry it.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int flagIcon = CountryFlag.getCountryFlagIcon(listData.get(position).getCountryImage());
        holder.countrySelectionImage.setImageResource(flagIcon);
        holder.countrySelectionName.setText(listData.get(position).getCountryName());
        holder.countrySelectionPhoneCode.setText(listData.get(position).getCountryPhoneCode());

        return convertView;
    }

    /**
     * To filter the list of countries based on the country's name
     *
     * @param charText User input of a string element
     */
    public void filter(String charText) {

        // charText must not be null, and every country name must be non-null. Matching is a
        // case-insensitive substring test in the default locale, e.g. "ind" matches both "India"
        // and "Indonesia". An empty string restores the full list.
        charText = charText.toLowerCase();

        /*
         * Clear the listData array first before adding in
         * all the matching result based on the search text
         */
        listData.clear();

        if (charText.length() == 0) {
            listData.addAll(tempListData);
        } else {
            for (Country country : tempListData) {

                if (country.getCountryName().toLowerCase().contains(charText)) {
                    listData.add(country);
                }
            }
        }
        notifyDataSetChanged();
    }
}
