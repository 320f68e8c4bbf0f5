/*
 * Shows the application's log text in a scrolling view and keeps it scrolled to the newest line.
 * onViewCreated loads the whole log from the application, and updateLogText appends single lines
 * later. The action bar gets a "Log" title with a back arrow, the receiver info is hidden and the
 * drawer is locked closed. The menu callbacks only log and defer to the base class.
 */
package net.meltetro.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;

public class LogFragment extends Fragment {
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;

    /**
     * Set in onViewCreated; updateLogText needs these views, so it can't run before the view
     * exists.
     */
    public ScrollView logScrollView;
    public TextView logText;

    public String parentFragment = "";

    public boolean isNextPageClicked = false;


    public LogFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        application = (XunApplication) getActivity().getApplication();

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // A missing value becomes an empty string, so parentFragment is never null.
            if (bundle.getString("parentFragment") != null)
                parentFragment = bundle.getString("parentFragment");
            else
                parentFragment = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_log, container, false);
        // Marks "Log" as the current view, then sets the title and back arrow, hides the receiver
        // info and locks the drawer closed.
        application.setCurrentViewFragment("Log");

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Log");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        logScrollView = view.findViewById(R.id.logScrollView);
        logText = view.findViewById(R.id.logText);
        logText.setText(application.getLog());
        // The scroll is posted so it runs after the new text is laid out; scrolling at once would
        // stop at the old bottom.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                logScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        isNextPageClicked = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends one line and scrolls to the end. It must run on the UI thread after onViewCreated,
     * because it changes views and new Handler() binds to the calling thread's looper.
     */
    public void updateLogText(String line)
    {
        String text = logText.getText().toString();
        // Each line is followed by a blank line, e.g. appending "ok" to "start\n\n" gives
        // "start\n\nok\n\n".
        text = text + line + "\n\n";
        logText.setText(text);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                logScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

}
