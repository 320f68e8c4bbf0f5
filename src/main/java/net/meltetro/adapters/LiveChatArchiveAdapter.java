/*
 * Shows archived live-chat conversations in a RecyclerView, one row per LiveChatUser, with sender
 * name, picture, a timestamp and a preview that depends on the message content type. Tapping a row
 * stores its position in itemPosition and starts Chat2Activity with that chatroom's identifiers
 * and the account id given through setBusinessAccountRowId. Long-pressing also stores the position
 * and lets the row's context menu open. That menu's single item clears the archive flag through
 * liveChatUserDBHelper, drops the entry from the list and redraws. Both handlers depend on
 * onBindViewHolder having run first, since it creates the helper and attaches the row listeners.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.model.LiveChatUser;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;

public class LiveChatArchiveAdapter extends RecyclerView.Adapter<LiveChatArchiveAdapter.ViewHolder> {

    /**
     * The adapter reads from and removes entries in this caller-supplied list object directly, so
     * an unarchive also shrinks the caller's list.
     */
    private ArrayList<LiveChatUser> liveChatUserArrayList;
    private Context context;

    /**
     * Position of the last tapped or long-pressed row. It is -1 until a row listener sets it, and
     * toChatActivity and the unarchive menu item both read it.
     */
    private int itemPosition = -1;

    /**
     * Sent to Chat2Activity as the accountId bundle entry; it stays -1 unless
     * setBusinessAccountRowId is called before a row is tapped.
     */
    private long businessAccountRowId = -1;

    /**
     * Assigned in onCreateViewHolder, which RecyclerView calls before binding any holder, so
     * onBindViewHolder can use it for screen density, default colour and the database helper.
     */
    private XunApplication application;

    /**
     * Replaced with a new instance on every bind; the unarchive menu item uses whichever instance
     * was created last.
     */
    private LiveChatUserDBHelper liveChatUserDBHelper;


    public LiveChatArchiveAdapter(ArrayList<LiveChatUser> liveChatUserArrayList, Context context)
    {
        this.liveChatUserArrayList = liveChatUserArrayList;
        this.context = context;
    }

    @Override
    public LiveChatArchiveAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_business_enquiry_list, viewGroup, false);

        application = (XunApplication) viewGroup.getContext().getApplicationContext();
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LiveChatArchiveAdapter.ViewHolder viewHolder, final int position)
    {
        liveChatUserDBHelper = new LiveChatUserDBHelper(application);

        // Archived rows always show the closed label and never the waiting, new-message, unread or
        // status indicators. These are set on every bind because holders are recycled and may
        // carry another row's state.
        viewHolder.waiting.setVisibility(View.GONE);
        viewHolder.newMessage.setVisibility(View.GONE);
        viewHolder.closedMessage.setVisibility(View.VISIBLE);



        viewHolder.unreadCount.setVisibility(View.GONE);
        viewHolder.chatroomStatus.setVisibility(View.GONE);

        viewHolder.chatroomName.setText(liveChatUserArrayList.get(position).getSenderName());
        setLastMessageSentTimestamp(viewHolder.chatroomDate, liveChatUserArrayList.get(position));
        General.displayPersonalPicture(application,
                application.getScreenDensity(),
                viewHolder.chatroomImageLabel,
                viewHolder.chatroomImage,
                General.readImageFile(liveChatUserArrayList.get(position).getSenderImg()),
                liveChatUserArrayList.get(position).getSenderName(),
                application.getDefaultColor(),
                null);

        // Plain text, or an empty content type, shows the message body and hides the four media
        // rows. For image, document, video and voice, only the matching row is shown, captioned
        // with the message body, or with a fixed label string when the body is empty. Any other
        // content type changes none of these views, so they keep the visibility from the holder's
        // previous binding.
        if(liveChatUserArrayList.get(position).getContentType().equals("text") || liveChatUserArrayList.get(position).getContentType().equals(""))
        {
            viewHolder.chatroomMessage.setVisibility(View.VISIBLE);
            viewHolder.docLayout.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.voiceLayout.setVisibility(View.GONE);
            viewHolder.videoLayout.setVisibility(View.GONE);
            viewHolder.chatroomMessage.setText(liveChatUserArrayList.get(position).getMessageBody());
        }else{
            if(liveChatUserArrayList.get(position).getContentType().equals("image")){
                viewHolder.chatroomMessage.setVisibility(View.GONE);
                viewHolder.docLayout.setVisibility(View.GONE);
                viewHolder.imageLayout.setVisibility(View.VISIBLE);
                viewHolder.voiceLayout.setVisibility(View.GONE);
                viewHolder.videoLayout.setVisibility(View.GONE);
                if(!liveChatUserArrayList.get(position).getMessageBody().equals("")){
                    viewHolder.imageCaption.setText(liveChatUserArrayList.get(position).getMessageBody());
                }else{
                    viewHolder.imageCaption.setText(R.string.live_chat_archive_label_img);
                }
            }else if(liveChatUserArrayList.get(position).getContentType().equals("document")){
                viewHolder.chatroomMessage.setVisibility(View.GONE);
                viewHolder.docLayout.setVisibility(View.VISIBLE);
                viewHolder.imageLayout.setVisibility(View.GONE);
                viewHolder.voiceLayout.setVisibility(View.GONE);
                viewHolder.videoLayout.setVisibility(View.GONE);
                if(!liveChatUserArrayList.get(position).getMessageBody().equals("")){
                    viewHolder.docCaption.setText(liveChatUserArrayList.get(position).getMessageBody());
                }else {
                    viewHolder.docCaption.setText(R.string.live_chat_archive_label_document);
                }
            }else if(liveChatUserArrayList.get(position).getContentType().equals("video")){
                viewHolder.chatroomMessage.setVisibility(View.GONE);
                viewHolder.docLayout.setVisibility(View.GONE);
                viewHolder.imageLayout.setVisibility(View.GONE);
                viewHolder.voiceLayout.setVisibility(View.GONE);
                viewHolder.videoLayout.setVisibility(View.VISIBLE);
                if(!liveChatUserArrayList.get(position).getMessageBody().equals("")){
                    viewHolder.videoCaption.setText(liveChatUserArrayList.get(position).getMessageBody());
                }else {
                    viewHolder.videoCaption.setText(R.string.live_chat_archive_label_video);
                }
            }else if(liveChatUserArrayList.get(position).getContentType().equals("voice")){
                viewHolder.chatroomMessage.setVisibility(View.GONE);
                viewHolder.docLayout.setVisibility(View.GONE);
                viewHolder.imageLayout.setVisibility(View.GONE);
                viewHolder.voiceLayout.setVisibility(View.VISIBLE);
                viewHolder.videoLayout.setVisibility(View.GONE);
                if(!liveChatUserArrayList.get(position).getMessageBody().equals("")){
                    viewHolder.voiceCaption.setText(liveChatUserArrayList.get(position).getMessageBody());
                }else {
                    viewHolder.voiceCaption.setText(R.string.live_chat_archive_label_voice);
                }
            }
        }

        // The archive row is hidden because these entries are already archived; they leave the
        // archive through the context menu item.
        viewHolder.rowArchive.setVisibility(View.GONE);
        // Listeners capture this binding's position. After an unarchive, notifyDataSetChanged
        // rebinds every row, so the captured positions match the shorter list again.
        viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemPosition = position;
                toChatActivity();
            }
        });
        // Only records the position and returns false, leaving the long press unconsumed so the
        // context menu can open; its item then acts on itemPosition.
        viewHolder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemPosition = position;
                return false;
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return liveChatUserArrayList.size();
    }

    public long getBusinessAccountRowId() {
        return businessAccountRowId;
    }

    public void setBusinessAccountRowId(long businessAccountRowId) {
        this.businessAccountRowId = businessAccountRowId;
    }

    /**
     * Builds the intent from the row at itemPosition, so it is only valid after a tap has set that
     * index. Chatroom id, type "livechat", tagID and chatroom status go in as plain extras.
     * Account id, business JID and tag name travel in a nested Bundle under the key "bundle".
     */
    private void toChatActivity()
    {
        Log.i("tag", "startActivity");

        liveChatUserArrayList.get(itemPosition).getSenderJID().split("/");

        Intent intent = new Intent(context, Chat2Activity.class);
        intent.putExtra("chatroomId", liveChatUserArrayList.get(itemPosition).getChatroomJID());
        intent.putExtra("chatroomType", "livechat");
        Bundle bundle = new Bundle();
        bundle.putLong("accountId", businessAccountRowId);
        bundle.putString("businessJid", liveChatUserArrayList.get(itemPosition).getBusinessJID());
        bundle.putString("tagName", liveChatUserArrayList.get(itemPosition).getTagName());
        intent.putExtra("bundle", bundle);
        // tagID joins business JID and tag name with "#$"; for example "shop@host" and "Sales"
        // give "shop@host#$Sales".
        intent.putExtra("tagID", liveChatUserArrayList.get(itemPosition).getBusinessJID() + "#$" + liveChatUserArrayList.get(itemPosition).getTagName());

        intent.putExtra("chatroomStatus", liveChatUserArrayList.get(itemPosition).getChatroomStatus());

        context.startActivity(intent);
    }

    /**
     * Outgoing last messages hide the time. Otherwise the view shows the relative time difference
     * when the formatted date equals "Today", and the formatted date itself for anything older.
     */
    private void setLastMessageSentTimestamp(TextView textView, LiveChatUser liveChatUser) {
        if (liveChatUser.isOutgoingFlag()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            long messageTimestamp = liveChatUser.getCreatedTimestamp();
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
     * holding the chatroom attributes
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, View.OnClickListener, MenuItem.OnMenuItemClickListener
    {
        TextView chatroomImageLabel;
        EmojiTextView chatroomMessage;
        TextView chatroomName;
        TextView chatroomDate;
        ImageView chatroomImage;
        ImageView chatroomStatus;
        TextView waiting;
        TextView typing;
        TextView unreadCount;
        TextView newMessage;
        TextView closedMessage;
        LinearLayout linearLayout;
        TextView videoCaption;
        EmojiTextView imageCaption;
        EmojiTextView voiceCaption;
        TextView docCaption;
        LinearLayout imageLayout;
        LinearLayout videoLayout;
        LinearLayout voiceLayout;
        LinearLayout docLayout;
        TextView archivedChat;
        LinearLayout rowArchive;

        /**
         * Looks up each row view once. It also registers this holder as the context-menu creator
         * for the whole item view, which is what makes the long press on the row offer the
         * unarchive item.
         */
        public ViewHolder(View view)
        {
            super(view);
            chatroomImageLabel = view.findViewById(R.id.chatroomImageLabel);
            chatroomMessage = view.findViewById(R.id.chatroomMessage);
            chatroomName = view.findViewById(R.id.chatroomName);
            chatroomDate = view.findViewById(R.id.chatroomDate);
            chatroomImage = view.findViewById(R.id.chatroomImage);
            chatroomStatus = view.findViewById(R.id.statusImage);
            waiting = view.findViewById(R.id.waitingForAccept);
            typing = view.findViewById(R.id.typing);
            unreadCount = view.findViewById(R.id.notificationCounter);
            newMessage = view.findViewById(R.id.newMessage);
            closedMessage = view.findViewById(R.id.closedMessage);
            linearLayout = view.findViewById(R.id.list);
            videoCaption = (EmojiTextView) view.findViewById(R.id.videoCaption);
            imageCaption = view.findViewById(R.id.imageCaption);
            voiceCaption = view.findViewById(R.id.voiceCaption);
            docCaption = view.findViewById(R.id.documentName);
            imageLayout = view.findViewById(R.id.imageRow);
            videoLayout = view.findViewById(R.id.videoRow);
            voiceLayout = view.findViewById(R.id.voiceRow);
            docLayout = view.findViewById(R.id.documentRow);
            archivedChat = view.findViewById(R.id.to_archive);
            rowArchive = view.findViewById(R.id.archiveRow);

            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {

        }

        /**
         * Item id 1 is the only one added in onCreateContextMenu. It writes archive value 0 for
         * the chatroom at itemPosition, removes that entry from the list, and redraws all rows.
         * Returning true marks the click as handled.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch(item.getItemId()) {
                case 1:
                    liveChatUserDBHelper.updateArchive(liveChatUserArrayList.get(itemPosition).getChatroomJID(), 0);
                    liveChatUserArrayList.remove(itemPosition);
                    notifyDataSetChanged();

                    break;
            }
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
        {
            // Group 0, id 1, order 0; the id is the value that onMenuItemClick switches on.
            contextMenu.add(0, 1, 0, R.string.live_chat_archive_menu_title_unarchived_chat).setOnMenuItemClickListener(this);
        }
    }
}
