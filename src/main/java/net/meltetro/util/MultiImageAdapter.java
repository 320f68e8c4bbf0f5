/*
 * Shows a fixed four-cell preview of a nine-entry list holding the integers 0 to 8, with the
 * fourth cell covering the rest behind a count overlay. Tapping any cell opens PhotoListActivity
 * and hands it the whole list.
 */
package net.meltetro.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.activity.PhotoListActivity;

public class MultiImageAdapter extends RecyclerView.Adapter<MultiImageAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<Integer> images;

    /**
     * Nine entries, so the overlay count in onBindViewHolder comes out as 9 - 4 = 5.
     */
    public MultiImageAdapter(Context context) {
        mContext = context;
        images = new ArrayList<Integer>();
        images.add(0);
        images.add(1);
        images.add(2);
        images.add(3);
        images.add(4);
        images.add(5);
        images.add(6);
        images.add(7);
        images.add(8);
    }

    @Override
    public MultiImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_multiimage, parent, false);
        MultiImageAdapter.ViewHolder vh = new MultiImageAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only position 3 reaches this, since getItemCount returns 4; that cell swaps the time
        // layout for the last-item overlay.
        if(position >= 3){
            int number_of_hidden_images = images.size() - 4;
            holder.txtHiddenCount.setText(String.valueOf(number_of_hidden_images));
            holder.lytTime.setVisibility(View.GONE);
            holder.lytLastItem.setVisibility(View.VISIBLE);
        }

        holder.bindImageSelect();
    }

    @Override
    public int getItemCount() {
        // Fixed at four whatever the list size; with fewer than four entries the hidden count
        // would go negative.
        return 4;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgContent;
        public LinearLayout lytTime, lytLastItem;
        public TextView txtTime, txtHiddenCount;

        public ViewHolder(View v) {
            super(v);
            imgContent = v.findViewById(R.id.imgContent);
            lytTime = v.findViewById(R.id.lytTime);
            txtTime = v.findViewById(R.id.txtTime);

            lytLastItem = v.findViewById(R.id.lytLastItem);
            txtHiddenCount = v.findViewById(R.id.txtHiddenCount);
        }

        public void bindImageSelect() {
            // A new listener is set on every bind, replacing the one from the row's previous use.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PhotoListActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The ArrayList of Integer goes through the Serializable overload of putExtra.
                    intent.putExtra("extra_selected_images", images);
                    mContext.startActivity(intent);
                }
            });
        }
    }
}
