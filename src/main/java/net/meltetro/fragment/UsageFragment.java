/*
 * Presents a usage screen whose rows open either a detail screen or a media-type picker. onCreate
 * reads the optional "parentFragment" argument and enables options-menu callbacks. onCreateView
 * marks "Usage" as current on the application, sets the action bar title and back indicator, locks
 * the navigation drawer closed and clears the window background. onViewCreated wires the network,
 * storage and memory rows to MainActivity.callFragment with "Settings" as the parent, guarded by
 * the shared isNextPageClicked flag, and wires the mobile data and Wi-Fi rows to
 * displayMediaChoice.
 */
package net.meltetro.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.DatabaseHelper;

public class UsageFragment extends Fragment {

    private XunApplication application ;

    private String tag = getClass().getSimpleName() ;

    private DatabaseHelper db = DatabaseHelper.getInstance() ;

    /**
     * Stays "" when no arguments were supplied or the key is absent, so it is never null.
     */
    public String parentFragment = "" ;
    /**
     * Shared by the three navigation rows: the first tap sets it and later taps are ignored until
     * onViewCreated resets it for a new view.
     */
    public boolean isNextPageClicked = false ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()") ;
        super.onCreate(savedInstanceState);

        // getArguments is null when the fragment was created without setArguments, and
        // parentFragment then keeps its initial "".
        if( getArguments() != null ) {
            Bundle args = getArguments();

            if( args.getString("parentFragment") != null ) {
                parentFragment = args.getString("parentFragment");
            }
            else {
                parentFragment = "";
            }
        }

        setHasOptionsMenu( true ) ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()") ;

        View view = inflater.inflate(R.layout.fragment_usage, container, false);

        application = (XunApplication) getActivity().getApplication();

        application.setCurrentViewFragment("Usage");

        ( (MainActivity) getActivity() ).getSupportActionBar().setTitle(R.string.usage_action_bar_title );
        ( (MainActivity) getActivity() ).getSupportActionBar().setDisplayHomeAsUpEnabled(true) ;
        ( (MainActivity) getActivity() ).getSupportActionBar().setHomeAsUpIndicator( R.drawable.back ) ;
        ( (MainActivity) getActivity() ).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED );

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view ;
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()") ;

        LinearLayout networkUsageButton = fragmentView.findViewById(R.id.networkUsageRow );
        networkUsageButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops repeat taps, such as a double tap, so callFragment is called at most once
                // per view.
                if( isNextPageClicked == true ) return ;

                // getActivity is null once the fragment is detached; the flag is set only when
                // navigation really happens, so a tap while detached leaves the rows enabled.
                if( getActivity() != null ) {
                    isNextPageClicked = true ;
                    Bundle args = new Bundle();
                    args.putString("parentFragment", "Settings" );
                    ( (MainActivity) getActivity() ).callFragment("Network Usage", args ) ;
                }
            }
        }) ;

        LinearLayout storageUsageButton = fragmentView.findViewById(R.id.storageUsageRow );
        storageUsageButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( isNextPageClicked == true ) return ;

                if( getActivity() != null ) {
                    isNextPageClicked = true ;
                    Bundle args = new Bundle();
                    args.putString("parentFragment", "Settings" );
                    ( (MainActivity) getActivity() ).callFragment("Storage Usage", args ) ;
                }
            }
        }) ;

        LinearLayout memoryUsageButton = fragmentView.findViewById(R.id.memoryUsageRow );
        memoryUsageButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( isNextPageClicked == true ) return ;

                if( getActivity() != null ) {
                    isNextPageClicked = true ;
                    Bundle args = new Bundle();
                    args.putString("parentFragment", "Settings" );
                    ( (MainActivity) getActivity() ).callFragment("Memory Usage", args ) ;
                }
            }
        }) ;

        // Reset each time a view is created, so the rows respond again when this fragment instance
        // gets a new view; the listeners above read the flag only when clicked, so setting it
        // after them works.
        isNextPageClicked = false ;

        LinearLayout mobileDataButton = fragmentView.findViewById(R.id.mobileDataRow );
        mobileDataButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mobile data and Wi-Fi rows open the same picker, and neither passes which
                // row was tapped.
                displayMediaChoice() ;
            }
        }) ;

        LinearLayout wifiButton = fragmentView.findViewById(R.id.wifiRow );
        wifiButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMediaChoice() ;
            }
        }) ;
    }

    /**
     * Shows a multi-choice dialog of four media types with none checked at the start, tracking the
     * checked indexes in a local list while it is open; both buttons only dismiss it.
     */
    public void displayMediaChoice() {
        final CharSequence[] MediaChoice = { " Photos " ," Audio ", " Videos ", " Documents " } ;
        // Raw list of boxed indexes into MediaChoice; for example, checking Audio then Documents
        // gives [1, 3].
        final ArrayList seletedItems = new ArrayList();
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.usage_dialog_title_select_difficulty_level)
                .setMultiChoiceItems(MediaChoice, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int indexSelected,
                                                boolean isChecked) {
                                // Removal passes Integer.valueOf so that List.remove(Object) drops
                                // the matching value; remove(int) would treat it as a position, so
                                // unchecking 3 from [1, 3] would throw an out-of-bounds exception.
                                if (isChecked) {
                                    // If the user checked the item, add it to the selected items
                                    seletedItems.add(indexSelected);
                                } else if (seletedItems.contains(indexSelected)) {
                                    // Else, if the item is already in the array, remove it
                                    seletedItems.remove(Integer.valueOf(indexSelected));
                                }
                            }
                        })
                // Set the action buttons
                .setPositiveButton( R.string.all_dialog_OK , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss() ;
                    }
                })
                .setNegativeButton( R.string.all_dialog_cancel , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
}
