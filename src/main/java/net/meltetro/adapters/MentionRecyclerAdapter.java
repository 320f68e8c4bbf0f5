/*
 * Adapter for a RecyclerView that lists group members to pick for a mention. The shown list,
 * groupMemberArrayList, is swapped out by the setter or by the filter, which draws its matches
 * from searchResultList. Tapping a row passes that member's jid and name to chatActivityInterface
 * and appends the member to selectedGroupMember. The application reference is captured in
 * onCreateViewHolder and read in onBindViewHolder, so binding relies on RecyclerView creating a
 * holder before binding it.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.interfaces.ChatActivityInterface;
import net.meltetro.model.GroupMember;
import net.meltetro.util.General;

public class MentionRecyclerAdapter extends RecyclerView.Adapter<MentionRecyclerAdapter.ViewHolder> implements Filterable{
    /**
     * Rows shown and the list clicks resolve against; replaced by the constructor,
     * setGroupMemberArrayList and publishResults.
     */
    private ArrayList<GroupMember> groupMemberArrayList = new ArrayList<>();
    /**
     * Grows by one entry per tap and is never cleared here, so tapping the same member twice
     * stores it twice.
     */
    private ArrayList<GroupMember> selectedGroupMember = new ArrayList<>();
    /**
     * Pool the filter searches; an empty query publishes this very list object as the shown list.
     */
    private ArrayList<GroupMember> searchResultList = new ArrayList<>();
    private Context context;
    private ChatActivityInterface chatActivityInterface;
    /**
     * Stays 0 until a filter result has been published.
     */
    private int resultSize = 0;
    private XunApplication application;
    private String parentActivity = "";

    public MentionRecyclerAdapter(ArrayList<GroupMember> groupMemberArrayList, Context context, ChatActivityInterface chatActivityInterface, ArrayList<GroupMember> searchResultList, String parentActivity) {
        this.groupMemberArrayList = groupMemberArrayList;
        this.context = context;
        this.chatActivityInterface = chatActivityInterface;
        this.searchResultList = searchResultList;
        this.parentActivity = parentActivity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_mention, parent, false);
        // Stored for onBindViewHolder, which needs the screen density and default color from it.
        application = ((XunApplication) parent.getContext().getApplicationContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Text color depends on which screen hosts the list; any other parentActivity value leaves
        // the color the layout gave.
        if(parentActivity.equals("VideoEditActivity") || parentActivity.equals("PhotoEditActivity")){
            holder.userName.setTextColor(context.getResources().getColor(R.color.white));

        }else if(parentActivity.equals("Chat2Activity")){
            holder.userName.setTextColor(context.getResources().getColor(R.color.black));
        }

        GroupMember groupMember = groupMemberArrayList.get(position);

        if (!groupMember.getMemberName().equals("")) {
            holder.userName.setText(groupMember.getMemberName());
        } else {
            holder.userName.setText("");
        }

        // Members in contacts have their nickname line hidden; everyone else shows it.
        if(groupMember.isInContact()){
            holder.userNickname.setVisibility(View.GONE);
        } else {
            holder.userNickname.setVisibility(View.VISIBLE);
        }

        // Without an image path, both picture and initial are cleared so a recycled row does not
        // keep the previous member's picture.
        if (groupMember.getMemberImagePath() != null) {
            General.displayPersonalPicture(context, application.getScreenDensity(), holder.userInitial,
                    holder.userImage, General.readImageFile(groupMember.getMemberImagePath()),
                    groupMember.getMemberName(), application.getDefaultColor(), null);
        } else {
            holder.userImage.setImageDrawable(null);
            holder.userInitial.setText("");
        }

        // Nickname is shown with a leading tilde, for example "sam" becomes "~sam".
        if(!groupMember.getMemberNickname().equals("")){
            holder.userNickname.setText("~"+groupMember.getMemberNickname());
        }else{
            holder.userNickname.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return groupMemberArrayList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercasing both the query and each name makes the match case-insensitive: query
                // "AN" matches "Joanna".
                String currentSearch = constraint.toString().toLowerCase();
                final FilterResults results = new FilterResults();

                // No text typed means every member in searchResultList is offered.
                if (currentSearch.isEmpty()) {
                    results.values = searchResultList;
                    results.count = searchResultList.size();
                }

                else {
                    final ArrayList<GroupMember> searchResultsList = new ArrayList<>();

                    // Matching is by name substring only; nicknames are not searched.
                    for (GroupMember userDataObject: searchResultList) {
                        if (userDataObject.getMemberName().toLowerCase().contains(currentSearch)) {
                            searchResultsList.add(userDataObject);
                        }
                    }

                    results.values = searchResultsList;
                    results.count = searchResultsList.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the main thread after performFiltering; from here on,
                // clicks index into the new list.
                groupMemberArrayList = (ArrayList<GroupMember>) results.values;
                // Keeps the match count so callers can read it through getResultSize, for example
                // to decide whether to show the list at all.
                resultSize = results.count;

                notifyDataSetChanged();
            }
        };

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        EmojiTextView userName;
        TextView userInitial;
        EmojiTextView userNickname;
        RelativeLayout memberRow;
        LinearLayout userNameLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.userImage);
            userName = itemView.findViewById(R.id.userName);
            userInitial = itemView.findViewById(R.id.userInitial);
            userNickname = itemView.findViewById(R.id.userNickname);
            memberRow = itemView.findViewById(R.id.memberRow);
            userNameLayout = itemView.findViewById(R.id.userNameLayout);

            memberRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A holder that is being removed or awaits a layout pass after
                    // notifyDataSetChanged has no position, so the tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    chatActivityInterface.selectedMemberToMention(groupMemberArrayList.get(position).getMemberJid(),
                            groupMemberArrayList.get(position).getMemberName());
                    selectedGroupMember.add(groupMemberArrayList.get(position));
                }
            });
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the rows change on screen only after the caller or a
     * later filter refreshes the adapter.
     */
    public void setGroupMemberArrayList(ArrayList<GroupMember> groupMemberArrayList) {
        this.groupMemberArrayList = groupMemberArrayList;
    }

    public ArrayList<GroupMember> getSelectedGroupMember() {
        return selectedGroupMember;
    }

    /**
     * Only affects filter runs started after this call; the rows already shown stay as they are.
     */
    public void setSearchResultList(ArrayList<GroupMember> searchResultList) {
        this.searchResultList = searchResultList;
    }

    /**
     * Number of matches from the most recent filter run, or 0 if none has been published.
     */
    public int getResultSize() {
        return resultSize;
    }
}
