/*
 * Shows how much of the Java heap this process is using, in whole megabytes and as a percentage of
 * the maximum heap. The figures are computed once in onCreate from Runtime, and the toolbar's home
 * arrow acts as back.
 */
package net.meltetro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import de.quist.app.errorreporter.ExceptionReporter;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class MemoryUsageActivity extends AppCompatActivity {

    private XunApplication application;
    private TextView memoryStatus;
    public Toolbar toolbar;
    public ExceptionReporter reporter;

    public long maxMemroy = 0;
    public double memoryUsed = 0;
    public double percentageUsed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_usage);

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.memory_usage_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // Registers crash reporting for this screen with the app's username and its on/off setting
        // for sending reports.
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        // sizes in MB
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free. The long division truncates to whole MB before the value
        // becomes a double, so 52,953,088 bytes gives 50, not 50.5.
        memoryUsed = (rt.totalMemory() - rt.freeMemory()) /1048576;
        maxMemroy = rt.maxMemory() / 1048576;

        // memoryUsed is a double, so this divides in floating point: 50 of 256 MB gives 19.53
        // after the two-decimal format below.
        percentageUsed = (memoryUsed / maxMemroy) * 100;

        memoryStatus = findViewById(R.id.memoryUsageStatus);
        memoryStatus.setText(getString(R.string.memory_usage_label_mb_percentage_used,
                String.valueOf(memoryUsed),
                String.valueOf(maxMemroy),
                String.format("%.2f", percentageUsed)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
