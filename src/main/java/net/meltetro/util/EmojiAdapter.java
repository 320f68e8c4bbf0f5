/*
 * Shows a fixed list of emoji drawables in a RecyclerView and passes the drawable resource ID of a
 * tapped emoji to a registered listener. The constructor fills the list once. Each row is inflated
 * from adapter_emoji and bound to its image, and a click handler is attached at bind time only if
 * a listener is already set.
 */
package net.meltetro.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.meltetro.R;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {
    /**
     * Drawable resource IDs in display order; an adapter position is an index into this list.
     */
    private ArrayList<Integer> emojis = new ArrayList<>();
    private EmojiSelectListener selectListener;


    /**
     * Adds 24 emojis in a fixed, non-numeric order: emoj_24 sits at index 7 and emoj_8 is last.
     */
    public EmojiAdapter () {
        emojis.add(R.drawable.emoj_1);
        emojis.add(R.drawable.emoj_2);
        emojis.add(R.drawable.emoj_3);
        emojis.add(R.drawable.emoj_4);
        emojis.add(R.drawable.emoj_5);
        emojis.add(R.drawable.emoj_6);
        emojis.add(R.drawable.emoj_7);
        emojis.add(R.drawable.emoj_24);
        emojis.add(R.drawable.emoj_9);
        emojis.add(R.drawable.emoj_10);
        emojis.add(R.drawable.emoj_11);
        emojis.add(R.drawable.emoj_12);
        emojis.add(R.drawable.emoj_13);
        emojis.add(R.drawable.emoj_14);
        emojis.add(R.drawable.emoj_15);
        emojis.add(R.drawable.emoj_16);
        emojis.add(R.drawable.emoj_17);
        emojis.add(R.drawable.emoj_18);
        emojis.add(R.drawable.emoj_19);
        emojis.add(R.drawable.emoj_20);
        emojis.add(R.drawable.emoj_21);
        emojis.add(R.drawable.emoj_22);
        emojis.add(R.drawable.emoj_23);
        emojis.add(R.drawable.emoj_8);
    }

    /**
     * Does not notify the adapter, so rows bound before this call get no click handler until they
     * are rebound; set it before the list is shown.
     */
    public void setEmojiSelectListener (EmojiSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_emoji, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmojiAdapter.ViewHolder holder, int position) {
        holder.imgEmoji.setImageResource(emojis.get(position));
        if(selectListener != null) {
            // A recycled row is rebound here, and setOnClickListener replaces its old handler with
            // one that carries the new position's resource ID.
            holder.bindSelectListener(selectListener,emojis.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgEmoji;
        public ViewHolder(View itemView) {
            super(itemView);
            imgEmoji = itemView.findViewById(R.id.imgEmoji);
        }

        public void bindSelectListener (EmojiSelectListener listener, int resId) {
            // The listener and resource ID are captured on each bind, so a click reports the ID of
            // the emoji the row showed when it was bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEmojiSelect(resId);
                }
            });
        }
    }

    public interface EmojiSelectListener {
        void onEmojiSelect (int resId);
    }
}
