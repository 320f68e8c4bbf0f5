package net.meltetro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ArchivedChatActivity;
import net.meltetro.model.Chatroom;

/**
 * Lists archived chatrooms and supports multi-select by row position, with search-term
 * highlighting on names or department tags.
 */
public class ArchiveChatroomListAdapter extends BaseAdapter {
    public ArrayList<Chatroom> listData;
    public boolean isLongPress = false;
    private String tag = this.getClass().getSimpleName();
    private Context context;
    private XunApplication application;
    private boolean selectionAction = false;
    /**
     * Keys are positions in listData. Deselecting deletes the key instead of storing false, so
     * size() equals the selected count. Reordering or removing list items without clearing these
     * keys moves the selection onto other rows.
     */
    private SparseBooleanArray selectedItems;
    private String searchString = "";
    private String highlightList = "";

    /**
     * The list is stored by reference, not copied, and getView writes images back into its
     * Chatroom objects. searchString and highlightList must be non-null because equals() is called
     * on them.
     */
    public ArchiveChatroomListAdapter(ArrayList listData, String searchString, Context context, String highlightList) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
        this.searchString = searchString;
        this.context = context;
        selectedItems = new SparseBooleanArray();
        this.application = (XunApplication) context.getApplicationContext();
        this.highlightList = highlightList;
    }

    /**
     * The toolbar receives the count after the flip. This method only clears selectionAction and
     * never sets it.
     */
    public void toggleSelection(int position, View v) {
        selectView(position, !selectedItems.get(position), v);

        //Update the select mode toolbar of the archived chat screen
        if (application.getCurrentActivity() instanceof ArchivedChatActivity) {
            ((ArchivedChatActivity) application.getCurrentActivity()).updateChatromListToolbar(selectedItems.size());
        }

        if (selectedItems.size() == 0)
            selectionAction = false;
    }

    //Remove selected selections
    public void clearSelections() {
        // This does not reset selectionAction or update the toolbar.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    //Put or delete selected position into SparseBooleanArray
    public void selectView(int position, boolean value, View v) {
        // Both branches apply a transparent background. The visible selection comes from the
        // highlight set in getView after notifyDataSetChanged.
        if (value) {
            selectedItems.put(position, value);
            v.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
        } else {
            selectedItems.delete(position);
            v.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
        }
        notifyDataSetChanged();
    }

    //Get selection action
    public boolean isSelectionAction() {
        return selectionAction;
    }

    //Set selection action
    public void setSelectionAction(boolean value) {
        selectionAction = value;
    }

    //Get total selected count
    public int getSelectedCount() {
        return selectedItems.size();
    }

    //Return all selected ids
    public SparseBooleanArray getSelectedIds() {
        // This returns the live array, so a caller's changes alter the adapter's selection.
        return selectedItems;
    }

    //Return the last selected chatroom
    public Chatroom getLastSelected() {
        // Keys are kept in ascending order, so this returns the highest selected position, not the
        // most recently tapped one. With nothing selected, the index becomes -1 and is out of
        // range.
        int key = selectedItems.keyAt(selectedItems.size() - 1);
        return listData.get(key);
    }

    //Collect all selected chatrooms
    public ArrayList<Chatroom> getSelected() {
        SparseBooleanArray selectedItems = getSelectedIds();
        int size = selectedItems.size();
        Chatroom chatroom = new Chatroom();
        ArrayList<Chatroom> selectedList = new ArrayList<>();
        // Walking backwards yields descending positions, e.g. selected {1, 4, 7} gives rows [7, 4,
        // 1].
        for (int i = size - 1; i >= 0; i--) {
            if (selectedItems.valueAt(i)) {
                selectedList.add(listData.get(selectedItems.keyAt(i)));
            }
        }
        return selectedList;
    }

    @Override
    public int getCount() {
        return this.listData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it is not stable when listData changes.
        return position;
    }

    // Escape single quotes for use inside an SQL string literal
    private static String escapeSql(String value) {
        // Doubling quotes keeps a value inside its quoted literal, e.g. O'Neil becomes O''Neil.
        // Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    @SuppressLint("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // This takes the part before the first "@", e.g. "abc@host" gives "abc". An ID without "@"
        // is used whole.
        String chatroomID = this.listData.get(position).getID().split("\\@")[0];
        ViewHolder viewHolder = new ViewHolder();

        XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        // A fresh row is inflated on every call and convertView is ignored, so each row starts
        // from the layout defaults.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chatroom, null);
        viewHolder.userInitial = view.findViewById(R.id.userInitial);
        viewHolder.userPhoto = view.findViewById(R.id.userPhoto);
        viewHolder.userName = view.findViewById(R.id.userName);
        viewHolder.verifiedColumn = view.findViewById(R.id.verifiedColumn);
        viewHolder.verifiedLabel = view.findViewById(R.id.verifiedLabel);
        viewHolder.lastMsgTime = view.findViewById(R.id.lastMsgTime);
        viewHolder.chatroomLastMsgRow = view.findViewById(R.id.chatroomLastMsgRow);
        viewHolder.businessRow = view.findViewById(R.id.businessRow);
        viewHolder.businessName = view.findViewById(R.id.businessName);
        viewHolder.businessLastMsg = view.findViewById(R.id.businessLastMsg);
        viewHolder.lastMsg = view.findViewById(R.id.lastMsg);
        viewHolder.pinChatroom = view.findViewById(R.id.pinChatroom);
        viewHolder.muteNotification = view.findViewById(R.id.muteNotification);
        viewHolder.notificationBackground = view.findViewById(R.id.notificationBackground);
        viewHolder.notificationCounter = view.findViewById(R.id.notificationCounter);
        viewHolder.highlight = view.findViewById(R.id.highlight);
        viewHolder.selected = view.findViewById(R.id.selected);
        viewHolder.deletedIconForChatroom = view.findViewById(R.id.deletedIconForChatroom);
        viewHolder.singleTickChatroom = view.findViewById(R.id.singleTickChatroom);
        viewHolder.doubleTickChatroom = view.findViewById(R.id.doubleTickChatroom);
        viewHolder.pendingChatroom = view.findViewById(R.id.pendingChatroom);

        // This cancels any pending Picasso load aimed at this ImageView before a new picture is
        // assigned.
        Picasso.with(parent.getContext().getApplicationContext()).cancelRequest(viewHolder.userPhoto);

        // For non-business chats, the contact-list image matched by phone number is tried first,
        // then the chatroom's own stored image path.
        if (!listData.get(position).getType().equals("business")) {
            ArrayList row = DatabaseHelper.freeStyleSelect("SELECT image FROM contactlist WHERE  phone_number = '" + escapeSql(chatroomID) + "'");
            if (!row.isEmpty()) {
                // A row with a null column leaves the chatroom's current image unchanged.
                if (((ArrayList) row.get(0)).get(0) != null) {
                    listData.get(position).setImage(General.readImageFile(((ArrayList) row.get(0)).get(0).toString()));
                }
            } else {
                row = DatabaseHelper.freeStyleSelect("SELECT chatroom_image_path FROM chatroom WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "'" + " AND chatroom_id = '" + escapeSql(listData.get(position).getID()) + "'");
                if (!row.isEmpty()) {
                    if (((ArrayList) row.get(0)).get(0) != null) {
                        listData.get(position).setImage(General.readImageFile(((ArrayList) row.get(0)).get(0).toString()));
                    }
                } else {
                    // The image is cleared only when neither table returns a row.
                    listData.get(position).setImage(null);
                }
            }
            General.displayPersonalPicture(parent.getContext().getApplicationContext(), application.getScreenDensity(), viewHolder.userInitial, viewHolder.userPhoto, listData.get(position).getImage(), listData.get(position).getName(),
                    listData.get(position).getDefaultColor(), listData.get(position).getID());
        } else {
            // Load business picture
            try {
                // Errors are printed and swallowed so the rest of the row still renders.
                General.displayBusinessPicture(parent.getContext().getApplicationContext(), application.getScreenDensity(), viewHolder.userInitial, viewHolder.userPhoto, listData.get(position).getImage(), listData.get(position).getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (searchString.equals("")) {
            if (this.listData.get(position).getID().equals(BuildConfig.crypto_wallet_chatroom_jid)) {
                viewHolder.userName.setText("Wallet Notifications");
            } else {
                viewHolder.userName.setText(listData.get(position).getName());
            }
        } else {
            String message = this.listData.get(position).getName();
            // Only the name is lowercased. Matching is case-insensitive only if searchString is
            // already lowercase.
            message = message.toLowerCase();
            // "Chats" highlights the name, "Tags" highlights the department of followed
            // businesses, and any other value shows plain text.
            if (highlightList.equals("Chats")) {
                if (message.contains(searchString)) {
                    int start = message.indexOf(searchString);
                    int end = start + searchString.length();
                    String chatroomMessage = "";

                    // Check if wallet notifications
                    if (this.listData.get(position).getID().equals(BuildConfig.crypto_wallet_chatroom_jid)) {
                        chatroomMessage = "Wallet Notifications";
                    } else {
                        chatroomMessage = listData.get(position).getName();
                    }
                    // Offsets come from the lowercased name but are applied to the displayed text,
                    // so both must have the same length. For example, "Alice" with search "li"
                    // gives start 1 and end 3, and "li" is drawn green, bold and 1.1 times larger.
                    Spannable WordtoSpan = Spannable.Factory.getInstance().newSpannable(chatroomMessage);
                    WordtoSpan.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.xun_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                    WordtoSpan.setSpan(new RelativeSizeSpan(1.1f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.userName.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
                } else {
                    // Check if wallet notifications
                    if (this.listData.get(position).getID().equals(BuildConfig.crypto_wallet_chatroom_jid)) {
                        viewHolder.userName.setText("Wallet Notifications");
                    } else {
                        viewHolder.userName.setText(listData.get(position).getName());
                    }
                }
            } else {
                // Check if wallet notifications
                if (this.listData.get(position).getID().equals(BuildConfig.crypto_wallet_chatroom_jid)) {
                    viewHolder.userName.setText("Wallet Notifications");
                } else {
                    viewHolder.userName.setText(listData.get(position).getName());
                }
            }
        }

        viewHolder.chatroomLastMsgRow.setVisibility(View.VISIBLE);

        if (this.listData.get(position).getType().equals("business")) {
            viewHolder.muteNotification.setVisibility(View.GONE);
            viewHolder.lastMsg.setVisibility(View.GONE);
            // An unfollowed business shows a two-line follow prompt instead of its department and
            // last message.
            if (!listData.get(position).isFollowed()) {
                viewHolder.deletedIconForChatroom.setVisibility(View.GONE);
                viewHolder.businessRow.setVisibility(View.VISIBLE);
                viewHolder.businessName.setVisibility(View.GONE);
                viewHolder.businessLastMsg.setMaxLines(2);
                viewHolder.businessLastMsg.setText(listData.get(position).getName() + " sent you a message. Follow " + listData.get(position).getName() + " to view the message.");
            } else {
                viewHolder.deletedIconForChatroom.setVisibility(View.GONE);
                viewHolder.businessRow.setVisibility(View.VISIBLE);
                viewHolder.businessName.setVisibility(View.VISIBLE);
                if (searchString.equals("")) {
                    viewHolder.businessName.setText(listData.get(position).getDepartmentName());
                } else {
                    if (highlightList.equals("Tags")) {
                        String department = listData.get(position).getDepartmentName().toLowerCase();
                        if (department.contains(searchString)) {
                            int start = department.indexOf(searchString);
                            int end = start + searchString.length();
                            Spannable WordtoSpan = Spannable.Factory.getInstance().newSpannable(listData.get(position).getDepartmentName());
                            WordtoSpan.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.xun_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                            WordtoSpan.setSpan(new RelativeSizeSpan(1.1f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            viewHolder.businessName.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
                        } else {
                            viewHolder.businessName.setText(listData.get(position).getDepartmentName());
                        }
                    } else {
                        viewHolder.businessName.setText(listData.get(position).getDepartmentName());
                    }
                }
                viewHolder.businessLastMsg.setMaxLines(1);
                // Stored literal backslash-n sequences become real line breaks.
                viewHolder.businessLastMsg.setText(listData.get(position).getLastMessage().replace("\\n", "\n"));
                if (listData.get(position).isMuted()) {
                    viewHolder.muteNotification.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.muteNotification.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.businessRow.setVisibility(View.GONE);
            // The mute icon shows only while the current time is before muteTime. A muteTime of 0
            // or one in the past hides it.
            if ((System.currentTimeMillis()) >= this.listData.get(position).getMuteTime()) {
                viewHolder.muteNotification.setVisibility(View.GONE);
            } else {
                viewHolder.muteNotification.setVisibility(View.VISIBLE);
            }

            viewHolder.lastMsg.setVisibility(View.VISIBLE);
            // Emoji are drawn at 1.5 times the text size, truncated to int, e.g. 14px text gives
            // 21px emoji.
            viewHolder.lastMsg.setEmojiSize((int) (viewHolder.lastMsg.getTextSize() * 1.5));
            viewHolder.lastMsg.setMaxLines(2);
            if (listData.get(position).isLastMessageDeleted()) {
                if (listData.get(position).getLastMessageSenderID().equals(application.getUsername())) {
                    viewHolder.lastMsg.setTypeface(viewHolder.lastMsg.getTypeface(), Typeface.ITALIC);
                    viewHolder.lastMsg.setText("You deleted this message");
                    viewHolder.deletedIconForChatroom.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.lastMsg.setTypeface(viewHolder.lastMsg.getTypeface(), Typeface.ITALIC);
                    viewHolder.lastMsg.setText("This message was deleted");
                    viewHolder.deletedIconForChatroom.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.deletedIconForChatroom.setVisibility(View.GONE);
                viewHolder.lastMsg.setText(listData.get(position).getLastMessage().replace("\\n", "\n"));
            }
        }

        viewHolder.verifiedColumn.setVisibility(View.GONE);

        // Check for timestamp of chatroom
        if (listData.get(position).getLastMessageTimestamp() != 0) {
            viewHolder.lastMsgTime.setVisibility(View.VISIBLE);
            long timestamp = this.listData.get(position).getLastMessageTimestamp();
            long nowTimestampNow = System.currentTimeMillis();
            String diff = DateTimeFormatting.getTimeDifference(timestamp, nowTimestampNow);
            String todayDate = DateTimeFormatting.getDateForChatroomList(timestamp);
            if (todayDate.equals("Today")) {
                viewHolder.lastMsgTime.setText(diff);
            } else {
                viewHolder.lastMsgTime.setText(todayDate);
            }
        } else {
            viewHolder.lastMsgTime.setVisibility(View.GONE);
            viewHolder.lastMsgTime.setText("");
        }

        // pin
        if (listData.get(position).isPinned()) {
            viewHolder.pinChatroom.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pinChatroom.setVisibility(View.GONE);
        }

        // notification counter
        if (this.listData.get(position).getUnread() > 0) {
            viewHolder.notificationBackground.setVisibility(View.VISIBLE);
            // More than 99 unread shows "99+" and widens the badge to 20dp in pixels, e.g. a
            // density of 2.0 gives 40px.
            if (this.listData.get(position).getUnread() > 99) {
                viewHolder.notificationCounter.setText("99+");
                int base16 = 20;
                int dimen16 = (int) (base16 * application.getApplicationContext().getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams lp16 = (LinearLayout.LayoutParams) viewHolder.notificationBackground.getLayoutParams();
                lp16.width = dimen16;
                viewHolder.notificationBackground.setLayoutParams(lp16);
            } else {
                // Ignored chats get a red time but an empty counter.
                if (listData.get(position).isIgnored()) {
                    viewHolder.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    viewHolder.notificationCounter.setText("");

                } else {
                    viewHolder.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    viewHolder.notificationCounter.setText(String.valueOf(this.listData.get(position).getUnread()));
                }
            }
        } else {
            if (listData.get(position).isReadStatus()) {
                viewHolder.notificationBackground.setVisibility(View.GONE);
                viewHolder.notificationCounter.setText("");
            } else {
                viewHolder.notificationBackground.setVisibility(View.VISIBLE);
                viewHolder.notificationCounter.setText("");
                // setBackground() exists only from API 16, so older versions use
                // setBackgroundDrawable().
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    viewHolder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
                } else {
                    viewHolder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
                }
            }
        }

        // Ignored background/notification counter
        if (listData.get(position).isIgnored()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.blue_rounded_corner));
            } else {
                viewHolder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.blue_rounded_corner));
            }
            if (!listData.get(position).isMuted()) {
                viewHolder.notificationCounter.setText("");
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
            } else {
                viewHolder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
            }
        }

        // Muted
        if (listData.get(position).isMuted() || listData.get(position).isPartialMute()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.grey_rounded_corner));
            } else {
                viewHolder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.grey_rounded_corner));
            }
            // Muted chats replace the red time colour with grey.
            viewHolder.lastMsgTime.setTextColor(Color.parseColor("#8C8C8C"));
        }

        // This highlight and overlay are the visible selection state.
        if (selectedItems.get(position, false)) {
            viewHolder.highlight.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.xun_selected));
            viewHolder.selected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.highlight.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
            viewHolder.selected.setVisibility(View.GONE);
        }

        // isLongPress is cleared once nothing is selected.
        if (selectedItems.size() == 0)
            isLongPress = false;

        return view;
    }

    //Set SearchString if any from search
    public void setSearchString(String searchString) {
        // This does not redraw the list. The new term applies on the next notifyDataSetChanged().
        this.searchString = searchString;
    }

    /**
     * This holder is used only within a single getView call and is never attached to the view as a
     * tag.
     */
    class ViewHolder {
        TextView userInitial, verifiedLabel, lastMsgTime, notificationCounter;
        EmojiTextView userName, businessName, lastMsg, businessLastMsg;
        ImageView userPhoto, pinChatroom, muteNotification, deletedIconForChatroom, singleTickChatroom, doubleTickChatroom, pendingChatroom;
        RelativeLayout notificationBackground, selected;
        LinearLayout verifiedColumn, businessRow, chatroomLastMsgRow, highlight;
    }
}
