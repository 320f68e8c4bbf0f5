/*
 * Lists tags with the storage each one uses, in the same row layout as the chatroom storage list:
 * tag picture, tag name, memory size and message count. A new row is inflated on every getView
 * call, so the holder is local and never stored as a tag. Any pending Picasso request on the image
 * view is cancelled before the department picture helper draws the picture. Sizes use 1024-based
 * units and counts get a locale thousands separator.
 */
package net.meltetro.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Tag;

public class StorageUsageTagAdapter extends BaseAdapter
{
    private String tag = this.getClass().getSimpleName();

    private Context context;
    private XunApplication application;
    public ArrayList<Tag> listData;
    public int textMessageCounter = 0;

    /**
     * Elements are read as Tag in getView, so the list must hold only Tag objects.
     */
    public StorageUsageTagAdapter(ArrayList listData, Context context)
    {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
        this.context = context;
        this.application = (XunApplication) context.getApplicationContext();
    }

    public int getCount()
    {
        return listData.size();
    }

    public Object getItem(int position)
    {
        return listData.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    class ViewHolder
    {
        ImageView chatroomImage;
        TextView chatroomName;
        TextView chatroomImageLabel;
        TextView memoryUsed;
        TextView chatMessageCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = new ViewHolder();
        final XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_storage_usage, null);
        viewHolder.chatroomImageLabel = convertView.findViewById(R.id.chatroomImageLabel);
        viewHolder.chatroomImage = convertView.findViewById(R.id.chatroomImage);
        viewHolder.chatroomName =  convertView.findViewById(R.id.chatroomName);
        viewHolder.memoryUsed = convertView.findViewById(R.id.memoryUsed);
        viewHolder.chatMessageCount = convertView.findViewById(R.id.chatMessageCount);
        // The count is always followed by "Messages", whatever its value, so one message reads "1
        // Messages".
        StringBuilder temp = new StringBuilder(addThousandsSeparator(listData.get(position).getTotalMessageCount()));
        temp.append(" ");
        temp.append("Messages");
        viewHolder.chatMessageCount.setText(temp.toString());

        Picasso.with(parent.getContext().getApplicationContext()).cancelRequest(viewHolder.chatroomImage);

        try
        {
            // Picture errors are printed and the name, size and count are still set.
            General.displayBusinessDepartment(parent.getContext().getApplicationContext(),
                    application.getScreenDensity(), viewHolder.chatroomImageLabel, viewHolder.chatroomImage, listData.get(position).getTagImageInByte(), listData.get(position).getTagName(), listData.get(position).getTagDefaultColor());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        viewHolder.chatroomName.setText(listData.get(position).getTagName());
        viewHolder.memoryUsed.setText(convertStorageDataUnit(listData.get(position).getMemorySize()));

        return convertView;
    }

    /**
     * Each step must exceed 1024 of the smaller unit, with truncating division: 3,000,000,000
     * bytes gives 2929687 KB, then 2861 MB, over 1024, so "2 GB"; zero, negative and up to 1024
     * bytes stay "0 KB".
     */
    private String convertStorageDataUnit(long memorySize)
    {
        String returnResult = "0 KB";
        if(memorySize > 0)
        {
            if(memorySize > 1024) // More than 1 KB
            {
                if((memorySize / 1024) > 1024) // More than 1 MB
                {
                    if(((memorySize / 1024) / 1024) > 1024) // More than 1 GB
                    {
                        StringBuilder temp = new StringBuilder(String.valueOf((memorySize / 1024 / 1024 / 1024)));
                        temp.append(" ").append("GB");
                        returnResult = temp.toString();
                    }
                    else
                    {
                        StringBuilder temp = new StringBuilder(String.valueOf((memorySize / 1024 / 1024)));
                        temp.append(" ").append("MB");
                        returnResult = temp.toString();
                    }
                }
                else
                {
                    StringBuilder temp = new StringBuilder(String.valueOf((memorySize / 1024)));
                    temp.append(" ").append("KB");
                    returnResult = temp.toString();
                }
            }
        }
        return returnResult;
    }

    /**
     * Formats with "%,d", grouping digits by the default locale, e.g. 1234567 becomes "1,234,567"
     * in an English locale.
     */
    private String addThousandsSeparator(int numberA){
        String value = null;

        try {
            value = String.format("%,d", numberA);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return  value;
    }
}
