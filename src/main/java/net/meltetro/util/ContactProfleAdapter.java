/*
 * Supplies ListView rows for a list of groups, each showing a rounded group image or a default
 * picture, the group name, a member-list text, and a divider that is hidden on the last row.
 * getView inflates a row only when no recycled view is given and stores a ViewHolder in the view's
 * tag, so recycled rows reuse their looked-up child views. Items come straight from the listData
 * list, and the item id is the position.
 */
package net.meltetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Group;
import net.meltetro.model.GroupMember;

public class ContactProfleAdapter extends BaseAdapter {

    public ArrayList<Group> listData;
    private String tag = this.getClass().getSimpleName();
    private final XunApplication application;
    public ArrayList<GroupMember> memberlist;

    /**
     * The list is stored unchecked, so its elements must be Group objects; a wrong type shows up
     * only when getView reads that item. The list must not be null, because its size is logged
     * here.
     */
    public ContactProfleAdapter(ArrayList listData,Context context) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
        this.application = (XunApplication) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Builds the row view for a group; the row is filled in for new and recycled views alike. */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Log.i(tag, "getView (" + position + ")");

        XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        final ViewHolder viewHolder;
        // Text colours are set only when a row is first inflated, since recycled rows keep them.
        // API 23 and later use the getColor overload that takes a theme, passing null, and older
        // versions use the one-argument form.
        if (convertView == null) {
             convertView = LayoutInflater.from(application.getBaseContext()).inflate(R.layout.adapter_contact_name, null);

             viewHolder = new ViewHolder();
             convertView.setTag(viewHolder);
            viewHolder.groupImage = convertView.findViewById(R.id.contactImage);
            viewHolder.groupImage.setTag(position);
            viewHolder.groupName = convertView.findViewById(R.id.contactName);
            viewHolder.memberList = convertView.findViewById(R.id.contactPhoneNumber);
            viewHolder.contactDivider = convertView.findViewById(R.id.contactDivider);

            if (Build.VERSION.SDK_INT >= 23) {
                viewHolder.groupName.setTextColor(parent.getResources().getColor(R.color.xun_black, null));
                viewHolder.memberList.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey, null));
            } else {
                viewHolder.groupName.setTextColor(parent.getResources().getColor(R.color.xun_black));
                viewHolder.memberList.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey));
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
               // The image bytes are decoded again on every call, then rounded through
               // General.getRoundedCornerBitmap. A group without an image gets the default
               // picture, which also replaces any bitmap left on a recycled view.
               if (listData.get(position).getGroupImage() != null) {
                   Bitmap bitmap = BitmapFactory.decodeByteArray(listData.get(position).getGroupImage(), 0, listData.get(position).getGroupImage().length);
                   bitmap = General.getRoundedCornerBitmap(bitmap);
                   viewHolder.groupImage.setImageBitmap(bitmap);
               } else {
                   viewHolder.groupImage.setImageResource(R.drawable.group_default_pic);
               }

             viewHolder.memberList.setText(listData.get(position).getMemberLsits());
             viewHolder.groupName.setText(listData.get(position).getGroupName());

            // With 3 groups, the rows at positions 0 and 1 show the divider and row 2 hides it.
            // The else branch restores the divider on a recycled view that was last used as the
            // final row.
            if( position == listData.size()-1 ){
                viewHolder.contactDivider.setVisibility(View.GONE);
            } else {
                viewHolder.contactDivider.setVisibility(View.VISIBLE);
            }

        return convertView;
    }

    /**
     * Holds the child views found when a row is inflated, so getView can fill a recycled row
     * without searching again.
     */
    class ViewHolder {
        ImageView groupImage;
        TextView groupName;
        TextView memberList;
        View contactDivider;
    }

}
