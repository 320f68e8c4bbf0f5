/*
 * Supplies rows for a contact search list. Each row shows the contact's photo when one is stored,
 * the name with the first match of the search term highlighted, the phone number in international
 * format, and the number's type. getView reads the contact at the given position and formats the
 * number with libphonenumber, using the app's country code as the default region. The search term
 * is set in the constructor and can be replaced through setSearchString; it controls highlighting
 * for rows built afterwards.
 */
package net.meltetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;

public class SearchContactAdapter extends BaseAdapter {

    private XunApplication application;

    private Context context;
    private ArrayList<Contact> contactList = new ArrayList<>();

    /**
     * An empty string means names are shown without highlighting.
     */
    private String searchString = "";

    public SearchContactAdapter(ArrayList<Contact> aContactList, String aSearchString, Context aContext) {
        contactList = aContactList;
        searchString = aSearchString;
        application = (XunApplication) aContext.getApplicationContext();

        context = aContext;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        XunApplication application = (XunApplication)parent.getContext().getApplicationContext();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contact_name, null);

        ViewHolder holder = new ViewHolder();
        holder.contactListImageLabel = convertView.findViewById(R.id.contactImageLabel);
        holder.contactListImage = convertView.findViewById(R.id.contactImage);
        // Stores the row position on the image view.
        holder.contactListImage.setTag(position);
        holder.contactName = convertView.findViewById(R.id.contactName);
        holder.contactPhoneNo = convertView.findViewById(R.id.contactPhoneNumber);
        holder.contactType = convertView.findViewById(R.id.contactType);

        // From Android M on, the theme-aware getColor overload is used with no theme; older
        // versions fall back to the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black, null));
            holder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey, null));
        }
        else {
            holder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black));
            holder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey));
        }

        // The stored bytes are decoded into a bitmap and given rounded corners; contacts without
        // an image keep the layout's default image.
        if(contactList.get(position).getHasImage()) {
            Bitmap bmp = BitmapFactory.decodeByteArray(contactList.get(position).getImage(),
                                                             0,
                                                             contactList.get(position).getImage().length);
            bmp = General.getRoundedCornerBitmap(bmp);
            holder.contactListImage.setImageBitmap(bmp);
        }

        // highlight searched string
        if (this.searchString.equals("")) {
            holder.contactName.setText(contactList.get(position).getName());
        }
        else {
            // Only the name is lowercased, so the search term must already be lowercase to match.
            String fullName = contactList.get(position).getName().toLowerCase();
            if (fullName.contains(this.searchString)) {
                // For the name "Alice" and the term "ce", the lowercased name is "alice",
                // startIndex is 3 and endIndex is 5. The spans then cover "ce" at the same
                // positions in the original-case name; only the first occurrence is highlighted.
                int startIndex = fullName.indexOf(this.searchString);
                int endIndex = this.searchString.length() + startIndex;
                Spannable text = Spannable.Factory.getInstance().newSpannable(contactList.get(position).getName());
                // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the match does not
                // take on the highlight.
                text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.xun_green)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, 0);
                // Enlarges the matched characters to 110% of the surrounding text size.
                text.setSpan(new RelativeSizeSpan(1.1f), startIndex, endIndex,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.contactName.setText(text, TextView.BufferType.SPANNABLE);

            }
            else {
                holder.contactName.setText(contactList.get(position).getName());
            }
        }


        // Format the phone number for display, falling back to the raw username
        try {
            // The username is parsed as a phone number; a number without a leading "+" is read
            // against the uppercased country code, for example "my" becomes region "MY".
            PhoneNumber phoneNumber = phoneNumberUtil.parse(contactList.get(position).getUsername(), application.getCountryCode().toUpperCase());
            String formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);

            holder.contactPhoneNo.setText(formattedNumber);
        } catch (NumberParseException e) {
            // An unparseable username is shown unformatted instead.
            System.err.println("NumberParseException was thrown: " + e.toString());

            holder.contactPhoneNo.setText(contactList.get(position).getUsername());
        }


        // Hidden first, then shown by whichever branch below runs.
        holder.contactType.setVisibility(View.GONE);
        try {
            PhoneNumber phoneNumber = phoneNumberUtil.parse(contactList.get(position).getUsername(), application.getCountryCode().toUpperCase());
            // getNumberType returns a PhoneNumberType constant such as MOBILE, FIXED_LINE or
            // UNKNOWN, and its enum name is displayed as is.
            PhoneNumberType phoneNumberType = phoneNumberUtil.getNumberType(phoneNumber);

            holder.contactType.setText(phoneNumberType.toString());
            holder.contactType.setVisibility(View.VISIBLE);
        } catch (NumberParseException e) {
            e.printStackTrace();
            // When the number cannot be parsed, the row is labelled MOBILE.
            holder.contactType.setText(PhoneNumberType.MOBILE.toString());
            holder.contactType.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView contactListImageLabel;
        ImageView contactListImage;
        TextView contactName;
        TextView contactPhoneNo;
        TextView contactType;
    }

    /**
     * Affects only rows built after the call; this method does not notify the list, so the caller
     * must trigger a refresh.
     */
    public void setSearchString(String aString) {
        searchString = aString;
    }
}
