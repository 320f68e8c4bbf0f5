/*
 * Shows crypto addresses in a RecyclerView, one row per address with its address string and
 * creation date, and sends a tap on a row to the callback's toAddressDetailPage with the tapped
 * address. Rows are built from the list given to the constructor, which is read by reference at
 * bind and click time, so changes to that list appear once the adapter is notified.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.APIKey;
import net.meltetro.model.Address;

public class AddressListingAdapter extends RecyclerView.Adapter<AddressListingAdapter.SingleAddressItem>{
    private Context context;
    private XunApplication application;
    private AddressItemClick itemClick;
    private List<Address> addressList;
    private List<APIKey> APIKeyList;
    private List<Object> objectList;

    public interface AddressItemClick {
        public void toAddressDetailPage(Address address);
        public void toAPIKeyAction(APIKey aPIKey);
    }

    public AddressListingAdapter() {
    }

    /**
     * The cast requires the context's application to be an XunApplication; the list and the
     * callback are kept as given.
     */
    public AddressListingAdapter(Context context, List<Address> addressList, AddressItemClick callback) {
        application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.addressList = addressList;
        this.itemClick = callback;
    }

    @Override
    public SingleAddressItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_address_listing, parent, false);
        return new SingleAddressItem(v);
    }

    @Override
    public void onBindViewHolder(SingleAddressItem holder, int position) {
        // Guards against reading from an empty list; getItemCount returns 0 in that case, so
        // binding is not expected anyway.
        if (addressList.size() != 0) {
            Address item = addressList.get(position);

            holder.tvEventTitle.setText(item.getCryptoAddr());
            holder.tvCreatedTime.setText(item.getCreatedDate());
        }
    }

    @Override
    public int getItemCount() {
        return addressList.size();
    }

    public class SingleAddressItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvEventTitle, tvCreatedTime;

        public SingleAddressItem(View itemView) {
            super(itemView);

            // Registering the listener here, once per holder, means a recycled holder keeps the
            // same listener instead of getting a new one on each bind.
            itemView.setOnClickListener(this);

            tvEventTitle = itemView.findViewById(R.id.tvEventTitle);
            tvCreatedTime = itemView.findViewById(R.id.tvCreatedTime);
        }

        @Override
        public void onClick(View v) {
            if (null != itemClick) {
                // A tap only ever calls toAddressDetailPage; the address is looked up by the
                // holder's current adapter position.
                itemClick.toAddressDetailPage(addressList.get(getAdapterPosition()));
            }
        }
    }
}
