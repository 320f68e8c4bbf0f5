/*
 * Shows the departments (tags) of one business as a chat list read from the local tag table, and
 * handles following, unfollowing, blocking and deleting around that list. onCreate copies the
 * fragment arguments into the business fields. onViewCreated then either shows a follow dialog for
 * an unfollowed business or calls loadChatroomList. loadChatroomList fills tempChatroomListItems
 * as the full sorted list and copies it into chatroomListItems, the list the adapter shows; filter
 * rebuilds the shown list from the full one, so every later change has to keep both lists in step.
 * The follow request goes out through MainActivity.callWebservice, and its result is applied in
 * handleWebserviceCallBack.
 */
package net.meltetro.fragment;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Tag;
import net.meltetro.util.BusinessDepartmentChatroomListAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

public class BusinessDepartmentChatroomListFragment extends Fragment {
    /**
     * Log tag set to the simple class name. viewTagInfo has a parameter with the same name, so it
     * has to write this.tag to reach this field.
     */
    private String tag = this.getClass().getSimpleName();

    private ListView chatroomList;

    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    /**
     * The list the adapter displays. It is handed to the adapter's constructor and afterwards only
     * changed in place (clear, add, remove), each time followed by notifyDataSetChanged. While a
     * search is active it holds only the matching subset.
     */
    public ArrayList<Tag> chatroomListItems = new ArrayList<>();
    /**
     * Full sorted list as loaded from the database; filter reads from it, so it must never be
     * narrowed itself. addAll copies references, so both lists share the same Tag objects: a
     * setter called through one list changes the item seen through the other.
     */
    public ArrayList<Tag> tempChatroomListItems = new ArrayList<>();

    public BusinessDepartmentChatroomListAdapter adapter;
    /**
     * departmentName is set by loadChatroomList to the first loaded tag's name, and deleteChatroom
     * and deleteBusiness send it back to the activity.
     */
    public String chatroomID = "", tagID = "", chatroomType = "", defaultColor = "", departmentName = "";
    public boolean notification = false;
    public String ringtone = "";
    public boolean blocked = false;

    public String parentFragment = "";

    /**
     * Business profile fields, filled from the arguments in onCreate and overwritten by any
     * non-null values in the follow response. deleteBusiness and viewBusinessProfile send them
     * back out.
     */
    public String userUuid = "", uuid = "", name = "";
    public byte[] image = null;
    public String email = "", website = "", address1 = "", address2 = "", city = "", state = "", postal = "",
                  country = "", info = "";
    public boolean verified = false;
    public int status = 0;
    public String companySize = "";
    public Date createdDate = new Date();
    public boolean followed = false, pinned = false;
    public long pinnedTimestamp = 0, muteTime = 0;
    public int showNotification = 1;
    /**
     * Worked out once in onViewCreated from the chatroom's mute validity and handed to the adapter
     * as a plain boolean copy, so changing this field later does not reach the adapter.
     */
    public boolean businessMuted = false;

    public SearchView searchView;
    public String searchText = "";
    public boolean isSearching = false;
    /**
     * Set when the follow request is sent and cleared at the end of handleWebserviceCallBack;
     * while it is set, further taps on the follow button are ignored.
     */
    public boolean isProcessing = false;
    /**
     * Blocks a second navigation from the list while one is already under way; onViewCreated
     * clears it each time the view is built.
     */
    public boolean isNextPageClicked = false;

    /**
     * Assigned only when onViewCreated builds the follow dialog. displayFollowPrompt,
     * deleteBusiness and handleWebserviceCallBack call setVisibility on it, so they need that
     * dialog to have been created first.
     */
    public LinearLayout xunFollowBusinessRow;

    /**
     * Item ids for the long-press menu. onContextItemSelected compares against these, and they are
     * separate from the display order given in onCreateContextMenu.
     */
    private int menuDeleteID = 0, menuTagInfoID = 1, menuMuteNotificationID = 2;

    /**
     * Turns on the options menu, copies every known argument into the fields with empty or zero
     * defaults, and, when asked to, forwards at once to the chat inbox for the given tag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        application = (XunApplication) this.getActivity().getApplication();

        if (getArguments() != null) {
            Bundle args = getArguments();
            Log.i(tag, "get2=>"+args);
            parentFragment = args.getString("parentFragment", "");
            userUuid = args.getString("userUuid", "");
            uuid = args.getString("uuid", "");
            name = args.getString("name", "");
            tagID = args.getString("tagID", "");
            chatroomID = args.getString("chatroomID", "");

            // Image
            if (args.getByteArray("image") != null) {
                image = args.getByteArray("image");
            } else {
                image = null;
            }

            email = args.getString("email", "");
            website = args.getString("website", "");
            address1 = args.getString("address1", "");
            address2 = args.getString("address2", "");
            city = args.getString("city", "");
            state = args.getString("state", "");
            postal = args.getString("postal", "");
            country = args.getString("country", "");
            info = args.getString("info", "");
            verified = args.getBoolean("verified", false);
            status = args.getInt("status", 0);
            companySize = args.getString("companySize", "");

            // A createdDate of 0 means the key is absent, so the field keeps the Date built when
            // the fragment was created.
            if (args.getLong("createdDate", 0) != 0) {
                createdDate = new Date(args.getLong("createdDate", 0));
            }

            followed = args.getBoolean("followed", false);
            pinned = args.getBoolean("pinned", false);
            pinnedTimestamp = args.getLong("pinnedTimestamp", 0);

            // Both isToNewPage and followed must be true for the forward; an unfollowed business
            // stays here so the follow dialog can be shown. isNextPageClicked is set so list taps
            // are ignored during the forward, and onViewCreated clears it again.
            if (args.getBoolean("isToNewPage") && followed) {
                isNextPageClicked = true;

                application.setCurrentChatroomID(args.getString("chatroomID", ""));
                application.setCurrentChatroomID(args.getString("tagID", ""));

                // The bundle passed on repeats the incoming arguments key by key, with
                // parentFragment set to this screen.
                Bundle data = new Bundle();

                data.putString("parentFragment", "Business Department Chatroom List");
                data.putString("chatroomID", args.getString("chatroomID", ""));
                data.putString("tagID", args.getString("tagID", ""));
                data.putString("userUuid", args.getString("userUuid", ""));
                data.putString("uuid", args.getString("uuid", ""));
                data.putString("email", args.getString("email", ""));
                data.putString("name", args.getString("name", ""));
                data.putString("departmentName", args.getString("departmentName", ""));

                if (args.getByteArray("image") != null) {
                    Log.i(tag, "BDCLF Has Image");
                    data.putByteArray("image", args.getByteArray("image"));
                } else {
                    Log.i(tag, "BDCLF No Image");
                    data.putByteArray("image", null);
                }

                data.putString("chatroomType", args.getString("chatroomType", ""));
                // A missing defaultColor falls back to the string resource and a missing ringtone
                // falls back to the application's default notification sound.
                data.putString("defaultColor", args.getString("defaultColor", getResources().getString(R.string.chatroom_default_color)));
                data.putBoolean("notification", args.getBoolean("notification", false));
                data.putString("ringtone", args.getString("ringtone", application.getDefaultNotificationSound()));
                data.putString("website", args.getString("website", ""));
                data.putString("address1", args.getString("address1", ""));
                data.putString("address2", args.getString("address2", ""));
                data.putString("city", args.getString("city", ""));
                data.putString("state", args.getString("state", ""));
                data.putString("postal", args.getString("postal", ""));
                data.putString("country", args.getString("country", ""));
                data.putString("info", args.getString("info", ""));
                data.putBoolean("verified", args.getBoolean("verified", false));
                data.putInt("status", args.getInt("status", 0));
                data.putString("companySize", args.getString("companySize", ""));
                data.putLong("createdDate", args.getLong("createdDate", 0));
                data.putBoolean("followed", args.getBoolean("followed", false));
                data.putBoolean("pinned", args.getBoolean("pinned", false));
                data.putLong("pinnedTimestamp", args.getLong("pinnedTimestamp", 0));
                data.putBoolean("blocked", args.getBoolean("blocked", false));
                // Writing chatroomType again replaces the value put a few lines earlier, so the
                // chat inbox always receives "business".
                data.putString("chatroomType", "business");
                Log.i(tag, "notification bundle tagid= "+data.getString("tagID", ""));
                Log.i(tag, "notification bundle departmentname= "+data.getString("departmentName", ""));
                ((MainActivity)getActivity()).callFragment("Chat Inbox", data);
                Log.i(tag, "data2=>"+args);
            }
        }
    }

    /**
     * Inflates the layout and sets up the activity chrome for this screen: the business name as
     * the title, a back arrow, the receiver info hidden and the drawer locked closed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_business_department_chatroom_list, container, false);

        // Records this screen as the active one in the application object.
        application.setCurrentViewFragment("Business Department Chatroom List");

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(name);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity)getActivity()).hideReceiverInfo();
        ((MainActivity)getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Sets a transparent window background for the activity while this screen is shown.
        this.getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    /**
     * Works out the business mute state, builds the adapter, then either shows the follow dialog
     * (not followed) or loads the list (followed), and wires the list's click and scroll
     * listeners.
     */
    @Override
    public void onViewCreated(@NonNull final View layout, @Nullable Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
        TextView lastMsg = layout.findViewById(R.id.lastMsg);
        chatroomList = layout.findViewById(R.id.chatroomList);

        /* Check whether Business Chatroom is Muted */
        String buisnessMuteValidityQuery = "SELECT chatroom_mute_validity FROM chatroom WHERE chatroom_business_uuid = '"+ uuid +"'";
        // freeStyleSelect returns one list per row with one entry per selected column. Only the
        // first row's first column is examined below.
        ArrayList businessMuteValidityResults = DatabaseHelper.freeStyleSelect(buisnessMuteValidityQuery);

        /* step1. Check if chatroom has records in database
         * if results have records, check mute validity
         *
         * */
        if (!businessMuteValidityResults.isEmpty()) {
            /* step2. check whether mute validity has been set
             */
            if (((ArrayList) businessMuteValidityResults.get(0)).get(0) != null) {

                /* step3. if the current time has reached the mute validity, the mute has expired:
                 * reset the stored mute validity */
                if ((System.currentTimeMillis() / 1000L) >= Long.valueOf(((ArrayList) businessMuteValidityResults.get(0)).get(0).toString())) {
                    // Validity is a time in seconds compared with the current epoch second.
                    // Example: stored 500 and now 600 gives 600 >= 500, so the mute has expired,
                    // businessMuted is false and the column is reset to 0. A stored 900 gives
                    // muted. A stored 0 always counts as expired, so 0 acts as not muted.
                    businessMuted = false;  // able to show notification
                    // The reset row is chosen by chatroom_id built as uuid + "@" + host, while the
                    // read above matched on chatroom_business_uuid.
                    String query = "UPDATE chatroom SET chatroom_mute_validity = 0 WHERE chatroom_id = '" + uuid + "@" + BuildConfig.host + "'";
                    DatabaseHelper.freeStyleQuery(query);

                } else {
                    businessMuted = true;  // unable to show notification
                }
            } else {
                // A null validity means a mute was never set.
                businessMuted = false;   // able to show notification
            }
        } else {
            businessMuted = false;   // default showing notification
        }
        Log.i(tag, "businessMuted = " + businessMuted);


        // Business Chat Room List
        adapter = new BusinessDepartmentChatroomListAdapter(chatroomListItems, businessMuted, getContext());
        // Fast scroll adds the draggable scroll thumb to the list.
        chatroomList.setAdapter(adapter);
        chatroomList.setFastScrollEnabled(true);

        // Long-pressing a list item then opens the menu built in onCreateContextMenu.
        registerForContextMenu(chatroomList);

        // Not followed: the list is emptied and a modal dialog offers Follow or Ignore.
        // setCancelable(false) means back or an outside tap cannot close it, so only the two
        // buttons dismiss it.
        if (followed == false) {
            chatroomListItems.clear();
            adapter.notifyDataSetChanged();

            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_follow_business);
            dialog.show();
            dialog.setCancelable(false);

            // Kept in a field so the follow flow can hide this row later.
            xunFollowBusinessRow = dialog.findViewById(R.id.xunFollowBusinessRow);
            TextView xunFollowBusinessMsg = dialog.findViewById(R.id.xunFollowBusinessMsg);
            TextView xunFollowBusinessBtn = dialog.findViewById(R.id.xunFollowBusinessBtn);
            TextView xunIgnoreBusinessBtn = dialog.findViewById(R.id.xunIgnoreBusinessBtn);

            TextView xunBusinessName = dialog.findViewById(R.id.xunBusinessName);

            TextView receiverInitial = dialog.findViewById(R.id.receiverInitial);
            ImageView receiverPhoto = dialog.findViewById(R.id.receiverPhoto);

            // The vCard is asked of the server, so it loads off the main thread and the picture is
            // set back on it.
            Context context = getContext();
            // The picture is chosen in order: the vCard avatar first, then the image path stored
            // for the business in the database, else null. General.displayBusinessPicture is then
            // given whatever was found, together with the name.
            AsyncTask.execute(() -> {
                VCard vCard = null;

                try {
                    // Any failure while loading the vCard, including a missing connection, is
                    // caught and leaves vCard null.
                    vCard = VCardManager.getInstanceFor(application.mConnection).loadVCard(JidCreate.entityBareFrom(uuid + "@" + BuildConfig.host));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Image
                if (vCard != null) {
                    // The avatar is written to a file named after uuid and read back, so image
                    // holds the file's bytes.
                    String imagePath = String.valueOf(General.writeImageFile(context, uuid, vCard.getAvatar()));
                    image = General.readImageFile(imagePath);
                } else {
                    image = null;
                }

                // Used when there is no vCard or the file read gave no bytes. Only the part of
                // uuid before the first "@" is matched against business_uuid.
                if (image == null) {
                    String businessImageQuery = "SELECT business_image_path FROM business WHERE business_uuid = '" + uuid.split("\\@")[0] + "'";
                    ArrayList businessImageResults = DatabaseHelper.freeStyleSelect(businessImageQuery);

                    if (!businessImageResults.isEmpty()) {
                        if (((ArrayList) businessImageResults.get(0)).get(0) != null) {
                            if (((ArrayList) businessImageResults.get(0)).get(0).toString().length() < 100) {
                                image = General.readImageFile(((ArrayList) businessImageResults.get(0)).get(0).toString());
                            }
                        }
                    }
                }

                // View changes must run on the UI thread, so the display call is posted to the
                // photo view's queue from the background task.
                receiverPhoto.post(() -> General.displayBusinessPicture(context.getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, name));
            });

            xunBusinessName.setText(name);

            xunFollowBusinessMsg.setText(getString(R.string.business_tag_list_label_following_business_msg, name));

            // Sends the follow request once. The result is applied in handleWebserviceCallBack for
            // the "/xun/business/follow" action, which also clears isProcessing.
            xunFollowBusinessBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (isProcessing) {
                        return;
                    }

                    if (getActivity() != null) {
                        // Without a connection only the network error is shown and isProcessing
                        // stays false, so the user can try again. The dialog is still dismissed
                        // below.
                        if (networkConnection.checkConnection()) {
                            ((MainActivity) getActivity()).displayLoadingDialog(null);

                            isProcessing = true;

                            // Request body, e.g. {"business_id": uuid, "mobile": username}, sent
                            // as a POST through the activity.
                            JsonObject endpoint = new JsonObject();
                            endpoint.addProperty("business_id", uuid);
                            endpoint.addProperty("mobile", application.getUsername());

                            Gson gson = new Gson();

                            ((MainActivity)getActivity()).callWebservice("/xun/business/follow", CurlWebService.RequestMethod.POST, gson.toJson(endpoint), null);
                        } else {
                            ((MainActivity)getActivity()).displayNetworkErrorMessage(false);
                        }
                    }

                    // Dismissed in every path except the early return taken while a request is
                    // already in flight.
                    dialog.dismiss();
                }
            });

            xunIgnoreBusinessBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Asks the activity to confirm the ignore. The bundle's type "Ignore" travels
                    // with the dialog so the result can be told apart from a "Delete"
                    // confirmation.
                    if (getActivity() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Ignore");

                        ((MainActivity)getActivity()).displayConfirmationDialog(getString(R.string.business_tag_list_label_ignore_business_msg, name), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_ignore), bundle);
                    }

                    dialog.dismiss();
                }
            });
        } else {
            // Followed: the list is only loaded while it is empty, so a fragment instance that
            // already holds items keeps them when its view is rebuilt.
            if (chatroomListItems.size() == 0) {
                loadChatroomList();
            }
        }

        chatroomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Ignores taps while a navigation is already under way.
                if (isNextPageClicked) {
                    return;
                }

                if (getActivity() != null) {
                    isNextPageClicked = true;

                    // position indexes chatroomListItems, the list currently shown, so under a
                    // search filter it still picks the tapped tag.
                    application.setCurrentChatroomID(chatroomListItems.get(position).getTagID());

                    Bundle data = new Bundle();
                    // This bundle uses the key "tagId", unlike the "tagID" used by the other
                    // bundles in this class; whatever reads it has to use this spelling.
                    data.putString("tagId", chatroomListItems.get(position).getTagID());

                    ((MainActivity)getActivity()).toChatActivity("Business Department List", chatroomID, "business", data);
                }
            }
        });

        chatroomList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Cleared on every view build so items can be tapped again after coming back to this
        // screen.
        isNextPageClicked = false;

        String usernamePath = "";

        try {
            usernamePath = URLEncoder.encode(application.getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the menu and wires the SearchView so that each change of the query text filters the
     * list at once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_business_department_chatroom_list, menu);

        MenuItem itemSearch = menu.findItem(R.id.search);
        MenuItem itemMore   = menu.findItem(R.id.more);
        MenuItem businessProfile = menu.findItem(R.id.businessProfile);
        MenuItem muteBusinessNotification = menu.findItem(R.id.muteBusinessNotification);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        // Search configuration comes from the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");

        ImageView searchBtn = searchView.findViewById(R.id.search_button);
        searchBtn.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView's default action; the
                // filtering is already done while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The text is kept in searchText and applied through filter, which rebuilds
                // chatroomListItems from the full list.
                searchText = s;
                filter(s);

                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search box starts a search with an empty query.
                isSearching = true;
                searchText = "";
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView go on with its default close behaviour after
                // the flags are reset.
                isSearching = false;
                searchText = "";

                return false;
            }
        });
        // Removes focus so the keyboard does not open when the menu is created.
        searchView.clearFocus();
    }

    /**
     * businessProfile opens the business detail activity for uuid. The more and mute items are
     * consumed here, and any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        Bundle data = new Bundle();

        switch (item.getItemId()) {
            case R.id.businessProfile:
                ((MainActivity)getActivity()).toBusinessDetailActivity("Tag List", uuid, null);
                return true;

            case R.id.more :
                return true;

            case R.id.muteBusinessNotification :
                data.putString("uuid", uuid);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds three items. The third argument of add is the display order, so the menu shows Tag info
     * (order 0), Mute (1), Delete (2) even though the ids are delete 0, tag info 1, mute 2.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position;

        int offset = chatroomList.getHeaderViewsCount();

        menu.add(0, menuDeleteID, 2, R.string.busi_dprtmt_chtrm_list_menu_item_delete_chat);
        menu.add(0, menuTagInfoID, 0, R.string.busi_dprtmt_chtrm_list_menu_item_tag_info);
        menu.add(0, menuMuteNotificationID, 1, R.string.busi_dprtmt_chtrm_list_menu_item_mute_noti);
    }

    /**
     * Converts the adapter position to an index into chatroomListItems by subtracting the header
     * count; e.g. position 3 with one header view gives index 2. The superclass result is returned
     * even after an item is handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position        = info.position;
        int offset          = chatroomList.getHeaderViewsCount();
        int targetPosition  = position - offset;

        if (item.getItemId() == menuDeleteID) {
            Log.i(tag, "Yes is menu delete");
            if (getActivity() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "Delete");
                // The bundle carries the "tagID" and "position" keys that deleteChatroom reads,
                // with type "Delete".
                bundle.putInt("position", targetPosition);

                bundle.putString("tagID", chatroomListItems.get(targetPosition).getTagID());

                ((MainActivity)getActivity()).displayConfirmationDialog(getString(R.string.business_tag_list_dialog_msg_delete_chatroom_confirmation, chatroomListItems.get(targetPosition).getTagName()), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_delete), bundle);
            }
        } else if (item.getItemId() == menuTagInfoID) {
            // Opens the tag info screen for the long-pressed tag.
            viewTagInfo(chatroomListItems.get(targetPosition));
        } else if (item.getItemId() == menuMuteNotificationID) {
            Bundle bundle = new Bundle();
            // position is an index into chatroomListItems, the same kind of index setMuteBusiness
            // takes.
            bundle.putInt("position", targetPosition);
            ((MainActivity)getActivity()).displayMuteNotification(bundle);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Shows the follow row again and empties the shown list. It needs xunFollowBusinessRow to have
     * been assigned by the follow dialog.
     */
    public void displayFollowPrompt() {
        xunFollowBusinessRow.setVisibility(View.VISIBLE);

        chatroomListItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds both lists from the tag table for this business and refreshes the adapter. It is
     * called from onViewCreated and after a successful follow.
     */
    public void loadChatroomList() {
        Log.i(tag, "loadBusinessChatroomList()");

        /* MUST - Reset tempChatroomListItems so previous data is cleared and not duplicated
         * until the adapter is notified that the underlying data has changed.
         * */
        tempChatroomListItems.clear();

        /* Clear as well; chatroomListItems is refilled from tempChatroomListItems below */
        chatroomListItems.clear();

        // One row per tag of this business; the columns are read below by index, 0 through 12, in
        // the order listed here.
        String sql = "SELECT id, tag_id, tag_name, tag_image, tag_unread, tag_default_color, tag_last_msg, tag_last_msg_sender_id, tag_last_msg_sender_name, tag_last_msg_timestamp, tag_ringtone, tag_mute_validity, tag_show_notification FROM tag WHERE business_uuid = '" + uuid + "' ORDER BY tag_last_msg_timestamp DESC";
        Log.i(tag, sql);

        ArrayList businessChatroomResults = DatabaseHelper.freeStyleSelect(sql);
        Log.i(tag, "buisnessChatroomResults = " + businessChatroomResults);
        Log.i(tag, "businessChatroomResults.size() = "+ businessChatroomResults.size());

        // Each row is parsed inside its own try, so a row with a null in a column that is read
        // through toString, or a non-numeric number, is skipped and the rest still load.
        if (!businessChatroomResults.isEmpty()) {
            for (int i = 0; i < businessChatroomResults.size(); i++) {
                try {
                    Tag item = new Tag();

                    item.setRowID(Long.valueOf(((ArrayList) businessChatroomResults.get(i)).get(0).toString()));
                    item.setTagID(((ArrayList) businessChatroomResults.get(i)).get(1).toString());
                    item.setTagName(((ArrayList) businessChatroomResults.get(i)).get(2).toString());

                    /* departmentName belongs to this whole fragment (defined above)
                     * this variable is used to pass the data between loadChatroomList and deleteChatroom()
                     * */
                    if (i == 0) departmentName = item.getTagName();

                    // A null image column sets a null path. An empty string leaves the path at
                    // whatever a new Tag starts with.
                    if (((ArrayList) businessChatroomResults.get(i)).get(3) != null) {
                        if (!((ArrayList) businessChatroomResults.get(i)).get(3).toString().equals("")) {
                            item.setTagImageInPath(((ArrayList) businessChatroomResults.get(i)).get(3).toString());
                        }
                    } else {
                        item.setTagImageInPath(null);
                    }

                    // Unread count, colour, last message and sender id are read without null
                    // checks; a null in any of them drops the row.
                    item.setTagUnread(Integer.valueOf(((ArrayList) businessChatroomResults.get(i)).get(4).toString()));
                    item.setTagDefaultColor(((ArrayList) businessChatroomResults.get(i)).get(5).toString());
                    item.setTagLastMsg(((ArrayList) businessChatroomResults.get(i)).get(6).toString());
                    item.setTagLastMsgSenderId(((ArrayList) businessChatroomResults.get(i)).get(7).toString());

                    // A null sender name is allowed and leaves the Tag's sender name unset.
                    if (((ArrayList) businessChatroomResults.get(i)).get(8) != null) {
                        item.setTagLastMsgSenderName(((ArrayList) businessChatroomResults.get(i)).get(8).toString());
                    }

                    item.setTagLastMsgTimestamp(Long.valueOf(((ArrayList) businessChatroomResults.get(i)).get(9).toString()));
                    item.setTagRingtone(((ArrayList) businessChatroomResults.get(i)).get(10).toString());

                    // Same rule as the business mute: muted only while now is before the validity.
                    // Example: validity 900 and now 600 gives muted; validity 500 gives not muted.
                    // A null stores 0 and leaves the muted flag unset.
                    if (((ArrayList) businessChatroomResults.get(i)).get(11) != null) {
                        item.setTagMuteValidity(Long.valueOf(((ArrayList) businessChatroomResults.get(i)).get(11).toString()));

                        if ((System.currentTimeMillis() / 1000L) < Long.valueOf(((ArrayList) businessChatroomResults.get(i)).get(11).toString())) {
                            item.setMuted(true);
                        } else {
                            item.setMuted(false);
                        }
                    } else {
                        item.setTagMuteValidity(0);
                    }

                    // Only the exact text "1" turns notifications on; any other value, including
                    // "0" or "true", gives 0.
                    if (((ArrayList) businessChatroomResults.get(i)).get(12).toString().equals("1")) {
                        item.setTagShowNotification(1);
                    } else {
                        item.setTagShowNotification(0);
                    }

                    // A tag is ignored when it has no messages that have not been shown yet
                    long totalUnreadMsg = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = '" + item.getTagID() + "' AND msg_shown = 0");

                    // The count covers this user's chat rows for the tag that still have msg_shown
                    // = 0. A tag with none of these is marked ignored.
                    if (totalUnreadMsg > 0) {
                        item.setIgnored(false);
                    } else {
                        item.setIgnored(true);
                    }

                    // Added only when every step above succeeded for the row.
                    tempChatroomListItems.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Sort by last message timestamp, newest first
        Collections.sort(tempChatroomListItems, new Comparator<Tag>() {
            // Sorts newest first by last message timestamp. Example: timestamps 10, 30, 20 end up
            // as 30, 20, 10. Collections.sort keeps equal timestamps in the order the query
            // returned them.
            @Override
            public int compare(Tag tag, Tag tag1) {
                return compareLastMessageTimestamp(tag, tag1);
            }

            public int compareLastMessageTimestamp(Tag tag, Tag tag1) {
                long timestamp1 = tag.getTagLastMsgTimestamp();
                long timestamp2 = tag1.getTagLastMsgTimestamp();

                // A larger timestamp returns -1, which puts that tag earlier in the list.
                if (timestamp1 > timestamp2) {
                    return -1 ;
                } else if (timestamp1 == timestamp2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        /* copy whatever having in tempChatroomListItems to chatroomListItems */
        chatroomListItems.addAll(tempChatroomListItems);

        // Skips the refresh when no adapter exists yet.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Closes a loading dialog that the follow or delete flow may have opened.
        if (getActivity() != null)
            ((MainActivity)getActivity()).dismissLoadingDialog();
    }

    /**
     * Case-insensitive substring match on the tag name over the full list. Example: tags "Sales"
     * and "Support" with the text "SU" become "su"; only "support" contains it, so only Support is
     * shown. Empty text restores every tag.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();

        chatroomListItems.clear();

        if (charText.length() == 0) {
            chatroomListItems.addAll(tempChatroomListItems);
        } else {
            for (int i = 0; i < tempChatroomListItems.size(); i++) {
                if (tempChatroomListItems.get(i).getTagName().toLowerCase().contains(charText)) {
                    chatroomListItems.add(tempChatroomListItems.get(i));
                }
            }
        }

        // The adapter is refreshed on every call, even when nothing matched.
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes one tag and its messages for this user, removes the tag from both lists, updates the
     * chatroom summary from the tags that remain, and calls the activity back with the business
     * details.
     */
    public void deleteChatroom(Bundle bundle) {
        String tagID                = bundle.getString("tagID", "");

        // Deletes the tag row first, then this user's chat rows that belong to the tag.
        DatabaseHelper.freeStyleQuery("DELETE FROM tag WHERE tag_id = '" + tagID + "'");
        DatabaseHelper.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = '" + tagID + "'");

        // position comes from the long-press menu and indexes the shown list, which may be
        // filtered. The full list is therefore searched by tagID, because its indexes can differ.
        chatroomListItems.remove(bundle.getInt("position"));

        for (int i = 0; i < tempChatroomListItems.size(); i++) {
            if (tempChatroomListItems.get(i).getTagID().equals(tagID)) {
                tempChatroomListItems.remove(i);
            }
        }

        adapter.notifyDataSetChanged();

        // Values passed back to the activity
        Bundle callbackBundle = new Bundle();

        // Image
        callbackBundle.putByteArray("image", image);

        // blocked is always sent as false, and departmentName is the first tag name from the last
        // load.
        callbackBundle.putBoolean("notification", notification);
        callbackBundle.putString("ringtone", ringtone);
        callbackBundle.putBoolean("blocked", false);
        callbackBundle.putString("name", name);
        callbackBundle.putString("departmentName", departmentName);
        callbackBundle.putLong("muteNotification", muteTime);
        callbackBundle.putBoolean("followed", followed);
        Log.i(tag, "bundle to pass = "+callbackBundle);

        // No tags left: the activity is called back first, then the chatroom row's last message
        // fields, timestamp and department name are cleared.
        if (tempChatroomListItems.size() == 0) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).onFragmentCallBack("Business Department Chatroom List", callbackBundle);
            }

            // No tag left for the business: reset the chatroom info in the chat inbox
            String chatroomUpdateQuery = "UPDATE chatroom SET chatroom_last_msg = '', chatroom_last_msg_sender_id = '', " +
                                                             "chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = 0, "+
                                                             "chatroom_department_name = ''" +
                                                             " WHERE chatroom_business_uuid = '" + uuid + "'";
            DatabaseHelper.freeStyleQuery(chatroomUpdateQuery);
        } else {
                // Some tags left: the newest remaining tag (first row of this descending query)
                // supplies the chatroom's last message details.
                String lastTagMessageQuery = "SELECT tag_last_msg, tag_last_msg_sender_id, tag_last_msg_sender_name, tag_last_msg_timestamp, tag_name FROM tag WHERE business_uuid = '" + uuid + "' ORDER BY tag_last_msg_timestamp DESC";
                ArrayList chatroomResults = DatabaseHelper.freeStyleSelect(lastTagMessageQuery);

                if (!chatroomResults.isEmpty()) {
                    // Each column is updated on its own and a null column is skipped, so that
                    // chatroom field keeps its previous value. sqlEscapeString wraps each value in
                    // quotes and doubles any quotes inside it.
                    if (((ArrayList) chatroomResults.get(0)).get(0) != null)
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(((ArrayList) chatroomResults.get(0)).get(0).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(uuid));
                    if (((ArrayList) chatroomResults.get(0)).get(1) != null)
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_id = " + DatabaseUtils.sqlEscapeString(((ArrayList) chatroomResults.get(0)).get(1).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(uuid));
                    if (((ArrayList) chatroomResults.get(0)).get(2) != null)
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_name = " + DatabaseUtils.sqlEscapeString(((ArrayList) chatroomResults.get(0)).get(2).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(uuid));
                    // The timestamp is parsed to a long before it is written, so a non-numeric
                    // value throws here.
                    if (((ArrayList) chatroomResults.get(0)).get(3) != null)
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_timestamp = '" + Long.valueOf(((ArrayList) chatroomResults.get(0)).get(3).toString()) + "' WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(uuid));
                    if (((ArrayList) chatroomResults.get(0)).get(4) != null)
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = " + DatabaseUtils.sqlEscapeString(((ArrayList) chatroomResults.get(0)).get(4).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(uuid));
                }
            // The callback here comes after the chatroom row is updated, the reverse of the
            // no-tags case.
            if (getActivity() != null)
                ((MainActivity) getActivity()).onFragmentCallBack("Business Department Chatroom List", callbackBundle);
        }

        // Closes any loading dialog left open by the confirmation flow.
        if (getActivity() != null)
            ((MainActivity)getActivity()).dismissLoadingDialog();
    }

    /**
     * Unfollows the business locally: saves the record with followed false, zeroes the unread
     * counts of its chatrooms, hides the follow row, calls the activity back and pops this
     * fragment off the back stack.
     */
    public void deleteBusiness() {
        followed    = false;

        Business business = new Business();

        // The existing row id, when one is found, is put on the record before it is saved.
        String sql = "SELECT id FROM business WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + uuid + "'";
        ArrayList results = DatabaseHelper.freeStyleSelect(sql);

        if (!results.isEmpty()) {
            business.setRowID(Long.valueOf(((ArrayList) results.get(0)).get(0).toString()));
        }

        // The record is rebuilt entirely from the fragment fields, so whatever the last follow
        // response or the arguments put there is what gets saved.
        business.setUserUuid(userUuid);
        business.setUserBelongID(application.getUsername());
        business.setUuid(uuid);
        business.setEmail(email);
        business.setName(name);
        business.setWebsite(website);
        business.setAddress1(address1);
        business.setAddress2(address2);
        business.setCity(city);
        business.setState(state);
        business.setPostal(postal);
        business.setCountry(country);
        business.setInfo(info);
        business.setVerified(verified);
        business.setStatus(status);
        business.setCompanySize(companySize);
        business.setCreatedDate(createdDate);
        business.setFollowed(false);
        business.setPinned(pinned);
        business.setPinnedTimestamp(pinnedTimestamp);

        db.addBusiness(business);

        // Every chatroom of this user that belongs to the business, newest first.
        sql = "SELECT chatroom_id FROM chatroom WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_business_uuid = '" + uuid + "' ORDER BY chatroom_last_msg_timestamp DESC";
        Log.i(tag, sql);

        results = DatabaseHelper.freeStyleSelect(sql);
        Log.i(tag, "results.size() = "+results.size());

        // For each chatroom id, both the chatroom unread count and the msg_unread flag of its chat
        // rows are set to 0. Each id has its own try, so one failure does not stop the rest.
        for (int i = 0; i < results.size(); i++) {
            try {
                Log.i(tag, i + ") "+results.get(i));
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_unread = 0 WHERE chatroom_belong_id = '" +application.getUsername() + "' AND chatroom_id = '" + ((ArrayList) results.get(i)).get(0).toString() + "'");
                DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_unread = 0 WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = '" + ((ArrayList) results.get(i)).get(0).toString() + "'");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Needs the follow row, which exists only when the follow dialog was built.
        xunFollowBusinessRow.setVisibility(View.GONE);

        // The callback goes out before popBackStack, so the activity receives followed = false
        // while this fragment is still on the stack.
        if (getActivity() != null) {
            // Values passed back to the activity
            Bundle bundle = new Bundle();

            // Image
            bundle.putByteArray("image", image);

            bundle.putBoolean("notification", notification);
            bundle.putString("ringtone", ringtone);
            bundle.putBoolean("blocked", false);
            bundle.putString("name", name);
            bundle.putString("departmentName", departmentName);
            bundle.putLong("muteNotification", muteTime);
            bundle.putBoolean("followed", followed);
            Log.i(tag, "bundle to pass = "+bundle);
            ((MainActivity) getActivity()).onFragmentCallBack("Business Department Chatroom List", bundle);
            ((MainActivity)getActivity()).dismissLoadingDialog();
            ((MainActivity)getActivity()).getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Applies a web response. For a follow it merges the server's business data into the fields
     * and the database and reloads the list; for a block it records the block. Both paths finish
     * by clearing isProcessing and closing the loading dialog.
     */
    public void handleWebserviceCallBack(String action, CurlResponse response, Bundle bundle) {
        Map<String, Object> data = response.getData();

        if (action.equals("/xun/business/follow")) {
            // xun_business_follow holds the follow record and xun_business the business profile;
            // both are read as string-keyed maps.
            Map<String, Object> businessFollowData = (Map<String, Object>) data.get("xun_business_follow");
            Map<String, Object> businessRecord = (Map<String, Object>) data.get("xun_business");

            if (businessFollowData.get("uuid") != null) {
                userUuid = businessFollowData.get("uuid").toString();
            }

            // followed is set before loadChatroomList runs below.
            followed = true;

            Business business = new Business();

            // The existing row id, when one is found, is put on the record before it is saved.
            String sql = "SELECT id FROM business WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + uuid + "'";
            ArrayList results = DatabaseHelper.freeStyleSelect(sql);

            if (!results.isEmpty()) {
                business.setRowID(Long.valueOf(((ArrayList) results.get(0)).get(0).toString()));
            }

            // Each value from the response is used when it is not null; otherwise the current
            // field value is kept.
            if (businessFollowData.get("uuid") != null) {
                business.setUserUuid(businessFollowData.get("uuid").toString());
            } else {
                business.setUserUuid(userUuid);
            }

            business.setUserBelongID(application.getUsername());

            if (businessFollowData.get("business_uuid") != null) {
                business.setUuid(businessFollowData.get("business_uuid").toString());
            } else {
                business.setUuid(uuid);
            }

            business.setUserBelongID(application.getUsername());

            // Same pattern for every profile field: a non-null response value updates both the
            // fragment field and the record, and a null keeps the field as it was.
            if (businessRecord.get("business_email") != null) {
                email = businessRecord.get("business_email").toString();
                business.setEmail(businessRecord.get("business_email").toString());
            } else {
                business.setEmail(email);
            }

            if (businessRecord.get("business_name") != null) {
                name = businessRecord.get("business_name").toString();
                business.setName(businessRecord.get("business_name").toString());
            } else {
                business.setName(name);
            }

            if (businessRecord.get("business_profile_picture") != null) {
                try {
                    // The value is treated as a data URI. Any exception while handling it,
                    // including a value with no comma, keeps the previous image bytes.
                    String base64Image = businessRecord.get("business_profile_picture").toString();

                    // Strip the data URI prefix up to the comma
                    base64Image = base64Image.substring(base64Image.indexOf(",")).replace(",", "");

                    // The text is cut from the first comma and the commas are removed, e.g.
                    // "prefix,payload" becomes "payload". The text "undefined" skips decoding and
                    // keeps the old image.
                    if (!base64Image.equals("undefined")) {

                        image = Base64.decode(base64Image, Base64.DEFAULT);
                        // The file is named after the part of the business uuid before "@", e.g.
                        // "abc@host" gives "abc". The bytes are read back from that file.
                        String imagePath = business.getUuid().split("\\@")[0];
                        imagePath = String.valueOf(General.writeImageFile(getContext(), imagePath, image));

                        image = General.readImageFile(imagePath);
                    }

                    business.setImage(image);
                } catch (Exception e) {
                    business.setImage(image);
                }
            } else {
                business.setImage(image);
            }

            if (businessRecord.get("business_website") != null) {
                website = businessRecord.get("business_website").toString();
                business.setWebsite(businessRecord.get("business_website").toString());
            } else {
                business.setWebsite(website);
            }

            if (businessRecord.get("business_address1") != null) {
                address1 = businessRecord.get("business_address1").toString();
                business.setAddress1(businessRecord.get("business_address1").toString());
            } else {
                business.setAddress1(address1);
            }

            if (businessRecord.get("business_address2") != null) {
                address2 = businessRecord.get("business_address2").toString();
                business.setAddress2(businessRecord.get("business_address2").toString());
            } else {
                business.setAddress2(address2);
            }

            if (businessRecord.get("business_city") != null) {
                city = businessRecord.get("business_city").toString();
                business.setCity(businessRecord.get("business_city").toString());
            } else {
                business.setCity(city);
            }

            if (businessRecord.get("business_state") != null) {
                state = businessRecord.get("business_state").toString();
                business.setState(businessRecord.get("business_state").toString());
            } else {
                business.setState(state);
            }

            if (businessRecord.get("business_postal") != null) {
                postal = businessRecord.get("business_postal").toString();
                business.setPostal(businessRecord.get("business_postal").toString());
            } else {
                business.setPostal(postal);
            }

            if (businessRecord.get("business_country") != null) {
                country = businessRecord.get("business_country").toString();
                business.setCountry(businessRecord.get("business_country").toString());
            } else {
                business.setCountry(country);
            }

            if (businessRecord.get("business_info") != null) {
                info = businessRecord.get("business_info").toString();
                business.setInfo(businessRecord.get("business_info").toString());
            } else {
                business.setInfo(info);
            }

            // Only the text "1" marks the business as verified; any other non-null value clears
            // it.
            if (businessRecord.get("business_verified") != null) {
                if (businessRecord.get("business_verified").toString().equals("1")) {
                    verified = true;
                    business.setVerified(true);
                } else {
                    verified = false;
                    business.setVerified(false);
                }
            } else {
                business.setVerified(verified);
            }

            if (businessRecord.get("business_status") != null) {
                // A non-numeric status throws here, outside any try.
                status = Integer.valueOf(businessRecord.get("business_status").toString());
                business.setStatus(Integer.valueOf(businessRecord.get("business_status").toString()));
            } else {
                business.setStatus(status);
            }

            if (businessRecord.get("business_company_size") != null) {
                companySize = businessRecord.get("business_company_size").toString();
                business.setCompanySize(businessRecord.get("business_company_size").toString());
            } else {
                business.setCompanySize(companySize);
            }

            if (businessRecord.get("business_created_date") != null) {
                String disposableDateString = businessRecord.get("business_created_date").toString();
                // Parses an ISO-style "yyyy-MM-ddTHH:mm:ssZ" timestamp as UTC. On a parse failure
                // createdDate is kept and setCreatedDate is not called for this record.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    Date date = sdf.parse(disposableDateString);
                    createdDate = date;
                    business.setCreatedDate(createdDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                business.setCreatedDate(createdDate);
            }

            // The saved record is marked followed and not blocked, with the pin state carried
            // over.
            business.setFollowed(true);

            business.setPinned(pinned);
            business.setPinnedTimestamp(pinnedTimestamp);
            business.setBlock(false);

            db.addBusiness(business);

            // The image is written to the file named after the uuid part before "@", and that path
            // is stored on both the chatroom row and the business row.
            String businessUuid = business.getUuid().split("\\@")[0];
            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '"+ String.valueOf(General.writeImageFile(getContext(), businessUuid, business.getImage())) + "'" +"WHERE chatroom_belong_id = '"+ application.getUsername() +"' AND chatroom_business_uuid = '"+ businessUuid +"'");
            businessUuid = business.getUuid().split("\\@")[0];
            DatabaseHelper.freeStyleQuery("UPDATE business SET business_image_path = '"+ String.valueOf(General.writeImageFile(getContext(), businessUuid, business.getImage())) + "' WHERE business_user_belong_id = '"+ application.getUsername() +"' AND business_uuid = '"+ businessUuid +"'");
            // Hides the follow row and reloads the list, now that followed is true.
            xunFollowBusinessRow.setVisibility(View.GONE);
            loadChatroomList();

            // The callback sends a null bundle for a follow, unlike the unfollow and delete
            // callbacks.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).onFragmentCallBack("Business Department Chatroom List", null);
            }
        } else if (action.equals("/xun/business/block")) {
            // Block: the uuid is added to the application's block list, and the business row is
            // set blocked and unfollowed.
            blocked = true;

            ArrayList<String> businessBlockList = application.getBusinessBlockList();

            // The contains check keeps the same uuid from being added twice.
            if (!businessBlockList.contains(uuid)) {
                businessBlockList.add(uuid);
                application.setBusinessBlockList(businessBlockList);
            }

            DatabaseHelper.freeStyleQuery("UPDATE business SET business_block = 1 WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + uuid + "'");
            DatabaseHelper.freeStyleQuery("UPDATE business SET business_followed = 0 WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + uuid + "'");
        }

        // Reached for any action, so a follow tap is accepted again after every response.
        isProcessing = false;

        if (getActivity() != null)
            ((MainActivity)getActivity()).dismissLoadingDialog();
    }

    /**
     * Opens the business detail screen with the current fields. Nothing opens when chatroomType is
     * "private"; any other value, including the empty default, passes.
     */
    public void viewBusinessProfile() {
        if (getActivity() != null) {
            Bundle data = new Bundle();
            data.putString("parentFragment", "Business Department Chatroom List");
            data.putString("chatroomID", chatroomID);
            data.putString("tagID", tagID);
            data.putString("name", name);
            data.putString("type", "");

            // Image
            data.putByteArray("image", image);

            data.putString("chatroomType", chatroomType);
            data.putString("defaultColor", defaultColor);
            data.putBoolean("notification", notification);
            data.putString("ringtone", ringtone);
            data.putBoolean("pinned", pinned);
            data.putLong("pinnedTimestamp", pinnedTimestamp);
            data.putBoolean("blocked", blocked);

            // The profile keys are added only in this branch, alongside the chatroom keys put
            // above.
            if (!chatroomType.equals("private")) {
                data.putString("userUuid", userUuid);
                data.putString("uuid", uuid);
                data.putString("email", email);
                data.putString("name", name);
                data.putString("type", "");
                data.putString("website", website);
                data.putString("address1", address1);
                data.putString("address2", address2);
                data.putString("city", city);
                data.putString("state", state);
                data.putString("postal", postal);
                data.putString("country", country);
                data.putString("info", info);
                data.putBoolean("verified", verified);
                data.putInt("status", status);
                data.putString("companySize", companySize);
                data.putLong("createdDate", createdDate.getTime());
                data.putBoolean("followed", followed);
                data.putLong("muteNotification", muteTime);
                data.putInt("showNotification", showNotification);

                ((MainActivity)getActivity()).callFragment("Business Detail", data);
            }
        }
    }

    /**
     * Opens the tag info screen with this tag's id, name, colour, ringtone, mute validity and
     * notification setting, plus the business uuid and image.
     */
    public void viewTagInfo(Tag tag) {
        if (getActivity() != null) {

            Bundle data = new Bundle();
            data.putString("parentFragment", "Business Department Chatroom List");
            data.putString("tagID", tag.getTagID());
            data.putString("departmentName", tag.getTagName());

            // Image
            data.putByteArray("image", image);

            data.putString("uuid", uuid);
            data.putString("defaultColor", tag.getTagDefaultColor());
            data.putString("ringtone", tag.getTagRingtone());
            data.putString("type", " ");
            data.putLong("muteNotification", tag.getTagMuteValidity());
            data.putInt("showNotification", tag.getTagShowNotification());

            ((MainActivity)getActivity()).callFragment("Tag Info", data);
            Log.i(this.tag, "list=>"+data);
        }
    }


    /**
     * position indexes the shown list. The tag is marked muted whatever value is passed, including
     * 0.
     */
    public void setMuteBusiness(int position, long value) {
        chatroomListItems.get(position).setTagMuteValidity(value);
        // Mark the tag as muted so the adapter shows its muted state.
        chatroomListItems.get(position).setMuted(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the stored validity changes; the muted flag of each tag is left as it was. Only the
     * tags currently shown are changed.
     */
    public void setMuteAllBusiness(long value) {
        for (int i = 0; i < chatroomListItems.size(); i++) {
            chatroomListItems.get(i).setTagMuteValidity(value);
        }

        adapter.notifyDataSetChanged();
    }

    // Clears the messages of all tags of the business
    public void clearAllTagMessages() {
        // Changes only the Tag objects in memory and writes nothing to the database. The full list
        // shares these objects, so it sees the same values; under a search filter, tags that are
        // hidden keep their values.
        for (int i = 0; i < chatroomListItems.size(); i++) {
            chatroomListItems.get(i).setTagUnread(0);
            chatroomListItems.get(i).setTagLastMsg("");
            chatroomListItems.get(i).setTagLastMsgSenderId("");
            chatroomListItems.get(i).setTagLastMsgSenderName("");
            chatroomListItems.get(i).setTagLastMsgTimestamp(0);
        }

        adapter.notifyDataSetChanged();
    }
}
