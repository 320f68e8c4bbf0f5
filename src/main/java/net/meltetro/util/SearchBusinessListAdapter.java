/*
 * Supplies rows for an Android list of businesses, each showing the business picture or its
 * initial, its name and a verified marker. The adapter keeps the list it is given and serves
 * count, items and row views straight from it by position.
 */
package net.meltetro.util;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Business;

public class SearchBusinessListAdapter extends BaseAdapter {
    private String tag = this.getClass().getSimpleName();

    private ArrayList<Business> listData;

    /**
     * The raw list is read as Business in getView, so an element of any other type fails there
     * with a ClassCastException.
     */
    public SearchBusinessListAdapter(ArrayList aListData) {
        Log.i(tag, "listData.size() = " + aListData.size());
        this.listData = aListData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(tag, "getView (" + position + ")");

        ViewHolder holder = new ViewHolder();
        XunApplication application = (XunApplication)parent.getContext().getApplicationContext();


        // Each call inflates a fresh row, so the holder's fields always point into this new view.
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_business, null);
        holder.businessInitial = convertView.findViewById(R.id.businessInitial);
        holder.businessPhoto = convertView.findViewById(R.id.businessPhoto);
        holder.businessName = convertView.findViewById(R.id.businessName);

        holder.verifiedColumn = convertView.findViewById(R.id.verifiedColumn);

        // make sure to cancel all previous picasso request before actually start the loading using picasso
        Picasso.with(parent.getContext().getApplicationContext()).cancelRequest(holder.businessPhoto); // to cancel the existing request on the used ImageView

        // Screen density, both image views, and the business's image and name all go to
        // General.displayBusinessPicture, which fills the picture area.
        General.displayBusinessPicture(parent.getContext().getApplicationContext(),
                application.getScreenDensity(),
                holder.businessInitial,
                holder.businessPhoto,
                listData.get(position).getImage(),
                listData.get(position).getName());

        holder.businessName.setText(listData.get(position).getName());

        // GONE rather than INVISIBLE, so unverified rows take up no space for the marker.
        if(listData.get(position).isVerified()){
            holder.verifiedColumn.setVisibility(View.VISIBLE);

        }else{
            holder.verifiedColumn.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView businessInitial;
        ImageView businessPhoto;
        EmojiTextView businessName;
        LinearLayout verifiedColumn;
    }
}
