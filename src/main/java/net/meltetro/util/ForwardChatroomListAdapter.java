/*
 * Binds a list of Chatroom objects to rows of a forward-target list, inflating a new row for every
 * position and filling it with avatar, name, last-message preview, delivery ticks, time, pin, mute
 * state and an unread badge. For rooms whose type is not "business" the avatar path is looked up
 * first in the contactlist table by the part of the room ID before "@", then in the chatroom table
 * for the logged-in user, and the result is written back onto the Chatroom. Selection is kept in a
 * SparseBooleanArray keyed by each room's row ID; toggleSelection and selectView change it and
 * call notifyDataSetChanged, so getView redraws the highlight and check mark. A search string set
 * through setSearchString makes getView colour, bold and enlarge the first match in each name.
 */
package net.meltetro.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Chatroom;

import org.apache.commons.lang3.StringUtils;

public class ForwardChatroomListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Chatroom> listData;
    private String tag = this.getClass().getSimpleName();
    /**
     * Keys are chatroom row IDs cast to int, not list positions, so a selection stays with its
     * room when the list changes; deselected keys are deleted rather than set to false, which
     * keeps size() equal to the number of selected rooms.
     */
    private SparseBooleanArray selectedItems;
    private XunApplication application;
    /**
     * Only stored and returned through its getter and setter; nothing in this adapter reads it.
     */
    private String currentFragment = "";
    /**
     * Empty means no highlighting. getView calls equals on it, so it must not be null, and it is
     * matched against the lowercased name, so it must be lowercase to match names that contain
     * capitals.
     */
    private String searchString = "";
    /**
     * Never reassigned here, so getView always takes its "Chats" branch.
     */
    private String highlightList = "Chats";
    /**
     * Both long-press flags are public and set by callers; getView clears them whenever the
     * selection is empty.
     */
    public boolean isLongPress = false;
    public boolean isLongPress2 = false;
    /**
     * Cleared by toggleSelection when the last selection is removed; otherwise changed only
     * through setSelectionAction.
     */
    private boolean selectionAction = false;

    /**
     * Keeps the caller's list object itself, so later changes to it appear after
     * notifyDataSetChanged. The application context is cached here for selection and toolbar
     * calls.
     */
    public ForwardChatroomListAdapter(Context context, ArrayList listData) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
        this.context = context;
        selectedItems = new SparseBooleanArray();
        application = (XunApplication) context.getApplicationContext();
    }

    /**
     * Leaves context, application and selectedItems unset, so getView, toggleSelection and the
     * selection getters need an adapter built with the other constructor.
     */
    public ForwardChatroomListAdapter(ArrayList listData) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Chatroom getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item ID, so IDs change when the list changes; selection uses
        // row IDs instead.
        return position;
    }

    /*
     * ---------- View Holder Pattern ---------- //
     */
    static class ViewHolder {
        TextView userInitial;
        ImageView userPhoto;
        EmojiTextView userName;
        LinearLayout verifiedColumn;
        TextView verifiedLabel;
        TextView lastMsgTime;
        LinearLayout chatroomLastMsgRow;
        LinearLayout businessRow;
        EmojiTextView businessName;
        EmojiTextView businessLastMsg;
        EmojiTextView lastMsg;
        ImageView pinChatroom;
        ImageView muteNotification;
        RelativeLayout notificationBackground;
        TextView notificationCounter;
        LinearLayout highlight;
        RelativeLayout selected;
        ImageView deletedIconForChatroom;
        ImageView doubleTickChatroom;
        ImageView singleTickChatroom;
        ImageView pendingChatroom;
        TextView typing;
    }

    /**
     * Fills the row in phases: avatar, name, preview and ticks, time, pin, badge text, badge
     * colour, then selection highlight. Later phases overwrite visibility and colours set by
     * earlier ones, so their order decides the final look of a row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Takes the part of the room ID before the first "@", e.g. "123@host" gives "123"; an ID
        // without "@" is used whole.
        String phoneNumber = listData.get(position).getID().split("\\@")[0];
        ViewHolder holder = new ViewHolder();
        // This local shadows the application field and is taken from the parent's context.
        final XunApplication application = (XunApplication) parent.getContext().getApplicationContext();
        View rowView;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new row is inflated on every call and convertView is ignored, so no view state carries
        // over from another room; the holder only groups the lookups.
        rowView = inflater.inflate( R.layout.adapter_forward_chatroom, null);
        holder.userInitial = rowView.findViewById(R.id.userInitial);
        holder.userPhoto = rowView.findViewById(R.id.userPhoto);
        holder.userName = rowView.findViewById(R.id.userName);
        holder.verifiedColumn =  rowView.findViewById(R.id.verifiedColumn);
        holder.verifiedLabel =  rowView.findViewById(R.id.verifiedLabel);
        holder.lastMsgTime =  rowView.findViewById(R.id.lastMsgTime);
        holder.chatroomLastMsgRow =  rowView.findViewById(R.id.chatroomLastMsgRow);
        holder.businessRow =  rowView.findViewById(R.id.businessRow);
        holder.businessName =  rowView.findViewById(R.id.businessName);
        holder.businessLastMsg =  rowView.findViewById(R.id.businessLastMsg);
        holder.lastMsg =  rowView.findViewById(R.id.lastMsg);
        holder.pinChatroom =  rowView.findViewById(R.id.pinChatroom);
        holder.muteNotification =  rowView.findViewById(R.id.muteNotification);
        holder.notificationBackground =  rowView.findViewById(R.id.notificationBackground);
        holder.notificationCounter =  rowView.findViewById(R.id.notificationCounter);
        holder.highlight =  rowView.findViewById(R.id.highlight);
        holder.selected =  rowView.findViewById(R.id.selected);
        holder.deletedIconForChatroom =  rowView.findViewById(R.id.deletedIconForChatroom);
        holder.singleTickChatroom =  rowView.findViewById(R.id.singleTickChatroom);
        holder.doubleTickChatroom =  rowView.findViewById(R.id.doubleTickChatroom);
        holder.pendingChatroom =  rowView.findViewById(R.id.pendingChatroom);
        holder.typing =  rowView.findViewById(R.id.typing);
        rowView.setTag(holder);

        // Cancels any pending Picasso load into this ImageView before the picture for this room is
        // shown.
        Picasso.with(parent.getContext().getApplicationContext()).cancelRequest(holder.userPhoto);
        holder.userName.setText(listData.get(position).getName());

        // Business rooms keep the image they already carry; other rooms refresh it from the
        // database on every draw.
        if (!listData.get(position).getType().equals("business")) {
            // Quotes are doubled so the values stay SQL string literals
            ArrayList<ArrayList<Object>> data = DatabaseHelper
                    .freeStyleSelect("SELECT image" +
                            " FROM contactlist" +
                            " WHERE  phone_number = '" + phoneNumber.replace("'", "''") + "'");
            // A contact row whose image is null leaves the Chatroom's current image unchanged; the
            // chatroom table is checked only when no contact row exists at all.
            if (!data.isEmpty()) {
                if (data.get(0).get(0) != null) {
                    listData.get(position).setImage(General.readImageFile(data.get(0).get(0).toString()));
                }
            }
            else {
                ArrayList<ArrayList<Object>> data2 = DatabaseHelper
                        .freeStyleSelect("SELECT chatroom_image_path" +
                                " FROM chatroom " +
                                " WHERE chatroom_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''") + "' AND chatroom_id = '" + listData.get(position).getID().replace("'", "''") + "'");
                if (!data2.isEmpty()) {
                    if (data2.get(0).get(0) != null) {
                        listData.get(position).setImage(General.readImageFile(data2.get(0).get(0).toString()));
                    }
                } else {
                    // No row in either table clears the image before it is displayed.
                    listData.get(position).setImage(null);
                }
            }
            General.displayPersonalPicture(parent.getContext().getApplicationContext()
                    , application.getScreenDensity()
                    , holder.userInitial
                    ,holder.userPhoto
                    , listData.get(position).getImage()
                    ,listData.get(position).getName()
                    , listData.get(position).getDefaultColor()
                    ,listData.get(position).getID());
        } else {
            // An exception while drawing a business picture is printed and swallowed, so the rest
            // of the row is still filled.
            try {
                General.displayBusinessPicture(parent.getContext().getApplicationContext()
                        , application.getScreenDensity()
                        , holder.userInitial
                        ,holder.userPhoto
                        , listData.get(position).getImage()
                        ,listData.get(position).getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The name is set again here, either plain or with the search match marked.
        if(searchString.equals("")) {
            holder.userName.setText(listData.get(position).getName());
        } else {

            String name = listData.get(position).getName().toLowerCase();

            if (highlightList.equals("Chats")) {

                if (name.contains(searchString)) {

                    // Indices come from the lowercased copy and are applied to the original-case
                    // name. Example: name "Alice Tan", search "tan": lowered "alice tan", start 6,
                    // end 9, so "Tan" gets colour, bold and 1.1 times the size. Only the first
                    // occurrence is marked.
                    int startPosition = name.indexOf(searchString);
                    int endPosition = startPosition + searchString.length();
                    Spannable text = Spannable.Factory.getInstance().newSpannable(listData.get(position).getName());
                    text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.xun_green)),startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startPosition, endPosition, 0);  //for bold
                    text.setSpan(new RelativeSizeSpan(1.1f), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //to increase font size
                    holder.userName.setText(text, TextView.BufferType.SPANNABLE);


                } else {
                    holder.userName.setText(listData.get(position).getName());
                }

            } else {
                holder.userName.setText(listData.get(position).getName());
            }
        }

        // Business rows hide the personal preview and use the business row instead; rooms not
        // followed show a two-line prompt in place of the real last message.
        if (listData.get(position).getType().equals("business")) {
            holder.muteNotification.setVisibility(View.GONE);
            holder.lastMsg.setVisibility(View.GONE);
            if (!listData.get(position).isFollowed()) {
                holder.deletedIconForChatroom.setVisibility(View.GONE);
                holder.businessRow.setVisibility(View.VISIBLE);
                holder.businessName.setVisibility(View.GONE);
                holder.businessLastMsg.setMaxLines(2);
                holder.businessLastMsg.setText(listData.get(position).getName() + " sent you a message. Follow " + listData.get(position).getName() + " to view the message.");

            } else {
                holder.deletedIconForChatroom.setVisibility(View.GONE);
                holder.businessRow.setVisibility(View.VISIBLE);
                holder.businessName.setVisibility(View.VISIBLE);
                holder.businessLastMsg.setMaxLines(1);
                // Turns literal backslash-n sequences stored in the message into real line breaks.
                holder.businessLastMsg.setText(listData.get(position).getLastMessage().replace("\\n", "\n"));

                if (listData.get(position).isMuted()) {
                    holder.muteNotification.setVisibility(View.VISIBLE);
                } else {
                    holder.muteNotification.setVisibility(View.GONE);
                }

            }
        } else {
            holder.businessRow.setVisibility(View.GONE);

            // getMuteTime is read as an end time in milliseconds: the mute icon shows only while
            // the current time is before it, so 0 means not muted.
            if (System.currentTimeMillis() >= listData.get(position).getMuteTime()) {
                holder.muteNotification.setVisibility(View.GONE);
            } else {
                holder.muteNotification.setVisibility(View.VISIBLE);
            }



            holder.lastMsg.setVisibility(View.VISIBLE);
            // Emoji are drawn at 1.5 times the text size, truncated to int; e.g. 14 px text gives
            // 21 px emoji.
            holder.lastMsg.setEmojiSize((int) (holder.lastMsg.getTextSize() * 1.5));
            holder.lastMsg.setMaxLines(2);

            // A deleted last message shows one of two fixed texts, chosen by whether its sender ID
            // equals the logged-in username; italic is applied on top of the current typeface.
            if (listData.get(position).isLastMessageDeleted()) {
                if (listData.get(position).getLastMessageSenderID().equals(application.getUsername())) {
                    holder.lastMsg.setTypeface(holder.lastMsg.getTypeface(), Typeface.ITALIC);
                    holder.lastMsg.setText("You deleted this message");
                    holder.deletedIconForChatroom.setVisibility(View.VISIBLE);
                } else {
                    holder.lastMsg.setTypeface(holder.lastMsg.getTypeface(), Typeface.ITALIC);
                    holder.lastMsg.setText("This message was deleted");
                    holder.deletedIconForChatroom.setVisibility(View.VISIBLE);
                }

            } else {
                holder.deletedIconForChatroom.setVisibility(View.GONE);
                holder.lastMsg.setText(listData.get(position).getLastMessage().replace("\\n", "\n"));
            }

            // While the other side is typing, the preview and the deleted icon are hidden and
            // "typing..." is shown in their place.
            if (listData.get(position).isTyping()) {
                holder.lastMsg.setVisibility(View.GONE);
                holder.typing.setVisibility(View.VISIBLE);
                holder.doubleTickChatroom.setVisibility(View.GONE);
                holder.pendingChatroom.setVisibility(View.GONE);
                holder.singleTickChatroom.setVisibility(View.GONE);
                holder.deletedIconForChatroom.setVisibility(View.GONE);
                holder.typing.setText("typing...");
            } else {
                holder.lastMsg.setVisibility(View.VISIBLE);
                holder.typing.setVisibility(View.GONE);
                // These three checks are separate ifs, so when several flags are true the last
                // true one wins: sent over pending over delivered.
                if (listData.get(position).isLastMessageDelivered()) {
                    holder.doubleTickChatroom.setVisibility(View.VISIBLE);
                    holder.pendingChatroom.setVisibility(View.GONE);
                    holder.singleTickChatroom.setVisibility(View.GONE);
                }
                if (listData.get(position).isLastMessagePending()) {
                    holder.doubleTickChatroom.setVisibility(View.GONE);
                    holder.pendingChatroom.setVisibility(View.VISIBLE);
                    holder.singleTickChatroom.setVisibility(View.GONE);
                }
                if (listData.get(position).isLastMessageSent()) {
                    holder.doubleTickChatroom.setVisibility(View.GONE);
                    holder.pendingChatroom.setVisibility(View.GONE);
                    holder.singleTickChatroom.setVisibility(View.VISIBLE);
                }

                if (listData.get(position).isLastMessageDeleted()) {
                    if (listData.get(position).getLastMessageSenderID().equals(application.getUsername())) {
                        holder.lastMsg.setTypeface(holder.lastMsg.getTypeface(), Typeface.ITALIC);
                        holder.lastMsg.setText("You deleted this message");
                        holder.deletedIconForChatroom.setVisibility(View.VISIBLE);
                        holder.doubleTickChatroom.setVisibility(View.GONE);
                        holder.pendingChatroom.setVisibility(View.GONE);
                        holder.singleTickChatroom.setVisibility(View.GONE);
                    } else {
                        holder.lastMsg.setTypeface(holder.lastMsg.getTypeface(), Typeface.ITALIC);
                        holder.lastMsg.setText("This message was deleted");
                        holder.deletedIconForChatroom.setVisibility(View.VISIBLE);
                        holder.doubleTickChatroom.setVisibility(View.GONE);
                        holder.pendingChatroom.setVisibility(View.GONE);
                        holder.singleTickChatroom.setVisibility(View.GONE);
                    }

                } else {
                    holder.deletedIconForChatroom.setVisibility(View.GONE);
                    holder.lastMsg.setText(listData.get(position).getLastMessage().replace("\\n", "\n"));
                }
            }

            // Runs after the typing branch for every non-business row, so its result decides the
            // final tick. As an else-if chain it ranks delivered first, then pending, then sent;
            // if none is true the earlier settings stay.
            if (listData.get(position).isLastMessageDelivered()) {
                holder.doubleTickChatroom.setVisibility(View.VISIBLE);
                holder.pendingChatroom.setVisibility(View.GONE);
                holder.singleTickChatroom.setVisibility(View.GONE);
            }else if (listData.get(position).isLastMessagePending()) {
                holder.doubleTickChatroom.setVisibility(View.GONE);
                holder.pendingChatroom.setVisibility(View.VISIBLE);
                holder.singleTickChatroom.setVisibility(View.GONE);
            }else if (listData.get(position).isLastMessageSent()) {
                holder.doubleTickChatroom.setVisibility(View.GONE);
                holder.pendingChatroom.setVisibility(View.GONE);
                holder.singleTickChatroom.setVisibility(View.VISIBLE);
            }


        }

        // A blank or whitespace-only preview text hides the whole last-message row.
        if (StringUtils.isNotBlank(holder.lastMsg.getText().toString())) {
            holder.chatroomLastMsgRow.setVisibility(View.VISIBLE);
        } else {
            holder.chatroomLastMsgRow.setVisibility(View.GONE);
        }


        // The verified column is hidden for every row in this list.
        holder.verifiedColumn.setVisibility(View.GONE);


        // A timestamp of 0 means no last message time. Otherwise the text is the relative time
        // when the date helper returns "Today", and the date string in any other case.
        if (listData.get(position).getLastMessageTimestamp() != 0) {
            holder.lastMsgTime.setVisibility(View.GONE);
            long timeMilli = listData.get(position).getLastMessageTimestamp();
            String relativeTime = DateTimeFormatting.getTimeDifference(timeMilli,
                    System.currentTimeMillis());
            String date = DateTimeFormatting.getDateForChatroomList(timeMilli);
            if (date.equals("Today")) {
                holder.lastMsgTime.setText(relativeTime);
            } else {
                holder.lastMsgTime.setText(date);
            }
        } else {
            holder.lastMsgTime.setVisibility(View.GONE);
            holder.lastMsgTime.setText("");
        }

        if (listData.get(position).isPinned()) {

            holder.pinChatroom.setVisibility(View.VISIBLE);
        } else {

            holder.pinChatroom.setVisibility(View.GONE);
        }

        if (listData.get(position).getUnread() > 0) {

            // Counts above 99 show "99+" and widen the badge to 20 dp converted with the display
            // density, e.g. density 2.0 gives 40 px. The cast requires the badge's parent to be a
            // LinearLayout.
            if (listData.get(position).getUnread() > 99) {
                holder.notificationCounter.setText("99+");
                int densityDpi = 20;
                float scale = application.getApplicationContext().getResources().getDisplayMetrics().density;
                int pixels = (int) (densityDpi * scale);
                LinearLayout.LayoutParams notificationBackgroundParam = (LinearLayout.LayoutParams) holder.notificationBackground.getLayoutParams();
                notificationBackgroundParam.width = pixels;
                holder.notificationBackground.setLayoutParams(notificationBackgroundParam);

            } else {


                // Both branches set the same fixed time colour; an ignored room gets no number in
                // the badge.
                if (listData.get(position).isIgnored()) {
                    holder.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    holder.notificationCounter.setText("");
                } else {
                    holder.lastMsgTime.setTextColor(Color.parseColor("#CB141B"));
                    holder.notificationCounter.setText(String.valueOf(listData.get(position).getUnread()));
                }
            }
        } else {
            // With no unread count, rooms read status hides the badge; otherwise the badge stays
            // as the green_rounded_corner drawable with no number.
            if (listData.get(position).isReadStatus()) {
                holder.notificationBackground.setVisibility(View.GONE);
                holder.notificationCounter.setText("");
            } else {
                holder.notificationCounter.setText("");
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    holder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
                } else {
                    holder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
                }

            }
        }

        // The badge background is chosen in order: ignored or default first, then mute overrides
        // both. An ignored room that is not muted also loses its count text.
        if (listData.get(position).isIgnored()) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.blue_rounded_corner));
            } else {
                holder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.blue_rounded_corner));
            }
            if (!listData.get(position).isMuted()) {
                holder.notificationCounter.setText("");
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
            } else {
                holder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
            }
        }

        // Muted or partially muted rooms get the grey_rounded_corner badge and a fixed time
        // colour, overriding any colour set above.
        if (listData.get(position).isMuted() || listData.get(position).isPartialMute()) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.notificationBackground.setBackgroundDrawable(application.getApplicationContext().getResources().getDrawable(R.drawable.grey_rounded_corner));
            } else {
                holder.notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.grey_rounded_corner));
            }
            holder.lastMsgTime.setTextColor(Color.parseColor("#8C8C8C"));

        }


        // The lookup uses the room's row ID, so a selected room stays marked wherever it appears
        // in the list.
        if (selectedItems.get((int) listData.get(position).getRowID(), false)) {
            holder.highlight.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.xun_selected));
            holder.selected.setVisibility(View.VISIBLE);

        } else {
            holder.highlight.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
            holder.selected.setVisibility(View.GONE);
        }
        // Runs on each redraw, so the long-press flags read as cleared once the last item is
        // deselected and the list redraws.
        if(selectedItems.size() == 0) {
            isLongPress = false;
            isLongPress2 = false;
        }
        return rowView;
    }

    public String getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(String currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Flips the room's selection through selectView. The new count goes to the toolbar only when
     * the current activity is MainActivity, and an empty selection ends selectionAction.
     */
    public void toggleSelection(int position, View view) {
        selectView(position, !selectedItems.get((int) listData.get(position).getRowID()), view);

        if (application.getCurrentActivity() instanceof MainActivity) {

            ((MainActivity) application.getCurrentActivity()).updateChatromListToolbar(selectedItems.size());
        }
        if (selectedItems.size() == 0) {
            selectionAction = false;
        }
    }

    /**
     * true stores the row ID; false deletes it. The passed view is set transparent in both cases;
     * the visible highlight comes from getView after notifyDataSetChanged.
     */
    public void selectView(int position, boolean value, View view) {
        if (value) {
            selectedItems.put((int) listData.get(position).getRowID(), value);
            view.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
        } else {
            selectedItems.delete((int) listData.get(position).getRowID());
            view.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
        }
        notifyDataSetChanged();
    }

    public boolean isSelectionAction() {
        return selectionAction;
    }

    public void setSelectionAction(boolean selectionAction) {
        this.selectionAction = selectionAction;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the adapter's own array, keyed by row IDs cast to int, so changes made by callers
     * change the selection.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }

    /**
     * Does not call notifyDataSetChanged, so the new highlight appears on the next redraw.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }
}
