/*
 * A ViewPager adapter with one page per GalleryImage. The page shown is the caller-owned
 * PhotoEditorView at the same index in photoEditCanvasArray, not the inflated layout.
 * instantiateItem loads the image into that editor with Glide. For a video it also moves a play
 * button onto the editor and opens VideoPreviewActivity on tap. destroyItem only detaches the
 * editor, and updateGalleryImages swaps the list and notifies the pager. The constructor's last
 * argument is not stored.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.activity.VideoPreviewActivity;
import net.meltetro.model.GalleryImage;

public class PhotoEditAdapter extends PagerAdapter {

    private String tag = getClass().getSimpleName();

    private Context mContext;
    private ArrayList<GalleryImage> galleryImages;
    /**
     * Indexed by page position, so it needs an entry for every gallery image.
     */
    private ArrayList<PhotoEditorView> photoEditCanvasArray;

    private LayoutInflater layoutInflater;

    public PhotoEditAdapter(Context context, ArrayList<GalleryImage> gallery, ArrayList<PhotoEditorView> photoEditCanvasArray, ArrayList<PhotoEditor> photoEditorCanvasArray) {
        Log.i(tag, "PhotoEditAdapter constructor");
        mContext = context;
        galleryImages = gallery;
        this.photoEditCanvasArray = photoEditCanvasArray;

        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return galleryImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the PhotoEditorView returned by instantiateItem, so this cast needs
        // PhotoEditorView to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Log.i(tag, "Photoeditadapter instantiateItem");
        Log.i(tag, "instantiateItem " + galleryImages.get(position).getImgUrl());

        final PhotoEditorView editView = photoEditCanvasArray.get(position);

        // This layout only provides the play button. The editor from photoEditCanvasArray is what
        // gets added to the container.
        View itemView = layoutInflater.inflate(R.layout.adapter_view_pager, container, false);

        final PhotoEditorView photoEditView = itemView.findViewById(R.id.photoedit_photoeditor);
        final ImageView playButton = itemView.findViewById(R.id.playButton);

        // The current time is used as the Glide signature, so each call makes a new cache key and
        // the bitmap is reloaded, not reused, every time a page is built.
        Glide.with(mContext)
                .load(galleryImages.get(position).getImgUrl())
                .asBitmap()
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Runs asynchronously once the bitmap is decoded, and writes into the
                        // editor's source image view.
                        editView.getSource().setImageBitmap(resource);
                    }
                });

        if (galleryImages.get(position).getType().equals("video")) {

            playButton.setVisibility(View.VISIBLE);
            // The page is editView, so the button moves there from the inflated layout, centred
            // over the picture; a page made again already has its button.
            if (editView.findViewById(R.id.playButton) == null) {
                ((ViewGroup) itemView).removeView(playButton);
                RelativeLayout.LayoutParams centred = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                centred.addRule(RelativeLayout.CENTER_IN_PARENT);
                editView.addView(playButton, centred);
            }

            // The listener captures position and sends only that item's URL, as a one-item list,
            // to the preview screen.
            editView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    GalleryImage g = new GalleryImage();
                    g.setImgUrl(galleryImages.get(position).getImgUrl());
                    ArrayList<GalleryImage> selectedImages = new ArrayList<>();
                    selectedImages.add(g);
                    Intent i = new Intent(mContext, VideoPreviewActivity.class);
                    i.putExtra("fromActivity", "PhotoEditAdapter");
                    // mContext may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
                    // to start an activity from a non-Activity context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("extra_selected_images", selectedImages);
                    mContext.startActivity(i);
                }
            });


        } else {

            playButton.setVisibility(View.GONE);

        }

        // The returned editor is the key that isViewFromObject compares pages against.
        container.addView(editView, 0);

        return editView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.i(tag, "Photoeditadapter destroyitem");
        // Only detaches the editor. It stays in photoEditCanvasArray with its edits and is added
        // again when the page is rebuilt.
        container.removeView((View) object);
    }

    public void updateGalleryImages(ArrayList<GalleryImage> updatedGallery) {
        galleryImages = updatedGallery;
        // getItemPosition is not overridden, so the PagerAdapter default, POSITION_UNCHANGED,
        // leaves pages that already exist in place.
        notifyDataSetChanged();
    }


}
