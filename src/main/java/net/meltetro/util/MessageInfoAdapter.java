/*
 * Feeds a list of group members into list rows that show each member's picture, name and delivered
 * time. Rows reuse a ViewHolder kept in the view's tag. Each getView call refills every field from
 * listData at that position, including the divider, which only the last row hides.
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
import net.meltetro.model.GroupMember;

public class MessageInfoAdapter extends BaseAdapter {
    private final XunApplication application;
    private String tag = this.getClass().getSimpleName();
    /**
     * getCount, getItem and getView read this list directly, so changes to it show once the
     * adapter is redrawn.
     */
    public ArrayList<GroupMember> listData;

    /**
     * The raw list is kept, not copied, and its items are used as GroupMember in getView; logging
     * its size means a null list fails here.
     */
    public MessageInfoAdapter(ArrayList listData, Context context) {

        Log.i(tag,"listData.size() = "+listData.size());
        this.listData = listData;
        application= (XunApplication) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int i) {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order rather than the member.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        Log.i(tag, "getView (" + i + ")");

        XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        // A new view is inflated when none is passed in; a recycled view reuses its holder. Every
        // row is then filled from the member at this position.
        ViewHolder holder;
        // Text colors are set only when a row is inflated, since they never vary by position.
        if (view == null) {

            //no convertView available, need to create a new view
            view = LayoutInflater.from(application.getBaseContext())
                    .inflate(R.layout.adapter_contact_name, null);

            holder = new ViewHolder();
            view.setTag(holder);

            holder.memberImage = view.findViewById(R.id.contactImage);
            // The position tag is set only at inflation, so a recycled row keeps the position it
            // was first built for.
            holder.memberImage.setTag(i);

            holder.memberName = view.findViewById(R.id.contactName);
            holder.deliveredTime = view.findViewById(R.id.contactPhoneNumber);
            holder.memberDivider = view.findViewById(R.id.contactDivider);

            // API 23 added the getColor overload that takes a theme; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.memberName.setTextColor(parent.getResources().getColor(R.color.xun_black, null));
                holder.deliveredTime.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey, null));
            } else {
                holder.memberName.setTextColor(parent.getResources().getColor(R.color.xun_black));
                holder.deliveredTime.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey));
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }
            // Image bytes are decoded on every bind and passed to General.getRoundedCornerBitmap.
            // Members with no bytes get the default picture, which also replaces a recycled row's
            // old image.
            if(listData.get(i).getMemberImage()!= null){

                Bitmap rounderBitmap =  General.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(listData.get(i).getMemberImage(), 0, listData.get(i).getMemberImage().length));
                holder.memberImage.setImageBitmap(rounderBitmap);
            }
            else {
                holder.memberImage.setImageResource(R.drawable.user_pic);

            }
            holder.deliveredTime.setText(listData.get(i).getGetDeliveredTime());
            holder.memberName.setText(listData.get(i).getMemberName());
            Log.i(tag,"trr=>"+ listData.get(i).getMemberName());
            // Visibility is set in both branches because a recycled row may still carry the last
            // row's GONE state.
            if(i==listData.size()-1) {
                holder.memberDivider.setVisibility(View.GONE);
            } else {
                holder.memberDivider.setVisibility(View.VISIBLE);
            }

        return view;
    }

    class ViewHolder {

        ImageView memberImage;
        TextView memberName;
        TextView deliveredTime;
        View memberDivider;
    }

}
