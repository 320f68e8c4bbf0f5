/*
 * Shows the user's saved payment methods, received in the launching intent's "BUNDLE" extra, in a
 * three-column grid, and keeps that list in step with local broadcasts. A
 * "GetPaymentMethodListing" broadcast carries the catalogue of payment types and all payment
 * methods. It opens a type picker and forwards the same intent to AddNewPaymentMethodActivity with
 * the chosen type's data. "EndAddPaymentMethod" updates a matching record or appends a new one,
 * and "EndDeletePaymentMethod" removes entries by record id. Both mutate the list given to the
 * adapter in place and then notify the adapter. Tapping an item opens DeletePaymentMethodActivity.
 * The receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package net.meltetro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.PaymentMethodAdapter;
import net.meltetro.model.PaymentMethod;
import net.meltetro.util.MarketplaceUtil;

public class PaymentMethodActivity extends AppCompatActivity implements PaymentMethodAdapter.PaymentMethodItemClick {

    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private Toolbar tbPaymentMethod;
    private RecyclerView rvPaymentMethod;
    /**
     * paymentTypeList holds the keys of hmPaymentTypeSet, which are the type names shown in the
     * picker dialog.
     */
    private List<String> paymentTypeList, countryNameList;
    /**
     * Maps each payment type name to either a HashMap of country to bank names or a ready
     * PaymentMethod, and promptPaymentMethodSelection branches on which one it finds.
     */
    private HashMap<String, Object> hmPaymentTypeSet;
    /**
     * paymentMethodList is the full catalogue from the listing broadcast. userPaymentMethodList
     * starts empty and is replaced in readIntent by the list from the intent.
     */
    private List<PaymentMethod> paymentMethodList, userPaymentMethodList = new ArrayList<>();
    private PaymentMethodAdapter paymentMethodAdapter;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private static final int NOOFCOLUMN = 3;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private Dialog loadingDialog;
    /**
     * Set from the intent's "callback" extra and read in onSupportNavigateUp to decide whether to
     * return a result.
     */
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        // Starts empty until a listing broadcast has supplied the catalogue.
        paymentMethodList = new ArrayList<>();
        // The order matters. readIntent must run before setupAdapter so the adapter gets the list
        // from the intent and not the empty default. initLocalVariables must run before
        // setupBroadcastReceiver, which needs localBroadcastManager.
        initUiVariables();
        initLocalVariables();
        readIntent();
        initViewListener();
        setupAdapter();
        displayUI();
        setupBroadcastReceiver();


    }

    private void initUiVariables() {
        tbPaymentMethod = findViewById(R.id.tbPaymentMethod);
        tbPaymentMethod.setTitle(R.string.payment_method_action_bar_title);
        setSupportActionBar(tbPaymentMethod);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rvPaymentMethod = findViewById(R.id.rvPaymentMethod);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {

            // Requires a "BUNDLE" extra holding a serialized PaymentMethod list under
            // "PAYMENTMETHOD_LIST". This list is the one later handed to the adapter and edited by
            // the broadcasts.
            userPaymentMethodList = (List<PaymentMethod>) intent.getBundleExtra("BUNDLE").getSerializable("PAYMENTMETHOD_LIST");
            Log.i(tag,"userpaymentMethodList = "+userPaymentMethodList);
            callback = intent.getStringExtra("callback");
        }
    }


    private void initViewListener() {
    }

    private void setupAdapter() {
        paymentMethodAdapter = new PaymentMethodAdapter(this, userPaymentMethodList, this);
        // Three columns per row, from NOOFCOLUMN.
        recyclerviewLayoutManager = new GridLayoutManager(this, NOOFCOLUMN);
        // Spacing comes from the payment_method dimension, converted to pixels in
        // ItemOffsetDecoration.
        PaymentMethodActivity.ItemOffsetDecoration itemDecoration = new PaymentMethodActivity.ItemOffsetDecoration(this, R.dimen.payment_method);
        rvPaymentMethod.addItemDecoration(itemDecoration);
        rvPaymentMethod.setAdapter(paymentMethodAdapter);
        rvPaymentMethod.setLayoutManager(recyclerviewLayoutManager);
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "GetPaymentMethodListing":
                        if (intent != null) {
                            System.out.println("paymentMethodList from GetPaymentMethodLiting = " + paymentMethodList);
                            // Replaces paymentMethodList with the broadcast's catalogue. The
                            // EndAddPaymentMethod branch later searches this catalogue for the
                            // type and image of a new entry.
                            promptPaymentMethodSelection(intent);
                            // The loading dialog is dismissed only after the picker has been
                            // shown.
                            MarketplaceUtil.dismissLoadingDialogMP(PaymentMethodActivity.this, loadingDialog);
                        }

                        break;
                    case "EndAddPaymentMethod":
                        boolean pmExisted = false;
                        //check if payment method already exists in the list page
                        //if yes, allow to edit
                        String recordId = intent.getStringExtra("recordId");
                        // The loop does not stop at the first match, so every entry with that
                        // recordId is overwritten. A null recordId matches nothing, and a new
                        // entry is always appended.
                        for (PaymentMethod pm : userPaymentMethodList) {
                            // Matches the broadcast's "recordId" against the user's list and
                            // updates that entry in place.
                            if (recordId != null && recordId.equals(pm.getRecordId())) {
                                pm.setRecordId(intent.getStringExtra("recordId"));
                                pm.setAccountName(intent.getStringExtra("pmAccName"));
                                pm.setAccountNo(intent.getStringExtra("accNo"));
                                pm.setQrCodeString(intent.getStringExtra("qrCodeString"));
                                pm.setCountry(intent.getStringExtra("country"));
                                pm.setName(intent.getStringExtra("bank"));
                                pmExisted = true;
                            }

                        }
                        //else if not exists, allow to add the new payment method
                        if (!pmExisted) {
                            PaymentMethod paymentMethod = new PaymentMethod();
                            paymentMethod.setId(intent.getStringExtra("pmId"));
                            paymentMethod.setRecordId(intent.getStringExtra("recordId"));
                            paymentMethod.setAccountName(intent.getStringExtra("pmAccName"));
                            paymentMethod.setAccountNo(intent.getStringExtra("accNo"));
                            paymentMethod.setQrCodeString(intent.getStringExtra("qrCodeString"));
                            paymentMethod.setCountry(intent.getStringExtra("country"));
                            paymentMethod.setName(intent.getStringExtra("bank"));
                            // The type and icon come from the catalogue entry of the same id.
                            for (PaymentMethod pm : paymentMethodList) {
                                // When several catalogue entries share the id, the last one wins.
                                // When none match, type and image stay unset.
                                if (pm.getId().equals(paymentMethod.getId())) {
                                    paymentMethod.setPaymentType(pm.getPaymentType());
                                    paymentMethod.setImage(pm.getImage());
                                }
                            }
                            userPaymentMethodList.add(paymentMethod);

                        }
                        paymentMethodAdapter.notifyDataSetChanged(); //notify the adapter
                        break;

                    case "EndDeletePaymentMethod":
                        // Stepping i back after a removal keeps the next element from being
                        // skipped. For example, with [A, B, C] and B removed at i = 1, i drops to
                        // 0 and the loop's increment brings it to 1, which is now C.
                        for(int i =0; i <userPaymentMethodList.size(); i++){
                            if(userPaymentMethodList.get(i).getRecordId().equals(intent.getStringExtra("deletePMId"))){
                                userPaymentMethodList.remove(i);
                                i--;
                            }
                        }//end for
                        paymentMethodAdapter.notifyDataSetChanged(); //notify the adapter
                        break;


                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GetPaymentMethodListing");
        intentFilter.addAction("EndAddPaymentMethod");
        intentFilter.addAction("EndDeletePaymentMethod");
        // Only these three actions reach the receiver, and only through the local broadcast
        // manager.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void promptPaymentMethodSelection(final Intent intent) {
        // The intent must carry both "hmPaymentTypeSet" and "allPaymentMethodList" as serializable
        // extras.
        hmPaymentTypeSet = (HashMap<String, Object>) intent.getSerializableExtra("hmPaymentTypeSet"); // get the HashMap From Intent
        paymentTypeList = new ArrayList<String>(hmPaymentTypeSet.keySet());  // get the key list from the HashMap
        paymentMethodList = (List<PaymentMethod>) intent.getSerializableExtra("allPaymentMethodList"); // get the payment method list
        if (paymentTypeList != null) {
            // The menu order follows the HashMap's key order, which is not sorted or fixed.
            final String[] pTypeArr = paymentTypeList.toArray(new String[paymentTypeList.size()]); // convert payment type list into array
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true)
                    .setItems(pTypeArr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's index in pTypeArr, so it maps straight
                            // back to the type name.
                            String selectedPaymentType = pTypeArr[which]; // saved the selected payment type
                            for (Iterator<Map.Entry<String, Object>> it = hmPaymentTypeSet.entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<String, Object> pair = it.next();
                                String key = pair.getKey().toString();

                                if (selectedPaymentType.equals(pair.getKey())) {
                                    // A HashMap value is sent as "hmPairCountryAndBank", and a
                                    // PaymentMethod value as "objPaymentMethod". A value of any
                                    // other type adds no extra.
                                    if (pair.getValue() instanceof HashMap) {
                                        //put the country and bank map into the intent
                                        intent.putExtra("hmPairCountryAndBank", (HashMap<String, List<String>>) pair.getValue());
                                    } else if (pair.getValue() instanceof PaymentMethod) {
                                        intent.putExtra("objPaymentMethod", (PaymentMethod) pair.getValue());
                                    }

                                }
                                System.out.println(pair.getKey() + " = " + pair.getValue()); //print each entry of the hashmap
                                // Every entry is removed while iterating, so hmPaymentTypeSet is
                                // empty once a type has been picked. pTypeArr still holds the
                                // names.
                                it.remove();
                            }
                            //start activity AddNewPaymentMethod class
                            intent.setClass(PaymentMethodActivity.this, AddNewPaymentMethodActivity.class);
                            // If AddNewPaymentMethodActivity is already in the task, the
                            // activities above it are finished and it is brought forward instead
                            // of stacking another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
            final AlertDialog alertDialog = alert.create();
            alertDialog.show();


        }
    }

    private void displayUI() {

    }


    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        /**
         * Offset in pixels applied to the left, top and right of every item.
         */
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            // Resolves the dimension resource to whole pixels and delegates to the pixel
            // constructor.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The bottom gap is a fixed 50 pixels, whatever the dimension resource says.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, 50);
        }
    }

    //Dummy payment method list
    private List<PaymentMethod> populateLocalUserPaymentMethodList() {
        // A single variable is reassigned for each of the four entries, so the returned list holds
        // four distinct objects with only their ids set.
        PaymentMethod paymentMethod = new PaymentMethod();
        List<PaymentMethod> userPaymentMethodList = new ArrayList<>();
        paymentMethod.setId("Advertisement1");
        userPaymentMethodList.add(paymentMethod);
        paymentMethod = new PaymentMethod();
        paymentMethod.setId("PaymentMethod2");
        userPaymentMethodList.add(paymentMethod);
        paymentMethod = new PaymentMethod();
        paymentMethod.setId("PaymentMethod3");
        userPaymentMethodList.add(paymentMethod);
        paymentMethod = new PaymentMethod();
        paymentMethod.setId("PaymentMethod4");
        userPaymentMethodList.add(paymentMethod);
        return userPaymentMethodList;
    }

    //implement interface PaymentMethodAdapter.PaymentMethodItemClick
    //Passing the selected payment method to DeletePaymentMethodActivity
    @Override
    public void toPaymentMethodDetailPage(PaymentMethod paymentMethodID) {
        // The whole clicked PaymentMethod is passed as the "SelectedPM" extra, not only its id.
        Intent intent = new Intent(this, DeletePaymentMethodActivity.class);
        intent.putExtra("SelectedPM", paymentMethodID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public boolean onSupportNavigateUp() {
        if (callback != null) {
            // The comparison is case-insensitive. Any other callback, or none, sets no result, so
            // the caller gets the default RESULT_CANCELED.
            if (callback.toLowerCase().equals("createadvertisement")) {
                setResult(Activity.RESULT_OK, new Intent());
            }
        }
        finish();
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops broadcasts from reaching a destroyed activity and releases the receiver held by
        // the manager.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }
}
