/*
 * Shows starred chat messages in a RecyclerView and lets a text search narrow them.
 * getItemViewType sorts each message by direction (outgoing "green", incoming "white"), chatroom
 * type (private/group versus business/livechat), reply or not, and content type.
 * onCreateViewHolder inflates the matching layout into one of the inner ViewHolder classes, and
 * onBindViewHolder passes the message to a binder for that type, which fills in names, dates,
 * content, delivery ticks, search highlighting and mention links. The adapter keeps two lists:
 * starredMessageList holds every message and searchResultMessageList is the one on screen. The
 * Filter from getFilter rebuilds the shown list from the full one and reports the new count
 * through searchResult.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import java.io.File;
import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ContactProfileActivity;
import net.meltetro.model.Chat;
import net.meltetro.model.MessageMention;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.RecyclerViewItemClickListener;
import net.meltetro.util.RecyclerViewSearchResult;

/**
 * Implements Filterable so a search field can call getFilter().filter(query). RecyclerView reuses
 * holders across positions, so a binder has to set every view whose state can differ between
 * messages of the same view type. Anything a holder constructor fixes once must hold for every
 * message of that type. Adding a new message kind means adding a constant, a branch in
 * getItemViewType, a layout in onCreateViewHolder, a cast in onBindViewHolder and a binder, all
 * kept in step.
 */
public class StarredMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String TAG = StarredMessagesAdapter.class.getSimpleName();

    /**
     * Caption length threshold for media bubbles. If a caption is longer than this, or has any
     * line longer than this, it is stacked full width under the timestamp. A shorter caption
     * shares a row with the timestamp and gets a minimum width instead.
     */
    private static final int CAPTION_MAX_CHAR_COUNT = 20;

    /**
     * Passed to the picture helpers and Glide, and used to start ContactProfileActivity when a
     * mention is tapped. Starting an activity from a non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK, which is not added, so an Activity context is expected here.
     */
    private Context context;
    /**
     * Taken from context.getApplicationContext() and cast, so the app's Application class must be
     * XunApplication. It supplies the screen density, the user's own display picture and the
     * username that binders compare against message authors.
     */
    private final XunApplication application;
    /**
     * Callback that gets the new item count and the current searchString after each filter pass,
     * so the screen hosting the list can show a result count or an empty state.
     */
    private RecyclerViewSearchResult searchResult;

    /**
     * Per-line length limits for text bubbles: 25 for outgoing and 30 for incoming. If any line of
     * a message is longer than the limit, the bubble switches from a side-by-side row (text then
     * time) to a stacked column.
     */
    private static final int TEXT_MAX_GREEN_CHAR_COUNT = 25;
    private static final int TEXT_MAX_WHITE_CHAR_COUNT = 30;

    /**
     * Full list of starred messages. It is the source every filter pass reads from, and filtering
     * never changes it.
     */
    ArrayList<Chat> starredMessageList;
    /**
     * List actually on screen. getItemViewType, onBindViewHolder and getItemCount all index into
     * it, and the click listener's positions refer to it as well. publishResults replaces it with
     * each filter result.
     */
    ArrayList<Chat> searchResultMessageList;
    /**
     * Search term used to highlight matches while binding and reported back through searchResult.
     * Binders compare it against lowercased content, so it has to be lowercase and non-null,
     * because String.contains(null) throws.
     */
    private String searchString;

    /**
     * Receives row taps. Only the two plain text holders check it for null, so it must be set
     * before any other row can be tapped.
     */
    private RecyclerViewItemClickListener clickListener;

    /**
     * View type ids. Only their distinctness matters, because getItemViewType, onCreateViewHolder
     * and onBindViewHolder compare them with ==. Personal types use 101 to 112, business types use
     * 7 to 10, and 0 is returned when nothing matches.
     */
    private static final int PERSONAL_GREEN_TEXT = 101;
    private static final int PERSONAL_GREEN_MEDIA = 105;
    private static final int PERSONAL_GREEN_FILE = 106;
    private static final int PERSONAL_GREEN_REPLY_TEXT = 102;
    private static final int PERSONAL_GREEN_REPLY_FILE = 104;
    private static final int PERSONAL_GREEN_REPLY_MEDIA = 103;

    private static final int PERSONAL_WHITE_TEXT = 107;
    private static final int PERSONAL_WHITE_MEDIA = 111;
    private static final int PERSONAL_WHITE_FILE = 112;
    private static final int PERSONAL_WHITE_REPLY_TEXT = 108;
    private static final int PERSONAL_WHITE_REPLY_FILE = 110;
    private static final int PERSONAL_WHITE_REPLY_MEDIA = 109;

    /**
     * Business and livechat messages use these four types whichever way they travel. The binders
     * pick the green or white background and the tick visibility from isOutGoingFlag at bind time.
     */
    private static final int BUSINESS_TEXT = 7;
    private static final int BUSINESS_MEDIA = 9;
    private static final int BUSINESS_FILE = 10;
    private static final int BUSINESS_REPLY = 8;

    /**
     * Scratch flag shared by the text and caption binders. Each binder sets it to false before
     * scanning the lines, so a long line in one row cannot carry over into the next row's layout.
     */
    private Boolean isOverMaxChar = false;

    public StarredMessagesAdapter(ArrayList<Chat> starredMessageList,
                                  ArrayList<Chat> searchResultMessageList, String searchString, Context context, RecyclerViewSearchResult searchResult) {
        Log.i(TAG, "Starred messages list size is " + starredMessageList.size());
        this.starredMessageList = starredMessageList;
        // The shown list starts out as the full list itself, the same object, so every starred
        // message is displayed until a filter pass publishes a different list.
        this.searchResultMessageList = starredMessageList;
        this.searchString = searchString;
        // The cast fails with ClassCastException if the application context is not a
        // XunApplication.
        this.application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.searchResult = searchResult;
    }

    /**
     * Only stores the term. Nothing is re-filtered or rebound, so the caller must run the filter
     * or call notifyDataSetChanged for highlights to change. publishResults reports this field
     * rather than the filter constraint, so it should be set before filtering.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setClickListener(RecyclerViewItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Chooses the layout for the shown message at this position. Example: an outgoing "group"
     * message with a non-empty original message id and msgType "image" returns
     * PERSONAL_GREEN_REPLY_MEDIA (103). The same message without an original id and with
     * contentType "video" returns PERSONAL_GREEN_MEDIA (105). An incoming "livechat" reply returns
     * BUSINESS_REPLY (8) whatever its msgType.
     */
    @Override
    public int getItemViewType(int position) {
        Chat starredMessage = searchResultMessageList.get(position);

        // Outgoing messages get the green personal types or the shared business types. The
        // incoming block below mirrors this block with the white types.
        if (starredMessage.isOutGoingFlag()) {
            if (starredMessage.getChatroomType().equals("private") ||
                    starredMessage.getChatroomType().equals("group")) {

                // A non-empty original message id marks a reply. For replies, msgType describes
                // the quoted original (the reply binders use it to pick the camera, video or file
                // row), so it decides which reply layout is used. An empty msgType counts as a
                // text original.
                if (!TextUtils.isEmpty(starredMessage.getOriginalMsgID())) {
                    if (starredMessage.getMsgType().equals("text") ||
                            TextUtils.isEmpty(starredMessage.getMsgType())) {
                        return PERSONAL_GREEN_REPLY_TEXT;

                    } else if (starredMessage.getMsgType().equals("image") ||
                            starredMessage.getMsgType().equals("video")) {
                        return PERSONAL_GREEN_REPLY_MEDIA;

                    } else if (starredMessage.getMsgType().equals("document")) {
                        return PERSONAL_GREEN_REPLY_FILE;

                    }
                }

                // Reached by non-replies, and by replies whose msgType is none of text, image,
                // video or document. contentType describes the message itself, and an empty
                // contentType is treated as text. Image and video share one media layout, which
                // shows the play button only for video.
                if (starredMessage.getContentType().equals("text") ||
                        TextUtils.isEmpty(starredMessage.getContentType())) {
                    return PERSONAL_GREEN_TEXT;

                } else if (starredMessage.getContentType().equals("image")) {
                    return PERSONAL_GREEN_MEDIA;

                } else if (starredMessage.getContentType().equals("video")) {
                    return PERSONAL_GREEN_MEDIA;

                } else if (starredMessage.getContentType().equals("document")) {
                    return PERSONAL_GREEN_FILE;

                }
            }

            // Business and livechat messages use a single reply type, because BusinessReplyMessage
            // switches between its file, media and text rows at bind time instead of having a
            // holder per original kind.
            if (starredMessage.getChatroomType().equals("business") ||
                    starredMessage.getChatroomType().equals("livechat")) {

                if (!TextUtils.isEmpty(starredMessage.getOriginalMsgID())) {
                    return BUSINESS_REPLY;
                }

                if (starredMessage.getContentType().equals("text") ||
                        TextUtils.isEmpty(starredMessage.getContentType())) {
                    return BUSINESS_TEXT;

                } else if (starredMessage.getContentType().equals("image")) {
                    return BUSINESS_MEDIA;

                } else if (starredMessage.getContentType().equals("video")) {
                    return BUSINESS_MEDIA;

                } else if (starredMessage.getContentType().equals("document")) {
                    return BUSINESS_FILE;

                }
            }
        }
        // Incoming branch. It is the same decision tree as above, but personal messages map to the
        // white types, which use the white background and hide delivery ticks.
        if (!starredMessage.isOutGoingFlag()) {
            if (starredMessage.getChatroomType().equals("private") ||
                    starredMessage.getChatroomType().equals("group")) {

                if (!TextUtils.isEmpty(starredMessage.getOriginalMsgID())) {
                    if (starredMessage.getMsgType().equals("text") ||
                            TextUtils.isEmpty(starredMessage.getMsgType())) {
                        return PERSONAL_WHITE_REPLY_TEXT;

                    } else if (starredMessage.getMsgType().equals("image") ||
                            starredMessage.getMsgType().equals("video")) {
                        return PERSONAL_WHITE_REPLY_MEDIA;

                    } else if (starredMessage.getMsgType().equals("document")) {
                        return PERSONAL_WHITE_REPLY_FILE;

                    }
                }

                if (starredMessage.getContentType().equals("text") ||
                        TextUtils.isEmpty(starredMessage.getContentType())) {
                    return PERSONAL_WHITE_TEXT;

                } else if (starredMessage.getContentType().equals("image")) {
                    return PERSONAL_WHITE_MEDIA;

                } else if (starredMessage.getContentType().equals("video")) {
                    return PERSONAL_WHITE_MEDIA;

                } else if (starredMessage.getContentType().equals("document")) {
                    return PERSONAL_WHITE_FILE;

                }
            }
            if (starredMessage.getChatroomType().equals("business") ||
                    starredMessage.getChatroomType().equals("livechat")) {

                if (!TextUtils.isEmpty(starredMessage.getOriginalMsgID())) {
                    return BUSINESS_REPLY;
                }

                if (starredMessage.getContentType().equals("text") ||
                        TextUtils.isEmpty(starredMessage.getContentType())) {
                    return BUSINESS_TEXT;

                } else if (starredMessage.getContentType().equals("image")) {
                    return BUSINESS_MEDIA;

                } else if (starredMessage.getContentType().equals("video")) {
                    return BUSINESS_MEDIA;

                } else if (starredMessage.getContentType().equals("document")) {
                    return BUSINESS_FILE;

                }
            }
        }
        // Returned when the chatroom type or content type is not recognised. No branch in
        // onCreateViewHolder or onBindViewHolder handles 0, and onCreateViewHolder returns null
        // for it.
        return 0;
    }

    /**
     * Inflates the layout for a view type and wraps it in its holder. Green and white variants
     * share a layout file and differ only in the background and visibility their constructors set.
     * All six personal reply types share starred_personal_reply. Inflating with attachToRoot false
     * leaves adding the view to the parent to RecyclerView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View greenTextView, whiteTextView, greenMediaView, whiteMediaView;
        View greenReplyView, whiteReplyView;
        View businessTextView, businessMediaView, businessFileView, businessReplyView;

        if (viewType == PERSONAL_GREEN_TEXT) {
            greenTextView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_text, parent, false);
            return new GreenTextBubble(greenTextView);
        } else if (viewType == PERSONAL_GREEN_MEDIA) {
            greenMediaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_media, parent, false);
            return new GreenMediaImgVidBubble(greenMediaView);
        } else if (viewType == PERSONAL_GREEN_FILE) {
            greenMediaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_file, parent, false);
            return new GreenMediaFileBubble(greenMediaView);
        } else if (viewType == PERSONAL_GREEN_REPLY_TEXT) {
            greenReplyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_reply, parent, false);
            return new GreenTextReplyBubble(greenReplyView);
        } else if (viewType == PERSONAL_GREEN_REPLY_MEDIA) {
            greenReplyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_reply, parent, false);
            return new GreenImgVidReplyBubble(greenReplyView);
        } else if (viewType == PERSONAL_GREEN_REPLY_FILE) {
            greenReplyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_reply, parent, false);
            return new GreenFileReplyBubble(greenReplyView);
        } else if (viewType == PERSONAL_WHITE_TEXT) {
            whiteTextView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_text, parent, false);
            return new WhiteTextBubble(whiteTextView);
        } else if (viewType == PERSONAL_WHITE_MEDIA) {
            whiteMediaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_media, parent, false);
            return new WhiteMediaImgVidBubble(whiteMediaView);
        } else if (viewType == PERSONAL_WHITE_FILE) {
            whiteMediaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_file, parent, false);
            return new WhiteMediaFileBubble(whiteMediaView);
        } else if (viewType == PERSONAL_WHITE_REPLY_TEXT) {
            whiteReplyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_reply, parent, false);
            return new WhiteTextReplyBubble(whiteReplyView);
        } else if (viewType == PERSONAL_WHITE_REPLY_MEDIA) {
            whiteReplyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_reply, parent, false);
            return new WhiteImgVidReplyBubble(whiteReplyView);
        } else if (viewType == PERSONAL_WHITE_REPLY_FILE) {
            whiteReplyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_personal_reply, parent, false);
            return new WhiteFileReplyBubble(whiteReplyView);
        } else if (viewType == BUSINESS_TEXT) {
            businessTextView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_business_text, parent, false);
            return new BusinessTextBubble(businessTextView);
        } else if (viewType == BUSINESS_MEDIA) {
            businessMediaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_business_media, parent, false);
            return new BusinessMediaMessage(businessMediaView);
        } else if (viewType == BUSINESS_FILE) {
            businessFileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_business_file, parent, false);
            return new BusinessFileMessage(businessFileView);
        } else if (viewType == BUSINESS_REPLY) {
            businessReplyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.starred_business_reply, parent, false);
            return new BusinessReplyMessage(businessReplyView);
        }
        // Only reached for a type id with no branch above, such as the 0 fallback from
        // getItemViewType.
        return null;
    }

    /**
     * Recomputes the view type from the same position, so the cast always matches the holder
     * onCreateViewHolder built for that type. The ifs are independent, but the constants are
     * distinct, so exactly one of them runs for any type getItemViewType can return except 0.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Chat starredMessage = searchResultMessageList.get(position);
        int viewType = getItemViewType(position);

        if (viewType == PERSONAL_GREEN_TEXT) {
            GreenTextBubble greenText = (GreenTextBubble) holder;
            textTypeGreenMessage(starredMessage, greenText);

        }
        if (viewType == PERSONAL_GREEN_MEDIA) {
            GreenMediaImgVidBubble greenMedia = (GreenMediaImgVidBubble) holder;
            mediaImgVidTypeGreenMessage(starredMessage, greenMedia);
        }
        if (viewType == PERSONAL_GREEN_FILE) {
            GreenMediaFileBubble greenFile = (GreenMediaFileBubble) holder;
            mediaFileTypeGreenMessage(starredMessage, greenFile);
        }
        if (viewType == PERSONAL_GREEN_REPLY_TEXT) {
            GreenTextReplyBubble greenReply = (GreenTextReplyBubble) holder;
            replyTextTypeGreenMessage(starredMessage, greenReply);
        }
        if (viewType == PERSONAL_GREEN_REPLY_MEDIA) {
            GreenImgVidReplyBubble greenReply = (GreenImgVidReplyBubble) holder;
            replyMediaTypeGreenMesage(starredMessage, greenReply);
        }
        if (viewType == PERSONAL_GREEN_REPLY_FILE) {
            GreenFileReplyBubble greenReply = (GreenFileReplyBubble) holder;
            replyFileTypeGreenMessage(starredMessage, greenReply);
        }
        if (viewType == PERSONAL_WHITE_TEXT) {
            WhiteTextBubble whiteText = (WhiteTextBubble) holder;
            textTypeWhiteMessage(starredMessage, whiteText);
        }
        if (viewType == PERSONAL_WHITE_MEDIA) {
            WhiteMediaImgVidBubble whiteMedia = (WhiteMediaImgVidBubble) holder;
            mediaImgVidTypeWhiteMessage(starredMessage, whiteMedia);
        }
        if (viewType == PERSONAL_WHITE_FILE) {
            WhiteMediaFileBubble whiteFile = (WhiteMediaFileBubble) holder;
            mediaFileTypeWhiteMessage(starredMessage, whiteFile);
        }
        if (viewType == PERSONAL_WHITE_REPLY_TEXT) {
            WhiteTextReplyBubble whiteReply = (WhiteTextReplyBubble) holder;
            replyTextTypeWhiteMessage(starredMessage, whiteReply);
        }
        if (viewType == PERSONAL_WHITE_REPLY_MEDIA) {
            WhiteImgVidReplyBubble whiteReply = (WhiteImgVidReplyBubble) holder;
            replyMediaTypeWhiteMesage(starredMessage, whiteReply);
        }
        if (viewType == PERSONAL_WHITE_REPLY_FILE) {
            WhiteFileReplyBubble whiteReply = (WhiteFileReplyBubble) holder;
            replyFileTypeWhiteMessage(starredMessage, whiteReply);
        }
        if (viewType == BUSINESS_TEXT) {
            BusinessTextBubble business = (BusinessTextBubble) holder;
            businessTextMessage(starredMessage, business);
        }
        if (viewType == BUSINESS_MEDIA) {
            BusinessMediaMessage businessMedia = (BusinessMediaMessage) holder;
            businessMediaMessage(starredMessage, businessMedia);
        }
        if (viewType == BUSINESS_FILE) {
            BusinessFileMessage businessFile = (BusinessFileMessage) holder;
            businessFileMessage(starredMessage, businessFile);
        }
        if (viewType == BUSINESS_REPLY) {
            BusinessReplyMessage businessReply = (BusinessReplyMessage) holder;
            businessReplyMessage(starredMessage, businessReply);
        }
    }

    /**
     * Counts the shown list, so after a filter pass the RecyclerView sees only the matches.
     */
    @Override
    public int getItemCount() {
        return searchResultMessageList.size();
    }

    /**
     * Holder for outgoing personal text. The green starred background is fixed here because every
     * message of this type is outgoing. The sent, delivered and pending icons are left to
     * textTypeGreenMessage, which sets all three on every bind.
     */
    public class GreenTextBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView senderUserInitial;
        ImageView senderUserPhoto;
        TextView senderName;
        TextView recipientName;
        TextView timestamp;
        FlexboxLayout messageBubble;
        EmojiTextView messageContent;
        TextView messageTimestamp;
        ImageView messageSingleTick;
        ImageView messageDoubleTick;
        ImageView messagePending;

        public GreenTextBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            senderUserInitial = itemView.findViewById(R.id.greenTextUserInitial);
            senderUserPhoto = itemView.findViewById(R.id.greenTextUserPhoto);
            senderName = itemView.findViewById(R.id.greenTextLeftName);
            recipientName = itemView.findViewById(R.id.greenTextRightName);
            timestamp = itemView.findViewById(R.id.greenTextTimestamp);
            messageBubble = itemView.findViewById(R.id.greenTextMessageBubble);
            messageContent = itemView.findViewById(R.id.greenTextBubbleContent);
            messageTimestamp = itemView.findViewById(R.id.greenTextBubbleTimestamp);
            messageSingleTick = itemView.findViewById(R.id.greenTextBubbleSingleTick);
            messageDoubleTick = itemView.findViewById(R.id.greenTextBubbleDoubleTick);
            messagePending = itemView.findViewById(R.id.greenTextBubblePending);

            messageBubble.setBackgroundResource(R.drawable.bb_green_starred);
        }

        /**
         * Forwards the tap with the position in searchResultMessageList, so listeners must look
         * the message up in the shown list, not the full one. getAdapterPosition can be
         * RecyclerView.NO_POSITION (-1) while the layout is being updated.
         */
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * Uses the same layout and view ids as GreenTextBubble. The white background is set and all
     * three tick icons are hidden once here, because textTypeWhiteMessage never touches the ticks
     * for incoming messages.
     */
    public class WhiteTextBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView senderUserInitial;
        ImageView senderUserPhoto;
        EmojiTextView senderName;
        EmojiTextView recipientName;
        TextView timestamp;
        FlexboxLayout messageBubble;
        EmojiTextView messageContent;
        TextView messageTimestamp;
        ImageView messageSingleTick;
        ImageView messageDoubleTick;
        ImageView messagePending;

        public WhiteTextBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            senderUserInitial = itemView.findViewById(R.id.greenTextUserInitial);
            senderUserPhoto = itemView.findViewById(R.id.greenTextUserPhoto);
            senderName = itemView.findViewById(R.id.greenTextLeftName);
            recipientName = itemView.findViewById(R.id.greenTextRightName);
            timestamp = itemView.findViewById(R.id.greenTextTimestamp);
            messageBubble = itemView.findViewById(R.id.greenTextMessageBubble);
            messageContent = itemView.findViewById(R.id.greenTextBubbleContent);
            messageTimestamp = itemView.findViewById(R.id.greenTextBubbleTimestamp);
            messageSingleTick = itemView.findViewById(R.id.greenTextBubbleSingleTick);
            messageDoubleTick = itemView.findViewById(R.id.greenTextBubbleDoubleTick);
            messagePending = itemView.findViewById(R.id.greenTextBubblePending);

            messageBubble.setBackgroundResource(R.drawable.bb_white);
            messageSingleTick.setVisibility(View.GONE);
            messageDoubleTick.setVisibility(View.GONE);
            messagePending.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * Holder for business and livechat text in both directions. Unlike the personal holders it
     * sets no background here, because businessTextMessage picks the green or white bubble from
     * the message direction on every bind.
     */
    public class BusinessTextBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView businessUserPhoto;
        LinearLayout businessLayoutSender;
        EmojiTextView businessTextSenderName;
        EmojiTextView businessSenderSubTag;
        ImageView businessToIcon;
        EmojiTextView businessTextReceiverName;
        EmojiTextView businessTextReceiverSubTag;
        TextView timestamp;
        FlexboxLayout messageBubble;
        EmojiTextView messageContent;
        TextView messageTimestamp;
        ImageView businessMessageSent;
        ImageView businessMessageDelivered;
        ImageView businessMessagePending;

        public BusinessTextBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            businessUserPhoto = itemView.findViewById(R.id.businessTextUserPhoto);
            businessLayoutSender = itemView.findViewById(R.id.senderSection);
            businessTextSenderName = itemView.findViewById(R.id.businessTextSender);
            businessSenderSubTag = itemView.findViewById(R.id.businessTextSenderSubTag);
            businessToIcon = itemView.findViewById(R.id.from);
            businessTextReceiverName = itemView.findViewById(R.id.businessTextName);
            businessTextReceiverSubTag = itemView.findViewById(R.id.businessTextSubTag);
            timestamp = itemView.findViewById(R.id.businessTextTimestamp);
            messageBubble = itemView.findViewById(R.id.businessTextMessageBubble);
            messageContent = itemView.findViewById(R.id.businessTextBubbleContent);
            messageTimestamp = itemView.findViewById(R.id.businessTextBubbleTimestamp);
            businessMessageSent = itemView.findViewById(R.id.businessTextBubbleSingleTick);
            businessMessageDelivered = itemView.findViewById(R.id.businessTextBubbleDoubleTick);
            businessMessagePending = itemView.findViewById(R.id.businessTextBubblePending);
        }

        /**
         * Calls the listener without a null check, so setClickListener must have been called
         * before this row can be tapped.
         */
        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Holder for outgoing personal replies that quote a text original. The constructor fixes the
     * right-side reply bar styling and hides the file row, media row and original image, because
     * only the original's text is shown. replyTextTypeGreenMessage fills in the text.
     */
    public class GreenTextReplyBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView greenTextReplyUserPhoto;
        EmojiTextView greenTextReplySenderName;
        EmojiTextView greenTextReplyRecipientName;
        TextView greenTextReplyTimestamp;
        LinearLayout greenTextReplyBubble;
        LinearLayout greenTextReplyOriginalSection;
        View greenTextReplyOriginalSenderColorBar;
        TextView greenTextReplyOriginalSenderName;
        LinearLayout originalSectionFileRow;
        LinearLayout originalSectionMediaRow;
        ImageView originalsectionMediaImage;
        EmojiTextView originalSectionText;
        EmojiTextView replyMessage;
        TextView replyMessageTimestamp;
        ImageView replyMessageSingleTick;
        ImageView replyMessageDoubleTick;
        ImageView replyMessagePending;

        public GreenTextReplyBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            greenTextReplyUserPhoto = itemView.findViewById(R.id.personalReplyUserPhoto);
            greenTextReplySenderName = itemView.findViewById(R.id.personalReplyLeftName);
            greenTextReplyRecipientName = itemView.findViewById(R.id.personalReplyRightName);
            greenTextReplyTimestamp = itemView.findViewById(R.id.personalReplyTimestamp);
            greenTextReplyBubble = itemView.findViewById(R.id.starredPersonalReplyBubble);
            greenTextReplyOriginalSection = itemView.findViewById(R.id.starredPersonalReplyOriginalSection);
            greenTextReplyOriginalSenderColorBar = itemView.findViewById(R.id.starredPersonalReplySenderColor);
            greenTextReplyOriginalSenderName = itemView.findViewById(R.id.starredPersonalReplyOriginalSenderName);
            originalSectionFileRow = itemView.findViewById(R.id.starredPersonalReplyOriginalFileRow);
            originalSectionMediaRow = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaRow);
            originalsectionMediaImage = itemView.findViewById(R.id.starredPersonalReplyOriginalImage);
            originalSectionText = itemView.findViewById(R.id.starredPersonalReplyOriginalText);
            replyMessage = itemView.findViewById(R.id.starredPersonalReplyMessage);
            replyMessageTimestamp = itemView.findViewById(R.id.starredPersonalReplyTimestamp);
            replyMessageSingleTick = itemView.findViewById(R.id.starredPersonalReplySingleTick);
            replyMessageDoubleTick = itemView.findViewById(R.id.starredPersonalReplyDoubleTick);
            replyMessagePending = itemView.findViewById(R.id.starredPersonalReplyPending);

            greenTextReplyBubble.setBackgroundResource(R.drawable.bb_green_starred);
            greenTextReplyOriginalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_right);
            greenTextReplyOriginalSenderColorBar.setBackgroundResource(R.drawable.reply_bar_stick_layout_right);
            greenTextReplyOriginalSenderName.setTextColor(ContextCompat.getColor(application.getApplicationContext(), R.color.reply_line_right));
            originalSectionFileRow.setVisibility(View.GONE);
            originalSectionMediaRow.setVisibility(View.GONE);
            originalsectionMediaImage.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Incoming counterpart of GreenTextReplyBubble. It uses left-side reply bar drawables and
     * colour and the white background, and it hides the ticks, which the white reply binder never
     * sets.
     */
    public class WhiteTextReplyBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView whiteTextReplyUserPhoto;
        EmojiTextView whiteTextReplySenderName;
        EmojiTextView whiteTextReplyRecipientName;
        TextView whiteTextReplyTimestamp;
        LinearLayout whiteTextReplyBubble;
        LinearLayout whiteTextReplyOriginalSection;
        View whiteTextReplyOriginalSenderColorBar;
        TextView whiteTextReplyOriginalSenderName;
        LinearLayout originalSectionFileRow;
        LinearLayout originalSectionMediaRow;
        ImageView originalsectionMediaImage;
        EmojiTextView originalSectionText;
        EmojiTextView replyMessage;
        TextView replyMessageTimestamp;
        ImageView replyMessageSingleTick;
        ImageView replyMessageDoubleTick;
        ImageView replyMessagePending;

        public WhiteTextReplyBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            whiteTextReplyUserPhoto = itemView.findViewById(R.id.personalReplyUserPhoto);
            whiteTextReplySenderName = itemView.findViewById(R.id.personalReplyLeftName);
            whiteTextReplyRecipientName = itemView.findViewById(R.id.personalReplyRightName);
            whiteTextReplyTimestamp = itemView.findViewById(R.id.personalReplyTimestamp);
            whiteTextReplyBubble = itemView.findViewById(R.id.starredPersonalReplyBubble);
            whiteTextReplyOriginalSection = itemView.findViewById(R.id.starredPersonalReplyOriginalSection);
            whiteTextReplyOriginalSenderColorBar = itemView.findViewById(R.id.starredPersonalReplySenderColor);
            whiteTextReplyOriginalSenderName = itemView.findViewById(R.id.starredPersonalReplyOriginalSenderName);
            originalSectionFileRow = itemView.findViewById(R.id.starredPersonalReplyOriginalFileRow);
            originalSectionMediaRow = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaRow);
            originalsectionMediaImage = itemView.findViewById(R.id.starredPersonalReplyOriginalImage);
            originalSectionText = itemView.findViewById(R.id.starredPersonalReplyOriginalText);
            replyMessage = itemView.findViewById(R.id.starredPersonalReplyMessage);
            replyMessageTimestamp = itemView.findViewById(R.id.starredPersonalReplyTimestamp);
            replyMessageSingleTick = itemView.findViewById(R.id.starredPersonalReplySingleTick);
            replyMessageDoubleTick = itemView.findViewById(R.id.starredPersonalReplyDoubleTick);
            replyMessagePending = itemView.findViewById(R.id.starredPersonalReplyPending);

            whiteTextReplyBubble.setBackgroundResource(R.drawable.bb_white);
            whiteTextReplyOriginalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_left);
            whiteTextReplyOriginalSenderColorBar.setBackgroundResource(R.drawable.reply_bar_stick_layout_left);
            whiteTextReplyOriginalSenderName.setTextColor(ContextCompat.getColor(application.getApplicationContext(), R.color.reply_line_left));
            originalSectionMediaRow.setVisibility(View.GONE);
            originalSectionFileRow.setVisibility(View.GONE);
            originalsectionMediaImage.setVisibility(View.GONE);
            replyMessageSingleTick.setVisibility(View.GONE);
            replyMessageDoubleTick.setVisibility(View.GONE);
            replyMessagePending.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Holder for outgoing image or video messages. The thumbnail, play button and optional caption
     * are filled in by mediaImgVidTypeGreenMessage, which also sets the tick icons. Only the green
     * background is fixed here.
     */
    public class GreenMediaImgVidBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView greenMediaUserPhoto;
        EmojiTextView greenMediaSenderName;
        EmojiTextView greenMediaRecipientName;
        TextView greenMediaTimestamp;
        LinearLayout greenMediaBubble;
        ImageView greenMediaImageThumbnail;
        ImageView greenMediaPlayButton;
        FlexboxLayout greenMediaTextContentLayout;
        EmojiTextView greenMediaTextContent;
        TextView greenMediaBubbleTimestamp;
        ImageView greenMediaSingleTick;
        ImageView greenMediaDoubleTick;
        ImageView greenMediaPending;

        public GreenMediaImgVidBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            greenMediaUserPhoto = itemView.findViewById(R.id.mediaMessageUserPhoto);
            greenMediaSenderName = itemView.findViewById(R.id.mediaMessageLeftName);
            greenMediaRecipientName = itemView.findViewById(R.id.mediaMessageRightName);
            greenMediaTimestamp = itemView.findViewById(R.id.mediaMessageTimestamp);
            greenMediaBubble = itemView.findViewById(R.id.mediaMessageBubble);
            greenMediaImageThumbnail = itemView.findViewById(R.id.mediaMessageImageThumbnail);
            greenMediaPlayButton = itemView.findViewById(R.id.mediaMessagePlayButton);
            greenMediaTextContentLayout = itemView.findViewById(R.id.mediaMessageContentLayout);
            greenMediaTextContent = itemView.findViewById(R.id.mediaMessageContent);
            greenMediaBubbleTimestamp = itemView.findViewById(R.id.mediaMessageBubbleTimestamp);
            greenMediaSingleTick = itemView.findViewById(R.id.mediaMessageSingleTick);
            greenMediaDoubleTick = itemView.findViewById(R.id.mediaMessageDoubleTick);
            greenMediaPending = itemView.findViewById(R.id.mediaMessagePending);

            greenMediaBubble.setBackgroundResource(R.drawable.bb_green_starred);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Incoming image or video holder. It uses the same layout as the green one, with a white
     * background and hidden tick icons, because mediaImgVidTypeWhiteMessage does not touch the
     * ticks.
     */
    public class WhiteMediaImgVidBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView whiteMediaUserPhoto;
        EmojiTextView whiteMediaSenderName;
        EmojiTextView whiteMediaRecipientName;
        TextView whiteMediaTimestamp;
        LinearLayout whiteMediaBubble;
        ImageView whiteMediaImageThumbnail;
        ImageView whiteMediaPlayButton;
        FlexboxLayout whiteMediaTextContentLayout;
        EmojiTextView whiteMediaTextContent;
        TextView whiteMediaBubbleTimestamp;
        ImageView whiteMediaSingleTick;
        ImageView whiteMediaDoubleTick;
        ImageView whiteMediaPending;

        public WhiteMediaImgVidBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            whiteMediaUserPhoto = itemView.findViewById(R.id.mediaMessageUserPhoto);
            whiteMediaSenderName = itemView.findViewById(R.id.mediaMessageLeftName);
            whiteMediaRecipientName = itemView.findViewById(R.id.mediaMessageRightName);
            whiteMediaTimestamp = itemView.findViewById(R.id.mediaMessageTimestamp);
            whiteMediaBubble = itemView.findViewById(R.id.mediaMessageBubble);
            whiteMediaImageThumbnail = itemView.findViewById(R.id.mediaMessageImageThumbnail);
            whiteMediaPlayButton = itemView.findViewById(R.id.mediaMessagePlayButton);
            whiteMediaTextContentLayout = itemView.findViewById(R.id.mediaMessageContentLayout);
            whiteMediaTextContent = itemView.findViewById(R.id.mediaMessageContent);
            whiteMediaBubbleTimestamp = itemView.findViewById(R.id.mediaMessageBubbleTimestamp);
            whiteMediaSingleTick = itemView.findViewById(R.id.mediaMessageSingleTick);
            whiteMediaDoubleTick = itemView.findViewById(R.id.mediaMessageDoubleTick);
            whiteMediaPending = itemView.findViewById(R.id.mediaMessagePending);

            whiteMediaBubble.setBackgroundResource(R.drawable.bb_white);
            whiteMediaSingleTick.setVisibility(View.GONE);
            whiteMediaDoubleTick.setVisibility(View.GONE);
            whiteMediaPending.setVisibility(View.GONE);

        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Holder for outgoing replies that quote an image or video. The file row and the original text
     * are hidden for good, so the quoted original shows as the media row and thumbnail. The binder
     * toggles the camera and video icons and sets the label.
     */
    public class GreenImgVidReplyBubble extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView greenImgVidReplyUserPhoto;
        EmojiTextView greenImgVidReplySenderName;
        EmojiTextView greenImgVidReplyRecipientName;
        TextView greenImgVidReplyTimestamp;
        LinearLayout greenImgVidReplyBubble;
        LinearLayout originalSection;
        View originalSectionSenderColorBar;
        TextView originalSectionSenderName;
        LinearLayout originalSectionFileRow;
        LinearLayout originalSectionMediaRow;
        ImageView originalSectionMediaCamera;
        ImageView originalSectionMediaVideo;
        TextView originalSectionMediaState;
        ImageView originalsectionMediaImage;
        EmojiTextView originalSectionText;
        EmojiTextView replyMessage;
        TextView replyMessageTimestamp;
        ImageView replyMessageSingleTick;
        ImageView replyMessageDoubleTick;
        ImageView replyMessagePending;

        public GreenImgVidReplyBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            greenImgVidReplyUserPhoto = itemView.findViewById(R.id.personalReplyUserPhoto);
            greenImgVidReplySenderName = itemView.findViewById(R.id.personalReplyLeftName);
            greenImgVidReplyRecipientName = itemView.findViewById(R.id.personalReplyRightName);
            greenImgVidReplyTimestamp = itemView.findViewById(R.id.personalReplyTimestamp);
            greenImgVidReplyBubble = itemView.findViewById(R.id.starredPersonalReplyBubble);
            originalSection = itemView.findViewById(R.id.starredPersonalReplyOriginalSection);
            originalSectionSenderColorBar = itemView.findViewById(R.id.starredPersonalReplySenderColor);
            originalSectionSenderName = itemView.findViewById(R.id.starredPersonalReplyOriginalSenderName);
            originalSectionFileRow = itemView.findViewById(R.id.starredPersonalReplyOriginalFileRow);
            originalSectionMediaRow = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaRow);
            originalSectionMediaCamera = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaCamera);
            originalSectionMediaVideo = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaVideo);
            originalSectionMediaState = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaState);
            originalsectionMediaImage = itemView.findViewById(R.id.starredPersonalReplyOriginalImage);
            originalSectionText = itemView.findViewById(R.id.starredPersonalReplyOriginalText);
            replyMessage = itemView.findViewById(R.id.starredPersonalReplyMessage);
            replyMessageTimestamp = itemView.findViewById(R.id.starredPersonalReplyTimestamp);
            replyMessageSingleTick = itemView.findViewById(R.id.starredPersonalReplySingleTick);
            replyMessageDoubleTick = itemView.findViewById(R.id.starredPersonalReplyDoubleTick);
            replyMessagePending = itemView.findViewById(R.id.starredPersonalReplyPending);

            greenImgVidReplyBubble.setBackgroundResource(R.drawable.bb_green_starred);
            originalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_right);
            originalSectionSenderColorBar.setBackgroundResource(R.drawable.reply_bar_stick_layout_right);
            originalSectionSenderName.setTextColor(ContextCompat.getColor(application.getApplicationContext(), R.color.reply_line_right));
            originalSectionFileRow.setVisibility(View.GONE);
            originalSectionText.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Incoming counterpart of GreenImgVidReplyBubble. It uses left-side reply bar styling and
     * hides the ticks, which replyMediaTypeWhiteMesage never sets.
     */
    public class WhiteImgVidReplyBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView whiteImgVidReplyUserPhoto;
        EmojiTextView whiteImgVidReplySenderName;
        EmojiTextView whiteImgVidReplyRecipientName;
        TextView whiteImgVidReplyTimestamp;
        LinearLayout whiteImgVidReplyBubble;
        LinearLayout originalSection;
        View originalSectionSenderColorBar;
        TextView originalSectionSenderName;
        LinearLayout originalSectionFileRow;
        LinearLayout originalSectionMediaRow;
        ImageView originalSectionMediaCamera;
        ImageView originalSectionMediaVideo;
        TextView originalSectionMediaState;
        ImageView originalsectionMediaImage;
        EmojiTextView originalSectionText;
        EmojiTextView replyMessage;
        TextView replyMessageTimestamp;
        ImageView replyMessageSingleTick;
        ImageView replyMessageDoubleTick;
        ImageView replyMessagePending;

        public WhiteImgVidReplyBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            whiteImgVidReplyUserPhoto = itemView.findViewById(R.id.personalReplyUserPhoto);
            whiteImgVidReplySenderName = itemView.findViewById(R.id.personalReplyLeftName);
            whiteImgVidReplyRecipientName = itemView.findViewById(R.id.personalReplyRightName);
            whiteImgVidReplyTimestamp = itemView.findViewById(R.id.personalReplyTimestamp);
            whiteImgVidReplyBubble = itemView.findViewById(R.id.starredPersonalReplyBubble);
            originalSection = itemView.findViewById(R.id.starredPersonalReplyOriginalSection);
            originalSectionSenderColorBar = itemView.findViewById(R.id.starredPersonalReplySenderColor);
            originalSectionSenderName = itemView.findViewById(R.id.starredPersonalReplyOriginalSenderName);
            originalSectionFileRow = itemView.findViewById(R.id.starredPersonalReplyOriginalFileRow);
            originalSectionMediaRow = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaRow);
            originalSectionMediaCamera = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaCamera);
            originalSectionMediaVideo = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaVideo);
            originalSectionMediaState = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaState);
            originalsectionMediaImage = itemView.findViewById(R.id.starredPersonalReplyOriginalImage);
            originalSectionText = itemView.findViewById(R.id.starredPersonalReplyOriginalText);
            replyMessage = itemView.findViewById(R.id.starredPersonalReplyMessage);
            replyMessageTimestamp = itemView.findViewById(R.id.starredPersonalReplyTimestamp);
            replyMessageSingleTick = itemView.findViewById(R.id.starredPersonalReplySingleTick);
            replyMessageDoubleTick = itemView.findViewById(R.id.starredPersonalReplyDoubleTick);
            replyMessagePending = itemView.findViewById(R.id.starredPersonalReplyPending);

            whiteImgVidReplyBubble.setBackgroundResource(R.drawable.bb_white);
            originalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_left);
            originalSectionSenderColorBar.setBackgroundResource(R.drawable.reply_bar_stick_layout_left);
            originalSectionSenderName.setTextColor(ContextCompat.getColor(application.getApplicationContext(), R.color.reply_line_left));
            originalSectionFileRow.setVisibility(View.GONE);
            originalSectionText.setVisibility(View.GONE);
            replyMessageSingleTick.setVisibility(View.GONE);
            replyMessageDoubleTick.setVisibility(View.GONE);
            replyMessagePending.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Holder for outgoing document messages. It shows the file name and extension plus the tick
     * icons set by mediaFileTypeGreenMessage. Only the background is fixed here.
     */
    public class GreenMediaFileBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView greenMediaFileUserPhoto;
        EmojiTextView greenMediaFileSenderName;
        EmojiTextView greenMediaFileRecipientName;
        TextView greenMediaFileTimestamp;
        LinearLayout greenMediaFileBubble;
        TextView greenMediaFileFileName;
        TextView greenMediaFileFileExtension;
        TextView greenMediaFileBubbleTimestamp;
        ImageView greenMediaFileSingleTick;
        ImageView greenMediaFileDoubleTick;
        ImageView greenMediaFilePending;

        public GreenMediaFileBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            greenMediaFileUserPhoto = itemView.findViewById(R.id.fileMessageUserPhoto);
            greenMediaFileSenderName = itemView.findViewById(R.id.fileMessageLeftName);
            greenMediaFileRecipientName = itemView.findViewById(R.id.fileMessageRightName);
            greenMediaFileTimestamp = itemView.findViewById(R.id.fileMessageTimestamp);
            greenMediaFileBubble = itemView.findViewById(R.id.fileMessageBubble);
            greenMediaFileFileName = itemView.findViewById(R.id.fileMessageFileName);
            greenMediaFileFileExtension = itemView.findViewById(R.id.fileMessageFileType);
            greenMediaFileBubbleTimestamp = itemView.findViewById(R.id.fileMessageBubbleTimestamp);
            greenMediaFileSingleTick = itemView.findViewById(R.id.fileMesageBubbleSingleTick);
            greenMediaFileDoubleTick = itemView.findViewById(R.id.fileMesageBubbleDoubleTick);
            greenMediaFilePending = itemView.findViewById(R.id.fileMesageBubblePending);

            greenMediaFileBubble.setBackgroundResource(R.drawable.bb_green_starred);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Incoming document holder. It hides all tick icons here because mediaFileTypeWhiteMessage
     * sets only names, date, file details and time.
     */
    public class WhiteMediaFileBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView whiteMediaFileUserPhoto;
        EmojiTextView whiteMediaFileSenderName;
        EmojiTextView whiteMediaFileRecipientName;
        TextView whiteMediaFileTimestamp;
        LinearLayout whiteMediaFileBubble;
        TextView whiteMediaFileFileName;
        TextView whiteMediaFileFileExtension;
        TextView whiteMediaFileBubbleTimestamp;
        ImageView whiteMediaFileSingleTick;
        ImageView whiteMediaFileDoubleTick;
        ImageView whiteMediaFilePending;

        public WhiteMediaFileBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

            whiteMediaFileUserPhoto = itemView.findViewById(R.id.fileMessageUserPhoto);
            whiteMediaFileSenderName = itemView.findViewById(R.id.fileMessageLeftName);
            whiteMediaFileRecipientName = itemView.findViewById(R.id.fileMessageRightName);
            whiteMediaFileTimestamp = itemView.findViewById(R.id.fileMessageTimestamp);
            whiteMediaFileBubble = itemView.findViewById(R.id.fileMessageBubble);
            whiteMediaFileFileName = itemView.findViewById(R.id.fileMessageFileName);
            whiteMediaFileFileExtension = itemView.findViewById(R.id.fileMessageFileType);
            whiteMediaFileBubbleTimestamp = itemView.findViewById(R.id.fileMessageBubbleTimestamp);
            whiteMediaFileSingleTick = itemView.findViewById(R.id.fileMesageBubbleSingleTick);
            whiteMediaFileDoubleTick = itemView.findViewById(R.id.fileMesageBubbleDoubleTick);
            whiteMediaFilePending = itemView.findViewById(R.id.fileMesageBubblePending);

            whiteMediaFileBubble.setBackgroundResource(R.drawable.bb_white);
            whiteMediaFileSingleTick.setVisibility(View.GONE);
            whiteMediaFileDoubleTick.setVisibility(View.GONE);
            whiteMediaFilePending.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Holder for outgoing replies that quote a document. The media row, original text and original
     * image are hidden for good, so only the file row with the original's name shows in the quoted
     * section.
     */
    public class GreenFileReplyBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView greenFileReplyUserPhoto;
        EmojiTextView greenFileReplySenderName;
        EmojiTextView greenFileReplyRecipientName;
        TextView greenFileReplyTimestamp;
        LinearLayout greenFileReplyBubble;
        LinearLayout originalSection;
        View originalSectionSenderColorBar;
        TextView originalSectionSenderName;
        LinearLayout originalSectionFileRow;
        TextView originalSectionFileName;
        LinearLayout originalSectionMediaRow;
        ImageView originalsectionMediaImage;
        EmojiTextView originalSectionText;
        EmojiTextView replyMessage;
        TextView replyMessageTimestamp;
        ImageView replyMessageSingleTick;
        ImageView replyMessageDoubleTick;
        ImageView replyMessagePending;

        public GreenFileReplyBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            greenFileReplyUserPhoto = itemView.findViewById(R.id.personalReplyUserPhoto);
            greenFileReplySenderName = itemView.findViewById(R.id.personalReplyLeftName);
            greenFileReplyRecipientName = itemView.findViewById(R.id.personalReplyRightName);
            greenFileReplyTimestamp = itemView.findViewById(R.id.personalReplyTimestamp);
            greenFileReplyBubble = itemView.findViewById(R.id.starredPersonalReplyBubble);
            originalSection = itemView.findViewById(R.id.starredPersonalReplyOriginalSection);
            originalSectionSenderColorBar = itemView.findViewById(R.id.starredPersonalReplySenderColor);
            originalSectionSenderName = itemView.findViewById(R.id.starredPersonalReplyOriginalSenderName);
            originalSectionFileRow = itemView.findViewById(R.id.starredPersonalReplyOriginalFileRow);
            originalSectionFileName = itemView.findViewById(R.id.starredPersonalReplyOriginalFileName);
            originalSectionMediaRow = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaRow);
            originalsectionMediaImage = itemView.findViewById(R.id.starredPersonalReplyOriginalImage);
            originalSectionText = itemView.findViewById(R.id.starredPersonalReplyOriginalText);
            replyMessage = itemView.findViewById(R.id.starredPersonalReplyMessage);
            replyMessageTimestamp = itemView.findViewById(R.id.starredPersonalReplyTimestamp);
            replyMessageSingleTick = itemView.findViewById(R.id.starredPersonalReplySingleTick);
            replyMessageDoubleTick = itemView.findViewById(R.id.starredPersonalReplyDoubleTick);
            replyMessagePending = itemView.findViewById(R.id.starredPersonalReplyPending);

            greenFileReplyBubble.setBackgroundResource(R.drawable.bb_green_starred);
            originalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_right);
            originalSectionSenderColorBar.setBackgroundResource(R.drawable.reply_bar_stick_layout_right);
            originalSectionSenderName.setTextColor(ContextCompat.getColor(application.getApplicationContext(), R.color.reply_line_right));
            originalSectionMediaRow.setVisibility(View.GONE);
            originalSectionText.setVisibility(View.GONE);
            originalsectionMediaImage.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Incoming counterpart of GreenFileReplyBubble. It uses left-side styling and hidden ticks.
     */
    public class WhiteFileReplyBubble extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView whiteFileReplyUserPhoto;
        EmojiTextView whiteFileReplySenderName;
        EmojiTextView whiteFileReplyRecipientName;
        TextView whiteFileReplyTimestamp;
        LinearLayout whiteFileReplyBubble;
        LinearLayout originalSection;
        View originalSectionSenderColorBar;
        TextView originalSectionSenderName;
        LinearLayout originalSectionFileRow;
        TextView originalSectionFileName;
        LinearLayout originalSectionMediaRow;
        ImageView originalsectionMediaImage;
        EmojiTextView originalSectionText;
        EmojiTextView replyMessage;
        TextView replyMessageTimestamp;
        ImageView replyMessageSingleTick;
        ImageView replyMessageDoubleTick;
        ImageView replyMessagePending;

        public WhiteFileReplyBubble(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            whiteFileReplyUserPhoto = itemView.findViewById(R.id.personalReplyUserPhoto);
            whiteFileReplySenderName = itemView.findViewById(R.id.personalReplyLeftName);
            whiteFileReplyRecipientName = itemView.findViewById(R.id.personalReplyRightName);
            whiteFileReplyTimestamp = itemView.findViewById(R.id.personalReplyTimestamp);
            whiteFileReplyBubble = itemView.findViewById(R.id.starredPersonalReplyBubble);
            originalSection = itemView.findViewById(R.id.starredPersonalReplyOriginalSection);
            originalSectionSenderColorBar = itemView.findViewById(R.id.starredPersonalReplySenderColor);
            originalSectionSenderName = itemView.findViewById(R.id.starredPersonalReplyOriginalSenderName);
            originalSectionFileRow = itemView.findViewById(R.id.starredPersonalReplyOriginalFileRow);
            originalSectionFileName = itemView.findViewById(R.id.starredPersonalReplyOriginalFileName);
            originalSectionMediaRow = itemView.findViewById(R.id.starredPersonalReplyOriginalMediaRow);
            originalsectionMediaImage = itemView.findViewById(R.id.starredPersonalReplyOriginalImage);
            originalSectionText = itemView.findViewById(R.id.starredPersonalReplyOriginalText);
            replyMessage = itemView.findViewById(R.id.starredPersonalReplyMessage);
            replyMessageTimestamp = itemView.findViewById(R.id.starredPersonalReplyTimestamp);
            replyMessageSingleTick = itemView.findViewById(R.id.starredPersonalReplySingleTick);
            replyMessageDoubleTick = itemView.findViewById(R.id.starredPersonalReplyDoubleTick);
            replyMessagePending = itemView.findViewById(R.id.starredPersonalReplyPending);

            whiteFileReplyBubble.setBackgroundResource(R.drawable.bb_white);
            originalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_left);
            originalSectionSenderColorBar.setBackgroundResource(R.drawable.reply_bar_stick_layout_left);
            originalSectionSenderName.setTextColor(ContextCompat.getColor(application.getApplicationContext(), R.color.reply_line_left));
            originalSectionMediaRow.setVisibility(View.GONE);
            originalSectionText.setVisibility(View.GONE);
            originalsectionMediaImage.setVisibility(View.GONE);
            replyMessageSingleTick.setVisibility(View.GONE);
            replyMessageDoubleTick.setVisibility(View.GONE);
            replyMessagePending.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Holder for business and livechat documents in both directions. The background, sender
     * section and ticks all depend on the message, so businessFileMessage sets them on every bind.
     */
    public class BusinessFileMessage extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView businessFileUserPhoto;
        LinearLayout businessLayoutSender;
        EmojiTextView businessFileSenderName;
        EmojiTextView businessFileSenderSubTag;
        ImageView businessFileToIcon;
        EmojiTextView businessFileReceiverName;
        EmojiTextView businessFileReceiverSubTag;
        TextView businessFileTimestamp;
        LinearLayout businessFileBubble;
        TextView businessFileFileName;
        TextView businessFileFileType;
        TextView businessFileMessageTimestamp;
        ImageView businessFileSentIcon;
        ImageView businessFileDeliveredIcon;
        ImageView businessFilePendingIcon;

        public BusinessFileMessage(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            businessFileUserPhoto = itemView.findViewById(R.id.businessFileUserPhoto);
            businessLayoutSender = itemView.findViewById(R.id.senderSection);
            businessFileSenderName = itemView.findViewById(R.id.businessFileSender);
            businessFileSenderSubTag = itemView.findViewById(R.id.businessFileSenderSubTag);
            businessFileToIcon = itemView.findViewById(R.id.from);
            businessFileReceiverName = itemView.findViewById(R.id.businessFileName);
            businessFileReceiverSubTag = itemView.findViewById(R.id.businessFileReceiverSubTag);
            businessFileTimestamp = itemView.findViewById(R.id.businessFileTimestamp);
            businessFileBubble = itemView.findViewById(R.id.fileMessageBubble);
            businessFileFileName = itemView.findViewById(R.id.fileMessageFileName);
            businessFileFileType = itemView.findViewById(R.id.fileMessageFileType);
            businessFileMessageTimestamp = itemView.findViewById(R.id.fileMessageBubbleTimestamp);
            businessFileSentIcon = itemView.findViewById(R.id.fileMesageBubbleSingleTick);
            businessFileDeliveredIcon = itemView.findViewById(R.id.fileMesageBubbleDoubleTick);
            businessFilePendingIcon = itemView.findViewById(R.id.fileMesageBubblePending);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Holder for business and livechat images and videos. Its binder loads thumbnails with Picasso
     * and cancels any earlier request on the same ImageView first, because this holder may be
     * reused for another row.
     */
    public class BusinessMediaMessage extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView businessMediaUserPhoto;
        LinearLayout businessLayoutSender;
        EmojiTextView businessMediaSenderName;
        EmojiTextView businessMediaSenderSubTag;
        ImageView businessMediaToIcon;
        EmojiTextView businessMediaReceiverName;
        EmojiTextView businessMediaReceiverSubTag;
        TextView businessMediaTimestamp;
        LinearLayout businessMediaBubble;
        ImageView businessMediaImageThumbnail;
        ImageView businessMediaPlayButton;
        FlexboxLayout businessMediaMessageWrapper;
        EmojiTextView businessMediaMessageText;
        TextView businessMediaMessageTimestamp;
        ImageView businessMediaSentIcon;
        ImageView businessMediaDeliveredIcon;
        ImageView businessMediaPendingIcon;

        public BusinessMediaMessage(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            businessMediaUserPhoto = itemView.findViewById(R.id.businessMediaUserPhoto);
            businessLayoutSender = itemView.findViewById(R.id.senderSection);
            businessMediaSenderName = itemView.findViewById(R.id.businessMediaSender);
            businessMediaSenderSubTag = itemView.findViewById(R.id.businessMediaSenderSubTag);
            businessMediaToIcon = itemView.findViewById(R.id.from);
            businessMediaReceiverName = itemView.findViewById(R.id.businessMediaName);
            businessMediaReceiverSubTag = itemView.findViewById(R.id.businessMediaSubTag);
            businessMediaTimestamp = itemView.findViewById(R.id.businessMediaTimestamp);
            businessMediaBubble = itemView.findViewById(R.id.businessMediaMessageBubble);
            businessMediaImageThumbnail = itemView.findViewById(R.id.businessMediaMessageImageThumbnail);
            businessMediaPlayButton = itemView.findViewById(R.id.businessMediaMessagePlayButton);
            businessMediaMessageWrapper = itemView.findViewById(R.id.businessMediaMessageContentLayout);
            businessMediaMessageText = itemView.findViewById(R.id.businessMediaMessageContent);
            businessMediaMessageTimestamp = itemView.findViewById(R.id.busienssMediaMessageBubbleTimestamp);
            businessMediaSentIcon = itemView.findViewById(R.id.busienssMediaMessageSingleTick);
            businessMediaDeliveredIcon = itemView.findViewById(R.id.busienssMediaMessageDoubleTick);
            businessMediaPendingIcon = itemView.findViewById(R.id.busienssMediaMessagePending);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * A single holder serves every business reply, whatever the kind of original and in either
     * direction. businessReplyMessage therefore sets the reply bar styling and the visibility of
     * the file row, media row, image and text on every bind, rather than fixing them here as the
     * personal reply holders do.
     */
    public class BusinessReplyMessage extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView businessReplyUserPhoto;
        LinearLayout businessLayoutSender;
        EmojiTextView businessReplySenderName;
        EmojiTextView businessReplySenderSubTag;
        ImageView businessReplyToIcon;
        EmojiTextView businessReplyReceiverName;
        EmojiTextView businessReplyReceiverSubTag;
        TextView businessReplyTimestamp;
        LinearLayout businessReplyBubble;
        LinearLayout originalSection;
        View originalSectionSenderColor;
        TextView originalSectionSenderName;
        LinearLayout originalSectionFileRow;
        TextView originalSectionFileName;
        LinearLayout originalSectionMediaRow;
        ImageView originalSectionMediaCamera;
        ImageView originalSectionMediaVideo;
        TextView originalSectionMediaStatus;
        ImageView originalSectionMediaImage;
        EmojiTextView originalSectionText;
        EmojiTextView replyMessageText;
        TextView replyMessageTimestamp;
        ImageView businessReplySentIcon;
        ImageView businessReplyDeliveredIcon;
        ImageView businessReplyPendingIcon;

        public BusinessReplyMessage(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            businessReplyUserPhoto = itemView.findViewById(R.id.businessReplyUserPhoto);
            businessLayoutSender = itemView.findViewById(R.id.senderSection);
            businessReplySenderName = itemView.findViewById(R.id.businessReplySender);
            businessReplySenderSubTag = itemView.findViewById(R.id.businessReplySenderSubTag);
            businessReplyToIcon = itemView.findViewById(R.id.from);
            businessReplyReceiverName = itemView.findViewById(R.id.businessReplyName);
            businessReplyReceiverSubTag = itemView.findViewById(R.id.businessReplySubTag);
            businessReplyTimestamp = itemView.findViewById(R.id.businessReplyTimestamp);
            businessReplyBubble = itemView.findViewById(R.id.starredBusinessReplyBubble);
            originalSection = itemView.findViewById(R.id.starredBusinessReplyOriginalSection);
            originalSectionSenderColor = itemView.findViewById(R.id.starredBusinessReplyOriginalSenderColor);
            originalSectionSenderName = itemView.findViewById(R.id.starredBusinessReplyOriginalSenderName);
            originalSectionFileRow = itemView.findViewById(R.id.starredBusinessReplyOriginalFileRow);
            originalSectionFileName = itemView.findViewById(R.id.starredBusinessReplyOriginalFileName);
            originalSectionMediaRow = itemView.findViewById(R.id.starredBusinessReplyOriginalMediaRow);
            originalSectionMediaCamera = itemView.findViewById(R.id.starredBusinessReplyOriginalMediaCamera);
            originalSectionMediaVideo = itemView.findViewById(R.id.starredBusinessReplyOriginalMediaVideo);
            originalSectionMediaStatus = itemView.findViewById(R.id.starredBusinessReplyOriginalMediaState);
            originalSectionMediaImage = itemView.findViewById(R.id.starredBusinessReplyOriginalImage);
            originalSectionText = itemView.findViewById(R.id.starredBusinessReplyOriginalText);
            replyMessageText = itemView.findViewById(R.id.starredBusinessReplyMessage);
            replyMessageTimestamp = itemView.findViewById(R.id.starredBusinessReplyTimestamp);
            businessReplySentIcon = itemView.findViewById(R.id.businessReplyBubbleSingleTick);
            businessReplyDeliveredIcon = itemView.findViewById(R.id.businessReplyBubbleDoubleTick);
            businessReplyPendingIcon = itemView.findViewById(R.id.businessReplyBubblePending);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(itemView, getAdapterPosition());
        }
    }

    /**
     * Binds outgoing personal text. The avatar is the user's own picture from the application, the
     * left name is a literal "You" and the right name is the chatroom. The bubble layout comes
     * from the longest line, and the ticks from the send state. Search highlighting and then
     * mention links may replace the plain text.
     */
    private void textTypeGreenMessage(Chat starredMessage, GreenTextBubble greenText) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                greenText.senderUserPhoto, application.getDisplayPicture(),
                null, null, null);

        greenText.senderName.setText("You");
        greenText.recipientName.setText(starredMessage.getChatroomName());
        greenText.timestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        // Only for messages made entirely of emojis: the emoji size grows as the count falls (see
        // countEmojiForTextSize), so a lone emoji is drawn at three times the normal text size.
        if (EmojiUtils.isOnlyEmojis(starredMessage.getContent())) {
            float size = countEmojiForTextSize(starredMessage.getContent(), greenText.messageContent);
            greenText.messageContent.setEmojiSize((int) size);
        }

        // Example: "hi\nthis line has more than twenty-five chars" gives two lines. The second is
        // longer than 25, so the flag is set and the bubble stacks as a column with the text at
        // full width above the time.
        String[] textArray = starredMessage.getContent().split("\n");
        isOverMaxChar = false;

        // check if any line in the message is longer than 25 characters
        for (String text : textArray) {
            if (text.length() > TEXT_MAX_GREEN_CHAR_COUNT) {
                isOverMaxChar = true;
            }
        }
        // The bubble's flex direction and the content's layout params must change together.
        // resetTextBubbleMessage gives the text full width in a column and wrap width in a row.
        if (isOverMaxChar) {
            greenText.messageBubble.setFlexDirection(FlexDirection.COLUMN);
            resetTextBubbleMessage(greenText.messageContent, FlexDirection.COLUMN);
        } else {
            greenText.messageBubble.setFlexDirection(FlexDirection.ROW);
            resetTextBubbleMessage(greenText.messageContent, FlexDirection.ROW);
        }

        greenText.messageContent.setText(starredMessage.getContent());
        greenText.messageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        // The three checks run in order and later ones win. Sent and not delivered shows the
        // single tick, sent and delivered shows the double tick, and not sent shows pending
        // whatever the delivered flag says. All three icons are set in each case, so a reused
        // holder keeps no stale tick.
        if (starredMessage.isSent()) {
            greenText.messageSingleTick.setVisibility(View.VISIBLE);
            greenText.messageDoubleTick.setVisibility(View.GONE);
            greenText.messagePending.setVisibility(View.GONE);
        }
        if (starredMessage.isDelivered()) {
            greenText.messageSingleTick.setVisibility(View.GONE);
            greenText.messageDoubleTick.setVisibility(View.VISIBLE);
            greenText.messagePending.setVisibility(View.GONE);
        }
        if (!starredMessage.isSent()) {
            greenText.messageSingleTick.setVisibility(View.GONE);
            greenText.messageDoubleTick.setVisibility(View.GONE);
            greenText.messagePending.setVisibility(View.VISIBLE);
        }
        // Only the content is lowercased, so a match is found only when searchString is itself
        // lowercase. A null searchString makes contains throw.
        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, greenText.messageContent);
        }

        // Runs last because processAlias sets the text again from the plain content with clickable
        // mention spans. A message that is both a search match and a mention ends up with the
        // links and without the yellow highlight.
        if (starredMessage.isMention()) {
            processAlias(greenText.messageContent, starredMessage);
        }
    }

    /**
     * Binds incoming personal text with the sender's own picture and name. Ticks are not set
     * because the holder hid them for good. The line limit is 30 rather than 25, and the highlight
     * and mention steps follow the same order as in the green binder.
     */
    private void textTypeWhiteMessage(Chat starredMessage, WhiteTextBubble whiteText) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                whiteText.senderUserPhoto, starredMessage.getSenderImage(),
                null, null, null);

        whiteText.senderName.setText(starredMessage.getSenderName());

        // In a private chat an incoming message was sent to the user, so the recipient reads as
        // the "you" label. In a group the recipient is the group's chatroom name.
        if (starredMessage.getChatroomType().equals("private")) {
            whiteText.recipientName.setText(R.string.starred_msg_label_you);
        } else {
            whiteText.recipientName.setText(starredMessage.getChatroomName());
        }

        whiteText.timestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        String[] textArray = starredMessage.getContent().split("\n");
        isOverMaxChar = false;

        // check if any line in the message is longer than 30 characters
        for (String text : textArray) {
            if (text.length() > TEXT_MAX_WHITE_CHAR_COUNT) {
                isOverMaxChar = true;
            }
        }
        if (isOverMaxChar) {
            whiteText.messageBubble.setFlexDirection(FlexDirection.COLUMN);
            resetTextBubbleMessage(whiteText.messageContent, FlexDirection.COLUMN);
        } else {
            whiteText.messageBubble.setFlexDirection(FlexDirection.ROW);
            resetTextBubbleMessage(whiteText.messageContent, FlexDirection.ROW);
        }

        if (EmojiUtils.isOnlyEmojis(starredMessage.getContent())) {
            float size = countEmojiForTextSize(starredMessage.getContent(), whiteText.messageContent);
            whiteText.messageContent.setEmojiSize((int) size);
        }

        whiteText.messageContent.setText(starredMessage.getContent());
        whiteText.messageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, whiteText.messageContent);
        }

        if (starredMessage.isMention()) {
            processAlias(whiteText.messageContent, starredMessage);
        }
    }

    /**
     * Binds outgoing images and videos. It loads the local thumbnail, shows the play button only
     * for video, and lays out the optional caption by length and line length. It then sets the
     * ticks and applies mention links. Captions get no search highlight here.
     */
    public void mediaImgVidTypeGreenMessage(Chat starredMessage, GreenMediaImgVidBubble greenMedia) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                greenMedia.greenMediaUserPhoto, application.getDisplayPicture(),
                null, null, null);

        greenMedia.greenMediaSenderName.setText(R.string.starred_msg_label_you);
        greenMedia.greenMediaRecipientName.setText(starredMessage.getChatroomName());

        greenMedia.greenMediaTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        // Image messages load straight from the local file path in getFileContent. Glide.into
        // replaces any earlier request on the same ImageView, so a reused holder does not flash
        // the previous row's image once loading finishes.
        if (starredMessage.getContentType().equals("image") &&
                !starredMessage.getFileContent().isEmpty()) {
            Log.i(TAG, "Image path: " + starredMessage.getFileContent());

            Glide.with(context).load(new File(starredMessage.getFileContent())).into(greenMedia.greenMediaImageThumbnail);

            greenMedia.greenMediaPlayButton.setVisibility(View.GONE);
        }

        // Videos show their stored thumbnail file and the play button overlay. Images hide the
        // play button above, so a holder reused from a video row loses it.
        if (starredMessage.getContentType().equals("video") &&
                !starredMessage.getFileVideoThumbnail().isEmpty()) {
            Log.i(TAG, "Video thumbnail path: " + starredMessage.getFileVideoThumbnail());
            Glide.with(context).load(new File(starredMessage.getFileVideoThumbnail())).into(greenMedia.greenMediaImageThumbnail);

            greenMedia.greenMediaPlayButton.setVisibility(View.VISIBLE);
        }

        // An empty caption is cleared as well as hidden, so a holder reused from a captioned row
        // does not keep the old text. The column direction lets the timestamp sit under the image
        // alone.
        if (starredMessage.getContent().isEmpty()) {
            greenMedia.greenMediaTextContent.setText("");
            greenMedia.greenMediaTextContent.setVisibility(View.GONE);
            greenMedia.greenMediaTextContentLayout.setFlexDirection(FlexDirection.COLUMN);
        } else {
            greenMedia.greenMediaTextContent.setVisibility(View.VISIBLE);

            // First pass on total length. A caption over 20 characters takes the full width in a
            // column. A shorter one shares a row with the timestamp and gets a minimum width of
            // 160dp, which is 480px at density 3.0.
            if (starredMessage.getContent().length() > CAPTION_MAX_CHAR_COUNT) {
                greenMedia.greenMediaTextContentLayout.setFlexDirection(FlexDirection.COLUMN);
                greenMedia.greenMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            } else {
                greenMedia.greenMediaTextContentLayout.setFlexDirection(FlexDirection.ROW);
                greenMedia.greenMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                greenMedia.greenMediaTextContent.setMinimumWidth((int) (160 * Resources.getSystem().getDisplayMetrics().density));
            }

            // Second pass, only for multi-line captions, and it overrides the first. Example:
            // "first line here\nsecond line here" is 32 characters, so the first pass picked
            // column. Neither line is over 20, so the bubble goes back to a row with the 160dp
            // minimum width.
            if (starredMessage.getContent().contains("\n")) {
                String[] textArray = starredMessage.getContent().split("\n");
                isOverMaxChar = false;

                // check if any line in the message is longer than 20 characters
                for (String text : textArray) {
                    if (text.length() > CAPTION_MAX_CHAR_COUNT) {
                        isOverMaxChar = true;
                    }
                }
                if (isOverMaxChar) {
                    greenMedia.greenMediaTextContentLayout.setFlexDirection(FlexDirection.COLUMN);
                    greenMedia.greenMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    greenMedia.greenMediaTextContentLayout.setFlexDirection(FlexDirection.ROW);
                    greenMedia.greenMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    greenMedia.greenMediaTextContent.setMinimumWidth((int) (160 * Resources.getSystem().getDisplayMetrics().density));
                }
            }

            // The emoji size is set before setText so the enlarged emojis are used when the
            // caption is drawn.
            if (EmojiUtils.isOnlyEmojis(starredMessage.getContent())) {
                float size = countEmojiForTextSize(starredMessage.getContent(), greenMedia.greenMediaTextContent);
                greenMedia.greenMediaTextContent.setEmojiSize((int) size);
            }

            greenMedia.greenMediaTextContent.setText(starredMessage.getContent());
        }

        greenMedia.greenMediaBubbleTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.isSent()) {
            greenMedia.greenMediaSingleTick.setVisibility(View.VISIBLE);
            greenMedia.greenMediaDoubleTick.setVisibility(View.GONE);
            greenMedia.greenMediaPending.setVisibility(View.GONE);
        }
        if (starredMessage.isDelivered()) {
            greenMedia.greenMediaSingleTick.setVisibility(View.GONE);
            greenMedia.greenMediaDoubleTick.setVisibility(View.VISIBLE);
            greenMedia.greenMediaPending.setVisibility(View.GONE);
        }
        if (!starredMessage.isSent()) {
            greenMedia.greenMediaSingleTick.setVisibility(View.GONE);
            greenMedia.greenMediaDoubleTick.setVisibility(View.GONE);
            greenMedia.greenMediaPending.setVisibility(View.VISIBLE);
        }

        // processAlias replaces the caption text with a spannable copy of the content carrying
        // clickable mentions. It checks isMention again itself.
        if (starredMessage.isMention()) {
            processAlias(greenMedia.greenMediaTextContent, starredMessage);
        }
    }

    /**
     * Incoming counterpart of mediaImgVidTypeGreenMessage. It shows the sender's picture and name,
     * sets the recipient label by chatroom type, and uses a 170dp minimum width for short captions
     * instead of 160dp. It sets no ticks because the holder hides them.
     */
    public void mediaImgVidTypeWhiteMessage(Chat starredMessage, WhiteMediaImgVidBubble whiteMedia) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                whiteMedia.whiteMediaUserPhoto, starredMessage.getSenderImage(),
                null, null, null);

        whiteMedia.whiteMediaSenderName.setText(starredMessage.getSenderName());

        if (starredMessage.getChatroomType().equals("private")) {
            whiteMedia.whiteMediaRecipientName.setText(R.string.starred_msg_label_you);
        } else {
            whiteMedia.whiteMediaRecipientName.setText(starredMessage.getChatroomName());
        }

        whiteMedia.whiteMediaTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        if (starredMessage.getContentType().equals("image") &&
                !starredMessage.getFileContent().isEmpty()) {
            Log.i(TAG, "Image path: " + starredMessage.getFileContent());

            Glide.with(context).load(new File(starredMessage.getFileContent())).into(whiteMedia.whiteMediaImageThumbnail);

            whiteMedia.whiteMediaPlayButton.setVisibility(View.GONE);
        }

        if (starredMessage.getContentType().equals("video") &&
                !starredMessage.getFileVideoThumbnail().isEmpty()) {
            Log.i(TAG, "Video thumbnail path: " + starredMessage.getFileVideoThumbnail());

            Glide.with(context).load(new File(starredMessage.getFileVideoThumbnail())).into(whiteMedia.whiteMediaImageThumbnail);

            whiteMedia.whiteMediaPlayButton.setVisibility(View.VISIBLE);
        }

        if (starredMessage.getContent().isEmpty()) {
            whiteMedia.whiteMediaTextContent.setText("");
            whiteMedia.whiteMediaTextContent.setVisibility(View.GONE);
            whiteMedia.whiteMediaTextContentLayout.setFlexDirection(FlexDirection.COLUMN);
        } else {
            whiteMedia.whiteMediaTextContent.setVisibility(View.VISIBLE);

            if (starredMessage.getContent().length() > CAPTION_MAX_CHAR_COUNT) {
                whiteMedia.whiteMediaTextContentLayout.setFlexDirection(FlexDirection.COLUMN);
                whiteMedia.whiteMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                whiteMedia.whiteMediaTextContentLayout.setFlexDirection(FlexDirection.ROW);
                whiteMedia.whiteMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Incoming bubbles use 170dp against 160dp for outgoing, scaled by the device
                // density; at density 2.0 that is 340px.
                whiteMedia.whiteMediaTextContent.setMinimumWidth((int) (170 * Resources.getSystem().getDisplayMetrics().density));
            }

            if (starredMessage.getContent().contains("\n")) {
                String[] textArray = starredMessage.getContent().split("\n");
                isOverMaxChar = false;

                // check if any line in the message is longer than 20 characters
                for (String text : textArray) {
                    if (text.length() > CAPTION_MAX_CHAR_COUNT) {
                        isOverMaxChar = true;
                    }
                }
                if (isOverMaxChar) {
                    whiteMedia.whiteMediaTextContentLayout.setFlexDirection(FlexDirection.COLUMN);
                    whiteMedia.whiteMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    whiteMedia.whiteMediaTextContentLayout.setFlexDirection(FlexDirection.ROW);
                    whiteMedia.whiteMediaTextContent.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    whiteMedia.whiteMediaTextContent.setMinimumWidth((int) (170 * Resources.getSystem().getDisplayMetrics().density));
                }
            }

            if (EmojiUtils.isOnlyEmojis(starredMessage.getContent())) {
                float size = countEmojiForTextSize(starredMessage.getContent(), whiteMedia.whiteMediaTextContent);
                whiteMedia.whiteMediaTextContent.setEmojiSize((int) size);
            }

            whiteMedia.whiteMediaTextContent.setText(starredMessage.getContent());
        }

        whiteMedia.whiteMediaBubbleTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        // Mentions are made clickable last, after the caption text and timestamp are set.
        if (starredMessage.isMention()) {
            processAlias(whiteMedia.whiteMediaTextContent, starredMessage);
        }
    }

    /**
     * Binds outgoing documents: the user's picture, the "you" label and the chatroom name, then
     * the file name and extension from the message, then the time and the sent/delivered/pending
     * icons. It applies no search highlight or mention links, as documents have no caption view.
     */
    public void mediaFileTypeGreenMessage(Chat starredMessage, GreenMediaFileBubble greenFile) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                greenFile.greenMediaFileUserPhoto, application.getDisplayPicture(),
                null, null, null);

        greenFile.greenMediaFileSenderName.setText(R.string.starred_msg_label_you);
        greenFile.greenMediaFileRecipientName.setText(starredMessage.getChatroomName());

        greenFile.greenMediaFileTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        greenFile.greenMediaFileFileName.setText(starredMessage.getFileName());
        greenFile.greenMediaFileFileExtension.setText(starredMessage.getFileExt());
        greenFile.greenMediaFileBubbleTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        // Same override order as the text bubbles: the delivered check overrides sent, and the
        // not-sent check overrides both, so each of the three states shows exactly one icon.
        if (starredMessage.isSent()) {
            greenFile.greenMediaFileSingleTick.setVisibility(View.VISIBLE);
            greenFile.greenMediaFileDoubleTick.setVisibility(View.GONE);
            greenFile.greenMediaFilePending.setVisibility(View.GONE);
        }
        if (starredMessage.isDelivered()) {
            greenFile.greenMediaFileSingleTick.setVisibility(View.GONE);
            greenFile.greenMediaFileDoubleTick.setVisibility(View.VISIBLE);
            greenFile.greenMediaFilePending.setVisibility(View.GONE);
        }
        if (!starredMessage.isSent()) {
            greenFile.greenMediaFileSingleTick.setVisibility(View.GONE);
            greenFile.greenMediaFileDoubleTick.setVisibility(View.GONE);
            greenFile.greenMediaFilePending.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds incoming documents. The recipient is the "you" label in private chats and the chatroom
     * name otherwise. No ticks are set because the holder hid them.
     */
    public void mediaFileTypeWhiteMessage(Chat starredMessage, WhiteMediaFileBubble whiteFile) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                whiteFile.whiteMediaFileUserPhoto, starredMessage.getSenderImage(),
                null, null, null);

        whiteFile.whiteMediaFileSenderName.setText(starredMessage.getSenderName());

        if (starredMessage.getChatroomType().equals("private")) {
            whiteFile.whiteMediaFileRecipientName.setText(R.string.starred_msg_label_you);
        } else {
            whiteFile.whiteMediaFileRecipientName.setText(starredMessage.getChatroomName());
        }

        whiteFile.whiteMediaFileTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        whiteFile.whiteMediaFileFileName.setText(starredMessage.getFileName());
        whiteFile.whiteMediaFileFileExtension.setText(starredMessage.getFileExt());
        whiteFile.whiteMediaFileBubbleTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));
    }

    /**
     * Binds outgoing replies to text. The quoted section shows the original author and the
     * original content, and the reply body shows this message's content with search highlight,
     * ticks and mention links.
     */
    public void replyTextTypeGreenMessage(Chat starredMessage, GreenTextReplyBubble greenReply) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                greenReply.greenTextReplyUserPhoto, application.getDisplayPicture(),
                null, null, null);

        greenReply.greenTextReplySenderName.setText(R.string.starred_msg_label_you);
        greenReply.greenTextReplyRecipientName.setText(starredMessage.getChatroomName());

        greenReply.greenTextReplyTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        // The quoted author reads as the "you" label when the original was written by the current
        // user, found by comparing msgFrom with the application's username. Otherwise the stored
        // display name of the original author is shown.
        if (starredMessage.getMsgFrom().equals(application.getUsername())) {
            greenReply.greenTextReplyOriginalSenderName.setText(R.string.starred_msg_label_you);
        } else {
            greenReply.greenTextReplyOriginalSenderName.setText(starredMessage.getMsgFromName());
        }

        // Made visible here even though the layout is shared, since only this holder type uses the
        // original text row; the constructor already hid the file and media rows.
        greenReply.originalSectionText.setVisibility(View.VISIBLE);
        greenReply.originalSectionText.setText(starredMessage.getOriginalMsgContent());

        greenReply.replyMessage.setText(starredMessage.getContent());
        greenReply.replyMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        // The highlight is applied to the reply body only, not to the quoted original text.
        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, greenReply.replyMessage);
        }

        if (starredMessage.isSent()) {
            greenReply.replyMessageSingleTick.setVisibility(View.VISIBLE);
            greenReply.replyMessageDoubleTick.setVisibility(View.GONE);
            greenReply.replyMessagePending.setVisibility(View.GONE);
        }
        if (starredMessage.isDelivered()) {
            greenReply.replyMessageSingleTick.setVisibility(View.GONE);
            greenReply.replyMessageDoubleTick.setVisibility(View.VISIBLE);
            greenReply.replyMessagePending.setVisibility(View.GONE);
        }
        if (!starredMessage.isSent()) {
            greenReply.replyMessageSingleTick.setVisibility(View.GONE);
            greenReply.replyMessageDoubleTick.setVisibility(View.GONE);
            greenReply.replyMessagePending.setVisibility(View.VISIBLE);
        }

        if (starredMessage.isMention()) {
            processAlias(greenReply.replyMessage, starredMessage);
        }
    }

    /**
     * Incoming counterpart of replyTextTypeGreenMessage, with the sender's picture and name, the
     * recipient label chosen by chatroom type and no ticks. The highlight and mention steps keep
     * the same order.
     */
    public void replyTextTypeWhiteMessage(Chat starredMessage, WhiteTextReplyBubble whiteReply) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                whiteReply.whiteTextReplyUserPhoto, starredMessage.getSenderImage(),
                null, null, null);

        whiteReply.whiteTextReplySenderName.setText(starredMessage.getSenderName());

        if (starredMessage.getChatroomType().equals("private")) {
            whiteReply.whiteTextReplyRecipientName.setText(R.string.starred_msg_label_you);
        } else {
            whiteReply.whiteTextReplyRecipientName.setText(starredMessage.getChatroomName());
        }

        whiteReply.whiteTextReplyTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        if (starredMessage.getMsgFrom().equals(application.getUsername())) {
            whiteReply.whiteTextReplyOriginalSenderName.setText(R.string.starred_msg_label_you);
        } else {
            whiteReply.whiteTextReplyOriginalSenderName.setText(starredMessage.getMsgFromName());
        }

        whiteReply.originalSectionText.setVisibility(View.VISIBLE);
        whiteReply.originalSectionText.setText(starredMessage.getOriginalMsgContent());

        whiteReply.replyMessage.setText(starredMessage.getContent());
        whiteReply.replyMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, whiteReply.replyMessage);
        }

        if (starredMessage.isMention()) {
            processAlias(whiteReply.replyMessage, starredMessage);
        }
    }

    /**
     * Binds outgoing replies to an image or video. msgType, the type of the quoted original,
     * switches between the camera and video icons. The label falls back to "Image" or "Video" when
     * the original had no text, and getMedia supplies the local path of the original's thumbnail.
     */
    public void replyMediaTypeGreenMesage(Chat starredMessage, GreenImgVidReplyBubble greenReply) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                greenReply.greenImgVidReplyUserPhoto, application.getDisplayPicture(),
                null, null, null);

        greenReply.greenImgVidReplySenderName.setText(R.string.starred_msg_label_you);
        greenReply.greenImgVidReplyRecipientName.setText(starredMessage.getChatroomName());

        greenReply.greenImgVidReplyTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        if (starredMessage.getMsgFrom().equals(application.getUsername())) {
            greenReply.originalSectionSenderName.setText(R.string.starred_msg_label_you);
        } else {
            greenReply.originalSectionSenderName.setText(starredMessage.getMsgFromName());
        }

        // Example: a reply to a video whose original content is empty shows the video icon with
        // the label "Video". A reply to an image captioned "beach" shows the camera icon labelled
        // "beach".
        if (starredMessage.getMsgType().equals("video")) {
            greenReply.originalSectionMediaCamera.setVisibility(View.GONE);
            greenReply.originalSectionMediaVideo.setVisibility(View.VISIBLE);
            String contentStatus = starredMessage.getOriginalMsgContent().isEmpty() ? "Video" : starredMessage.getOriginalMsgContent();
            greenReply.originalSectionMediaState.setText(contentStatus);
        }
        if (starredMessage.getMsgType().equals("image")) {
            greenReply.originalSectionMediaVideo.setVisibility(View.GONE);
            greenReply.originalSectionMediaCamera.setVisibility(View.VISIBLE);
            String contentStatus = starredMessage.getOriginalMsgContent().isEmpty() ? "Image" : starredMessage.getOriginalMsgContent();
            greenReply.originalSectionMediaState.setText(contentStatus);
        }

        // Loaded through the application context rather than the adapter's context, so the request
        // is not tied to the hosting screen's lifecycle.
        Glide.with(application).load(new File(starredMessage.getMedia())).into(greenReply.originalsectionMediaImage);

        greenReply.replyMessage.setText(starredMessage.getContent());
        greenReply.replyMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, greenReply.replyMessage);
        }

        if (starredMessage.isSent()) {
            greenReply.replyMessageSingleTick.setVisibility(View.VISIBLE);
            greenReply.replyMessageDoubleTick.setVisibility(View.GONE);
            greenReply.replyMessagePending.setVisibility(View.GONE);
        }
        if (starredMessage.isDelivered()) {
            greenReply.replyMessageSingleTick.setVisibility(View.GONE);
            greenReply.replyMessageDoubleTick.setVisibility(View.VISIBLE);
            greenReply.replyMessagePending.setVisibility(View.GONE);
        }
        if (!starredMessage.isSent()) {
            greenReply.replyMessageSingleTick.setVisibility(View.GONE);
            greenReply.replyMessageDoubleTick.setVisibility(View.GONE);
            greenReply.replyMessagePending.setVisibility(View.VISIBLE);
        }

        if (starredMessage.isMention()) {
            processAlias(greenReply.replyMessage, starredMessage);
        }
    }

    /**
     * Incoming counterpart of replyMediaTypeGreenMesage. Unlike the other white binders it chooses
     * the recipient label by comparing sender and chatroom names, not by chatroom type. The
     * original's icon, label and thumbnail are handled the same way.
     */
    public void replyMediaTypeWhiteMesage(Chat starredMessage, WhiteImgVidReplyBubble whiteReply) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                whiteReply.whiteImgVidReplyUserPhoto, starredMessage.getSenderImage(),
                null, null, null);

        whiteReply.whiteImgVidReplySenderName.setText(starredMessage.getSenderName());

        // When the sender's name equals the chatroom name, the recipient shows the "you" label;
        // otherwise it shows the chatroom name.
        if (starredMessage.getSenderName().equals(starredMessage.getChatroomName())) {
            whiteReply.whiteImgVidReplyRecipientName.setText(R.string.starred_msg_label_you);
        } else {
            whiteReply.whiteImgVidReplyRecipientName.setText(starredMessage.getChatroomName());
        }

        whiteReply.whiteImgVidReplyTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        if (starredMessage.getMsgFrom().equals(application.getUsername())) {
            whiteReply.originalSectionSenderName.setText(R.string.starred_msg_label_you);
        } else {
            whiteReply.originalSectionSenderName.setText(starredMessage.getMsgFromName());
        }

        if (starredMessage.getMsgType().equals("video")) {
            whiteReply.originalSectionMediaCamera.setVisibility(View.GONE);
            whiteReply.originalSectionMediaVideo.setVisibility(View.VISIBLE);
            String contentStatus = starredMessage.getOriginalMsgContent().isEmpty() ? "Video" : starredMessage.getOriginalMsgContent();
            whiteReply.originalSectionMediaState.setText(contentStatus);
        }
        if (starredMessage.getMsgType().equals("image")) {
            whiteReply.originalSectionMediaVideo.setVisibility(View.GONE);
            whiteReply.originalSectionMediaCamera.setVisibility(View.VISIBLE);
            String contentStatus = starredMessage.getOriginalMsgContent().isEmpty() ? "Image" : starredMessage.getOriginalMsgContent();
            whiteReply.originalSectionMediaState.setText(contentStatus);
        }

        Glide.with(application).load(new File(starredMessage.getMedia())).into(whiteReply.originalsectionMediaImage);

        whiteReply.replyMessage.setText(starredMessage.getContent());
        whiteReply.replyMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, whiteReply.replyMessage);
        }

        if (starredMessage.isMention()) {
            processAlias(whiteReply.replyMessage, starredMessage);
        }
    }

    /**
     * Binds outgoing replies to a document. The quoted file row shows the original's content as
     * the file name, while the media row and original text stay hidden from the constructor. The
     * reply body then gets highlight, ticks and mention links.
     */
    public void replyFileTypeGreenMessage(Chat starredMessage, GreenFileReplyBubble greenReply) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                greenReply.greenFileReplyUserPhoto, application.getDisplayPicture(),
                null, null, null);

        greenReply.greenFileReplySenderName.setText(R.string.starred_msg_label_you);
        greenReply.greenFileReplyRecipientName.setText(starredMessage.getChatroomName());

        greenReply.greenFileReplyTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        if (starredMessage.getMsgFrom().equals(application.getUsername())) {
            greenReply.originalSectionSenderName.setText(R.string.starred_msg_label_you);
        } else {
            greenReply.originalSectionSenderName.setText(starredMessage.getMsgFromName());
        }

        // The original message content is used as the file name label. No extension or icon is set
        // here, and the layout supplies the rest of the row.
        greenReply.originalSectionFileName.setText(starredMessage.getOriginalMsgContent());

        greenReply.replyMessage.setText(starredMessage.getContent());
        greenReply.replyMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, greenReply.replyMessage);
        }

        if (starredMessage.isSent()) {
            greenReply.replyMessageSingleTick.setVisibility(View.VISIBLE);
            greenReply.replyMessageDoubleTick.setVisibility(View.GONE);
            greenReply.replyMessagePending.setVisibility(View.GONE);
        }
        if (starredMessage.isDelivered()) {
            greenReply.replyMessageSingleTick.setVisibility(View.GONE);
            greenReply.replyMessageDoubleTick.setVisibility(View.VISIBLE);
            greenReply.replyMessagePending.setVisibility(View.GONE);
        }
        if (!starredMessage.isSent()) {
            greenReply.replyMessageSingleTick.setVisibility(View.GONE);
            greenReply.replyMessageDoubleTick.setVisibility(View.GONE);
            greenReply.replyMessagePending.setVisibility(View.VISIBLE);
        }

        if (starredMessage.isMention()) {
            processAlias(greenReply.replyMessage, starredMessage);
        }
    }

    /**
     * Incoming counterpart of replyFileTypeGreenMessage, with the sender details, the recipient
     * label by chatroom type and no ticks.
     */
    public void replyFileTypeWhiteMessage(Chat starredMessage, WhiteFileReplyBubble whiteReply) {
        General.displayPersonalPicture(context,
                application.getScreenDensity(), null,
                whiteReply.whiteFileReplyUserPhoto, starredMessage.getSenderImage(),
                null, null, null);

        whiteReply.whiteFileReplySenderName.setText(starredMessage.getSenderName());

        if (starredMessage.getChatroomType().equals("private")) {
            whiteReply.whiteFileReplyRecipientName.setText(R.string.starred_msg_label_you);
        } else {
            whiteReply.whiteFileReplyRecipientName.setText(starredMessage.getChatroomName());
        }

        whiteReply.whiteFileReplyTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        if (starredMessage.getMsgFrom().equals(application.getUsername())) {
            whiteReply.originalSectionSenderName.setText(R.string.starred_msg_label_you);
        } else {
            whiteReply.originalSectionSenderName.setText(starredMessage.getMsgFromName());
        }

        whiteReply.originalSectionFileName.setText(starredMessage.getOriginalMsgContent());

        whiteReply.replyMessage.setText(starredMessage.getContent());
        whiteReply.replyMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, whiteReply.replyMessage);
        }

        if (starredMessage.isMention()) {
            processAlias(whiteReply.replyMessage, starredMessage);
        }
    }

    /**
     * Binds business and livechat text in both directions. The header is set by chatroom type
     * (business or livechat), then the background and ticks by direction. The bubble layout comes
     * from total length and then per-line length, against the outgoing or incoming limit. The
     * search highlight comes last, and no mention links are added.
     */
    public void businessTextMessage(Chat starredMessage, BusinessTextBubble business) {
        // In business chats, an outgoing message shows the user's own picture, the sender section
        // and the arrow icon, with the business recipient as the receiver. An incoming one shows
        // the business picture and the sender's name, with the sender section hidden.
        if (starredMessage.getChatroomType().equals("business")) {
            if (starredMessage.isOutGoingFlag()) {
                General.displayPersonalPicture(context,
                        application.getScreenDensity(), null,
                        business.businessUserPhoto, application.getDisplayPicture(),
                        null, null, null);
                business.businessLayoutSender.setVisibility(View.VISIBLE);
                business.businessTextSenderName.setVisibility(View.VISIBLE);
                business.businessToIcon.setVisibility(View.VISIBLE);
                business.businessTextReceiverName.setText(starredMessage.getBusinessRecepient());
            } else {
                General.displayBusinessPicture(context,
                        application.getScreenDensity(), null,
                        business.businessUserPhoto, starredMessage.getSenderImage(),
                        null);
                business.businessLayoutSender.setVisibility(View.GONE);
                business.businessTextSenderName.setVisibility(View.GONE);
                business.businessToIcon.setVisibility(View.GONE);
                business.businessTextReceiverName.setText(starredMessage.getSenderName());
            }

            // The sender sub-tag is never used in business chats. The receiver sub-tag carries the
            // chatroom name, or the sender's name for the chatroom named "Service Notification".
            business.businessSenderSubTag.setVisibility(View.GONE);

            if (starredMessage.getChatroomName().equals("Service Notification")) {
                business.businessTextReceiverSubTag.setText(starredMessage.getSenderName());
            } else {
                business.businessTextReceiverSubTag.setText(starredMessage.getChatroomName());
            }
        }

        // Livechat rows always show the sender section. determineSenderReceiverLayout fills the
        // picture, names and tags depending on which host the sender id belongs to.
        if (starredMessage.getChatroomType().equals("livechat")) {
            business.businessLayoutSender.setVisibility(View.VISIBLE);
            determineSenderReceiverLayout(starredMessage, business.businessUserPhoto,
                    business.businessTextSenderName,
                    business.businessSenderSubTag,
                    business.businessToIcon,
                    business.businessTextReceiverName,
                    business.businessTextReceiverSubTag);
        }

        if (starredMessage.isOutGoingFlag()) {
            business.messageBubble.setBackgroundResource(R.drawable.bb_green_starred);
        } else {
            business.messageBubble.setBackgroundResource(R.drawable.bb_white);
        }

        business.timestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        // First pass on the whole content, with the limit chosen by direction. Example: a
        // 28-character single-line message goes to a column if outgoing (over 25) but stays a row
        // if incoming (30 or under).
        if (starredMessage.getContent().length() > (starredMessage.isOutGoingFlag() ? TEXT_MAX_GREEN_CHAR_COUNT :
                TEXT_MAX_WHITE_CHAR_COUNT)) {
            business.messageBubble.setFlexDirection(FlexDirection.COLUMN);
            resetTextBubbleMessage(business.messageContent, FlexDirection.COLUMN);
        } else {
            business.messageBubble.setFlexDirection(FlexDirection.ROW);
            resetTextBubbleMessage(business.messageContent, FlexDirection.ROW);
        }

        // For multi-line messages the per-line check overrides the first pass. A 40-character
        // message split into two 19-character lines goes back to a row in either direction.
        if (starredMessage.getContent().contains("\n")) {
            String[] textArray = starredMessage.getContent().split("\n");
            isOverMaxChar = false;

            // check if any line in the message is longer than
            // 25 or 30 characters depending on outgoing or incoming message bubble
            for (String text : textArray) {
                if (text.length() > (starredMessage.isOutGoingFlag() ? TEXT_MAX_GREEN_CHAR_COUNT :
                        TEXT_MAX_WHITE_CHAR_COUNT)) {
                    isOverMaxChar = true;
                }
            }
            if (isOverMaxChar) {
                business.messageBubble.setFlexDirection(FlexDirection.COLUMN);
                resetTextBubbleMessage(business.messageContent, FlexDirection.COLUMN);
            } else {
                business.messageBubble.setFlexDirection(FlexDirection.ROW);
                resetTextBubbleMessage(business.messageContent, FlexDirection.ROW);
            }
        }

        if (EmojiUtils.isOnlyEmojis(starredMessage.getContent())) {
            float size = countEmojiForTextSize(starredMessage.getContent(), business.messageContent);
            business.messageContent.setEmojiSize((int) size);
        }

        business.messageContent.setText(starredMessage.getContent());
        business.messageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        // Only outgoing business messages show delivery state, using the same override order as
        // the personal binders. All three icons are hidden for incoming ones, because the holder
        // is shared by both directions.
        if (starredMessage.isOutGoingFlag()) {
            if (starredMessage.isSent()) {
                business.businessMessageSent.setVisibility(View.VISIBLE);
                business.businessMessageDelivered.setVisibility(View.GONE);
                business.businessMessagePending.setVisibility(View.GONE);
            }
            if (starredMessage.isDelivered()) {
                business.businessMessageSent.setVisibility(View.GONE);
                business.businessMessageDelivered.setVisibility(View.VISIBLE);
                business.businessMessagePending.setVisibility(View.GONE);
            }
            if (!starredMessage.isSent()) {
                business.businessMessageSent.setVisibility(View.GONE);
                business.businessMessageDelivered.setVisibility(View.GONE);
                business.businessMessagePending.setVisibility(View.VISIBLE);
            }
        } else {
            business.businessMessageSent.setVisibility(View.GONE);
            business.businessMessageDelivered.setVisibility(View.GONE);
            business.businessMessagePending.setVisibility(View.GONE);
        }

        // The highlight replaces the text set above with a spannable copy. It matches only when
        // searchString is lowercase, as in the other binders.
        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, business.messageContent);
        }
    }

    /**
     * Binds business and livechat images and videos. The header and background are set by chatroom
     * type and direction. The thumbnail comes through Picasso, the caption is laid out by length
     * and line length, ticks appear only when outgoing, and the search highlight is applied to the
     * caption last.
     */
    public void businessMediaMessage(Chat starredMessage, BusinessMediaMessage businessMedia) {
        if (starredMessage.getChatroomType().equals("business")) {
            if (starredMessage.isOutGoingFlag()) {
                General.displayPersonalPicture(context,
                        application.getScreenDensity(), null,
                        businessMedia.businessMediaUserPhoto, application.getDisplayPicture(),
                        null, null, null);
                businessMedia.businessLayoutSender.setVisibility(View.VISIBLE);
                businessMedia.businessMediaSenderName.setVisibility(View.VISIBLE);
                businessMedia.businessMediaToIcon.setVisibility(View.VISIBLE);
                businessMedia.businessMediaReceiverName.setText(starredMessage.getBusinessRecepient());
            } else {
                General.displayBusinessPicture(context,
                        application.getScreenDensity(), null,
                        businessMedia.businessMediaUserPhoto, starredMessage.getSenderImage(),
                        null);
                businessMedia.businessLayoutSender.setVisibility(View.GONE);
                businessMedia.businessMediaSenderName.setVisibility(View.GONE);
                businessMedia.businessMediaToIcon.setVisibility(View.GONE);
                businessMedia.businessMediaReceiverName.setText(starredMessage.getSenderName());
                // The 255 minimum width is in raw pixels, not scaled by density, unlike the
                // dp-based minimum widths set on short captions below.
                businessMedia.businessMediaMessageText.setMinimumWidth(255);
            }

            businessMedia.businessMediaSenderSubTag.setVisibility(View.GONE);

            if (starredMessage.getChatroomName().equals("Service Notification")) {
                businessMedia.businessMediaReceiverSubTag.setText(starredMessage.getSenderName());
            } else {
                businessMedia.businessMediaReceiverSubTag.setText(starredMessage.getChatroomName());
            }
        }

        if (starredMessage.getChatroomType().equals("livechat")) {
            businessMedia.businessLayoutSender.setVisibility(View.VISIBLE);
            determineSenderReceiverLayout(starredMessage, businessMedia.businessMediaUserPhoto,
                    businessMedia.businessMediaSenderName,
                    businessMedia.businessMediaSenderSubTag,
                    businessMedia.businessMediaToIcon,
                    businessMedia.businessMediaReceiverName,
                    businessMedia.businessMediaReceiverSubTag);
        }

        if (starredMessage.isOutGoingFlag()) {
            businessMedia.businessMediaBubble.setBackgroundResource(R.drawable.bb_green_starred);
        } else {
            businessMedia.businessMediaBubble.setBackgroundResource(R.drawable.bb_white);
        }

        businessMedia.businessMediaTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        // cancelRequest comes before the new load, so a slow load started for this reused holder's
        // previous row cannot land on the new thumbnail.
        if (starredMessage.getContentType().equals("image")) {
            businessMedia.businessMediaPlayButton.setVisibility(View.GONE);
            Picasso.with(application).cancelRequest(businessMedia.businessMediaImageThumbnail);
            Picasso.with(application).load(new File(starredMessage.getFileContent()))
                    .into(businessMedia.businessMediaImageThumbnail);
        }

        if (starredMessage.getContentType().equals("video")) {
            businessMedia.businessMediaPlayButton.setVisibility(View.VISIBLE);
            Picasso.with(application).cancelRequest(businessMedia.businessMediaImageThumbnail);
            Picasso.with(application).load(new File(starredMessage.getFileVideoThumbnail()))
                    .into(businessMedia.businessMediaImageThumbnail);
        }

        // TextUtils.isEmpty covers both null and empty captions. The text is hidden but not
        // cleared, since visibility alone keeps it off screen.
        if (TextUtils.isEmpty(starredMessage.getContent())) {
            businessMedia.businessMediaMessageText.setVisibility(View.GONE);
            businessMedia.businessMediaMessageWrapper.setFlexDirection(FlexDirection.COLUMN);

        } else {
            businessMedia.businessMediaMessageText.setVisibility(View.VISIBLE);

            if (starredMessage.getContent().length() > CAPTION_MAX_CHAR_COUNT) {
                businessMedia.businessMediaMessageWrapper.setFlexDirection(FlexDirection.COLUMN);
                businessMedia.businessMediaMessageText.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                businessMedia.businessMediaMessageWrapper.setFlexDirection(FlexDirection.ROW);
                businessMedia.businessMediaMessageText.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Short captions get a minimum width by direction: 160dp outgoing and 174dp
                // incoming, scaled by the screen density (174dp is 522px at density 3.0).
                if (starredMessage.isOutGoingFlag()) {
                    businessMedia.businessMediaMessageText.setMinimumWidth((int) (160 * Resources.getSystem().getDisplayMetrics().density));
                } else {
                    businessMedia.businessMediaMessageText.setMinimumWidth((int) (174 * Resources.getSystem().getDisplayMetrics().density));
                }
            }

            // Unlike the personal media binders, this override changes only the flex direction and
            // leaves the layout params from the length check above as they are.
            if (starredMessage.getContent().contains("\n")) {
                String[] textArray = starredMessage.getContent().split("\n");
                isOverMaxChar = false;

                // check if any line in the message is longer than 20 characters
                for (String text : textArray) {
                    if (text.length() > CAPTION_MAX_CHAR_COUNT) {
                        isOverMaxChar = true;
                    }
                }
                if (isOverMaxChar) {
                    businessMedia.businessMediaMessageWrapper.setFlexDirection(FlexDirection.COLUMN);
                } else {
                    businessMedia.businessMediaMessageWrapper.setFlexDirection(FlexDirection.ROW);
                }
            }

            if (EmojiUtils.isOnlyEmojis(starredMessage.getContent())) {
                float size = countEmojiForTextSize(starredMessage.getContent(), businessMedia.businessMediaMessageText);
                businessMedia.businessMediaMessageText.setEmojiSize((int) size);
            }

            businessMedia.businessMediaMessageText.setText(starredMessage.getContent());
        }

        businessMedia.businessMediaMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.isOutGoingFlag()) {
            if (starredMessage.isSent()) {
                businessMedia.businessMediaSentIcon.setVisibility(View.VISIBLE);
                businessMedia.businessMediaDeliveredIcon.setVisibility(View.GONE);
                businessMedia.businessMediaPendingIcon.setVisibility(View.GONE);
            }
            if (starredMessage.isDelivered()) {
                businessMedia.businessMediaSentIcon.setVisibility(View.GONE);
                businessMedia.businessMediaDeliveredIcon.setVisibility(View.VISIBLE);
                businessMedia.businessMediaPendingIcon.setVisibility(View.GONE);
            }
            if (!starredMessage.isSent()) {
                businessMedia.businessMediaSentIcon.setVisibility(View.GONE);
                businessMedia.businessMediaDeliveredIcon.setVisibility(View.GONE);
                businessMedia.businessMediaPendingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            businessMedia.businessMediaSentIcon.setVisibility(View.GONE);
            businessMedia.businessMediaDeliveredIcon.setVisibility(View.GONE);
            businessMedia.businessMediaPendingIcon.setVisibility(View.GONE);
        }

        // Highlights within the caption view. For an empty caption the view is hidden, so a match
        // has no visible effect.
        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, businessMedia.businessMediaMessageText);
        }
    }

    /**
     * Binds business and livechat documents. The header is set by chatroom type, then the
     * background and ticks by direction, then the file name and extension. It adds no search
     * highlight or mention links.
     */
    public void businessFileMessage(Chat starredMessage, BusinessFileMessage businessFile) {
        if (starredMessage.getChatroomType().equals("business")) {
            if (starredMessage.isOutGoingFlag()) {
                General.displayPersonalPicture(context,
                        application.getScreenDensity(), null,
                        businessFile.businessFileUserPhoto, application.getDisplayPicture(),
                        null, null, null);
                businessFile.businessLayoutSender.setVisibility(View.VISIBLE);
                businessFile.businessFileSenderName.setVisibility(View.VISIBLE);
                businessFile.businessFileToIcon.setVisibility(View.VISIBLE);
                businessFile.businessFileReceiverName.setText(starredMessage.getBusinessRecepient());
            } else {
                General.displayBusinessPicture(context,
                        application.getScreenDensity(), null,
                        businessFile.businessFileUserPhoto, starredMessage.getSenderImage(),
                        null);
                businessFile.businessLayoutSender.setVisibility(View.GONE);
                businessFile.businessFileSenderName.setVisibility(View.GONE);
                businessFile.businessFileToIcon.setVisibility(View.GONE);
                businessFile.businessFileReceiverName.setText(starredMessage.getSenderName());
            }

            businessFile.businessFileSenderSubTag.setVisibility(View.GONE);

            if (starredMessage.getChatroomName().equals("Service Notification")) {
                businessFile.businessFileReceiverSubTag.setText(starredMessage.getSenderName());
            } else {
                businessFile.businessFileReceiverSubTag.setText(starredMessage.getChatroomName());
            }
        }

        if (starredMessage.getChatroomType().equals("livechat")) {
            businessFile.businessLayoutSender.setVisibility(View.VISIBLE);
            determineSenderReceiverLayout(starredMessage, businessFile.businessFileUserPhoto,
                    businessFile.businessFileSenderName,
                    businessFile.businessFileSenderSubTag,
                    businessFile.businessFileToIcon,
                    businessFile.businessFileReceiverName,
                    businessFile.businessFileReceiverSubTag);
        }

        if (starredMessage.isOutGoingFlag()) {
            businessFile.businessFileBubble.setBackgroundResource(R.drawable.bb_green_starred);
        } else {
            businessFile.businessFileBubble.setBackgroundResource(R.drawable.bb_white);
        }

        businessFile.businessFileTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        businessFile.businessFileFileName.setText(starredMessage.getFileName());
        businessFile.businessFileFileType.setText(starredMessage.getFileExt());

        // Ticks only for outgoing messages, with the later checks overriding the earlier ones.
        // Incoming messages hide all three icons.
        if (starredMessage.isOutGoingFlag()) {
            if (starredMessage.isSent()) {
                businessFile.businessFileSentIcon.setVisibility(View.VISIBLE);
                businessFile.businessFileDeliveredIcon.setVisibility(View.GONE);
                businessFile.businessFilePendingIcon.setVisibility(View.GONE);
            }
            if (starredMessage.isDelivered()) {
                businessFile.businessFileSentIcon.setVisibility(View.GONE);
                businessFile.businessFileDeliveredIcon.setVisibility(View.VISIBLE);
                businessFile.businessFilePendingIcon.setVisibility(View.GONE);
            }
            if (!starredMessage.isSent()) {
                businessFile.businessFileSentIcon.setVisibility(View.GONE);
                businessFile.businessFileDeliveredIcon.setVisibility(View.GONE);
                businessFile.businessFilePendingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            businessFile.businessFileSentIcon.setVisibility(View.GONE);
            businessFile.businessFileDeliveredIcon.setVisibility(View.GONE);
            businessFile.businessFilePendingIcon.setVisibility(View.GONE);
        }

        // The bubble time is set after the ticks. The order does not matter, since the two touch
        // separate views.
        businessFile.businessFileMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

    }

    /**
     * Binds business and livechat replies. The header and background are set as in the other
     * business binders, and the reply bar colours by direction. One quoted-section row is shown
     * according to msgType, the kind of the original. The reply body gets ticks for outgoing
     * messages and the search highlight last.
     */
    public void businessReplyMessage(Chat starredMessage, BusinessReplyMessage businessReply) {
        if (starredMessage.getChatroomType().equals("business")) {
            if (starredMessage.isOutGoingFlag()) {
                General.displayPersonalPicture(context,
                        application.getScreenDensity(), null,
                        businessReply.businessReplyUserPhoto, application.getDisplayPicture(),
                        null, null, null);
                businessReply.businessLayoutSender.setVisibility(View.VISIBLE);
                businessReply.businessReplySenderName.setVisibility(View.VISIBLE);
                businessReply.businessReplyToIcon.setVisibility(View.VISIBLE);
                businessReply.businessReplyReceiverName.setText(starredMessage.getBusinessRecepient());
            } else {
                General.displayBusinessPicture(context,
                        application.getScreenDensity(), null,
                        businessReply.businessReplyUserPhoto, starredMessage.getSenderImage(),
                        null);
                businessReply.businessLayoutSender.setVisibility(View.GONE);
                businessReply.businessReplySenderName.setVisibility(View.GONE);
                businessReply.businessReplyToIcon.setVisibility(View.GONE);
                businessReply.businessReplyReceiverName.setText(starredMessage.getSenderName());
            }

            businessReply.businessReplySenderSubTag.setVisibility(View.GONE);

            if (starredMessage.getChatroomName().equals("Service Notification")) {
                businessReply.businessReplyReceiverSubTag.setText(starredMessage.getSenderName());
            } else {
                businessReply.businessReplyReceiverSubTag.setText(starredMessage.getChatroomName());
            }
        }

        if (starredMessage.getChatroomType().equals("livechat")) {
            businessReply.businessLayoutSender.setVisibility(View.VISIBLE);
            determineSenderReceiverLayout(starredMessage, businessReply.businessReplyUserPhoto,
                    businessReply.businessReplySenderName,
                    businessReply.businessReplySenderSubTag,
                    businessReply.businessReplyToIcon,
                    businessReply.businessReplyReceiverName,
                    businessReply.businessReplyReceiverSubTag);
        }

        if (starredMessage.isOutGoingFlag()) {
            businessReply.businessReplyBubble.setBackgroundResource(R.drawable.bb_green_starred);
        } else {
            businessReply.businessReplyBubble.setBackgroundResource(R.drawable.bb_white);
        }

        businessReply.businessReplyTimestamp.setText(DateTimeFormatting.
                getDateForStarredMessage(starredMessage.getTimestamp()));

        // The quoted section's bar and author colour follow the direction: right-side drawables
        // and colour for outgoing, left-side for incoming. The personal reply holders fix this in
        // their constructors, but here it must be set on every bind.
        if (starredMessage.isOutGoingFlag()) {
            businessReply.originalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_right);
            businessReply.originalSectionSenderColor.setBackgroundResource(R.drawable.reply_bar_stick_layout_right);
            businessReply.originalSectionSenderName.setTextColor(ContextCompat.
                    getColor(application.getApplicationContext(), R.color.reply_line_right));
        } else {
            businessReply.originalSection.setBackgroundResource(R.drawable.reply_bar_text_layout_left);
            businessReply.originalSectionSenderColor.setBackgroundResource(R.drawable.reply_bar_stick_layout_left);
            businessReply.originalSectionSenderName.setTextColor(ContextCompat.
                    getColor(application.getApplicationContext(), R.color.reply_line_left));
        }

        // The quoted author reads as the "you" label when msgFrom matches the current username,
        // and otherwise shows the original author's display name.
        if (starredMessage.getMsgFrom().equals(application.getUsername())) {
            businessReply.originalSectionSenderName.setText(R.string.starred_msg_label_you);
        } else {
            businessReply.originalSectionSenderName.setText(starredMessage.getMsgFromName());
        }

        // Each msgType branch sets the visibility of every row, so a holder last used for a
        // different kind of original shows only the right one. Image originals show the camera
        // icon, a label that falls back to "Image", and the thumbnail from getMedia.
        if (starredMessage.getMsgType().equals("image")) {
            businessReply.originalSectionFileRow.setVisibility(View.GONE);
            businessReply.originalSectionMediaRow.setVisibility(View.VISIBLE);
            businessReply.originalSectionText.setVisibility(View.GONE);
            businessReply.originalSectionMediaImage.setVisibility(View.VISIBLE);
            businessReply.originalSectionMediaCamera.setVisibility(View.VISIBLE);
            businessReply.originalSectionMediaVideo.setVisibility(View.GONE);
            String contentStatus = starredMessage.getOriginalMsgContent().isEmpty() ? "Image" : starredMessage.getOriginalMsgContent();
            businessReply.originalSectionMediaStatus.setText(contentStatus);
            businessReply.originalSectionMediaStatus.setVisibility(View.VISIBLE);

            // The pending Picasso request is cancelled before the new one, so the thumbnail of a
            // reused holder cannot be overwritten by an older load.
            Picasso.with(application).cancelRequest(businessReply.originalSectionMediaImage);
            Picasso.with(application).load(new File(starredMessage.getMedia())).into(businessReply.originalSectionMediaImage);

        }

        // Video originals mirror the image branch with the video icon and a fallback label of
        // "Video".
        if (starredMessage.getMsgType().equals("video")) {
            businessReply.originalSectionFileRow.setVisibility(View.GONE);
            businessReply.originalSectionMediaRow.setVisibility(View.VISIBLE);
            businessReply.originalSectionText.setVisibility(View.GONE);
            businessReply.originalSectionMediaImage.setVisibility(View.VISIBLE);
            businessReply.originalSectionMediaCamera.setVisibility(View.GONE);
            businessReply.originalSectionMediaVideo.setVisibility(View.VISIBLE);
            String contentStatus = starredMessage.getOriginalMsgContent().isEmpty() ? "Video" : starredMessage.getOriginalMsgContent();
            businessReply.originalSectionMediaStatus.setText(contentStatus);
            businessReply.originalSectionMediaStatus.setVisibility(View.VISIBLE);

            Picasso.with(application).cancelRequest(businessReply.originalSectionMediaImage);
            Picasso.with(application).load(new File(starredMessage.getMedia())).into(businessReply.originalSectionMediaImage);
        }

        // Document originals show only the file row, with the original content as the file name.
        if (starredMessage.getMsgType().equals("document")) {
            businessReply.originalSectionFileRow.setVisibility(View.VISIBLE);
            businessReply.originalSectionMediaRow.setVisibility(View.GONE);
            businessReply.originalSectionText.setVisibility(View.GONE);
            businessReply.originalSectionMediaImage.setVisibility(View.GONE);
            businessReply.originalSectionFileName.setText(starredMessage.getOriginalMsgContent());
        }

        // Text originals, and originals with an empty msgType, show the quoted text row with the
        // original content. If msgType is none of the four handled values, the row visibility is
        // left as it was.
        if (starredMessage.getMsgType().equals("text") ||
                TextUtils.isEmpty(starredMessage.getMsgType())) {
            businessReply.originalSectionFileRow.setVisibility(View.GONE);
            businessReply.originalSectionMediaRow.setVisibility(View.GONE);
            businessReply.originalSectionText.setVisibility(View.VISIBLE);
            businessReply.originalSectionMediaImage.setVisibility(View.GONE);
            businessReply.originalSectionText.setText(starredMessage.getOriginalMsgContent());
        }

        // The reply body gets no mention processing here, only the optional search highlight
        // below.
        businessReply.replyMessageText.setText(starredMessage.getContent());
        businessReply.replyMessageTimestamp.setText(DateTimeFormatting.getTime(starredMessage.getTimestamp()));

        if (starredMessage.isOutGoingFlag()) {
            if (starredMessage.isSent()) {
                businessReply.businessReplySentIcon.setVisibility(View.VISIBLE);
                businessReply.businessReplyDeliveredIcon.setVisibility(View.GONE);
                businessReply.businessReplyPendingIcon.setVisibility(View.GONE);
            }
            if (starredMessage.isDelivered()) {
                businessReply.businessReplySentIcon.setVisibility(View.GONE);
                businessReply.businessReplyDeliveredIcon.setVisibility(View.VISIBLE);
                businessReply.businessReplyPendingIcon.setVisibility(View.GONE);
            }
            if (!starredMessage.isSent()) {
                businessReply.businessReplySentIcon.setVisibility(View.GONE);
                businessReply.businessReplyDeliveredIcon.setVisibility(View.GONE);
                businessReply.businessReplyPendingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            businessReply.businessReplySentIcon.setVisibility(View.GONE);
            businessReply.businessReplyDeliveredIcon.setVisibility(View.GONE);
            businessReply.businessReplyPendingIcon.setVisibility(View.GONE);
        }

        // Highlights in the reply body, matching case-insensitively only when searchString is
        // lowercase.
        if (starredMessage.getContent().toLowerCase().contains(searchString)) {
            getHighlightedText(starredMessage.getContent(), searchString, businessReply.replyMessageText);
        }
    }

    /**
     * Scales emoji size down as the count grows, from the view's current text size in pixels. With
     * a 14px text size: one emoji gives 42, two give 35, three give 28, and four or more give 21.
     * Callers call it only when the content is all emojis.
     */
    private int countEmojiForTextSize(String message, EmojiTextView messageView) {
        int emojiCount = EmojiUtils.emojisCount(message);
        int emojiSize;
        switch (emojiCount) {
            case 1:
                emojiSize = (int) (messageView.getTextSize() * 3f);
                break;
            case 2:
                emojiSize = (int) (messageView.getTextSize() * 2.5);
                break;
            case 3:
                emojiSize = (int) (messageView.getTextSize() * 2f);
                break;
            default:
                emojiSize = (int) (messageView.getTextSize() * 1.5);
                break;
        }

        return emojiSize;
    }

    /**
     * Sets text on the view with the first case-insensitive occurrence of highlightText painted on
     * a yellow background. Callers check that the lowercased text contains the term before
     * calling, so a match exists.
     */
    private void getHighlightedText(String text, String highlightText, EmojiTextView messageContent) {

        // The index is found in the lowercased text and applied to the original text. Example:
        // text "Hello World" and term "world" give startPos 6 and endPos 11, so "World" is
        // highlighted.
        int startPos = text.toLowerCase().indexOf(highlightText);
        startPos = (startPos == -1) ? 0 : startPos;

        int endPos = startPos + highlightText.length();

        if (startPos != -1) {
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
            BackgroundColorSpan colorSpan = new BackgroundColorSpan(Color.YELLOW);
            // Flag 0 is the default span mode. The span covers startPos up to but not including
            // endPos.
            spannable.setSpan(colorSpan, startPos, endPos, 0);

            messageContent.setText(spannable);
        } else {
            messageContent.setText(text);
        }
    }

    /**
     * Fills the header of a livechat row by which host the sender id contains. If it contains
     * BuildConfig.host, the sender section shows the chatroom name and live chat tag and the
     * receiver is the attending employee. If it contains BuildConfig.live_chat_host, the sender is
     * the attending employee and the receiver is the chatroom with its tag.
     */
    private void determineSenderReceiverLayout(Chat starredMessage,
                                               ImageView businessUserPhoto,
                                               EmojiTextView senderName,
                                               EmojiTextView senderSubTag,
                                               ImageView toIcon,
                                               EmojiTextView receiverName,
                                               EmojiTextView receiverSubTag) {
        // Comparison uses the lowercased sender id, so BuildConfig.host has to be lowercase to
        // match.
        if (starredMessage.getSenderID().toLowerCase().contains(BuildConfig.host)) {
            General.displayPersonalPicture(context, application.getScreenDensity(), null,
                    businessUserPhoto, starredMessage.getSenderImage(), starredMessage.getSenderName(),
                    null, null);
            senderName.setVisibility(View.VISIBLE);
            senderSubTag.setVisibility(View.VISIBLE);
            toIcon.setVisibility(View.VISIBLE);
            receiverName.setVisibility(View.VISIBLE);
            receiverSubTag.setVisibility(View.GONE);

            senderName.setText(starredMessage.getChatroomName());
            senderSubTag.setText(starredMessage.getLiveChatTag());
            receiverName.setText(starredMessage.getAttendingEmployeeNickname());
        }

        // Checked independently of the branch above, so if the id contains both hosts this branch
        // runs second and its pictures, names and visibility win. If neither matches, the views
        // keep whatever the holder showed before.
        if (starredMessage.getSenderID().toLowerCase().contains(BuildConfig.live_chat_host)) {
            General.displayEmployeePicture(context, application.getScreenDensity(), null,
                    businessUserPhoto, starredMessage.getAttendingEmployeeImage());
            senderName.setVisibility(View.VISIBLE);
            senderSubTag.setVisibility(View.GONE);
            toIcon.setVisibility(View.VISIBLE);
            receiverName.setVisibility(View.VISIBLE);
            receiverSubTag.setVisibility(View.VISIBLE);

            senderName.setText(starredMessage.getAttendingEmployeeNickname());
            receiverName.setText(starredMessage.getChatroomName());
            receiverSubTag.setText(starredMessage.getLiveChatTag());
        }
    }

    /**
     * Returns a new Filter on each call. It matches the query against message content and swaps
     * the shown list in publishResults.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                FilterResults results = new FilterResults();

                // An empty query returns the full list itself, so clearing the search shows every
                // starred message again.
                if (charString.isEmpty() || charString == null) {
                    results.values = starredMessageList;
                    results.count = starredMessageList.size();
                } else {
                    ArrayList<Chat> searchResults = new ArrayList<>();
                    for (Chat starredMessage : starredMessageList) {
                        // Case-insensitive substring match on content only. Example: query "Lunch"
                        // keeps a message "lunch at noon?" because both sides are lowercased.
                        // Names, file names and captions stored elsewhere are not searched.
                        if (starredMessage.getContent().toLowerCase().contains(charString.toLowerCase())) {
                            searchResults.add(starredMessage);
                        }
                    }

                    results.values = searchResults;
                    results.count = searchResults.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. The shown list is replaced wholesale,
                // notifyDataSetChanged rebinds every visible row, and searchResult then gets the
                // new count with the stored searchString, not the constraint that was filtered on.
                searchResultMessageList = (ArrayList<Chat>) results.values;

                notifyDataSetChanged();
                searchResult.onResultChange(getItemCount(), searchString);
            }
        };
    }

    /**
     * Sets the layout params a text view needs for the bubble's flex direction, with 8dp margins
     * (16px at density 2.0). A row keeps wrap width with margins on all sides. A column takes full
     * width with no bottom margin, so the timestamp can sit directly below.
     */
    private void resetTextBubbleMessage(EmojiTextView view, int flexDirection) {
        int padding = Math.round(8 * Resources.getSystem().getDisplayMetrics().density);

        if (flexDirection == FlexDirection.ROW) {
            FlexboxLayout.LayoutParams rowParam = new FlexboxLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParam.setMargins(padding, padding, padding, padding);

            view.setLayoutParams(rowParam);
        }
        if (flexDirection == FlexDirection.COLUMN) {
            FlexboxLayout.LayoutParams colParam = new FlexboxLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            colParam.setMargins(padding, padding, padding, 0);

            view.setLayoutParams(colParam);
        }
    }

    /**
     * Rebuilds the view's text from the plain content and attaches a ClickableSpan per mention,
     * with the underline removed. Tapping a mention opens that contact's profile. It discards any
     * spans set earlier, including a search highlight.
     */
    private void processAlias(EmojiTextView textView, Chat message) {
        if (message.isMention()) {
            SpannableString spannableString = new SpannableString(message.getContent());
            ClickableSpan[] clickableSpan = new ClickableSpan[message.getMessageMentions().size()];
            Intent[] intent = new Intent[message.getMessageMentions().size()];

            for (int i = 0; i < message.getMessageMentions().size(); i++) {
                MessageMention messageMention = message.getMessageMentions().get(i);
                clickableSpan[i] = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        toContactInfoActivity(messageMention);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };

                // getEndPos is treated as inclusive, hence the +1. A mention with begin 0 and end
                // 5 covers characters 0 through 5. The positions must lie within the content, or
                // setSpan throws.
                spannableString.setSpan(clickableSpan[i], message.getMessageMentions().get(i).getBeginPos(),
                        message.getMessageMentions().get(i).getEndPos() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // LinkMovementMethod is what delivers taps on the text to the ClickableSpans. Without
            // it the mentions would look styled but not respond.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannableString);
        }
    }

    private void toContactInfoActivity(MessageMention messageMention) {

        if (!messageMention.getJid().equals(application.getUsername() + "@" + BuildConfig.host)) {
            Intent contactProfile = new Intent(context, ContactProfileActivity.class);
            contactProfile.putExtra("chatroomId", messageMention.getJid());
            contactProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(contactProfile);
        }
    }

}
