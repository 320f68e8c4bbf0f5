/*
 * Job that opens the XMPP connection in the background when the main screen is not open. It loads
 * saved data. Only if neither Navigation2Activity nor WakeXMPPService is running does it start an
 * AsyncTask. That task builds the domain from BuildConfig.host, gets MyXMPP with the stored
 * credentials and blocks until connect() has finished. onPostExecute then calls jobFinished
 * without reschedule, so one run of the job spans one connection attempt.
 */
package net.meltetro.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import net.meltetro.BuildConfig;
import net.meltetro.XunApplication;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;

import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WakeXMPPScheduler extends JobService {

    private XunApplication application;
    ConnectToXMPP connectionXMPP;
    /**
     * Kept so the async task, which finishes after onStartJob has returned, can report completion
     * for the right job.
     */
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {

        Log.d("Scheduler" ,"startService ");
        application = (XunApplication) this.getApplicationContext();
        application.loadDataFromSharedPrefference();

        boolean isMainActivityRunning = General.isActivityRunning(this.getBaseContext(), Navigation2Activity.class);
        boolean checkWakeXMPPServiceRunning = General.isServiceRunning(this.getBaseContext(), WakeXMPPService.class);


        Log.i("WakeScheduler", "MainActivity = " + isMainActivityRunning + ", WakeXMPPService = "+checkWakeXMPPServiceRunning);
        boolean started = false;
        if(!isMainActivityRunning) {
            if(!checkWakeXMPPServiceRunning) {
                jobParameters = params;
                connectionXMPP = new ConnectToXMPP();
                connectionXMPP.execute();
                started = true;
            }
        }



        // True keeps the job active until the connection task calls jobFinished; false ends it
        // at once.
        return started;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("Scheduler", "onStopJob ");
        if (connectionXMPP != null) {
            connectionXMPP.cancel(true);
        }
        // Returning true asks the scheduler to retry later. A cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so jobFinished is not called after a stop.
        return true;
    }

    private class ConnectToXMPP extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            Log.d("connectToXMPP","doInBackground");
            DomainBareJid serviceName = null;
            try {
                // On a stringprep failure serviceName stays null, and String.valueOf below passes
                // the text "null" as the domain.
                serviceName = JidCreate.domainBareFrom(BuildConfig.host);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            MyXMPP xmpp = MyXMPP.getInstance(WakeXMPPScheduler.this, String.valueOf(serviceName), MyXMPP.getLoginUser(),
                    MyXMPP.getPasswordUser());
            try {
                // connect() works in a task of its own; the job ends once that attempt has ended
                xmpp.connect().get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            jobFinished(jobParameters, false);
        }
    }
}
