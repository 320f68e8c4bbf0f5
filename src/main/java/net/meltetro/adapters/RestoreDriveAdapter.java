/*
 * Fills a ListView with one row per cloud backup, showing the device name and model and the backup
 * time reformatted for display. Each row's text views are cached in a ViewHolder kept in the row's
 * tag, so recycled rows skip the findViewById lookups.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.model.RestoreDriveDataModel;

public class RestoreDriveAdapter extends ArrayAdapter<RestoreDriveDataModel> implements View.OnClickListener{

    private ArrayList<RestoreDriveDataModel> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView backupDateTimeTV;
        TextView backupDeviceNameTV;
    }

    public RestoreDriveAdapter(ArrayList<RestoreDriveDataModel> data, Context context) {
        super(context, R.layout.drive_backup_detail_row, data);
        this.dataSet = data;
        this.mContext=context;
    }

    @Override
    public void onClick(View v) {

    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        RestoreDriveDataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A new row is inflated and its holder is stored in the tag. A recycled row gives back the
        // holder that was stored when it was first inflated.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.drive_backup_detail_row, parent, false);
            viewHolder.backupDateTimeTV = convertView.findViewById(R.id.backupDateTime);
            viewHolder.backupDeviceNameTV = convertView.findViewById(R.id.backupDeviceName);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }
        lastPosition = position;

        // Name and model are joined with one space. A null part shows up as the text "null", as
        // string concatenation does.
        String backupDeviceNameModel = dataModel.getBackupDeviceName() + " " + dataModel.getBackupDeviceModel();

        viewHolder.backupDeviceNameTV.setText(backupDeviceNameModel);


        try {
            // The stored text must carry a numeric zone offset such as "+0800". It is shown in the
            // device's default time zone on a 12-hour clock, so hour 13 becomes 01 with PM.
            Date backupDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(dataModel.getBackupDateTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            String backupDateStr =  dateFormat.format(backupDate);
            viewHolder.backupDateTimeTV.setText(backupDateStr);

        } catch (ParseException e) {
            e.printStackTrace();
            viewHolder.backupDateTimeTV.setText(dataModel.getBackupDateTime());
        }
        // Return the completed view to render on screen
        return result;
    }



    @Override
    public int getCount() {
        // The count comes from the same list that was given to the ArrayAdapter constructor.
        return dataSet.size();
    }
}
