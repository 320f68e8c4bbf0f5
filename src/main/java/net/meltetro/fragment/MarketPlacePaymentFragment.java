/*
 * Shows a marketplace payment screen for a trader, with avatar, name, total amount, payment
 * limits, trade count, rating and payment method. onCreate reads an optional "parentFragment"
 * argument into a public field. onViewCreated fills every view with fixed literal values, putting
 * them in place of the %1$s and %2$s markers in the string resources by text replacement.
 */
package net.meltetro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class MarketPlacePaymentFragment extends Fragment {

    private XunApplication application;
    private String tag = this.getClass().getSimpleName();
    /**
     * Public state the host can read or set; parentFragment defaults to the empty string, never
     * null.
     */
    public String parentFragment = "";
    public boolean isProcessing = false;
    public boolean isNextPageClicked = false;

    public MarketPlacePaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Declares that this fragment adds to the options menu, though no menu callbacks are
        // overridden here.
        setHasOptionsMenu(true);
        application = (XunApplication) getActivity().getApplication();

        // A missing bundle and a missing key both leave parentFragment as the empty string.
        if(getArguments() != null)
        {
            Bundle bundle = getArguments();
            if(bundle.getString("parentFragment") != null){
                parentFragment = bundle.getString("parentFragment");
            }else{
                parentFragment = "";
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        View view= inflater.inflate(R.layout.fragment_marketplace_payment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
        ImageView marketplacePaymentUserIcon = view.findViewById(R.id.marketplacePaymentUserIcon);
        marketplacePaymentUserIcon.setImageResource(R.drawable.user_pic_default_large);

        TextView marketplacePaymentUsername = view.findViewById(R.id.marketplacePaymentUsername);
        marketplacePaymentUsername.setText("Alex");

        TextView marketplacePaymentTotalAmount = view.findViewById(R.id.marketplacePaymentTotalAmount);
        marketplacePaymentTotalAmount.setText("16,187.63 MYR");

        TextView marketplacePaymentLimit = view.findViewById(R.id.marketplacePaymentLimit);
        // Plain replace is used instead of String.format, so only the exact %1$s and %2$s markers
        // change; for example, a resource reading "%1$s - %2$s" becomes "500 - 1,000". The same
        // text then goes to the second limit view.
        String text = getString(R.string.marketplace_payment_limit);
        text = text.replace("%1$s","500");
        text = text.replace("%2$s","1,000");
        marketplacePaymentLimit.setText(text);

        TextView marketplacePaymentLimit2 = view.findViewById(R.id.marketplacePaymentLimit2);
        marketplacePaymentLimit2.setText(text);

        TextView marketplacePaymentTrade = view.findViewById(R.id.marketplacePaymentTrade);
        // text is reloaded from a new resource before each set of replacements, so earlier values
        // don't carry over.
        text = getString(R.string.marketplace_payment_trade);
        text = text.replace("%1$s","1,502");
        marketplacePaymentTrade.setText(text);

        TextView marketplacePaymentRating = view.findViewById(R.id.marketplacePaymentRating);
        text = getString(R.string.marketplace_payment_rating);
        text = text.replace("%1$s","3");
        text = text.replace("%2$s","5");
        marketplacePaymentRating.setText(text);

        ImageView marketplacePaymentMethodIcon = view.findViewById(R.id.marketplacePaymentMethodIcon);
        marketplacePaymentMethodIcon.setImageResource(R.drawable.user_pic_default_large);

        TextView marketplacePaymentMethodBank = view.findViewById(R.id.marketplacePaymentMethodBank);
        marketplacePaymentMethodBank.setText("Public Bank");
    }

}
