/*
 * Feeds a contact list, with an alphabet index, into a ListView. Each row shows the contact's
 * picture or label, the name, and a number line whose content depends on parentFragment. For the
 * add-contact and add-block screens, the number is checked against the blockeduser table and
 * replaced with a notice when blocked; otherwise it is formatted as an international number using
 * the app's country code. Other screens show the raw username. Section lookups go to an
 * AlphabetSection built over this adapter.
 */
package net.meltetro.util;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.sylversky.indexablelistview.scroller.Indexer;
import com.sylversky.indexablelistview.section.AlphabetSection;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;

public class ContactListAdapter extends BaseAdapter implements Indexer {

    /**
     * Replaced by the constructor's list reference, so changes to the caller's list appear once
     * the adapter is redrawn.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Compared with "AddContactFragment" and "AddBlockContactFragment" in getView, so it must be
     * non-null.
     */
    private String parentFragment;
    private AlphabetSection alphabetSection;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Holds one row's child views; getView builds a new holder for every row.
     */
    class ViewHolder{

        ImageView contactListImage;
        TextView contactListImageLabel;
        TextView contactName;
        TextView contactPhoneNo;
        TextView contactType;
    }

    public ContactListAdapter(ArrayList<Contact> contactList , String parentFragment) {
        super();
        this.contactList = contactList;
        this.parentFragment = parentFragment;
        alphabetSection = new AlphabetSection(this);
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
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        XunApplication xunApplication = (XunApplication)parent.getContext().getApplicationContext();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View adapter = inflater.inflate(R.layout.adapter_contact_name, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.contactListImageLabel = adapter.findViewById(R.id.contactImageLabel);
        viewHolder.contactListImage = adapter.findViewById(R.id.contactImage);
        viewHolder.contactListImage.setTag(position);
        viewHolder.contactName = adapter.findViewById(R.id.contactName);
        viewHolder.contactPhoneNo = adapter.findViewById(R.id.contactPhoneNumber);
        viewHolder.contactType = adapter.findViewById(R.id.contactType);

        // getColor(int, Theme) exists only from API 23; older devices use the one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            viewHolder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black, null));
            viewHolder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey, null));
        } else {
            viewHolder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black));
            viewHolder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey));
        }

        General.displayPersonalPicture(xunApplication.getApplicationContext(), xunApplication.getScreenDensity(), viewHolder.contactListImageLabel, viewHolder.contactListImage,
                contactList.get(position).getImage(), contactList.get(position).getName(), null, null);

        viewHolder.contactName.setText(contactList.get(position).getName());

        // when adding or blocking contacts, mark already blocked numbers, otherwise show the formatted number
        if(parentFragment.equals("AddContactFragment") || parentFragment.equals("AddBlockContactFragment")) {
            // Reads the whole blockeduser table again for every row drawn.
            ArrayList<ArrayList<Object>> data = DatabaseHelper.freeStyleSelect("SELECT blocked_number FROM blockeduser");
            if(!data.isEmpty()){
                int len = data.size();
                int i = 0;
                Boolean isBlocked = false;
                // Stops at the first blocked_number equal to the username. Matching is exact
                // string equality, so the same number stored in another format is not treated as
                // blocked.
                do {
                    if(data.get(i).get(0).toString().equals(contactList.get(position).getUsername())) {
                        // if the contact is coming from AddContactFragment
                        if (parentFragment.equals("AddContactFragment")) {
                            isBlocked = true;
                            String text = "Hold To Unblock And Send Message";
                            viewHolder.contactPhoneNo.setText(text);
                        }
                        // if the contact is coming from AddBlockContactFragment
                        else if (parentFragment.equals("AddBlockContactFragment")) {
                            isBlocked = true;
                            String text = "Already Blocked";
                            viewHolder.contactPhoneNo.setText(text);
                        }
                    }
                    i++;
                } while(i < len && !isBlocked);
                if(!isBlocked) {
                    String contactPhoneNumber;
                    try {
                        // The app's country code, upper-cased, is the default region: a number
                        // without a leading + takes that country, and a parse failure falls back
                        // to the raw username.
                        PhoneNumber phoneNumber = phoneNumberUtil.parse(contactList.get(position).getUsername(),
                                xunApplication.getCountryCode().toUpperCase());
                        contactPhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                        contactPhoneNumber = contactList.get(position).getUsername();
                    }

                    viewHolder.contactPhoneNo.setText(contactPhoneNumber);
                }
                if(isBlocked) {
                    isBlocked = false;
                }
            }
            else {
                // An empty blockeduser table means nothing is blocked, so the number is formatted
                // as in the not-blocked case.
                String contactPhoneNumber;
                try {
                    PhoneNumber phoneNumber = phoneNumberUtil.parse(contactList.get(position).getUsername(),
                            xunApplication.getCountryCode().toUpperCase());
                    contactPhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                    contactPhoneNumber = contactList.get(position).getUsername();
                }
                viewHolder.contactPhoneNo.setText(contactPhoneNumber);
            }
        } else {
            // Other screens show the stored username unformatted.
            viewHolder.contactPhoneNo.setText(contactList.get(position).getUsername());
        }
        viewHolder.contactType.setVisibility(View.GONE);

        try {
            PhoneNumber phoneNumber = phoneNumberUtil.parse(contactList.get(position).getUsername(),
                    xunApplication.getCountryCode().toUpperCase());
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return adapter;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position maps to section 0.
        return 0;
    }

    @Override
    public String getComponentName(int position) {
        return contactList.get(position).getName();
    }

    @Override
    public int getPositionForSection(int section) {
        // Delegates to AlphabetSection, passing the current item count.
        return alphabetSection.getPositionForSection(section, getCount());
    }

    @Override
    public Object[] getSections() {
        return alphabetSection.getArraySections();
    }

}
