/*
 * Lists the user's chatrooms for Navigation2Activity and handles taps, long-press selection and
 * the empty and no-permission states. The adapter is built over parentActivity.chatroomListItems,
 * so the activity owns the list and this fragment only refreshes and reads it. Selection changes
 * come back through updateChatroomListingToolbar and taps through onClick. Navigation is handed to
 * the activity, guarded by its isNextPageClicked and isSearching flags, and the contacts
 * permission decides whether the add button opens the add-contact screen or a prompt.
 */
package net.meltetro.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ArchivedChatActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.adapters.ChatroomListingRecyclerViewAdapter;
import net.meltetro.interfaces.RecyclerViewItemLongClickListenerInterface;
import net.meltetro.model.Chatroom;
import net.meltetro.util.InterfaceForChatroomListingAdapter;

public class ChatroomListingFragment extends Fragment implements InterfaceForChatroomListingAdapter, RecyclerViewItemLongClickListenerInterface {
    private Navigation2Activity parentActivity;
    private RecyclerView.LayoutManager layoutManager;
    private FloatingActionButton addNewChatButton;
    private View noRecordsView = null;
    private View noPermissionView = null;
    private Button noPermissionButton;
    private XunApplication application;
    public TextView archivedChatsText;
    private Context context;

    public ChatroomListingRecyclerViewAdapter adapter;

    private String tag = getClass().getSimpleName();

    public RecyclerView mainChatroomList;

    public ProgressBar progressBar;

    public static ChatroomListingFragment newInstance() {
        return new ChatroomListingFragment();
    }

    @Override
    public void onAttach(Context context) {
        Log.i(tag, "onAttach()");

        // parentActivity is taken before super.onAttach and cast to Navigation2Activity, so only
        // that activity can host this fragment; onCreate reads its chatroomListItems right away.
        parentActivity = (Navigation2Activity) getActivity();

        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);

        application = (XunApplication) getActivity().getApplication();
        context = application.getApplicationContext();

        // The adapter shares the activity's list rather than getting a copy, so changes the
        // activity makes show up after a notify call; this fragment is passed both as the adapter
        // callback and as the long-click listener.
        adapter = new ChatroomListingRecyclerViewAdapter(parentActivity.chatroomListItems, "", parentActivity, "", this, 0);
        adapter.setOnItemLongClickListener(this);
        // Stable ids let the RecyclerView match rows across notifyDataSetChanged calls, which
        // needs the adapter to give each chatroom a fixed id.
        adapter.setHasStableIds(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        return inflater.inflate(R.layout.fragment_chatroom_listing, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        // Order matters: setupListeners attaches to noPermissionButton and addNewChatButton, which
        // the setup calls before it look up.
        setupNoChatAndNoPermissionLayouts(view);
        setupChatroomListingRecyclerView(view);
        setupAddNewChatButton(view);
        setupListeners();

        progressBar = view.findViewById(R.id.progressBarSearch);
    }

    private void setupChatroomListingRecyclerView(View view) {

        layoutManager = new LinearLayoutManager(context);
        mainChatroomList = view.findViewById(R.id.main_chatroom_list);
        mainChatroomList.setLayoutManager(layoutManager);
        mainChatroomList.setAdapter(adapter);
        // With no item animator, the full refreshes from onResume redraw rows without change
        // animations.
        mainChatroomList.setItemAnimator(null);

    }

    private void setupNoChatAndNoPermissionLayouts(View view) {
        Log.i(tag, "setupNoChatAndNoPermissionLayouts(View view)");

        noPermissionView = view.findViewById(R.id.chatroom_listing_no_chat_permission);
        noRecordsView = view.findViewById(R.id.chatroom_listing_no_chat);
        noPermissionButton = noPermissionView.findViewById(R.id.noPermissionSettingsBtn);
    }

    private void setupAddNewChatButton(View rootView) {
        addNewChatButton = rootView.findViewById(R.id.add_new_chat_button);
        addNewChatButton.bringToFront();

        //archived chats button
        archivedChatsText = rootView.findViewById(R.id.textView4);
        archivedChatsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),ArchivedChatActivity.class);
                startActivity(i);
            }


        });
    }

    private void setupListeners() {

        noPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.setAppInBackground(true);

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI opens this app's own details page in system settings, where the
                // user can grant the contacts permission by hand.
                Uri uri = Uri.fromParts("package", parentActivity.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        addNewChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The permission is checked on each tap, since the user may grant or revoke it in
                // settings between taps.
                if (ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    final Dialog dialog = new Dialog(parentActivity);
                    //hide the title
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_no_permission_chatroom_list_plus_button);
                    dialog.show();

                    TextView notNow = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogNotNowBtn);
                    notNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    TextView toPermissionPage = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogContinueBtn);
                    toPermissionPage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // The request is made on the activity, not the fragment, so the result
                            // for request code 1 goes to the activity's
                            // onRequestPermissionsResult. WRITE_CONTACTS is requested along with
                            // READ_CONTACTS, though only READ_CONTACTS is checked here.
                            ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 1);
                        }
                    });

                } else {
                    //user has permission
                    parentActivity.toAddContactActivity();
                }
            }
        });
    }

    @Override
    public void onResume() {
        Log.i(tag, "onResume()");

        super.onResume();

        // Click state is cleared on each return so a row tapped before leaving does not stay
        // marked.
        adapter.clearClicked();

        // An empty list skips the refresh; checkAppPermission right after shows the no-records
        // view for that case when permission is granted.
        if (parentActivity.chatroomListItems.size() > 0) {
            adapter.notifyDataSetChanged();
        }

        checkAppPermission();
    }

    /**
     * Leaving the screen drops any long-press selection and closes the selection toolbar, so the
     * next visit starts in normal mode.
     */
    @Override
    public void onPause(){
        super.onPause();

        resetSelectedChatroomListing();
    }

    /**
     * Chooses which of the list, no-records and no-permission views show. With READ_CONTACTS
     * granted, the no-permission view is hidden, and the list or the no-records view shows
     * depending on whether chatroomListItems is empty. Without it, the list shows and no-records
     * is hidden, while the no-permission view keeps whatever visibility it had.
     */
    public void checkAppPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            noPermissionView.setVisibility(View.GONE);
            Log.i(tag, "testing 1");

            if (parentActivity.chatroomListItems.size() == 0) {
                noRecordsView.setVisibility(View.VISIBLE);
                Log.i(tag, "testing 2");
                mainChatroomList.setVisibility(View.GONE);
                Log.i(tag, "testing 3");
            } else {
                noRecordsView.setVisibility(View.GONE);
                Log.i(tag, "testing 4");
                mainChatroomList.setVisibility(View.VISIBLE);
                Log.i(tag, "testing 5");
            }

            // Runs on each resume while permission is granted, so parentActivity.contactObserver
            // is registered again every time; the true flag makes it watch changes under all
            // contact URIs.
            parentActivity.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, parentActivity.contactObserver);
        } else {
            Log.i(tag, "testing 6");
            noRecordsView.setVisibility(View.GONE);
            Log.i(tag, "testing 7");
            Log.i(tag, "testing 8");
            mainChatroomList.setVisibility(View.VISIBLE);
        }
    }

    //Chatroom List Functions
    public void resetSelectedChatroomListing() {
        // Leaves long-press mode: closes the activity's selection toolbar and resets the adapter's
        // long-press, selection and selection-action state.
        parentActivity.closeChatroomListingSelectedToolbar();

        adapter.setLongPress(false);
        adapter.clearSelections();
        adapter.setSelectionAction(false);
    }

    @Override
    public void onClick(View view, int position) {

        // Taps are ignored while a navigation is already under way or a search is active; the flag
        // is set before navigating so a second quick tap on any row does nothing.
        if (parentActivity.isNextPageClicked) {
            return;
        } else if (parentActivity.isSearching) {
            return;
        }

        parentActivity.isNextPageClicked = true;

        // "business" chatrooms open the business chat screen with the business's identifiers in a
        // bundle; all other types set the current chatroom id on the application and open the
        // normal chat with no bundle.
        if (!parentActivity.chatroomListItems.get(position).getType().equals("business")) {

            application.setCurrentChatroomID(parentActivity.chatroomListItems.get(position).getID());
            parentActivity.toChatActivity("Chatroom List", parentActivity.chatroomListItems.get(position).getID(), parentActivity.chatroomListItems.get(position).getType(), null);
        } else {

            Bundle bundle = new Bundle();
            bundle.putString("userUuid", parentActivity.chatroomListItems.get(position).getUserUuid());
            bundle.putString("uuid", parentActivity.chatroomListItems.get(position).getUuid());
            bundle.putString("name", parentActivity.chatroomListItems.get(position).getName());
            bundle.putString("chatroomID", parentActivity.chatroomListItems.get(position).getID());
            bundle.putBoolean("followed", parentActivity.chatroomListItems.get(position).isFollowed());

            parentActivity.toBusinessChatActivity("Chatroom List", parentActivity.chatroomListItems.get(position).getID(), parentActivity.chatroomListItems.get(position).getType(), bundle);
        }
    }

    /**
     * Called by the adapter with the number of selected rows: 1 or more opens the toolbar with the
     * selected chatroom ids, and 0 closes it.
     */
    @Override
    public void updateChatroomListingToolbar(int selectedCount) {

        if (selectedCount > 0) {
            parentActivity.openChatroomListingSelectedToolbar(adapter.getSelectedWithChatroomId());
        } else {
            parentActivity.closeChatroomListingSelectedToolbar();
        }
    }

    /**
     * Unlike checkAppPermission, an empty list here shows the no-permission and no-records views
     * together, and a non-empty list hides both.
     */
    public void setFragmentLayout(ArrayList<Chatroom> chatroomArrayList) {

        //if this list size not equals 0, means have records, eliminate no permission view
        if (chatroomArrayList.size() != 0) {
            mainChatroomList.setVisibility(View.VISIBLE);

            noPermissionView.setVisibility(View.GONE);
            noRecordsView.setVisibility(View.GONE);
        } else {
            mainChatroomList.setVisibility(View.GONE);

            noPermissionView.setVisibility(View.VISIBLE);
            noRecordsView.setVisibility(View.VISIBLE);
        }
    }

    public TextView getArchivedChatsText() {
        return archivedChatsText;
    }

}
