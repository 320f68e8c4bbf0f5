/*
 * Sets up the message-info screen for the message whose ID arrives in the "messageId" argument.
 * onCreate reads that ID and the "parentFragment" argument and turns on options-menu callbacks.
 * onCreateView inflates the layout, records "Message Info" as the current view, and configures
 * MainActivity: it sets the title and back arrow, hides the receiver info and locks the navigation
 * drawer closed. onViewCreated binds no data and only logs.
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

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.NetworkConnection;

public class MessageInfoFragment extends Fragment {
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    public boolean isProcessing = false;
    public boolean isNextPageClicked = false;
    public String parentFragment = "";
    public String messageID = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // messageID defaults to an empty string when the argument is absent, and it stays
            // empty when there are no arguments at all.
            messageID = args.getString("messageId", "");

            if (args.getString("parentFragment") != null) {
                parentFragment = args.getString("parentFragment");
            }
            else {
                parentFragment = "";
            }
        }
        
        // Options-menu participation is requested in onCreate here, before any view exists.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_message_info, container, false);
        application = (XunApplication) getActivity().getApplication();
        // application is first assigned here, so it is null until onCreateView runs.
        application.setCurrentViewFragment("Message Info");

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.msg_info_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent background

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
    }
}
