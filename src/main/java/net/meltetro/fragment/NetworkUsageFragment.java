/*
 * Sets up the network-usage screen. onCreate reads the optional "parentFragment" argument.
 * onCreateView records "Network Usage" as the current view, inflates the layout, sets
 * MainActivity's action bar title and back arrow, makes the window background transparent and
 * turns on options-menu callbacks. onViewCreated only logs, so the screen shows whatever the
 * layout itself contains.
 */
package net.meltetro.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.DatabaseHelper;

public class NetworkUsageFragment extends Fragment {
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();

    /**
     * Holds the "parentFragment" argument, or stays empty when the argument is missing or there
     * are no arguments.
     */
    public String parentFragment = "";
    public long maxMemroy = 0;
    public double memoryUsed = 0, percentageUsed = 0;
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getString("parentFragment") != null) {
                parentFragment = args.getString("parentFragment");
            }
            else {
                parentFragment = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        application = (XunApplication) getActivity().getApplication();
        // The current view name is recorded on each onCreateView call, so it is set again whenever
        // this view is recreated.
        application.setCurrentViewFragment("Network Usage");
        View view = inflater.inflate(R.layout.fragment_network_usage, container, false);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.network_usage_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent background

        // Options-menu participation is requested during view creation, so this fragment receives
        // menu callbacks alongside the activity.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
    }
}
