/*
 * Shows a list of chat media items as full-size image or video pages, each with an optional
 * caption whose mentions are bolded. getItemViewType picks image or video from each item's type
 * string, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item to
 * displayImage or displayVideo. Both display methods share the same caption step: an empty caption
 * hides the caption area, and any other caption goes through processAlias, which shortens it with
 * cutLengthyCaption before styling. The list passed to the constructor is kept by reference and
 * read on every call, so changes to it appear once the caller notifies the adapter.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.github.chrisbanes.photoview.PhotoView;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.GalleryImage;
import net.meltetro.model.MessageMention;

public class ChatroomMediaViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View type codes returned by getItemViewType and checked in both onCreateViewHolder and
     * onBindViewHolder; an item type other than image or video maps to neither code.
     */
    private static final int TYPE_IMAGE = 101;
    private static final int TYPE_VIDEO = 102;

    /**
     * The constructor replaces this initial empty list with the caller's list, which supplies
     * every position.
     */
    private ArrayList<GalleryImage> mediaList = new ArrayList<>();
    private XunApplication application;
    private Context context;

    public ChatroomMediaViewAdapter(Context context, XunApplication application, ArrayList<GalleryImage> mediaList) {
        this.mediaList = mediaList;
        this.application = application;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chatroom_media_image, parent, false);
            return new DisplayImage(view);
        } else if (viewType == TYPE_VIDEO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chatroom_media_video, parent, false);
            return new DisplayVideo(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is worked out again from the same item, so each cast below matches the
        // holder that onCreateViewHolder built for that type.
        GalleryImage thisMedia = mediaList.get(position);

        int viewType = getItemViewType(position);

        if(viewType == TYPE_IMAGE){
            displayImage(thisMedia, (DisplayImage) holder);
        }
        if(viewType == TYPE_VIDEO){
            // Video holders are kept out of the recycling pool, so each video row keeps the player
            // and controller it was bound with instead of being handed to another position.
            holder.setIsRecyclable(false);
            displayVideo(thisMedia,(DisplayVideo) holder);
        }
    }

    private void displayImage(GalleryImage thisMedia, DisplayImage holder) {
        // The signature is the current nanosecond time, so every bind gets a new cache key and
        // Glide reads the file again rather than reusing a cached result; a failed load shows the
        // media_empty drawable.
        Glide
                .with(context)
                .load(new File(thisMedia.getImgUrl()))
                .error(R.drawable.media_empty)
                .fitCenter()
                .signature(new StringSignature(String.valueOf(System.nanoTime())))
                .into(holder.imageHolder);
        // For an empty caption the text is also cleared, so a holder reused from another item
        // never keeps that item's caption.
        if (thisMedia.getImgCaption().isEmpty()) {
            holder.messageCaptionLayout.setVisibility(View.GONE);
            holder.messageCaptionHolder.setText("");
            holder.messageCaptionHolder.setVisibility(View.GONE);
        } else {
            holder.messageCaptionLayout.setVisibility(View.VISIBLE);
            processAlias(thisMedia, holder.messageCaptionHolder);
            holder.messageCaptionHolder.setVisibility(View.VISIBLE);
        }
    }

    private void displayVideo(GalleryImage thisMedia, final DisplayVideo holder) {

        // An empty path skips all player setup, but the caption below is still handled.
        if(!thisMedia.getImgUrl().isEmpty()) {
            holder.videoPlayer.setVideoPath(thisMedia.getImgUrl());
            // This call sets the same local file again as a file URI, and it is the source in
            // effect once both calls have run.
            holder.videoPlayer.setVideoURI(Uri.fromFile(new File(thisMedia.getImgUrl())));
            holder.videoPlayer.requestFocus();
            // Moves the player to the 1 ms position before any playback has started.
            holder.videoPlayer.seekTo( 1 );

            // A new controller is built on each bind with the fast-forward and rewind buttons
            // turned off, and anchored to this row so it is drawn over the item.
            final MediaController mediaController = new MediaController(context,false);
            mediaController.setAnchorView(holder.itemView);
            holder.videoPlayer.setMediaController(mediaController);

            // The controls are shown only once the player has prepared the file.
            holder.videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaController.show();
                }
            });
        }

        if (thisMedia.getImgCaption().isEmpty()) {
            holder.messageCaptionLayout.setVisibility(View.GONE);
            holder.messageCaptionHolder.setText("");
            holder.messageCaptionHolder.setVisibility(View.GONE);
        } else {
            holder.messageCaptionLayout.setVisibility(View.VISIBLE);
            processAlias(thisMedia, holder.messageCaptionHolder);
            holder.messageCaptionHolder.setVisibility(View.VISIBLE);
        }

    }

    private void processAlias(GalleryImage thisMedia, EmojiTextView holder) {
        // Without mentions the caption is only shortened; with mentions each one is bolded on the
        // already shortened text.
        if (!thisMedia.getMessageMentionArrayList().isEmpty()) {
            try {
                SpannableString ss = new SpannableString(cutLengthyCaption(thisMedia.getImgCaption()));
                for (int i = 0; i < thisMedia.getMessageMentionArrayList().size(); i++) {
                    MessageMention mention = thisMedia.getMessageMentionArrayList().get(i);
                    // A mention is styled when its begin is below 127 or its end plus one is below
                    // 127. The span runs from begin to end plus one because setSpan's end is
                    // exclusive, so begin 10 and end 15 bolds characters 10 through 15. If setSpan
                    // rejects a range for the shortened text, the catch below shows the plain
                    // shortened caption instead.
                    if(mention.getBeginPos() < 127 || (mention.getEndPos()+1) < 127){
                        ss.setSpan(new StyleSpan(Typeface.BOLD), mention.getBeginPos(), mention.getEndPos() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.setText(ss);
            } catch (Exception e) {
                // Crashed might be due to the mentioned part has been cut off
                e.printStackTrace();
                holder.setText(cutLengthyCaption(thisMedia.getImgCaption()));
            }
        } else {
            holder.setText(cutLengthyCaption(thisMedia.getImgCaption()));
        }
    }

    /**
     * A caption longer than 127 characters keeps its first 128 characters and gets "..." appended,
     * so 128 is the shortest length that receives the suffix. For example, a 200-character caption
     * becomes 131 characters, while one of 127 characters or fewer is returned unchanged.
     */
    private String cutLengthyCaption(String caption) {
        if (caption.length() > 127) {
            return caption.substring(0, 128).concat("...");
        } else {
            return caption;
        }
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public int getItemViewType(int position) {
        GalleryImage thisMedia = mediaList.get(position);

        // The type string must match "image" or "video" exactly, including case; any other value
        // falls back to the base class's view type.
        if(thisMedia.getType().equals("image")){
            return TYPE_IMAGE;
        } else if (thisMedia.getType().equals("video")){
            return TYPE_VIDEO;
        } else {
            return super.getItemViewType(position);
        }

    }

    /**
     * Holds the player and caption views of the video layout, looked up once when the row is
     * inflated.
     */
    public class DisplayVideo extends RecyclerView.ViewHolder {
        VideoView videoPlayer;
        RelativeLayout messageCaptionLayout;
        EmojiTextView messageCaptionHolder;

        public DisplayVideo(View view) {
            super(view);

            videoPlayer = view.findViewById(R.id.videoPreview);
            messageCaptionLayout = view.findViewById(R.id.videoViewCaptionLayout);
            messageCaptionHolder = view.findViewById(R.id.videoViewCaption);
        }
    }

    /**
     * Has the same shape as DisplayVideo but holds a zoomable PhotoView for images.
     */
    public class DisplayImage extends RecyclerView.ViewHolder {
        PhotoView imageHolder;
        RelativeLayout messageCaptionLayout;
        EmojiTextView messageCaptionHolder;

        public DisplayImage(View view) {
            super(view);

            imageHolder = view.findViewById(R.id.photoPreview);
            messageCaptionLayout = view.findViewById(R.id.photoPreviewCaptionLayout);
            messageCaptionHolder = view.findViewById(R.id.photoPreviewCaption);
        }
    }

}
