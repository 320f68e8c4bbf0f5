/*
 * Fills each row of a list view from the Tag at that position, reusing recycled row views, and
 * also offers a static helper that computes a grid column count. getView delegates the
 * picture-or-initials display to General.displayBusinessDepartment. It turns escaped "\n"
 * sequences in the last message into real line breaks. It shows or hides the time, the unread
 * badge and the mute icon from the tag's fields and the muted flag given at construction. The list
 * is held by reference, so changes to it appear once notifyDataSetChanged makes the view re-read
 * rows.
 */
package net.meltetro.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Tag;

/**
 * List rows of a business's departments (tags): picture or initials, name, last message, its
 * time, unread count, and the mute icon when the tag or the whole business is muted.
 */
public class BusinessDepartmentChatroomListAdapter extends BaseAdapter {

    private String tag = getClass().getSimpleName();

    /**
     * This is the caller's list itself, not a copy; getCount and getView read it directly.
     */
    private ArrayList<Tag> listData;
    /**
     * Fixed at construction. When true, every row shows the mute icon whatever the tag's own
     * setting.
     */
    private boolean businessMuted;
    private Context context;
    private XunApplication application;

    public BusinessDepartmentChatroomListAdapter(ArrayList<Tag> listData, boolean businessMuted, Context context) {
        this.listData = listData;
        this.businessMuted = businessMuted;
        this.context = context;
        this.application = (XunApplication) context.getApplicationContext();
    }

    /**
     * How many columns of columnWidthDp fit across the screen.
     */
    public static int calculateNoOfColumns(Context context, int columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: 1080 pixels at density 3.0 is 360dp; with columnWidthDp 100 that is 3.6, cast
        // down to 3 columns. Math.max keeps the result at least 1 when the screen is narrower than
        // one column. A columnWidthDp of 0 makes the division Infinity, which casts to
        // Integer.MAX_VALUE.
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return Math.max(1, (int) (screenWidthDp / columnWidthDp));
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
        // The position doubles as the id, so an id follows the row slot, not the tag in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row or null, and a layout is inflated only when it is null.
        // Because rows are reused, each visibility below is set in both branches; otherwise a row
        // would keep the previous tag's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_business_department_chatroom, parent, false);
        }
        Tag businessTag = listData.get(position);

        TextView userInitial = convertView.findViewById(R.id.userInitial);
        ImageView userPhoto = convertView.findViewById(R.id.userPhoto);
        TextView userName = convertView.findViewById(R.id.userName);
        TextView lastMsg = convertView.findViewById(R.id.lastMsg);
        TextView lastMsgTime = convertView.findViewById(R.id.lastMsgTime);
        TextView notificationCounter = convertView.findViewById(R.id.notificationCounter);
        View notificationBackground = convertView.findViewById(R.id.notificationBackground);
        ImageView muteNotification = convertView.findViewById(R.id.muteNotification);

        General.displayBusinessDepartment(context.getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto,
                businessTag.getTagImageInByte(), businessTag.getTagName(), businessTag.getTagDefaultColor());
        userName.setText(businessTag.getTagName());
        // The stored message holds backslash and n as two characters; replace turns each such pair
        // into a line break. A null message shows as empty.
        lastMsg.setText(businessTag.getTagLastMsg() == null ? "" : businessTag.getTagLastMsg().replace("\\n", "\n"));

        // A timestamp of 0 hides the time. Otherwise, when the formatted date equals "Today", it
        // is replaced by the time difference from now; any other label is shown as returned.
        if (businessTag.getTagLastMsgTimestamp() != 0) {
            lastMsgTime.setVisibility(View.VISIBLE);
            String date = DateTimeFormatting.getDateForChatroomList(businessTag.getTagLastMsgTimestamp());
            lastMsgTime.setText(date.equals("Today")
                    ? DateTimeFormatting.getTimeDifference(businessTag.getTagLastMsgTimestamp(), System.currentTimeMillis()) : date);
        } else {
            lastMsgTime.setVisibility(View.GONE);
        }

        // Zero or a negative count hides the badge background; only a positive count sets the
        // counter text.
        if (businessTag.getTagUnread() > 0) {
            notificationBackground.setVisibility(View.VISIBLE);
            notificationCounter.setText(String.valueOf(businessTag.getTagUnread()));
        } else {
            notificationBackground.setVisibility(View.GONE);
        }

        muteNotification.setVisibility(businessMuted || businessTag.isMuted() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
