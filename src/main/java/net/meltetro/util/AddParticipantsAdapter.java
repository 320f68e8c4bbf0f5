/*
 * Supplies ListView rows for choosing participants. Each row shows a contact's picture or a
 * placeholder and a status line: already in the group, blocked, or the formatted number. It also
 * shows a phone-number type label and a marker driven by the contact's selected flag. getView
 * inflates a new row on every call and ignores the view passed in. Phone numbers are parsed from
 * the contact's username against the application's country code.
 */
package net.meltetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;

public class AddParticipantsAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount and getItem read it directly, so changes to the caller's list
     * appear on the next redraw.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    private Context context;
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private String parentFragment;


    private String searchString = "";
    private boolean selectionAction = false;
    private SparseBooleanArray selectedItems;

    public AddParticipantsAdapter(ArrayList<Contact> contactList, Context context) {
        this.contactList = contactList;
        this.context = context;
        application = (XunApplication) context.getApplicationContext();
        selectedItems = new SparseBooleanArray();
    }


    public View getView(final int position, View contactListView, ViewGroup parent) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String isoCode = ((XunApplication) parent.getContext().getApplicationContext()).getCountryCode();

        // A new row view is inflated on every call
        contactListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contact_name, null);
        final AddParticipantsAdapter.ViewHolder holder = new AddParticipantsAdapter.ViewHolder();
        holder.contactListImageLabel = contactListView.findViewById(R.id.contactImageLabel);
        holder.contactListImage = contactListView.findViewById(R.id.contactImage);
        // Tags the image with its row position so the row can be identified from the view.
        holder.contactListImage.setTag(position);
        holder.contactName = contactListView.findViewById(R.id.contactName);
        holder.contactPhoneNo = contactListView.findViewById(R.id.contactPhoneNumber);
        holder.contactType = contactListView.findViewById(R.id.contactType);
        holder.selected = contactListView.findViewById(R.id.selected);
        holder.list = contactListView.findViewById(R.id.list);
        // getColor with a Theme argument exists only from API 23, so older versions use the
        // single-argument form.
        holder.contactName.setTextColor(Build.VERSION.SDK_INT >= 23 ? parent.getResources().getColor(R.color.xun_black, null) : parent.getResources().getColor(R.color.xun_black));
        holder.contactPhoneNo.setTextColor(Build.VERSION.SDK_INT >= 23 ? parent.getResources().getColor(R.color.xun_dark_grey, null) : parent.getResources().getColor(R.color.xun_dark_grey));

        boolean isImageAvailable = contactList.get(position).getHasImage();

        if (isImageAvailable) {
            // Stored image bytes are decoded and rounded before display; contacts without an image
            // get the placeholder instead.
            Bitmap bMap = BitmapFactory.decodeByteArray(contactList.get(position).getImage(), 0, contactList.get(position).getImage().length);
            bMap = General.getRoundedCornerBitmap(bMap);
            holder.contactListImage.setImageBitmap(bMap);
        } else {
            // This is a plain method here, called directly to set the user_pic background as a
            // placeholder.
            onViewRecycled(holder);
        }

        // Precedence of the status line: already in the group first, then blocked, and only
        // otherwise the phone number.
        if (contactList.get(position).isInList()) {
            String name = contactList.get(position).getName();
            holder.contactName.setText(name);
            String alreadyGroup = "Already added to group";
            holder.contactPhoneNo.setText(alreadyGroup);
        } else if (contactList.get(position).isBlock()) {
            String name = contactList.get(position).getName();
            holder.contactName.setText(name);
            String blocked = "The user is blocked,please unblock the user to add";
            holder.contactPhoneNo.setText(blocked);
        } else {
            String name = contactList.get(position).getName();
            holder.contactName.setText(name);

            String formattedPhoneNo = "";
            try {
                // The username, not a separate contact number, is parsed; if parsing fails, the
                // raw username is shown.
                PhoneNumber phoneNumber = phoneUtil.parse(contactList.get(position).getUsername(), isoCode.toUpperCase());
                formattedPhoneNo = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                formattedPhoneNo = contactList.get(position).getUsername();
            }
            holder.contactPhoneNo.setText(formattedPhoneNo);
        }

        // The label starts hidden. Both branches below make it visible, with the library's type
        // name such as MOBILE or FIXED_LINE.
        holder.contactType.setVisibility(View.GONE);
        try {
            PhoneNumber phone = phoneUtil.parse(contactList.get(position).getUsername(), isoCode.toUpperCase());
            PhoneNumberUtil.PhoneNumberType phoneNumberType = phoneUtil.getNumberType(phone);
            holder.contactType.setText(phoneNumberType.toString());
            holder.contactType.setVisibility(View.VISIBLE);
        } catch (NumberParseException e) {
            e.printStackTrace();
            // If the username cannot be parsed, the label falls back to MOBILE.
            holder.contactType.setText(PhoneNumberUtil.PhoneNumberType.MOBILE.toString());
            holder.contactType.setVisibility(View.VISIBLE);
        }

        // The marker follows the contact's own selected flag, so selection survives because every
        // row is rebuilt from the list.
        if (contactList.get(position).isSelected()) {
            holder.selected.setVisibility(View.VISIBLE);
        } else {
            holder.selected.setVisibility(View.GONE);
        }

        return contactListView;
    }

    class ViewHolder {
        TextView contactListImageLabel;
        ImageView contactListImage;
        TextView contactName;
        TextView contactPhoneNo;
        TextView contactType;
        RelativeLayout selected;
        LinearLayout list;
    }

    public void onViewRecycled(ViewHolder holder) {
        holder.contactListImage.setBackgroundResource(R.drawable.user_pic);
    }

    public void setSearchString(String newSearchString) {
        this.searchString = newSearchString;
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it changes whenever items are inserted or removed before it.
        return position;
    }
}
