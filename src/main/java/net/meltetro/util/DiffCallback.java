/*
 * Tells DiffUtil how an old and a new chatroom list differ, so that only changed rows are updated.
 * Rows are matched by object identity, and each matched pair's displayed fields are then compared
 * to decide whether the row needs rebinding.
 */
package net.meltetro.util;

import android.support.v7.util.DiffUtil;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.model.Chatroom;

public class DiffCallback extends DiffUtil.Callback {
    private String tag = "DiffCallback";
    private ArrayList<Chatroom> current;
    private  ArrayList<Chatroom> next;

    /**
     * Keeps both lists by reference without copying them, so neither may change while DiffUtil is
     * calculating.
     */
    public DiffCallback(ArrayList<Chatroom> current, ArrayList<Chatroom> next) {
        this.current = current;
        this.next = next;
    }

    @Override
    public int getOldListSize() {
        return current.size();
    }

    @Override
    public int getNewListSize() {
        return next.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Chatroom currentItem = current.get(oldItemPosition);
        Chatroom nextItem = next.get(newItemPosition);
        // Uses reference equality, so two distinct Chatroom objects for the same room count as
        // different items; a list rebuilt from new objects therefore shows up as removals and
        // insertions rather than in-place changes.
        return  currentItem == nextItem;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Chatroom currentItem = current.get(oldItemPosition);
        Chatroom nextItem = next.get(newItemPosition);
        return  compareContent(currentItem,nextItem);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // With no payload, every changed row is rebound in full.
        return null;
    }

    /**
     * Returns false at the first field that differs: ID, last-message details, owner ID, typing
     * member or content type. Each check calls equals on the old value, so those getters must not
     * return null on oldItem.
     */
    private boolean compareContent (Chatroom oldItem, Chatroom newItem) {
        Log.d(tag, "oldmsg = "+oldItem.getID() + " newmsg = "+newItem.getID());
        Log.d(tag, "oldts = "+oldItem.getLastMessageTimestamp() + " newts = "+newItem.getLastMessageTimestamp());

        if(!oldItem.getID().equals(newItem.getID())) {
            return false;
        } else if(!oldItem.getLastMessageAffectedJid().equals(newItem.getLastMessageAffectedJid())) {
            return false;
        } else if(!oldItem.getLastMessage().equals(newItem.getLastMessage())) {
            return false;
        } else if(!oldItem.getLastMessageSenderName().equals(newItem.getLastMessageSenderName())) {
            return false;
        } else if(oldItem.getLastMessageTimestamp() != newItem.getLastMessageTimestamp()) {
            return false;
        } else if(!oldItem.getBelongID().equals(newItem.getBelongID())) {
            return false;
        } else if(!oldItem.getGroupMemberTypingName().equals(newItem.getGroupMemberTypingName())) {
            return false;
        } else if(!oldItem.getGroupMemberTypingPhoneNo().equals(newItem.getGroupMemberTypingPhoneNo())) {
            return false;
        } else if(!oldItem.getLastMessageContentType().equals(newItem.getLastMessageContentType())) {
            return false;
        }
        return true;
    }

}
