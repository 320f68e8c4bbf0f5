/*
 * Shows a marketplace purchase confirmation screen. onCreate reads an optional parentFragment
 * argument, and onViewCreated fills the layout's icons and text views with fixed amounts, price,
 * counterparty name and bank name.
 */
package net.meltetro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class MarketPlaceConfirmFragment extends Fragment {

    private XunApplication application;

    private String tag = getClass().getSimpleName();

    /**
     * Stays "" when there are no arguments or the key is absent.
     */
    public String parentFragment = "";

    public boolean isProcessing = false;

    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Requires the fragment to be attached, because getActivity() is used.
        application = (XunApplication) getActivity().getApplication();

        if (getArguments() != null) {
            Bundle params = getArguments();
            if (params.getString("parentFragment") != null) {
                parentFragment = params.getString("parentFragment");
            } else {
                parentFragment = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        return inflater.inflate(R.layout.fragment_marketplace_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        ImageView marketplaceIcon = view.findViewById(R.id.marketplaceIcon);
        marketplaceIcon.setImageResource(R.drawable.user_pic_default_large);

        TextView confirmTransferText = view.findViewById(R.id.ConfirmTransferText);
        // The resource's %1$s, %2$s and %3$s markers are replaced by plain text substitution, not
        // String.format. For example, %1$s becomes "0.01518 BTC". The result is then parsed as
        // HTML, so markup in the resource renders.
        confirmTransferText.setText(Html.fromHtml(getString(R.string.marketplace_confirmation_transfer_description).replace("%1$s", "0.01518 BTC").replace("%2$s", "2,000 MYR").replace("%3$s", "Annie Hall")));

        TextView priceData = view.findViewById(R.id.priceData);
        priceData.setText("16,1873.63 MYR");

        TextView amountData = view.findViewById(R.id.amountData);
        amountData.setText("2,000 MYR");

        TextView buyQuantityData = view.findViewById(R.id.buyQuantityData);
        buyQuantityData.setText("0.01518 BTC");

        ImageView paymentMethodIcon = view.findViewById(R.id.paymentMethodIcon);
        // Both icons use the same default user picture drawable.
        paymentMethodIcon.setImageResource(R.drawable.user_pic_default_large);

        TextView paymentMethodData = view.findViewById(R.id.paymentMethodData);
        paymentMethodData.setText("Public Bank");
    }
}
