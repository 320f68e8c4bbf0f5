/*
 * Backs a ListView of businesses with search-by-name filtering and a per-row overflow menu for
 * blocking or following. Two list references are kept: originalList holds the full data and
 * listData holds what is shown. They start as the same list and diverge once a non-empty query
 * publishes a new result list. switchList and removeItemfromList update both when they differ,
 * under the same lock the filter holds while scanning originalList. After filtering, the caller
 * gets the new visible count through SearchBusinessResult, and menu choices reach it through
 * PopupMenuIemSelect.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Business;
import net.meltetro.util.General;

public class BusinessListAdapter extends BaseAdapter implements Filterable {
    private String tag = getClass().getSimpleName();
    private Context context;
    /**
     * getCount, getItem and getView read listData; the filter searches originalList, the
     * unfiltered source.
     */
    private ArrayList<Business> listData, originalList;
    private SearchBusinessResult searchResult;
    private PopupMenuIemSelect menuIemSelect;
    /**
     * Keeps switchList and removeItemfromList from changing originalList while the filter iterates
     * it off the main thread.
     */
    private final Object lock = new Object();

    public BusinessListAdapter(ArrayList<Business> listData, SearchBusinessResult searchResult, PopupMenuIemSelect menuIemSelect, Context context) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
        this.originalList = listData;
        this.searchResult = searchResult;
        this.menuIemSelect = menuIemSelect;
        this.context = context;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Android's Filter runs this on a background worker thread. An empty query returns
                // originalList itself, so after publishing, listData and originalList are again
                // the same list.
                String searchString = charSequence.toString();
                FilterResults filterResults = new FilterResults();

                if (searchString.isEmpty() || searchString == null) {
                    filterResults.values = originalList;
                    filterResults.count = originalList.size();
                } else {
                    ArrayList<Business> searchResultList = new ArrayList<>();
                    synchronized (lock) {
                        for (Business singleBusiness : originalList) {
                            // Case-insensitive substring match on the name; for the query "caf", a
                            // business named "Blue Cafe" matches.
                            if (singleBusiness.getName().toLowerCase().contains(searchString.toLowerCase())) {
                                searchResultList.add(singleBusiness);
                            }
                        }
                    }

                    filterResults.values = searchResultList;
                    filterResults.count = searchResultList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread. Replacing listData here makes later getView calls read
                // the filtered list, and then the listener gets the new count.
                listData = (ArrayList<Business>) filterResults.values;
                notifyDataSetChanged();

                searchResult.onResultChange(getCount());
            }
        };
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
        // The position is used as the id, so an id follows the row slot, not the business, across
        // filtering or removal.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.i(tag, "getView (" + position + ")");
        ViewHolder viewHolder;
        XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The row is inflated without a parent, so the parent's layout params are not applied
            // to the row root.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_block_business, null);
            viewHolder.businessInitial = convertView.findViewById(R.id.businessInitial);
            viewHolder.businessPhoto = convertView.findViewById(R.id.businessPhoto);
            viewHolder.businessName = convertView.findViewById(R.id.businessName);
            viewHolder.verifiedIcon = convertView.findViewById(R.id.businessVerifiedIcon);
            viewHolder.overFlowMenu = convertView.findViewById(R.id.businessItemOverflow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

//      Display the business picture and name.
        Log.i(tag, "checkData=>" + listData.get(position).getName());
        // Cancels any image load still pending for a recycled ImageView, so an earlier row's
        // picture cannot arrive after this row's picture is set.
        Picasso.with(context).cancelRequest(viewHolder.businessPhoto);

        General.displayBusinessPicture(context, application.getScreenDensity(), viewHolder.businessInitial, viewHolder.businessPhoto, listData.get(position).getImage(), listData.get(position).getName());
        viewHolder.businessName.setText(listData.get(position).getName());

        if (listData.get(position).isVerified())
            viewHolder.verifiedIcon.setVisibility(View.VISIBLE);
        else
            viewHolder.verifiedIcon.setVisibility(View.GONE);

        // A business whose uuid equals "1" gets no overflow menu; showBlockPopup applies the same
        // check.
        if (listData.get(position).getUuid().equals("1")) {
            viewHolder.overFlowMenu.setVisibility(View.GONE);
        } else {
            viewHolder.overFlowMenu.setVisibility(View.VISIBLE);
        }

        // The listener is set again on every bind, so the captured position matches the row now
        // shown.
        viewHolder.overFlowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBlockPopup(view, position);
            }
        });

        return convertView;
    }

    /**
     * Show the block/follow popup menu for a business.
     * @param view current view to display this menu.
     */
    private void showBlockPopup(final View view, final int position) {
        // position is an index into listData, the visible list, as of the row's last bind.
        final Business selectedBusiness = listData.get(position);

        if (selectedBusiness.getUuid().equals("1"))
            return;

        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.activity_business_list_block_menu, popup.getMenu());

        // Only one action is shown: a business that is not blocked offers block, and a blocked one
        // offers follow.
        if (!selectedBusiness.isBlocked())
            popup.getMenu().findItem(R.id.businessList_follow).setVisible(false);
        else
            popup.getMenu().findItem(R.id.businessList_block).setVisible(false);

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The block item passes false and the follow item passes true as the boolean
                // argument, together with the business's user uuid, name, row position and uuid.
                switch (item.getItemId()) {
                    case R.id.businessList_block:
                        menuIemSelect.onPopupMenuItemSelected(selectedBusiness.getUserUuid(), selectedBusiness.getName(), false, position, selectedBusiness.getUuid());
                        break;
                    case R.id.businessList_follow:
                        menuIemSelect.onPopupMenuItemSelected(selectedBusiness.getUserUuid(), selectedBusiness.getName(), true, position, selectedBusiness.getUuid());
                        break;
                }
                return true;
            }
        });
    }

    /**
     * When the lists differ, meaning a filter result is shown, both are refilled with newList,
     * which replaces the filtered view. When they are the same list, one clear and refill updates
     * both.
     */
    public void switchList(ArrayList<Business> newList) {
        synchronized (lock) {
            if (this.originalList != this.listData) {
                this.originalList.clear();
                this.originalList.addAll(newList);
            }
            this.listData.clear();
            this.listData.addAll(newList);
        }
        notifyDataSetChanged();
    }

    public void removeItemfromList(int position) {
        synchronized (lock) {
            // Removes by visible position, then, when the two lists are separate, removes the same
            // object from the full list by equality.
            Business removed = listData.remove(position);
            if (originalList != listData)
                originalList.remove(removed);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder {
        TextView businessInitial;
        ImageView businessPhoto;
        EmojiTextView businessName;
        ImageView verifiedIcon;
        ImageView overFlowMenu;
    }

    public interface SearchBusinessResult {
        public void onResultChange(int count);
    }

    public interface PopupMenuIemSelect {
        public void onPopupMenuItemSelected(String listHolderUuid, String listHolderName, boolean block, int position, String businessUuid);
    }
}
