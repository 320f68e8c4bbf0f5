/*
 * Lets the user edit a payment-gateway transaction filter (coin type, status and a start/end date
 * range) and hands the edited values back to the caller as an activity result. The launching
 * intent supplies the current filter and one of two things. In filter-all mode it passes a list of
 * gateways, the coin row is shown, and another activity picks the coin. Otherwise it passes a
 * single gateway whose coin type is fixed. onCreate reads the intent into the ori* fields and
 * copies them into the working fields. Tab, date-picker and coin-picker events then change the
 * working fields and call displayUI to redraw. Reset copies the ori* values back, and Done
 * validates the dates before returning.
 */
package net.meltetro.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.PaymentGateway;
import net.meltetro.util.AlertDialogManager;

public class FilterPaymentGatewayTransactionListActivity extends AppCompatActivity implements View.OnClickListener{
    private String tag = getClass().getSimpleName();

    //String
    private String walletName, walletType, status, startDate, endDate, oriStatus, oriStartDate, oriEndDate, oriWalletType;

    /**
     * Index order must match the tab order of tabLayoutStatus, because the tab listener and
     * displayUI both translate between tab position and status through this array.
     */
    private static final String[] STATUSLIST = new String[]{"all", "success", "failed", "pending"};

    //Value
    private int startYear, startMonth, startDay, endYear, endMonth, endDay;
    /**
     * True when the caller passed a list of gateways; it decides which intent extra is read, how
     * the coin is resolved and whether the coin row is visible.
     */
    private boolean isFilterAll;

    //Date
    private Calendar startCalendar, endCalendar;
    private DatePickerDialog.OnDateSetListener startDatePickerListener, endDatePickerListener;

    //ActivityResultCode
    private static final int SELECT_COIN = 200;

    //object
    private XunApplication application;
    private List<PaymentGateway> paymentGatewayList;
    /**
     * Single gateway read in fixed-coin mode; the coin picker's choice replaces it.
     */
    private PaymentGateway paymentGateway;

    //View
    private Toolbar tbFilterTransList;
    private TabLayout tabLayoutStatus;
    private TextView tvSelectedCoin, tvStartDate, tvEndDate, tvReset;
    private ConstraintLayout clSelectCoinRow;
    private RelativeLayout rlSelectStartDate, rlSelectEndDate;
    private Button btnDone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_payment_gateway_transaction_list);
        // Views must be bound before listeners and display run, and readIntent must run before
        // resetAllValues, which reads the ori* fields it fills.
        initUiVariables();
        initLocalVariables();
        readIntent();
        resetAllValues();
        setupToolbar();
        initViewListener();
        displayUI();
    }

    private void initUiVariables() {
        tbFilterTransList = findViewById(R.id.tbFilterTransList);
        tabLayoutStatus = findViewById(R.id.tabLayoutStatus);
        tvSelectedCoin = findViewById(R.id.tvSelectedCoin);
        clSelectCoinRow = findViewById(R.id.clSelectCoinRow);
        rlSelectStartDate = findViewById(R.id.rlSelectStartDate);
        rlSelectEndDate = findViewById(R.id.rlSelectEndDate);
        tvStartDate = findViewById(R.id.tvStartDate);
        tvEndDate = findViewById(R.id.tvEndDate);
        btnDone = findViewById(R.id.btnDone);
        tvReset = findViewById(R.id.tvReset);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        paymentGatewayList = new ArrayList<>();
        paymentGateway = new PaymentGateway();
        isFilterAll = false;
        walletName = walletType = status = oriWalletType = oriStatus = oriStartDate = oriEndDate = "";
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // Placeholder dates only, because resetAllValues overwrites every date field during
        // onCreate; formatDate(1, 2, 5) parses "1-2-5" and yields "0001-02-05".
        startYear = endYear = 1;
        startMonth = endMonth = 2;
        startDay = endDay = 5;
        startDate = formatDate(startYear, startMonth, startDay);
        endDate = formatDate(endYear, endMonth, endDay);
    }

    private void readIntent() {
        Intent intent = getIntent();
        isFilterAll = intent.getBooleanExtra("isFilterAll", false);
        oriWalletType = intent.getStringExtra("walletType");
        oriStatus = intent.getStringExtra("status");
        oriStartDate = intent.getStringExtra("startDate");
        oriEndDate = intent.getStringExtra("endDate");
        // Only the extra that matches the mode flag is read.
        if (isFilterAll) {
            paymentGatewayList = (ArrayList<PaymentGateway>)intent.getSerializableExtra("paymentGatewayList");
            } else {
            paymentGateway = (PaymentGateway) intent.getSerializableExtra("paymentGateway");
        }

    }

    private void resetAllValues() {
        if (isFilterAll) {
            // Finds the gateway whose coin type matches the original filter. The loop does not
            // stop at the first match, so the last matching entry wins. With no match, walletName
            // and walletType keep whatever they held before.
            for (PaymentGateway paymentGateway : paymentGatewayList) {
                if (paymentGateway.getCoinType().equals(oriWalletType)) {
                    walletName = paymentGateway.getCoinName();
                    walletType = paymentGateway.getCoinType();
                }
            }
        } else {
            // The coin is fixed here and walletName is not set, which displayUI tolerates by
            // hiding the coin row in this mode.
            walletType = paymentGateway.getCoinType();
        }

        status = oriStatus;
        startDate = oriStartDate;
        endDate = oriEndDate;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // A parse failure is swallowed and the calendar keeps its earlier time, which is the
        // current moment on first run. A failure on the start date also skips the end date.
        try {
            startCalendar.setTime(df.parse(startDate));
            endCalendar.setTime(df.parse(endDate));
        } catch (Exception e) {
            e.printStackTrace();
        }

        startYear = startCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so a March date reads 2 here and is stored as 3.
        startMonth = startCalendar.get(Calendar.MONTH) + 1;
        startDay = startCalendar.get(Calendar.DAY_OF_MONTH);

        endYear = endCalendar.get(Calendar.YEAR);
        endMonth = endCalendar.get(Calendar.MONTH) + 1;
        endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
    }

    private void setupToolbar() {
        tbFilterTransList.setTitle(R.string.filter_pg_trans_list_action_bar_title);
        setSupportActionBar(tbFilterTransList);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {
        clSelectCoinRow.setOnClickListener(this);

        tabLayoutStatus.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position indexes STATUSLIST directly, so position 2 sets "failed".
                status = STATUSLIST[tab.getPosition()];
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        rlSelectStartDate.setOnClickListener(this);
        rlSelectEndDate.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        tvReset.setOnClickListener(this);

        startDatePickerListener = new DatePickerDialog.OnDateSetListener() {

            // when dialog box is closed, below method will be called.
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
                                  int selectedDay) {
                startYear = selectedYear;
                // DatePicker months are 0-based; adding 1 keeps the fields 1-based, and formatDate
                // pads the result to the same form that resetAllValues and validateDate parse.
                startMonth = selectedMonth  + 1;
                startDay = selectedDay;

                startDate = formatDate(startYear, startMonth, startDay);

                displayUI();
            }
        };

        endDatePickerListener = new DatePickerDialog.OnDateSetListener() {

            // when dialog box is closed, below method will be called.
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
                                  int selectedDay) {
                endYear = selectedYear;
                endMonth = selectedMonth  + 1;
                endDay = selectedDay;

                endDate = formatDate(endYear, endMonth, endDay);

                displayUI();
            }
        };
    }

    /**
     * Normalizes unpadded parts to yyyy-MM-dd by parsing and reformatting, so (1, 2, 5) builds
     * "1-2-5" and returns "0001-02-05"; if parsing fails, the current date is formatted instead.
     */
    private String formatDate(int year, int month, int day) {
        String dateString = year + "-" + month + "-" + day;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = new Date();

        try {
            parsedDate = df.parse(dateString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return df.format(parsedDate);
    }

    private void displayUI() {
        tvSelectedCoin.setText(walletName);

        tvStartDate.setText(startDate);
        tvEndDate.setText(endDate);

        // Selecting the matching tab fires onTabSelected, which writes the same status back; an
        // unmatched status leaves the current tab selection as it is.
        for (int i = 0; i < STATUSLIST.length; i++) {
            if (STATUSLIST[i].equals(status)) {
                tabLayoutStatus.getTabAt(i).select();
                break;
            }
        }

        // The coin can only be changed in filter-all mode, so the row is hidden otherwise.
        if (isFilterAll) {
            clSelectCoinRow.setVisibility(View.VISIBLE);
        } else {
            clSelectCoinRow.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDone:
                // Only walletType, status and the two date strings are returned; the caller
                // receives no coin name.
                if (validateDate()) {
                    Intent intent = new Intent();
                    intent.putExtra("walletType", walletType);
                    intent.putExtra("status", status);
                    intent.putExtra("startDate", startDate);
                    intent.putExtra("endDate", endDate);

                    setResult(RESULT_OK, intent);
                    finish();
                }

                break;
            case R.id.clSelectCoinRow:
                Intent intent = new Intent(this, FilterCoinSelectionActivity.class);

                // The picker gets the full list and the current coin type, and its choice comes
                // back through onActivityResult under SELECT_COIN.
                intent.putExtra("paymentGatewayList", (Serializable) paymentGatewayList);
                intent.putExtra("selectedWalletType", walletType);

                startActivityForResult(intent, SELECT_COIN);

                break;
            case R.id.rlSelectStartDate:
                DatePickerDialog pickerStartDate = new DatePickerDialog(FilterPaymentGatewayTransactionListActivity.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        startDatePickerListener,  startYear, startMonth  - 1, startDay);
                pickerStartDate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                pickerStartDate.show();
                break;
            case R.id.rlSelectEndDate:
                DatePickerDialog pickerEndDate = new DatePickerDialog(FilterPaymentGatewayTransactionListActivity.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        endDatePickerListener,  endYear, endMonth  - 1, endDay);
                pickerEndDate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                pickerEndDate.show();
                break;
            case R.id.tvReset:

                // Restores the filter received in the intent, discarding edits made on this
                // screen.
                resetAllValues();
                displayUI();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the end date is not after now and the start date is not after the end
     * date, so equal dates pass. Dates parse to midnight, so an end date of today passes and
     * tomorrow fails. The end-date check runs first, so at most one dialog shows. A parse failure
     * returns false with no dialog.
     */
    private boolean validateDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            long selectedEndDateTimeStamp = dateFormat.parse(endDate).getTime();
            long currentTimeStamp = Calendar.getInstance().getTime().getTime();

            if (selectedEndDateTimeStamp > currentTimeStamp) {
                AlertDialogManager.displayAlertDialog(this,
                        "Invalid date",
                        "End date cannot be later than today.",
                        getString(R.string.all_dialog_OK),
                        new AlertDialogManager.OneButton() {
                            @Override
                            public void onPositiveButton(Object data) {
                            }
                        });
                return false;
            }

            long selectedStartDateTimeStamp = dateFormat.parse(startDate).getTime();

            if (selectedStartDateTimeStamp > selectedEndDateTimeStamp) {
                AlertDialogManager.displayAlertDialog(this,
                        "Invalid date",
                        "End date cannot be earlier than start date.",
                        getString(R.string.all_dialog_OK),
                        new AlertDialogManager.OneButton() {
                            @Override
                            public void onPositiveButton(Object data) {
                            }
                        });
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_COIN) {
            // A cancelled picker leaves the previous coin selection untouched.
            if (resultCode == RESULT_OK) {
                // The chosen gateway replaces the stored one, and both name and type are taken
                // from it.
                paymentGateway = (PaymentGateway) data.getSerializableExtra("selectedPaymentGateway");

                walletName = paymentGateway.getCoinName();
                walletType = paymentGateway.getCoinType();

                displayUI();
            }
        }

    }
}
