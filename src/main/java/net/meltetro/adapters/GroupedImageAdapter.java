/*
 * Shows a chat's media messages as rows, one per Chat in the shared list. If the message's local
 * file exists, the row loads it: Picasso for the "image" content type and Glide as a bitmap for
 * any other type. If the file is missing, the row shows a placeholder with download or cancel
 * controls. Both branches show delivery ticks and a star. A long press on the image, download or
 * cancel view turns on selection mode (isLongClick); until the selection empties or
 * clearSelectedList runs, taps toggle that row's Chat in selectedChatArrayList instead of opening
 * or downloading. Opening, downloading, cancelling and toolbar counts are reported to
 * ChatActivityInterface by adapter position.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.interfaces.ChatActivityInterface;
import net.meltetro.model.Chat;
import net.meltetro.util.DateTimeFormatting;

public class GroupedImageAdapter extends RecyclerView.Adapter<GroupedImageAdapter.ViewHolder> {

    /**
     * Action codes passed with the position to ChatActivityInterface.onDownloadClick, so one
     * callback can tell a download request from a cancel request.
     */
    public final static int ACTION_DOWNLOAD=101;
    public final static int ACTION_DOWNLOAD_CANCEL=102;

    private Context context;
    private ArrayList<Chat> chatArrayList;
    /**
     * Selection-mode flag shared by every holder's listeners. Any long press sets it, and
     * selectImageChat or clearSelectedList clears it once nothing is selected.
     */
    private Boolean isLongClick=false;
    private ArrayList<Chat> selectedChatArrayList=new ArrayList<>();
    private ChatActivityInterface chatActivityInterface;
    private XunApplication application;
    private ArrayList<String> selectedMsgIdArrayList=new ArrayList<>();

    public GroupedImageAdapter(ArrayList<Chat> chatArrayList, Context context, ChatActivityInterface chatActivityInterface) {
        this.chatArrayList = chatArrayList;
        this.context = context;
        this.chatActivityInterface=chatActivityInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_grouped_image, parent, false);
        // The application is captured here because the missing-file branch of onBindViewHolder
        // needs its screen width to size the placeholder; RecyclerView creates a holder before
        // binding it, so this is set before that use.
        application=(XunApplication)parent.getContext().getApplicationContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,final int position) {

        final Chat myChat = this.chatArrayList.get(position);

        // Holders are recycled, so any pending Picasso or Glide load for the previous item is
        // dropped before this item's image is set.
        Picasso.with(context).cancelRequest(holder.groupedImage);
        Glide.clear(holder.groupedImage);
        Log.i("GroupedAdapter",""+position+". "+myChat.getFileContent());

        holder.timeStamp.setText(DateTimeFormatting.getTime(myChat.getTimestamp()));

        // getFileContent is treated as a local path, and whether that file exists on disk picks
        // between the loaded-media layout and the download layout.
        if(new File(myChat.getFileContent()).exists()) {
            Log.i("GroupedAdapter",""+position+". exists");
            holder.downloadLayout.setVisibility(View.GONE);
            holder.groupedImage.setEnabled(true);

            // Only the exact string "image" goes through Picasso from the File; any other content
            // type, including "video", is passed to Glide as a path and decoded as a bitmap.
            if (myChat.getContentType().equals("image")){
                Picasso.with(context).load(new File(myChat.getFileContent())).error(R.drawable.media_empty).into(holder.groupedImage);
            }else{
                Glide.with(context).load(myChat.getFileContent()).asBitmap().error(R.drawable.media_empty).into(holder.groupedImage);
            }

            holder.timeStamp.setText(DateTimeFormatting.getTime(myChat.getTimestamp()));

            // Tick rules for outgoing messages: not yet sent shows the pending icon, sent shows a
            // single tick, and delivered then overrides either case with the double tick. Incoming
            // messages hide all three.
            if (myChat.isOutGoingFlag()) {
                if (!myChat.isSent()) {
                    holder.pending.setVisibility(View.VISIBLE);
                    holder.doubleTick.setVisibility(View.GONE);
                    holder.singleTick.setVisibility(View.GONE);
                }else{
                    holder.pending.setVisibility(View.GONE);
                    holder.doubleTick.setVisibility(View.GONE);
                    holder.singleTick.setVisibility(View.VISIBLE);
                }
                if (myChat.isDelivered()) {
                    holder.pending.setVisibility(View.GONE);
                    holder.singleTick.setVisibility(View.GONE);
                    holder.doubleTick.setVisibility(View.VISIBLE);
                }
            } else {
                holder.pending.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTick.setVisibility(View.GONE);
            }

            if (myChat.getContentType().equals("video")) {
                holder.playButton.setVisibility(View.VISIBLE);
            } else {
                holder.playButton.setVisibility(View.GONE);
            }
            if (myChat.isStarred()){
                holder.star.setVisibility(View.VISIBLE);
            }else{
                holder.star.setVisibility(View.GONE);
            }

        }
        else {
            Log.i("GroupedAdapter",""+position+". don't exist");
            holder.downloadLayout.setVisibility(View.VISIBLE);
            // A disabled view does not fire its click or long-click listeners, so the image cannot
            // open or select the message until the file is present.
            holder.groupedImage.setEnabled(false);
            // The placeholder is scaled to fit inside a box of screen width by 420 pixels, which
            // keeps missing-media rows at a similar size.
            Picasso.with(context).load(R.drawable.media_empty).error(R.drawable.media_empty).resize(application.getScreenWidth(), 420).centerInside().into(holder.groupedImage);
            // While a download is running, the cancel button and progress bar replace the download
            // button. Otherwise the download button is shown with the expected file size.
            if (myChat.isDownloading()){
                holder.downloadCancel.setVisibility(View.VISIBLE);
                holder.downloadProgressBar.setVisibility(View.VISIBLE);
                holder.download.setVisibility(View.GONE);
            }else{
                holder.downloadCancel.setVisibility(View.GONE);
                holder.downloadProgressBar.setVisibility(View.GONE);
                holder.download.setVisibility(View.VISIBLE);
                holder.downloadFileSize.setText(convertByteToPrefixByte(myChat.getMediaFileSize()));
            }
            if (myChat.isOutGoingFlag()) {
                if (!myChat.isSent()) {
                    holder.pending.setVisibility(View.VISIBLE);
                    holder.doubleTick.setVisibility(View.GONE);
                    holder.singleTick.setVisibility(View.GONE);
                }else{
                    holder.pending.setVisibility(View.GONE);
                    holder.doubleTick.setVisibility(View.GONE);
                    holder.singleTick.setVisibility(View.VISIBLE);
                }
                if (myChat.isDelivered()) {
                    holder.pending.setVisibility(View.GONE);
                    holder.singleTick.setVisibility(View.GONE);
                    holder.doubleTick.setVisibility(View.VISIBLE);
                }
            } else {
                holder.pending.setVisibility(View.GONE);
                holder.singleTick.setVisibility(View.GONE);
                holder.doubleTick.setVisibility(View.GONE);
            }


            // With no local file there is nothing to play, so the play overlay stays hidden even
            // for video.
            holder.playButton.setVisibility(View.GONE);

            if (myChat.isStarred()){
                holder.star.setVisibility(View.VISIBLE);
            }else{
                holder.star.setVisibility(View.GONE);
            }


        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {return this.chatArrayList.size();}

    /**
     * Integer division truncates at each step: 1536 bytes gives 1 "KB"; 5,000,000 bytes gives 4882
     * KB, which is not below 1024, so it becomes 4 "MB". Anything under 1024 bytes prints "0 KB".
     */
    private String convertByteToPrefixByte(long downloadFileSize){

        String sizeText;

        downloadFileSize/=1024;

        if (downloadFileSize<1024) {
            sizeText = String.valueOf(downloadFileSize) + " KB";
        }else {
            downloadFileSize/=1024;
            if (downloadFileSize<1024){
                sizeText=String.valueOf(downloadFileSize)+" MB";
            }else{
                downloadFileSize/=1024;
                sizeText=String.valueOf(downloadFileSize)+" GB";
            }
        }

        return sizeText;

    }

    /**
     * Returns the adapter's own list, so the caller sees later selection changes and any edit it
     * makes affects this adapter.
     */
    public ArrayList<Chat> getSelectedChatArrayList() {
        return selectedChatArrayList;
    }

    /**
     * Toggles the chat in or out of the selection, relying on Chat's equality for contains and
     * remove. When the last chat is removed, selection mode ends so the next tap opens or
     * downloads again.
     */
    public void selectImageChat(Chat chat){
        if(selectedChatArrayList.contains(chat)){
            selectedChatArrayList.remove(chat);
        }
        else{
            selectedChatArrayList.add(chat);
        }
        if (selectedChatArrayList.isEmpty() || selectedChatArrayList.size()==0){
            isLongClick=false;
        }
    }

    /**
     * Empties the selection and leaves selection mode in one step. Rows are not rebound here.
     */
    public void clearSelectedList(){
        selectedChatArrayList.clear();
        isLongClick=false;
    }

    /**
     * Listeners are attached once per holder and read getAdapterPosition at click time, so they
     * act on whichever chat the recycled holder is showing at that moment.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView groupedImage, singleTick, doubleTick, pending, playButton, star, downloadCancel;
        RelativeLayout downloadLayout;
        TextView timeStamp, downloadFileSize;
        ProgressBar downloadProgressBar;
        LinearLayout download;

        public ViewHolder(final View itemview){

            super(itemview);
            groupedImage=itemview.findViewById(R.id.imageRow);
            timeStamp=itemview.findViewById(R.id.chatImageTimestamp);
            singleTick=itemview.findViewById(R.id.singleTick);
            doubleTick=itemview.findViewById(R.id.doubleTick);
            pending=itemview.findViewById(R.id.pending);
            star=itemview.findViewById(R.id.imageStar);
            downloadLayout=itemview.findViewById(R.id.image_download_layout);
            downloadCancel=itemview.findViewById(R.id.image_download_cancel);
            downloadProgressBar=itemview.findViewById(R.id.image_download_progressbar);
            download=itemview.findViewById(R.id.image_download);
            downloadFileSize=itemview.findViewById(R.id.image_filesize);
            playButton=itemview.findViewById(R.id.playButton);

            // In selection mode a tap toggles this chat and sends the new selection count to the
            // toolbar. Otherwise it asks the activity to open the message at this position.
            groupedImage.setOnClickListener(v -> {

                if (isLongClick) {
                    selectedMsgIdArrayList.add(chatArrayList.get(getAdapterPosition()).getID());
                    selectImageChat(chatArrayList.get(getAdapterPosition()));
                    chatActivityInterface.updateChatroomToolbar(selectedChatArrayList.size());
                } else {
                    chatActivityInterface.onMessageItemClick(getAdapterPosition());
                }
            });

            // Returning true consumes the long press, so no ordinary click follows and the chat is
            // toggled only once.
            groupedImage.setOnLongClickListener(v -> {
                isLongClick=true;
                selectedMsgIdArrayList.add(chatArrayList.get(getAdapterPosition()).getID());
                selectImageChat(chatArrayList.get(getAdapterPosition()));
                chatActivityInterface.updateChatroomToolbar(selectedChatArrayList.size());
                return true;
            });

            // The cancel button also joins selection mode: while selecting, a tap toggles the chat
            // instead of stopping the download.
            downloadCancel.setOnClickListener(v -> {
                if (isLongClick) {
                    selectedMsgIdArrayList.add(chatArrayList.get(getAdapterPosition()).getID());
                    selectImageChat(chatArrayList.get(getAdapterPosition()));
                    chatActivityInterface.updateChatroomToolbar(selectedChatArrayList.size());
                } else {
                    chatActivityInterface.onDownloadClick(ACTION_DOWNLOAD_CANCEL,getAdapterPosition());
                }
            });

            downloadCancel.setOnLongClickListener(v -> {
                isLongClick=true;
                selectedMsgIdArrayList.add(chatArrayList.get(getAdapterPosition()).getID());
                selectImageChat(chatArrayList.get(getAdapterPosition()));
                chatActivityInterface.updateChatroomToolbar(selectedChatArrayList.size());
                return true;
            });

            // Same pattern as cancel. Outside selection mode the activity receives ACTION_DOWNLOAD
            // for this position.
            download.setOnClickListener(v -> {
                if (isLongClick) {
                    selectedMsgIdArrayList.add(chatArrayList.get(getAdapterPosition()).getID());
                    selectImageChat(chatArrayList.get(getAdapterPosition()));
                    chatActivityInterface.updateChatroomToolbar(selectedChatArrayList.size());
                } else {
                    chatActivityInterface.onDownloadClick(ACTION_DOWNLOAD,getAdapterPosition());
                }
            });

            download.setOnLongClickListener(v -> {
                isLongClick=true;
                selectedMsgIdArrayList.add(chatArrayList.get(getAdapterPosition()).getID());
                selectImageChat(chatArrayList.get(getAdapterPosition()));
                chatActivityInterface.updateChatroomToolbar(selectedChatArrayList.size());
                return true;
            });

        }
    }

}
