/*
 * Lists payment gateways as coin rows with a name and an icon, and marks with a tick the row whose
 * coin type equals the selected wallet type. Each row forwards a tap as the tapped PaymentGateway
 * through CoinItemClick. The selected type is set only in the constructor and has no setter, so
 * moving the tick takes a new adapter.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.PaymentGateway;
import net.meltetro.util.WalletUtils;

public class FilterCoinAdapter extends RecyclerView.Adapter<FilterCoinAdapter.SingleCoinItem> {

    private XunApplication application;
    private Context context;
    private List<PaymentGateway> coinList;
    private CoinItemClick itemClick;
    private String selectedWalletType;

    public FilterCoinAdapter() {

    }

    public FilterCoinAdapter(Context context, List<PaymentGateway> coinList, CoinItemClick itemClick, String selectedWalletType) {
        // The application object comes from the context's application context, which must be a
        // XunApplication for this cast to succeed.
        application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.coinList = coinList;
        this.itemClick = itemClick;
        this.selectedWalletType = selectedWalletType;
    }

    @Override
    public SingleCoinItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_select_coin_long_divider, parent, false);
        SingleCoinItem singleCoinItem = new SingleCoinItem(view);
        return singleCoinItem;
    }

    @Override
    public void onBindViewHolder(SingleCoinItem holder, int position) {
        if(coinList.size() != 0){
            PaymentGateway coin = coinList.get(position);
            holder.tvCoinName.setText(coin.getCoinName());

            // The icon bitmap is looked up from the coin type alone.
            holder.ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(coin.getCoinType()));

            // The match is an exact, case-sensitive comparison, and a null selected type ticks no
            // row.
            if(coin.getCoinType().equals(selectedWalletType)){
                holder.ivTick.setVisibility(View.VISIBLE);
            } else {
                holder.ivTick.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        return coinList.size();
    }

    /**
     * Row holder that takes taps on the whole row and looks the coin up by its adapter position at
     * the moment of the tap.
     */
    public class SingleCoinItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivCoinImage, ivTick;
        private TextView tvCoinName;

        public SingleCoinItem(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            ivCoinImage = itemView.findViewById(R.id.ivCoinImage);
            tvCoinName = itemView.findViewById(R.id.tvCoinName);
            ivTick = itemView.findViewById(R.id.ivTick);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored when no listener was given.
            if (itemClick != null) {
                itemClick.onSelectCoin(coinList.get(getAdapterPosition()));
            }
        }
    }

    public interface CoinItemClick {
        void onSelectCoin(PaymentGateway coin);
    }

}
