/*
 * Shows gallery images in a RecyclerView and lets the user pick one or several. addImage appends
 * images one at a time, and Glide loads them; each bound row shows the lytSelected overlay when
 * its URL appears in selectedItems. selectedItems is the list the caller passed in and is edited
 * in place, so the caller and the listener see the same list. In single mode a tap replaces the
 * selection with the tapped image. A long press switches to multi mode and adds the image, and in
 * multi mode taps toggle images until the selection empties, which ends multi mode.
 */
package net.meltetro.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.model.GalleryImage;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<GalleryImage> originalItems;
    /**
     * Caller-owned list of chosen images, matched by image URL when binding and on taps.
     */
    private ArrayList<GalleryImage> selectedItems;
    /**
     * True while taps add or remove images instead of replacing the selection.
     */
    private boolean multiSelect = false;
    private GallerySelectListener mSelectListener;

    public GalleryAdapter(Context context, ArrayList<GalleryImage> selectedImages) {
        mContext = context;
        originalItems = new ArrayList<>();
        selectedItems = selectedImages;
    }

    public void addImage(GalleryImage image) {
        originalItems.add(image);
        // Notifies only the new last slot, so existing rows are not rebound.
        notifyItemInserted(originalItems.size()-1);
    }

    public void setGallerySelectListener(GallerySelectListener listener) {
        mSelectListener = listener;
    }

    public void setMultiSelect(boolean multi) {
        multiSelect = multi;
    }

    public boolean getMultiSelect() {
        return multiSelect;
    }

    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_gallery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryAdapter.ViewHolder holder, int position) {
        // centerCrop fills the cell, cropping the image instead of leaving borders.
        Glide.with(mContext).load(originalItems.get(position).getImgUrl()).centerCrop().into(holder.imgContent);
        boolean contain = false;
        // A linear scan by URL, so binding cost grows with the number of selected images.
        for (int x=0; x<selectedItems.size(); x++) {
            if (selectedItems.get(x).getImgUrl().equals(originalItems.get(position).getImgUrl())) {
                contain = true;
                break;
            }
        }
        if (contain) {
            holder.lytSelected.setVisibility(View.VISIBLE);
        } else {
            holder.lytSelected.setVisibility(View.GONE);
        }
        // Both listeners capture the position at bind time and act on the image at that index.
        holder.bindSelectListener(position);
        holder.bindDetailListener(position);
    }

    @Override
    public int getItemCount() {
        return originalItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgContent;
        public LinearLayout lytSelected;

        public ViewHolder(View itemView) {
            super(itemView);
            imgContent = itemView.findViewById(R.id.imgContent);
            lytSelected = itemView.findViewById(R.id.lytSelected);
        }

        public void bindDetailListener(final int pos) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (multiSelect) {
                        boolean contain = false;
                        for (int x=0; x<selectedItems.size(); x++) {
                            if (selectedItems.get(x).getImgUrl().equals(originalItems.get(pos).getImgUrl())) {
                                // A URL match toggles the image off; if nothing matches, the image
                                // is added below.
                                selectedItems.remove(x);
                                lytSelected.setVisibility(View.GONE);
                                contain = true;
                                break;
                            }
                        }
                        if (!contain) {
                            selectedItems.add(originalItems.get(pos));
                            lytSelected.setVisibility(View.VISIBLE);
                        }
                        // Deselecting the last image leaves multi mode, so the next tap goes back
                        // to single selection.
                        if (selectedItems.size() == 0) {
                            multiSelect = false;
                        }
                        if (mSelectListener != null) {
                            mSelectListener.onGallerySelect(selectedItems);
                        }
                    } else {
                        // In single mode a tap always leaves exactly one image in the shared list.
                        selectedItems.clear();
                        selectedItems.add(originalItems.get(pos));
                        if (mSelectListener != null) {
                            mSelectListener.onGallerySelect(selectedItems);
                        }
                    }
                }
            });
        }

        public void bindSelectListener(final int pos) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    multiSelect = true;
                    // The duplicate check here uses contains, which relies on GalleryImage
                    // equality, while the other paths compare URLs.
                    if (!selectedItems.contains(originalItems.get(pos))) {
                        selectedItems.add(originalItems.get(pos));
                        lytSelected.setVisibility(View.VISIBLE);
                    }
                    if (mSelectListener != null) {
                        mSelectListener.onGallerySelect(selectedItems);
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }
    }

    /**
     * Receives the shared selection list after every change.
     */
    public interface GallerySelectListener {
        void onGallerySelect(ArrayList<GalleryImage> selectedItems);
    }
}
