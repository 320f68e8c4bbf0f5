/*
 * Lists chatrooms with the storage each one uses, filling a row with the chatroom picture, name,
 * memory size and message count. Rows are reused through convertView with their ViewHolder kept as
 * the view tag, so every field is written again on each call. Business chatrooms use the business
 * picture helper, others the personal one, and the wallet notification chatroom gets a fixed
 * title. Sizes and counts are formatted by the two private helpers.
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

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Chatroom;

public class StorageUsageAdapter extends BaseAdapter
{
    private String tag = this.getClass().getSimpleName();

    private Context context;
    private XunApplication application;
    public ArrayList<Chatroom> listData;
    public int textMessageCounter = 0;

    /**
     * The raw list is stored as ArrayList<Chatroom>, so a non-Chatroom element fails with
     * ClassCastException in getView.
     */
    public StorageUsageAdapter(ArrayList listData, Context context)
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
        View chatroomDivider;
        TextView chatMessageCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        String phoneNumber = this.listData.get(position).getID().split("\\@")[0];

        ViewHolder viewHolder = new ViewHolder();
        final XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        // Only a new row inflates the layout and looks up its views; a recycled row takes back the
        // holder saved here as its tag.
        if (convertView == null)
        {
            System.out.println("called convertView null");
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_storage_usage, null);
            viewHolder.chatroomImageLabel = convertView.findViewById(R.id.chatroomImageLabel);
            viewHolder.chatroomImage = convertView.findViewById(R.id.chatroomImage);
            viewHolder.chatroomName =  convertView.findViewById(R.id.chatroomName);
            viewHolder.memoryUsed = convertView.findViewById(R.id.memoryUsed);
            viewHolder.chatMessageCount = convertView.findViewById(R.id.chatMessageCount);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
            System.out.println("called convertView not null");
        }

        // Cancels any Picasso request still targeting this recycled image view, so an earlier
        // row's picture cannot land after the new one is set.
        Picasso.with(parent.getContext().getApplicationContext()).cancelRequest(viewHolder.chatroomImage);

        if (listData.get(position).getType().equals("business"))
        {
            // Errors from the business picture helper are printed and the row is still drawn; the
            // personal branch below has no such guard.
            try
            {
                General.displayBusinessPicture(parent.getContext().getApplicationContext(),
                        application.getScreenDensity(), viewHolder.chatroomImageLabel, viewHolder.chatroomImage, listData.get(position).getImage(), listData.get(position).getName());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            General.displayPersonalPicture(parent.getContext().getApplicationContext(),
                    application.getScreenDensity(), viewHolder.chatroomImageLabel, viewHolder.chatroomImage, listData.get(position).getImage(), listData.get(position).getName(), listData.get(position).getDefaultColor(), listData.get(position).getID());
        }

        viewHolder.memoryUsed.setText(messageForSize(Long.valueOf(listData.get(position).getMemorySize())));
        // The chatroom whose ID equals the build-configured wallet JID is titled "Wallet
        // Notifications" instead of its stored name.
        if (this.listData.get(position).getID().equals(BuildConfig.crypto_wallet_chatroom_jid))
        {
            viewHolder.chatroomName.setText("Wallet Notifications");
        }
        else
        {
            viewHolder.chatroomName.setText(listData.get(position).getName());
        }

        // Only counts above 1 take the plural, so 0 shows as "0 Message".
        if (this.listData.get(position).getTotalMessages() > 1) {
            viewHolder.chatMessageCount.setText(addThousandsSeparator(this.listData.get(position).getTotalMessages()).concat(" Messages"));
        }else {
            viewHolder.chatMessageCount.setText(addThousandsSeparator(this.listData.get(position).getTotalMessages()).concat(" Message"));
        }

        return convertView;
    }

    /**
     * Uses 1024-based units with truncating division, and a value must exceed 1024 of a unit to
     * move up: up to 1024 bytes shows "0 KB", 1536 shows "1 KB", 1,048,576 shows "1024 KB", and
     * 5,000,000 gives 4882 KB, over 1024, so "4 MB".
     */
    private String messageForSize(Long size) {

        String newString ="0 KB";

        if(size>0)
        {
            if(size>1024)
            {
                if((size/1024)>1024)
                {
                    if((size/1024/1024)>1024)
                    {
                        newString= String.valueOf((size/1024/1024/1024))+" GB";
                    }
                    else
                    {
                        newString= String.valueOf((size/1024/1024))+" MB";
                    }
                }
                else
                {
                    newString=  String.valueOf(size/1024)+" KB";
                }
            }
            else
            {
                newString= "0 KB";
            }

        } else
        {
            newString= "0 KB";

        }

        return newString;
    }

    /**
     * Groups digits with the default locale's separator, e.g. 12345 becomes "12,345" in an English
     * locale.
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
