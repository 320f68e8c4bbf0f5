/*
 * Settings screen for chat notifications: it shows and edits the friend and group ringtone, a
 * mute-all switch and a group notification on/off switch. All settings live on the XunApplication
 * object. onViewCreated reads them, turns empty or "default" values into the application's default
 * sound, and falls back to that default when a stored URI cannot be resolved. Tapping a sound row
 * opens the system ringtone picker under its own request code. onActivityResult then saves the
 * pick, rewrites matching chatroom rows in the database and calls back into MainActivity, which
 * must be the host activity because several methods cast to it.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.DatabaseHelper;

public class NotificationFragment extends Fragment {

    // View Components
    public TextView soundLabel;
    public TextView muteAllChatsLabel;
    private SwitchCompat muteAllChatsSwitch;
    public View notificationRowDivider;
    public LinearLayout soundsNotificationRow;
    private TextView soundsNotificationSelected;

    public TextView groupShowNotificationtLabel;
    private SwitchCompat groupNotificationSwitch;
    public View groupNotificationRowDivider;
    public LinearLayout groupSoundsNotificationRow;

    private TextView groupSoundsNotificationSelected;
    public TextView resetNotification;

    // Variables
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    /**
     * Not used by the database calls below; they go through DatabaseHelper's static methods.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Taken from the "parentFragment" argument in onCreate; stays empty when there are no
     * arguments or the key is missing.
     */
    public String parentFragment = "";
    /**
     * Baseline for friend chatrooms. onViewCreated sets it to the stored sound before empty or
     * "default" is replaced, so a stored "" stays "" here. onActivityResult updates only the
     * chatroom rows whose ringtone equals this baseline or is empty.
     */
    public String defaultNotificationSound = "";
    /**
     * Group counterpart of defaultNotificationSound, checked against rows with chatroom_type =
     * 'group'.
     */
    private String defaultGroupNotificationSound = "";
    /**
     * The local variables named ringtone in onViewCreated, onActivityResult and
     * resetNotificationSetting hide this field.
     */
    public String ringtone = "";
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        // The cast requires the app's Application class to be XunApplication; every setting read
        // and write below goes through this reference.
        application = (XunApplication) getActivity().getApplication();

        if (getArguments() != null) {
            Bundle bundle = getArguments();

            // getString returns null when the key is absent, so the fallback keeps parentFragment
            // non-null.
            if(bundle.getString("parentFragment")  != null) {
                parentFragment  = bundle.getString("parentFragment");
            } else {
                parentFragment  = "";
            }
        }

        // Makes the host call onCreateOptionsMenu and onOptionsItemSelected, which here only log
        // and delegate to super.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        // Records "Notification" as the current screen, then sets the action bar title and back
        // arrow and locks the navigation drawer closed. All of these casts throw if the host is
        // not a MainActivity.
        application.setCurrentViewFragment("Notification");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.noti_setting_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Makes the window background transparent while this screen is shown.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        /* Notification Setting */
        soundLabel = view.findViewById(R.id.soundsLabel);
        muteAllChatsLabel = view.findViewById(R.id.muteAllChatsLabel);
        muteAllChatsSwitch = view.findViewById(R.id.muteAllChatsSwitch);
        notificationRowDivider = view.findViewById(R.id.notificationRowDivider);
        soundsNotificationRow = view.findViewById(R.id.soundsNotificationRow);
        soundsNotificationSelected = view.findViewById(R.id.soundsNotificationSelected);

        /* Group Notification Setting */
        groupShowNotificationtLabel = view.findViewById(R.id.groupShowNotificationtLabel);
        groupNotificationRowDivider = view.findViewById(R.id.groupNotificationRowDivider);
        groupSoundsNotificationSelected = view.findViewById(R.id.groupSoundsNotificationSelected);

        // Taken before the normalization below, so the baseline keeps the raw stored value.
        defaultNotificationSound = application.getNotificationSound();
        // Friend ringtone
        if(application.getNotificationSound().equals("") || application.getNotificationSound().toLowerCase().equals("default")) {
            // An empty or "default" value (any case) becomes the application's default sound, so
            // the code below has a real URI string to parse.
            application.setNotificationSound(application.getDefaultNotificationSound());
        }
        // "silent" is matched in any case, and the label shows the stored word unchanged instead
        // of a ringtone title.
        if(application.getNotificationSound().toLowerCase().equals("silent")) {
            soundsNotificationSelected.setText(application.getNotificationSound());
        } else {
            if(getActivity() != null) {
                Uri notiSound = Uri.parse(application.getNotificationSound());
                // RingtoneManager.getRingtone returns null for a URI it cannot resolve, for
                // example a deleted tone.
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), notiSound);
                // Always fail to call getTitle() if Ringtone == null
                if(ringtone == null) {
                    // Default ringtone URI
                    notiSound = Uri.parse(application.getDefaultNotificationSound());
                    ringtone = RingtoneManager.getRingtone(getActivity(), notiSound);

                    // Saving the default here means the next visit resolves straight away instead
                    // of falling back again.
                    application.setNotificationSound(application.getDefaultNotificationSound());
                }
                // Example: a stored "" becomes the default URI at the step above, that URI
                // resolves, and its title fills the label.
                soundsNotificationSelected.setText(ringtone.getTitle(getActivity()));
            }
        }

        // Mute all chats
        if(application.isMuteAllNotification()) {
            // The state is set before the listener is attached, so this initial setChecked does
            // not call back into setMuteAllNotification.
            muteAllChatsSwitch.setChecked(true);
        } else {
            muteAllChatsSwitch.setChecked(false);
        }

        muteAllChatsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Every user toggle is written straight to the application; this screen has no
                    // save step.
                    application.setMuteAllNotification(true);
                } else {
                    application.setMuteAllNotification(false);
                }
            }
        });

        soundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySoundPicker();
            }
        });

        // Group ringtone
        defaultGroupNotificationSound = application.getGroupNotificationSound();
        // Same normalization as the friend sound. The group sound also falls back to the friend
        // default from getDefaultNotificationSound, because there is no separate group default.
        if(application.getGroupNotificationSound().equals("") || application.getGroupNotificationSound().toLowerCase().equals("default")) {
            application.setGroupNotificationSound(application.getDefaultNotificationSound());
        }
        if(application.getGroupNotificationSound().toLowerCase().equals("silent")) {
            groupSoundsNotificationSelected.setText(application.getGroupNotificationSound());
        } else {
            if(getActivity() != null) {
                Uri notiSound = Uri.parse(application.getGroupNotificationSound());
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), notiSound);
                // Always fail to call getTitle() if Ringtone == null
                if(ringtone == null) {
                    // Default ringtone URI
                    notiSound = Uri.parse(application.getDefaultNotificationSound());
                    ringtone = RingtoneManager.getRingtone(getActivity(), notiSound);

                    application.setGroupNotificationSound(application.getDefaultNotificationSound());
                }
                groupSoundsNotificationSelected.setText(ringtone.getTitle(getActivity()));
            }
        }

        // These two views are looked up only here, so they must be found before the visibility and
        // listener code below uses them.
        groupNotificationSwitch = view.findViewById(R.id.groupNotificationSwitch);
        groupSoundsNotificationRow = view.findViewById(R.id.groupSoundsNotificationRow);

        // The divider and the group sound row are shown only while group notifications are on, and
        // are hidden with GONE so they take no space.
        if(application.isGroupNotificationOnOff()) {
            groupNotificationSwitch.setChecked(true);
            groupNotificationRowDivider.setVisibility(View.VISIBLE);
            groupSoundsNotificationRow.setVisibility(View.VISIBLE);
        } else {
            groupNotificationSwitch.setChecked(false);
            groupNotificationRowDivider.setVisibility(View.GONE);
            groupSoundsNotificationRow.setVisibility(View.GONE);
        }

        // Attached after setChecked for the same reason as the mute switch. It saves the flag and
        // shows or hides the sound row in the same call.
        groupNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    application.setGroupNotificationOnOff(true);
                    groupNotificationRowDivider.setVisibility(View.VISIBLE);
                    groupSoundsNotificationRow.setVisibility(View.VISIBLE);
                } else {
                    application.setGroupNotificationOnOff(false);
                    groupNotificationRowDivider.setVisibility(View.GONE);
                    groupSoundsNotificationRow.setVisibility(View.GONE);
                }
            }
        });

        groupSoundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayGroupSoundPicker();
            }
        });

    }

    /**
     * Builds the system picker intent for notification tones, with "default" and "silent" entries
     * and the current friend sound preselected where possible.
     */
    private void displaySoundPicker() {
        Log.i(tag, "displaySoundPicker()");

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI );
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        // Matches exactly "Silent", the word onActivityResult stores, and passes a null existing
        // URI instead of parsing that word.
        if(application.getNotificationSound().equals("Silent")) {
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else {
            // A stored URI that resolves is preselected; otherwise the picker is pointed at the
            // system default notification URI.
            Ringtone ringtoneCheck = RingtoneManager.getRingtone(getActivity(), Uri.parse(application.getNotificationSound()));
            if(ringtoneCheck != null) {
                Log.i(tag, application.getNotificationSound());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(application.getNotificationSound()));
            } else {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI );
            }
        }
        // Request code 0x04 sends the result to the friend branch of onActivityResult.
        startActivityForResult(intent, 0x04);
    }

    /**
     * Same picker setup as displaySoundPicker, but it reads the group sound and uses request code
     * 0x05.
     */
    private void displayGroupSoundPicker() {
        Log.i(tag, "displaySoundPicker()");

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI );
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        if(application.getGroupNotificationSound().equals("Silent")) {
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else {
            Ringtone ringtoneCheck = RingtoneManager.getRingtone(getActivity(), Uri.parse(application.getGroupNotificationSound()));
            if(ringtoneCheck != null) {
                Log.i(tag, application.getNotificationSound());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(application.getGroupNotificationSound()));
            } else {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI );
            }
        }
        // Request code 0x05 sends the result to the group branch of onActivityResult.
        startActivityForResult(intent, 0x05);
    }

    /**
     * Handles both pickers, told apart by request code 0x04 (friend) or 0x05 (group). Each branch
     * compares against and then overwrites its own baseline field, so each pick becomes the
     * baseline for the next pick of that kind. Every exception is caught and printed, so a failure
     * part way leaves any earlier steps in place. For example, the application setting may already
     * be saved while the chatroom rows and the label are not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        // Stays empty only if neither branch below sets it; it is shown in the row label at the
        // end.
        String title = "";

        try {
            if (requestCode == 0x04) {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(tag, "Picked ringtone = android.intent.extra.ringtone.PICKED_URI");
                    // The picker returns a null picked URI when the silent entry is chosen, and
                    // the else branch stores that as "Silent".
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                        Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + ringtone.getTitle(getActivity()));
                        title = ringtone.getTitle(getActivity());

                        Log.i(tag, "ringtone : " + ((uri.toString().equals(""))? "Silent" : uri.toString()));
                        // An empty URI string is also stored as "Silent", so empty and null picks
                        // end up the same.
                        application.setNotificationSound(uri.toString().equals("")? "Silent" : uri.toString());
                    } else {
                        application.setNotificationSound("Silent");
                        title = "Silent";
                    }

                    // Retrieve all friend chatroom ringtones
                    String query = "SELECT id, chatroom_id, chatroom_ringtone FROM chatroom WHERE chatroom_type != 'group'";
                    Log.i(tag, query);
                    // Each row is a list in the order [id, chatroom_id, chatroom_ringtone], so
                    // index 2 is compared and index 1 is used in the UPDATE.
                    ArrayList<ArrayList<Object>> results = DatabaseHelper.freeStyleSelect(query);
                    Log.i(tag, "results.size() = " + results.size());

                    if (!results.isEmpty()) {
                        for (int counter = 0; counter < results.size(); counter++) {
                            // Only update chatrooms still using the previous default ringtone
                            if (results.get(counter).get(2).toString().equals(defaultNotificationSound) ||
                                    results.get(counter).get(2).toString().equals("")) {
                                // Single quotes are doubled so the values stay inside their SQL
                                // string literals. The UPDATE also requires chatroom_belong_id to
                                // equal the current username, which the SELECT does not filter on.
                                query = "UPDATE chatroom SET chatroom_ringtone = '" + ((uri == null || uri.toString().equals(""))? "Silent" : uri.toString()).replace("'", "''") + "' " +
                                        "WHERE chatroom_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''") + "' AND chatroom_id = '" + results.get(counter).get(1).toString().replace("'", "''") + "'";
                                DatabaseHelper.freeStyleQuery(query);
                            }
                        }
                    }

                    // Set the default global notification sound
                    defaultNotificationSound = (uri != null)? ((uri.toString().equals(""))? "Silent" : uri.toString()) : "Silent";

                    // The label shows the ringtone title, or "Silent" when nothing was picked.
                    soundsNotificationSelected.setText(title);
                    // The callback is skipped if the fragment has been detached while the picker
                    // was open.
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).onFragmentCallBack("Notification", null);
                    }
                }
            } else if(requestCode == 0x05) {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(tag, "Picked ringtone = android.intent.extra.ringtone.PICKED_URI");
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                        Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + ringtone.getTitle(getActivity()));
                        title = ringtone.getTitle(getActivity());

                        Log.i(tag, "ringtone : " + ((uri.toString().equals(""))? "Silent" : uri.toString()));
                        application.setGroupNotificationSound(uri.toString().equals("")? "Silent" : uri.toString());
                    } else {
                        application.setGroupNotificationSound("Silent");
                        title = "Silent";
                    }

                    // Retrieve all group chatroom ringtones
                    String query = "SELECT id, chatroom_id, chatroom_ringtone FROM chatroom WHERE chatroom_type = 'group'";
                    Log.i(tag, query);
                    ArrayList<ArrayList<Object>> results = DatabaseHelper.freeStyleSelect(query);
                    Log.i(tag, "results.size() = " + results.size());

                    if (!results.isEmpty()) {
                        for (int counter = 0; counter < results.size(); counter++) {
                            // Only update chatrooms still using the previous default ringtone
                            if (results.get(counter).get(2).toString().equals(defaultGroupNotificationSound) ||
                                    results.get(counter).get(2).toString().equals("")) {
                                query = "UPDATE chatroom SET chatroom_ringtone = '" + ((uri == null || uri.toString().equals(""))? "Silent" : uri.toString()).replace("'", "''") + "' " +
                                        "WHERE chatroom_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''") + "' AND chatroom_id = '" + results.get(counter).get(1).toString().replace("'", "''") + "'";
                                DatabaseHelper.freeStyleQuery(query);
                            }
                        }
                    }

                    // Set the default global notification sound
                    defaultGroupNotificationSound = (uri != null)? ((uri.toString().equals(""))? "Silent" : uri.toString()) : "Silent";

                    groupSoundsNotificationSelected.setText(title);
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).onFragmentCallBack("Notification", null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own; it only logs and delegates to super.
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles no items here; the home arrow set in onCreateView is passed through to super.
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Public entry point that resets every chatroom row, because the UPDATE has no WHERE clause.
     * Each row gets notifications on ('1') and the default sound. In the application, only the
     * friend sound is reset here. The group sound setting, both baseline fields and the group
     * label are left as they are.
     */
    public void resetNotificationSetting() {
        // Enable notification and reset ringtone for all chatrooms
        String query = "UPDATE chatroom SET chatroom_notification = '1', chatroom_ringtone = '" + String.valueOf(application.getDefaultNotificationSound()).replace("'", "''") + "'";

        Log.i(tag, query);
        DatabaseHelper.freeStyleQuery(query);

        // Done after the database update so that the label lookup below reads the same default
        // value.
        application.setNotificationSound(application.getDefaultNotificationSound());

        // Get current selected default notification sound title
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(application.getNotificationSound()));
        // The title is read from the default sound just stored, so the friend row matches the
        // reset chatrooms.
        soundsNotificationSelected.setText(ringtone.getTitle(getActivity()));

        // Tells MainActivity the notification settings changed, as onActivityResult does, but only
        // while the fragment is still attached.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).onFragmentCallBack("Notification", null);
        }
    }
}
