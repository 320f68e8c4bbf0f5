/*
 * Shows the chat list and its search results in a RecyclerView. getItemViewType sorts each
 * Chatroom into one of eight row kinds by typing state, last-message kind and chat type;
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands the row
 * to a setup method for that kind. The chat-row setup methods share helpers for the time, delivery
 * ticks, media icons, last-message text, pin and mute icons, unread badge and yellow search
 * highlight. A Filter narrows rows by name against a base list that starts as the same object as
 * the shown list. A long press, when a long-click listener is set, starts selection mode: later
 * taps toggle chatroom IDs and report the count to that listener, until the last one is removed.
 * Plain taps open chats through the hosting Navigation2Activity while it is searching, or go to
 * the supplied interface; contact, message and tag search rows and the archive entry open their
 * screens from their own listeners.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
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

import com.vanniktech.emoji.EmojiTextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ArchivedChatActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.interfaces.RecyclerViewItemLongClickListenerInterface;
import net.meltetro.model.Chatroom;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.InterfaceForChatroomListingAdapter;

/**
 * Implements Filterable so a search box can narrow the rows by name. getFilter builds a new Filter
 * on each call, and every such filter works on this adapter's shared lists.
 */
public class ChatroomListingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
    /**
     * Log tag, taken from the runtime class's simple name.
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder. Each code picks one layout and one holder class.
     */
    private final int CHATROOM_PRIVATE = 1;
    private final int CHATROOM_BUSINESS = 2;
    private final int CHATROOM_GROUP = 3;
    private final int CHATROOM_TYPING_ANNOUNCEMENT = 4;
    private final int CHATROOM_CONTACT = 5;
    private final int CHATROOM_MESSAGE = 6;
    private final int CHATROOM_TAGS = 7;
    private final int CHATROOM_ARCHIVE = 8;
    private final int CHATROOM_TYPING_ANNOUNCEMENT_ARCHIVE = 8;
    /**
     * Used for resources and strings. The click handlers also cast it to Navigation2Activity, so
     * rows that open chats need it to be that activity.
     */
    private Context context;
    private InterfaceForChatroomListingAdapter interfaceForChatroomListingAdapter;
    /**
     * Selection keyed by row position. It is read by the position-based tick helper,
     * getSelectedCount and getSelected, and emptied by clearSelections.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Positions marked by hightLightClicked when a row is tapped; emptied by clearClicked.
     */
    private SparseBooleanArray clickedItem;
    /**
     * Selection keyed by chatroom ID, in the order the chats were picked. Taps and long presses
     * toggle this list, so a tick stays with its chat when the chat's position changes.
     */
    private ArrayList<String> selectedItemsWithChatroomId;
    /**
     * True while selection mode is on, in which a tap toggles selection instead of opening a chat.
     * A long press sets it, and removing the last selected ID clears it.
     */
    private boolean isLongPress = false;
    private boolean selectionAction = false;
    /**
     * Base list for filtering. It starts as the very list object passed to the constructor, so
     * until mainListingData is replaced, a change to one shows in the other.
     */
    private ArrayList<Chatroom> filterChatroomData;
    /**
     * Rows as shown. Every position-based lookup reads this list: view type, binding and the click
     * handlers.
     */
    private ArrayList<Chatroom> mainListingData;
    /**
     * The last list handed to publishResults.
     */
    private ArrayList<Chatroom> searchResult;
    /**
     * Query that the bind methods highlight in names. It is compared against lower-cased names, so
     * it must be in lower case to match.
     */
    private String searchString = "";
    /**
     * Set by the constructor and updateArchiveCount, and passed to the chat-row setup methods.
     */
    private int archiveCount = 0;
    private String highlightList = "";
    /**
     * Counts how many times a private row has been bound.
     */
    private int is1stTimeContact = 0;
    /**
     * Set by setOnItemLongClickListener. Without it a long press does not start selection mode and
     * no toolbar count is reported.
     */
    private RecyclerViewItemLongClickListenerInterface recyclerViewItemLongClickListenerInterface;
    /**
     * Application object obtained from the context. It supplies the screen density, the current
     * username and the current activity.
     */
    private XunApplication application;


    /**
     * Starts with nothing selected and uses the passed list as both the shown list and the filter
     * base. The application context must be an XunApplication, or the cast throws
     * ClassCastException.
     */
    public ChatroomListingRecyclerViewAdapter(ArrayList<Chatroom> mainListingData, String searchString, Context context, String highlightList, InterfaceForChatroomListingAdapter interfaceForChatroomListingAdapter, int archiveCount)
    {
        this.mainListingData = mainListingData;
        this.searchString = searchString;
        this.context = context;
        selectedItems = new SparseBooleanArray();
        clickedItem = new SparseBooleanArray();
        selectedItemsWithChatroomId = new ArrayList<>();
        application = (XunApplication) context.getApplicationContext();
        this.highlightList = highlightList;
        this.interfaceForChatroomListingAdapter = interfaceForChatroomListingAdapter;
        // The same object, not a copy. While the two fields still point to one list,
        // removeNonChatroomFromList on the base also removes shown rows.
        filterChatroomData = mainListingData;
        this.archiveCount = archiveCount;
    }


    public void setOnItemLongClickListener(RecyclerViewItemLongClickListenerInterface recyclerViewItemLongClickListenerInterface)
    {
        this.recyclerViewItemLongClickListenerInterface = recyclerViewItemLongClickListenerInterface;
    }


    public boolean isLongPress()
    {
        return isLongPress;
    }

    /**
     * Lets the host turn selection mode on or off. A tap reads the flag at the moment it happens,
     * and a bound row reads it only when it is next bound.
     */
    public void setLongPress(boolean longPress)
    {
        isLongPress = longPress;
    }

    public boolean isSelectionAction()
    {
        return selectionAction;
    }

    public void setSelectionAction(boolean selectionAction)
    {
        this.selectionAction = selectionAction;
    }


    /**
     * The checks run in order, so typing wins over everything else: a group chat whose member is
     * typing gets the typing layout, not the group one. An announcement or
     * changed_number_announcement as the last message takes that same layout. Neither
     * getLastMessageContentType nor getType may return null, because equals is called on both. A
     * type outside the listed strings gives -1.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (mainListingData.get(position).isTyping())
        {
            return CHATROOM_TYPING_ANNOUNCEMENT;
        }
        else if (mainListingData.get(position).getLastMessageContentType().equals("announcement") || mainListingData.get(position).getLastMessageContentType().equals("changed_number_announcement"))
        {
            return CHATROOM_TYPING_ANNOUNCEMENT;
        }
        else if (mainListingData.get(position).getType().equals("private"))
        {
            return CHATROOM_PRIVATE;
        }
        else if (mainListingData.get(position).getType().equals("business"))
        {
            return CHATROOM_BUSINESS;
        }
        else if (mainListingData.get(position).getType().equals("group"))
        {
            return CHATROOM_GROUP;
        }
        else if (mainListingData.get(position).getType().equals("contact"))
        {
            return CHATROOM_CONTACT;
        }
        else if (mainListingData.get(position).getType().equals("message"))
        {
            return CHATROOM_MESSAGE;
        }
        else if (mainListingData.get(position).getType().equals("tag"))
        {
            return CHATROOM_TAGS;
        }
        else if (mainListingData.get(position).getType().equals("archive"))
        {
            return CHATROOM_ARCHIVE;
        }

        return -1;
    }


    /**
     * Inflates the layout for the code returned by getItemViewType and wraps it in the matching
     * holder. Each layout is inflated with the parent so it gets layout params, but is not
     * attached, because RecyclerView attaches it itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View chatroomView = null;
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == CHATROOM_TYPING_ANNOUNCEMENT)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.typing_announcement_chatroom_recycler_view, parent, false);
            viewHolder = new TypingOrAnnouncementChatroomHolder(chatroomView);
        }
        else if (viewType == CHATROOM_PRIVATE)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chatroom_recycler_view, parent, false);
            viewHolder = new PrivateChatroomHolder(chatroomView);
        }
        else if (viewType == CHATROOM_BUSINESS)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.business_chatroom_recycler_view, parent, false);
            viewHolder = new BusinessChatroomHolder(chatroomView);
        }
        else if (viewType == CHATROOM_GROUP)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_chatroom_recycler_view, parent, false);
            viewHolder = new GroupChatroomHolder(chatroomView);
        }

        else if (viewType == CHATROOM_CONTACT)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatroom_search_other_contacts, parent, false);
            viewHolder = new ContactHolder(chatroomView);
        }

        else if (viewType == CHATROOM_MESSAGE)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatroom_search_message, parent, false);
            viewHolder = new MessageHolder(chatroomView);
        }

        else if (viewType == CHATROOM_TAGS)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatroom_search_tag, parent, false);
            viewHolder = new SearchTagChatroomHolder(chatroomView);
        }
        else if (viewType == CHATROOM_ARCHIVE)
        {
            chatroomView = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_chat_recycler_view, parent, false);
            viewHolder = new ArchiveChatroomHolder(chatroomView);
        }

        return viewHolder;
    }


    /**
     * Recomputes the view type to pick the setup method. Each cast matches the holder class that
     * onCreateViewHolder creates for that code.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        Chatroom chatroom = mainListingData.get(position);

        switch (getItemViewType(position))
        {
            case CHATROOM_PRIVATE:
                setupPrivateChatroomUI(chatroom, (PrivateChatroomHolder) viewHolder, position, archiveCount);
                // Incremented after each private-row bind.
                is1stTimeContact += 1;
                break;

            case CHATROOM_BUSINESS:
                setupBusinessChatroomUI(chatroom, (BusinessChatroomHolder) viewHolder, position, archiveCount);
                break;

            case CHATROOM_GROUP:
                setupGroupChatroomUI(chatroom, (GroupChatroomHolder) viewHolder, position, archiveCount);
                break;

            case CHATROOM_TYPING_ANNOUNCEMENT:
                setupTypingOrAnnouncementChatroomUI(chatroom, (TypingOrAnnouncementChatroomHolder) viewHolder, position, archiveCount);
                break;

            case CHATROOM_CONTACT:
                setupContactChatroomRow(chatroom, (ContactHolder) viewHolder, position);
                break;

            case CHATROOM_MESSAGE:
                setupMessageChatroomRow(chatroom, (MessageHolder) viewHolder, position);
                break;

            case CHATROOM_TAGS:
                setupSearchTagChatroomRow(chatroom, (SearchTagChatroomHolder) viewHolder, position);
                break;

            case CHATROOM_ARCHIVE:
                setupArchiveChatroomUI(chatroom, (ArchiveChatroomHolder) viewHolder, position);
                break;
        }
    }


    @Override
    public int getItemCount()
    {
        // A null list shows as empty.
        return (mainListingData != null) ? mainListingData.size() : 0;
    }

    /**
     * Ids are positions, so an id names a slot, not a chatroom. A chat's id changes whenever
     * filtering or an update moves it.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread. Each call returns a fresh Filter over the same adapter fields.
     */
    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Matching ignores case because both the query and the names are lower-cased. The
                // constraint must not be null, since toString is called on it.
                String queryString = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                // An empty query returns the base list itself, not a copy. publishResults
                // recognises that case by object identity.
                if (queryString.isEmpty())
                {
                    filterResults.values = filterChatroomData;
                    filterResults.count = filterChatroomData.size();
                }
                else
                {
                    final ArrayList<Chatroom> list = new ArrayList<>();
                    // This searches the full list, filterChatroomData, not mainListingData, which
                    // publishResults replaces with each result. So every query starts again from
                    // all the chats, and a query after one with no match still finds its chats.
                    for (Chatroom chatroom : filterChatroomData)
                    {
                        // Names must not be null. Example: the query "an" matches "Anna" and
                        // "Bryan" but not "Bob".
                        final String text = chatroom.getName().toLowerCase();

                        if (text.contains(queryString))
                        {
                            list.add(chatroom);
                        }
                    }

                    filterResults.values = list;
                    filterResults.count = list.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // The base list is shared with the shown rows, so it changes only here, on the main thread.
                if (results.values == filterChatroomData) removeNonChatroomFromList();
                // The unchecked cast holds because both branches of performFiltering store an
                // ArrayList<Chatroom> in values.
                mainListingData = (ArrayList<Chatroom>) results.values;
                searchResult = (ArrayList<Chatroom>) results.values;
                // Names are matched in lower case, so the query is kept in lower case too
                searchString = constraint.toString().toLowerCase();
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Binds a private chat row in this order: tick by chatroom ID, picture, name (or a fixed label
     * for the wallet chat), time, status and type icons, last message, pin and mute, highlight,
     * then the unread badge. The highlight runs after the name is set, so it replaces that text
     * with a spanned copy.
     */
    private void setupPrivateChatroomUI(Chatroom chatroom, PrivateChatroomHolder holder, int position, int archiveCount)
    {

        toggleBackgroundAndSelectedWithChatroomId(chatroom.getID(), holder.rowBackground, holder.selectedTick);

        if (!isLongPress)
        {
            toggleHighlightClick(position, holder.rowBackground);
        }

        General.displayPersonalPicture(context, application.getScreenDensity(), holder.userInitial, holder.userPhoto, chatroom.getImage(), chatroom.getName(), chatroom.getDefaultColor(), chatroom.getID());

        // Any ID that contains the configured wallet chatroom JID shows the fixed label instead of
        // the stored name. The highlight step below also uses the label for that chat.
        if(chatroom.getID().contains(BuildConfig.crypto_wallet_chatroom_jid)) {
            holder.userName.setText("Wallet Notifications");
        } else {
            holder.userName.setText(chatroom.getName());
        }

        msgTimeProcessing(holder.msgTime, chatroom);
        toggleMessageSentStatus(holder.singleTickIcon, holder.doubleTickIcon, holder.pendingIcon, holder.deletedIcon, chatroom);
        toggleMessageTypeIcon(holder.imageIcon, holder.fileIcon, holder.videoIcon, holder.voiceIcon, chatroom);
        setLastMessageContent(holder.msgText, chatroom);
        togglePinMuteIcon(holder.pinIcon, holder.muteIcon, chatroom);

        // Every name contains an empty searchString, so this step also runs when no search is
        // active.
        if(chatroom.getName().toLowerCase().contains(searchString)) {
            if(chatroom.getID().contains(BuildConfig.crypto_wallet_chatroom_jid)) {
                getHighlightedText("Wallet Notifications", searchString, holder.userName);
            } else {
                getHighlightedText(chatroom.getName(), searchString, holder.userName);
            }
        }

        setNotificationIcon(holder.notificationBackground, holder.notificationCounter, chatroom);
    }


    /**
     * Binds a business row. Both tick helpers set the same ImageView, and the ID-based one runs
     * second, so the chatroom ID, not the position, decides whether the tick shows.
     */
    private void setupBusinessChatroomUI(Chatroom chatroom, BusinessChatroomHolder holder, int position, int archiveCount)
    {

        toggleBackgroundAndSelectedTick(position, holder.selectedTick);
        toggleBackgroundAndSelectedWithChatroomId(chatroom.getID(), holder.selectedTick);

        if (!isLongPress)
        {
            toggleHighlightClick(position);
        }

        General.displayBusinessPicture(context, application.getScreenDensity(), holder.businessInitial, holder.businessPhoto, chatroom.getImage(), chatroom.getName());
        holder.businessName.setText(chatroom.getName());
        msgTimeProcessing(holder.msgTime, chatroom);
        // If the department is "Service Notification", the tag line shows the chat name instead of
        // the department. getDepartmentName must not be null.
        if (chatroom.getDepartmentName().equals("Service Notification"))
        {
            holder.tagName.setText(chatroom.getName());
        }
        else
        {
            holder.tagName.setText(chatroom.getDepartmentName());
        }
        if (chatroom.isLastMessageDeleted())
        {
            holder.deletedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.deletedIcon.setVisibility(View.GONE);
        }
        toggleMessageTypeIcon(holder.imageIcon, holder.fileIcon, holder.videoIcon, holder.voiceIcon, chatroom);
        toggleMessageSentStatus(holder.singleTickIcon, holder.doubleTickIcon, holder.pendingIcon, holder.deletedIcon, chatroom);
        setLastMessageContent(holder.msgText, chatroom);
        togglePinMuteIcon(holder.pinIcon, holder.muteIcon, chatroom);

        if(chatroom.getName().toLowerCase().contains(searchString)) {
            getHighlightedText(chatroom.getName(), searchString, holder.businessName);
        }

        setNotificationIcon(holder.notificationBackground, holder.notificationCounter, chatroom);
    }


    /**
     * Binds a group row. Unlike private rows, the picture is read from the file at imagePath, and
     * it is drawn only when a path is set.
     */
    private void setupGroupChatroomUI(Chatroom chatroom, GroupChatroomHolder holder, int position, int archiveCount)
    {


        toggleBackgroundAndSelectedWithChatroomId(chatroom.getID(), holder.rowBackground, holder.selectedTick);

        if (!isLongPress)
        {
            toggleHighlightClick(position, holder.rowBackground);
        }

        if (chatroom.getImagePath() != null)
        {
            General.displayGroupPicture(context, application.getScreenDensity(), holder.groupInitial, holder.groupPhoto, General.readImageFile(chatroom.getImagePath()), chatroom.getName(), chatroom.getDefaultColor());
        }

        holder.groupName.setText(chatroom.getName());
        msgTimeProcessing(holder.msgTime, chatroom);
        // Prefix line before the message: an empty department name gives an empty prefix, and a
        // department of "Ann" gives "Ann :".
        holder.participantName.setText(chatroom.getDepartmentName().isEmpty() ? "" : chatroom.getDepartmentName() + " :");
        toggleMessageSentStatus(holder.singleTickIcon, holder.doubleTickIcon, holder.pendingIcon, holder.deletedIcon, chatroom);
        toggleMessageTypeIcon(holder.imageIcon, holder.fileIcon, holder.videoIcon, holder.voiceIcon, chatroom);
        setLastMessageContent(holder.msgText, chatroom);
        togglePinMuteIcon(holder.pinIcon, holder.muteIcon, chatroom);

        if(chatroom.getName().toLowerCase().contains(searchString)) {
            getHighlightedText(chatroom.getName(), searchString, holder.groupName);
        }

        setNotificationIcon(holder.notificationBackground, holder.notificationCounter, chatroom);
    }


    /**
     * Binds both typing rows and announcement rows, as chosen in getItemViewType. A private chat
     * gets the personal picture with its ID; any other type gets the group picture.
     */
    private void setupTypingOrAnnouncementChatroomUI(Chatroom chatroom, TypingOrAnnouncementChatroomHolder holder, int position, int archiveCount)
    {

        toggleBackgroundAndSelectedWithChatroomId(chatroom.getID(), holder.rowBackground, holder.selectedTick);

        if (!isLongPress)
        {
            toggleHighlightClick(position, holder.rowBackground);
        }

        if (chatroom.getType().equals("private"))
        {
            General.displayPersonalPicture(context, application.getScreenDensity(), holder.chatroomInitial, holder.chatroomPhoto, chatroom.getImage(), chatroom.getName(), chatroom.getDefaultColor(), chatroom.getID());
        }
        else
        {
            General.displayGroupPicture(context, application.getScreenDensity(), holder.chatroomInitial, holder.chatroomPhoto, chatroom.getImage(), chatroom.getName(), chatroom.getDefaultColor());
        }

        holder.chatroomName.setText(chatroom.getName());
        msgTimeProcessing(holder.msgTime, chatroom);

        // While someone is typing, the message line shows a label instead of the last message.
        // Private chats get a fixed text, and groups get the formatted label with the typing
        // member's name. An announcement row with nobody typing shows its last message.
        if (chatroom.isTyping())
        {
            if (chatroom.getType().equals("private"))
            {
                holder.msgText.setText(R.string.chatroom_listing_recycler_view_label_typing);
            }
            else if (chatroom.getType().equals("group"))
            {
                holder.msgText.setText(context.getString(R.string.chatroom_listing_recycler_view_label_is_typing, chatroom.getGroupMemberTypingName()));
            }
        }
        else
        {
            setLastMessageContent(holder.msgText, chatroom);
        }

        if(chatroom.getName().toLowerCase().contains(searchString)) {
            getHighlightedText(chatroom.getName(), searchString, holder.chatroomName);
        }

        togglePinMuteIcon(holder.pinIcon, holder.muteIcon, chatroom);
        setNotificationIcon(holder.notificationBackground, holder.notificationCounter, chatroom);
    }


    /**
     * Binds a contact search result. Only rows whose type is "contact" get the picture and texts
     * filled in; the header rule and the click listener apply to any row bound here.
     */
    private void setupContactChatroomRow(Chatroom chatroom, ContactHolder viewHolder, int position)
    {
        if (chatroom.getType().equals("contact"))
        {
            // The bundled default picture is decoded and then re-encoded as PNG bytes because the
            // picture helper takes image bytes. PNG is lossless, so the quality value of 100 is
            // ignored. The Bitmap is recycled once it has been encoded.
            Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] defaultPhoto = stream.toByteArray();
            image.recycle();

            // A null path draws no picture here, while the literal string "null" gets the default
            // picture bytes.
            if (chatroom.getImagePath() != null)
            {
                if (!chatroom.getImagePath().equals("null"))
                {
                    General.displayPersonalPicture(context, application.getScreenDensity(), viewHolder.chatroomInitial, viewHolder.chatroomPhoto, General.readImageFile(chatroom.getImagePath()), chatroom.getName(), chatroom.getDefaultColor(), chatroom.getID());

                }
                else
                {
                    General.displayPersonalPicture(context, application.getScreenDensity(), viewHolder.chatroomInitial, viewHolder.chatroomPhoto, defaultPhoto, chatroom.getName(), chatroom.getDefaultColor(), chatroom.getID());
                }
            }
            viewHolder.chatroomName.setText(chatroom.getName());
            viewHolder.msgText.setText(chatroom.getLastMessage());
            // The time slot shows a fixed label from resources, not a time.
            viewHolder.msgTime.setText(R.string.chatroom_listing_recycler_view_label_mobile);
        }

        // Shows the section header above the first contact in a run: at position 0, or when the
        // row before is not a contact. Example: row types [group, contact, contact] show it at
        // position 1 and hide it at position 2.
        if (position > 0)
        {
            if (mainListingData.get(position - 1) != null)
            {
                if (!mainListingData.get(position - 1).getType().equals("contact"))
                {
                    viewHolder.otherContact.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.otherContact.setVisibility(View.GONE);
                }
            }
        }
        else if (position == 0)
        {
            viewHolder.otherContact.setVisibility(View.VISIBLE);
        }

        if(chatroom.getName().toLowerCase().contains(searchString)) {
            getHighlightedText(chatroom.getName(), searchString, viewHolder.chatroomName);
        }

        // Opens a new private chat. The address is the row's last-message field joined with "@"
        // and the configured host, and the row is looked up again by the position captured at bind
        // time.
        viewHolder.rowBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Navigation2Activity)context).toChatActivity("Add Contact", mainListingData.get(position).getLastMessage() + "@" + BuildConfig.host, "private", null);
            }
        });
    }


    /**
     * Binds a message search result. The last-message field is shown as the title, and address1
     * says whether the chat is a business one.
     */
    private void setupMessageChatroomRow(Chatroom chatroom, MessageHolder viewHolder, int position)
    {
        viewHolder.messageChatroomName.setText(chatroom.getLastMessage());
        viewHolder.lastMsgTime.setText(chatroom.getTimeDisplay());

        // Business results hide the plain last-message line and show the business sub-row with the
        // department name; other results do the reverse. In either case only the line that is
        // shown receives the highlighted name. getAddress1 must not be null.
        if (chatroom.getAddress1().equals("business"))
        {
            viewHolder.messageLastMsg.setVisibility(View.GONE);
            viewHolder.messageBusinessRow.setVisibility(View.VISIBLE);
            viewHolder.messageBusinessName.setText(chatroom.getDepartmentName());

            if(chatroom.getName().toLowerCase().contains(searchString)) {
                getHighlightedText(chatroom.getName(), searchString, viewHolder.messageBusinessLastMsg);
            }
        }
        else
        {
            viewHolder.messageLastMsg.setVisibility(View.VISIBLE);
            viewHolder.messageBusinessRow.setVisibility(View.GONE);

            if(chatroom.getName().toLowerCase().contains(searchString)) {
                getHighlightedText(chatroom.getName(), searchString, viewHolder.messageLastMsg);
            }
        }


        // Same header rule as contact rows, keyed on "message": the header shows at position 0 or
        // after a row that is not a message.
        if (position > 0)
        {
            if (mainListingData.get(position - 1) != null)
            {
                if (mainListingData.get(position - 1).getType().equals("message"))
                {
                    viewHolder.otherContact.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.otherContact.setVisibility(View.VISIBLE);
                }
            }
        }
        else if (position == 0)
        {
            viewHolder.otherContact.setVisibility(View.VISIBLE);
        }

        viewHolder.rowBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A non-business result opens the chat by address2, with address1 as the type. A
                // business result opens through toChatActivity2 with address2, tag ID and
                // department, taken from the chatroom captured at bind time.
                if (!mainListingData.get(position).getAddress1().equals("business"))
                {
                    ((Navigation2Activity)context).toChatActivity("Chatroom List", mainListingData.get(position).getAddress2(), mainListingData.get(position).getAddress1(), null);
                }
                else
                {
                    ((Navigation2Activity) context).toChatActivity2(chatroom.getAddress2(), chatroom.getTagID(), chatroom.getDepartmentName());
                }
            }
        });
    }


    /**
     * Binds a tag search row. The department goes in the name slot and the chat name in the tag
     * slot, and the tag slot is the text that gets highlighted.
     */
    private void setupSearchTagChatroomRow(Chatroom chatroom, SearchTagChatroomHolder holder, int position)
    {

        toggleBackgroundAndSelectedWithChatroomId(chatroom.getID(), holder.rowBackground, holder.selectedTick);

        if (!isLongPress)
        {
            toggleHighlightClick(position, holder.rowBackground);
        }

        General.displayBusinessDepartment(context, application.getScreenDensity(), holder.businessInitial, holder.businessPhoto, chatroom.getImage(), chatroom.getName(), chatroom.getDefaultColor());

        holder.businessName.setText(chatroom.getDepartmentName());
        holder.msgTime.setText(chatroom.getTimeDisplay());
        holder.tagName.setText(chatroom.getName());

        if (chatroom.isLastMessageDeleted())
        {
            holder.deletedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.deletedIcon.setVisibility(View.GONE);
        }

        toggleMessageTypeIcon(holder.imageIcon, holder.fileIcon, holder.videoIcon, holder.voiceIcon, chatroom);
        toggleMessageSentStatus(holder.singleTickIcon, holder.doubleTickIcon, holder.pendingIcon, holder.deletedIcon, chatroom);
        setLastMessageContent(holder.msgText, chatroom);


        // As in the other rows, this highlight runs only when the name contains the query.
        if(chatroom.getName().toLowerCase().contains(searchString)) {
            getHighlightedText2(chatroom.getName(), searchString, holder.tagName);
        }

        // Opens the tag chat with the row's address2, its country field and its name.
        holder.rowBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Navigation2Activity)context).toChatActivity2(mainListingData.get(position).getAddress2(), mainListingData.get(position).getCountry(), chatroom.getName());
            }
        });
    }


    /**
     * Shows the archive entry only when the row has a message count above zero; a count of 3 gives
     * "Archived (3)". With 0 the whole entry is hidden.
     */
    private void setupArchiveChatroomUI(Chatroom chatroom, ArchiveChatroomHolder viewHolder, int position)
    {
        if (chatroom.getTotalMessages() > 0)
        {
            viewHolder.rowArchive.setVisibility(View.VISIBLE);
            viewHolder.archiveChatroom.setText("Archived" + " (" + chatroom.getTotalMessages() + ")");
        }
        else
        {
            viewHolder.rowArchive.setVisibility(View.GONE);
        }
    }


    /**
     * A row's last message time as the archived list shows it: the clock time today ("10:31 AM"),
     * else the day ("Yesterday", a weekday, or the date).
     */
    public static String timeDisplay(long timestamp)
    {
        String day = DateTimeFormatting.getDateForChatroomList(timestamp);
        return day.equals("Today") ? DateTimeFormatting.getTime(timestamp) : day;
    }


    /**
     * A timestamp of 0 means there is no last message, so the time is hidden. The text colour then
     * follows unread state: unread rows take one colour, the same for ignored and other chats, and
     * rows with nothing unread take another.
     */
    private void msgTimeProcessing(TextView msgTimeTextView, Chatroom chatroom)
    {
        if (chatroom.getLastMessageTimestamp() == 0)
        {
            msgTimeTextView.setVisibility(View.GONE);
        }
        else
        {
            msgTimeTextView.setVisibility(View.VISIBLE);
            msgTimeTextView.setText(chatroom.getTimeDisplay());
        }

        {
            if (chatroom.getUnread() > 0)
            {
                if (chatroom.isIgnored())
                {
                    msgTimeTextView.setTextColor(Color.parseColor("#CB141B"));
                }
                else
                {
                    msgTimeTextView.setTextColor(Color.parseColor("#CB141B"));
                }

                // Runs after the unread colour is set, so a muted or partly muted chat overrides
                // it with its own colour.
                if (chatroom.isMuted() || chatroom.isPartialMute())
                {
                    msgTimeTextView.setTextColor(Color.parseColor("#8C8C8C"));
                }
            }
            else
            {
                msgTimeTextView.setTextColor(Color.parseColor("#898989"));
            }
        }
    }


    /**
     * Shows at most one of the three status icons, in the order of precedence delivered, sent,
     * pending. A deleted last message hides all three and shows the deleted icon; for example, a
     * message that is both delivered and deleted shows only the deleted icon.
     */
    private void toggleMessageSentStatus(ImageView singleTickIcon, ImageView doubleTickIcon, ImageView pendingIcon, ImageView deletedIcon, Chatroom chatroom)
    {
        if (chatroom.isLastMessageDelivered())
        {
            singleTickIcon.setVisibility(View.GONE);
            doubleTickIcon.setVisibility(View.VISIBLE);
            pendingIcon.setVisibility(View.GONE);
        }

        else if (chatroom.isLastMessageSent())
        {
            singleTickIcon.setVisibility(View.VISIBLE);
            doubleTickIcon.setVisibility(View.GONE);
            pendingIcon.setVisibility(View.GONE);
        }
        else if (chatroom.isLastMessagePending())
        {
            singleTickIcon.setVisibility(View.GONE);
            doubleTickIcon.setVisibility(View.GONE);
            pendingIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            singleTickIcon.setVisibility(View.GONE);
            doubleTickIcon.setVisibility(View.GONE);
            pendingIcon.setVisibility(View.GONE);
        }

        if (chatroom.isLastMessageDeleted())
        {
            singleTickIcon.setVisibility(View.GONE);
            doubleTickIcon.setVisibility(View.GONE);
            pendingIcon.setVisibility(View.GONE);
            deletedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            deletedIcon.setVisibility(View.GONE);
        }
    }


    /**
     * At most one media icon is visible, chosen by content type; a deleted message or an unknown
     * type shows none. The content type must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    private void toggleMessageTypeIcon(ImageView imageIcon, ImageView fileIcon, ImageView videoIcon, ImageView voiceIcon, Chatroom chatroom)
    {
        if (chatroom.isLastMessageDeleted())
        {
            imageIcon.setVisibility(View.GONE);
            fileIcon.setVisibility(View.GONE);
            videoIcon.setVisibility(View.GONE);
            voiceIcon.setVisibility(View.GONE);
        }
        else
        {
            String lastMessageContentType = chatroom.getLastMessageContentType();

            switch (lastMessageContentType)
            {
                case "image":
                    imageIcon.setVisibility(View.VISIBLE);
                    fileIcon.setVisibility(View.GONE);
                    videoIcon.setVisibility(View.GONE);
                    voiceIcon.setVisibility(View.GONE);
                    break;

                case "document":
                    imageIcon.setVisibility(View.GONE);
                    fileIcon.setVisibility(View.VISIBLE);
                    videoIcon.setVisibility(View.GONE);
                    voiceIcon.setVisibility(View.GONE);
                    break;

                case "video":
                    imageIcon.setVisibility(View.GONE);
                    fileIcon.setVisibility(View.GONE);
                    videoIcon.setVisibility(View.VISIBLE);
                    voiceIcon.setVisibility(View.GONE);
                    break;

                case "voice":
                    imageIcon.setVisibility(View.GONE);
                    fileIcon.setVisibility(View.GONE);
                    videoIcon.setVisibility(View.GONE);
                    voiceIcon.setVisibility(View.VISIBLE);
                    break;

                default:
                    imageIcon.setVisibility(View.GONE);
                    fileIcon.setVisibility(View.GONE);
                    videoIcon.setVisibility(View.GONE);
                    voiceIcon.setVisibility(View.GONE);
                    break;
            }
        }
    }


    /**
     * A deleted message shows italic text saying whether the current user deleted it. That is
     * decided by comparing the sender ID with the application's username.
     */
    private void setLastMessageContent(TextView msgTextView, Chatroom chatroom)
    {
        if (chatroom.isLastMessageDeleted())
        {
            // Keeps the current typeface family and adds italic.
            msgTextView.setTypeface(msgTextView.getTypeface(), Typeface.ITALIC);

            if (chatroom.getLastMessageSenderID().equals(application.getUsername()))
            {
                msgTextView.setText(R.string.chatroom_listing_recycler_view_label_you_deleted_this_msg);
            }
            else
            {
                msgTextView.setText(R.string.chatroom_listing_recycler_view_label_this_msg_was_deleted);
            }
        }
        else
        {
            // Resets the style set for deleted rows. Holders are reused, so without this a row
            // could keep the italic text from a deleted message.
            msgTextView.setTypeface(null, Typeface.NORMAL);
            msgTextView.setText(chatroom.getLastMessage());
        }
    }

    /**
     * Only a full mute shows the mute icon. Partial mute changes the time and badge colours but
     * not this icon.
     */
    private void togglePinMuteIcon(ImageView pinIcon, ImageView muteIcon, Chatroom chatroom)
    {
        if (chatroom.isPinned())
        {
            pinIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            pinIcon.setVisibility(View.GONE);
        }

        if (chatroom.isMuted())
        {
            muteIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            muteIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Builds the unread badge. A count over 99 shows "99+" on a 20dp-wide badge; any other count
     * shows the number on a 16dp badge. Example: 150 gives "99+", and 7 gives "7".
     */
    private void setNotificationIcon(RelativeLayout notificationBackground, TextView notificationCounter, Chatroom chatroom)
    {
        if (chatroom.getUnread() > 0)
        {
            notificationBackground.setVisibility(View.VISIBLE);

            if (chatroom.getUnread() > 99)
            {
                adjustNotificationBackgroundSize(20, notificationBackground);

                notificationCounter.setText("99+");
            }
            else
            {
                adjustNotificationBackgroundSize(16, notificationBackground);

                notificationCounter.setText(String.valueOf(chatroom.getUnread()));
            }

            // Ignored chats use the blue_rounded_corner drawable and, unless they are muted, drop
            // the number so the badge is blank.
            if (chatroom.isIgnored())
            {
                notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.blue_rounded_corner));

                if(!chatroom.isMuted()) {
                    notificationCounter.setText("");
                }
            }
            else
            {
                notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
            }

            // Checked last, so a muted or partly muted chat gets the grey_rounded_corner drawable
            // whatever the ignored branch set.
            if (chatroom.isMuted() || chatroom.isPartialMute())
            {
                notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.grey_rounded_corner));
            }
        }
        else
        {
            // The width is reset first, so a reused badge from a "99+" row does not keep its 20dp
            // width.
            adjustNotificationBackgroundSize(16, notificationBackground);

            notificationBackground.setVisibility(View.GONE);

            // A chat not marked as read still shows a blank badge: grey_rounded_corner when muted,
            // green_rounded_corner otherwise.
            if (chatroom.isReadStatus())
            {
                notificationCounter.setText("");
            }
            else
            {
                notificationBackground.setVisibility(View.VISIBLE);
                notificationCounter.setText("");

                if (chatroom.isMuted())
                {
                    notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.grey_rounded_corner));
                }
                else
                {
                    notificationBackground.setBackground(application.getApplicationContext().getResources().getDrawable(R.drawable.green_rounded_corner));
                }
            }
        }
    }


    /**
     * Position-based tick: shown when selectedItems holds true for this position. A missing key
     * reads as false.
     */
    private void toggleBackgroundAndSelectedTick(int position, ImageView selectedView)
    {
        if (selectedItems.get(position))
        {
            Log.i(tag, "isSelected this row " + position);
            selectedView.setVisibility(View.VISIBLE);
        }
        else
        {
            Log.i(tag, "isNotSelected this row " + position);
            selectedView.setVisibility(View.GONE);
        }
    }


    /**
     * Same rule for rows whose tick is a RelativeLayout.
     */
    private void toggleBackgroundAndSelectedTick(int position, LinearLayout background, RelativeLayout selectedTick)
    {
        if (selectedItems.get(position))
        {
            Log.i(tag, "isSelected this row " + position);
            selectedTick.setVisibility(View.VISIBLE);
        }
        else
        {
            Log.i(tag, "isNotSelected this row " + position);
            selectedTick.setVisibility(View.GONE);
        }
    }


    /**
     * Converts dp to pixels with the display density and changes only the width; 16 at density 2.0
     * gives 32 px. The badge's parent must be a LinearLayout, or the cast of its layout params
     * throws ClassCastException.
     */
    private void adjustNotificationBackgroundSize(int size, RelativeLayout notificationBackground)
    {
        int sizeInPixel = (int) (size * application.getApplicationContext().getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)notificationBackground.getLayoutParams();
        layoutParams.width = sizeInPixel;
        notificationBackground.setLayoutParams(layoutParams);
    }


    private void toggleHighlightClick(int position, LinearLayout background)
    {
        if (clickedItem.get(position))
        {
            Log.i(tag, "toggleHighlightClick = " + position);
        }
    }


    private void toggleHighlightClick(int position)
    {
        if (clickedItem.get(position))
        {
            Log.i(tag, "toggleHighlightClick = " + position);
        }
    }


    /**
     * Shows the tick when the ID is among the selected chatroom IDs and hides it otherwise. The
     * early return stops the scan at the first match. The id must not be null.
     */
    private void toggleBackgroundAndSelectedWithChatroomId(String id, LinearLayout background, RelativeLayout selectedTick)
    {
        for (String chatroomId : selectedItemsWithChatroomId)
        {
            if (id.equals(chatroomId))
            {
                selectedTick.setVisibility(View.VISIBLE);
                return;
            }
        }

        selectedTick.setVisibility(View.GONE);
    }


    /**
     * Same rule using contains, for rows whose tick is an ImageView.
     */
    private void toggleBackgroundAndSelectedWithChatroomId(String id, ImageView selectedTick)
    {
        if (selectedItemsWithChatroomId.contains(id))
        {
            selectedTick.setVisibility(View.VISIBLE);
        }
        else
        {
            selectedTick.setVisibility(View.GONE);
        }
    }


    // As the view is recycled, a mechanism is needed to handle the
    // selected state of the item.  A convenience method for evaluating
    // the selected state and then either selecting or deselecting accordingly.
    private void toggleSelectionView(int position)
    {
        // Toggles this row's chatroom ID in the ID-based selection.
        selectItem(position);

        // Removing the last selection ends selection mode, so the next tap opens a chat again.
        if (selectedItemsWithChatroomId.size() == 0)
        {
            selectionAction = false;
            isLongPress = false;
        }

        // Only this row is rebound to show or hide its tick. The caller reports the new count to
        // the toolbar.
        notifyItemChanged(position);
    }


    // Directly push data into the selectedItems array.
    private void selectView(int position, boolean value)
    {
        if (value)
        {
            selectedItems.put(position, value);
        }
        else
        {
            selectedItems.delete(position);
        }
    }


    /**
     * Toggles the row's chatroom ID in selectedItemsWithChatroomId: an ID already there is
     * removed, and a new one is appended. Example: [a, b] toggled with b gives [a], and then
     * toggling c gives [a, c].
     */
    private void selectItem(int position)
    {
        String chatroomID = mainListingData.get(position).getID();
        boolean isChecked = false;

        for (String selectedChatroomID : selectedItemsWithChatroomId)
        {
            if (chatroomID.equals(selectedChatroomID))
            {
                selectedItemsWithChatroomId.remove(chatroomID);
                isChecked = true;
                // Leaving the loop straight after the removal matters, because continuing a
                // for-each over a list that was just modified throws
                // ConcurrentModificationException.
                break;
            }
        }

        if (!isChecked)
        {
            selectedItemsWithChatroomId.add(chatroomID);
        }
    }


    // Return the current number of selected items
    public int getSelectedCount()
    {
        // Counts position-based selections only. The tap and long-press paths change the ID list,
        // which getSelectedCountWithChatroomId counts.
        return selectedItems.size();
    }


    public int getSelectedCountWithChatroomId()
    {
        return selectedItemsWithChatroomId.size();
    }


    // Clear all selected items
    public void clearSelections()
    {
        selectedItems.clear();
        selectedItemsWithChatroomId.clear();
        notifyDataSetChanged();
    }


    // Get selected chatroom object
    public ArrayList<Chatroom> getSelected()
    {
        SparseBooleanArray items = selectedItems;
        int size = selectedItems.size();
        Chatroom chatroom = new Chatroom();
        ArrayList<Chatroom> selectedChatrooms = new ArrayList<>();

        // Walks selectedItems from the last key to the first and maps each selected position back
        // into mainListingData, so every stored position must still be valid in the shown list.
        // Entries stored as false are skipped.
        for (int i = size - 1; i >= 0; i--)
        {
            if (items.valueAt(i))
            {
                selectedChatrooms.add(mainListingData.get(items.keyAt(i)));
            }
        }

        return selectedChatrooms;
    }


    /**
     * Returns the selected chats in the order they were picked, matching each ID against the shown
     * list. An ID whose chat is not in mainListingData, such as one filtered out, is left out.
     */
    public ArrayList<Chatroom> getSelectedWithChatroomId()
    {
        ArrayList<Chatroom> selectedChatrooms = new ArrayList<>();
        for (String selectedChatroomID : selectedItemsWithChatroomId)
        {
            for (Chatroom chatroom : mainListingData)
            {
                if (chatroom.getID().equals(selectedChatroomID))
                {
                    selectedChatrooms.add(chatroom);
                    break;
                }
            }
        }

        return selectedChatrooms;
    }


    /**
     * Marks the tapped position in clickedItem and rebinds that row.
     */
    private void hightLightClicked(int position)
    {
        Log.i(tag, "hightLightClicked");
        clickedItem.put(position, true);

        notifyItemChanged(position);
    }


    /**
     * Clears the marks without notifying, so shown rows change only when they are next bound.
     */
    public void clearClicked()
    {
        clickedItem.clear();
    }


    /**
     * Starts the archived-chat screen from the application's current activity, which must be set
     * at that moment.
     */
    private void toArchiveChat()
    {
        Intent intent = new Intent(application.currentActivity, ArchivedChatActivity.class);
        application.currentActivity.startActivity(intent);
    }


    /**
     * Rebinds every row so the bind methods receive the new count.
     */
    public void updateArchiveCount(int count)
    {
        archiveCount = count;
        notifyDataSetChanged();
    }


    /**
     * Replaces the shown list and rebinds all rows. The filter base is not replaced, so a later
     * filter still searches the list given to the constructor.
     */
    public void updateChatroomList(ArrayList<Chatroom> mainListingData)
    {
        Log.d(tag, "update chatroom list?");
        this.mainListingData = mainListingData;
        notifyDataSetChanged();
    }


    /**
     * Returns the adapter's own list, so any change the caller makes to it changes the rows.
     */
    public ArrayList<Chatroom> getMainListingData()
    {
        return mainListingData;
    }


    /**
     * Returns the filter base itself; changes the caller makes to it affect later filtering.
     */
    public ArrayList<Chatroom> getFilterChatroomData()
    {
        return filterChatroomData;
    }

    /**
     * Drops contact and message search rows from the filter base. Indexes are collected in
     * ascending order and removed from the highest down, so each removal leaves the lower indexes
     * where they were. Example: types [private, contact, group, message] give [1, 3]; index 3 is
     * removed first, then 1.
     */
    public void removeNonChatroomFromList(){
        // Sized for the case where every row is removed.
        int[] indexesToBeRemove = new int[filterChatroomData.size()];
        int removeIndex = 0;
        for(int i = 0; i < filterChatroomData.size(); i++){
            if(filterChatroomData.get(i).getType().equals("contact")
                    || filterChatroomData.get(i).getType().equals("message")) {
                indexesToBeRemove[removeIndex] = i;
                removeIndex++;
            }
        }

        for(removeIndex--; removeIndex >= 0; removeIndex--) {
            // The argument is an int, so ArrayList.remove(int) removes by index, not by object.
            filterChatroomData.remove(indexesToBeRemove[removeIndex]);
        }
    }

    /**
     * Puts a yellow background span over the first case-insensitive match of constraint in tv and
     * sets the result on the view. Example: "Alice Tan" with "tan" spans characters 6 to 9,
     * covering "Tan". The spanned text keeps tv's original casing.
     */
    private void getHighlightedText(String tv, String constraint, EmojiTextView view) {
        int startPos = tv.toLowerCase().indexOf(constraint);

        if (startPos == -1) startPos = 0;

        int endPos = startPos + constraint.length();

        if (startPos != -1) {
            Spannable sp = Spannable.Factory.getInstance().newSpannable(tv);
            sp.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
            view.setText(sp);
        } else
            view.setText(tv);
    }



    /**
     * Same highlighting for a plain TextView; the tag search row uses this one.
     */
    private void getHighlightedText2(String tv, String constraint, TextView view) {
        int startPos = tv.toLowerCase().indexOf(constraint);

        if (startPos == -1) startPos = 0;

        int endPos = startPos + constraint.length();

        if (startPos != -1) {
            Spannable sp = Spannable.Factory.getInstance().newSpannable(tv);
            sp.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, 0);
            view.setText(sp);
        } else
            view.setText(tv);
    }

    /**
     * Sets the highlighted query without rebinding, so shown rows pick it up after the next
     * notify. Pass it in lower case, because the bind methods compare it against lower-cased
     * names.
     */
    public void setSearchString(String searchString){
        this.searchString = searchString;
    }


    /**
     * Replaces the shown list without notifying, so the caller must tell RecyclerView about the
     * change before rows are bound from it.
     */
    public void updateList(ArrayList<Chatroom> mainListingData)
    {
        this.mainListingData = mainListingData;
    }


    /**
     * Holds a private chat row. The whole item view receives taps and long presses.
     */
    public class PrivateChatroomHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        LinearLayout rowBackground;
        TextView userInitial;
        ImageView userPhoto;
        RelativeLayout selectedTick;
        EmojiTextView userName;
        TextView msgTime;
        ImageView deletedIcon;
        ImageView singleTickIcon;
        ImageView doubleTickIcon;
        ImageView pendingIcon;
        ImageView imageIcon;
        ImageView fileIcon;
        ImageView videoIcon;
        ImageView voiceIcon;
        EmojiTextView msgText;
        ImageView pinIcon;
        ImageView muteIcon;
        RelativeLayout notificationBackground;
        TextView notificationCounter;

        boolean isArchiveRow = false;


        public PrivateChatroomHolder(View view)
        {
            super(view);
            view.setTag(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            rowBackground = view.findViewById(R.id.rowBackground);
            userInitial = view.findViewById(R.id.userInitial);
            userPhoto = view.findViewById(R.id.userPhoto);
            selectedTick = view.findViewById(R.id.selected);
            userName = view.findViewById(R.id.userName);
            msgTime = view.findViewById(R.id.lastMsgTime);
            deletedIcon = view.findViewById(R.id.deletedIcon);
            singleTickIcon = view.findViewById(R.id.singleTickIcon);
            doubleTickIcon = view.findViewById(R.id.doubleTickIcon);
            pendingIcon = view.findViewById(R.id.pendingIcon);
            imageIcon = view.findViewById(R.id.imageIcon);
            fileIcon = view.findViewById(R.id.fileIcon);
            videoIcon = view.findViewById(R.id.videoIcon);
            voiceIcon = view.findViewById(R.id.voiceIcon);
            msgText = view.findViewById(R.id.lastMsg);
            pinIcon = view.findViewById(R.id.pinIcon);
            muteIcon = view.findViewById(R.id.muteIcon);
            notificationBackground = view.findViewById(R.id.notificationBackground);
            notificationCounter = view.findViewById(R.id.notificationCounter);
        }


        /**
         * Ignores taps on a row with no adapter position, such as one being removed. Outside
         * selection mode the tap marks the row, then opens the chat directly while the activity is
         * searching, or passes the position to the supplied interface. In selection mode it
         * toggles the row and reports the new count to the toolbar.
         */
        @Override
        public void onClick(View v)
        {
            Log.i(tag, "isClicked");
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }

            // With no interface set, plain taps do nothing, but taps in selection mode still
            // toggle.
            if (interfaceForChatroomListingAdapter != null)
            {
                if (!isLongPress)
                {
                    hightLightClicked(getAdapterPosition());

                    // isSearching is read from the hosting activity at the moment of the tap.
                    if (((Navigation2Activity)context).isSearching)
                    {
                        ((Navigation2Activity)context).toChatActivity("Chatroom List", mainListingData.get(getAdapterPosition()).getID(), mainListingData.get(getAdapterPosition()).getType(), null);
                    }
                    else
                    {
                        interfaceForChatroomListingAdapter.onClick(itemView, getAdapterPosition());
                    }

                }
            }

            if (isLongPress)
            {
                toggleSelectionView(getAdapterPosition());

                if (recyclerViewItemLongClickListenerInterface != null)
                {
                    recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
                }
            }
        }


        /**
         * Enters selection mode and toggles this row, so a long press on a row that is already
         * selected deselects it. Nothing happens unless a long-click listener is set. Returning
         * true consumes the event, so no tap follows the long press.
         */
        @Override
        public boolean onLongClick(View v)
        {
            Log.i(tag, "isLongClicked");
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return true;
            }

            if (recyclerViewItemLongClickListenerInterface != null)
            {
                isLongPress = true;
                toggleSelectionView(getAdapterPosition());
                Log.i(tag, "isLongPress = " + isLongPress);

                recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
            }

            return true;
        }
    }


    /**
     * Follows the same tap and long-press rules as private rows, except that a tap while searching
     * opens the business chat screen.
     */
    public class BusinessChatroomHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        ConstraintLayout rowBackground;
        TextView businessInitial;
        ImageView businessPhoto;
        ImageView selectedTick;
        EmojiTextView businessName;
        TextView msgTime;
        TextView tagName;
        EmojiTextView msgText;
        ImageView deletedIcon;
        ImageView singleTickIcon;
        ImageView doubleTickIcon;
        ImageView pendingIcon;
        ImageView imageIcon;
        ImageView fileIcon;
        ImageView videoIcon;
        ImageView voiceIcon;
        ImageView pinIcon;
        ImageView muteIcon;
        RelativeLayout notificationBackground;
        TextView notificationCounter;

        boolean isArchiveRow = false;


        public BusinessChatroomHolder(View view)
        {
            super(view);
            view.setTag(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            rowBackground = view.findViewById(R.id.rowBackground);
            businessInitial = view.findViewById(R.id.businessInitial);
            businessPhoto = view.findViewById(R.id.businessPhoto);
            selectedTick = view.findViewById(R.id.selected);
            businessName = view.findViewById(R.id.businessName);
            msgTime = view.findViewById(R.id.lastMsgTime);
            tagName = view.findViewById(R.id.tagName);
            msgText = view.findViewById(R.id.lastMsg);
            deletedIcon = view.findViewById(R.id.deletedIcon);
            singleTickIcon = view.findViewById(R.id.singleTickIcon);
            doubleTickIcon = view.findViewById(R.id.doubleTickIcon);
            pendingIcon = view.findViewById(R.id.pendingIcon);
            imageIcon = view.findViewById(R.id.imageIcon);
            fileIcon = view.findViewById(R.id.fileIcon);
            videoIcon = view.findViewById(R.id.videoIcon);
            voiceIcon = view.findViewById(R.id.voiceIcon);
            pinIcon = view.findViewById(R.id.pinIcon);
            muteIcon = view.findViewById(R.id.muteIcon);
            notificationBackground = view.findViewById(R.id.notificationBackground);
            notificationCounter = view.findViewById(R.id.notificationCounter);
        }


        @Override
        public void onClick(View v)
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }

            if (interfaceForChatroomListingAdapter != null)
            {
                if (!isLongPress)
                {
                    hightLightClicked(getAdapterPosition());

                    if (((Navigation2Activity)context).isSearching)
                    {
                        // The business chat screen receives the user and business IDs, name,
                        // chatroom ID and followed flag in a Bundle under these keys.
                        Bundle bundle = new Bundle();
                        bundle.putString("userUuid", mainListingData.get(getAdapterPosition()).getUserUuid());
                        bundle.putString("uuid", mainListingData.get(getAdapterPosition()).getUuid());
                        bundle.putString("name", mainListingData.get(getAdapterPosition()).getName());
                        bundle.putString("chatroomID", mainListingData.get(getAdapterPosition()).getID());
                        bundle.putBoolean("followed", mainListingData.get(getAdapterPosition()).isFollowed());

                        ((Navigation2Activity)context).toBusinessChatActivity("Chatroom List", mainListingData.get(getAdapterPosition()).getID(), mainListingData.get(getAdapterPosition()).getType(), bundle);
                    }
                    else
                    {
                        interfaceForChatroomListingAdapter.onClick(itemView, getAdapterPosition());
                    }

                }
            }

            if (isLongPress)
            {
                toggleSelectionView(getAdapterPosition());

                if (recyclerViewItemLongClickListenerInterface != null)
                {
                    recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
                }
            }
        }


        @Override
        public boolean onLongClick(View v)
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return true;
            }

            if (recyclerViewItemLongClickListenerInterface != null)
            {
                isLongPress = true;
                toggleSelectionView(getAdapterPosition());
                Log.i(tag, "isLongPress = " + isLongPress);

                recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
            }

            return true;
        }
    }


    /**
     * Follows the same tap and long-press rules as private rows; while searching, a tap opens the
     * group chat by its ID and type.
     */
    public class GroupChatroomHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        LinearLayout rowBackground;
        TextView groupInitial;
        ImageView groupPhoto;
        RelativeLayout selectedTick;
        EmojiTextView groupName;
        TextView msgTime;
        TextView participantName;
        ImageView deletedIcon;
        ImageView singleTickIcon;
        ImageView doubleTickIcon;
        ImageView pendingIcon;
        ImageView imageIcon;
        ImageView fileIcon;
        ImageView videoIcon;
        ImageView voiceIcon;
        EmojiTextView msgText;
        ImageView pinIcon;
        ImageView muteIcon;
        RelativeLayout notificationBackground;
        TextView notificationCounter;

        boolean isArchiveRow = false;


        public GroupChatroomHolder(View view)
        {
            super(view);
            view.setTag(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            rowBackground = view.findViewById(R.id.rowBackground);
            groupInitial = view.findViewById(R.id.groupInitial);
            groupPhoto = view.findViewById(R.id.groupPhoto);
            selectedTick = view.findViewById(R.id.selected);
            groupName = view.findViewById(R.id.groupName);
            msgTime = view.findViewById(R.id.lastMsgTime);
            participantName = view.findViewById(R.id.participantName);
            deletedIcon = view.findViewById(R.id.deletedIcon);
            singleTickIcon = view.findViewById(R.id.singleTickIcon);
            doubleTickIcon = view.findViewById(R.id.doubleTickIcon);
            pendingIcon = view.findViewById(R.id.pendingIcon);
            imageIcon = view.findViewById(R.id.imageIcon);
            fileIcon = view.findViewById(R.id.fileIcon);
            videoIcon = view.findViewById(R.id.videoIcon);
            voiceIcon = view.findViewById(R.id.voiceIcon);
            msgText = view.findViewById(R.id.lastMsg);
            pinIcon = view.findViewById(R.id.pinIcon);
            muteIcon = view.findViewById(R.id.muteIcon);
            notificationBackground = view.findViewById(R.id.notificationBackground);
            notificationCounter = view.findViewById(R.id.notificationCounter);
        }


        @Override
        public void onClick(View v)
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }

            if (interfaceForChatroomListingAdapter != null)
            {
                if (!isLongPress)
                {
                    hightLightClicked(getAdapterPosition());

                    if (((Navigation2Activity)context).isSearching)
                    {
                        ((Navigation2Activity)context).toChatActivity("Chatroom List", mainListingData.get(getAdapterPosition()).getID(), mainListingData.get(getAdapterPosition()).getType(), null);
                    }
                    else
                    {
                        interfaceForChatroomListingAdapter.onClick(itemView, getAdapterPosition());
                    }
                }
            }

            if (isLongPress)
            {
                toggleSelectionView(getAdapterPosition());

                if (recyclerViewItemLongClickListenerInterface != null)
                {
                    recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
                }
            }
        }


        @Override
        public boolean onLongClick(View v)
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return true;
            }

            if (recyclerViewItemLongClickListenerInterface != null)
            {
                isLongPress = true;
                toggleSelectionView(getAdapterPosition());
                Log.i(tag, "isLongPress = " + isLongPress);

                recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
            }

            return true;
        }
    }


    /**
     * Follows the same tap and long-press rules as private rows, for both typing and announcement
     * rows.
     */
    public class TypingOrAnnouncementChatroomHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        LinearLayout rowBackground;
        TextView chatroomInitial;
        ImageView chatroomPhoto;
        RelativeLayout selectedTick;
        EmojiTextView chatroomName;
        TextView msgTime;
        EmojiTextView msgText;
        ImageView pinIcon;
        ImageView muteIcon;
        RelativeLayout notificationBackground;
        TextView notificationCounter;

        boolean isArchiveRow = false;


        public TypingOrAnnouncementChatroomHolder(View view)
        {
            super(view);
            view.setTag(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            rowBackground = view.findViewById(R.id.rowBackground);
            chatroomInitial = view.findViewById(R.id.chatroomInitial);
            chatroomPhoto = view.findViewById(R.id.chatroomPhoto);
            selectedTick = view.findViewById(R.id.selected);
            chatroomName = view.findViewById(R.id.chatroomName);
            msgTime = view.findViewById(R.id.lastMsgTime);
            msgText = view.findViewById(R.id.lastMsg);
            pinIcon = view.findViewById(R.id.pinIcon);
            muteIcon = view.findViewById(R.id.muteIcon);
            notificationBackground = view.findViewById(R.id.notificationBackground);
            notificationCounter = view.findViewById(R.id.notificationCounter);
        }


        @Override
        public void onClick(View v)
        {
            Log.i(tag, "isClicked");
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }

            if (interfaceForChatroomListingAdapter != null)
            {
                if (!isLongPress)
                {
                    hightLightClicked(getAdapterPosition());

                    if (((Navigation2Activity)context).isSearching)
                    {
                        ((Navigation2Activity)context).toChatActivity("Chatroom List", mainListingData.get(getAdapterPosition()).getID(), mainListingData.get(getAdapterPosition()).getType(), null);
                    }
                    else
                    {
                        interfaceForChatroomListingAdapter.onClick(itemView, getAdapterPosition());
                    }
                }
            }

            if (isLongPress)
            {
                toggleSelectionView(getAdapterPosition());

                if (recyclerViewItemLongClickListenerInterface != null)
                {
                    recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
                }
            }
        }


        @Override
        public boolean onLongClick(View v)
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return true;
            }

            if (recyclerViewItemLongClickListenerInterface != null)
            {
                isLongPress = true;
                toggleSelectionView(getAdapterPosition());
                Log.i(tag, "isLongPress = " + isLongPress);

                recyclerViewItemLongClickListenerInterface.updateChatroomListingToolbar(selectedItemsWithChatroomId.size());
            }

            return true;
        }
    }


    /**
     * Registers no listener on its item view. A tap on the row is handled by the listener that
     * setupContactChatroomRow puts on rowBackground.
     */
    public class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        LinearLayout rowBackground;
        TextView chatroomInitial;
        ImageView chatroomPhoto;
        EmojiTextView chatroomName;
        TextView msgTime;
        TextView otherContact;
        EmojiTextView msgText;


        public ContactHolder(View view)
        {
            super(view);

            rowBackground = view.findViewById(R.id.rowBackground);
            chatroomInitial = view.findViewById(R.id.userInitial);
            chatroomPhoto = view.findViewById(R.id.userPhoto);
            chatroomName = view.findViewById(R.id.userName);
            msgTime = view.findViewById(R.id.lastMsgTime);
            otherContact = view.findViewById(R.id.searchCatOtherContacts);
            msgText = view.findViewById(R.id.lastMsg);
        }


        @Override
        public void onClick(View v)
        {
        }
    }


    /**
     * Registers no listener on its item view. A tap on the row is handled by the listener that
     * setupMessageChatroomRow puts on rowBackground.
     */
    public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        LinearLayout rowBackground;
        EmojiTextView messageChatroomName;
        TextView lastMsgTime;
        TextView otherContact;
        EmojiTextView msgText;
        TextView tagName;
        LinearLayout messageBusinessRow;
        EmojiTextView messageBusinessName;
        EmojiTextView messageBusinessLastMsg;
        EmojiTextView messageLastMsg;


        public MessageHolder(View view)
        {
            super(view);

            rowBackground = view.findViewById(R.id.rowBackground);
            messageChatroomName = view.findViewById(R.id.messageChatroomName);
            lastMsgTime = view.findViewById(R.id.lastMsgTime);
            otherContact = view.findViewById(R.id.searchCatOtherContacts);
            msgText = view.findViewById(R.id.lastMsg);
            tagName = view.findViewById(R.id.tagName);
            messageBusinessRow = view.findViewById(R.id.messageBusinessRow);
            messageBusinessName = view.findViewById(R.id.messageBusinessName);
            messageBusinessLastMsg = view.findViewById(R.id.messageBusinessLastMsg);
            messageLastMsg = view.findViewById(R.id.messageLastMsg);
        }


        @Override
        public void onClick(View v)
        {
        }
    }


    /**
     * Sets itself as the item view's click listener, with an empty handler. Taps on rowBackground
     * reach the listener set in setupSearchTagChatroomRow.
     */
    public class SearchTagChatroomHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        LinearLayout rowBackground;
        ImageView businessPhoto;
        TextView businessInitial;
        RelativeLayout selectedTick;
        EmojiTextView businessName;
        TextView msgTime;
        TextView tagName;
        EmojiTextView msgText;
        ImageView deletedIcon;
        ImageView singleTickIcon;
        ImageView doubleTickIcon;
        ImageView pendingIcon;
        ImageView imageIcon;
        ImageView fileIcon;
        ImageView videoIcon;
        ImageView voiceIcon;


        public SearchTagChatroomHolder(View view)
        {
            super(view);
            view.setTag(view);
            view.setOnClickListener(this);

            rowBackground = view.findViewById(R.id.rowBackground);
            businessPhoto = view.findViewById(R.id.businessPhoto);
            businessInitial = view.findViewById(R.id.businessInitial);
            selectedTick = view.findViewById(R.id.selected);
            businessName = view.findViewById(R.id.businessName);
            msgTime = view.findViewById(R.id.lastMsgTime);
            tagName = view.findViewById(R.id.tagName);
            msgText = view.findViewById(R.id.lastMsg);
            deletedIcon = view.findViewById(R.id.deletedIcon);
            singleTickIcon = view.findViewById(R.id.singleTickIcon);
            doubleTickIcon = view.findViewById(R.id.doubleTickIcon);
            pendingIcon = view.findViewById(R.id.pendingIcon);
            imageIcon = view.findViewById(R.id.imageIcon);
            fileIcon = view.findViewById(R.id.fileIcon);
            videoIcon = view.findViewById(R.id.videoIcon);
            voiceIcon = view.findViewById(R.id.voiceIcon);
        }


        @Override
        public void onClick(View v)
        {
        }
    }


    /**
     * A tap on the archive row opens the archived-chat screen. The constructor is private, but the
     * enclosing adapter can still call it, because Java lets an outer class use its inner class's
     * private members.
     */
    public class ArchiveChatroomHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        LinearLayout rowArchive;
        TextView archiveChatroom;

        boolean isArchiveRow = false;


        private ArchiveChatroomHolder(View view)
        {
            super(view);
            view.setTag(view);
            view.setOnClickListener(this);

            rowArchive = view.findViewById(R.id.archiveRow);
            archiveChatroom = view.findViewById(R.id.archiveChatroom);

            rowArchive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Marks the holder before moving to the archive screen.
                    isArchiveRow = true;
                    toArchiveChat();
                }
            });
        }


        @Override
        public void onClick(View v)
        {
        }
    }


    private class FooterViewHolder extends RecyclerView.ViewHolder
    {
        TextView footerText;


        public FooterViewHolder(View view)
        {
            super(view);

            footerText = view.findViewById(R.id.textView4);
        }
    }
}
