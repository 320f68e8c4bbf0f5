package net.meltetro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.ChatroomListFragment;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout networkErrorMessageLayout;

    private XunApplication application;

    public void displayNetworkErrorMessage(boolean selectionTab)
    {
        // Layout params and visibility may only be changed on the UI thread, so this can be called
        // from any thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The cast requires the layout to sit inside a RelativeLayout, or it throws
                // ClassCastException.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkErrorMessageLayout.getLayoutParams();

                if(selectionTab)
                {
                    // Converts 50 dp to pixels, truncated. For example, density 1.5 gives 75 px
                    // and 2.0 gives 100 px.
                    params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                }
                else
                {
                    params.setMargins(0, 0, 0, 0);
                }

                networkErrorMessageLayout.setLayoutParams(params);

                networkErrorMessageLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same margin rule as above, applied to a layout the caller passes in.
     */
    public void displayNetworkErrorMessage(final RelativeLayout layout, final boolean selectionTab)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();

                if(selectionTab)
                {
                    params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                }
                else
                {
                    params.setMargins(0, 0, 0, 0);
                }

                layout.setLayoutParams(params);

                layout.setVisibility(View.GONE);
            }
        });
    }

    // Sets the top margin of the network error message layout according to the current screen and hides the layout.
    public void displayNetworkErrorMessage()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Matching is by exact string against getCurrentViewFragment(). A null or unlisted
                // name falls through to a zero margin.
                List<String> forwardTabs = new ArrayList<String>();
                forwardTabs.add("Forward Chatroom");

                List<String> detailTabs = new ArrayList<String>();
                detailTabs.add("Business Detail");
                detailTabs.add("Contact Profile");
                detailTabs.add("View Profile");

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkErrorMessageLayout.getLayoutParams();

                // Requires getCurrentActivity() to be non-null, or equals throws.
                if(application.getCurrentActivity().equals("Chatroom List"))
                {
                    // The fragment is null when nothing with this tag is attached. That case gets
                    // no offset.
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                    if(chatroomListFragment != null)
                    {
                        // Only a searching chatroom list pushes the layout down by 50 dp.
                        if(chatroomListFragment.isSearching)
                        {
                            params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                        }
                        else
                        {
                            params.setMargins(0, 0, 0, 0);
                        }
                    }
                    else
                    {
                        params.setMargins(0, 0, 0, 0);
                    }
                }
                else if(forwardTabs.contains(application.getCurrentViewFragment()))
                {
                    params.setMargins(0, (int) (application.getScreenDensity() * 50), 0, 0);
                }
                else if(detailTabs.contains(application.getCurrentViewFragment()))
                {
                    // Detail screens need a deeper offset. For example, 95 dp at density 3.0 is
                    // 285 px.
                    params.setMargins(0, (int) (application.getScreenDensity() * 95), 0, 0);
                }
                else
                {
                    params.setMargins(0, 0, 0, 0);
                }

                networkErrorMessageLayout.setLayoutParams(params);

                networkErrorMessageLayout.setVisibility(View.GONE);
            }
        });
    }

    public void dismissNetworkErrorMessage()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                networkErrorMessageLayout.setVisibility(View.GONE);
            }
        });
    }

    public void dismissNetworkErrorMessage(final RelativeLayout layout)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                layout.setVisibility(View.GONE);
            }
        });
    }

    public void displayCommonDialog(String cause, Bundle additionalData)
    {
        // A finishing activity can no longer host a dialog window, so nothing is shown then.
        if(!isFinishing())
        {
            // A null or empty cause shows no dialog at all.
            if(cause == null)                               return;
            if(cause.equals(""))                            return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(cause);
            // Back press and outside touches do not close it, so only a button can dismiss it.
            builder.setCancelable(false);
            builder.setPositiveButton(
                    R.string.all_dialog_OK,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    }
            );

            if(additionalData != null)
            {
                // The "" default means a Bundle without "action" adds no second button.
                String action = additionalData.getString("action", "");

                if(action.equals("Selection Settings"))
                {
                    builder.setNegativeButton(
                            R.string.all_dialog_settings,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();

                                    // The "package:" URI opens this app's own system details page.
                                    Intent newActivity = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    startActivity(newActivity);
                                }
                            }
                    );
                }
            }

            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        }
    }
}
