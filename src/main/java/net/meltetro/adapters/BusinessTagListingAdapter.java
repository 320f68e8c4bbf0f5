package net.meltetro.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.interfaces.RecyclerViewItemLongClickListenerInterface;
import net.meltetro.interfaces.businessTagInterface;
import net.meltetro.model.Tag;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;

/**
 * Adapter for a business's tag list. Each row shows the tag's avatar, name, last-message preview,
 * send status, mute icon and unread badge. A long press starts multi-select, and the selection is
 * tracked by tag ID rather than by position.
 */
public class BusinessTagListingAdapter extends RecyclerView.Adapter<BusinessTagListingAdapter.BusinessTagListing> implements Filterable {

    private final String tag = this.getClass().getSimpleName();
    private String searchString = "";
    private ArrayList<Tag> listData;
    private Context context;
    private ArrayList<Tag> filterChatroomData;
    private ArrayList<Tag> searchResult;
    private RecyclerViewItemLongClickListenerInterface recyclerViewItemLongClickListenerInterface;
    private businessTagInterface businessTagInterface;
    private XunApplication application;
    private SparseBooleanArray selectedItems, clickedItem;
    private boolean selectionAction = false;
    /**
     * The selection is stored as tag IDs, so it still matches when listData is reordered.
     * selectItem toggles an ID out if it is already present, so each ID appears at most once.
     */
    private ArrayList<String> selectedItemsWithTagId;
    /**
     * While isLongPress is true, taps toggle selection instead of opening a chat. This class only
     * ever sets isNextPageClicked to true, so after a tap opens a chat, later non-selection taps
     * do nothing until it is set false from outside.
     */
    public boolean isLongPress = false, isNextPageClicked = false;
    private String businessName = "";

    /* businessName is needed because a tag named "Service Notification" is displayed with the
       business name instead of its tag name.
     */
    public BusinessTagListingAdapter(ArrayList<Tag> listData, String searchString, Context context,
                                     businessTagInterface businessTagCallback, String businessName) {
        super();
        this.listData = listData;
        this.searchString = searchString;
        this.context = context;
        this.application = (XunApplication) context.getApplicationContext();
        this.businessTagInterface = businessTagCallback;
        selectedItems = new SparseBooleanArray();
        clickedItem = new SparseBooleanArray();
        selectedItemsWithTagId = new ArrayList<>();
        this.businessName = businessName;
    }

    @Override
    public BusinessTagListingAdapter.BusinessTagListing onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_business_department_chatroom, viewGroup, false);
        return new BusinessTagListingAdapter.BusinessTagListing(view);
    }

    @Override
    public void onBindViewHolder(BusinessTagListingAdapter.BusinessTagListing businessTagListing, int position) {
        // The background is set from the selection state on every bind, so a recycled holder never
        // keeps the colour of the row it showed before.
        setupBusinessTagHolder(listData.get(position), businessTagListing, position);
        toggleBackgroundAndSelectedWithChatroomId(listData.get(position).getTagID(), businessTagListing.chatroomListListing);
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public void setupBusinessTagHolder(final Tag businessTag, final BusinessTagListing businessTagListing, final int pos) {
        // Cancels any pending Picasso load for this recycled ImageView, so an image requested for
        // an earlier row cannot arrive here after rebinding.
        Picasso.with(context.getApplicationContext()).cancelRequest(businessTagListing.userPhoto);

        /* Service Notification is displayed with the business name rather than the tag name.
         */
        if (businessTag.getTagName().equals("Service Notification")) {
            General.displayBusinessDepartment(context.getApplicationContext(), application.getScreenDensity(),
                    businessTagListing.userInitial, businessTagListing.userPhoto, businessTag.getTagImageInByte(), businessName,
                    businessTag.getTagDefaultColor());
        } else {
            General.displayBusinessDepartment(context.getApplicationContext(), application.getScreenDensity(),
                    businessTagListing.userInitial, businessTagListing.userPhoto, businessTag.getTagImageInByte(), businessTag.getTagName(),
                    businessTag.getTagDefaultColor());
        }

        // Show the service notification tag under its business name in the chat list.
        if (businessTag.getTagName().equals("Service Notification")) {
            businessTagListing.userName.setText(businessName);
        } else {
            businessTagListing.userName.setText(businessTag.getTagName());
        }

        // A timestamp of 0 means there is no last message, so the time label is hidden and
        // cleared. Otherwise a message from today shows the relative difference and an older one
        // shows the date. "Today" is matched literally against the formatter's output.
        if (businessTag.getTagLastMsgTimestamp() != 0) {
            businessTagListing.lastMsgTime.setVisibility(View.VISIBLE);
            long lastMsgTimestamp = listData.get(pos).getTagLastMsgTimestamp();
            String timeDifference = DateTimeFormatting.getTimeDifference(lastMsgTimestamp, System.currentTimeMillis());
            String dateForChatroomList = DateTimeFormatting.getDateForChatroomList(lastMsgTimestamp);

            if (dateForChatroomList.equals("Today")) {
                businessTagListing.lastMsgTime.setText(timeDifference);
            } else {
                businessTagListing.lastMsgTime.setText(dateForChatroomList);
            }
        } else {
            businessTagListing.lastMsgTime.setVisibility(View.GONE);
            businessTagListing.lastMsgTime.setText("");
        }

        // Emoji in the last message are drawn at 1.5x the text size
        businessTagListing.lastMsg.setEmojiSize((int) (businessTagListing.lastMsg.getTextSize() * 1.5));
        /**
         * Check the previous message type, append proper icon accordingly, if has Last message content type
         *
         * If got lastMsgSenderId then got last message, else just a place holder.
         */
        if (businessTag.getTagLastMsgSenderId().isEmpty()) {
            businessTagListing.imageIcon.setVisibility(View.GONE);
            businessTagListing.videoIcon.setVisibility(View.GONE);
            businessTagListing.voiceIcon.setVisibility(View.GONE);
            businessTagListing.fileIcon.setVisibility(View.GONE);

            businessTagListing.lastMsgRow.setVisibility(View.VISIBLE);
            businessTagListing.lastMsg.setText("");
        } else if (businessTag.getTagLastMsgContentType().equals("image")) {
            businessTagListing.lastMsgRow.setVisibility(View.VISIBLE);
            businessTagListing.imageIcon.setVisibility(View.VISIBLE);
            businessTagListing.videoIcon.setVisibility(View.GONE);
            businessTagListing.voiceIcon.setVisibility(View.GONE);
            businessTagListing.fileIcon.setVisibility(View.GONE);

            // Stored messages keep line breaks as a backslash followed by n, and these are turned
            // into real newlines before display. An image with no caption shows the photo label
            // instead.
            if (businessTag.getTagLastMsg().replace("\\n", "\n").equals("")) {
                businessTagListing.lastMsg.setText(R.string.busi_tag_listing_adapter_label_photo);
            } else {
                businessTagListing.lastMsg.setText(businessTag.getTagLastMsg().replace("\\n", "\n"));
            }
        } else if (businessTag.getTagLastMsgContentType().equals("voice")) {
            // For voice, the last-message row is hidden and only the voice icon is made visible.
            businessTagListing.lastMsgRow.setVisibility(View.GONE);
            businessTagListing.imageIcon.setVisibility(View.GONE);
            businessTagListing.videoIcon.setVisibility(View.GONE);
            businessTagListing.voiceIcon.setVisibility(View.VISIBLE);
            businessTagListing.fileIcon.setVisibility(View.GONE);

            if (!businessTag.getTagLastMsg().replace("\\n", "\n").equals("")) {
                businessTagListing.lastMsg.setText(businessTag.getTagLastMsg().replace("\\n", "\n"));
            }
        } else if (businessTag.getTagLastMsgContentType().equals("video")) {
            businessTagListing.lastMsgRow.setVisibility(View.VISIBLE);
            businessTagListing.imageIcon.setVisibility(View.GONE);
            businessTagListing.videoIcon.setVisibility(View.VISIBLE);
            businessTagListing.voiceIcon.setVisibility(View.GONE);
            businessTagListing.fileIcon.setVisibility(View.GONE);

            if (businessTag.getTagLastMsg().replace("\\n", "\n").equals("")) {
                businessTagListing.lastMsg.setText(R.string.busi_tag_listing_adapter_label_video);
            } else {
                businessTagListing.lastMsg.setText(businessTag.getTagLastMsg().replace("\\n", "\n"));
            }
        } else if (listData.get(pos).getTagLastMsgContentType().equals("document")) {
            businessTagListing.lastMsgRow.setVisibility(View.VISIBLE);
            businessTagListing.imageIcon.setVisibility(View.GONE);
            businessTagListing.videoIcon.setVisibility(View.GONE);
            businessTagListing.voiceIcon.setVisibility(View.GONE);
            businessTagListing.fileIcon.setVisibility(View.VISIBLE);

            if (businessTag.getTagLastMsg().replace("\\n", "\n").equals("")) {
                businessTagListing.lastMsg.setText(R.string.busi_tag_listing_adapter_label_document);
            } else {
                businessTagListing.lastMsg.setText(businessTag.getTagLastMsg().replace("\\n", "\n"));
            }
        } else {
            businessTagListing.imageIcon.setVisibility(View.GONE);
            businessTagListing.videoIcon.setVisibility(View.GONE);
            businessTagListing.voiceIcon.setVisibility(View.GONE);
            businessTagListing.fileIcon.setVisibility(View.GONE);

            businessTagListing.lastMsgRow.setVisibility(View.VISIBLE);
            businessTagListing.lastMsg.setText(businessTag.getTagLastMsg().replace("\\n", "\n"));
        }

        toggleMessageSentStatus(businessTagListing.singleTickIcon, businessTagListing.doubleTickIcon,
                businessTagListing.pendingIcon, businessTagListing.deletedIcon, businessTag);

        // The mute icon is shown only while the current time in epoch milliseconds is before
        // tagMuteValidity. From that moment on the icon is hidden, independent of isMuted().
        if (System.currentTimeMillis() >= (businessTag.getTagMuteValidity())) {
            businessTagListing.muteNotification.setVisibility(View.GONE);
        } else {
            businessTagListing.muteNotification.setVisibility(View.VISIBLE);
        }

        if (businessTag.getTagUnread() > 0) {
            businessTagListing.notificationBackground.setVisibility(View.VISIBLE);

            // More than 99 unread shows "99+". The badge width is 16 dp converted to pixels, e.g.
            // density 1.5 gives 24 px and density 2.0 gives 32 px.
            if (businessTag.getTagUnread() > 99) {
                businessTagListing.notificationCounter.setText("99+");

                int dp = 16;
                Resources r = application.getApplicationContext().getResources();
                int px = (int) (dp * r.getDisplayMetrics().density);
                // This cast requires notificationBackground's parent to be a LinearLayout,
                // otherwise it throws ClassCastException.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        businessTagListing.notificationBackground.getLayoutParams();
                params.width = px;
                businessTagListing.notificationBackground.setLayoutParams(params);

                // Muted tags show the time in grey, others in red.
                if (businessTag.isMuted()) {
                    businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#8C8C8C"));
                } else {
                    if (businessTag.isIgnored()) {
                        businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    } else {
                        businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    }
                }
            } else {
                int dp = 16;
                Resources r = application.getApplicationContext().getResources();
                int px = (int) (dp * r.getDisplayMetrics().density);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        businessTagListing.notificationBackground.getLayoutParams();
                params.width = px;
                businessTagListing.notificationBackground.setLayoutParams(params);

                if (businessTag.isMuted()) {
                    businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#8C8C8C"));
                } else {
                    if (businessTag.isIgnored()) {
                        businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    } else {
                        businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    }
                }
                businessTagListing.notificationCounter.setText(String.valueOf(businessTag.getTagUnread()));
            }
        } else {
            businessTagListing.notificationBackground.setVisibility(View.GONE);
            businessTagListing.notificationCounter.setText("");
            // With no unread messages the badge is hidden and the time returns to the default
            // grey, so a recycled row does not keep a red time.
            businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#898989"));
        }

        /*
          Mute/Ignore state placed after unread counter, so it overrides the counter's styling.
         */

        if(businessTag.isIgnored()) {
            businessTagListing.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.blue_rounded_corner));

            // Ignored but not muted: hide the counter.
            if(!listData.get(pos).isMuted()) {
                // The badge stays visible when there are unread messages; only its number is
                // cleared.
                businessTagListing.notificationCounter.setText("");
            }
        } else {
            businessTagListing.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
        }

        // Muted is applied last, so grey overrides both the blue or green badge and the red time
        // set above.
        if(businessTag.isMuted()) {
            businessTagListing.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.grey_rounded_corner));
            businessTagListing.lastMsgTime.setTextColor(Color.parseColor("#8C8C8C"));
        }

        // Listeners are replaced on every bind. They read getAdapterPosition at event time, so
        // selection follows inserts and moves that happened after binding.
        businessTagListing.chatroomListListing.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Selection starts only when a long-click listener is registered. The event is
                // always consumed, so no click follows the long press.
                if (recyclerViewItemLongClickListenerInterface != null) {
                    isLongPress = true;
                    toggleSelectionView(businessTagListing.getAdapterPosition());
                    Log.i(tag, "isLongPress = " + isLongPress);
                    recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithTagId.size());
                }

                return true;
            }
        });

        businessTagListing.chatroomListListing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(tag, "clicked");
                // In selection mode a tap toggles the row and reports the new selected count to
                // the toolbar.
                if (isLongPress) {
                    toggleSelectionView(businessTagListing.getAdapterPosition());

                    if (recyclerViewItemLongClickListenerInterface != null) {
                        recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithTagId.size());
                    }
                } else {
                    // Stops a second quick tap from opening the chat again.
                    if (isNextPageClicked) {
                        return;
                    }
                    isNextPageClicked = true;
                    hightLightClicked(businessTagListing.getAdapterPosition());
                    toggleHighlightClick(pos, businessTagListing.chatroomListListing);
                    businessTagInterface.toChatAcivity(businessTag);
                }
            }
        });
    }

    /**
     * The row is grey when its tag ID is in the selection and white otherwise.
     */
    private void toggleBackgroundAndSelectedWithChatroomId(String id, LinearLayout _chatroomListListing) {
        boolean selected = false;
        for (String s : selectedItemsWithTagId) {
            if (id.equals(s)) {
                selected = true;
                break;
            }
        }

        if (selected) {
            _chatroomListListing.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.xun_light_grey_2));
        } else {
            _chatroomListListing.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.xun_white));
        }

    }

    public void setOnItemLongClickListener(RecyclerViewItemLongClickListenerInterface recyclerViewItemLongClickListenerInterface) {
        this.recyclerViewItemLongClickListenerInterface = recyclerViewItemLongClickListenerInterface;
    }

    public boolean isSelectionAction() {
        return selectionAction;
    }

    public void setSelectionAction(boolean selectionAction) {
        this.selectionAction = selectionAction;
    }

    /**
     * Deselecting the last item leaves selection mode, so the next tap opens a chat again.
     */
    private void toggleSelectionView(int position) {
        selectItem(position);
        if (selectedItemsWithTagId.size() == 0) {
            selectionAction = false;
            isLongPress = false;
        }
        notifyItemChanged(position);
    }

    /**
     * Toggles the tag ID in the selection. The loop breaks right after remove, so the iterator is
     * never advanced over the modified list and no ConcurrentModificationException is thrown.
     */
    private void selectItem(int position) {
        String id = listData.get(position).getTagID();
        boolean isRemoved = false;
        for (String s : selectedItemsWithTagId) {
            if (id.equals(s)) {
                selectedItemsWithTagId.remove(s);
                isRemoved = true;
                break;
            }
        }

        if (!isRemoved) {
            selectedItemsWithTagId.add(id);
        }
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public int getSelectedCountWithChatroomId() {
        return selectedItemsWithTagId.size();
    }

    /**
     * Click highlights in clickedItem are kept; clearClicked resets those separately.
     */
    public void clearSelections() {
        selectedItems.clear();
        selectedItemsWithTagId.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the selected Tag objects in selection order. An ID with no matching tag in listData
     * is left out. Inside the loop, the variable listData shadows the field of the same name.
     */
    public ArrayList<Tag> getSelectedWithTagId() {
        ArrayList<Tag> newSelections = new ArrayList<>();
        for (String s : selectedItemsWithTagId) {
            for (Tag listData : listData) {
                if (listData.getTagID().equals(s)) {
                    newSelections.add(listData);
                    break;
                }
            }
        }
        return newSelections;
    }

    /**
     * Holds references to the row's views so binding does not look them up each time.
     */
    public class BusinessTagListing extends RecyclerView.ViewHolder {
        TextView userInitial, lastMsgTime, notificationCounter;
        EmojiTextView userName, lastMsg;
        ImageView userPhoto, muteNotification, voiceIcon, videoIcon, fileIcon, imageIcon, deletedIcon,
                singleTickIcon, doubleTickIcon, pendingIcon;
        LinearLayout chatroomListListing, lastMsgRow;
        RelativeLayout notificationBackground;

        public BusinessTagListing(View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            userInitial = itemView.findViewById(R.id.userInitial);
            userPhoto = itemView.findViewById(R.id.userPhoto);
            userName = itemView.findViewById(R.id.userName);
            lastMsgTime = itemView.findViewById(R.id.lastMsgTime);
            lastMsg = itemView.findViewById(R.id.lastMsg);
            muteNotification = itemView.findViewById(R.id.muteNotification);
            chatroomListListing = itemView.findViewById(R.id.chatroomListListing);
            lastMsgRow = itemView.findViewById(R.id.lastMsgRow);
            notificationBackground = itemView.findViewById(R.id.notificationBackground);
            notificationCounter = itemView.findViewById(R.id.notificationCounter);
            voiceIcon = itemView.findViewById(R.id.voiceIcon);
            videoIcon = itemView.findViewById(R.id.videoIcon);
            fileIcon = itemView.findViewById(R.id.fileIcon);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            deletedIcon = itemView.findViewById(R.id.deletedIcon);
            singleTickIcon = itemView.findViewById(R.id.singleTickIcon);
            doubleTickIcon = itemView.findViewById(R.id.doubleTickIcon);
            pendingIcon = itemView.findViewById(R.id.pendingIcon);
        }
    }

    /**
     * Marks the adapter position as clicked and rebinds that row.
     */
    private void hightLightClicked(int pos) {
        Log.i(tag, "hightLightClicked");
        clickedItem.put(pos, true);
        notifyItemChanged(pos);
    }

    /**
     * SparseBooleanArray.get returns false for an absent key, so positions that were never clicked
     * get white.
     */
    private void toggleHighlightClick(int pos, LinearLayout view) {
        boolean isHighlight = clickedItem.get(pos);
        if (isHighlight) {
            Log.i(tag, "toggleHighlightClick = " + pos);
            view.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.xun_light_grey_2));
        } else {
            view.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.xun_white));
        }
    }

    public void clearClicked() {
        clickedItem.clear();
    }

    /**
     * Delivered takes precedence over sent, and sent over pending. A deleted last message hides
     * all ticks and shows only the deleted icon.
     */
    private void toggleMessageSentStatus(ImageView singleTickIcon, ImageView doubleTickIcon, ImageView pendingIcon,
                                         ImageView deletedIcon, Tag tag) {
        // If no sender Id for last message, it meant no message in the chatroom. No tick icons.
        if (tag.getTagLastMsgSenderId().isEmpty()) {
            singleTickIcon.setVisibility(View.GONE);
            doubleTickIcon.setVisibility(View.GONE);
            pendingIcon.setVisibility(View.GONE);
            deletedIcon.setVisibility(View.GONE);
        } else {
            if (tag.isLastMessageDelivered()) {
                singleTickIcon.setVisibility(View.GONE);
                doubleTickIcon.setVisibility(View.VISIBLE);
                pendingIcon.setVisibility(View.GONE);
            } else if (tag.isLastMessageSent()) {
                singleTickIcon.setVisibility(View.VISIBLE);
                doubleTickIcon.setVisibility(View.GONE);
                pendingIcon.setVisibility(View.GONE);
            } else if (tag.isLastMessagePending()) {
                singleTickIcon.setVisibility(View.GONE);
                doubleTickIcon.setVisibility(View.GONE);
                pendingIcon.setVisibility(View.VISIBLE);
            }

            if (tag.isLastMessageDeleted()) {
                singleTickIcon.setVisibility(View.GONE);
                doubleTickIcon.setVisibility(View.GONE);
                pendingIcon.setVisibility(View.GONE);
                deletedIcon.setVisibility(View.VISIBLE);
            } else {
                deletedIcon.setVisibility(View.GONE);
            }
        }
    }
}
