/*
 * Lists live-chat departments, one row per LiveChat, showing the tag name and photo, the new-chat
 * and own-chat counts, the last-message time and an unread badge. A tap reports the row's tag name
 * through LiveChatListingInterface, and further taps are then ignored while isNextPageClicked is
 * true. getFilter narrows the displayed list by a case-insensitive tag-name substring taken from
 * originalLiveChatListing, and reports the match count back through the same interface.
 * updateLiveChatList swaps in a new data set for both display and filtering.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.LiveChat;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;

public class LiveChatListingAdapter extends RecyclerView.Adapter<LiveChatListingAdapter.SingleLiveChat> implements Filterable {
    private static final String TAG = "LiveChatListingAdapter";
    
    private ArrayList<LiveChat> liveChatListing;
    /**
     * Same list object as liveChatListing at construction. updateLiveChatList replaces both, so
     * filtering always searches the most recently supplied list.
     */
    private ArrayList<LiveChat> originalLiveChatListing;
    private Context context;
    /**
     * Guard against repeated taps. The first accepted click sets it, and nothing in this adapter
     * clears it, so the owner must reset this public field before another tap is reported.
     */
    public boolean isNextPageClicked = false;
    /**
     * Receives row taps and filter result sizes; it is called from the holder's onClick and from
     * publishResults.
     */
    private LiveChatListingInterface itemClick;
    private XunApplication application;

    public LiveChatListingAdapter(ArrayList<LiveChat> liveChatListing, Context context, LiveChatListingInterface itemClick) {
        this.liveChatListing = liveChatListing;
        originalLiveChatListing = liveChatListing;
        this.context = context;
        this.itemClick= itemClick;
        application = (XunApplication) context.getApplicationContext();
    }

    @Override
    public SingleLiveChat onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.business_chatroom_recycler_view, viewGroup, false);
        SingleLiveChat singleLiveChat = new SingleLiveChat(v);

        return singleLiveChat;
    }

    @Override
    public void onBindViewHolder(SingleLiveChat singleLiveChat, final int position) {
        Log.i(TAG, "onBindViewHolder: position->"+position);

        // The media-type icons are hidden on every bind because recycled holders may still show
        // them; nothing in this adapter shows them again.
        singleLiveChat.deletedIcon.setVisibility(View.GONE);
        singleLiveChat.imageIcon.setVisibility(View.GONE);
        singleLiveChat.videoIcon.setVisibility(View.GONE);
        singleLiveChat.documentIcon.setVisibility(View.GONE);
        singleLiveChat.voiceIcon.setVisibility(View.GONE);


        LiveChat liveChat = liveChatListing.get(position);
        // The "Service Notification" entry shows the application's business name as its picture
        // label and title; every other entry uses its own tag name.
        if(liveChat.getTagName().equals("Service Notification"))
        {
            General.displayBusinessDepartment(context,
                    application.getScreenDensity(),
                    singleLiveChat.businessInitial,
                    singleLiveChat.businessPhoto,
                    null,
                    application.getBusinessName(),
                    liveChat.getNameColor());
            singleLiveChat.tagName.setText(application.getBusinessName());
        }else{
            General.displayBusinessDepartment(context,
                    application.getScreenDensity(),
                    singleLiveChat.businessInitial,
                    singleLiveChat.businessPhoto,
                    null,
                    liveChat.getTagName(),
                    liveChat.getNameColor());
            singleLiveChat.tagName.setText(liveChat.getTagName());
        }

        // For "Service Notification" only the total-chat label is shown. msgText is made
        // INVISIBLE, which keeps its space in the layout. Other entries show the new-chat count
        // plus a my-chat count line.
        if (liveChat.getTagName().equals("Service Notification"))
        {
            String total = application.getString(R.string.live_chat_listing_label_total_chat, liveChat.getCountNewChat());
            singleLiveChat.senderName.setText(total);
            singleLiveChat.msgText.setVisibility(View.INVISIBLE);
        }else{
            String total_live_chat = application.getString(R.string.live_chat_listing_label_total_new, liveChat.getCountNewChat());
            singleLiveChat.senderName.setText(total_live_chat);
            singleLiveChat.msgText.setVisibility(View.VISIBLE);
            String myChat = application.getString(R.string.live_chat_listing_label_my_chat, liveChat.getCountMyChat());
            singleLiveChat.msgText.setText(myChat);
        }

        // Outgoing last messages hide the time; other rows get the relative-time or date text from
        // setLastMessageSentTimestamp.
        if (liveChat.isOutgoingFlag()) {
            singleLiveChat.msgTime.setVisibility(View.GONE);
        } else {
            setLastMessageSentTimestamp(singleLiveChat.msgTime, liveChat);
        }

        // Badge from the filtered count: below 1 it is hidden, 1 to 99 shows the number (7 shows
        // "7"), and anything higher shows "99+" (150 shows "99+").
        if (liveChat.getFilteredCount() < 1) {
            singleLiveChat.notificationBackground.setVisibility(View.GONE);
        } else if (liveChat.getFilteredCount() > 99) {
            singleLiveChat.notificationBackground.setVisibility(View.VISIBLE);
            singleLiveChat.notificationCounter.setText("99+");
        } else {
            singleLiveChat.notificationBackground.setVisibility(View.VISIBLE);
            singleLiveChat.notificationCounter.setText(String.valueOf(liveChat.getFilteredCount()));
        }

    }

    @Override
    public int getItemCount() {
        return liveChatListing.size();
    }

    /**
     * holding the chatroom listing attributes
     */
    public class SingleLiveChat extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView businessInitial;
        ImageView businessPhoto;
        ImageView selectedTick;
        EmojiTextView tagName;
        TextView msgTime;
        TextView senderName;
        EmojiTextView msgText;
        ImageView pinIcon;
        ImageView muteIcon;
        RelativeLayout notificationBackground;
        TextView notificationCounter;
        ImageView deletedIcon;
        ImageView imageIcon;
        ImageView videoIcon;
        ImageView documentIcon;
        ImageView voiceIcon;

        /**
         * Registers this holder as the whole row's click listener. It hides the pin, mute and
         * selection views once here, since binding never changes them.
         */
        public SingleLiveChat(View itemView) {
            super(itemView);

            itemView.setTag(itemView);
            itemView.setOnClickListener(this);
            businessInitial = itemView.findViewById(R.id.businessInitial);
            businessPhoto = itemView.findViewById(R.id.businessPhoto);
            selectedTick = itemView.findViewById(R.id.selected);
            tagName = itemView.findViewById(R.id.businessName);
            msgTime = itemView.findViewById(R.id.lastMsgTime);
            senderName = itemView.findViewById(R.id.tagName);
            msgText = itemView.findViewById(R.id.lastMsg);
            pinIcon = itemView.findViewById(R.id.pinIcon);
            muteIcon = itemView.findViewById(R.id.muteIcon);
            notificationBackground = itemView.findViewById(R.id.notificationBackground);
            notificationCounter = itemView.findViewById(R.id.notificationCounter);
            pinIcon.setVisibility(View.GONE);
            muteIcon.setVisibility(View.GONE);
            selectedTick.setVisibility(View.GONE);
            deletedIcon = itemView.findViewById(R.id.deletedIcon);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            videoIcon = itemView.findViewById(R.id.videoIcon);
            documentIcon = itemView.findViewById(R.id.fileIcon);
            voiceIcon = itemView.findViewById(R.id.voiceIcon);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is pending removal or
            // rebinding, so such taps are dropped, as are taps made while the guard is set.
            int position = getAdapterPosition();
            if (isNextPageClicked || position == RecyclerView.NO_POSITION)
            {
                return;
            }
            isNextPageClicked = true;
            itemClick.onSingleLiveChatClick(liveChatListing.get(position).getTagName());
        }
    }

    /* set the text of the last message */
    private void setLastMessageSent(TextView textView, LiveChat liveChat) {
        // Matches the content type case-insensitively: "text" shows the message body, "image"
        // shows a fixed label, and any other type leaves the text view unchanged.
        switch (liveChat.getContentType().toLowerCase()) {
            case "text":
                textView.setText(liveChat.getMessageBody());
                break;
            case "image":
                textView.setText(R.string.live_chat_listing_label_image);
                break;
            default:
                break;
        }
    }

    /**
     * Hidden for outgoing messages. Otherwise it shows the relative difference when the formatted
     * date is "Today", and the formatted date for older messages.
     */
    private void setLastMessageSentTimestamp(TextView textView, LiveChat liveChat) {
        if (liveChat.isOutgoingFlag()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            long messageTimestamp = liveChat.getCreatedTimestamp();
            long nowTimestamp = System.currentTimeMillis();
            String dateDifference = DateTimeFormatting.getTimeDifference(messageTimestamp, nowTimestamp);
            String messageDate = DateTimeFormatting.getDateForChatroomList(messageTimestamp);
            if (messageDate.equals("Today")) {
                textView.setText(dateDifference);
            } else {
                textView.setText(messageDate);
            }
        }
    }

    /**
     * Replaces the displayed list and originalLiveChatListing, which the filter reads.
     */
    public void updateLiveChatList(ArrayList<LiveChat> liveChatList) {
        // Any search applied earlier is dropped: the full new list is displayed until the filter
        // runs again.
        this.liveChatListing = liveChatList;
        this.originalLiveChatListing = liveChatList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. android.widget.Filter runs performFiltering on a
        // worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint is lowercased once and compared with each lowercased tag name, so
                // "sal" matches "Sales". An empty constraint returns the original list object
                // itself rather than a copy.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (constraint.toString().isEmpty()) {
                    result.values = originalLiveChatListing;
                    result.count = originalLiveChatListing.size();

                } else {
                    ArrayList<LiveChat> filteredArrayList = new ArrayList<LiveChat>();

                    for (LiveChat liveChat : originalLiveChatListing) {
                        if (liveChat.getTagName().toLowerCase().contains(constraint)) {
                            filteredArrayList.add(liveChat);
                        }
                    }

                    result.values = filteredArrayList;    //setting the filtered array to result
                    result.count = filteredArrayList.size();
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the displayed list is replaced. originalLiveChatListing stays whole, so
                // each new search starts from all entries. The match count is then passed to the
                // listener.
                liveChatListing = (ArrayList<LiveChat>) results.values;
                notifyDataSetChanged();

                itemClick.searchResultSize(results.count);
            }
        };
    }

    /**
     * Implemented by the list's owner. onSingleLiveChatClick receives the tapped row's tag name,
     * and searchResultSize receives the number of rows after each filter pass.
     */
    public interface LiveChatListingInterface {
        void onSingleLiveChatClick(String tagName);
        void searchResultSize(int count);
    }
}
