package net.meltetro.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Chat;

public class ChatInboxAdapter extends BaseAdapter {
    private String tag = this.getClass().getSimpleName();
    public ArrayList<Chat> listData;
    private final XunApplication application;
    private int unread = 0;
    private boolean selectionAction = false;
    private String chatroomType, searchString = "";
    private SparseBooleanArray selectedItems;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show only after
     * notifyDataSetChanged(). listData must not be null, because its size is logged at once. query
     * becomes searchString and replaces the "" default. getView calls contains() with it, so it
     * must not be null.
     */
    public ChatInboxAdapter(ArrayList listData, Context aContext, String query) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
        selectedItems = new SparseBooleanArray();
        // The application context is kept for resources, inflation and the current activity,
        // rather than the passed Context.
        application = (XunApplication) aContext.getApplicationContext();

        searchString = query;
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener) {
        this.mOnItemLongClickListener = mItemLongClickListener;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public interface OnItemLongClickListener {
        public void onItemClick(View view, Chat obj, int position);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, Chat obj, int position);
    }

    /**
     * Flips one position in or out of the selection and paints the tapped view at once, without
     * waiting for a rebind. getView reapplies the same colour on its next bind, so the two must
     * use the same colour resources.
     */
    public void toggleSelection(int position, View view) {

        // Deselecting deletes the key instead of storing false, so every key left in selectedItems
        // is a selected position.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            view.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
        } else {
            selectedItems.put(position, true);
            view.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.list_highlight));
        }

        // The toolbar only hears of the change when MainActivity is in front. Under any other
        // activity the toggle still happens, but nothing is told.
        if (application.getCurrentActivity() instanceof MainActivity) {
            ((MainActivity) application.getCurrentActivity()).updateToolbar(getSelected());
        }

        // When the last item is deselected, selection mode ends, so a plain tap stops toggling and
        // a long press is needed to start again.
        if (selectedItems.size() == 0) {
            selectionAction = false;
        }

    }

    /**
     * Returns the live array, not a copy. Changes made by the caller change this adapter's
     * selection. Keys are list positions, so if listData is reordered or shrunk, the keys point at
     * other chats or past the end.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }

    /**
     * notifyDataSetChanged() makes getView repaint every visible row's highlight as transparent.
     * selectionAction is not touched here; setSelectionAction(false) resets it.
     */
    public void clearSelections() {
        Log.i(tag, "CLear");
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Expects at least one selected item; with none, keyAt(-1) is asked for. Keys are kept in
     * ascending order, so the last key is the highest selected position, not the most recently
     * tapped one.
     */
    public Chat getLastSelected() {
        int lastKey = selectedItems.keyAt(selectedItems.size() - 1);
        return listData.get(lastKey);
    }

    /**
     * Builds the selected chats from the highest position down. For example, with positions 2, 5
     * and 9 selected, the list is chats 9, 5, 2.
     */
    public ArrayList<Chat> getSelected() {

        SparseBooleanArray selected = getSelectedIds();

        int selectedSize = selected.size();
        Chat chat = new Chat();
        ArrayList<Chat> sendList = new ArrayList<Chat>();
        for (int i = selectedSize - 1; i >= 0; i--) {

            // Given the way toggleSelection works, every stored value is true, so this test keeps
            // every entry.
            if (selected.valueAt(i)) {

                sendList.add(listData.get(selected.keyAt(i)));
            }

            Log.i(tag, "try=>" + selected.size());
        }
        return sendList;
    }


    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    /**
     * The position serves as the id, so ids change whenever items are inserted or removed above a
     * row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One holder carries every view of adapter_chat_inbox. The layout holds left (others) and
     * right (own) variants for short messages (no suffix), long messages (2), replies (3) and
     * deleted messages. getView shows one of these rows and hides the rest.
     */
    class ViewHolder {
        TextView chatInboxLeftDeletedTimestamp, chatInboxNewMessage, chatInboxDate, chatInboxLeftTimestamp, chatInboxRightTimestamp, chatInboxLeftTimestamp2, chatInboxRightTimestamp2, chatInboxLeftTimestamp3, chatInboxLeftReplySender3, chatInboxRightTimestamp3, chatInboxRightReplySender3, chatInboxRightDeletedTimestamp;
        EmojiTextView chatInboxLeftMessage3, chatInboxLeftReplyContent3, chatInboxRightMessage3, chatInboxRightReplyContent3;
        EmojiTextView chatInboxLeftMessage, chatInboxRightMessage, chatInboxLeftMessage2, chatInboxRightMessage2;
        ImageView singleTickSingleLineMessage, doubleTickSingleLineMessage, singleTickMultiLineMessage, pendingSingleLineMessage, pendingMultiLineMessage, doubleTickMultiLineMessage, singleTickMultiLineMessage3, pendingMultiLineMessage3, doubleTickMultiLineMessage3;
        LinearLayout chatInboxDateRow, chatInboxLeftBubbleCover, chatInboxRow, highlight, chatInboxLeftMessageRow, chatInboxLeftBubble, chatInboxRightMessageRow, chatInboxRightBubbleCover, chatInboxRightBubble, chatInboxLeftBubbleCover2, chatInboxLeftBubble2, chatInboxLeftMessageRow2, chatInboxRightMessageRow2, chatInboxRightBubbleCover2, chatInboxRightBubble2, chatInboxRightMessageRow3, chatInboxLeftMessageRow3, chatInboxLeftBubbleCover3, chatInboxLeftBubble3, chatInboxLeftBubbleReply3, chatInboxNewMessageRow, chatInboxLeftMessageDeletedRow, chatInboxRightMessageDeletedRow, chatInboxRightBubbleCover3, chatInboxRightBubble3, chatInboxRightBubbleReply3;
    }

    /**
     * Binds one chat row. Recycled views keep the visibility, text, colour and listeners of the
     * last message they showed, so every branch below must set each of these again, not only the
     * ones it needs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(tag, "getView (" + position + ")");
        ViewHolder holder = new ViewHolder();
        View view = convertView;

        if (convertView == null) {
            // Inflated with no parent, so the root's layout params from the XML are not applied.
            convertView = LayoutInflater.from(application.getBaseContext()).inflate(R.layout.adapter_chat_inbox, null);
            holder.chatInboxNewMessageRow = convertView.findViewById(R.id.chatInboxNewMessageRow);
            holder.chatInboxNewMessage = convertView.findViewById(R.id.chatInboxNewMessage);
            holder.chatInboxDateRow = convertView.findViewById(R.id.chatInboxDateRow);
            holder.chatInboxDate = convertView.findViewById(R.id.chatInboxDate);

            holder.chatInboxRow = convertView.findViewById(R.id.chatInboxRow);
            holder.highlight = convertView.findViewById(R.id.highlight);

            holder.chatInboxLeftMessageRow = convertView.findViewById(R.id.chatInboxLeftMessageRow);
            holder.chatInboxLeftBubbleCover = convertView.findViewById(R.id.chatInboxLeftBubbleCover);
            holder.chatInboxLeftBubble = convertView.findViewById(R.id.chatInboxLeftBubble);
            holder.chatInboxLeftMessage = convertView.findViewById(R.id.chatInboxLeftMessage);
            holder.chatInboxLeftTimestamp = convertView.findViewById(R.id.chatInboxLeftTimestamp);

            holder.chatInboxLeftMessageRow2 = convertView.findViewById(R.id.chatInboxLeftMessageRow2);
            holder.chatInboxLeftBubbleCover2 = convertView.findViewById(R.id.chatInboxLeftBubbleCover2);
            holder.chatInboxLeftBubble2 = convertView.findViewById(R.id.chatInboxLeftBubble2);
            holder.chatInboxLeftMessage2 = convertView.findViewById(R.id.chatInboxLeftMessage2);
            holder.chatInboxLeftTimestamp2 = convertView.findViewById(R.id.chatInboxLeftTimestamp2);

            holder.chatInboxLeftMessageRow3 = convertView.findViewById(R.id.chatInboxLeftMessageRow3);
            holder.chatInboxLeftBubbleCover3 = convertView.findViewById(R.id.chatInboxLeftBubbleCover3);
            holder.chatInboxLeftBubble3 = convertView.findViewById(R.id.chatInboxLeftBubble3);
            holder.chatInboxLeftMessage3 = convertView.findViewById(R.id.chatInboxLeftMessage3);
            holder.chatInboxLeftTimestamp3 = convertView.findViewById(R.id.chatInboxLeftTimestamp3);
            holder.chatInboxLeftBubbleReply3 = convertView.findViewById(R.id.chatInboxLeftBubbleReply3);
            holder.chatInboxLeftReplySender3 = convertView.findViewById(R.id.chatInboxLeftReplySender3);
            holder.chatInboxLeftReplyContent3 = convertView.findViewById(R.id.chatInboxLeftReplyContent3);

            holder.chatInboxRightMessageRow = convertView.findViewById(R.id.chatInboxRightMessageRow);
            holder.chatInboxRightBubbleCover = convertView.findViewById(R.id.chatInboxRightBubbleCover);
            holder.chatInboxRightTimestamp = convertView.findViewById(R.id.chatInboxRightTimestamp);
            holder.chatInboxRightBubble = convertView.findViewById(R.id.chatInboxRightBubble);
            holder.chatInboxRightMessage = convertView.findViewById(R.id.chatInboxRightMessage);

            holder.chatInboxRightMessageRow2 = convertView.findViewById(R.id.chatInboxRightMessageRow2);
            holder.chatInboxRightBubbleCover2 = convertView.findViewById(R.id.chatInboxRightBubbleCover2);
            holder.chatInboxRightTimestamp2 = convertView.findViewById(R.id.chatInboxRightTimestamp2);
            holder.chatInboxRightBubble2 = convertView.findViewById(R.id.chatInboxRightBubble2);
            holder.chatInboxRightMessage2 = convertView.findViewById(R.id.chatInboxRightMessage2);

            holder.chatInboxRightMessageRow3 = convertView.findViewById(R.id.chatInboxRightMessageRow3);
            holder.chatInboxRightBubbleCover3 = convertView.findViewById(R.id.chatInboxRightBubbleCover3);
            holder.chatInboxRightBubble3 = convertView.findViewById(R.id.chatInboxRightBubble3);
            holder.chatInboxRightMessage3 = convertView.findViewById(R.id.chatInboxRightMessage3);
            holder.chatInboxRightTimestamp3 = convertView.findViewById(R.id.chatInboxRightTimestamp3);
            holder.chatInboxRightBubbleReply3 = convertView.findViewById(R.id.chatInboxRightBubbleReply3);
            holder.chatInboxRightReplySender3 = convertView.findViewById(R.id.chatInboxRightReplySender3);
            holder.chatInboxRightReplyContent3 = convertView.findViewById(R.id.chatInboxRightReplyContent3);

            holder.singleTickSingleLineMessage = convertView.findViewById(R.id.singleTickSingleLineMessage);
            holder.doubleTickSingleLineMessage = convertView.findViewById(R.id.doubleTickSingleLineMessage);
            holder.singleTickMultiLineMessage = convertView.findViewById(R.id.singleTickMultiLineMessage);
            holder.doubleTickMultiLineMessage = convertView.findViewById(R.id.doubleTickMultiLineMessage);
            holder.pendingSingleLineMessage = convertView.findViewById(R.id.pendingSingleLineMessage);
            holder.pendingMultiLineMessage = convertView.findViewById(R.id.pendingMultiLineMessage);

            holder.singleTickMultiLineMessage3 = convertView.findViewById(R.id.singleTickMultiLineMessage3);
            holder.doubleTickMultiLineMessage3 = convertView.findViewById(R.id.doubleTickMultiLineMessage3);
            holder.pendingMultiLineMessage3 = convertView.findViewById(R.id.pendingMultiLineMessage3);

            holder.chatInboxLeftMessageDeletedRow = convertView.findViewById(R.id.chatInboxLeftMessageDeletedRow);
            holder.chatInboxLeftDeletedTimestamp = convertView.findViewById(R.id.chatInboxLeftDeletedTimestamp);
            holder.chatInboxRightDeletedTimestamp = convertView.findViewById(R.id.chatInboxRightDeletedTimestamp);
            holder.chatInboxRightMessageDeletedRow = convertView.findViewById(R.id.chatInboxRightMessageDeletedRow);


            // The holder is stored on the view so that a recycled view skips all of the
            // findViewById calls above.
            convertView.setTag(holder);
            view = convertView;


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first row has no row above it, so it always shows a date header. It shows the unread
        // banner whenever it is itself unread.
        if (position == 0) {
            if (listData.get(position).isUnread()) {
                // The count comes from setUnread(), not from the list. A count of 0 hides the
                // banner even on an unread row. The wording is singular only for 1, e.g. "1 Unseen
                // Message" but "4 Unseen Messages".
                if (unread > 1) {
                    holder.chatInboxNewMessageRow.setVisibility(View.VISIBLE);
                    holder.chatInboxNewMessage.setText(unread + " Unseen Messages");
                } else if (unread == 1) {
                    holder.chatInboxNewMessageRow.setVisibility(View.VISIBLE);
                    holder.chatInboxNewMessage.setText(unread + " Unseen Message");
                } else {
                    holder.chatInboxNewMessageRow.setVisibility(View.GONE);
                }
            } else {
                holder.chatInboxNewMessageRow.setVisibility(View.GONE);
            }

            holder.chatInboxDateRow.setVisibility(View.VISIBLE);
            holder.chatInboxDate.setText(listData.get(position).getDate());
        } else {
            Log.i(tag, position + ") => " + listData.get(position).getContent() + " [" + listData.get(position).isUnread() + "]");
            Log.i(tag, (position - 1) + ") => " + listData.get(position - 1).getContent() + " [" + listData.get(position - 1).isUnread() + "]");
            Log.i(tag, "unseenMessage => " + unread);
            // The banner goes only on the first unread row that follows a read one. Unread rows in
            // a run after that first one stay without a banner.
            if (listData.get(position).isUnread() && !listData.get(position - 1).isUnread()) {
                if (unread > 1) {
                    holder.chatInboxNewMessageRow.setVisibility(View.VISIBLE);
                    holder.chatInboxNewMessage.setText(unread + " Unseen Messages");
                } else if (unread == 1) {
                    holder.chatInboxNewMessageRow.setVisibility(View.VISIBLE);
                    holder.chatInboxNewMessage.setText(unread + " Unseen Message");
                } else {
                    holder.chatInboxNewMessageRow.setVisibility(View.GONE);
                }
            } else {
                holder.chatInboxNewMessageRow.setVisibility(View.GONE);
            }

            // A date header appears only where the date string changes from the row above. The
            // dates are compared as text, so "1/2" and "01/02" count as different days.
            if (!listData.get(position - 1).getDate().equals(listData.get(position).getDate())) {
                holder.chatInboxDateRow.setVisibility(View.VISIBLE);
                holder.chatInboxDate.setText(listData.get(position).getDate());
            } else {
                holder.chatInboxDateRow.setVisibility(View.GONE);
                holder.chatInboxDate.setText("");
            }

        }

        // These empty listeners make the banner and date rows clickable, so taps on them are
        // handled there and go no further.
        holder.chatInboxNewMessageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        holder.chatInboxDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Emoji-only messages get larger emoji according to how many there are. For example, with
        // a 40px text size: 1 emoji gives 120px, 2 give 100px, 3 give 80px, and anything else
        // gives 60px. Only the short-message views get the enlarged sizes. The long-message views
        // get 1.5x only in the last case, and the reply views are not sized here.
        boolean containsOnlyEmoji = EmojiUtils.isOnlyEmojis(listData.get(position).getContent());
        int emojiCount = EmojiUtils.emojisCount(listData.get(position).getContent());
        if (containsOnlyEmoji && emojiCount == 1) {
            holder.chatInboxLeftMessage.setEmojiSize((int) (holder.chatInboxLeftMessage.getTextSize() * 3));

            holder.chatInboxRightMessage.setEmojiSize((int) (holder.chatInboxRightMessage.getTextSize() * 3));
        } else if (containsOnlyEmoji && emojiCount == 2) {
            holder.chatInboxLeftMessage.setEmojiSize((int) (holder.chatInboxLeftMessage.getTextSize() * 2.5));

            holder.chatInboxRightMessage.setEmojiSize((int) (holder.chatInboxRightMessage.getTextSize() * 2.5));
        } else if (containsOnlyEmoji && emojiCount == 3) {
            holder.chatInboxLeftMessage.setEmojiSize((int) (holder.chatInboxLeftMessage.getTextSize() * 2));

            holder.chatInboxRightMessage.setEmojiSize((int) (holder.chatInboxRightMessage.getTextSize() * 2));
        } else {

            holder.chatInboxLeftMessage.setEmojiSize((int) (holder.chatInboxLeftMessage.getTextSize() * 1.5));
            holder.chatInboxLeftMessage2.setEmojiSize((int) (holder.chatInboxLeftMessage2.getTextSize() * 1.5));

            holder.chatInboxRightMessage.setEmojiSize((int) (holder.chatInboxRightMessage.getTextSize() * 1.5));
            holder.chatInboxRightMessage2.setEmojiSize((int) (holder.chatInboxRightMessage2.getTextSize() * 1.5));
        }
        // A message is our own when its sender id equals the logged-in username. Own messages use
        // the right-hand rows and the tick icons; everything else uses the left-hand rows.
        if (application.getUsername().equals(listData.get(position).getSenderID())) {
            // me
            holder.chatInboxRow.setVisibility(View.VISIBLE);

            Log.i(tag, "aq=>" + listData.get(position).getMsgFrom() + listData.get(position).getOriginalMsgContent() + listData.get(position).getOriginalMsgID());
            // Order of tests: deleted, then reply (non-empty msgFrom), then long text, then short
            // text. A deleted reply is therefore shown only as deleted.
            if (listData.get(position).isDeleted()) {
                holder.chatInboxLeftMessageRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow2.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow3.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow3.setVisibility(View.GONE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.VISIBLE);

                holder.chatInboxRightDeletedTimestamp.setText(listData.get(position).getTime());
                // The two-argument getColor exists from API 23 (M) on. Older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.chatInboxRightMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                    holder.chatInboxRightTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                } else {
                    holder.chatInboxRightMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                    holder.chatInboxRightTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                }
                holder.chatInboxRightBubble.setBackgroundResource(R.drawable.chat_green);
                holder.chatInboxRightMessage.setTypeface(holder.chatInboxRightMessage.getTypeface(), Typeface.ITALIC);
                holder.chatInboxRightTimestamp.setText(listData.get(position).getTime());
                float scale = application.getBaseContext().getResources().getDisplayMetrics().density;
                holder.chatInboxRightMessage.setText("You deleted this message");
            } else if (!listData.get(position).getMsgFrom().isEmpty()) {
                holder.chatInboxLeftMessageRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow2.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow3.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow3.setVisibility(View.VISIBLE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.GONE);

                // Only the part before the first "@" is used. An id with no "@" is used whole.
                String id = listData.get(position).getMsgFrom().toString().split("@")[0];
                // The quoted sender is our own user, so no contact lookup is needed.
                if (application.getUsername().equals(id)) {
                    holder.chatInboxRightReplySender3.setText("You");
                } else {
                    // Single quotes are doubled so the id stays inside the SQL string literal,
                    // e.g. O'x becomes O''x. The first column of the first result row is taken as
                    // the display name. With no match, the raw id is shown.
                    ArrayList<ArrayList<Object>> reply = DatabaseHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = '" + id.replace("'", "''") + "'");
                    if (!reply.isEmpty()) {
                        holder.chatInboxRightReplySender3.setText((String) reply.get(0).get(0));
                    } else {
                        holder.chatInboxRightReplySender3.setText(id);
                    }
                }
                //reply line
                String ogText = listData.get(position).getOriginalMsgContent();
                // The match is tested on the lowercased text, and indexOf searches the same
                // lowercased text, so a match that differs only in case is highlighted where it
                // occurs. An empty searchString matches everything and gives a zero-length span
                // at 0.
                if (ogText.toLowerCase().contains(searchString)) {
                    int startPos = ogText.toLowerCase().indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(ogText);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxRightReplyContent3.setText(spanRange);
                } else {
                    holder.chatInboxRightReplyContent3.setText(listData.get(position).getOriginalMsgContent());
                    Log.i(tag, "eee=>" + listData.get(position).getOriginalMsgContent());
                }

                //main text
                String msg = listData.get(position).getContent();
                if (msg.toLowerCase().contains(searchString)) {
                    int startPos = msg.indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(msg);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxRightMessage3.setText(spanRange);
                } else {
                    holder.chatInboxRightMessage3.setText(listData.get(position).getContent());
                }

                // Sent messages get normal colours and the green bubble. Unsent ones are drawn
                // entirely in the blurred colour with the faded bubble.
                if (listData.get(position).isSent()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.chatInboxRightMessage3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black, null));
                        holder.chatInboxRightTimestamp3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                        holder.chatInboxRightReplySender3.setTextColor(application.getBaseContext().getResources().getColor(R.color.reply_line_right, null));
                        holder.chatInboxRightReplyContent3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                    } else {
                        holder.chatInboxRightMessage3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black));
                        holder.chatInboxRightTimestamp3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                        holder.chatInboxRightReplySender3.setTextColor(application.getBaseContext().getResources().getColor(R.color.reply_line_right));
                        holder.chatInboxRightReplyContent3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                    }
                    holder.chatInboxRightBubble3.setBackgroundResource(R.drawable.chat_green);
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickMultiLineMessage3.setVisibility(View.VISIBLE);
                    holder.pendingMultiLineMessage3.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage3.setVisibility(View.GONE);

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.chatInboxRightMessage3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                        holder.chatInboxRightTimestamp3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                        holder.chatInboxRightReplySender3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                        holder.chatInboxRightReplyContent3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                    } else {
                        holder.chatInboxRightMessage3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                        holder.chatInboxRightTimestamp3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                        holder.chatInboxRightReplySender3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                        holder.chatInboxRightReplyContent3.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                    }
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickMultiLineMessage3.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage3.setVisibility(View.VISIBLE);
                    holder.doubleTickMultiLineMessage3.setVisibility(View.GONE);

                    holder.chatInboxRightBubble3.setBackgroundResource(R.drawable.chat_green_blur);
                }
                // The tick is decided here, after the block above. Delivered shows a double tick,
                // sent but not delivered shows a single tick, and anything else shows pending.
                // Every tick icon is set each time because recycled rows keep the icons of earlier
                // messages.
                if (listData.get(position).isDelivered()) {
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickMultiLineMessage3.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage3.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage3.setVisibility(View.VISIBLE);
                } else {
                    if (listData.get(position).isSent()) {
                        holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingSingleLineMessage.setVisibility(View.GONE);
                        holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                        holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                        holder.singleTickMultiLineMessage3.setVisibility(View.VISIBLE);
                        holder.pendingMultiLineMessage3.setVisibility(View.GONE);
                        holder.doubleTickMultiLineMessage3.setVisibility(View.GONE);
                    } else {
                        holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingSingleLineMessage.setVisibility(View.GONE);
                        holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                        holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                        holder.singleTickMultiLineMessage3.setVisibility(View.GONE);
                        holder.pendingMultiLineMessage3.setVisibility(View.VISIBLE);
                        holder.doubleTickMultiLineMessage3.setVisibility(View.GONE);
                    }
                }

                holder.chatInboxRightTimestamp3.setText(listData.get(position).getTime());
            } else if (listData.get(position).getContent().replace("\\n", "\n").length() > 30) {
                // Long own message. The length counts each literal backslash-n as a single
                // newline. For example, "ab\nc" typed with a backslash counts 4 characters, not 5.
                // Only lengths over 30 come here.
                holder.chatInboxLeftMessageRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow2.setVisibility(View.VISIBLE);
                holder.chatInboxLeftMessageRow3.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow3.setVisibility(View.GONE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.GONE);

                // Caps the bubble text at 80% of the screen width. For example, a 1080px wide
                // screen gives 864px.
                holder.chatInboxRightMessage2.setMaxWidth((int) (application.getScreenWidth() * 0.80));
                if (listData.get(position).isSent()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.chatInboxRightMessage2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black, null));
                        holder.chatInboxRightTimestamp2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                    } else {
                        holder.chatInboxRightMessage2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black));
                        holder.chatInboxRightTimestamp2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                    }
                    holder.chatInboxRightBubble2.setBackgroundResource(R.drawable.chat_green);
                    holder.singleTickMultiLineMessage.setVisibility(View.VISIBLE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.chatInboxRightMessage2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                        holder.chatInboxRightTimestamp2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                    } else {
                        holder.chatInboxRightMessage2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                        holder.chatInboxRightTimestamp2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                    }
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.VISIBLE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.chatInboxRightBubble2.setBackgroundResource(R.drawable.chat_green_blur);
                }

                //main text
                String msg = listData.get(position).getContent().replace("\\n", "\n");
                // The literal "\n" sequences are turned into real newlines before searching, so
                // the span offsets match the text that is displayed.
                if (msg.toLowerCase().contains(searchString)) {
                    int startPos = msg.indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(msg);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxRightMessage2.setText(spanRange);
                } else {
                    holder.chatInboxRightMessage2.setText(listData.get(position).getContent().replace("\\n", "\n"));
                }

                // Delivered overrides sent, as in the reply branch. This row uses the multi-line
                // tick icons.
                if (listData.get(position).isDelivered()) {
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.VISIBLE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                } else {
                    if (listData.get(position).isSent()) {
                        holder.singleTickMultiLineMessage.setVisibility(View.VISIBLE);
                        holder.pendingMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingSingleLineMessage.setVisibility(View.GONE);
                        holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                        holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    } else {
                        holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingMultiLineMessage.setVisibility(View.VISIBLE);
                        holder.pendingSingleLineMessage.setVisibility(View.GONE);
                        holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                        holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    }
                }

                holder.chatInboxRightTimestamp2.setText(listData.get(position).getTime());

            } else {

                holder.chatInboxLeftMessageRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow2.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.GONE);
                // Short own message. This row uses the single-line tick icons.
                holder.chatInboxRightMessageRow.setVisibility(View.VISIBLE);
                holder.chatInboxRightMessage.setTypeface(Typeface.create(holder.chatInboxRightMessage.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                holder.chatInboxLeftMessageRow3.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow3.setVisibility(View.GONE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.GONE);
                if (listData.get(position).isSent()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.chatInboxRightMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black, null));
                        holder.chatInboxRightTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                    } else {
                        holder.chatInboxRightMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black));
                        holder.chatInboxRightTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                    }
                    holder.chatInboxRightBubble.setBackgroundResource(R.drawable.chat_green);
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.GONE);
                    // Only four icons are set here. The two double-tick icons are set by the block
                    // below, which always runs.
                    holder.singleTickSingleLineMessage.setVisibility(View.VISIBLE);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.chatInboxRightMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                        holder.chatInboxRightTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur, null));
                    } else {
                        holder.chatInboxRightMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                        holder.chatInboxRightTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_blur));
                    }
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.VISIBLE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.chatInboxRightBubble.setBackgroundResource(R.drawable.chat_green_blur);
                }
                // This final block decides which single-line tick is shown.
                if (listData.get(position).isDelivered()) {
                    holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingMultiLineMessage.setVisibility(View.GONE);
                    holder.pendingSingleLineMessage.setVisibility(View.GONE);
                    holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                    holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                    holder.doubleTickSingleLineMessage.setVisibility(View.VISIBLE);
                } else {
                    if (listData.get(position).isSent()) {
                        holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingSingleLineMessage.setVisibility(View.GONE);
                        holder.singleTickSingleLineMessage.setVisibility(View.VISIBLE);
                        holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    } else {
                        holder.singleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingMultiLineMessage.setVisibility(View.GONE);
                        holder.pendingSingleLineMessage.setVisibility(View.VISIBLE);
                        holder.singleTickSingleLineMessage.setVisibility(View.GONE);
                        holder.doubleTickMultiLineMessage.setVisibility(View.GONE);
                        holder.doubleTickSingleLineMessage.setVisibility(View.GONE);
                    }
                }

                holder.chatInboxRightTimestamp.setText(listData.get(position).getTime());


                //main text
                String msg = listData.get(position).getContent().replace("\\n", "\n");
                if (msg.toLowerCase().contains(searchString)) {
                    int startPos = msg.indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(msg);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxRightMessage.setText(spanRange);
                } else {
                    holder.chatInboxRightMessage.setText(listData.get(position).getContent().replace("\\n", "\n"));
                }
            }
        } else {

            // Deleted message from someone else. Only the deleted row and its timestamp are set,
            // with no text, colour or bubble changes.
            if (listData.get(position).isDeleted()) {
                holder.chatInboxRow.setVisibility(View.VISIBLE);
                holder.chatInboxLeftMessageRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow2.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow3.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow3.setVisibility(View.GONE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.VISIBLE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.GONE);

                holder.chatInboxLeftDeletedTimestamp.setText(listData.get(position).getTime());
            } else if (!listData.get(position).getMsgFrom().isEmpty()) {
                // Reply from someone else. The quoted sender is looked up the same way as for own
                // replies.
                holder.chatInboxLeftMessageRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow2.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow3.setVisibility(View.VISIBLE);
                holder.chatInboxRightMessageRow3.setVisibility(View.GONE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.GONE);

                // The local part before the first "@" is compared with the username, so a quote of
                // our own message shows "You".
                String id = listData.get(position).getMsgFrom().toString().split("@")[0];
                if (application.getUsername().equals(id)) {
                    holder.chatInboxLeftReplySender3.setText("You");
                } else {
                    // As above, quotes are doubled so the id stays inside the SQL literal. The raw
                    // id is shown when no contact matches.
                    ArrayList<ArrayList<Object>> reply = DatabaseHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = '" + id.replace("'", "''") + "'");
                    if (!reply.isEmpty()) {
                        holder.chatInboxLeftReplySender3.setText((String) reply.get(0).get(0));
                    } else {
                        holder.chatInboxLeftReplySender3.setText(id);
                    }
                }
                //reply line
                String ogText = listData.get(position).getOriginalMsgContent();
                if (ogText.toLowerCase().contains(searchString)) {
                    int startPos = ogText.indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(ogText);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxLeftReplyContent3.setText(spanRange);
                } else {
                    holder.chatInboxLeftReplyContent3.setText(listData.get(position).getOriginalMsgContent());
                }

                //main text
                String msg = listData.get(position).getContent();
                if (msg.toLowerCase().contains(searchString)) {
                    int startPos = msg.indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(msg);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxLeftMessage3.setText(spanRange);
                } else {
                    holder.chatInboxLeftMessage3.setText(listData.get(position).getContent());
                }

                holder.chatInboxLeftTimestamp3.setText(listData.get(position).getTime());
            }

            else if (listData.get(position).getContent().replace("\\n", "\n").length() > 30) {
                // Long message from someone else. Messages from others carry no ticks and are
                // always drawn on the white bubble.
                Log.i(tag, "a=>4");
                holder.chatInboxRow.setVisibility(View.VISIBLE);
                holder.chatInboxLeftMessageRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.VISIBLE);
                holder.chatInboxRightMessageRow2.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow3.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow3.setVisibility(View.GONE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.GONE);

                // The same 80%-of-screen cap as for own long messages.
                holder.chatInboxLeftMessage2.setMaxWidth((int) (application.getScreenWidth() * 0.80));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.chatInboxLeftMessage2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black, null));
                    holder.chatInboxLeftTimestamp2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                } else {
                    holder.chatInboxLeftMessage2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black));
                    holder.chatInboxLeftTimestamp2.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                }
                holder.chatInboxLeftBubble2.setBackgroundResource(R.drawable.chat_white);
                holder.chatInboxLeftTimestamp2.setText(listData.get(position).getTime());

                //main text
                String msg = listData.get(position).getContent().replace("\\n", "\n");
                if (msg.toLowerCase().contains(searchString)) {
                    int startPos = msg.indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(msg);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxLeftMessage2.setText(spanRange);
                } else {
                    holder.chatInboxLeftMessage2.setText(listData.get(position).getContent().replace("\\n", "\n"));
                }
            } else {
                // Short message from someone else.
                holder.chatInboxRow.setVisibility(View.VISIBLE);
                holder.chatInboxLeftMessageRow.setVisibility(View.VISIBLE);
                holder.chatInboxRightMessageRow.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow2.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow2.setVisibility(View.GONE);
                holder.chatInboxLeftMessageRow3.setVisibility(View.GONE);
                holder.chatInboxRightMessageRow3.setVisibility(View.GONE);
                holder.chatInboxLeftMessageDeletedRow.setVisibility(View.GONE);
                holder.chatInboxRightMessageDeletedRow.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.chatInboxLeftMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black, null));
                    holder.chatInboxLeftTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7, null));
                } else {
                    holder.chatInboxLeftMessage.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_black));
                    holder.chatInboxLeftTimestamp.setTextColor(application.getBaseContext().getResources().getColor(R.color.xun_grey_7));
                }
                holder.chatInboxLeftBubble.setBackgroundResource(R.drawable.chat_white);
                holder.chatInboxLeftTimestamp.setText(listData.get(position).getTime());

                //main text
                String msg = listData.get(position).getContent().replace("\\n", "\n");
                if (msg.toLowerCase().contains(searchString)) {
                    int startPos = msg.indexOf(searchString);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    int endPos = searchString.length() + startPos;

                    Spannable spanRange = Spannable.Factory.getInstance().newSpannable(msg);
                    spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
                    holder.chatInboxLeftMessage.setText(spanRange);
                } else {
                    holder.chatInboxLeftMessage.setText(listData.get(position).getContent().replace("\\n", "\n"));
                }
            }

        }


        // A long press turns on selection mode and toggles this row. Returning true consumes the
        // press, so no plain click follows it. The listener is set again on every bind so that a
        // recycled view toggles its current position, not the one it was built for.
        holder.highlight.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectionAction = true;
                toggleSelection(position, v);
                return true;
            }
        });

        // A plain tap toggles only while selection mode is on. Outside that mode, taps do nothing
        // here.
        holder.highlight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectionAction) {
                    toggleSelection(position, v);
                }
            }

        });
        // Reapplied on every bind because a recycled view keeps the background set by
        // toggleSelection for whichever position it showed before.
        if (selectedItems.get(position, false)) {
            // Highlight selected items
            holder.highlight.setBackgroundColor(application.getBaseContext().getResources().getColor(R.color.list_highlight));
        } else {
            holder.highlight.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
        }

        // view is either the recycled view or the one just inflated, and it carries the holder as
        // its tag.
        return view;
    }

    public String getChatroomType() {
        return chatroomType;
    }

    public void setChatroomType(String chatroomType) {
        this.chatroomType = chatroomType;
    }

    public int getUnread() {
        return unread;
    }

    /**
     * Sets the count shown on the unread banner. It takes effect on the next getView for the
     * banner row.
     */
    public void setUnread(int unread) {
        this.unread = unread;
    }

    public boolean isSelectionAction() {
        return selectionAction;
    }

    /**
     * Setting this to true lets plain taps toggle rows without a long press first. Setting it to
     * false leaves the existing selection in place.
     */
    public void setSelectionAction(boolean selectionAction) {
        this.selectionAction = selectionAction;
    }

    /**
     * Equals the number of selected rows, since deselection removes keys rather than storing
     * false.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }
}
