/*
 * Shows the participants picked so far in a horizontal RecyclerView, each with a picture and a
 * name. Tapping a participant's selected icon asks the current activity to remove that contact.
 * This works only when NewGroupActivity or AddParticipantsActivity is current; on any other screen
 * the tap does nothing. The list belongs to the caller and is read in place.
 */
package net.meltetro.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.AddParticipantsActivity;
import net.meltetro.activity.NewGroupActivity;
import net.meltetro.model.Contact;

public class HorizontalViewAdapter extends RecyclerView.Adapter<HorizontalViewAdapter.ContactViewHolder>{
    /**
     * The caller's list, read directly by every binding.
     */
    private ArrayList<Contact> participantsLis = new ArrayList<Contact>();
    private XunApplication application;
    private boolean selectionAction = false;
    public SparseBooleanArray selectedItems;
    Context context;

 public HorizontalViewAdapter(ArrayList<Contact> participantsLis, Context context){
     this.participantsLis = participantsLis;
     this.context = context;
     this.application = (XunApplication) context.getApplicationContext();
     this.selectedItems = new SparseBooleanArray();
 }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_group_user_info, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        // No label view and no name are passed, so only the picture is drawn.
        General.displayPersonalPicture(context,application.getScreenDensity(),null,
                holder.userPic, participantsLis.get(position).getImage(), null, null,
                null);
        holder.userName.setText(participantsLis.get(position).getName());

        // The listener keeps the bound position and removes whatever contact is at that index when
        // tapped; that is the bound contact only until the list changes without a rebind.
        holder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(application.getCurrentActivity() instanceof NewGroupActivity){
                    ((NewGroupActivity)application.getCurrentActivity()).remove(participantsLis.get(position));
                }else if(application.getCurrentActivity() instanceof AddParticipantsActivity){
                    ((AddParticipantsActivity)application.getCurrentActivity()).remove(participantsLis.get(position));
                }

            }
        });
    }
    @Override
    public int getItemCount() {
        return participantsLis.size();
    }

    @Override
    public void onViewRecycled(ContactViewHolder holder) {
        // Resets the photo background when a row is recycled, before it shows another participant.
        holder.userPic.setBackgroundResource(R.drawable.user_pic);
    }
    public void delete(long position) {
                // The cast to int calls remove by index, whereas a long would box to Long and call
                // remove(Object); no notify is sent, so the caller must notify the RecyclerView
                // afterwards.
                participantsLis.remove((int) position);
    }
    @Override
    public long getItemId(int position) {
        // The row id is the position.
        return position;
    }
    public class ContactViewHolder extends RecyclerView.ViewHolder{
        ImageView userPic;
        TextView userName;
        ImageView selected;

        public ContactViewHolder(View itemView) {
            super(itemView);
            userPic = itemView.findViewById(R.id.userPic);
            userName = itemView.findViewById(R.id.userName);
            selected = itemView.findViewById(R.id.selected);
        }
    }
}
