/*
 * Lists businesses as filter choices, each row showing the business name and its profile picture,
 * and returns the tapped Business through FilterSearchBusinessClick. A profile image read from
 * file is drawn with rounded corners; without one, the row falls back to a default business
 * drawable. Each branch resets whichever of the bitmap or the background the other branch sets, so
 * a reused row never shows two pictures at once. The rows use the same image-and-text layout as
 * FilterSearchAdapter.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.meltetro.R;
import net.meltetro.model.Business;
import net.meltetro.util.General;

public class FilterSearchBusinessAdapter extends RecyclerView.Adapter<FilterSearchBusinessAdapter.FilterSearchBusinessItem> {

    private final String tag = this.getClass().getSimpleName();
    private List<Business> businessList;
    private Context context;
    private FilterSearchBusinessClick itemClick;

    public FilterSearchBusinessAdapter(List<Business> businessList, Context context, FilterSearchBusinessClick itemClick) {
        this.businessList = businessList;
        this.context = context;
        this.itemClick = itemClick;
    }

    @Override
    public FilterSearchBusinessItem onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_image_textview, parent, false);
        FilterSearchBusinessItem filterSearchItem = new FilterSearchBusinessItem(view);
        return filterSearchItem;
    }

    @Override
    public void onBindViewHolder(FilterSearchBusinessItem holder, int position) {
        if (businessList.size() != 0) {
            Business business = businessList.get(position);

            // The icon is made visible on every bind, because this layout is shared with rows that
            // can hide it.
            holder.tvBankName.setText(business.getName());
            holder.ivBankIcon.setVisibility(View.VISIBLE);

            // Only an image file that decodes is shown. Clearing the background resource
            // keeps the default picture from showing behind the rounded image.
            if(business.getBusinessProfileImageFromFile() != null){
                holder.ivBankIcon.setBackgroundResource(0);
                holder.ivBankIcon.setImageBitmap(General.getRoundedCornerBitmap(business.getBusinessProfileImageFromFile()));
            } else {
                // The bitmap is cleared first so that an image bound to this holder earlier does
                // not sit on top of the default background.
                holder.ivBankIcon.setImageBitmap(null);
                holder.ivBankIcon.setBackgroundResource(R.drawable.default_business);
            }
        }
    }

    @Override
    public int getItemCount() {
        return businessList.size();
    }

    /**
     * Row holder that registers itself as the click listener for the whole row.
     */
    public class FilterSearchBusinessItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivBankIcon;
        private TextView tvBankName;

        public FilterSearchBusinessItem(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            ivBankIcon = itemView.findViewById(R.id.ivBankIcon);
            tvBankName = itemView.findViewById(R.id.tvBankName);
        }

        @Override
        public void onClick(View view) {
            if (itemClick != null) {
                // The whole Business at the tapped position is returned, not just its name, and
                // only when a listener was given.
                itemClick.toReturnSelectedFilter(businessList.get(getAdapterPosition()));
            }
        }
    }

    public interface FilterSearchBusinessClick {
        void toReturnSelectedFilter(Business business);
    }
}
