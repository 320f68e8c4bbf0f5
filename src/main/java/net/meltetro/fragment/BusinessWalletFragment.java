/*
 * Asks the user to confirm their device lock-screen credential whenever this fragment is reported
 * visible. initAuthView fetches the KeyguardManager once the view exists. When
 * setUserVisibleHint(true) comes, it builds the confirmation intent from that manager and starts
 * it for a result, and onActivityResult only logs what comes back.
 */
package net.meltetro.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class BusinessWalletFragment extends Fragment {

    private static final String TAG = "BusinessWalletFragment";

    Context context;

    //region ---------THIS IS THE DECLARATION OF VARIABLES---------

    private XunApplication application;

    //endregion

    //region ---------THIS SECTION IS FOR THE LIFECYCLE METHOD---------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is cast here and again in onCreateView; both assignments yield
        // the same single Application instance.
        application = (XunApplication) getActivity().getApplication();

        // Called with false, the override below does nothing, so no prompt appears at creation.
        setUserVisibleHint(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_wallet, container, false);

        application = (XunApplication) getActivity().getApplication();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAuthView(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only becoming visible triggers the prompt; hiding does nothing. mKeyguardManager must
        // already be set by initAuthView, so this relies on the view having been created first.
        if (isVisibleToUser) {
            Log.d(TAG, "setUserVisibleHint: called");
            showAuthenticationScreen();
        }
    }

    //endregion

    //region ---------THIS SECTION IS FOR THE AUTHENTICATION SCREEN---------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: called");

        // Logs a second time only for RESULT_OK with REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_1; no
        // result changes any state.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_1) {
            Log.d(TAG, "onActivityResult: called");
        }
    }

    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_1 = 500;
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_2 = 1912;

    private static final int SELECT_CRYPTO_SEND = 100;
    private static final int SELECT_CRYPTO_RECEIVE = 101;

    private KeyguardManager mKeyguardManager;

    private void initAuthView(View view) {
        Log.d(TAG, "initAuthView: getActivity->" + getActivity());
        // Looked up from the activity each time the view is created; the view argument is not
        // used.
        mKeyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);

    }

    /**
     * createConfirmDeviceCredentialIntent needs API 21, which the TargetApi annotation marks. The
     * intent is started from this fragment with request code 1.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(
                "",
                "");
        startActivityForResult(intent, 1);
    }

    //endregion
}
