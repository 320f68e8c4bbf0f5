/*
 * Binds a list of albums to RecyclerView tiles that show each folder name, and passes tile taps to
 * an optional listener along with the tapped position.
 */
package net.meltetro.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.model.AlbumsModel;

/**
 * Grid of the device's gallery albums, one tile per folder; a tap is reported with the row
 * position.
 */
public class GalleryAlbumAdapter extends RecyclerView.Adapter<GalleryAlbumAdapter.AlbumHolder> {

    private String tag = getClass().getSimpleName();

    private Activity activity;
    /**
     * Held by reference, not copied. getGalleryImagesList returns this same list, so a caller that
     * changes it must notify the adapter.
     */
    private ArrayList<AlbumsModel> albums;
    private OnItemClickListener onItemClickListener;

    public GalleryAlbumAdapter(Activity activity, ArrayList<AlbumsModel> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    public void SetOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public ArrayList<AlbumsModel> getGalleryImagesList() {
        return albums;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent to get its layout params but not attached, because the
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_gallery_album, parent, false);
        return new AlbumHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        holder.albumName.setText(albums.get(position).getFolderName());
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView albumName;

        AlbumHolder(View itemView) {
            super(itemView);
            albumName = itemView.findViewById(R.id.galleryAlbumName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps that happen before a listener is set are ignored.
            if (onItemClickListener != null) {
                // getAdapterPosition returns NO_POSITION (-1) when the item was removed and the
                // layout is not yet redone, so listeners should check it before indexing albums.
                onItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
