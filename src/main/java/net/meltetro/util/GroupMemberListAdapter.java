/*
 * Builds a ListView row for each group member, showing a picture, a display name, an optional
 * nickname and an admin badge. getView reads the member at the row's position and lets
 * General.displayPersonalPicture fill the photo and its label from the member's image and name. It
 * marks the current user's own row as "You" by comparing the local part of the member's JID with
 * the app's username. Members come from the list passed to the constructor and are read in place.
 */
package net.meltetro.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.GroupMember;

public class GroupMemberListAdapter extends BaseAdapter {
    private ArrayList<GroupMember> members = new ArrayList<GroupMember>();
    private Context context;
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private String parentFragment;
    private String searchString = "";

    public GroupMemberListAdapter(ArrayList<GroupMember> members, String searchString, Context context) {
        this.members = members;
        this.context = context;
        this.searchString = searchString;
        this.application = (XunApplication) context.getApplicationContext();
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final XunApplication app = (XunApplication) parent.getContext().getApplicationContext();
        ViewHolder holder;

        PhoneNumberUtil.getInstance();

        // A fresh row view is inflated on every call
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View convertView2 = layoutInflater.inflate(R.layout.adapter_group_member_list,
                null);
        holder = new ViewHolder();
        holder.memberImage = convertView2.findViewById(R.id.memberImage);
        holder.memberImageLabel = convertView2.findViewById(R.id.memberImageLabel);
        holder.memberName = convertView2.findViewById(R.id.memberName);
        holder.memberType = convertView2.findViewById(R.id.memberType);
        holder.memberNickname = convertView2.findViewById(R.id.nickName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.memberName.setTextColor(parent.getResources().getColor(R.color.xun_black, null));
            holder.memberNickname.setTextColor(parent.getResources().getColor(R.color.xun_grey,null));
        } else {
            holder.memberName.setTextColor(parent.getResources().getColor(R.color.xun_black));
            holder.memberNickname.setTextColor(parent.getResources().getColor(R.color.xun_grey));
        }

        // Cancels any Picasso load still aimed at this image view before a new picture is
        // requested for it.
        Picasso.with(context).cancelRequest(holder.memberImage);
        Log.i("tag","eee=>"+members.get(position).getMemberImage());
        General.displayPersonalPicture(context, app.getScreenDensity(), holder.memberImageLabel,
                holder.memberImage, members.get(position).getMemberImage(), members.get(position).getMemberName(), null,
                null);
        // Compares the part of the JID before "@", so "alice@host" gives "alice"; a JID without
        // "@" is compared whole.
        if (members.get(position).getMemberJid().split("@")[0].equals(app.getUsername())) {
            holder.memberName.setText("You");
        } else {
            // A null name leaves the name view with the layout's text.
            if (members.get(position).getMemberName() != null){
                holder.memberName.setText(members.get(position).getMemberName().toString());
            }
        }

        // The nickname is shown with a "~" prefix, such as "~Ally"; a null or empty nickname hides
        // the view so it takes no space.
        if(members.get(position).getMemberNickname() != null && !members.get(position).getMemberNickname().equals("")){
           holder.memberNickname.setVisibility(View.VISIBLE);
           holder.memberNickname.setText("~"+members.get(position).getMemberNickname().toString());
        } else {
           holder.memberNickname.setVisibility(View.GONE);
       }

        // Only the exact string "Admin" shows the badge; memberType must not be null here.
        if (members.get(position).getMemberType().equals("Admin")) {
            holder.memberType.setVisibility(View.VISIBLE);
        } else {
            holder.memberType.setVisibility(View.GONE);
        }

        return convertView2;
    }

    /**
     * A new holder is made for each row and is not kept on the view.
     */
    class ViewHolder {
        ImageView memberImage;
        TextView memberImageLabel, memberName, memberType;
        EmojiTextView memberNickname;
        TextView memberDescription;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public GroupMember getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position.
        return position;
    }

    /**
     * Stores the text only; the list is not refreshed here.
     */
    public void setSearchString(String searchString) {this.searchString = searchString;
    }
}
