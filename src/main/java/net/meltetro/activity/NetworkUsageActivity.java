/*
 * Shows the network usage screen: onCreate inflates the layout, records this activity on the
 * shared application object, sets a toolbar with title and back arrow, then registers an exception
 * reporter using the username and crash-report setting.
 */
package net.meltetro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.quist.app.errorreporter.ExceptionReporter;

import net.meltetro.R;
import net.meltetro.XunApplication;

/**
 * Network Usage activity.
 */

public class NetworkUsageActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public ExceptionReporter reporter;
    private XunApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_usage);

        // The cast works only if the app's Application class is XunApplication.
        this.application = (XunApplication) this.getApplication();
        this.application.setCurrentActivity(this);

        //Construct toolbar w options and title
        this.toolbar = this.findViewById(R.id.toolbar);
        // Must run before getSupportActionBar(), which otherwise may return null.
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(R.string.network_usage_action_bar_title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        //Error Reporter Init
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());
    }
}
