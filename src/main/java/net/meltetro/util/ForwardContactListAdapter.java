/*
 * Renders a ListView of contacts to pick from and tracks which contacts the user has selected.
 * getView builds each row from contactList: the photo, the name with the current search match
 * highlighted, and a subtitle chosen by the parentFragment string, which may mark blocked numbers
 * or show the number formatted for the app's country. Selection is held in selectedItems, keyed by
 * contact id. toggleSelection flips one entry, notifyDataSetChanged redraws the rows, and the
 * selection count goes to MainActivity's toolbar when that activity is current. The Indexer
 * methods pass row names and the row count to AlphabetSection for the alphabet fast scroller.
 */
package net.meltetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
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
import com.sylversky.indexablelistview.scroller.Indexer;
import com.sylversky.indexablelistview.section.AlphabetSection;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Contact;

import org.apache.commons.lang3.StringUtils;

public class ForwardContactListAdapter extends BaseAdapter implements Indexer {
    /**
     * Contact ids of the selected rows; only selected ids are stored, so size() is the selection
     * count.
     */
    private SparseBooleanArray selectedItems;
    private ArrayList<Contact> contactList = new ArrayList<Contact>();
    private Context context;
    private XunApplication application;
    private AlphabetSection alphabetSection;
    /**
     * Name of the hosting screen; getView compares it against fixed names to pick the subtitle
     * text.
     */
    private String parentFragment;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Set from outside and cleared by getView whenever no row is selected.
     */
    public boolean isLongPress = false;
    /**
     * Text to highlight in names; the empty string turns highlighting off.
     */
    private String searchString = "";
    /**
     * Highlighting happens only while this equals "Chats"; nothing in this class changes it.
     */
    private String highlightList = "Chats";
    /**
     * Cleared by toggleSelection when the last selection is removed; otherwise set through
     * setSelectionAction.
     */
    private boolean selectionAction = false;

    public ForwardContactListAdapter(Context context, ArrayList<Contact> contactList, String parentFragment) {
        this.contactList = contactList;
        this.parentFragment = parentFragment;
        // AlphabetSection receives this adapter as its Indexer, so it reads row names through
        // getComponentName.
        this.alphabetSection = new AlphabetSection(this);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.application = (XunApplication) context.getApplicationContext();
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final XunApplication app = (XunApplication) parent.getContext().getApplicationContext();
        ViewHolder holder;
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // A fresh row view is inflated on every call
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View convertView2 = layoutInflater.inflate(R.layout.adapter_forward_contact,
                null);
        holder = new ViewHolder();
        holder.contactListImageLabel = convertView2.findViewById(R.id.contactImageLabel);
        holder.contactListImage = convertView2.findViewById(R.id.userPhoto);
        // The row position is stored as a tag on the photo view.
        holder.contactListImage.setTag(position);
        holder.contactName = convertView2.findViewById(R.id.userName);
        holder.contactPhoneNo = convertView2.findViewById(R.id.lastMsg);
        holder.selected = convertView2.findViewById(R.id.selected);
        holder.highlight = convertView2.findViewById(R.id.highlight);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black, null));
            holder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey,null));
        } else {
            holder.contactName.setTextColor(parent.getResources().getColor(R.color.xun_black));
            holder.contactPhoneNo.setTextColor(parent.getResources().getColor(R.color.xun_dark_grey));

        }


        Log.i("tag","eeee=>"+contactList.get(position).getHasImage());
        // When there is no image, the photo view keeps whatever the layout sets; a null bitmap, or
        // any exception while decoding or rounding, falls back to default_pic.
        if(contactList.get(position).getHasImage()){
            try{
                Bitmap bitmap=BitmapFactory.decodeByteArray(contactList.get(position).getImage(), 0, contactList.get(position).getImage().length);


                bitmap= General.getRoundedCornerBitmap(bitmap);
                Log.i("tag","eeee=>"+bitmap);
                if (bitmap != null)
                    holder.contactListImage.setImageBitmap(bitmap);
                else
                    holder.contactListImage.setImageResource(R.drawable.default_pic);
            }catch (Exception e){
                e.printStackTrace();
                holder.contactListImage.setImageResource(R.drawable.default_pic);
            }
        }
        holder.contactName.setText(contactList.get(position).getName());

         // Only these three screens check the blocked list and format the number; every other
         // screen shows the raw username.
         if (parentFragment.equals("AddContactFragment") || parentFragment.equals("AddBlockContactFragment") || parentFragment.equals("ForwardChatroomFragment")) {
            // Each result row is a list of column strings; column 0 holds a blocked number, which
            // is compared with the contact's username exactly as stored.
            ArrayList blockedContact = db.freeStyleSelect("SELECT blocked_number FROM blockeduser");

            if (!blockedContact.isEmpty()) {
                int userBlockedCount = blockedContact.size();
                Boolean alreadyBlocked = false;

                for (int i = 0; i < userBlockedCount; i++) {
                    if (((ArrayList<String>) blockedContact.get(i)).get(0).toString().equals(contactList.get(position).getUsername())) {
                        // A match changes the subtitle only for the two add screens; for
                        // ForwardChatroomFragment the loop keeps going and the number is formatted
                        // as for an unblocked contact.
                        if(parentFragment.equals("AddContactFragment")){
                            alreadyBlocked = true;
                            holder.contactPhoneNo.setText("Hold To Unblock And Send Message");
                        }
                        else if(parentFragment.equals("AddBlockContactFragment")){
                            alreadyBlocked = true;
                            holder.contactPhoneNo.setText("Already Blocked");
                        }
                    }

                    if (alreadyBlocked) {
                        break;
                    }
                }

                // Parses the username with the app's country as the default region and prints it
                // in international form, so "6502530000" with country "us" becomes "+1
                // 650-253-0000"; text that cannot be parsed is shown as it is.
                if (!alreadyBlocked) {
                    String username = "";
                    try {
                        username = phoneUtil.format(phoneUtil.parse(contactList.get(position).getUsername(), app.getCountryCode().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                        username = contactList.get(position).getUsername();
                    }
                    holder.contactPhoneNo.setText(username);
                }

                if (alreadyBlocked) {
                    alreadyBlocked = false;
                }
            }else{
                 String username = "";
                 try {
                     username = phoneUtil.format(phoneUtil.parse(contactList.get(position).getUsername(), app.getCountryCode().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                 } catch (NumberParseException e) {
                     System.err.println("NumberParseException was thrown: " + e.toString());
                     username = contactList.get(position).getUsername();
                 }
                 holder.contactPhoneNo.setText(username);
            }
        }
        else {
            holder.contactPhoneNo.setText(contactList.get(position).getUsername());
        }

        // Hides the subtitle when it would be blank, for example for an empty username, so GONE
        // removes its space from the row.
        if(StringUtils.isNotBlank(holder.contactPhoneNo.getText().toString())){
            holder.contactPhoneNo.setVisibility(View.VISIBLE);
        }else{
            holder.contactPhoneNo.setVisibility(View.GONE);
        }

        // Looks up by contact id rather than position, so the mark stays with the contact when the
        // list is re-sorted or filtered.
        if (selectedItems.get(contactList.get(position).getId(), false)) {
            //selected
            holder.highlight.setBackgroundColor(app.getBaseContext().getResources()
                    .getColor(R.color.xun_selected));
            holder.selected.setVisibility(View.VISIBLE);

        } else {
            holder.highlight.setBackgroundColor(app.getBaseContext().getResources()
                    .getColor(android.R.color.transparent));
            holder.selected.setVisibility(View.GONE);

        }

        // Each row render ends long-press mode once the last selection is gone.
        if(selectedItems.size() == 0){
            isLongPress = false;
        }

        if(searchString.equals("")){
            holder.contactName.setText(contactList.get(position).getName());
        }
        else {
            // Matching runs on the lower-cased name, so searchString must be lower case to match;
            // the offsets found in the lower-cased copy are then applied to the original name.
            final String[] sources = {
                    contactList.get(position).getName().toLowerCase()
            };

            if(highlightList.equals("Chats")){

                if(sources[0].contains(searchString)){

                    // Only the first occurrence is highlighted. For the name "Alice Tan" and the
                    // search "tan", startPos is 6 and endPos is 9, so "Tan" is drawn green, bold
                    // and 10% larger.
                    int startPos = sources[0].indexOf(searchString);
                    int endPos = startPos + searchString.length();

                    Spannable spanText = Spannable.Factory.getInstance().newSpannable(contactList.get(position).getName());
                    spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.xun_green)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanText.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, 0);
                    spanText.setSpan(new RelativeSizeSpan(1.1f), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.contactName.setText(spanText, TextView.BufferType.SPANNABLE);
                }else{
                    holder.contactName.setText(contactList.get(position).getName());
                }
            }else{
                holder.contactName.setText(contactList.get(position).getName());
            }
        }

        return convertView2;
    }


    /**
     * Holds the row's views; a new holder is made for each row and is not kept on the view.
     */
    class ViewHolder {
        TextView contactListImageLabel;
        ImageView contactListImage;
        EmojiTextView contactName,contactPhoneNo;
        RelativeLayout selected;
        LinearLayout highlight;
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
        // The row id is the position itself, not the contact id.
        return position;
    }

    /**
     * Supplies the text that the section index reads for each row.
     */
    @Override
    public String getComponentName(int position) {
        return contactList.get(position).getName();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Delegates to AlphabetSection with the current row count.
        return alphabetSection.getPositionForSection(sectionIndex, getCount());
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return alphabetSection.getArraySections();
    }

    /**
     * Reads the current state by contact id (an absent id reads as false) and stores the opposite,
     * then refreshes MainActivity's toolbar count when that activity is current.
     */
    public void toggleSelection(int position, View convertView) {
        selectView(position, !selectedItems.get(contactList.get(position).getId()), convertView);
        if (application.getCurrentActivity() instanceof MainActivity) {
            ((MainActivity)application.getCurrentActivity()).updateChatromListToolbar(selectedItems.size());
        }
        if(selectedItems.size()==0){
            selectionAction = false;
        }
    }

    public void selectView(int position, boolean value, View convertView) {
        // Deleting instead of storing false keeps size() equal to the number of selected contacts,
        // which getSelectedCount and the toolbar count rely on.
        if (value) {
            selectedItems.put(contactList.get(position).getId(), value);
            convertView.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));
        } else {
            selectedItems.delete(contactList.get(position).getId());
            convertView.setBackgroundColor(application.getBaseContext().getResources().getColor(android.R.color.transparent));

        }

        // Redraws all rows so that getView repaints the highlight and the check mark.
        notifyDataSetChanged();

    }

    public boolean isSelectionAction() {
        return selectionAction;
    }

    public void setSelectionAction(boolean selectionAction) {
        this.selectionAction = selectionAction;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the adapter's own array, so changes made through it alter the selection directly.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }

    /**
     * Takes effect the next time rows are drawn, because this setter does not refresh the list.
     */
    public void setSearchString(String searchString) {this.searchString = searchString;
    }
}
