/*
 * Lets the user edit their display name inside MainActivity and submit it. The arguments must
 * carry "username" and may carry "parentFragment". onViewCreated fills the field, opens the
 * keyboard and keeps a counter of characters left, while a length filter caps input at 25
 * characters. The Done menu item sends the trimmed name through MainActivity.loadVCard when a
 * connection is available, then reports "View Profile" back to the activity and locks the field.
 */
package net.meltetro.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.vanniktech.emoji.EmojiEditText;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

public class EditNameFragment extends Fragment {
    public EmojiEditText userName;
    public TextView userNameWordCount;
    private String tag = getClass().getSimpleName();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    public String parentFragment = "";
    public boolean isProcessing = false;
    public boolean isNextPageClicked = false;
    public boolean isNotOnLongClick = false;
    private XunApplication application;
    public boolean isEditing = false, isDone = false;
    public MenuItem doneBtn;

    public EditNameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);

        // Without arguments parentFragment keeps its initial "", and a missing key also gives "",
        // so it is never null.
        if (this.getArguments() != null) {
            Bundle bundle = this.getArguments();

            if (bundle.getString("parentFragment") != null) {
                parentFragment = bundle.getString("parentFragment");
            } else {
                parentFragment = "";
            }
        }

        // Needed so onCreateOptionsMenu is called, which adds the Done item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_edit_name, container, false);

        application = (XunApplication) getActivity().getApplication();

        application.setCurrentViewFragment("Edit Name");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Enter Your Name");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        ((MainActivity)getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        // Calling toString on the value means the arguments must hold a non-null "username" for
        // the view to be set up.
        String username = this.getArguments().getString("username").toString();
        userName = view.findViewById(R.id.userName);
        userNameWordCount = view.findViewById(R.id.userNameWordCount);

        // The keyboard is requested before the text is set and focus is taken; openSoftKeyboard
        // explains why it still appears.
        openSoftKeyboard();

        userName.setText(username);
        userName.requestFocus();

        userNameWordCount.bringToFront();
        if (userName.getText().equals("")){
            userName.setText(" ");
        }else{

            int word = application.maxDisplayNameLength - userName.getText().toString().length();
            userNameWordCount.setText(String.valueOf(word));
            userNameWordCount.bringToFront();
        }


        Log.i(tag, "test=2>" + username);

        InputFilter[] filters = new InputFilter[2];
        filters[0] = General.getInputFilter(0);
        //max length fixed to 25，超过25 string 不能打上去
        filters[1] = new InputFilter.LengthFilter(25);
        userName.setFilters(filters);

        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A lone space left as a placeholder is cleared as soon as typing starts; the
                // setText call re-enters this watcher, which then finds the field empty and stops.
                if (userName.getText().toString().equals(" ")){
                    userName.setText("");
                }
                if (userName.getText().toString().length() > 0) {

                    int word = application.maxDisplayNameLength - userName.getText().toString().length();
                    userNameWordCount.setText(String.valueOf(word));

                } else {
                    //no text yet, all 25 characters remain
                    userNameWordCount.setText("25");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (userName.getText().toString().equals(" ")){
                    userName.setText("");
                }
                if (userName.getText().toString().length() > 0) {
                    int word = application.maxDisplayNameLength - userName.getText().toString().length();
                    userNameWordCount.setText(String.valueOf(word));

                } else {
                    //no text yet, all 25 characters remain
                    userNameWordCount.setText("25");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs last for each edit, so its count is the one left on screen: for "Alice" it
                // shows 25 - 5 = 20. The length filter stops input at 25 characters, so this count
                // does not drop below 0. An empty field keeps the "25" set by onTextChanged.
                if (userName.getText().toString().length() > 0) {
                    int word = 25 - userName.getText().toString().length();
                    userNameWordCount.setText(String.valueOf(word));
                }
       }
        });

        userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    hideSoftKeyboard();
                }
                // Returning false lets the default Done handling go on after the keyboard is
                // hidden.
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        // The Done action onOptionsItemSelected handles
        menu.add(Menu.NONE, R.id.done, Menu.NONE, R.string.layout_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        boolean result = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.done:
                // The check is on the trimmed text, the same name that is sent and shown
                // afterwards.
                if (!userName.getText().toString().trim().equals("")) {

                    hideSoftKeyboard();
                    // isDone is set before the isProcessing check, so it is true even when a press
                    // is ignored as already in progress.
                    isDone = true;

                    if (isProcessing) {
                        return true;
                    }

                    if (getActivity() != null) {

                        if (networkConnection.checkConnection()) {
                            ((MainActivity) getActivity()).displayLoadingDialog(null);

                            ((MainActivity) getActivity()).loadVCard(userName.getText().toString().trim(), null);
                            // The field is rewritten with the trimmed text so it matches the name
                            // just sent; for "  Alice " the field then reads "Alice".
                            userName.setText(userName.getText().toString().trim());
                            ((MainActivity) getActivity()).onFragmentCallBack("View Profile", null);
                            //disable the Done Button to prevent editing the name
                            item.setVisible(false);
                            // Runs only when the name was sent, so the user can retry otherwise.
                            userName.setEnabled(false);
                        } else {
                            ((MainActivity) getActivity()).displayCommonDialog("Unable to connect with the server. Please check your internet connection and try again.", null);
                        }
                    }
                } else {
                    Context context = getActivity();
                    CharSequence text = "Cannot enter a blank username!";
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                result = true;
                break;

            default:
                // Other items, including the home-as-up arrow, get the default handling.
                return super.onOptionsItemSelected(item);

        }
        return result;
    }

    /**
     * showSoftInput acts only on a view that has focus, and focus is requested after this call, so
     * the forced toggle is what brings the keyboard up here.
     */
    public void openSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(userName, InputMethodManager.SHOW_IMPLICIT);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token, so it works only after onViewCreated has set
        // userName.
        imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
    }
}
