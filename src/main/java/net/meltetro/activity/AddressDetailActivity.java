/*
 * Shows one payment-gateway address passed in by the calling screen. onCreate binds the views and
 * fills default model objects, then replaces them with the "selectedAddress" and "paymentGateway"
 * intent extras before showing the coin image, address and creation date. The copy icon puts the
 * shown address on the clipboard. The order in onCreate matters: displayUi reads the fields that
 * readIntent sets, and setupToolbar needs the views already bound.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Address;
import net.meltetro.model.PaymentGateway;
import net.meltetro.util.General;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.StringUtils;

public class AddressDetailActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    // Layout variables
    private TextView tvAddress, tvCreatedOn, tvExpiredOn;
    private ImageView ivCoinImage, ivCopyAddress;
    private Toolbar tbAddressDetail;

    // Local variables
    private XunApplication application;
    private Address address;
    private PaymentGateway paymentGateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_detail);

        initUiVariables();
        // The defaults created here are overwritten by readIntent. If an extra is absent,
        // getSerializableExtra yields null, and that null replaces the default.
        initLocalVariables();
        readIntent();
        setupToolbar();
        initViewListener();
        displayUi();
    }

    private void initUiVariables() {
        tbAddressDetail = findViewById(R.id.tbAddressDetail);
        ivCoinImage = findViewById(R.id.ivCoinImage);
        tvAddress = findViewById(R.id.tvAddress);
        ivCopyAddress = findViewById(R.id.ivCopyAddress);
        tvCreatedOn = findViewById(R.id.tvCreatedOn);
        tvExpiredOn = findViewById(R.id.tvExpiredOn);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        address = new Address();
        paymentGateway = new PaymentGateway();
    }

    private void readIntent() {
        Intent intent = getIntent();
        address = (Address) intent.getSerializableExtra("selectedAddress");
        paymentGateway = (PaymentGateway) intent.getSerializableExtra("paymentGateway");
    }

    private void setupToolbar() {
        tbAddressDetail.setTitle(R.string.addr_detail_action_bar_title_addr_detail);
        setSupportActionBar(tbAddressDetail);
        // getSupportActionBar only returns the toolbar after setSupportActionBar has run, so these
        // two lines must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {
        ivCopyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The clipboard helper is only called when the address text is neither empty nor
            // whitespace, so a blank field copies nothing.
            if(StringUtils.isNotBlank(tvAddress.getText()))
                General.copyStringToClipBoard(AddressDetailActivity.this, tvAddress.getText().toString(), getString(R.string.address_detail_toast_addr_copied));
            }
        });
    }

    private void displayUi() {
        // The coin image is chosen from the gateway's coin type, not from the address itself.
        ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(paymentGateway.getCoinType()));
        tvAddress.setText(address.getCryptoAddr());
        tvCreatedOn.setText(address.getCreatedDate());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
