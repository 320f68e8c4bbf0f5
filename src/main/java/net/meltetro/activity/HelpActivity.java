/*
 * Builds an about-and-settings screen: onCreate registers the crash reporter, then initReference
 * binds the toolbar, info labels, link rows and three switches, and sends every row tap to onClick
 * on this activity. The switches write their state straight into the shared XunApplication object.
 * The crash switch also updates the reporter created in onCreate, so initReference has to run
 * after that registration. onClick opens other screens or outside pages, clears the stored wallet
 * key and address, or calls SendLogcatMail, which dumps the device log to a file and hands it to
 * an email chooser.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the runtime class, so a subclass would log under its own simple name.
     */
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onCreate from the stored username and crash-report setting. The crash switch listener
     * calls updateEnabled on it, so it must exist before that listener can fire.
     */
    public ExceptionReporter reporter;

    private LinearLayout llOfficialWebsite;
    private LinearLayout llFacebook;
    private LinearLayout llTwitter;
    private LinearLayout llInstagram;
    private LinearLayout llLinkedIn;
    private LinearLayout llYoutube;


    public Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initReference runs, because its findViewById lookups
        // return null when no layout is set.
        setContentView(R.layout.activity_about);
        Log.i(tag , "onCreated()");

        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Registration uses the current crash-report setting, so a user who already opted out
        // starts with reporting off.
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        initReference();
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The Up arrow finishes this activity and returns to whichever screen started it, not to a
        // fixed parent.
        finish();
        return true;
    }

    public void initReference() {
        toolbar = findViewById(R.id.toolbar);
        // The toolbar must be installed as the action bar first, so the getSupportActionBar calls
        // below configure this toolbar and not a null or theme bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        TextView appName           = findViewById(R.id.app_name);
        TextView appCopyright      = findViewById(R.id.app_copyright);
        TextView appVersion        = findViewById(R.id.app_version);

        LinearLayout TnCRow             = findViewById(R.id.TnCRow);
        LinearLayout visitOurWebsite    = findViewById(R.id.visitOurWebsiteRow);
        LinearLayout deleteWalletRow    = findViewById(R.id.deleteWalletRow);
        LinearLayout sendMessageLogRow  = findViewById(R.id.sendMessageLogRow);
        LinearLayout sendDebugLogRow    = findViewById(R.id.sendDebugLogRow);

        llOfficialWebsite    = findViewById(R.id.llOfficialWebsite);
        llFacebook           = findViewById(R.id.llFacebook);
        llTwitter            = findViewById(R.id.llTwitter);
        llInstagram          = findViewById(R.id.llInstagram);
        llLinkedIn           = findViewById(R.id.llLinkedIn);
        llYoutube            = findViewById(R.id.llYoutube);

        // Every link and action row shares this activity as its listener, and onClick tells them
        // apart by view id.
        llOfficialWebsite.setOnClickListener(this);
        llFacebook.setOnClickListener(this);
        llTwitter.setOnClickListener(this);
        llInstagram.setOnClickListener(this);
        llLinkedIn.setOnClickListener(this);
        llYoutube.setOnClickListener(this);

        TnCRow.setOnClickListener(this);
        visitOurWebsite.setOnClickListener(this);
        deleteWalletRow.setOnClickListener(this);
        sendMessageLogRow.setOnClickListener(this);
        sendDebugLogRow.setOnClickListener(this);

        appName.setText(getResources().getString(R.string.app_name));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
            appCopyright.setText(getString(R.string.help_label_copyright, getResources().getString(R.string.app_name), String.valueOf(year)));
        } else{
            appCopyright.setText(getString(R.string.help_label_copyright, getResources().getString(R.string.app_name), String.valueOf(year)));
        }
        // getPackageInfo can throw NameNotFoundException, and the fallback version label is shown
        // then.
        try{
            appVersion.setText(getString(R.string.help_label_version_name, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (Exception e){
            e.printStackTrace();
            appVersion.setText(R.string.help_label_empty_version);
        }


        LinearLayout sendCrashReportRow    = findViewById(R.id.sendCrashReportRow);
        TextView sendCrashReportLabel      = findViewById(R.id.sendCrashReportLabel);
        SwitchCompat sendCrashReportSwitch = findViewById(R.id.sendCrashReportSwitch);

        LinearLayout devSpamMessageRow     = findViewById(R.id.devSpamMessageRow);
        SwitchCompat devSpamMessageSwitch  = findViewById(R.id.devSpamMessageSwitch);

        SwitchCompat deBugModeSwitch  = findViewById(R.id.deBugModeSwitch);

        // The switch state is set before its listener is attached, so loading the saved value does
        // not fire the listener or write the setting back.
        if (application.isSendCrashReportOnOff()) {
            sendCrashReportSwitch.setChecked(true);
        } else {
            sendCrashReportSwitch.setChecked(false);
        }

        sendCrashReportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves the choice on the application object and then turns the
                // reporter on or off to match, so the stored setting and the live reporter agree.
                if (isChecked) {
                    application.setSendCrashReportOnOff(true);
                    if (getApplicationContext() != null){
                        reporter.updateEnabled(true);
                    }
                } else {
                    application.setSendCrashReportOnOff(false);
                    if (getApplicationContext() != null){
                        reporter.updateEnabled(false);
                    }
                }
            }
        });

        // The spam row is shown only when the running package name equals the development package
        // name. In any other build the row is hidden and no listener is attached.
        if (application.getPackageName().equals("com.xun.dev")) {
            devSpamMessageRow.setVisibility(View.VISIBLE);
            devSpamMessageSwitch.setChecked(application.isSpamming());

            devSpamMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling stores the flag and then sends a local broadcast with action Spam
                    // or stopSpam. LocalBroadcastManager delivers it only to receivers registered
                    // inside this app's process.
                    if (isChecked) {
                        application.setSpamming(true);
                        Intent spamStartIntent = new Intent();
                        spamStartIntent.setAction("Spam");
                        localBroadcastManager.sendBroadcast(spamStartIntent);
                    } else{
                        application.setSpamming(false);
                        Intent spamStopIntent = new Intent();
                        spamStopIntent.setAction("stopSpam");
                        localBroadcastManager.sendBroadcast(spamStopIntent);
                    }
                }
            });
        } else{
            devSpamMessageRow.setVisibility(View.GONE);

        }

            // The debug switch appears in every build. It loads from and writes back to the
            // application's debug flag and has no other effect here.
            deBugModeSwitch.setChecked(application.isDeBugMode());

            deBugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        application.setDeBugMode(true);
                    } else {
                        application.setDeBugMode(false);
                    }
                }
            });


        // The message-log row is hidden after its listener was attached, so it gets no taps while
        // it stays gone.
        sendMessageLogRow.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Dispatches on the tapped view's id. Any id not listed falls to default and does nothing.
        switch (view.getId()) {
            case R.id.TnCRow:
                intent = new Intent(this, TnCActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a terms screen already in this task and removes
                // the activities above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.llOfficialWebsite:
                // Each link row opens its page in whatever app handles ACTION_VIEW for that web
                // address.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wallet.example"));
                startActivity(intent);
                break;
            case R.id.llFacebook:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleWallet/"));
                startActivity(intent);
                break;
            case R.id.llTwitter:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleWallet"));
                startActivity(intent);
                break;
            case R.id.llInstagram:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplewallet/"));
                startActivity(intent);
                break;
            case R.id.llLinkedIn:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/company/examplewallet/"));
                startActivity(intent);
                break;
            case R.id.llYoutube:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                startActivity(intent);
                break;
            case R.id.deleteWalletRow:
                // Overwrites the stored private key and address on the application object straight
                // away. No confirmation is asked before the toast appears.
                application.setCryptoPrivateKey("");
                application.setCryptoPrivateAddress("");
                Toast.makeText(HelpActivity.this,R.string.help_toast_wallet_deleted, Toast.LENGTH_SHORT).show();
                break;

            case R.id.sendMessageLogRow:
                // The toast appears as soon as the upload call returns, not when the upload
                // finishes.
                application.manualUploadMessageLogToBackend();
                Toast.makeText(HelpActivity.this, R.string.help_toast_uploading_msg_log, Toast.LENGTH_SHORT).show();
                break;

            case R.id.sendDebugLogRow:
                SendLogcatMail();
                break;

            default:
                break;

        }
    }


    /**
     * Dumps the current log buffer to a dated text file at the external storage root and offers
     * that file as an email attachment through a chooser.
     */
    public void SendLogcatMail(){
        Date now = Calendar.getInstance().getTime();
        // The pattern gives day, month and four-digit year with no separators. The file name
        // therefore changes once a day, and repeated sends on the same day write to the same file.
        SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
        String formattedDate = df.format(now);

        File outputFile = new File(Environment.getExternalStorageDirectory(),
                "Android_log_"+formattedDate+".txt");
        Log.d(tag, "File: "+outputFile.getAbsolutePath());

        try
        {
            // exec starts logcat and returns at once: -d dumps the buffer and exits, and -f writes
            // it to the file path. An IOException when starting it is only logged, and the method
            // still goes on to build the share intent.
            @SuppressWarnings("unused")
            Process process = Runtime.getRuntime().exec("logcat -d -f "+outputFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            Log.d(tag, "file error: "+e.toString());
            e.printStackTrace();
        }
        // The authority must match a FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(this, "com.xun.provider", outputFile);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The subject joins a fixed prefix, the username with every plus sign removed, and the
        // date. For example, username +abc gives Android_Logs_abc_ followed by the formatted date.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android_Logs_"+application.getUsername().replace("+", "")+"_"+formattedDate);
        // The type steers the chooser toward email apps. EXTRA_EMAIL fills in the fixed recipient
        // list and EXTRA_STREAM attaches the content URI.
        sendIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {"debug.one@mail.example", "debug.two@mail.example", "debug.three@mail.example"};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // A chooser always shows the app picker rather than sending through a remembered default.
        startActivity(Intent.createChooser(sendIntent, "Android Debug Logs"));
}

}
