/*
 * Shows the user's contacts, minus the user's own entry, as a searchable list sorted by name, lets
 * the user tick contacts one at a time or all at once, and opens an SMS app addressed to the
 * ticked contacts. tempContactList holds the full sorted list that fetchContacts builds.
 * contactList holds the subset the search filter currently shows and backs the adapter. inviteList
 * holds the ticked contacts. All three share the same Contact objects, whose invite flag is the
 * selection state. onCreate registers a contacts observer, builds the loading dialog and wires the
 * listeners before the first fetch, and onDestroy unregisters the observer.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;
import net.meltetro.util.Common;
import net.meltetro.util.ContactObserver;
import net.meltetro.util.InviteFriendAdapter;

public class InviteFriendActivity extends AppCompatActivity {
    private String tag = getClass().getSimpleName();
    Context context;
    private XunApplication application;
    public ExceptionReporter reporter;
    private RelativeLayout networkErrorMessageLayout;

    public Toolbar toolbar;
    public SearchView searchView;

    public ListView contactListView;
    public InviteFriendAdapter adapter;
    public TextView inviteCount;
    public LinearLayout inviteHeader;
    public LinearLayout inviteFooter;
    public ImageView selectedAllImage;
    public ImageView selectedImage;
    public RelativeLayout inviteImage;
    public TextView NoContactToInviteLabel;

    public ContactObserver contentObserver;
    /**
     * Rows currently shown and the list handed to the adapter; filter rebuilds it from
     * tempContactList on every query change, and list positions in the click handler index into
     * it.
     */
    public ArrayList<Contact> contactList = new ArrayList<Contact>();
    /**
     * Full sorted contact list filled once by fetchContacts; filter and the select-all header read
     * from it, so contacts hidden by a search remain reachable here.
     */
    public ArrayList<Contact> tempContactList = new ArrayList<Contact>();

    private Dialog loadingDialog;
    private TextView loadingText;

    public String parentFragment = "";
    public String countryCode = "";
    public String countryPhoneCode = "";

    public String searchText = "";
    public boolean isSearching = false;

    /**
     * Read only by the footer handler, which ignores taps while it is true; onCreate resets it to
     * false.
     */
    public boolean isNextPageClicked = false;

    public boolean isFirstTimeLoad = false;

    /**
     * Contacts ticked for invitation, in tick order; its size drives the badge text and layout,
     * and the footer turns it into the SMS recipient list.
     */
    ArrayList<Contact> inviteList = new ArrayList<>();

    /**
     * Last size of inviteList, recomputed after every change and shown in the inviteCount badge.
     */
    int count;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The observer was registered on the application context's resolver in onCreate, so it is
        // removed from that same resolver here.
        if (contentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        context = this;

        if (application == null) {
            application = (XunApplication) getApplication();
        }

        // Registers with notifyForDescendants set to true, so changes under any URI below the
        // contacts URI reach the observer, not only changes to the top-level URI.
        if (contentObserver == null) {
            contentObserver = new ContactObserver(getApplicationContext(), application);
            getApplicationContext().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.invite_friend_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Error Reporting
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        // Full-screen, non-cancelable overlay built once here and reused by displayLoadingDialog
        // and dismissLoadingDialog, which both return early while it is null.
        loadingDialog = new Dialog(InviteFriendActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(InviteFriendActivity.this).inflate(R.layout.dialog_loading, null, false);
        loadingText = layout.findViewById(R.id.loadingText);
        loadingDialog.setContentView(layout);

        networkErrorMessageLayout = findViewById(R.id.networkErrorMessageLayout);
        networkErrorMessageLayout.setVisibility(View.GONE);

        countryCode = application.getCountryCode();
        // The SIM country is read only when the application has no stored country code; see the
        // fallback chain below.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Runs when either code is empty. An unset country comes from the SIM ISO first and then from
        // the default locale's country; the phone code is derived from that result.
        if (countryCode.equals("") || countryPhoneCode.equals("")) {
            if (countryCode.equals(""))
                countryCode = tm.getSimCountryIso();

            if (countryCode.length() == 0 || countryCode == null) {
                countryCode = Locale.getDefault().getCountry();
            }

            // countryPhoneCode is filled from the resolved country code, so it is computed after
            // the SIM and locale fallbacks have run.
            countryPhoneCode = Common.readCountryLanguage(0, context, countryCode);
        }

        contactListView = findViewById(R.id.contactList);
        inviteCount = findViewById(R.id.inviteCount);
        inviteImage = findViewById(R.id.inviteImage);

        adapter = new InviteFriendAdapter(contactList);
        contactListView.setAdapter(adapter);

        selectedAllImage = findViewById(R.id.selectedAllImage);

        // Converts dp to pixels for the badge layout. For example, at density 2.0 the top margin
        // is (int)(3 * 2.0) = 6 px and the fixed badge width is 56 px; at density 1.5 they are 4
        // px and 42 px, because the cast truncates.
        float scale = getResources().getDisplayMetrics().density;
        int dpValueTop = 3;
        final int marginTop = (int) (dpValueTop * scale);
        int dpValueWidth = 28;
        final int width = (int) (dpValueWidth * scale);
        // position indexes contactList, the filtered list, so while a search is active a tap
        // toggles the contact at that place in the visible subset.
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int dpValueLeft;
                int marginLeftWidth3;
                float density;
                RelativeLayout.LayoutParams params;
                LinearLayout.LayoutParams params1;

                // An unselected contact is flagged and appended to inviteList, so a contact is
                // added to inviteList only when its flag changes from false to true.
                if (contactList.get(position).getInviteSelected() == false) {
                    contactList.get(position).setInviteSelected(true);
                    inviteList.add(contactList.get(position));

                    count = inviteList.size();

                    inviteCount.setText(Integer.toString(count));

                    // The badge's left margin shrinks as the count gains digits, so wider text
                    // stays centred. A count of 7 gives 8 dp, 12 gives 5 dp (10 px at density
                    // 2.0), and 100 gives 4 dp together with the fixed 28 dp image width. A count
                    // of four or more digits matches no branch and keeps the previous layout.
                    if (Integer.toString(count).length() == 1) {
                        dpValueLeft = 8;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 2) {
                        dpValueLeft = 5;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 3) {
                        dpValueLeft = 4;
                        density = context.getResources().getDisplayMetrics().density;
                        marginLeftWidth3 = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeftWidth3, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width of 3 for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = width;
                        inviteImage.setLayoutParams(params1);
                    }

                    // Redraws the rows so the tapped contact shows its new selection state.
                    adapter.notifyDataSetChanged();
                } else {
                    // The flag is cleared before inviteList is searched, so the row reads as
                    // unselected even if no matching entry is found below.
                    contactList.get(position).setInviteSelected(false);

                    // Entries are matched by username, not by object, so any inviteList entry with
                    // the same username as the tapped contact is removed as well.
                    for (int i = 0; i < inviteList.size(); i++) {
                        if (inviteList.get(i).getUsername().equals(contactList.get(position).getUsername())) {
                            inviteList.remove(i);
                        }
                    }

                    count = inviteList.size();

                    inviteCount.setText(Integer.toString(count));

                    if (Integer.toString(count).length() == 1) {
                        dpValueLeft = 8;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        // Unlike the selection branch, the deselection branch also resets the
                        // badge width to wrap content for one- and two-digit counts.
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 2) {
                        dpValueLeft = 5;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 3) {
                        dpValueLeft = 4;
                        density = context.getResources().getDisplayMetrics().density;
                        marginLeftWidth3 = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeftWidth3, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width of 3 for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = width;
                        inviteImage.setLayoutParams(params1);
                    }

                    // Any deselection leaves a shown contact unselected and clears the select-all
                    // icon, so the next header tap selects all again.
                    if (!contactList.get(position).getInviteSelected()) {
                        selectedAllImage.setImageResource(0);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        inviteHeader = findViewById(R.id.inviteHeader);
        inviteHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup is made inside the tapped header view, and the result overwrites the
                // field that other handlers also use.
                selectedAllImage = v.findViewById(R.id.selectedAllImage);

                // A missing drawable means the all-selected state is off, so this tap selects
                // everything. Setting invite_selected at the end of the branch turns that state
                // on, and the next tap takes the else branch.
                if (selectedAllImage.getDrawable() == null) {
                    // Cleared first and rebuilt below, so that contacts picked one by one are not
                    // added a second time.
                    inviteList.clear();

                    for (int i = 0; i < contactList.size(); i++) {
                        contactList.get(i).setInviteSelected(true);
                    }

                    // Only what contactList holds now gets newly selected; contacts picked earlier
                    // and hidden by an active search stay selected.
                    for (int i = 0; i < tempContactList.size(); i++) {
                        if (tempContactList.get(i).getInviteSelected()) {
                            inviteList.add(tempContactList.get(i));
                        }
                    }
                    count = inviteList.size();
                    inviteCount.setText(Integer.toString(count));

                    int dpValueLeft;
                    int marginLeftWidth3;
                    float density;
                    RelativeLayout.LayoutParams params;
                    LinearLayout.LayoutParams params1;

                    // The same digit-count layout as in the item click handler. Selecting
                    // everything can produce a three-digit count, for example 150 contacts, which
                    // fixes the image width at 28 dp.
                    if (Integer.toString(count).length() == 1) {
                        dpValueLeft = 8;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 2) {
                        dpValueLeft = 5;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 3) {
                        dpValueLeft = 4;
                        density = context.getResources().getDisplayMetrics().density;
                        marginLeftWidth3 = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeftWidth3, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width of 3 for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = width;
                        inviteImage.setLayoutParams(params1);
                    }

                    selectedAllImage.setImageResource(R.drawable.invite_selected);
                    adapter.notifyDataSetChanged();
                } else {
                    // Deselection runs over tempContactList rather than contactList, so contacts
                    // hidden by the current search are also unticked. With inviteList empty the
                    // count is 0, so the one-digit layout branch applies.
                    inviteList.clear();

                    for (int i = 0; i < tempContactList.size(); i++) {
                        tempContactList.get(i).setInviteSelected(false);
                    }

                    count = inviteList.size();
                    inviteCount.setText(Integer.toString(count));

                    int dpValueLeft;
                    int marginLeftWidth3;
                    float density;
                    RelativeLayout.LayoutParams params;
                    LinearLayout.LayoutParams params1;

                    if (Integer.toString(count).length() == 1) {
                        dpValueLeft = 8;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 2) {
                        dpValueLeft = 5;
                        density = context.getResources().getDisplayMetrics().density;
                        int marginLeft = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeft, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params1);
                    }

                    if (Integer.toString(count).length() == 3) {
                        dpValueLeft = 4;
                        density = context.getResources().getDisplayMetrics().density;
                        marginLeftWidth3 = (int) (dpValueLeft * density);

                        params = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params.setMargins(marginLeftWidth3, marginTop, 0, 0);
                        inviteCount.setLayoutParams(params);

                        //Width of 3 for Invite Image
                        params1 = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params1.width = width;
                        inviteImage.setLayoutParams(params1);
                    }

                    selectedAllImage.setImageResource(0);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        inviteFooter = findViewById(R.id.inviteFooter);
        inviteFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While isNextPageClicked is true the footer ignores taps, and no SMS intent is
                // built.
                if (isNextPageClicked) {
                    return;
                }

                //Invite part
                StringBuilder smsBody = new StringBuilder();
                // Builds an sms: URI from usernames, each followed by ", ". For example, usernames
                // 111 and 222 give "sms:111, 222, ". With nothing ticked it is just "sms:".
                smsBody.append("sms:");

                for (int i = 0; i < inviteList.size(); i++) {
                    smsBody.append(inviteList.get(i).getUsername());
                    smsBody.append(", ");
                }

                try {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);

                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.setData(Uri.parse(smsBody.toString()));
                    // The message body comes from a string resource with the download link passed
                    // in as a format argument.
                    smsIntent.putExtra("sms_body", getString(R.string.invite_friend_sms_checkout_and_download, "https://app.example/dl.php"));
                    startActivity(smsIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    displayCommonDialog(getString(R.string.invite_friend_dialog_msg_no_sms_apps_installed), null);
                }

            }
        });

        NoContactToInviteLabel = findViewById(R.id.NoContactToInviteLabel);

        // On a fresh activity contactList starts empty, so the first fetch always runs here.
        // fetchContacts may show or dismiss the dialog itself. A second show on a showing dialog
        // and a dismiss on a hidden one both do nothing, so these calls do not conflict.
        if (contactList.size() == 0) {
            if (context != null) {
                displayLoadingDialog(getString(R.string.invite_friend_dialog_loading_processing));
            }

            fetchContacts("First Time Load");
            dismissLoadingDialog();
        }

        selectedAllImage = findViewById(R.id.selectedAllImage);

        // The select-all icon starts cleared whenever fewer contacts are ticked than are shown, so
        // the first header tap selects all.
        if (inviteList.size() < contactList.size()) {
            selectedAllImage.setImageResource(0);
        }

        isNextPageClicked = false;
    }

    /**
     * Shows a non-cancelable alert with an OK button. A null or empty message, or an activity that
     * is finishing, shows nothing.
     */
    public void displayCommonDialog(String message, Bundle parameters) {
        if (!isFinishing()) {
            if (message == null) {
                return;
            }

            if (message.equals("")) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            if (parameters != null) {
                String action = parameters.getString("action", "");

                // Only the action value "Selection Settings" adds a second button, which opens
                // this app's details page in system settings. Any other action, or null
                // parameters, leaves only OK.
                if (action.equals("Selection Settings")) {
                    builder.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));

                            startActivity(intent);
                        }
                    });
                }
            }

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Shows the shared loading overlay unless the activity is finishing or the overlay is already
     * up. A call made while the overlay is showing does not replace its text. Exceptions are
     * logged and swallowed.
     */
    public void displayLoadingDialog(String message) {
        try {
            if (!isFinishing()) {
                if (loadingDialog == null) {
                    return;
                }

                if (!loadingDialog.isShowing()) {
                    Log.i(tag, "Display Loading...");
                    // A null message hides the text line so the overlay shows the spinner layout
                    // alone.
                    if (message != null) {
                        loadingText.setVisibility(View.VISIBLE);
                        loadingText.setText(message);
                    } else {
                        loadingText.setVisibility(View.GONE);
                        loadingText.setText("");
                    }
                    loadingDialog.show();
                }
            }
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }

    /**
     * Acts only for the mode "First Time Load"; any other mode does nothing. It rebuilds both
     * lists from the application's contact list, or, when that list is empty, asks the observer to
     * fetch contacts, unless a fetch is already in progress or the first load has already been
     * done.
     */
    public void fetchContacts(String mode) { // First Time Get List of Contacts
        if (mode.equals("First Time Load")) {
            // Both lists are cleared before refilling, so a repeated call does not duplicate rows.
            contactList.clear();
            tempContactList.clear();
            ArrayList<Contact> contactNameList = new ArrayList<Contact>();
            // The source list is copied into a local list, so the loop below does not iterate the
            // application's list directly. The Contact objects themselves are not copied, and
            // their flags are changed in place.
            contactNameList.addAll(application.getOtherContactList());
            Log.i(tag, "contactNameList.size() = " + contactList.size());

            if (contactNameList.size() > 0) {
                for (int i = 0; i < contactNameList.size(); i++) {
                    // Don't include userself
                    if (!contactNameList.get(i).getUsername().equals(application.getUsername())) {
                        // Every kept contact starts unticked, whatever state it carried from
                        // earlier use.
                        contactNameList.get(i).setInviteSelected(false);
                        contactList.add(contactNameList.get(i));
                    }
                }

                // Sort contact name by alphabetically
                Collections.sort(contactList, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        // Names are compared ignoring case first, with a case-sensitive compare
                        // only to break ties. For example, "anna" and "Anna" tie ignoring case;
                        // 'A' (65) sorts before 'a' (97), so "Anna" comes first, and "bob" still
                        // sorts after both.
                        int comp = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());

                        if (comp == 0) {
                            comp = compareName(lhs, rhs);
                        }

                        return comp;
                    }

                    public int compareName(Contact o1, Contact o2) {
                        // Sort by name again
                        int name_comp = o1.getName().compareTo(o2.getName());
                        return name_comp;
                    }
                });

                // The full sorted list is stored in tempContactList before any filtering, and
                // filter rebuilds the visible list from this copy.
                tempContactList.addAll(contactList);

                // Reached when every fetched contact was the user's own entry. The header, footer
                // and list are hidden and the no-contact label is shown instead.
                if (contactList.size() == 0) {
                    inviteHeader.setVisibility(View.GONE);
                    inviteFooter.setVisibility(View.GONE);
                    contactListView.setVisibility(View.GONE);

                    NoContactToInviteLabel.setVisibility(View.VISIBLE);
                }

                adapter.notifyDataSetChanged();

                if (context != null) {
                    dismissLoadingDialog();
                }
            } else {
                // Nothing is fetched while a fetch is already running or once the first load has
                // been done, so repeated calls do not start overlapping fetches.
                if (application.isContactProcessing() || !application.isFirstTimeLoadContact()) {
                    return;
                } else {
                    // The activity is registered with the application before the observer fetch is
                    // started.
                    application.setCurrentActivity(this);

                    displayLoadingDialog(getString(R.string.invite_friend_dialog_loading_processing));

                    if (context != null) {
                        contentObserver.fetchContactList("Get Contact List");
                    }

                    dismissLoadingDialog();
                }
            }
        }
    }

    /**
     * Rebuilds contactList in place from tempContactList, keeping contacts whose lower-cased name
     * contains the lower-cased query. For example, "AN" matches "Anna" and "Joan". An empty query
     * restores every contact. Because the Contact objects are shared, tick flags survive
     * filtering. The list is cleared and refilled, not reassigned, so it stays the same object
     * that was passed to the adapter's constructor.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        contactList.clear();

        if (charText.length() == 0) {
            contactList.addAll(tempContactList);
        } else {
            for (int i = 0; i < tempContactList.size(); i++) {
                if (tempContactList.get(i).getName().toLowerCase().contains(charText)) {
                    contactList.add(tempContactList.get(i));
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The counterpart of displayLoadingDialog: does nothing while the activity is finishing, when
     * no dialog exists, or when it is already hidden, and swallows exceptions.
     */
    public void dismissLoadingDialog() {
        try {
            if (!isFinishing()) {
                if (loadingDialog == null) {
                    return;
                }

                if (loadingDialog.isShowing()) {
                    Log.i(tag, "Dismiss Loading...");
                    loadingDialog.dismiss();
                }
            }
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the activity after the default back handling has run.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.fragment_invite_friend, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        // Connects the search widget to this activity's searchable configuration, looked up by
        // component name.
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) searchItem.getActionView();
        Common.trimChildMargins(searchView);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Search");

        ImageView searchViewIcon = searchView.findViewById(R.id.search_button);
        searchViewIcon.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling, because
                // filtering already happens on each keystroke below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke records the query and refilters the visible list at once.
                searchText = newText;
                filter(newText);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search field marks the search as active and starts with an empty
                // query record.
                isSearching = true;
                searchText = "";
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                searchText = "";

                // Returning false lets the SearchView run its own close behaviour after the flags
                // are reset.
                return false;
            }
        });

        // Remove Default Keyboards/Dropdown
        searchView.clearFocus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        switch (item.getItemId()) {
            // The toolbar's up arrow ends the activity, the same as pressing back.
            case android.R.id.home:
                finish();
                return true;
        }

        // Handle other action bar items
        return super.onOptionsItemSelected(item);
    }
}
