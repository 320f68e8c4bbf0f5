/*
 * Lists payment methods as filter choices in one of two modes fixed at construction. With
 * isShowIcon set, each row shows the method's name and its bank icon, loaded through
 * General.displayBankIconFromFile. Otherwise a row shows the method's country and hides the icon.
 * A tap returns the same field the row shows through FilterSearchClick, so the receiver gets a
 * name in icon mode and a country in the other mode.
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
import net.meltetro.model.PaymentMethod;
import net.meltetro.util.General;

public class FilterSearchAdapter extends RecyclerView.Adapter<FilterSearchAdapter.FilterSearchItem> {

    private final String tag = this.getClass().getSimpleName();
    private XunApplication application = XunApplication.getInstance();
    private List<PaymentMethod> paymentMethodList;
    private Context context;
    private FilterSearchClick itemClick;
    /**
     * Sets the mode for both binding and clicks; nothing in the class changes it after
     * construction.
     */
    private boolean isShowIcon;

    public FilterSearchAdapter(List<PaymentMethod> paymentMethodList, Context context, FilterSearchClick itemClick, boolean isShowIcon) {
        this.paymentMethodList = paymentMethodList;
        this.context = context;
        this.itemClick = itemClick;
        this.isShowIcon = isShowIcon;
    }

    @Override
    public FilterSearchItem onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_image_textview, parent, false);
        FilterSearchItem filterSearchItem = new FilterSearchItem(view);
        return filterSearchItem;
    }

    @Override
    public void onBindViewHolder(FilterSearchItem holder, int position) {
        if (paymentMethodList.size() != 0) {
            PaymentMethod paymentMethod = paymentMethodList.get(position);

            if(isShowIcon) {
                holder.tvBankName.setText(paymentMethod.getName());
                holder.ivBankIcon.setVisibility(View.VISIBLE);

                // The icon is looked up from the method's name together with its image field.
                General.displayBankIconFromFile(context, paymentMethod.getName(), paymentMethod.getImage(), holder.ivBankIcon);
            } else {
                holder.tvBankName.setText(paymentMethod.getCountry());
                // The icon is set to GONE in country mode on every bind, so a holder reused from a
                // visible-icon state cannot keep showing it.
                holder.ivBankIcon.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        return paymentMethodList.size();
    }

    /**
     * Row holder that takes taps on the whole row and reads the method at its adapter position at
     * the moment of the tap.
     */
    public class FilterSearchItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivBankIcon;
        private TextView tvBankName;

        public FilterSearchItem(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            ivBankIcon = itemView.findViewById(R.id.ivBankIcon);
            tvBankName = itemView.findViewById(R.id.tvBankName);
        }

        @Override
        public void onClick(View view) {
            // Taps are dropped when no listener was given; otherwise the string sent is the same
            // field the row displays.
            if (itemClick != null) {
                if(isShowIcon){
                    itemClick.toReturnSelectedFilter(paymentMethodList.get(getAdapterPosition()).getName());
                } else {
                    itemClick.toReturnSelectedFilter(paymentMethodList.get(getAdapterPosition()).getCountry());
                }
            }
        }
    }

    public interface FilterSearchClick {
        void toReturnSelectedFilter(String filterName);
    }
}
