/*
 * Shows the terms and conditions in a WebView hosted by MainActivity. When the view is inflated,
 * it records "TnC" as the current fragment on the application object, titles the action bar with a
 * back-arrow up indicator, and clears the window background. Once the view exists, it configures
 * the WebView and loads the online page when NetworkConnection reports a connection, or else the
 * copy bundled in the app's assets. The options menu callbacks only log and defer to the base
 * class.
 */
package net.meltetro.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.NetworkConnection;

public class TnCFragment extends Fragment {

    private XunApplication application ;

    private String tag = getClass().getSimpleName() ;

    public boolean isNextPageClicked = false ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onCreateView, which the fragment lifecycle runs after onCreate,
        // calls setCurrentViewFragment on it.
        application = (XunApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()") ;

        View view = inflater.inflate(R.layout.fragment_tnc, container, false);

        application.setCurrentViewFragment("TnC");

        ( (MainActivity) getActivity() ).getSupportActionBar().setTitle(R.string.tnc_action_bar_title );
        ( (MainActivity) getActivity() ).getSupportActionBar().setDisplayHomeAsUpEnabled(true) ;
        ( (MainActivity) getActivity() ).getSupportActionBar().setHomeAsUpIndicator( R.drawable.back ) ;

        // Replaces the background of the whole activity window, not just this fragment's area,
        // with a transparent one.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Registers for options menu callbacks so that the two handlers below are invoked.
        setHasOptionsMenu( true ) ;

        return view ;
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()") ;

        WebView webview = fragmentView.findViewById( R.id.tnc_view ) ;
        WebSettings ws = webview.getSettings();

        // Wide viewport plus overview mode load the page zoomed out to fit the screen width, and
        // the zoom settings let the user pinch in from there.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(true);
        ws.setSupportZoom(true);

        ws.setJavaScriptEnabled(true);

        // Online version when connected, bundled copy otherwise
        if (NetworkConnection.getInstance().checkConnection()) {
            webview.loadUrl("https://prod.app.example/tnc.php");
        }
        else {
            webview.loadUrl("file:///android_asset/Xun_TnC.html");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()") ;

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()") ;

        return super.onOptionsItemSelected( item) ;
    }
}
