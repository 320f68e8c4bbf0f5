/*
 * Lists payment methods followed by one extra footer row for adding a method. getItemCount adds
 * one to the list size, and getItemViewType marks the last position as the footer. Both row types
 * inflate the same layout but get different holders. A method row loads its icon through
 * General.getImageFromFile, using a file in the app-private "payment_method_icon" directory named
 * after the method. A footer tap URL-encodes "username@host" and passes it to
 * MarketplaceUtil.callXunAPIGetPaymentMethodListingV2.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.PaymentMethod;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;

public class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private XunApplication application;
    private List<PaymentMethod> paymentMethodList;
    private PaymentMethodItemClick itemClick;
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    public PaymentMethodAdapter() { }

    public PaymentMethodAdapter(Context context, List<PaymentMethod> list, PaymentMethodItemClick itemClick) {
        this.application = (XunApplication) context.getApplicationContext();
        this.context = context;
        this.paymentMethodList = list;
        this.itemClick = itemClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both types use adapter_payment_method. Only the holder class differs, which decides the
        // bound icon and what a tap does.
        if (viewType == TYPE_ITEM) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.adapter_payment_method, parent, false);
            SinglePaymentMethod singlePaymentMethod = new SinglePaymentMethod(view);
            return singlePaymentMethod;
        } else if (viewType == TYPE_FOOTER) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.adapter_payment_method, parent, false);
            RecyclerViewFooterAddPaymentMethod recyclerViewFooterAddPaymentMethod = new RecyclerViewFooterAddPaymentMethod(view);
            return recyclerViewFooterAddPaymentMethod;
        } else {
            // getItemViewType returns only the two codes above, so this branch fires only if
            // another code is introduced.
            throw new RuntimeException("there is no type that matches the type "
                                        + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SinglePaymentMethod) {

            PaymentMethod pm = paymentMethodList.get(position);
            Log.i("tag", "image url = " + pm.getImage());

            // Lowercases the name, turns spaces into underscores, and appends the suffix
            // General.getIconFileType derives from the image URL. For example, "Bank Card" becomes
            // "bank_card" plus that suffix. Names that differ only in case or spaces map to the
            // same file.
            String fileName = pm.getName().toLowerCase().replace(" ","_") + General.getIconFileType(pm.getImage());

            ContextWrapper cw = new ContextWrapper(context);
            // Context.getDir returns the app-private directory for this name and creates it if
            // needed.
            File directory = cw.getDir("payment_method_icon", Context.MODE_PRIVATE);
            File file = new File(directory, fileName);

            // When no bitmap comes back, the default_bank drawable is shown. Both branches set an
            // image so that a recycled holder never keeps a previous method's icon.
            Bitmap imageBitmap = General.getImageFromFile(context, file, pm.getImage(), "payment_method_icon", fileName, false);
            if (imageBitmap != null) {
                ((SinglePaymentMethod) holder).ivPaymentMethodIcon.setImageBitmap(imageBitmap);
            } else {
                ((SinglePaymentMethod) holder).ivPaymentMethodIcon.setImageResource(R.drawable.default_bank);
            }
            ((SinglePaymentMethod) holder).tvPaymentMethodName.setText(pm.getName());

        } else if (holder instanceof RecyclerViewFooterAddPaymentMethod) {

        ((RecyclerViewFooterAddPaymentMethod) holder).ivFooterPaymentMethodIcon.setImageResource(R.drawable.add_new_payment_method);

        }

    }

    @Override
    public int getItemCount() {
        // The extra item is the footer, so the count is never zero. With an empty list the footer
        // sits at position 0.
        return paymentMethodList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    // the last position holds the "add payment method" footer
    private boolean isPositionFooter(int position) {
        // With 3 methods the count is 4, so position 3 is the footer.
        return position == getItemCount() - 1;
    }

    public interface PaymentMethodItemClick {
        void toPaymentMethodDetailPage(PaymentMethod paymentMethod);
    }

    public class SinglePaymentMethod extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivPaymentMethodIcon;
        private TextView tvPaymentMethodName;

        public SinglePaymentMethod(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            ivPaymentMethodIcon = itemView.findViewById(R.id.ivPaymentMethodIcon);
            tvPaymentMethodName = itemView.findViewById(R.id.tvPaymentMethodName);
        }

        @Override
        public void onClick(View v) {
            // Only method rows use this holder, and they sit at positions 0 to size-1, so the
            // adapter position indexes paymentMethodList directly.
            if (itemClick != null) {
                itemClick.toPaymentMethodDetailPage(paymentMethodList.get(getAdapterPosition()));
            }
        }
    }

    public class RecyclerViewFooterAddPaymentMethod extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivFooterPaymentMethodIcon;
        private TextView tvFooterPaymentMethodName;

        RecyclerViewFooterAddPaymentMethod(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            ivFooterPaymentMethodIcon = itemView.findViewById(R.id.ivPaymentMethodIcon);
            tvFooterPaymentMethodName = itemView.findViewById(R.id.tvPaymentMethodName);
        }

        @Override
        public void onClick(View view) {
            // The string stays empty if encoding throws. UTF-8 is a charset every Java platform
            // must support, so the catch is not expected to run.
            String username = "";
            try {
                // URLEncoder turns the "@" into "%40", so user "user1" on host "h" is sent as
                // "user1%40h".
                username = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            MarketplaceUtil.callXunAPIGetPaymentMethodListingV2(context, username);
        }
    }



}
