package net.meltetro.activity;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.service.MyService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private XunApplication application;

    private String currentViewFragment = "";

    private MyService mService;

    /**
     * Shows the mute dialog for the chatroom of the currently visible fragment. On OK it stores
     * the mute time and notification flag locally and posts them to the server. The bundle is
     * passed on to onFragmentCallBack and read for the list position.
     */
    public void muteAllBusiness(final Activity pActivity, final Bundle bundle) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pActivity);

        alertDialogBuilder.setTitle(R.string.all_dialog_title_mute_notification_for);

        LayoutInflater inflater = LayoutInflater.from(pActivity);
        View dialogview = inflater.inflate(R.layout.mute_notification_menu, null);

        alertDialogBuilder.setView(dialogview);

        final RadioGroup rg = (RadioGroup) dialogview.findViewById(R.id.radioGroup1);
        AppCompatRadioButton radio0 = (AppCompatRadioButton) dialogview.findViewById(R.id.radio0);
        // Preselecting the first option means the OK handler normally sees one of the three known
        // ids.
        radio0.setChecked(true);

        AppCompatRadioButton radio1 = (AppCompatRadioButton) dialogview.findViewById(R.id.radio1);
        AppCompatRadioButton radio2 = (AppCompatRadioButton) dialogview.findViewById(R.id.radio2);

        final AppCompatCheckBox checkbox = (AppCompatCheckBox) dialogview.findViewById(R.id.checkbox);

        // Back and outside taps cannot close the dialog, so it ends only through OK or Cancel.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.all_dialog_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        JsonObject _msg_param = new JsonObject();
                        _msg_param.addProperty("mobile", application.getUsername());

                        // Stays empty when the current fragment tag matches none of the three
                        // branches. The UPDATE then matches chatroom_business_uuid = '' and no
                        // chat_room_id is sent.
                        String uuid = "";

                        // These strings must equal the tags the fragments were added with, or
                        // findFragmentByTag returns null.
                        if (application.getCurrentViewFragment().equals("Chatroom List")) {
                            // The position defaults to 0 when the bundle has none. The bundle
                            // itself must be non-null on this path.
                            int position = bundle.getInt("position", 0);

                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                            // The server gets the uuid with the chat domain suffix removed. The
                            // local table is keyed by the full uuid kept in the next assignment.
                            _msg_param.addProperty("chat_room_id",
                                    chatroomListFragment.chatroomListItems.get(position).getUuid().replace("@prod.chat.example", ""));

                            uuid = chatroomListFragment.chatroomListItems.get(position).getUuid();
                        }else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")){
                            BusinessDepartmentChatroomListFragment  businessDepartmentChatroomListFragment =
                                    (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().
                                            findFragmentByTag("Business Department Chatroom List");

                            _msg_param.addProperty("chat_room_id",
                                    businessDepartmentChatroomListFragment.uuid.replace("@prod.chat.example", ""));

                            uuid = businessDepartmentChatroomListFragment.uuid;

                            onFragmentCallBack("Business Department Chatroom List", bundle);

                        }else if (application.getCurrentViewFragment().equals("Business Detail")){
                            BusinessDetailFragment  businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                            _msg_param.addProperty("chat_room_id",
                                    businessDetailFragment.uuid.replace("@prod.chat.example", ""));

                            uuid = businessDetailFragment.uuid;

                            onFragmentCallBack("Business Detail", bundle);

                        }

                        // Times here are whole seconds since the epoch, not milliseconds. The
                        // three offsets are 8 h (28800 s), 7 days (604800 s) and 365 days
                        // (31536000 s). For example, 1000000 becomes 1028800 for the first choice.
                        long currentTime = System.currentTimeMillis() / 1000;
                        // Stays 0 if no radio button is checked. In that case no mute_validity is
                        // sent and the chatroom row is stored with 0.
                        long muteUntilTime = 0;
                        switch (rg.getCheckedRadioButtonId()) {
                            case R.id.radio0:
                                muteUntilTime = currentTime + 28800;
                                _msg_param.addProperty("mute_validity",
                                        DateTimeFormatting.getDateTime("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", muteUntilTime));
                                break;
                            case R.id.radio1:
                                muteUntilTime = currentTime + 7 * 86400;
                                _msg_param.addProperty("mute_validity",
                                        DateTimeFormatting.getDateTime("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", muteUntilTime));
                                break;
                            case R.id.radio2:
                                muteUntilTime = currentTime + 365 * 24 * 60 * 60;
                                _msg_param.addProperty("mute_validity",
                                        DateTimeFormatting.getDateTime("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", muteUntilTime));
                                break;
                            default:
                                break;
                        }

                        // The same 0/1 value goes into both the request body and the local row, so
                        // the two stay consistent.
                        int showNotification = 0;
                        if (checkbox.isChecked()) {
                            showNotification = 1;
                            _msg_param.addProperty("show_notification", 1);
                        }else{
                            _msg_param.addProperty("show_notification", 0);
                        }

                        if (application.getCurrentViewFragment().equals("Chatroom List")) {
                            int position = bundle.getInt("position", 0);
                            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                        }else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")){
                            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment =
                                    (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().
                                            findFragmentByTag(application.getCurrentViewFragment());

                            if (businessDepartmentChatroomListFragment != null) {
                                uuid = businessDepartmentChatroomListFragment.uuid;
                                businessDepartmentChatroomListFragment.loadChatroomList();
                                businessDepartmentChatroomListFragment.setMuteAllBusiness(muteUntilTime);

                                if (businessDepartmentChatroomListFragment.parentFragment.equals("Business Detail")){
                                    businessDepartmentChatroomListFragment.loadChatroomList();
                                }
                            }

                        }else if (application.getCurrentViewFragment().equals("Business Detail")){
                            BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());

                            if (businessDetailFragment != null) {
                                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment =
                                        (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().
                                                findFragmentByTag("Business Department Chatroom List");

                                // Rebuilds the list fragment's arguments from the detail
                                // fragment's current state. Only muteNotification takes the newly
                                // chosen time.
                                Bundle args = new Bundle();
                                args.putString("type", "");
                                args.putByteArray("image", businessDetailFragment.image);
                                args.putBoolean("notification", businessDetailFragment.notification);
                                args.putString("ringtone", businessDetailFragment.ringtone);
                                args.putBoolean("blocked", businessDetailFragment.blocked);
                                args.putBoolean("followed", businessDetailFragment.followed);
                                args.putLong("muteNotification", muteUntilTime);
                                args.putInt("showNotification", businessDetailFragment.showNotification);
                                onFragmentCallBack("Business Department Chatroom List", args);

                                if (businessDepartmentChatroomListFragment != null) {
                                    businessDepartmentChatroomListFragment.setMuteAllBusiness(muteUntilTime);
                                }
                            }
                        }

                        // quotes are doubled so the values stay inside their SQL string literals
                        DatabaseHelper.freeStyleQuery(
                                "UPDATE chatroom SET  chatroom_mute_validity = '" + muteUntilTime
                                        + "', chatroom_show_notification = '" + showNotification
                                        + "' WHERE chatroom_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''")
                                        + "' AND chatroom_business_uuid = '" + String.valueOf(uuid).replace("'", "''") + "'");

                        Gson gson = new Gson();
                        callWebservice("/xun/user/setting/notification/chatroom/message/mute/update",
                                CurlWebService.RequestMethod.POST, gson.toJson(_msg_param), null);
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.all_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (application.getCurrentViewFragment().equals("Business Detail")) {
                            BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().
                                    findFragmentByTag(application.getCurrentViewFragment());
                            // Cancelling sets no mute, so the detail screen's switch is turned
                            // back off to match.
                            businessDetailFragment.alertSwitch.setChecked(false);
                        }

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void doBindService() {
        Intent intent = new Intent(this, MyService.class);
        // BIND_AUTO_CREATE starts the service if needed and keeps it alive while this binding
        // exists.
        bindService(intent, sConnection, BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        // Unbinding happens only when a connection object exists.
        if (sConnection != null) {
            unbindService(sConnection);
        }

    }

    /**
     * Returns null until mService is assigned, so callers must check it.
     */
    public MyService getmService() {
        return mService;
    }
}
