/*
 * Builds the rows of an indexed contact list. Each row shows a contact's picture, name, phone
 * number formatted in international style using the application's country code, the number's line
 * type, and a selection marker. getView inflates a new row on every call and reads from the
 * contact list passed to the constructor. Section lookups go to an AlphabetSection that reads
 * contact names through getComponentName and the size through getCount.
 */
package net.meltetro.util;

import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sylversky.indexablelistview.scroller.Indexer;
import com.sylversky.indexablelistview.section.AlphabetSection;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;

public class NewGroupAdapter extends BaseAdapter implements Indexer {
    /**
     * The constructor replaces this empty list with the caller's own list without copying it, so
     * later edits to that list change what getCount and getView return.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    private Context context;
    private SparseBooleanArray selectedItems;
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private String parentFragment;
    private String searchString = "";
    private AlphabetSection alphabetSection;

    public NewGroupAdapter(ArrayList<Contact> contactList, Context context) {
        this.contactList = contactList;
        this.context = context;
        // The section helper is given this adapter as its Indexer, so it reads names and counts
        // through the methods below.
        this.alphabetSection = new AlphabetSection(this);
        this.application = (XunApplication) context.getApplicationContext();
        this.selectedItems = new SparseBooleanArray();
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        final XunApplication application = (XunApplication) parent.getContext().getApplicationContext();
        final String mCountryCode = application.getCountryCode();
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        View v = convertView;

        // convertView is overwritten here, so a recycled row is never reused; a new layout is
        // inflated each time, and no state from an earlier row can carry over.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contact_name, null);

        final ViewHolder holder = new ViewHolder();
        holder.contactListImageLabel = v.findViewById(R.id.contactImageLabel);
        holder.contactListImage = v.findViewById(R.id.contactImage);
        // Tags the avatar view with its row position.
        holder.contactListImage.setTag(index);
        holder.contactName = v.findViewById(R.id.contactName);
        holder.contactPhoneNo = v.findViewById(R.id.contactPhoneNumber);
        holder.contactType = v.findViewById(R.id.contactType);
        holder.selected = v.findViewById(R.id.selected);
        holder.list = v.findViewById(R.id.list);

        // getColor(int, Theme) exists only from API 23 (M); older versions use the one-argument
        // form, which resolves the same color resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black, null));
            holder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey, null));
        } else {
            holder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black));
            holder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey));
        }

        General.displayPersonalPicture(context, application.getScreenDensity(), holder.contactListImageLabel,
                holder.contactListImage, contactList.get(index).getImage(), contactList.get(index).getName(), null, null);

        if (contactList.get(index).isBlock()) {
            holder.contactName.setText(contactList.get(index).getName());
            holder.contactPhoneNo.setText("The user is block, please unblock the user to continue");

        } else {
            holder.contactName.setText(contactList.get(index).getName());
            String pNumber;
            try {
                // The uppercased country code, for example "us" becoming "US", is the default
                // region for numbers written without a leading plus sign. If parsing fails, the
                // raw username is shown instead.
                pNumber = phoneUtil.format(phoneUtil.parse(contactList.get(index).getUsername(), mCountryCode.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                pNumber = contactList.get(index).getUsername();
            }
            holder.contactPhoneNo.setText(pNumber);
        }
        // The type label is hidden first, but both the success and the failure branch below make
        // it visible again.
        holder.contactType.setVisibility(View.GONE);
        try {
            // The username is parsed a second time. The enum name of its line type, such as
            // FIXED_LINE_OR_MOBILE, becomes the label, and a parse failure falls back to the
            // MOBILE label.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(contactList.get(index).getUsername(), mCountryCode.toUpperCase());
            PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.getNumberType(numberProto);
            holder.contactType.setText(numberType.toString());
            holder.contactType.setVisibility(View.VISIBLE);
        } catch (NumberParseException e) {
            e.printStackTrace();
            holder.contactType.setText(PhoneNumberUtil.PhoneNumberType.MOBILE.toString());
            holder.contactType.setVisibility(View.VISIBLE);
        }
        // The marker follows the Contact's own selected flag, not the selectedItems array.
        if (contactList.get(index).isSelected()) {
            holder.selected.setVisibility(View.VISIBLE);
        } else {
            holder.selected.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Groups the views found in one inflated row for use within a single getView call.
     */
    class ViewHolder {
        ImageView contactListImage;
        TextView contactListImageLabel;
        TextView contactName;
        TextView contactPhoneNo;
        TextView contactType;
        ListView contactList;
        RelativeLayout selected;
        LinearLayout list;
    }

    /**
     * Restores the avatar's default user picture as its background.
     */
    public void onViewRecycled(ViewHolder holder) {
        holder.contactListImage.setBackgroundResource(R.drawable.user_pic);
    }

    public void setSearchString(String search) {
        searchString = search;
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Contact getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0, whatever its name.
        return 0;
    }

    @Override
    public String getComponentName(int i) {
        // Gives the name at position i as the text the alphabetical index works from.
        return contactList.get(i).getName();
    }

    @Override
    public int getPositionForSection(int sectionInt) {
        // Passes the current count so the lookup covers the whole list as it is now.
        return alphabetSection.getPositionForSection(sectionInt, this.getCount());
    }

    @Override
    public Object[] getSections() {
        return alphabetSection.getArraySections();
    }

}
