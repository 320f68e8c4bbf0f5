/*
 * Shows the terms and conditions in a WebView beneath a toolbar with a back arrow. Crash reporting
 * and a default uncaught-exception handler are installed before super.onCreate. The page is loaded
 * from the network when NetworkConnection reports a connection, and from a bundled asset
 * otherwise. Up navigation and the back key both end in onBackPressed.
 */
package net.meltetro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.quist.app.errorreporter.ExceptionReporter;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.NetworkConnection;

public class TnCActivity extends AppCompatActivity {
    private XunApplication application;
    private String tag = getClass().getSimpleName();
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        application = (XunApplication) getApplication();
        // The crash reporter's on/off setting comes from the application object read on the line
        // above.
        ExceptionReporter.register(this, "", application.isSendCrashReportOnOff());
        // This replaces the process-wide default handler, not just the handler for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tnc);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);
        getSupportActionBar().setTitle(R.string.tnc_action_bar_title);

        WebView webView = findViewById(R.id.tnc_view);
        WebSettings mWebSettings;
        mWebSettings = webView.getSettings();
        // Together with the wide viewport setting below, this lays the page out at its own width
        // and then scales it to fit the screen, while the zoom settings let the user enlarge it.
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setJavaScriptEnabled(true);

        // online terms when connected, bundled copy otherwise
        if (NetworkConnection.getInstance().checkConnection()) {
            webView.loadUrl("https://terms.example/tnc.php");
        } else {
            // The android_asset path is served from the app's assets folder, so this copy works
            // without a connection.
            webView.loadUrl("file:///android_asset/Xun_TnC.html");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Log.i(tag, "onSupportNavigateUp()");
        // Routing up through onBackPressed makes the toolbar arrow behave exactly like the back
        // key; returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(tag, "onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy()");
        super.onDestroy();
    }
}
