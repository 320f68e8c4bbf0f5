/*
 * Lists phone contacts for invitation in an indexable ListView. Each Contact gets one row with a
 * check mark when it is marked for invite, its name, and its username shown as an internationally
 * formatted phone number. The Indexer methods feed a fast-scroll alphabet: section positions are
 * delegated to an AlphabetSection built over this adapter and the row count, and getComponentName
 * exposes each row's contact name. Rows are recycled through a tagged ViewHolder, so every bind
 * resets the colours, the icon and both texts.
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

public class InviteFriendAdapter extends BaseAdapter implements Indexer{
    private ArrayList<Contact> contactListToInvite = new ArrayList<>();
    private AlphabetSection alphabetSection;

    public InviteFriendAdapter (ArrayList<Contact> contactListToInvite) {
        this.contactListToInvite = contactListToInvite;
        this.alphabetSection = new AlphabetSection(this);

    }

    public int getCount() {
        return contactListToInvite.size();
    }

    public Contact getItem(int positon) {
        return contactListToInvite.get(positon);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 0 for every position, so a row never maps back to a later section.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    public String getComponentName(int position) {
        return contactListToInvite.get(position).getName();
    }

    public int getPositionForSection(int sectionIndex) {
        return alphabetSection.getPositionForSection(sectionIndex, getCount());
    }

    public Object[] getSections() {
        return alphabetSection.getArraySections();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        String displayedPhoneNumber;
        XunApplication application = (XunApplication) viewGroup.getContext().getApplicationContext();
        ViewHolder holder;
        if (convertView==null){
            // Inflated with a null root, so layout attributes on the XML root element are not
            // applied.
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_invite_friend,null);
            holder = new ViewHolder();
            holder.selectedImage = convertView.findViewById(R.id.selectedImage);
            holder.inviteFriendContactName = convertView.findViewById(R.id.inviteFriendContactName);
            holder.inviteFriendContactPhoneNumber = convertView.findViewById(R.id.inviteFriendContactPhoneNumber);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Resources.getColor with a Theme argument exists from API 23; older devices use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.inviteFriendContactName.setTextColor(viewGroup.getResources().getColor(R.color.xun_black, null));
            holder.inviteFriendContactPhoneNumber.setTextColor(viewGroup.getResources().getColor(R.color.xun_dark_grey,null));
        } else {
            holder.inviteFriendContactName.setTextColor(viewGroup.getResources().getColor(R.color.xun_black));
            holder.inviteFriendContactPhoneNumber.setTextColor(viewGroup.getResources().getColor(R.color.xun_dark_grey));
        }
        if(contactListToInvite.get(position).getInviteSelected()==true){
            holder.selectedImage.setImageResource(R.drawable.invite_selected);
        }else{
            // Resource id 0 clears the drawable, so a recycled row does not keep the check mark of
            // its previous contact.
            holder.selectedImage.setImageResource(0);
        }
        holder.inviteFriendContactName.setText(contactListToInvite.get(position).getName());
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The username is parsed as a phone number with the app's country code as the default
            // region, uppercased because the library expects codes like "US". For example, the
            // national number 650-253-0000 with region US formats as +1 650-253-0000.
            PhoneNumber phoneNumberObj = phoneUtil.parse(contactListToInvite.get(position).getUsername(), application.getCountryCode().toUpperCase());
            displayedPhoneNumber = phoneUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            // Anything that cannot be parsed is shown as the raw username instead.
            System.err.println("NumberParseException was thrown: " + e.toString());
            displayedPhoneNumber = contactListToInvite.get(position).getUsername();
        }
        holder.inviteFriendContactPhoneNumber.setText(displayedPhoneNumber);
        return convertView;
    }
    class ViewHolder {
        ImageView selectedImage;
        TextView inviteFriendContactName,inviteFriendContactPhoneNumber;

    }

}
