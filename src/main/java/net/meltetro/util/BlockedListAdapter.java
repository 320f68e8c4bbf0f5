/*
 * Feeds an AdapterView with rows of blocked users, each showing a picture or label, a name, a
 * number and a divider. getCount and getItem read straight from the list given to the constructor.
 * getView inflates a row once, caches its child views in a ViewHolder tag, then fills them from
 * the BlockedUser at that position on every call.
 */
package net.meltetro.util;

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
import net.meltetro.model.BlockedUser;

public class BlockedListAdapter extends BaseAdapter {
    private ArrayList<BlockedUser> listData;
    private String tag = this.getClass().getSimpleName();

    /**
     * Keeps the caller's list reference rather than a copy, and a null list throws here because
     * its size is logged.
     */
    public BlockedListAdapter(ArrayList<BlockedUser> listData) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return this.listData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they do not stay with an item when items are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(tag, "getView (" + position + ")");
        View view = convertView;
        ViewHolder viewHolder = new ViewHolder();

        XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        // Only a new row is inflated and searched with findViewById; a recycled row reuses the
        // views stored in its tag.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_blocked_list, null);
            viewHolder.blockedImage = view.findViewById(R.id.blockedContactImage);
            viewHolder.blockedImageLabel = view.findViewById(R.id.blockedContactImageLabel);
            viewHolder.blockedName = view.findViewById(R.id.blockedName);
            viewHolder.blockedMobile = view.findViewById(R.id.blockedMobile);
            viewHolder.blockedDivider = view.findViewById(R.id.blockedDivider);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        //Loading Picture
        General.displayPersonalPicture(parent.getContext().getApplicationContext(), application.getScreenDensity(),
                viewHolder.blockedImageLabel, viewHolder.blockedImage, this.listData.get(position).getImage(), this.listData.get(position).getName(), null, null);

        // Every field is set on every call, because a recycled row still shows the previous user's
        // values.
        viewHolder.blockedName.setText(this.listData.get(position).getName());
        viewHolder.blockedMobile.setText(this.listData.get(position).getBlockedContactNumber());

        // Hide last divider
        if (position == listData.size() - 1) {
            // Visibility is set both ways because recycled rows keep their last state; with 3
            // users, position 2 hides the divider and positions 0 and 1 show it.
            viewHolder.blockedDivider.setVisibility(View.GONE);
        } else {
            viewHolder.blockedDivider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    class ViewHolder {
        ImageView blockedImage;
        TextView blockedImageLabel, blockedName, blockedMobile;
        View blockedDivider;
    }
}
