/*
 * Help menu screen with two rows that open the "TnC" and "About" screens through
 * MainActivity.callFragment. It sets the action bar to a "Helps" title with a back indicator,
 * hides the receiver info and locks the drawer closed. One isNextPageClicked flag guards both
 * rows, so after one tap neither row responds until the view is created again.
 */
package net.meltetro.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;

public class HelpsFragment extends Fragment {
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    public boolean isProcessing = false;
    /**
     * Shared by both rows: a tap on either one blocks the other as well.
     */
    public boolean isNextPageClicked = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");


        application = (XunApplication) getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.fragment_helps, container, false);
        // Marks "Helps" as the current view, then sets the title and back arrow, hides the
        // receiver info and locks the drawer closed so it can't be swiped open here.
        application.setCurrentViewFragment("Helps");


        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Helps");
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

        ((LinearLayout) view.findViewById(R.id.TnCRow)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stops repeated taps from opening the terms screen more than once.
                if (isNextPageClicked)
                    return;

                // With no activity the tap is only logged and the flag stays false, so a later tap
                // can still go through.
                if (getActivity() == null) {
                    Log.i(tag, "Activity is empty");
                } else {
                    isNextPageClicked = true;

                    Bundle bundle = new Bundle();
                    // Tells the opened screen which screen it came from.
                    bundle.putString("parentFragment", "Helps");

                    ((MainActivity) getActivity()).callFragment("TnC", bundle);

                }
            }
        });

        ((LinearLayout) view.findViewById(R.id.aboutRow)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isNextPageClicked)
                    return;

                if (getActivity() == null) {
                    Log.i(tag, "Activity is empty");
                } else {
                    isNextPageClicked = true;

                    Bundle bundle = new Bundle();
                    bundle.putString("parentFragment", "Helps");

                    ((MainActivity) getActivity()).callFragment("About", bundle);

                }
            }
        });

        // Re-enables both rows whenever the view is rebuilt, for example after coming back from
        // "TnC" or "About".
        isNextPageClicked = false;
    }

}
