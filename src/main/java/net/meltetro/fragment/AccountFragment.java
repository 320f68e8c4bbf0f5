/*
 * Builds the account settings screen. onCreateView records "Account" as the application's current
 * fragment and reconfigures the hosting MainActivity: title, back arrow, hidden receiver info,
 * drawer locked closed and a transparent window background. onViewCreated counts the rows in the
 * blocked-user table to label the blocked contacts row. It then sends the three rows to
 * MainActivity: the blocked list through callFragment, and delete-account and change-number
 * through their own methods. Every step casts getActivity() to MainActivity, so the fragment must
 * be hosted there.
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
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.DatabaseHelper;

public class AccountFragment extends Fragment {
    public static final int DELETE_ACCOUNT_REQUEST_CODE = 1;

    private XunApplication application;
    private String tag = this.getClass().getSimpleName();
    private DatabaseHelper db = DatabaseHelper.getInstance();

    /**
     * Read from the arguments in onCreate; it stays "" when absent.
     */
    public String parentFragment = "";
    /**
     * Set and cleared within the same click handler, so it only blocks re-entry while callFragment
     * is running.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(this.tag, "onCreate()");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle extra = getArguments();

            if(extra.getString("parentFragment") != null) {
                parentFragment = extra.getString("parentFragment");
            } else {
                parentFragment = "";
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(this.tag, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_account, container, false);

        // The application is fetched here rather than in onCreate, so it is only set once the view
        // is being created.
        application = (XunApplication) getActivity().getApplication();
        application.setCurrentViewFragment("Account");

        //Set action bar
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.account_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        //Hide receiver info
        ((MainActivity) getActivity()).hideReceiverInfo();

        // Lock the Nav Drawer closed
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //Remove the activity background
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(this.tag, "onViewCreated()");

        // A null selection counts every row in blockeduser. For example, 3 rows gives a label
        // formatted with "3".
        int blockedContactsCounts = DatabaseHelper.dbCountRecords("blockeduser", null);

        Log.i(tag, "Blocked contacts: " + Integer.toString(blockedContactsCounts));

        //To rewrite the text
        String blockedContactsText = getString(R.string.acc_frag_label_blocked_contacts, Integer.toString(blockedContactsCounts));

        Log.i(tag, "newText = " + blockedContactsText);

        //Set number of contacts
        ((TextView) view.findViewById(R.id.acc_blocked_contacts_tv)).setText(blockedContactsText);

        //Blocked contacts
        ((LinearLayout) view.findViewById(R.id.accountRowBlocked)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Prevent multiple clicks
                if(isNextPageClicked) { return; }

                //Switch to Blocked contacts page
                if(getActivity() != null) {
                    // Raised before callFragment and lowered right after it, so the guard does not
                    // persist across taps.
                    isNextPageClicked = true;

                    Bundle bundle = new Bundle();
                    bundle.putString("parentFragment", "Account");
                    ((MainActivity) getActivity()).callFragment("Blocked", bundle);

                    isNextPageClicked = false;
                }

            }
        });

        //Delete account
        ((LinearLayout) view.findViewById(R.id.rowDeleteAccount)).setOnClickListener(new View.OnClickListener() {
            // Delete-account and change-number both delegate entirely to MainActivity without
            // passing any arguments.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).goToDeleteAccount();
            }
        });

        //Change mobile number
        ((LinearLayout) view.findViewById(R.id.rowChangeMobileNumber)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).goToChangeNumber();
            }
        });

    }

    @Override
    public void onResume() {
        // Nothing extra happens on resume. The blocked count is refreshed only when the view is
        // created again.
        super.onResume();
    }


}
