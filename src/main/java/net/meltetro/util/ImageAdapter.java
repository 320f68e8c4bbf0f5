/*
 * Shows gallery images in a RecyclerView grid. Each thumbnail is loaded with Glide, items typed
 * "video" get a video badge, and the row at selectedPos gets a selection frame. Each bind attaches
 * a click handler through ViewHolder.bindSelectListener. That handler reports the tapped item and
 * index to the optional ImageSelectListener and then rebinds every row, so the frame is redrawn
 * from whatever selectedPos holds after the listener runs.
 */
package net.meltetro.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.model.GalleryImage;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<GalleryImage> items;
    /**
     * Index of the framed row. It is public and the adapter never changes it, so a caller sets it,
     * for example from onImageSelect, before the rebind.
     */
    public int selectedPos = 0;

    private ImageSelectListener selectListener;

    public ImageAdapter(Context mContext, ArrayList<GalleryImage> items)
    {
        this.mContext = mContext;
        this.items = items;

    }
    public void setImageSelectListener(ImageSelectListener selectListener)
    {
        this.selectListener = selectListener;
    }


    @Override
    public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_image, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // centerCrop fills the ImageView and crops the overflow rather than leaving gaps.
        Glide.with(mContext).load(this.items.get(position).getImgUrl()).centerCrop().into(holder.imgContent);

        // Both branches set visibility because recycled holders keep the state of their previous
        // item.
        if(this.items.get(position).getType().equals("video"))
        {
            holder.videoIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.videoIcon.setVisibility(View.GONE);
        }

        holder.bindSelectListener(position);
        if(position == selectedPos)
        {
            holder.rytSelected.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.rytSelected.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedPos()
    {
        return this.selectedPos;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView imgContent, videoIcon;
        public RelativeLayout rytSelected;

        public ViewHolder(View view) {
            super(view);

            this.imgContent = view.findViewById(R.id.imgContent);
            this.videoIcon = view.findViewById(R.id.videoIcon);
            this.rytSelected = view.findViewById(R.id.rytSelected);
        }
        /**
         * The position is captured at bind time. Every click calls notifyDataSetChanged, so all
         * rows are rebound and capture fresh positions.
         */
        public void bindSelectListener(final int pos)
        {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectListener != null)
                    {
                        selectListener.onImageSelect(items.get(pos), pos);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }



    public interface ImageSelectListener
    {
        void onImageSelect(GalleryImage image, int position);
    }
}
