/*
 * Shows API keys in a RecyclerView, one row per key with the key text and its creation date, and
 * passes a tap on a row to a caller-supplied callback along with the tapped key. The list given to
 * the constructor is held by reference, so the row count and the bound values follow that list's
 * current contents.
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

public class APIKeyListingAdapter extends RecyclerView.Adapter<APIKeyListingAdapter.SingleAPIKeyItem>{
    private Context context;
    private XunApplication application;
    private APIKeyItemClick itemClick;
    private List<APIKey> APIKeyList;

    /**
     * The hosting screen implements this to react when a key row is tapped.
     */
    public interface APIKeyItemClick {
        public void toAPIKeyAction(APIKey aPIKey);
    }

    public APIKeyListingAdapter() {
    }

    /**
     * The context's application context must be an XunApplication, otherwise the cast throws
     * ClassCastException.
     */
    public APIKeyListingAdapter(Context context, List<APIKey> APIKeyList, APIKeyItemClick callback) {
        application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.APIKeyList = APIKeyList;
        this.itemClick = callback;
    }

    @Override
    public SingleAPIKeyItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the address listing row layout, putting the key text into its title view and the
        // date into its second text view.
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_address_listing, parent, false);
        return new SingleAPIKeyItem(v);
    }

    @Override
    public void onBindViewHolder(SingleAPIKeyItem holder, int position) {
        if (APIKeyList.size() != 0) {
            APIKey item = APIKeyList.get(position);

            holder.tvEventTitle.setText(item.getAPIKey());
            holder.tvCreatedTime.setText(item.getCreatedDate());
        }
    }

    @Override
    public int getItemCount() {
        return APIKeyList.size();
    }

    public class SingleAPIKeyItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvEventTitle, tvCreatedTime;

        public SingleAPIKeyItem(View itemView) {
            super(itemView);

            // The whole row is the click target and is handled by onClick below.
            itemView.setOnClickListener(this);

            tvEventTitle = itemView.findViewById(R.id.tvEventTitle);
            tvCreatedTime = itemView.findViewById(R.id.tvCreatedTime);
        }

        @Override
        public void onClick(View v) {
            if (null != itemClick) {
                // getAdapterPosition gives the row's current position, which picks the key handed
                // to the callback; with a null callback, taps do nothing.
                itemClick.toAPIKeyAction(APIKeyList.get(getAdapterPosition()));
            }
        }
    }
}
