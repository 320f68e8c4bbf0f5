/*
 * Shows the Starred Message screen inside MainActivity. onCreate reads an optional parentFragment
 * name from the arguments. onCreateView records the current screen, sets the title and a
 * back-arrow up indicator, hides the receiver info, locks the drawer closed and returns the
 * inflated layout; onViewCreated only logs.
 */
package net.meltetro.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.NetworkConnection;

public class StarredMessageFragment extends Fragment {

    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    public boolean isProcessing = false;
    public boolean isNextPageClicked = false;
    /**
     * Never null. It stays "" when there are no arguments or the key is missing.
     */
    public String parentFragment = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);

        // Both branches assign a value, so a stale parentFragment never survives.
        if(getArguments() != null) {
            Bundle bundle = getArguments();
            if(bundle.getString("parentFragment") != null) {
                parentFragment = bundle.getString("parentFragment");
            } else {
                parentFragment = "";
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        final View starredMessageView = inflater.inflate(R.layout.fragment_starred_message, container, false);

        // application is set here rather than in onCreate, so it stays null until the view is
        // created.
        application = (XunApplication) getActivity().getApplication();
        application.setCurrentViewFragment("Starred Message");

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Starred Message");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        return starredMessageView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

    }
}
