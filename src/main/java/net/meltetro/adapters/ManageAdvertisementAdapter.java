package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Advertisement;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

public class ManageAdvertisementAdapter extends RecyclerView.Adapter<ManageAdvertisementAdapter.AdvertisementItem> {

    private Context context;
    private List<Advertisement> advertisementList;
    private XunApplication application;
    private static String TAG = ManageAdvertisementAdapter.class.getSimpleName();
    private AdvertItemClick itemClick;
    private boolean isC2F;

    public interface AdvertItemClick {
        void toManageAdvertisement(Advertisement advertisement);
    }

    public ManageAdvertisementAdapter() {
    }

    public ManageAdvertisementAdapter(Context context, List<Advertisement> advertisementList, AdvertItemClick itemClick) {

        // The application context must be a XunApplication; any other type throws
        // ClassCastException here.
        this.application = XunApplication.class.cast(context.getApplicationContext());
        this.context = context;
        this.advertisementList = advertisementList;
        this.itemClick = itemClick;
    }

    @Override
    public AdvertisementItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_manage_advertisement, parent, false);
        return new AdvertisementItem(view);
    }

    @Override
    public int getItemCount() {
        return advertisementList.size();
    }

    @Override
    public void onBindViewHolder(AdvertisementItem holder, int position) {
        if (advertisementList.size() != 0) {
            final Advertisement singleAdvertisement = advertisementList.get(position);
            String symbolCurrency = application.getMarketplaceCurrencyName("cryptocurrencyShortName", singleAdvertisement.getCurrency());
            // A row counts as C2F when no cryptocurrency short name is found for its currency. The
            // flag then picks the currency code as the unit, and its inverse is passed as
            // formatNumberWithCommas' second argument. It is a field, so it keeps the value from
            // the most recently bound row.
            isC2F = symbolCurrency.equals("");
            String createdAt = singleAdvertisement.getCreatedAt();
            String expiredAt = singleAdvertisement.getExpiredAt();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Server stamps carry a literal Z and are read as UTC. sdf1 has no zone set, so the
            // created time is shown in the device's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String priceCurrency = (isC2F ? singleAdvertisement.getCurrency() : application.getMarketplaceCurrencyName("cryptocurrencyShortName", singleAdvertisement.getCurrency())).toUpperCase();
            Log.d(TAG, "singleAdvertisement.getCurrency() -> " + singleAdvertisement.getCurrency() + " (isC2F) -> " + isC2F + " symbolcurrency -->" + symbolCurrency + " priceCurrency--> " + priceCurrency);
            Log.i(TAG, "singleAdvertisement-->" + singleAdvertisement.toString());
            String limit = "";
            String minLimit = "";
            String maxLimit = "";
            String currency = "";
            if (singleAdvertisement.getType().toLowerCase().equals("buy")) {
                // Reads priceCurrency as a unit name before it is reused below for the formatted
                // price.
                currency = !isC2F ? symbolCurrency.toUpperCase() : priceCurrency;
                minLimit = General.formatNumberWithCommas(singleAdvertisement.getMinCryptoCurr(), isC2F ? false : true);
                maxLimit = General.formatNumberWithCommas(singleAdvertisement.getMaxCryptoCurr(), isC2F ? false : true);
                limit = singleAdvertisement.getCryptoCurrShortName();
                priceCurrency = General.formatNumberWithCommas(singleAdvertisement.getPrice(), isC2F ? false : true);

            } else {
                minLimit = General.formatNumberWithCommas(singleAdvertisement.getMin(), isC2F ? false : true);
                maxLimit = General.formatNumberWithCommas(singleAdvertisement.getMax(), isC2F ? false : true);
                // priceCurrency still holds the currency code at this point. This line must run
                // before the next one overwrites it with the formatted price, or both labels would
                // show the number.
                currency = limit = priceCurrency;
                priceCurrency = General.formatNumberWithCommas(singleAdvertisement.getPrice(), isC2F ? false : true);
            }
            // Any exception from here on, parse or otherwise, is only logged and skips every
            // setter below, including the details click listener.
            try {
                Date createdDate = sdf.parse(createdAt);
                Date expirDate = sdf.parse(expiredAt);
                Date curDate = new Date();

                String status;
                // Unexpired ads show the time left. When that text comes back empty, or the ad has
                // expired, the listing status is shown instead.
                if (expirDate.after(curDate)) {
                    status = MarketplaceUtil.calTimeLeft(context, expirDate, curDate, singleAdvertisement);
                    if (status.isEmpty() || status.equals(""))
                        status = MarketplaceUtil.getListingStatus(singleAdvertisement.getStatus(), true, singleAdvertisement.getType());
                } else {
                    status = MarketplaceUtil.getListingStatus(singleAdvertisement.getStatus(), true, singleAdvertisement.getType());
                }
                // The details icon asks the server for this ad's details, separately from the
                // whole-row click that goes to itemClick.
                holder.ivAdvertDetails.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MarketplaceUtil.callXunAPIGetUserAdsDetail(context, General.getEncodeStreamJID(context, application.getUsername()), singleAdvertisement.getId());
                    }
                });
                holder.ivManageAdvertCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(singleAdvertisement.getCryptoCurrShortName()));
                holder.tvAdvertCreatedTime.setText(sdf1.format(createdDate));
                holder.tvManageAdvertType.setText(context.getString(R.string.manage_ads_adapter_label_type_ads, singleAdvertisement.getType()));
                holder.tvAdvertBuySellCoin.setText(singleAdvertisement.getType() + " " + singleAdvertisement.getCryptoCurrShortName());
                holder.tvManageAdvertOrder.setText(context.getString(R.string.manage_ads_adapter_label_type_order, singleAdvertisement.getTypeReversed()));
                // This is an exact, case-sensitive match, unlike the lowercase test above, so any
                // other spelling of the type gets the red background.
                if (singleAdvertisement.getType().equals("Buy")) {
                    holder.tvAdvertBuySellCoin.setBackgroundResource(R.drawable.status_background_wrapper_green_round);
                } else {
                    holder.tvAdvertBuySellCoin.setBackgroundResource(R.drawable.status_background_wrapper_red_round);
                }
                holder.tvAdvertOrderAmount.setText(singleAdvertisement.getTotalOrder());
                holder.tvAdvertPrice.setText(priceCurrency + " " + currency);
                holder.tvAdvertLimit.setText(minLimit + " - " + maxLimit + " " + limit);
                holder.tvAdvertStatus.setText(status);
                // Both branches set the badge because holders are recycled and would otherwise
                // keep another ad's count.
                if (singleAdvertisement.getUnreadCount() > 0) {
                    holder.notificationBackground.setVisibility(View.VISIBLE);
                    holder.notificationCounter.setText(String.valueOf(singleAdvertisement.getUnreadCount()));
                } else {
                    holder.notificationBackground.setVisibility(View.GONE);
                    holder.notificationCounter.setText("");
                }

            } catch (Exception e) {
                Log.i("tag", "Check date format exception = " + e);
                e.printStackTrace();

            }
        }

    }

    private String twoOrEightDP(String amt) {
        BigDecimal bdObj = BigDecimal.valueOf(Double.valueOf(amt));
        // Truncates and never rounds up: "1.239" gives "1.23" for C2F, and eight places are kept
        // otherwise. Trailing zeros are then dropped, so "2.50" gives "2.5". It reads isC2F as
        // left by the last bind, and a non-numeric amt throws NumberFormatException.
        bdObj = bdObj.setScale((isC2F ? 2 : 8), BigDecimal.ROUND_DOWN);
        return bdObj.stripTrailingZeros().toPlainString();
    }

    /**
     * Looks up the row views once per holder; the whole row is its own click listener.
     */
    public class AdvertisementItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivManageAdvertCoinImage;
        private TextView tvAdvertCreatedTime, tvManageAdvertType,
                tvManageAdvertOrder, tvAdvertBuySellCoin,
                tvAdvertOrderAmount, tvAdvertPrice,
                tvAdvertLimit, tvAdvertStatus, notificationCounter;
        private ImageView ivAdvertDetails;
        private RelativeLayout notificationBackground;

        public AdvertisementItem(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            ivManageAdvertCoinImage = itemView.findViewById(R.id.ivManageAdvertCoinImage);
            tvAdvertCreatedTime = itemView.findViewById(R.id.tvAdvertCreatedTime);
            tvManageAdvertType = itemView.findViewById(R.id.tvManageAdvertType);
            tvAdvertBuySellCoin = itemView.findViewById(R.id.tvAdvertBuySellCoin);
            tvManageAdvertOrder = itemView.findViewById(R.id.tvManageAdvertOrder);
            tvAdvertOrderAmount = itemView.findViewById(R.id.tvAdvertOrderAmount);
            tvAdvertPrice = itemView.findViewById(R.id.tvAdvertPrice);
            tvAdvertLimit = itemView.findViewById(R.id.tvAdvertLimit);
            tvAdvertStatus = itemView.findViewById(R.id.tvAdvertStatus);
            ivAdvertDetails = itemView.findViewById(R.id.ivAdvertDetails);

            notificationBackground = itemView.findViewById(R.id.notificationBackground);
            notificationCounter = itemView.findViewById(R.id.notificationCounter);
        }

        @Override
        public void onClick(View v) {
            if (itemClick != null) {
                // Resolves the position at click time, so it follows inserts and removals made
                // since binding.
                itemClick.toManageAdvertisement(advertisementList.get(getAdapterPosition()));
            }
        }
    }

}
