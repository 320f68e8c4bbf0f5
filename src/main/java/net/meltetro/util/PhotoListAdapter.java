/*
 * Shows drawable resource ids as images: getItemCount sizes the list from the stored list,
 * onCreateViewHolder inflates a row whose image view PhotoHolder caches, and onBindViewHolder sets
 * that row's id.
 */
package net.meltetro.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.meltetro.R;

/**
 * Vertical list of photos given as drawable resource ids, one full-width picture a row.
 */
public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoHolder> {

    private String tag = getClass().getSimpleName();

    private ArrayList<Integer> photoList;

    /**
     * The list is kept by reference, so later changes to it show only after the adapter is
     * notified.
     */
    public PhotoListAdapter(ArrayList<Integer> photoList) {
        this.photoList = photoList;
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent without attaching gives the row its layout params; RecyclerView attaches
        // it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo_list_item, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        holder.photo.setImageResource(photoList.get(position));
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView photo;

        PhotoHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so each bind skips the search.
            photo = itemView.findViewById(R.id.photoListItemImage);
        }
    }
}
