package net.meltetro.fragment;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.CurlResponse;

public class AboutFragment extends Fragment {
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;

    /**
     * Name of the screen that opened this one, read from the arguments; it stays "" when absent.
     */
    public String parentFragment = "";

    /**
     * Cleared whenever handleWebserviceCallBack runs, whatever the task.
     */
    public boolean isProcessing = false;
    /**
     * Set on the first tap of the terms row and reset only at the end of onViewCreated, so later
     * taps are ignored until the view is created again.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Cached so onViewCreated and the switch listener can read and write the crash-report
        // setting.
        application = (XunApplication) getActivity().getApplication();

        if (getArguments() != null) {
            Bundle extra = getArguments();

            // A missing key and non-null arguments without the key both leave parentFragment as
            // "".
            if(extra.getString("parentFragment") != null) {
                parentFragment = extra.getString("parentFragment");
            } else {
                parentFragment = "";
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AboutFragment.
     */
    public static AboutFragment newInstance() {
        // No arguments are set, so an instance created here keeps parentFragment as "".
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        TextView appNameTextView = view.findViewById(R.id.app_name);
        TextView appCopyrightTextView = view.findViewById(R.id.app_copyright);
        TextView appVersionTextView = view.findViewById(R.id.app_version);

        //Set app name
        appNameTextView.setText(this.getResources().getString(R.string.app_name));

        //Set copyright with the current year
        Calendar localCal =  Calendar.getInstance();
        int year = localCal.get(Calendar.YEAR);
        String localPkg = application.getApplicationContext().getPackageName();

        // Both branches format help_label_copyright with the app name and the year converted to a
        // string.
        if(localPkg.equals("com.xun.dev")) {
            appCopyrightTextView.setText(getString(R.string.help_label_copyright, this.getResources().getString(R.string.app_name), String.valueOf(year)));
        } else {
            appCopyrightTextView.setText(getString(R.string.help_label_copyright, this.getResources().getString(R.string.app_name), String.valueOf(year)));
        }

        //Set version
        try {
            // The version name comes from the package manager. Any exception falls back to the
            // empty-version label instead of failing view creation.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            appVersionTextView.setText(getString(R.string.help_label_version_name, version));
        } catch (Exception e) {
            e.printStackTrace();
            appVersionTextView.setText(R.string.help_label_empty_version);
        }

        /* =====================================================================
         * Terms and conditions row
         * ===================================================================== */

        LinearLayout tcRow = view.findViewById(R.id.TnCRow);
        tcRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Prevent multiple clicks
                if(isNextPageClicked) { return; }

                //Go next page
                if(getActivity() != null) {
                    // Set before navigating, so a second tap during the fragment switch returns
                    // early.
                    isNextPageClicked = true;

                    Bundle bundle = new Bundle();
                    // Tells the terms screen that it was opened from "Helps".
                    bundle.putString("parentFragment", "Helps");
                    ((MainActivity) getActivity()).callFragment("TnC", bundle);

                } else {
                    Log.i(tag, "Activity is empty");
                }
            }
        });

        /* =====================================================================
         * Crash report switch
         * ===================================================================== */

        LinearLayout sendCrashReportRow = view.findViewById(R.id.sendCrashReportRow);
        TextView sendCrashReportLabelTextView = view.findViewById(R.id.sendCrashReportLabel);
        SwitchCompat sendCrashReportSwitch = view.findViewById(R.id.sendCrashReportSwitch);

        // The initial state mirrors the stored application setting. It is applied before the
        // listener is attached, so it does not trigger a save or a reporter update.
        if (application.isSendCrashReportOnOff()) {
            sendCrashReportSwitch.setChecked(true);
        } else {
            sendCrashReportSwitch.setChecked(false);
        }

        sendCrashReportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each toggle saves the new value first. It then updates the MainActivity reporter
                // only while the fragment is attached, so the setting is still saved when
                // detached.
                if (isChecked) {
                    application.setSendCrashReportOnOff(true);

                    if (getActivity() != null) {
                        MainActivity act = (MainActivity) getActivity();
                        act.reporter.updateEnabled(true);
                    }

                } else {
                    application.setSendCrashReportOnOff(false);

                    if (getActivity() != null) {
                        MainActivity act = (MainActivity) getActivity();
                        act.reporter.updateEnabled(false);
                    }
                }
            }
        });

        // Resetting at the end means a recreated view, for example after returning from the terms
        // screen, enables the terms row again.
        isNextPageClicked = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(this.tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(this.tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the diagnostic report task shows the response message in a common dialog. Every task,
     * matched or not, clears isProcessing and dismisses the loading dialog when an activity is
     * attached.
     */
    public void handleWebserviceCallBack(String task, CurlResponse response, Bundle extra) {
        response.getData();

        if(task.equals("/xun/diagnostic_report/send")) {
            if(getActivity() != null) {
                MainActivity act = (MainActivity) getActivity();
                act.displayCommonDialog(response.getMessage(), null);
            }
        }

        isProcessing = false;

        //Dismiss
        if(getActivity() != null) {
            MainActivity act = (MainActivity) getActivity();
            act.dismissLoadingDialog();
        }
    }

}//end class AboutFragment
