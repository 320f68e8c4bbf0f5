/*
 * Adapter that shows a list of Advertisement objects as marketplace rows in a RecyclerView and
 * passes the tapped row's advertisement to a callback from the caller. The binding, counting and
 * click code all read the ArrayList reference given to the constructor, so a change to that list
 * must be followed by a RecyclerView notify call.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Advertisement;

public class BuyCoinsAdapter extends RecyclerView.Adapter<BuyCoinsAdapter.SingleBuyItem> {
    private ArrayList<Advertisement> buyCoinsList;
    private Context context;
    private BuyCoinsItemClick itemClick;
    private XunApplication application;

    public BuyCoinsAdapter() {
    }

    public BuyCoinsAdapter(Context context, ArrayList<Advertisement> buyCoinsList, BuyCoinsItemClick itemClick) {
        // The application context must be an XunApplication instance, or this cast throws
        // ClassCastException.
        this.application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.buyCoinsList = buyCoinsList;
        this.itemClick = itemClick;
    }


    @Override
    public BuyCoinsAdapter.SingleBuyItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_marketplace, parent, false);
        return new BuyCoinsAdapter.SingleBuyItem(view);
    }

    @Override
    public void onBindViewHolder(final BuyCoinsAdapter.SingleBuyItem holder, int position) {
        Advertisement value = buyCoinsList.get(position);
        // Only the name view is filled, and it shows the advertisement's id; the other views keep
        // their layout defaults.
        holder.etvUserName.setText(value.getId());
    }

    @Override
    public int getItemCount() {
        return buyCoinsList.size();
    }


    public class SingleBuyItem extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView ivUserImage, ivBankIcon;
        private TextView tvValueCurrency, tvTrade, tvRating, tvLimitRange;
        private EmojiTextView etvUserName;

        public SingleBuyItem(View view) {
            super(view);
            view.setOnClickListener(this);
            this.ivUserImage = view.findViewById(R.id.ivUserImage);
            this.etvUserName = view.findViewById(R.id.etvUserName);
            this.tvValueCurrency = view.findViewById(R.id.tvValueCurrency);
            this.ivBankIcon = view.findViewById(R.id.ivBankIcon);
            this.tvTrade = view.findViewById(R.id.tvTrade);
            this.tvRating = view.findViewById(R.id.tvRating);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or relaid out,
            // so this check stops a lookup at index -1.
            if (itemClick != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemClick.toBuyCoinsTransactionPage(buyCoinsList.get(getAdapterPosition()));
            }

        }
    }

    public interface BuyCoinsItemClick {
        void toBuyCoinsTransactionPage(Advertisement advertisement);
    }
}
