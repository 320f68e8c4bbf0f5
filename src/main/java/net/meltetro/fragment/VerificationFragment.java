/*
 * Drives phone-number verification during login: the user types a five-character code into one
 * input field, the text is mirrored one character per box into five display fields, and entering
 * the fifth character sends a verify GET request through the hosting LoginActivity. A resend link,
 * hidden behind a countdown, requests a new code the same way. Responses come back through
 * handleWebserviceCallBack, which branches on the request URL. The get response restarts the
 * countdown, the verify response stores the credentials and starts account loading, and the
 * followed-business list is merged with local database rows before moving to the main menu. The
 * boolean fields are shared by the text watcher, the click handler, the timers and the callback,
 * and decide whether typing is accepted and whether a new request may start. Lifecycle order
 * matters: onCreate reads the arguments, onCreateView binds the application object, and
 * onViewCreated wires the views and starts the first countdown.
 */
package net.meltetro.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LoginActivity;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.service.MyService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.json.JSONObject;

public class VerificationFragment extends Fragment
{
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Assigned in onCreateView, so the verify and follow-list branches of the callback depend on
     * onCreateView having run first.
     */
    private XunApplication application;
    /* Instantiate LocalDatabase */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /* Instantiate Network Connection Manager */
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    private MyService service;
    /**
     * mobile is the value encoded into both request URLs; mobileNumber is shown as the action bar
     * title and saved to the application after verification. Each becomes an empty string when its
     * argument is missing.
     */
    public String mobile = "", mobileNumber = "";
    /**
     * Seconds before the resend link appears; 0 or less shows the link at once. It comes from the
     * "timeout" argument and later from each get response.
     */
    public long resendCountDown = 0L;
    /**
     * cdt counts down to the resend link and verificationTimer fills the progress bar; both are
     * cancelled when the verify response arrives and in onDestroy.
     */
    public CountDownTimer cdt, verificationTimer;
    /**
     * isProcessing is set before a verify or resend request is sent and blocks further requests;
     * in this class only the get response clears it. While isProgressBarCountdown or
     * waitForResendCountdown is true, the text watcher wipes whatever is typed. isClearTextByCode
     * marks a change the watcher made itself, so the next callback is skipped.
     */
    public boolean isProcessing = false, isProgressBarCountdown = false, isClearTextByCode = false, waitForResendCountdown = false;
    /**
     * The five boxes joined in order, e.g. "1","2","3","4","5" gives "12345".
     */
    public String verificationCode;
    /**
     * Fetched once in onCreate; the two keyboard helpers look the service up again on each call.
     */
    public InputMethodManager inputMethodManager;
    public ProgressBar progressBar;
    public TextView progressCountDownMsg, resendCodeBtn, verificationCountDownMsg;
    public LinearLayout progressRow;
    /**
     * verificationCodeText receives the typing; verificationCode1 to verificationCode5 each show
     * one character of it and are filled only by the watcher.
     */
    public EditText verificationCodeText, verificationCode1, verificationCode2, verificationCode3, verificationCode4, verificationCode5;
    public static String a = "";
    public static String b = "";


    /**
     * Reads both phone number forms and the resend timeout from the fragment arguments; with no
     * arguments the field defaults ("" and 0) stay. getActivity() must be non-null here to fetch
     * the input method service.
     */
    @Override public void onCreate( Bundle savedInstanceState )
    {
        Log.i( TAG, "onCreate()");
        super.onCreate( savedInstanceState );
        /* Check nullable argument variables */
        if ( this.getArguments() != null )
        {
            Bundle args = this.getArguments();

            // getString returns null for a missing key; substituting "" keeps the later
            // URLEncoder.encode calls, which throw on null, working.
            if ( args.getString( "mobile" ) != null )
                this.mobile = args.getString( "mobile" );
            else
                this.mobile = "";
            Log.i( this.TAG, this.mobile );

            if ( args.getString( "mobileNumber" ) != null )
                this.mobileNumber = args.getString( "mobileNumber" );
            else
                this.mobileNumber = "";
            Log.i( this.TAG, this.mobileNumber );

            // A missing key gives 0, which makes setCountDownTimer show the resend link
            // immediately instead of a countdown.
            this.resendCountDown = args.getLong( "timeout", 0L );
        }

        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }




    /**
     * Casts the host to LoginActivity to give its action bar a back arrow and the phone number as
     * title, so hosting this fragment in any other activity throws ClassCastException.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i( this.TAG, "onCreateView()" );
        /* Obtain fragment view from LayoutInflater */
        final View layout = inflater.inflate(R.layout.fragment_verification, container, false);

        /* Get the Application level variables */
        this.application = ((XunApplication) getActivity().getApplication());
        // Records which screen is showing; the same "Verification" string is later passed to
        // getUserChatroomPreference.
        this.application.setCurrentViewFragment( "Verification" );
        ( (LoginActivity) getActivity() ).getSupportActionBar().show();
        ( (LoginActivity) getActivity() ).getSupportActionBar().setTitle( this.mobileNumber );
        ( (LoginActivity) getActivity() ).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ( (LoginActivity) getActivity() ).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getActivity().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        /* Assign to display options menu */
        this.setHasOptionsMenu( true );

        return layout;
    }


    /**
     * Binds the views and installs the text watcher and the resend handler. It then starts the
     * countdown from resendCountDown, focuses the input, shows the keyboard, makes outside taps
     * hide it, and resets the progress bar to 0 out of 100.
     */
    @Override public void onViewCreated( View view, Bundle savedInstanceState )
    {
        Log.i( this.TAG, "onViewCreated()");
        /* Obtain Fragment's UI Component */
        TextView verificationMessage = view.findViewById(R.id.verificationMessage);
        // The only editable entry; the five boxes below mirror it.
        this.verificationCodeText = view.findViewById(R.id.verificationCode);
        this.verificationCode1 = view.findViewById(R.id.verificationCode1);
        this.verificationCode2 = view.findViewById(R.id.verificationCode2);
        this.verificationCode3 = view.findViewById(R.id.verificationCode3);
        this.verificationCode4 = view.findViewById(R.id.verificationCode4);
        this.verificationCode5 = view.findViewById(R.id.verificationCode5);
        this.verificationCountDownMsg = view.findViewById(R.id.verificationCountDownMsg);
        this.progressCountDownMsg = view.findViewById(R.id.progressCountDownMsg);
        this.resendCodeBtn = view.findViewById(R.id.resendCodeBtn);
        this.progressBar = view.findViewById(R.id.determinateBar);
        this.progressRow = view.findViewById(R.id.progressRow);

        /* Implementation of verificationCode TextView click event */
        this.verificationCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
            }
        });

        //Implementation for each separate verification code entry box click event
        this.verificationCodeText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            // Runs after every change to the input, including changes the watcher makes itself, so
            // each branch must finish without setting off an endless loop.
            @Override public void afterTextChanged(Editable editable) {

                // The setText("") further down re-enters this method once; the flag swallows
                // exactly that call and resets itself, so the cleared field is not processed
                // again.
                if (isClearTextByCode)
                    isClearTextByCode = false;
                else {
                    // Typing is accepted only when neither the progress countdown nor the resend
                    // wait is running; otherwise the else branch wipes the entry.
                    if ( !isProgressBarCountdown && !waitForResendCountdown) {
                        if (!verificationCodeText.getText().toString().equals("")) {
                            Log.d(TAG, "Text : " + verificationCodeText.getText().toString());
                            // The zero-width pattern matches at every position except the start,
                            // so the text splits into single characters: "123" gives
                            // ["1","2","3"]. Empty text never reaches here; the else branch
                            // handles it.
                            String[] verification = verificationCodeText.getText().toString().split("(?!^)");
                            // Each box takes its character when the input is long enough and is
                            // blanked otherwise, so deleting a character also clears its box: "12"
                            // fills boxes 1 and 2 and empties 3 to 5.
                            if (verification.length >= 1 && verification[0].length() == 1)
                                verificationCode1.setText(verification[0]);
                            else
                                verificationCode1.setText("");
                            if (verification.length >= 2 && verification[1].length() == 1)
                                verificationCode2.setText(verification[1]);
                            else
                                verificationCode2.setText("");
                            if (verification.length >= 3 && verification[2].length() == 1)
                                verificationCode3.setText(verification[2]);
                            else
                                verificationCode3.setText("");
                            if (verification.length >= 4 && verification[3].length() == 1)
                                verificationCode4.setText(verification[3]);
                            else
                                verificationCode4.setText("");
                            //Key last verification code entry block
                            if (verification.length >= 5 && verification[4].length() == 1) {
                                // A fifth character completes the code; characters past the fifth
                                // are ignored, because only indexes 0 to 4 are read.
                                verificationCode5.setText(verification[4]);
                                // The keyboard is hidden before the request starts.
                                hideSoftKeyboard();
                                /* Code Validation */
                                if (!isProcessing) {
                                    // Reached only when no request is pending, so editing the
                                    // entry again while a verify call is in flight sends nothing
                                    // more.
                                    Log.i(TAG, "Verification Code...");
                                    /* Check Network Connection */
                                    if (networkConnection.checkConnection()) {
                                        /* Prevent NullPointerException */
                                        /* We are doing this because user could
                                         * possible key too fast & rapidly perform
                                         * Activity lifecycle */
                                        if (getActivity() != null) {
                                            /* Display Loading Message */
                                            ((LoginActivity) getActivity()).displayLoadingDialog(getString(R.string.verification_dialog_loading_validating_code));

                                            // Built from the boxes rather than the raw input, so
                                            // typing "123456" still sends "12345".
                                            verificationCode = verificationCode1.getText().toString() + verificationCode2.getText().toString() + verificationCode3.getText().toString() + verificationCode4.getText().toString() + verificationCode5.getText().toString();
                                            /* Prevent rapid successive calling webservice */
                                            isProcessing = true;

                                            /* Do WebService Call */
                                            Bundle bundle = new Bundle();
                                            bundle.putString("mobile", mobile);
                                            bundle.putString("verify_code", verificationCode);

                                            String mobileNo = "";
                                            try {
                                                // Normalises the number before it goes into the URL.
                                                // The first encoding turns '+' into "%2B" and spaces
                                                // into '+'. All '+' and '-' are then dropped, "%2B"
                                                // is restored to '+', and a second encoding escapes
                                                // it again. Example: "+60 12-345" becomes
                                                // "%2B60+12-345", then "%2B6012345", then
                                                // "+6012345", and finally "%2B6012345".
                                                mobileNo = URLEncoder.encode(URLEncoder.encode(mobile, "UTF-8").replaceAll("[+-]", "").replace("%2B", "+"), "UTF-8");

                                            } catch (UnsupportedEncodingException e) {
                                                // Java platforms must support UTF-8, so this path is
                                                // not expected to run; if it did, mobileNo would
                                                // stay "".
                                                e.printStackTrace();
                                            }
                                            String verifyCode = "";
                                            try {
                                                // Escapes any characters in the code that are not
                                                // URL-safe; plain digits pass through unchanged.
                                                verifyCode = URLEncoder.encode(verificationCode, "UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }

                                            ((LoginActivity) getActivity()).callWebservice("/xun/register/verifycode/verify?mobile=" + mobileNo + "&verify_code=" + verifyCode, CurlWebService.RequestMethod.GET, "", null);

                                        }
                                    } else {
                                        // Without a connection nothing is sent and isProcessing
                                        // stays false, so changing the entry again with five
                                        // characters present retries.
                                        if (getActivity() != null)
                                            ( (LoginActivity) getActivity() ).displayCommonDialog(getString(R.string.all_dialog_message_network_connection_error), null);
                                    }
                                }
                            } else
                                verificationCode5.setText("");
                        } else {
                            // An emptied input blanks all five boxes.
                            verificationCode1.setText("");
                            verificationCode2.setText("");
                            verificationCode3.setText("");
                            verificationCode4.setText("");
                            verificationCode5.setText("");
                        }
                    } else {
                        // The flag is set before the field is cleared so that the re-entrant
                        // watcher call is skipped. The boxes have no watcher, so blanking them
                        // sets nothing off.
                        isClearTextByCode = true;
                        verificationCodeText.setText("");
                        verificationCode1.setText("");
                        verificationCode2.setText("");
                        verificationCode3.setText("");
                        verificationCode4.setText("");
                        verificationCode5.setText("");
                        Log.i(TAG, "Progress: " + isProgressBarCountdown + ", Wait: " + waitForResendCountdown);
                    }
                }
            }
        });
        /* Check if there is Count Down Timer */
        this.setCountDownTimer( this.resendCountDown );

        /* Assign onClickListener to resend code TextView */
        this.resendCodeBtn.setOnClickListener(new View.OnClickListener() {
            // Guarded by the same isProcessing flag as verification, so a resend cannot start
            // while any request is pending.
            @Override public void onClick( View view ) {
                /* Check if isProcessing Boolean is false, prevent rapid onClick event */
                if ( !isProcessing ) {
                    /* Check Network Connection */
                    if (networkConnection.checkConnection()) {
                        /* Prevent NullPointerException */
                        /* We are doing this because user could possible key
                         * too fast & rapidly perform Activity lifecycle */
                        if (getActivity() != null) {
                            /* Display Loading Message */
                            ((LoginActivity) getActivity()).displayLoadingDialog("Resending code...");

                            /* Prevent rapid successive calling webservice*/
                            isProcessing = true;

                            /* Encode Mobile No for URL compatibility */
                            String mobileNo = "";

                            try {
                                // Encoded only once, unlike the verify request: "+60 12-345" is
                                // sent as "%2B60+12-345", so the space (as '+') and the hyphen
                                // stay in the value.
                                mobileNo = URLEncoder.encode(mobile, "UTF-8");
                            } catch (UnsupportedEncodingException unsupport) {
                                unsupport.printStackTrace();
                            }

                            /* Do WebService Call to request a new code */
                            ((LoginActivity) getActivity()).callWebservice("/xun/register/verifycode/get?mobile=" + mobileNo + "&language=0&change_number=0&device=Android&os_version=" + Build.VERSION.RELEASE + "&phone_model=" + Build.BRAND + " " + Build.MODEL, CurlWebService.RequestMethod.GET, "", null);
                        }
                    } else {
                        // The resend path reports a missing connection through connectErrorDialog,
                        // not the common dialog used by verification.
                        if (getActivity() != null) {
                            // Check network connection error
                            ((LoginActivity) getActivity()).connectErrorDialog();
                        }
                    }
                }
            }

        });



        /* For User only to focus on Verification TextView */
        this.verificationCodeText.requestFocus();
        // Needs an attached activity, since it fetches the input method service through
        // getActivity().
        this.openSoftKeyboard();
        // Starting at the fragment root, every view except editable fields gets a listener that
        // hides the keyboard on touch.
        this.setupUI( view );
        // Progress is a percentage, matching the 0 to 100 values that setProgressTimer computes.
        progressBar.setMax(100);
        progressBar.setProgress(0);
    }




    //resend code countdown
    public void setCountDownTimer( long seconds )
    {
        // A positive timeout shows the countdown text and hides the resend link until the timer
        // finishes; zero or a negative value shows the link at once.
        if ( seconds > 0 )
        {
            this.verificationCountDownMsg.setVisibility(View.VISIBLE);
            this.resendCodeBtn.setVisibility(View.GONE);

            // Runs for seconds * 1000 ms and ticks once a second; 60 gives a one-minute timer.
            this.cdt = new CountDownTimer(seconds * 1000, 1000) {
                @Override public void onTick( long millisUntilFinished )
                {
                    // Returns early when the field has been cleared, so no text is set then.
                    if (cdt == null)
                        return;
                    else {
                        // Whole remaining seconds are formatted before display; 59400 ms remaining
                        // passes "59".
                        String value = DateTimeFormatting.convertLeftOverTime(Long.toString(millisUntilFinished / 1000));

                        // getString needs the fragment to be attached to its activity.
                        verificationCountDownMsg.setText(getString(R.string.verification_label_resend_code_in, value));
                    }
                }

                // Brings back the resend link and lifts the resend wait, so typing is accepted
                // again.
                @Override public void onFinish() {
                    waitForResendCountdown = false;
                    verificationCountDownMsg.setVisibility(View.GONE);
                    resendCodeBtn.setVisibility(View.VISIBLE);
                }
            }.start();
        }
        else
        {
            this.verificationCountDownMsg.setVisibility( View.GONE );
            this.resendCodeBtn.setVisibility( View.VISIBLE );
        }
    }

    //progress of the sms verification code countdown display
    public void setProgressTimer( final long seconds )
    {
        // Empties the bar and hides the keyboard before the countdown begins.
        this.progressBar.setProgress( 0 );
        this.hideSoftKeyboard();

        // Runs for seconds * 1000 ms and ticks once a second.
        this.verificationTimer = new CountDownTimer( seconds * 1000, 1000 )
        {
            @Override public void onTick( long millisUntilFinished )
            {
                if ( verificationTimer == null )
                    return;
                else {
                    {
                        // Each tick sets the blocking flag again and disables the input, so
                        // nothing can be typed until onFinish.
                        isProgressBarCountdown = true;
                        String value = Long.toString( millisUntilFinished / 1000 );
                        DateTimeFormatting.convertLeftOverTime( value );

                        // Percentage of time elapsed, using whole remaining seconds. For seconds =
                        // 30 and 20500 ms left, 20 / 30 * 100 = 66.67, truncated to 66, gives
                        // progress 34.
                        int progress = 100 - ( int ) ( Double.valueOf( String.valueOf( ( millisUntilFinished / 1000 ) ) ) / Double.valueOf( String.valueOf( seconds ) ) * 100 );

                        progressBar.setProgress( progress );
                        progressRow.setVisibility( View.VISIBLE );
                        verificationCodeText.setEnabled( false );
                    }
                }
            }

            @Override public void onFinish()
            {
                // Clears the block, re-enables and refocuses the input, fills the bar and hides
                // its row, then reopens the keyboard.
                isProgressBarCountdown = false;
                verificationCodeText.setEnabled( true );
                progressBar.setProgress( 100 );
                progressRow.setVisibility(View.GONE);
                verificationCodeText.requestFocus();
                openSoftKeyboard();
            }
        }.start();
    }

    //this method is to perform action when user click screen to outside of the edittext (it is to hide keyboard by using this method)
    public void setupUI( View view )
    {
        // Editable fields are skipped, so touching them keeps the keyboard open; every other view,
        // including containers and the root, hides it on touch.
        if ( !( view instanceof EditText ) )
        {
            view.setOnTouchListener( new View.OnTouchListener(){
                @Override public boolean onTouch( View view, MotionEvent motionEvent )
                {
                    hideSoftKeyboard();
                    // Returning false leaves the event unconsumed, so the view's own click and
                    // touch handling still runs.
                    return false;
                }
            });
        }

        if ( view instanceof ViewGroup )
        {
            // Recurses depth-first through every child, so views nested at any depth are covered.
            // A view holds only one touch listener, so any listener set earlier is replaced.
            for ( int x = 0 ; x < ( ( ViewGroup ) view ).getChildCount() ; x++ )
            {
                View child = ( ( ViewGroup ) view ).getChildAt( x );
                setupUI( child );
            }
        }
    }


    // this method is used for pop up keyboard
    public void openSoftKeyboard()
    {
        ( ( InputMethodManager ) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE ) ).showSoftInput( this.verificationCodeText, InputMethodManager.SHOW_IMPLICIT );
    }

    // this method is to close the keyboard when key in verification code completed
    public void hideSoftKeyboard()
    {
        ( ( InputMethodManager ) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( verificationCodeText.getWindowToken(), 0 );
    }

    /* Escape a value for use inside a single-quoted SQL literal */
    private static String escapeSqlValue( String value )
    {
        // Doubles each single quote so the value stays inside a quoted SQL literal: "it's" becomes
        // "it''s". A null input returns null, which string concatenation writes as the text null.
        return value == null ? null : value.replace( "'", "''" );
    }


    /* Handle WebService Call Back Here */
    public void handleWebserviceCallBack( String url, CurlResponse response, Bundle extra ) {
        // Receives the request URL, the parsed response and an extra bundle, and branches on URL
        // substrings; responseData is the map of the response's data fields.
        Map<String, Object> responseData = response.getData();
        /* The verify response carries the account password, so it is not logged */
        Log.i( this.TAG, "data = " + ( url.contains( "/xun/register/verifycode/verify" ) ? "[redacted]" : responseData ) );

        // Response to a resend request: unlocks requests and restarts the countdown with the
        // server's new timeout.
        if( url.contains( "/xun/register/verifycode/get" ) ){
            /* Update Boolean variable */
            Log.i( this.TAG, "verification process false 3..." );
            this.isProcessing = false;

            // Requires a "timeout" value, whose string form is parsed as seconds, e.g. "60" gives
            // 60. A missing key throws NullPointerException and a non-numeric value throws
            // NumberFormatException, both before the loading dialog is dismissed.
            this.resendCountDown = Long.valueOf( responseData.get( "timeout" ).toString() );

            /* Set count down timer and dismiss loading dialog */
            this.setCountDownTimer( this.resendCountDown );

            /* Prevent NullPointerException */
            /* We are doing this because user could possible keyed too fast & rapidly perform Activity lifecycle */
            if ( getActivity() != null )
                ( ( LoginActivity ) getActivity() ).dismissLoadingDialog();
        }
        else if( url.contains( "/xun/register/verifycode/verify" ) )
        {
            /* Prevent Count Down Timer from further operation */
            if ( this.cdt != null )
                this.cdt.cancel();

            // Both timers are stopped once a verify response arrives, so their callbacks no longer
            // change the views.
            if ( this.verificationTimer != null )
                this.verificationTimer.cancel();


            /* Save Username and Password */
            this.application.setUsername(((Map) responseData.get("user")).get("username").toString());
            // The username is read from the nested "user" map and handed to both the application
            // and MyXMPP; a missing "user" or "username" throws here.
            MyXMPP.setLoginUser( ((Map) responseData.get("user")).get("username").toString());

            // The top-level "password" value goes to the same two places.
            this.application.setPassword( responseData.get( "password" ).toString() );
            MyXMPP.setPasswordUser( responseData.get( "password" ).toString() );
            /* Register Public Key to Server */
            this.application.uploadRSAPublicKeyToServer();
            /* Save Mobile Number */
            this.application.setMobileNumber( this.mobileNumber );

            /* Check if user is registered */
            if ( responseData.get( "isRegistered" ).toString().equals( "1" ) )
            {
                // Yes, set Profile as Registered first to load need data
                this.application.setIsRegistered( true );
                // Registered accounts load their contacts and data on this first entry.
                this.application.setFirstTimeLoadContact( true );

                // Skipped entirely when the fragment has been detached; none of the loads below
                // start then.
                if ( getActivity() != null ) {
                    // The load calls and the dialog run on the main thread, in the order written.
                    getActivity().runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "verified 1");
                            application.updateFCMAccessToken();
                            Log.i(TAG, "verified 2");

                            application.getUserFollowedBusiness();
                            Log.i(TAG, "verified 3");

                            application.getUserBlockedList();
                            Log.i(TAG, "verified 4");

                            application.getEmployeeBusinessAccount();

                            application.getAllChatroomStatus();

                            application.getBusinessBlockedList();

                            application.getUserChatroomPreference( "Verification" );
                            Log.i(TAG, "verified 5");

                            ((LoginActivity) getActivity()).displayLoadingDialog("Validating Code");
                            Log.i(TAG, "verified 6");
                        }
                    });
                }
            }
            else
            {
                // No, need to fill Profile
                this.application.setIsRegistered( false );
                // An unregistered account still has to fill in its profile, so both registration
                // flags are cleared.
                this.application.setIsProfileSet( false );
                this.application.setFirstTimeLoadContact( true );

                if ( getActivity() != null ) {
                    // Shows the loading dialog only; this branch starts no loads and does not
                    // navigate from this fragment.
                    Log.i(TAG, "verified 125");
                    ( (LoginActivity) getActivity() ).displayLoadingDialog( "Validating Code" );
                    Log.i(TAG, "verified 126");
                }
            }

        }
        else if( url.contains( "/xun/business/follow/list/user" ) )
        {
            // Raised for the duration of the merge and lowered only in the final block below,
            // which also requires an attached activity.
            this.application.setBusinessProcessing( true );
            // The list is read as JSONObject items; an item of another type fails inside the loop
            // when it is fetched.
            ArrayList<JSONObject> xunBusinessFollow = ( ArrayList<JSONObject> ) responseData.get( "xun_business_follow" );
            Log.i( this.TAG, "xunBusinessFollow = " + xunBusinessFollow );

            // Each entry is merged on its own; an exception in one is printed and the loop moves
            // on.
            for ( int i = 0 ; i < xunBusinessFollow.size() ; i++ )
            {
                try {
                    /* Place data to Object for other process */
                    JSONObject xunBusiness = xunBusinessFollow.get( i );

                    Business listBusiness = new Business();
                    // Defaults used when neither the server entry nor a local row supplies a
                    // field.
                    String uuid = "", business_uuid = "", name = "", email = "", website = "", address1 = "", address2 = "", city = "", state = "", postal = "", country = "", company_size = "", info = "";
                    boolean verified = false;
                    int businessStatus = 0;
                    Date createdDate = new Date();

                    /* Prepare for reading business image */
                    byte[] image = null;

                    if ( xunBusiness.has("uuid") )
                        uuid = xunBusiness.getString( "uuid" );

                    if ( xunBusiness.has("business_uuid") )
                        business_uuid = xunBusiness.getString( "business_uuid" );

                    // Looks up the local copy of this business for the current user; the column
                    // order fixes the indexes 0 to 15 read below.
                    String selectStatement = "SELECT id, business_name, business_image_path, business_email, business_website, business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, business_company_size, business_created_date FROM business WHERE business_user_belong_id = '" + escapeSqlValue( this.application.getUsername() ) + "' AND business_uuid = '" + escapeSqlValue( business_uuid ) + "'";
                    ArrayList<ArrayList<Object>> businessData = DatabaseHelper.freeStyleSelect( selectStatement );

                    // Only the first matching row is used; with no row the defaults stay.
                    if ( !businessData.isEmpty() )
                    {

                        // Carries the local row id into the Business object.
                        listBusiness.setRowID( Long.valueOf( businessData.get( 0 ).get( 0 ).toString() ) );

                        name = businessData.get( 0 ).get( 1 ).toString();
                        // The image file is read only when a non-empty path is stored.
                        if ( ( businessData.get( 0 ).get( 2 ) != null ) &&  ( !businessData.get( 0 ).get( 2 ).toString().equals( "" ) ) )
                          image = General.readImageFile( businessData.get( 0 ).get( 2 ).toString() );
                        email = businessData.get( 0 ).get( 3 ).toString();
                        website = businessData.get( 0 ).get( 4 ).toString();
                        address1 = businessData.get( 0 ).get( 5 ).toString();
                        address2 = businessData.get( 0 ).get( 6 ).toString();
                        city = businessData.get( 0 ).get( 7 ).toString();
                        state = businessData.get( 0 ).get( 8 ).toString();
                        postal = businessData.get( 0 ).get( 9 ).toString();
                        country = businessData.get( 0 ).get( 10 ).toString();
                        info = businessData.get( 0 ).get( 11 ).toString();
                        // Stored as text, with "1" meaning verified.
                        verified = businessData.get( 0 ).get( 12 ).toString().equals( "1" );
                        businessStatus = Integer.valueOf( businessData.get( 0 ).get( 13 ).toString() );
                        company_size = businessData.get( 0 ).get( 14 ).toString();
                        createdDate = new Date();
                        // A stored "0" keeps the current time; any other value is taken as
                        // seconds, e.g. 86400 becomes 86400000 ms.
                        if ( !businessData.get( 0 ).get( 15 ).toString().equals( "0" ) )
                            createdDate.setTime( Long.valueOf( businessData.get( 0 ).get( 15 ).toString() ) * 1000 );
                    }

                    // From here on, each field prefers the server entry, then the local row value,
                    // then the defaults. The server keys differ from the column names, e.g.
                    // "business_email_address" against business_email.
                    if ( xunBusiness.has( "uuid" ) )
                        listBusiness.setUserUuid( xunBusiness.getString( "uuid" ) );
                    else
                        listBusiness.setUserUuid( uuid );

                    if ( xunBusiness.has( "business_uuid" ) )
                        listBusiness.setUuid( xunBusiness.getString( "business_uuid" ) );
                    else
                        listBusiness.setUuid( business_uuid );

                    // The owner is always the logged-in username, never a server value.
                    listBusiness.setUserBelongID( this.application.getUsername() );

                    if ( xunBusiness.has( "business_name" ) )
                        listBusiness.setName( xunBusiness.getString( "business_name" ) );
                    else
                        listBusiness.setName( name );

                    // The image comes only from the local file; the server entry is not consulted
                    // for it.
                    listBusiness.setImage( image );

                    if ( xunBusiness.has( "business_email_address" ) )
                        listBusiness.setEmail( xunBusiness.getString( "business_email_address" ) );
                    else
                        listBusiness.setEmail( email );

                    if ( xunBusiness.has( "business_website" ) )
                        listBusiness.setWebsite( xunBusiness.getString( "business_website" ) );
                    else
                        listBusiness.setWebsite( website );

                    if ( xunBusiness.has( "business_address1" ) )
                        listBusiness.setAddress1( xunBusiness.getString( "business_address1" ) );
                    else
                        listBusiness.setAddress1( address1 );

                    if ( xunBusiness.has( "business_address2" ) )
                        listBusiness.setAddress2( xunBusiness.getString( "business_address2" ) );
                    else
                        listBusiness.setAddress2( address2 );

                    if ( xunBusiness.has( "business_city" ) )
                        listBusiness.setCity( xunBusiness.getString( "business_city" ) );
                    else
                        listBusiness.setCity( city );

                    if ( xunBusiness.has( "business_state" ) )
                        listBusiness.setState( xunBusiness.getString( "business_state" ) );
                    else
                        listBusiness.setState( state );

                    if ( xunBusiness.has( "business_postal" ) )
                        listBusiness.setPostal( xunBusiness.getString( "business_postal" ) );
                    else
                        listBusiness.setPostal( postal );

                    if ( xunBusiness.has( "business_country" ) )
                        listBusiness.setCountry( xunBusiness.getString( "business_country" ) );
                    else
                        listBusiness.setCountry( country );

                    if ( xunBusiness.has( "business_company_size" ) )
                        listBusiness.setCompanySize( xunBusiness.getString( "business_company_size" ) );
                    else
                        listBusiness.setCompanySize( company_size );

                    if ( xunBusiness.has( "business_info" ) )
                        listBusiness.setInfo( xunBusiness.getString( "business_info" ) );
                    else
                        listBusiness.setInfo( info );

                    if ( xunBusiness.has( "business_verified" ) )
                    {
                        // Any value other than 1 counts as unverified; a non-numeric value throws
                        // JSONException and drops this entry.
                        if ( xunBusiness.getInt( "business_verified" ) == 1)
                            listBusiness.setVerified(true);
                        else
                            listBusiness.setVerified(false);
                    }
                    else
                        listBusiness.setVerified( verified );

                    if ( xunBusiness.has( "business_status" ) )
                        listBusiness.setStatus( xunBusiness.getInt( "business_status" ) );
                    else
                        listBusiness.setStatus( businessStatus );


                    // The locally stored date applies only when this key is missing.
                    if ( xunBusiness.has( "business_created_date" ) ) {
                        String stringDate = xunBusiness.getString( "business_created_date" );
                        // 'Z' is quoted, so it is matched as a literal letter and the formatter's
                        // zone is set to UTC. A parse failure leaves the created date unset on this
                        // Business.
                        SimpleDateFormat timeOldFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
                        timeOldFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                        try {
                            Date parsedCreatedDate = timeOldFormat.parse( stringDate );
                            listBusiness.setCreatedDate( parsedCreatedDate );
                        } catch ( ParseException e ) {
                            e.printStackTrace();
                        }
                    }
                    else
                        listBusiness.setCreatedDate( createdDate );


                    // Every business in this list is stored as followed and unpinned with a zero
                    // pin timestamp, whatever the local row held.
                    listBusiness.setFollowed( true );
                    listBusiness.setPinned( false );
                    listBusiness.setPinnedTimestamp( 0 );

                    // Saved before the image paths are rewritten below.
                    DatabaseHelper.addBusiness( listBusiness );


                    /* Modify Chatroom Image */
                    String business_uuid_extracted = listBusiness.getUuid().split("\\@")[0];

                    // Only the part of the business uuid before the first '@' names the image file
                    // and matches the chatroom row; the business row is matched by the full uuid it
                    // was stored with. "abc@host" gives "abc", and a uuid without '@' is used whole.
                    // The file is written once for each update.
                    DatabaseHelper.freeStyleQuery( "UPDATE chatroom SET chatroom_image_path = '" + escapeSqlValue( String.valueOf( General.writeImageFile( this.getContext(), business_uuid_extracted, listBusiness.getImage() ) ) ) + "'WHERE chatroom_belong_id = '" + escapeSqlValue( this.application.getUsername() ) + "' AND chatroom_business_uuid = '" + escapeSqlValue( business_uuid_extracted ) + "'" );

                    /* Modify Business Image */
                    DatabaseHelper.freeStyleQuery( "UPDATE business SET business_image_path = '" + escapeSqlValue( String.valueOf( General.writeImageFile( this.getContext(), business_uuid_extracted, listBusiness.getImage() ) ) ) + "' WHERE business_user_belong_id = '" + escapeSqlValue( this.application.getUsername() ) + "' AND business_uuid = '" + escapeSqlValue( listBusiness.getUuid() ) + "'" );

                }
                catch( Exception e )
                {
                    // Caught per entry, so one malformed business does not stop the rest.
                    e.printStackTrace();
                }
            }

        /* Handle Activity Component Here */
            /* Prevent NullPointerException */
            /* We are doing this because user could possible keyed
             * too fast & rapidly perform Activity lifecycle */
            if ( getActivity() != null ) {
                ( ( LoginActivity ) getActivity() ).dismissLoadingDialog();
                // The flag is lowered and the main menu opened only when an activity is attached;
                // otherwise the flag stays raised.
                this.application.setBusinessProcessing( false );
                ( ( LoginActivity ) getActivity()).goToMainMenu();
            }
        }
    }



    /**
     * Only logs; no menu items are inflated here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i( this.TAG, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every item, including the back arrow set in onCreateView, goes to the default handling.
     */
    @Override public boolean onOptionsItemSelected( MenuItem menuItem )
    {
        Log.i(TAG,  "onOptionsItemSelected()");

        return super.onOptionsItemSelected( menuItem );
    }

    /**
     * Cancels both timers before the fragment is destroyed, so no tick or finish callback touches
     * its views afterwards.
     */
    @Override public void onDestroy()
    {
        if ( this.cdt != null )
            this.cdt.cancel();

        if ( this.verificationTimer != null )
            this.verificationTimer.cancel();

        super.onDestroy();
    }
}
