/*
 * Lists business staff as participants in a RecyclerView, and each row shows a picture, a nickname
 * and a bare JID. A divider appears under every row except the last. onCreateViewHolder inflates a
 * single layout and takes the XunApplication from the parent's application context.
 * onBindViewHolder then uses it for the screen density and default colour when drawing pictures.
 * updateParticipantsList swaps the backing list and redraws all rows.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.BusinessStaff;
import net.meltetro.util.General;

public class TagParticipantsListAdapter extends RecyclerView.Adapter<TagParticipantsListAdapter.ViewHoler> {
    private ArrayList<BusinessStaff> businessStaffs;
    private Context myActivity;
    private XunApplication application;

    @Override
    public ViewHoler onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_tag_participants_list, viewGroup, false);
        // Set whenever a holder is made, which always happens before that holder is bound, so
        // binding can use it; the cast needs the app's Application class to be XunApplication.
        application = (XunApplication) viewGroup.getContext().getApplicationContext();
        return new ViewHoler(v);

    }

    @Override
    public void onBindViewHolder(ViewHoler viewHoler,int i) {
        // A picture is drawn only when the staff image array has more than one element; a null,
        // empty or one-element array clears the ImageView instead, so a reused holder does not
        // keep the previous person's picture.
        if (businessStaffs.get(i).getStaffImg() != null && businessStaffs.get(i).getStaffImg().length > 1) {
            General.displayPersonalPicture(application, application.getScreenDensity(), viewHoler.participantImageLabel, viewHoler.participantImage, businessStaffs.get(i).getStaffImg(), businessStaffs.get(i).getStaffNickName(), application.getDefaultColor(),null);
        } else {
            viewHoler.participantImage.setImageDrawable(null);
        }
        // The second text line shows the staff member's bare JID, not a phone number.
        viewHoler.participantName.setText(businessStaffs.get(i).getStaffNickName());
        viewHoler.participantNumber.setText(businessStaffs.get(i).getStreamBareJID());
        if(businessStaffs.size() > -1){
            int lastIndex = businessStaffs.size() - 1;
            Log.i("tag", "position = ");
            // Example: with 4 staff, lastIndex is 3, so only position 3 hides its divider and
            // positions 0 to 2 show it. Both branches set visibility because holders are reused.
            if(i == lastIndex) {
                viewHoler.contactDivider.setVisibility(View.GONE);
            } else {
                viewHoler.contactDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return businessStaffs.size();
    }

    /**
     * Caches the row's views once per holder so binding does not repeat findViewById.
     */
    public class ViewHoler extends RecyclerView.ViewHolder{
        TextView participantImageLabel;
        TextView participantName;
        TextView participantNumber;
        ImageView participantImage;
        View contactDivider;

        public ViewHoler(View itemView) {
            super(itemView);
            participantImageLabel = itemView.findViewById(R.id.contactImageLabel);
            participantName = itemView.findViewById(R.id.contactName);
            participantNumber = itemView.findViewById(R.id.contactPhoneNumber);
            participantImage = itemView.findViewById(R.id.contactImage);
            contactDivider = itemView.findViewById(R.id.contactDivider);
        }
    }

    public TagParticipantsListAdapter(ArrayList<BusinessStaff> businessStaffs, Context myActivity) {
        this.businessStaffs = businessStaffs;
        this.myActivity = myActivity;
    }

    /**
     * Keeps the new list by reference and then rebinds every visible row; later changes to that
     * same list show only after another notify call.
     */
    public void updateParticipantsList(ArrayList<BusinessStaff> businessStaffs) {
        this.businessStaffs = businessStaffs;
        notifyDataSetChanged();
    }

}
