/*
 * Shows live-chat chatrooms in a RecyclerView: each row gets a sender, a preview chosen by content
 * type, a relative timestamp, status badges, an unread counter and, on the last row, a link to
 * archived chats. Tapping opens Chat2Activity, except for "standup" and "open" rooms, which first
 * confirm and POST an accept request. A successful accept marks the room accepted locally, sends
 * any welcome message over XMPP, stores that message, and opens the chat; error code "0" instead
 * refetches the room and broadcasts "updateLiveChatMessage". itemPosition and clickedPosition pass
 * the tapped or long-pressed row to the dialog and context-menu callbacks, so they are set before
 * those callbacks run.
 */
package net.meltetro.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.LiveChatArchiveActivity;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.helper.MessageDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.interfaces.dialogForLiveChatUser;
import net.meltetro.model.Chat;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChatUser;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Filtering reads from searchResultList and writes its result into enquiryList, so the rows shown
 * and the rows searched are two separate lists that can diverge after updateLiveChatUser.
 */
public class LiveChatUserListAdapter extends RecyclerView.Adapter<LiveChatUserListAdapter.ViewHolder> implements Filterable {

    /**
     * Rows currently shown. The list is stored as passed, not copied, so archiving through the
     * context menu removes the entry from the caller's list as well.
     */
    private ArrayList<LiveChatUser> enquiryList;
    /**
     * Assigned in onCreateViewHolder rather than in the constructor, so it stays null until the
     * first view holder has been created.
     */
    private XunApplication application;
    private Context context;
    /**
     * Recreated on every bind; the accept callback and the archive menu item use whichever
     * instance the latest bind left here.
     */
    private LiveChatUserDBHelper liveChatUserDBHelper;
    private dialogForLiveChatUser dialogForLiveChatUser;
    /**
     * Row index read by toChatActivity and by the accept dialog's positive button; set by a row
     * tap or by locating the accepted chatroom after the server replies.
     */
    private int itemPosition = 0;
    /**
     * Stays -1 until setBusinessAccountRowId is called; it is sent to Chat2Activity as "accountId"
     * and stored on outgoing chats created here.
     */
    private long businessAccountRowId = -1;
    /**
     * Set by a long press and read when the context menu is built and when its item is clicked.
     */
    private int clickedPosition = 0;
    /**
     * Source list for getFilter; an empty query shows this very list object again.
     */
    private ArrayList<LiveChatUser> searchResultList;
    /**
     * When above zero, the last row shows the archived-chats link with this number.
     */
    private int archiveCount = 0;
    /**
     * This class only sets it to true, in toChatActivity; after that, row taps are ignored until
     * the public field is cleared from outside.
     */
    public boolean isNextPageClicked = false;
    /**
     * The value "Service Notification" switches binding, unread counting and outgoing message
     * extensions into a separate mode that ignores chatroom status.
     */
    private String tagName = "";
    /**
     * Per-bind scratch value passed to displayPersonalPicture; it is overwritten for each row
     * before use.
     */
    private String chatroom_jid = "";

    /**
     * Only stores the arguments; application and liveChatUserDBHelper are filled in later by
     * onCreateViewHolder and onBindViewHolder.
     */
    public LiveChatUserListAdapter(ArrayList<LiveChatUser> enquiryList, Context context, dialogForLiveChatUser dialog, ArrayList<LiveChatUser> searchResultList, int archiveCount, String tagName) {

        this.enquiryList = enquiryList;
        this.context = context;
        this.dialogForLiveChatUser = dialog;
        this.searchResultList = searchResultList;
        this.archiveCount = archiveCount;
        this.tagName = tagName;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_business_enquiry_list, parent, false);
        application = (XunApplication) parent.getContext().getApplicationContext();
        return new ViewHolder(view);
    }

    /**
     * Holders are recycled, so the branches below reset visibilities that an earlier binding of
     * the same views may have left.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // A new helper is created on each bind and kept in the field for the click and menu
        // callbacks defined later in this method.
        liveChatUserDBHelper = new LiveChatUserDBHelper(application);
        new vCardDBHelper(application);
        holder.chatroomMessage.setText(enquiryList.get(position).getMessageBody());

        // In service-notification mode the sender name is treated as a phone number and
        // reformatted, and the picture is keyed by the application's current chatroom ID.
        if(tagName.equals("Service Notification")) {
            holder.chatroomName.setText(General.formatPhoneNumberToInternationalFormat(enquiryList.get(position).getSenderName(), application));
            chatroom_jid = application.getCurrentChatroomID();
        }
        else if(enquiryList.get(position).getChatroomJID().contains(BuildConfig.crypto_wallet_chatroom_jid)) {
            holder.chatroomName.setText("Wallet Notifications");
            chatroom_jid = enquiryList.get(position).getChatroomJID();
        }
        else {
            holder.chatroomName.setText(enquiryList.get(position).getSenderName());
            chatroom_jid = application.getCurrentChatroomID();
        }

        holder.chatroomDate.setText(DateTimeFormatting.getDate(enquiryList.get(position).getCreatedTimestamp()));
        // Replaces the text set on the previous line with either a relative time for today or a
        // date label.
        setLastMessageSentTimestamp(holder.chatroomDate, enquiryList.get(position));

        // The picture file comes from the row's stored image path; the sender name and default
        // colour are passed for the label view drawn alongside the image.
        General.displayPersonalPicture(application, application.getScreenDensity(), holder.chatroomImageLabel, holder.chatroomImage, General.readImageFile(enquiryList.get(position).getSenderImg()), enquiryList.get(position).getSenderName(), application.getDefaultColor(), chatroom_jid);

        // The status image shows the attending staff member's picture, except in
        // service-notification mode or when the current staff member is the one attending.
        if(tagName.equals("Service Notification"))
            holder.chatroomStatus.setVisibility(View.GONE);
        else {
            if(enquiryList.get(position).getAttendedStaffJID().equals(application.getStaffID())) {
                holder.chatroomStatus.setVisibility(View.GONE);
            } else {
                // Cancels any pending Picasso load still targeting this recycled image view, so a
                // picture meant for an earlier row cannot land on this one.
                Picasso.with(application.getApplicationContext()).cancelRequest(holder.chatroomStatus);
                General.displayEmployeePicture(application, application.getScreenDensity(), holder.chatroomImageLabel, holder.chatroomStatus, enquiryList.get(position).getAttendedStaffImg());
            }
        }

        // Service-notification rows show no waiting, new or closed labels; while the sender is
        // typing, the typing indicator replaces the message preview.
        if(tagName.equals("Service Notification")) {
            holder.waiting.setVisibility(View.GONE);
            holder.newMessage.setVisibility(View.GONE);
            holder.closedMessage.setVisibility(View.GONE);
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.chatroomMessage.setVisibility(View.VISIBLE);
            if (enquiryList.get(position).isTypingStatus()) {
                holder.typing.setVisibility(View.VISIBLE);
                holder.chatroomMessage.setVisibility(View.GONE);
            } else {
                holder.typing.setVisibility(View.GONE);
                // An empty content type is shown like "text", as plain message body; each media
                // type shows its own row and hides the other four.
                if (enquiryList.get(position).getContentType().equals("text") || enquiryList.get(position).getContentType().equals("")) {
                    holder.chatroomMessage.setVisibility(View.VISIBLE);
                    holder.docLayout.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.voiceLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.GONE);
                } else if (enquiryList.get(position).getContentType().equals("image")) {
                    holder.chatroomMessage.setVisibility(View.GONE);
                    holder.docLayout.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.VISIBLE);
                    holder.voiceLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.GONE);
                    // Media rows show the message body as a caption, or a fixed word for the media
                    // type when the body is empty.
                    if (!enquiryList.get(position).getMessageBody().equals("")) {
                        holder.imageCaption.setText(enquiryList.get(position).getMessageBody());
                    } else
                        holder.imageCaption.setText("Image");
                } else if (enquiryList.get(position).getContentType().equals("document")) {
                    holder.chatroomMessage.setVisibility(View.GONE);
                    holder.docLayout.setVisibility(View.VISIBLE);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.voiceLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.GONE);
                    if (!enquiryList.get(position).getMessageBody().equals("")) {
                        holder.docCaption.setText(enquiryList.get(position).getMessageBody());
                    } else
                        holder.docCaption.setText("Document");
                } else if (enquiryList.get(position).getContentType().equals("video")) {
                    holder.chatroomMessage.setVisibility(View.GONE);
                    holder.docLayout.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.voiceLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.VISIBLE);
                    if (!enquiryList.get(position).getMessageBody().equals("")) {
                        holder.videoCaption.setText(enquiryList.get(position).getMessageBody());
                    } else
                        holder.videoCaption.setText("Video");
                } else if (enquiryList.get(position).getContentType().equals("voice")) {
                    holder.chatroomMessage.setVisibility(View.GONE);
                    holder.docLayout.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.voiceLayout.setVisibility(View.VISIBLE);
                    holder.videoLayout.setVisibility(View.GONE);
                    if (!enquiryList.get(position).getMessageBody().equals("")) {
                        holder.voiceCaption.setText(enquiryList.get(position).getMessageBody());
                    } else
                        holder.voiceCaption.setText("Voice");
                }
            }
        }
        else {
            // Status drives the layout: "standup" and "open" show waiting and new-message labels
            // without a preview, "accepted" shows the preview or typing indicator, and "closed"
            // shows the closed label with the preview. A status matching no case leaves these
            // views untouched.
            switch (enquiryList.get(position).getChatroomStatus()) {
                // "standup" and "open" bind identically; only the click handler treats them as not
                // yet accepted.
                case "standup": {
                    holder.typing.setVisibility(View.GONE);
                    holder.waiting.setVisibility(View.VISIBLE);
                    holder.newMessage.setVisibility(View.VISIBLE);
                    holder.closedMessage.setVisibility(View.GONE);
                    holder.unreadCount.setVisibility(View.GONE);
                    holder.chatroomMessage.setVisibility(View.GONE);
                    holder.chatroomStatus.setVisibility(View.GONE);
                    holder.docLayout.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.voiceLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.GONE);
                    break;
                }
                case "open": {
                    holder.typing.setVisibility(View.GONE);
                    holder.waiting.setVisibility(View.VISIBLE);
                    holder.newMessage.setVisibility(View.VISIBLE);
                    holder.closedMessage.setVisibility(View.GONE);
                    holder.unreadCount.setVisibility(View.GONE);
                    holder.chatroomMessage.setVisibility(View.GONE);
                    holder.chatroomStatus.setVisibility(View.GONE);
                    holder.docLayout.setVisibility(View.GONE);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.voiceLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.GONE);
                    break;
                }
                case "accepted": {
                    // Wallet messages never show the attending-staff badge, whatever their other
                    // fields hold.
                    if(enquiryList.get(position).getContentType().equals("wallet"))
                        holder.chatroomStatus.setVisibility(View.GONE);
                    else
                        holder.chatroomStatus.setVisibility(View.VISIBLE);
                    holder.waiting.setVisibility(View.GONE);
                    holder.closedMessage.setVisibility(View.GONE);
                    holder.newMessage.setVisibility(View.GONE);
                    // While typing, only the preview text is hidden; the media rows are left as
                    // they were.
                    if (enquiryList.get(position).isTypingStatus()) {
                        holder.typing.setVisibility(View.VISIBLE);
                        holder.chatroomMessage.setVisibility(View.GONE);
                    } else {
                        holder.typing.setVisibility(View.GONE);
                        if (enquiryList.get(position).getContentType().equals("text") || enquiryList.get(position).getContentType().equals("")) {
                            holder.chatroomMessage.setVisibility(View.VISIBLE);
                            holder.docLayout.setVisibility(View.GONE);
                            holder.imageLayout.setVisibility(View.GONE);
                            holder.voiceLayout.setVisibility(View.GONE);
                            holder.videoLayout.setVisibility(View.GONE);
                        } else if (enquiryList.get(position).getContentType().equals("image")) {
                            holder.chatroomMessage.setVisibility(View.GONE);
                            holder.docLayout.setVisibility(View.GONE);
                            holder.imageLayout.setVisibility(View.VISIBLE);
                            holder.voiceLayout.setVisibility(View.GONE);
                            holder.videoLayout.setVisibility(View.GONE);
                            if (!enquiryList.get(position).getMessageBody().equals("")) {
                                holder.imageCaption.setText(enquiryList.get(position).getMessageBody());
                            } else
                                holder.imageCaption.setText(R.string.live_chat_user_list_label_image);
                        } else if (enquiryList.get(position).getContentType().equals("document")) {
                            holder.chatroomMessage.setVisibility(View.GONE);
                            holder.docLayout.setVisibility(View.VISIBLE);
                            holder.imageLayout.setVisibility(View.GONE);
                            holder.voiceLayout.setVisibility(View.GONE);
                            holder.videoLayout.setVisibility(View.GONE);
                            if (!enquiryList.get(position).getMessageBody().equals("")) {
                                holder.docCaption.setText(enquiryList.get(position).getMessageBody());
                            } else
                                holder.docCaption.setText(R.string.live_chat_user_list_label_document);
                        } else if (enquiryList.get(position).getContentType().equals("video")) {
                            holder.chatroomMessage.setVisibility(View.GONE);
                            holder.docLayout.setVisibility(View.GONE);
                            holder.imageLayout.setVisibility(View.GONE);
                            holder.voiceLayout.setVisibility(View.GONE);
                            holder.videoLayout.setVisibility(View.VISIBLE);
                            if (!enquiryList.get(position).getMessageBody().equals("")) {
                                holder.videoCaption.setText(enquiryList.get(position).getMessageBody());
                            } else
                                holder.videoCaption.setText(R.string.live_chat_user_list_label_video);
                        } else if (enquiryList.get(position).getContentType().equals("voice")) {
                            holder.chatroomMessage.setVisibility(View.GONE);
                            holder.docLayout.setVisibility(View.GONE);
                            holder.imageLayout.setVisibility(View.GONE);
                            holder.voiceLayout.setVisibility(View.VISIBLE);
                            holder.videoLayout.setVisibility(View.GONE);
                            if (!enquiryList.get(position).getMessageBody().equals("")) {
                                holder.voiceCaption.setText(enquiryList.get(position).getMessageBody());
                            } else
                                holder.voiceCaption.setText(R.string.live_chat_user_list_label_voice);
                        }
                    }
                    // Hides the badge for rooms the current staff member attends, overriding the
                    // VISIBLE set at the top of this case.
                    if(enquiryList.get(position).getAttendedStaffJID().equals(application.getStaffID())) {
                        holder.chatroomStatus.setVisibility(View.GONE);
                    }
                    break;
                }
                // Closed rooms never show the typing indicator or the badge, even if the row's
                // typing flag is set.
                case "closed": {
                    holder.typing.setVisibility(View.GONE);
                    holder.closedMessage.setVisibility(View.VISIBLE);
                    holder.waiting.setVisibility(View.GONE);
                    holder.chatroomStatus.setVisibility(View.GONE);
                    holder.unreadCount.setVisibility(View.GONE);
                    holder.newMessage.setVisibility(View.GONE);
                    if (enquiryList.get(position).getContentType().equals("text") || enquiryList.get(position).getContentType().equals("")) {
                        holder.chatroomMessage.setVisibility(View.VISIBLE);
                        holder.docLayout.setVisibility(View.GONE);
                        holder.imageLayout.setVisibility(View.GONE);
                        holder.voiceLayout.setVisibility(View.GONE);
                        holder.videoLayout.setVisibility(View.GONE);
                    } else if (enquiryList.get(position).getContentType().equals("image")) {
                        holder.chatroomMessage.setVisibility(View.GONE);
                        holder.docLayout.setVisibility(View.GONE);
                        holder.imageLayout.setVisibility(View.VISIBLE);
                        holder.voiceLayout.setVisibility(View.GONE);
                        holder.videoLayout.setVisibility(View.GONE);
                        if (!enquiryList.get(position).getMessageBody().equals("")) {
                            holder.imageCaption.setText(enquiryList.get(position).getMessageBody());
                        } else
                            holder.imageCaption.setText(R.string.live_chat_user_list_label_image);
                    } else if (enquiryList.get(position).getContentType().equals("document")) {
                        holder.chatroomMessage.setVisibility(View.GONE);
                        holder.docLayout.setVisibility(View.VISIBLE);
                        holder.imageLayout.setVisibility(View.GONE);
                        holder.voiceLayout.setVisibility(View.GONE);
                        holder.videoLayout.setVisibility(View.GONE);
                        if (!enquiryList.get(position).getMessageBody().equals("")) {
                            holder.docCaption.setText(enquiryList.get(position).getMessageBody());
                        } else
                            holder.docCaption.setText(R.string.live_chat_user_list_label_document);
                    } else if (enquiryList.get(position).getContentType().equals("video")) {
                        holder.chatroomMessage.setVisibility(View.GONE);
                        holder.docLayout.setVisibility(View.GONE);
                        holder.imageLayout.setVisibility(View.GONE);
                        holder.voiceLayout.setVisibility(View.GONE);
                        holder.videoLayout.setVisibility(View.VISIBLE);
                        if (!enquiryList.get(position).getMessageBody().equals("")) {
                            holder.videoCaption.setText(enquiryList.get(position).getMessageBody());
                        } else
                            holder.videoCaption.setText(R.string.live_chat_user_list_label_video);
                    } else if (enquiryList.get(position).getContentType().equals("voice")) {
                        holder.chatroomMessage.setVisibility(View.GONE);
                        holder.docLayout.setVisibility(View.GONE);
                        holder.imageLayout.setVisibility(View.GONE);
                        holder.voiceLayout.setVisibility(View.VISIBLE);
                        holder.videoLayout.setVisibility(View.GONE);
                        if (!enquiryList.get(position).getMessageBody().equals("")) {
                            holder.voiceCaption.setText(enquiryList.get(position).getMessageBody());
                        } else
                            holder.voiceCaption.setText(R.string.live_chat_user_list_label_voice);
                    }
                    break;
                }
            }
        }

        Log.i("tag", "check unread count"+enquiryList.get(position).getUnreadCount());
        // The counter text is capped: a count of 42 shows "42", while 99 and 150 both show "99+",
        // because the check is strictly below 99. Service-notification rows show any nonzero
        // count.
        if(tagName.equals("Service Notification")) {
            if (enquiryList.get(position).getUnreadCount() != 0) {
                if (enquiryList.get(position).getUnreadCount() < 99) {
                    holder.unreadCount.setText(String.valueOf(enquiryList.get(position).getUnreadCount()));
                } else {
                    holder.unreadCount.setText("99+");
                }
                holder.unreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.unreadCount.setVisibility(View.GONE);
            }
        }
        else {
            // Outside service-notification mode, the counter appears only for accepted rooms. This
            // branch also sets the badge again because it runs after the status switch and decides
            // visibility on its own.
            if (enquiryList.get(position).getUnreadCount() != 0 && enquiryList.get(position).getChatroomStatus().equals("accepted")) {
                if (enquiryList.get(position).getUnreadCount() < 99) {
                    holder.unreadCount.setText(String.valueOf(enquiryList.get(position).getUnreadCount()));
                } else {
                    holder.unreadCount.setText("99+");
                }
                if (enquiryList.get(position).getAttendedStaffJID().equals(application.getStaffID())) {
                    holder.chatroomStatus.setVisibility(View.GONE);
                } else {
                    holder.chatroomStatus.setVisibility(View.VISIBLE);
                }

                holder.unreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.unreadCount.setVisibility(View.GONE);
            }
        }

        // The archive link sits on the last row only. For example, with archiveCount 3 and ten
        // rows, position 9 shows the link formatted with "3" and all other positions hide it.
        if(archiveCount > 0 && position == enquiryList.size() - 1) {
            holder.archiveRow.setVisibility(View.VISIBLE);
            holder.archivedChat.setText(application.getString(R.string.live_chat_user_list_label_archived_chats,String.valueOf(archiveCount)));
        } else {
            holder.archiveRow.setVisibility(View.GONE);
        }

        // Opens the archive screen for the tag of the row at this bound position, using the
        // activity the application reports as current.
        holder.archiveRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(application.currentActivity, LiveChatArchiveActivity.class);
                intent.putExtra("tagName", enquiryList.get(position).getTagName());
                application.currentActivity.startActivity(intent);
            }
        });

        // Uses the position captured when this row was bound; the adapter rebinds on every list
        // change through notifyDataSetChanged.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks a second tap from opening another chat screen while one is already being
                // opened.
                if (isNextPageClicked)
                    return;
                // Stored before any dialog is shown, because the positive button reads the row
                // through itemPosition rather than through this captured position.
                itemPosition = position;
                if (tagName.equals("Service Notification")) {
                    toChatActivity();
                }
                else {
                    // Unaccepted rooms need confirmation first. The cast assumes the adapter was
                    // built with a LiveChatUserListingActivity as context.
                    if (enquiryList.get(position).getChatroomStatus().equals("standup") || enquiryList.get(position).getChatroomStatus().equals("open")) {
                        if (context != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "ACCEPT");
                            displayConfirmationDialog(application.getString(R.string.live_chat_user_list_dialog_msg_accept_chat_confirmation), application.getString(R.string.all_dialog_no), application.getString(R.string.all_dialog_accept), bundle, (LiveChatUserListingActivity) context);
                        }
                    }
                    // Accepted and closed rooms open directly; a status outside the four handled
                    // ones does nothing on tap.
                    if (enquiryList.get(position).getChatroomStatus().equals("accepted") || enquiryList.get(position).getChatroomStatus().equals("closed")) {
                        toChatActivity();
                    }
                }
            }
        });

        // Returning false lets the view continue and show its context menu, whose builder reads
        // the clickedPosition stored here.
        holder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clickedPosition = position;
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, which after filtering is the filtered result, not the full source
        // list.
        return enquiryList.size();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter that shares this adapter's lists.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint must not be null, since toString is called on it. It is
                // lowercased with the default locale, as are the sender names compared below.
                String charString = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                // An empty query restores searchResultList itself, not a copy, so later removals
                // from the shown list also change the search source.
                if (charString.isEmpty()) {
                    filterResults.values = searchResultList;
                    filterResults.count = searchResultList.size();
                }
                else {
                    ArrayList<LiveChatUser> filteredList = new ArrayList<>();
                    for (LiveChatUser name : searchResultList) {
                        // Case-insensitive substring match on the sender name only. For example,
                        // "shop" matches "Coffee Shop" and "shopkeeper", but not "Sho".
                        if (name.getSenderName().toLowerCase().contains(charString)) {
                            filteredList.add(name);
                        }
                    }
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers results on the main thread, where replacing the list and
                // notifying the RecyclerView is allowed.
                enquiryList = (ArrayList<LiveChatUser>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only the shown list changes; searchResultList keeps the constructor's list, so a later
     * search still runs over that one.
     */
    public void updateLiveChatUser(ArrayList<LiveChatUser> enquiryList) {
        this.enquiryList = enquiryList;
        notifyDataSetChanged();
    }

    /**
     * Labels a timestamp by comparing calendar days: same day gives "Today", the previous day
     * "Yesterday", anything more than seven full days old gives the "E, dd MMM" form, and the rest
     * give a full weekday name. For example, a message from six days and 22 hours ago returns its
     * weekday name.
     */
    public static String getDate(long date) {
        Date messageTime = new Date(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(messageTime);

        // Calendar.MONTH is zero-based, but these keys are only compared with each other for
        // equality, so that does not matter here.
        String messageDate = calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DATE);

        long currentTimeMillis = System.currentTimeMillis();
        Date nowTime = new Date(currentTimeMillis);
        Calendar now = Calendar.getInstance();

        now.setTime(nowTime);

        String currentDate = now.get(Calendar.YEAR) + " " + now.get(Calendar.MONTH) + " " + now.get(Calendar.DATE);

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(nowTime);
        // Calendar.add rolls over month and year boundaries, so the day before the first of a
        // month is the last day of the previous month.
        yesterday.add(Calendar.DATE, -1);

        String previousDate = yesterday.get(Calendar.YEAR) + " " + yesterday.get(Calendar.MONTH) + " " + yesterday.get(Calendar.DATE);

        // Locale.ENGLISH keeps the weekday abbreviation in English, which the contains checks
        // below depend on.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String dateString = simpleDateFormat.format(messageTime);

        if(messageDate.equals(currentDate)) {
            return "Today";
        }

        if(messageDate.equals(previousDate)) {
            return "Yesterday";
        }

        // This cutoff counts elapsed milliseconds, not calendar days, so a message from seven days
        // ago counts as older only once the current time has passed its time of day.
        if(currentTimeMillis - 7 * DateUtils.DAY_IN_MILLIS > date) {
            return dateString;
        }

        // With the "E" pattern in English, the string begins with a three-letter weekday such as
        // "Sun", which is mapped to its full name.
        if (dateString.contains("Sun")) {
            return "Sunday";
        }
        if (dateString.contains("Mon")) {
            return "Monday";
        }
        if (dateString.contains("Tue")) {
            return "Tuesday";
        }
        if (dateString.contains("Wed")) {
            return "Wednesday";
        }
        if (dateString.contains("Thu")) {
            return "Thursday";
        }
        if (dateString.contains("Fri")) {
            return "Friday";
        }
        if (dateString.contains("Sat")) {
            return "Saturday";
        }
        return dateString;
    }

    /**
     * Looks up the row's views once per holder and acts as the item view's context-menu builder
     * and menu-item handler.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, View.OnClickListener, MenuItem.OnMenuItemClickListener {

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
        LinearLayout archiveRow;
        TextView archivedChat;

        public ViewHolder(View v) {
            super(v);

            // Several fields use different view IDs: chatroomStatus is statusImage, waiting is
            // waitingForAccept, unreadCount is notificationCounter, linearLayout is list,
            // docCaption is documentName, and archivedChat is to_archive.
            chatroomImageLabel = v.findViewById(R.id.chatroomImageLabel);
            chatroomMessage = v.findViewById(R.id.chatroomMessage);
            chatroomName = v.findViewById(R.id.chatroomName);
            chatroomDate = v.findViewById(R.id.chatroomDate);
            chatroomImage = v.findViewById(R.id.chatroomImage);
            chatroomStatus = v.findViewById(R.id.statusImage);
            waiting = v.findViewById(R.id.waitingForAccept);
            typing = v.findViewById(R.id.typing);
            unreadCount = v.findViewById(R.id.notificationCounter);
            newMessage = v.findViewById(R.id.newMessage);
            closedMessage = v.findViewById(R.id.closedMessage);
            linearLayout = v.findViewById(R.id.list);
            videoCaption = (EmojiTextView) v.findViewById(R.id.videoCaption);
            imageCaption = v.findViewById(R.id.imageCaption);
            voiceCaption = v.findViewById(R.id.voiceCaption);
            docCaption = v.findViewById(R.id.documentName);
            imageLayout = v.findViewById(R.id.imageRow);
            videoLayout = v.findViewById(R.id.videoRow);
            voiceLayout = v.findViewById(R.id.voiceRow);
            docLayout = v.findViewById(R.id.documentRow);
            archiveRow = v.findViewById(R.id.archiveRow);
            archivedChat = v.findViewById(R.id.to_archive);

            // Registers this holder so that a long press, which the row listener does not consume,
            // builds the menu in onCreateContextMenu.
            v.setOnCreateContextMenuListener(this);
        }

        /**
         * Reads the row from clickedPosition rather than from this holder. Only closed rooms get
         * the single archive item, with id 1; other rooms add nothing.
         */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            if (enquiryList.get(clickedPosition).getChatroomStatus().equals("closed")) {
                contextMenu.add(0, 1, 0, R.string.live_chat_user_list_menu_item_archive_chat).setOnMenuItemClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {

        }

        /**
         * Item 1 sets the room's archive flag to 1 in the database, drops the row from the shown
         * list, refreshes the list and notifies the activity. It relies on liveChatUserDBHelper
         * having been set by an earlier bind.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case 1: {
                    liveChatUserDBHelper.updateArchive(enquiryList.get(clickedPosition).getChatroomJID(), 1);
                    enquiryList.remove(clickedPosition);
                    notifyDataSetChanged();
                    ((LiveChatUserListingActivity) context).archiveLiveChatUserRow();
                }
            }
            return true;
        }
    }

    /**
     * Returns without showing anything if the listing activity is finishing, if any text is null,
     * or if the message is empty. Empty button labels fall back to string resources.
     */
    public void displayConfirmationDialog(String confirmationMsg, String negative, String positive, Bundle bundle, Activity activity) {
        if (((LiveChatUserListingActivity) context).isFinishing())
            return;
        if (confirmationMsg == null || negative == null || positive == null)
            return;

        if (confirmationMsg.equals(""))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(confirmationMsg);
        // The dialog cannot be dismissed by tapping outside it, so the user has to choose a
        // button.
        builder.setCancelable(false);
        if (negative.equals(""))
            negative = application.getString(R.string.all_dialog_no);
        if (positive.equals(""))
            positive = application.getString(R.string.all_dialog_OK);
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // The bundle must hold a non-null "type". Only "ACCEPT" adds a positive button; any other
        // type leaves a dialog with just the negative button.
        if (bundle.getString("type").equals("ACCEPT")) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // This new bundle carries the chatroom, receiver and business IDs of the
                    // tapped row to the web-service callbacks.
                    Bundle bundle = new Bundle();
                    bundle.putString("chatroomID", enquiryList.get(itemPosition).getChatroomJID());
                    bundle.putString("receiverID", enquiryList.get(itemPosition).getSenderJID());
                    bundle.putString("businessJID", enquiryList.get(itemPosition).getBusinessJID());

                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("mobile", application.getUsername());
                    jsonObject.addProperty("chat_room_jid", enquiryList.get(itemPosition).getChatroomJID());
                    // The business ID sent is the part of the business JID before "@"; for
                    // example, "biz@host" is sent as "biz".
                    jsonObject.addProperty("business_id", enquiryList.get(itemPosition).getBusinessJID().split("@")[0]);

                    Gson gson = new Gson();
                    String param = gson.toJson(jsonObject);

                    callWebService("/xun/ticket/accept/v2", CurlWebService.RequestMethod.POST, param, bundle);
                }
            });
        }
        AlertDialog alert = builder.create();
        alert.show();

    }

    public long getBusinessAccountRowId() {
        return businessAccountRowId;
    }

    public void setBusinessAccountRowId(long businessAccountRowId) {
        this.businessAccountRowId = businessAccountRowId;
    }

    /**
     * Sets up the request and its three listeners, then runs it. Every callback reads the chatroom
     * ID from the bundle captured here, not from the list position.
     */
    private void callWebService(final String callurl, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle) {

        final Bundle extras = bundle;

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {

            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Map<String, Object> data;
                data = curlResponse.getData();

                // Acts only on a successful accept response (code "1"); other completed calls
                // through this method are ignored.
                if(callurl.contains("/xun/ticket/accept/v2") && curlResponse.getCode().equals("1")) {

                    // The response data must contain "welcome_message", since toString is called
                    // on its value.
                    String welcomeMessage = data.get("welcome_message").toString();
                    // Marks the room accepted by the current staff member locally before any
                    // welcome message is sent.
                    liveChatUserDBHelper.updateAttendedStaffAndStatusQuery(extras.getString("chatroomID"), application.getStaffID(), "accepted");

                    Log.d("livechatadapter", "message = "+welcomeMessage);
                    if (!TextUtils.isEmpty(welcomeMessage)) {
                        Log.d("livechatadapter", "send message");
                        // The chatroom ID is both the XMPP destination and the recipient under
                        // which the local chat copy is stored.
                        sendMessageStanza(extras.getString("chatroomID"), welcomeMessage, extras.getString("chatroomID"));
                    }

                    // The room is found again by JID because the shown list can change while the
                    // request runs. If several rows match, the last one wins; if none match, no
                    // chat screen opens.
                    int acceptedPosition = -1;
                    for (int i = 0; i < enquiryList.size(); i++) {
                        if (enquiryList.get(i).getChatroomJID().equals(extras.getString("chatroomID"))) {
                            acceptedPosition = i;
                        }
                    }
                    if (acceptedPosition >= 0) {
                        itemPosition = acceptedPosition;
                        toChatActivity();
                    }
                }
            }
        });

        curlWebService.setTaskErrorListener (new CurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse curlResponse) {

                // Only code "0" triggers a refetch of the room's real state; other error codes are
                // ignored.
                if (curlResponse.getCode().equals("0")) {
                    // Accept failed: reload the chatroom state from the server
                    callLivechatChatroomDetailAPI(extras.getString("chatroomID"), extras);
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // Connection failures are reported to the host through the dialog interface with
                // the key "noConnection".
                dialogForLiveChatUser.displayDialog("noConnection");
            }
        });

        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the room's current status and attending staff from the server, writes them to the
     * local row, and broadcasts so that listeners reload that room.
     */
    private void callLivechatChatroomDetailAPI(String chatRoomJid, Bundle bundle) {

        final Bundle extras = bundle;

        String mobileNumber = "";
        String encodedChatRoomJid = "";
        try {
            // Both query values are URL-encoded, so an "@" in the JID becomes "%40". On an
            // encoding error they stay empty.
            mobileNumber = URLEncoder.encode(MyXMPP.getLoginUser(), "UTF-8");
            encodedChatRoomJid = URLEncoder.encode(chatRoomJid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String callurl = "/xun/app/business/chatroom" + "?mobile=" + mobileNumber + "&chat_room_jid=" + encodedChatRoomJid;

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {

            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Map<String, Object> responseData;
                responseData = curlResponse.getData();
                // The response must hold a "result" map containing chat_room_status, chat_room_jid
                // and attending_staff_jid, since toString is called on each value.
                Map<String, Object> result = (Map<String, Object>) responseData.get("result");
                String chatroomStatus = result.get("chat_room_status").toString();
                String chatroomJID = result.get("chat_room_jid").toString();
                String attendingStaffJID = result.get("attending_staff_jid").toString();

                ContentValues contentValues = new ContentValues();
                contentValues.put("attended_staff_jid", attendingStaffJID);
                contentValues.put("chatroom_status", chatroomStatus);
                contentValues.put("updated_timestamp", System.currentTimeMillis());

                LiveChatUserDBHelper liveChatUserDBHelper = new LiveChatUserDBHelper(application.getApplicationContext());
                // The local row is matched by the JID returned by the server, while the broadcast
                // below uses the ID from the original bundle.
                liveChatUserDBHelper.updateExistingLiveChatUser(contentValues, "chatroom_jid = ? ", new String[] {chatroomJID});

                // Local broadcast with action "updateLiveChatMessage" and extra "chatroomid",
                // delivered only inside this app process.
                Intent intent = new Intent();
                intent.setAction("updateLiveChatMessage");
                intent.putExtra("chatroomid",extras.getString("chatroomID"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.i("livechatadapter", "callWebservice business chatroom connection error");

            }
        });

        curlWebService.setTaskErrorListener (new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {

                Log.i("livechatadapter", "callWebservice business chatroom task error");

            }
        });
        // Plain execute uses AsyncTask's default serial executor, unlike the accept call above.
        curlWebService.execute();
    }

    /**
     * Sets isNextPageClicked and the application's current chatroom ID, then opens Chat2Activity
     * for the row at itemPosition. The tagID extra joins business JID and tag with "#$", for
     * example "biz#$Support".
     */
    private void toChatActivity() {
        Log.i("tag", "startActivity");
        isNextPageClicked = true;
        enquiryList.get(itemPosition).getSenderJID().split("/");
        application.setCurrentChatroomID(enquiryList.get(itemPosition).getChatroomJID());
        Intent intent = new Intent(context, Chat2Activity.class);
        intent.putExtra("chatroomId", enquiryList.get(itemPosition).getChatroomJID());
        intent.putExtra("chatroomType", "livechat");
        Bundle bundle = new Bundle();
        bundle.putLong("accountId", businessAccountRowId);
        bundle.putString("businessJid", enquiryList.get(itemPosition).getBusinessJID());
        bundle.putString("tagName", enquiryList.get(itemPosition).getTagName());
        intent.putExtra("bundle", bundle);
        intent.putExtra("tagID", enquiryList.get(itemPosition).getBusinessJID() + "#$" + enquiryList.get(itemPosition).getTagName());
        intent.putExtra("chatroomStatus", enquiryList.get(itemPosition).getChatroomStatus());
        context.startActivity(intent);
    }

    /**
     * Changes whether and with which number the last row shows the archived-chats link, and
     * rebinds every row.
     */
    public void updateArchiveCount(int count) {
        this.archiveCount = count;
        notifyDataSetChanged();
    }

    /**
     * For a timestamp on the current day, shows the time difference from now; otherwise shows
     * DateTimeFormatting's date label.
     */
    private void setLastMessageSentTimestamp(TextView timeStamp, LiveChatUser livechatUser) {

        timeStamp.setVisibility(View.VISIBLE);

        long timestamp = livechatUser.getCreatedTimestamp();

        long currentTimestamp = System.currentTimeMillis();

        String timeToDisplay = DateTimeFormatting.getTimeDifference(timestamp, currentTimestamp);
        String dateToDisplay = DateTimeFormatting.getDateForChatroomList(timestamp);

        // Relies on getDateForChatroomList returning exactly "Today" for same-day timestamps.
        if (dateToDisplay.equals("Today")) {
            timeStamp.setText(timeToDisplay);
        } else {
            timeStamp.setText(dateToDisplay);
        }

    }

    /**
     * Stores the outgoing message locally first, then sends it as a groupchat stanza with the same
     * stanza ID. A send failure is only logged, so the stored copy stays marked as not sent.
     */
    private void sendMessageStanza(String chatroomID, String messageBody, String recipient) {
        Log.i("livechatadapter", "send message stanza start");
        EntityBareJid jid = null;
        String bodyContent = messageBody;
        Log.i("livechatadapter", "send message stanza start bodyContent = "+bodyContent);
        // The stanza ID is generated from the username with any "+" characters removed; it is also
        // the local chat row's ID.
        String stanzaID = General.generateCustomisedStanzaId(application.getUsername().replace("+",""));

        // Account id 0 is passed here, but addChatItem stores businessAccountRowId on the chat.
        addMessageItem(bodyContent, System.currentTimeMillis(), "text", 0, stanzaID, recipient, application.getEmployeeID());

        try {
            jid = JidCreate.entityBareFrom(chatroomID);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        Message message = new Message();
        message.addExtension(StandardExtensionElement.builder("type", "type").setText("text").build());
        // Service-notification messages carry the employee ID as the sender jid; other messages
        // carry nickname, tag name and the business ID before "@".
        if (tagName.equals("Service Notification")) {
            message.addExtension(StandardExtensionElement.builder("sender", "sender").addAttribute("jid", application.getEmployeeID()).build());
        } else {
            message.addExtension(StandardExtensionElement.builder("sender_name", "sender_name").setText(application.getEmployeeNickname()).build());
            message.addExtension(StandardExtensionElement.builder("tag", "tag").setText(tagName).build());
            message.addExtension(StandardExtensionElement.builder("business", "business").addAttribute("id", application.getBusinessID().split("@")[0]).build());
        }
        message.setBody(bodyContent);
        message.addExtension(StandardExtensionElement.builder("encrypt", "encrypt").setText("false").build());
        message.setTo(jid);
        // Sent as groupchat because the destination is the chatroom JID.
        message.setType(Message.Type.groupchat);
        message.setStanzaId(stanzaID);
        try {
            MyXMPP.connection.sendStanza(message);
        } catch (InterruptedException e) {
            Log.d("XUN", "Trying InterruptedException = "+e);
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            Log.d("XUN", "Trying NotConnectedException = "+e);
            e.printStackTrace();
        }
    }

    /**
     * Turns a null body into "" and inserts the chat row. With an empty receiver it returns at
     * once; otherwise it also refreshes the live-chat row's last-message fields. It returns the
     * inserted chat row ID.
     */
    private long addMessageItem(String body, long timestamp, String type, long accountId, String stanzaId, String receiver, String senderID) {

        if (body == null) {
            body = "";
        }
        long rowIDChat = addChatItem(body, timestamp, type, accountId, stanzaId, receiver, senderID);

        if (receiver.equals("")) {
            return rowIDChat;
        }
        //update live chat user table
        ContentValues contentValues = new ContentValues();

        contentValues.put("content_type", type);
        contentValues.put("message_body", body);
        contentValues.put("outgoing_flag", 1);
        contentValues.put("created_timestamp", timestamp);
        contentValues.put("updated_timestamp", System.currentTimeMillis());

        LiveChatUserDBHelper liveChatUserDBHelper = new LiveChatUserDBHelper(context);
        // Matches the row by chatroom JID together with the stream bare JID built as username, "@"
        // and the configured host.
        liveChatUserDBHelper.updateExistingLiveChatUser(contentValues, "chatroom_jid = ? AND stream_bare_jid = ?", new String[] {receiver, application.getUsername() + "@" + BuildConfig.host});

        return rowIDChat;
    }

    /**
     * Builds an outgoing, unread-cleared, not yet sent or delivered Chat for a live-chat room,
     * inserts it, and returns the new row ID.
     */
    private long addChatItem(String body, long timestamp, String type, long accountId, String stanzaId, String receiver, String senderID) {
        long unixTime = System.currentTimeMillis();
        MessageDBHelper messageDBHelper = new MessageDBHelper(context);
        Chat chat = new Chat();

        // Set Date and Time
        String timeToDisplay = DateTimeFormatting.getTime(timestamp);
        String dateToDisplay = DateTimeFormatting.getDate(timestamp);

        // With an empty receiver the chatroom ID is left unset on the chat.
        if (!receiver.equals(""))
            chat.setChatroomID(receiver);

        chat.setTimestamp(unixTime);

        chat.setDeliveredTime(unixTime);

        chat.setSenderID(senderID);
        // The message timestamp replaces the current time set a few lines above, while delivered
        // time keeps the current time.
        chat.setTimestamp(timestamp);
        chat.setDate(dateToDisplay);
        chat.setTime(timeToDisplay);
        chat.setUnread(false);
        chat.setSent(false);
        // Size is the body's byte count in the default charset; on Android's UTF-8 default,
        // "héllo" counts as 6 bytes, not 5.
        chat.setStorageSize(body.getBytes().length);
        chat.setDeleted(false);
        chat.setDeletedPending(false);
        chat.setDelivered(false);
        chat.setContent(body);
        chat.setContentType(type);
        chat.setOutGoingFlag(true);
        chat.setAccountId(this.businessAccountRowId);
        chat.setID(stanzaId);

        chat.setChatroomType("livechat");

        chat.setChatroomBelongID(application.getUsername());

        // The row ID returned by the insert is also written back onto the Chat object.
        long rowIDChat = messageDBHelper.insertChat(chat);
        chat.setRowID(rowIDChat);

        return rowIDChat;
    }

}
