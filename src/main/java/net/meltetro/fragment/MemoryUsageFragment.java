/*
 * Shows the app's current Java heap use on one screen. onCreateView records "Memory Usage" as the
 * current view and sets MainActivity's action bar title and back arrow. onViewCreated then reads
 * the Runtime memory figures and writes the used MB, the maximum MB and the percentage into a
 * single text view. parentFragment is taken from the fragment's arguments when present.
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
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.DatabaseHelper;

public class MemoryUsageFragment extends Fragment {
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

        application = (XunApplication) getActivity().getApplication();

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
        application.setCurrentViewFragment("Memory Usage");

        View view = inflater.inflate(R.layout.fragment_memory_usage, container, false);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.memory_usage_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent background

        // Lets this fragment take part in options-menu callbacks alongside the activity.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        TextView memoryUsageStatus = view.findViewById(R.id.memoryUsageStatus);

        Runtime info = Runtime.getRuntime();
        // totalMemory minus freeMemory is divided as a long, so the MB value is truncated before
        // it is stored as a double. For example, 150,000,000 bytes gives 143, not 143.05.
        memoryUsed = (info.totalMemory() - info.freeMemory()) / 1048576; // used heap memory in MB
        maxMemroy = info.maxMemory() / 1048576;
        // memoryUsed is a double, so this division keeps its fraction. For example, 143 / 256 *
        // 100 gives 55.859375.
        percentageUsed = (memoryUsed / maxMemroy) * 100;

        // memoryUsed is shown in double form, such as "143.0", and the percentage is rounded to
        // two decimals, such as "55.86".
        memoryUsageStatus.setText(getString(R.string.memory_usage_label_mb_percentage_used,
                String.valueOf(memoryUsed),
                String.valueOf(maxMemroy),
                String.format("%.2f", (percentageUsed))));
    }
}
