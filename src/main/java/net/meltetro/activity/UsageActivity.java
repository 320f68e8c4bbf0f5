/*
 * Shows a usage screen with rows that lead to detail screens. The storage, memory and network rows
 * each start their own activity through the shared intent field. The mobile data and Wi-Fi rows
 * both open the same multi-choice dialog of media types built by displayMediaChoice. Crash
 * reporting is registered at the end of onCreate, after all the views are wired.
 */
package net.meltetro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class UsageActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private XunApplication application;
    /**
     * One field is reused by every row click and is overwritten each time a row is tapped.
     */
    private Intent intent;
    private LinearLayout storageRow, memoryRow, networkRow, mobileData, wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage);
        application = (XunApplication) getApplication();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.usage_action_bar_title);

        // The back arrow in the toolbar calls onSupportNavigateUp, which finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show back button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        storageRow = findViewById(R.id.storageUsageRow);
        storageRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent = new Intent(UsageActivity.this, StorageUsageActivity.class);
                startActivity(intent);
            }
        });

        memoryRow = findViewById(R.id.memoryUsageRow);
        memoryRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent = new Intent(UsageActivity.this, MemoryUsageActivity.class);
                startActivity(intent);
            }
        });

        networkRow = findViewById(R.id.networkUsageRow);
        networkRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent = new Intent(UsageActivity.this, NetworkUsageActivity.class);
                startActivity(intent);
            }
        });

        mobileData = findViewById(R.id.mobileDataRow);
        mobileData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mobile data row and the Wi-Fi row both open the same dialog, so nothing in
                // it depends on which row was tapped.
                displayMediaChoice();
            }
        });

        wifi = findViewById(R.id.wifiRow);
        wifi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayMediaChoice();
            }
        });

        // crash report
        ExceptionReporter.register(this, "", application.isSendCrashReportOnOff());
        // Since this runs last, an exception thrown earlier in onCreate happens before this
        // handler is in place.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing directly returns to whichever activity started this one.
        finish();
        return true;
    }


    /**
     * Builds and shows a fresh dialog on each call, with its own selection list, so earlier
     * choices are not carried over between dialogs.
     */
    public void displayMediaChoice() {

        // The dialog reports choices by position in this array: 0 Photos, 1 Audio, 2 Videos, 3
        // Documents.
        final CharSequence[] items = {" Photos ", " Audio ", " Videos ", " Documents "};

        // Array list for indexes selected
        final ArrayList seletedItems = new ArrayList();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.usage_dialog_title_select_difficulty_level)
                .setMultiChoiceItems(items, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override public void onClick(DialogInterface dialog,
                                                          int indexSelected, boolean isChecked) {
                                // Checking Audio and then Videos gives [1, 2]; unchecking Audio
                                // then leaves [2].
                                if (isChecked) {
                                    // If user has selection an item, then add to the selected list
                                    seletedItems.add(indexSelected);
                                } else if (seletedItems.contains(indexSelected)) {
                                    // Else, if the item is already in the array, remove it
                                    seletedItems.remove(Integer.valueOf(indexSelected));
                                }
                            }
                        })
                // Set the action buttons
                .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Passing null as the checked array above means every item starts unchecked.
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
