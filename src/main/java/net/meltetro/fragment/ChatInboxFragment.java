/*
 * Shows one conversation and lets the user send, reply to, copy, forward and delete its messages,
 * keeping a local chat table and an on-screen list in step. Creation reads the arguments bundle,
 * looks up the display name and image in local tables, then wires the list, input bar, emoji
 * popup, attach panel and menus. Messages are paged from the chat table newest-first into
 * chatInboxListItems, which is then sorted ascending by timestamp; chatInboxListIDs keeps rows
 * from being added twice, and smallestMsgID and biggestMsgID bound the loaded rows so older pages
 * (id below the smallest) and newer rows (id above the biggest) can be queried. A sent message is
 * stored locally first and its row id is handed to MainActivity for delivery over XMPP, while
 * typing is reported as chat-state stanzas and a ten-second timer sends the paused state. Block,
 * unblock, clear and delete go through MainActivity dialogs and web calls, which call back into
 * the public methods here.
 */
package net.meltetro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.ChatInboxAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Implements View.OnClickListener only for the attach panel views registered in onCreateView;
 * every other control gets its own anonymous listener.
 */
public class ChatInboxFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Shared database helper; most queries here are built as SQL strings with values quoted
     * through DatabaseUtils.sqlEscapeString.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    /**
     * Set in onCreate before any other use; supplies the logged-in username used in every
     * belong_id filter, the country code for number formatting, and the per-chatroom draft map.
     */
    private XunApplication application;

    /**
     * Built in onViewCreated around chatBox and toggled by the emoji button; it must be dismissed
     * whenever selection mode starts or the keyboard takes over.
     */
    public EmojiPopup emojiPopup;
    public ImageView emojiButton;
    public LinearLayout chatReply;
    public TextView replySender;
    public EmojiTextView replyContent;
    private EmojiEditText chatBox;
    public ImageView chatRecordButton;
    public ImageView chatPostButton;
    public ImageView chatNoPostButton;
    public ImageView attachFile;
    /**
     * Created lazily by getDeliveryReceiptManager once an XMPP connection exists, so it stays null
     * while the service is still binding.
     */
    private DeliveryReceiptManager deliveryReceiptManager;
    private ReceiptReceivedListener receiptReceivedListener;
    /**
     * Created and scheduled in onResume and cancelled in onPause, so a new Timer exists for each
     * resumed period.
     */
    public Timer timer;
    public TimerTask timertask;
    private LinearLayout attachBar;
    private LinearLayout attachContainer;
    private LinearLayout attachDummy;
    public ImageView attachCamera;
    /**
     * Small state machine for the emoji button, holding null, "Emoji", "Keyboard", "EmojiKeyboard"
     * or "ChangeToEmojiKeyboard"; the emoji click handler and the global layout listener both read
     * and move it.
     */
    private String buttonStatus;
    public ListView chatInboxList;
    public ChatInboxAdapter adapter;
    public ProgressBar loadingImage;

    private LinearLayout chatInboxBody;
    public LinearLayout chatContainer;
    public LinearLayout chatBar;
    public LinearLayout disableChatBar;

    public LinearLayout addContactRow;
    public TextView blockButton;
    public TextView addButton;
    public TextView unblockButton;

    /**
     * Texts handed over through the arguments bundle; onViewCreated sends each one as a new
     * message when a connection is present and only then clears the list.
     */
    public ArrayList<String> forwardMessage = new ArrayList<String>();

    /**
     * Row ids of every loaded message kept as strings; the loaders skip any result whose id is
     * already here, so overlapping queries do not duplicate a bubble.
     */
    public ArrayList<String> chatInboxListIDs = new ArrayList<String>();
    /**
     * The adapter's backing list, held in ascending timestamp order after each load; code that
     * changes it must call adapter.notifyDataSetChanged afterwards.
     */
    public ArrayList<Chat> chatInboxListItems = new ArrayList<Chat>();
    private boolean cameraMoved = false;
    /**
     * Emoji popup height; only logged by the emoji click handler.
     */
    private int emojiKeyboardHeight = 0;
    private boolean keyboardVisible = false;
    /**
     * mHandler and mRunnable delay the loading of an older page by one second after the scroll
     * listener asks for it, so the header spinner is visible first.
     */
    public Handler mHandler;
    public Runnable mRunnable;

    public String parentFragment = "";
    /**
     * Full XMPP address of the peer for private rooms; an empty value means the screen is showing
     * a business tag, so chat states and drafts are skipped.
     */
    public String chatroomID = "";
    /**
     * Business tag key; parts of it split on "#" or "#$" give the chatroom id used for sending and
     * storing.
     */
    public String tagID = "";
    public String name = "";
    /**
     * Avatar bytes loaded from a file path found in the local tables; copied into new chatroom
     * rows and into callback bundles.
     */
    public byte[] image = null;
    public String chatroomType = "";
    public String defaultColor = "";
    public boolean notification = true;
    public String ringtone = "";
    public String userUuid = "";
    public String uuid = "";
    public String email = "";
    public String departmentName = "";
    public String website = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String postal = "";
    public String country = "";
    public String info = "";
    public boolean verified = false;
    public int status = 0;
    public String companySize = "";
    public Date createdDate = new Date();
    public boolean followed = false;
    public boolean pinned = false;
    public long pinnedTimestamp = 0;
    public boolean blocked = false;
    public long muteTime = 0;
    public int showNotification = 1;
    /**
     * originalMsg, msgID and sender describe the message being replied to; replyMessage fills them
     * and a private reply send clears them.
     */
    public String originalMsg = "";
    public String msgID = "";
    public String sender = "";
    /**
     * Reply type and media passed with a reply; unlike the other reply fields they are never reset
     * after sending.
     */
    public String type = "text";
    public String media = "";
    /**
     * True once a composing state has been sent for the current burst of typing, so onTextChanged
     * sends composing only once per burst.
     */
    public boolean isTyping = false;
    /**
     * Set false by afterTextChanged for non-empty text; the timer task only sends paused while
     * this is false.
     */
    public boolean isContinue = true;
    /**
     * True once paused has been sent, so the timer does not send it again until new typing resets
     * it.
     */
    public boolean isSetSent = false;
    /**
     * Item ids for the long-press context menu; onContextItemSelected compares against them.
     */
    private int menuCopyID = 0;
    private int menuForwardID = 1;
    private int menuDeleteID = 2;
    /**
     * Guards block, unblock and send against repeat taps; handleWebserviceCallBack clears it after
     * the block or unblock reply.
     */
    public boolean isProcessing = false;
    /**
     * Prevents a second navigation to the forward screen; onViewCreated resets it when the view is
     * built again.
     */
    public boolean isNextPageClicked = false;
    /**
     * isLoading stops a second page request while one is queued; isLastItem is set when an
     * older-page query returns nothing, which stops further paging.
     */
    public boolean isLoading = false;
    public boolean isLastItem = false;
    /**
     * True while a page load is pending or its scroll position has not been restored yet; the
     * scroll listener uses it to choose between triggering a load and restoring position.
     */
    public boolean isGettingPreviousMessage = false;
    /**
     * Set by loadChatHistory when rows are in the list; the next scroll callback consumes it to
     * move the list to the right row once.
     */
    public boolean isFinishLoading = false;
    /**
     * Count of rows paged in so far; start is zero only before the first page, which clears the
     * list and picks the first-page queries.
     */
    public int start = 0;
    /**
     * Value of start before the latest page, used to keep the previously top message in place
     * after older rows are prepended.
     */
    public int initialStart = 0;
    /**
     * Page size of 20 rows for every history query and for the load-more threshold.
     */
    public int pagingLimit = 20;
    /**
     * Unread count for the room or tag; the adapter uses it to mark unread rows, and the first
     * page widens its limit by it.
     */
    public int unread = 0;
    /**
     * Lowest and highest loaded row ids; older pages query id < smallestMsgID, new arrivals query
     * id > biggestMsgID, and 0 in smallestMsgID means nothing loaded yet.
     */
    public long smallestMsgID = 0;
    public long biggestMsgID = 0;
    /**
     * Starts at 0 and is set to 1 by the scroll listener, whose load condition compares it with
     * SCROLL_STATE_TOUCH_SCROLL (value 1), so the first scroll callbacks after layout cannot start
     * a load.
     */
    public int listViewScrollState = 0;
    /**
     * Selection mode flag; while true the chat bar is hidden and the adapter shows selection
     * marks.
     */
    public boolean selectionAction = false;
    /**
     * Holds DELETE or FORWARD while selecting, and onCreateOptionsMenu shows the matching action
     * item from it.
     */
    public String selectionActionType = "";
    /**
     * Number of selected messages; updated from the adapter or context menu and checked before
     * delete and forward act.
     */
    public int selectedItemsNo = 0;
    public MenuItem delete = null;
    public MenuItem forward = null;
    /**
     * Tokens for selectionActionType, compared with equals.
     */
    public static String DELETE = "delete";
    public static String FORWARD = "forward";
    public String searchString = "";
    private ImageView scrollDown;
    public long currentTime = 0;
    public long afterTenSecond = 10000;
    /**
     * Copy of the adapter's selection taken when delete starts, kept on the fragment after the
     * dialog closes.
     */
    public ArrayList<Chat> selectedChatsWithoutFinal = new ArrayList<Chat>();

    /**
     * Visible window height at view creation and the last height seen by the global layout
     * listener; a rise in height marks the soft keyboard closing.
     */
    private int originalHeight;
    private int tempHeight;

    /**
     * Creates the receipt manager on first use; returns null while MyXMPP.connection is null, so
     * callers check the result before use.
     */
    private DeliveryReceiptManager getDeliveryReceiptManager() {
        if (deliveryReceiptManager == null) {
            if (MyXMPP.connection != null) {
                deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(MyXMPP.connection);
            }
        }

        return deliveryReceiptManager;
    }

    /**
     * Reads the arguments bundle into fields before any view exists, so onCreateView can already
     * resolve the header name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);

        application = (XunApplication)getActivity().getApplication();

        // With no XMPP connection yet, asks MainActivity to bind its service; the screen still
        // works on local data meanwhile.
        if(MyXMPP.connection == null) {
            ((MainActivity)getActivity()).doBindService();
        }

        if (getArguments() != null) {

            Bundle bundle = this.getArguments();

            parentFragment = bundle.getString("parentFragment", "");
            chatroomID = bundle.getString("chatroomID", "");
            tagID = bundle.getString("tagID", "");
            // Falls back to the default chatroom color resource when the caller gave none.
            defaultColor = bundle.getString("defaultColor", getResources().getString(R.string.chatroom_default_color));
            chatroomType = bundle.getString("chatroomType", "");
            notification = bundle.getBoolean("notification", true);
            ringtone = bundle.getString("ringtone", "");

            // Only business rooms carry owner, uuid, department and follow data.
            if (chatroomType.equals("business")) {
                userUuid = bundle.getString("userUuid", "");
                uuid = bundle.getString("uuid", "");
                tagID = bundle.getString("tagID", "");
                departmentName = bundle.getString("departmentName", "");
                // A stored 0 means no date was passed, so createdDate keeps the construction-time
                // Date.
                if (bundle.getLong("createdDate", 0) != 0) {
                    createdDate = new Date(bundle.getLong("createdDate", 0));
                }
                followed = bundle.getBoolean("followed", false);
            }

            // Pin and block state come for every room type; blocked decides which of the block and
            // unblock buttons shows.
            pinned = bundle.getBoolean("pinned", false);
            pinnedTimestamp = bundle.getLong("pinnedTimestamp", 0);
            blocked = bundle.getBoolean("blocked", false);

            searchString = bundle.getString("searchString", "");

            // Cleared before copying so a second onCreate does not append the same forward texts
            // twice.
            forwardMessage.clear();
            if (bundle.getStringArrayList("forwardMessage") != null && bundle.getStringArrayList("forwardMessage").size() > 0) {
                forwardMessage.addAll(bundle.getStringArrayList("forwardMessage"));
            }
        }
    }

    /**
     * Resolves name and image for the header, inflates the layout and wires the attach panel; the
     * rest of the view setup is in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        Log.i(tag, "notification bundle tagid= " + tagID);
        // Asks the receipt manager to request delivery receipts on outgoing messages, but only
        // when a connection exists.
        if (getDeliveryReceiptManager() != null) {
            getDeliveryReceiptManager().autoAddDeliveryReceiptRequests();
        }
        // Static setting, so it applies even when the manager above is still null.
        DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);

        // Private and group rooms look up the peer by number; business rooms use the business
        // table instead.
        if (!chatroomType.equals("business")) {

            // Takes the part before "@" of the chatroom address, so "12345@host" gives "12345",
            // which is how contactlist stores phone numbers.
            String fullNumberRaw = chatroomID.split("\\@")[0];

            // Load name from contactlist table
            String sqlFindContact = "SELECT name, phone_number FROM contactlist WHERE phone_number = " + DatabaseUtils.sqlEscapeString(fullNumberRaw);

            ArrayList<ArrayList> contactListResults = new ArrayList<ArrayList>();
            contactListResults = db.freeStyleSelect(sqlFindContact);

            // A contact match gives the saved name and the image path from contactlist.
            if (!contactListResults.isEmpty()) {

                if (contactListResults.get(0).get(0) != null) {
                    name = contactListResults.get(0).get(0).toString();
                }
                if (contactListResults.get(0).get(0) != null) {
                    String number = contactListResults.get(0).get(1).toString();
                }
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {

                    String formattedNumber = phoneUtil.format(phoneUtil.parse(fullNumberRaw, application.getCountryCode().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }

                // Image path is read in a second query and turned into bytes by
                // General.readImageFile.
                String sqlImageQuery = "SELECT image FROM contactlist WHERE  phone_number = " + DatabaseUtils.sqlEscapeString(fullNumberRaw);
                ArrayList<ArrayList> dataContactListResult = new ArrayList<ArrayList>();
                dataContactListResult = db.freeStyleSelect(sqlImageQuery);

                if (!dataContactListResult.isEmpty()) {
                    if (dataContactListResult.get(0).get(0) != null) {
                        String imagePathContactList = dataContactListResult.get(0).get(0).toString();

                        image = General.readImageFile(imagePathContactList);
                    }
                }
            } else {

                // No saved contact: only private rooms get a fallback name, the number in
                // international format.
                if (chatroomType.equals("private")) {

                    // Parse phone number to international format
                    String phoneNumber = fullNumberRaw;
                    // Parses with the user's country code in upper case; on a parse error the raw
                    // local part is kept as the name.
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {

                        String formattedNumber = phoneUtil.format(phoneUtil.parse(fullNumberRaw, application.getCountryCode().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        phoneNumber = formattedNumber;

                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                    }

                    // The fallback image comes from the chatroom row's stored image path.
                    String sqlImageQuery = "SELECT chatroom_image_path FROM chatroom WHERE  chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
                    ArrayList<ArrayList> dataContactListResult = new ArrayList<ArrayList>();
                    dataContactListResult = db.freeStyleSelect(sqlImageQuery);

                    if (!dataContactListResult.isEmpty()) {
                        if (dataContactListResult.get(0).get(0) != null) {
                            String imagePathContactList = dataContactListResult.get(0).get(0).toString();
                            image = General.readImageFile(imagePathContactList);
                        }
                    }
                    name = phoneNumber;
                }
            }
        } else {

            if (chatroomType.equals("business")) {

                // Load name from business table
                String sqlFindBusiness = "SELECT business_name FROM business WHERE business_uuid = " + DatabaseUtils.sqlEscapeString(uuid);

                // Business name comes from the business table keyed by uuid; image is set to null
                // so the header shows no picture.
                ArrayList<ArrayList> businessResult = new ArrayList<ArrayList>();
                businessResult = db.freeStyleSelect(sqlFindBusiness);

                if (!businessResult.isEmpty()) {

                    if (businessResult.get(0).get(0) != null) {
                        name = businessResult.get(0).get(0).toString();
                        image = null;
                    }
                }
            }
        }

        // Inflated without attaching, as onCreateView requires; the container adds it.
        View view = inflater.inflate(R.layout.fragment_chat_inbox, container, false);

        attachBar = view.findViewById(R.id.attachBar);
        // The attach panel starts hidden; the attach button opens it and the dummy area closes it.
        attachBar.setVisibility(View.GONE);
        attachDummy = view.findViewById(R.id.attachDummy);
        attachDummy.setOnClickListener(this);
        attachContainer = view.findViewById(R.id.attachContainer);


        // All attach controls route to onClick(View); only attachDummy and attachFile have cases
        // there.
        view.findViewById(R.id.attachFile).setOnClickListener(this);
        view.findViewById(R.id.lytAttachDocument).setOnClickListener(this);
        view.findViewById(R.id.lytAttachCamera).setOnClickListener(this);
        view.findViewById(R.id.lytAttachGallery).setOnClickListener(this);
        view.findViewById(R.id.lytAttachAudio).setOnClickListener(this);
        view.findViewById(R.id.lytAttachLocation).setOnClickListener(this);
        view.findViewById(R.id.lytAttachContact).setOnClickListener(this);


        // Records this screen as current in the application object.
        application.setCurrentViewFragment("Chat Inbox");

        try {

            Log.i(tag,"Cancel All Notification 7");

            // Clears every posted notification and the application's notification list once the
            // conversation is opened; any failure is only printed.
            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
            application.notificationCollection.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ((MainActivity) getActivity()).displayReceiverInfo(name, image, defaultColor, departmentName, chatroomType, selectionAction);

        ((MainActivity) getActivity()).setBack();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Sets the chat wallpaper on the activity window, so it stays until another screen
        // replaces it.
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.chat_background_1);

        return view;
    }

    /**
     * Restores the main toolbar before the view goes, since this screen replaced it with receiver
     * info.
     */
    @Override
    public void onDestroyView() {
        ((MainActivity)getActivity()).openMainToolbar();
        super.onDestroyView();
    }

    /**
     * Tells the peer typing stopped and resets the typing flag before the timer from onResume is
     * cancelled.
     */
    @Override
    public void onPause() {
        sendChatStatus(ChatState.paused);
        isTyping = false;
        timer.cancel();

        super.onPause();
    }

    /**
     * Builds all list, input and menu behavior; order matters because the adapter, header view and
     * flags must exist before loadChatHistory runs at the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        mHandler = new Handler();
        // Posted by the scroll listener with a one-second delay; it sets isGettingPreviousMessage
        // so the scroll listener later restores position instead of starting another load.
        mRunnable = new Runnable() {
            public void run() {
                isGettingPreviousMessage = true;
                loadChatHistory();
            }
        };

        chatInboxBody = view.findViewById(R.id.chatInboxBody);

        chatInboxList = view.findViewById(R.id.chatInboxList);
        // No dividers, so bubbles sit together.
        chatInboxList.setDividerHeight(0);

        chatBar = view.findViewById(R.id.chatBar);
        chatContainer = view.findViewById(R.id.chatContainer);


        chatReply = view.findViewById(R.id.chatReply);

        replySender = view.findViewById(R.id.replySender);
        replyContent = view.findViewById(R.id.replyContent);

        // Closing the reply bar only hides it and restores the input background; the reply fields
        // stay set until the next reply or send.
        view.findViewById(R.id.replyClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatContainer.setBackgroundResource(R.drawable.chat_bar_text_layout);
                chatReply.setVisibility(View.GONE);

            }
        });

        emojiButton = view.findViewById(R.id.emojiButton);
        chatBox = view.findViewById(R.id.chatBox);
        chatPostButton = view.findViewById(R.id.chatPostButton);
        chatRecordButton = view.findViewById(R.id.chatRecordButton);
        chatNoPostButton = view.findViewById(R.id.chatNoPostButton);
        attachFile = view.findViewById(R.id.attachFile);
        attachCamera = view.findViewById(R.id.attachCamera);

        // The popup is attached to the root view and edits chatBox; it is dismissed at once so it
        // starts closed.
        emojiPopup = EmojiPopup.Builder.fromRootView(view).build(chatBox);
        emojiPopup.dismiss();

        disableChatBar = view.findViewById(R.id.disableChatBar);
        TextView disableChatLabel = view.findViewById(R.id.disableChatLabel);

        addContactRow = view.findViewById(R.id.addContactRow);
        blockButton = view.findViewById(R.id.blockButton);
        addButton = view.findViewById(R.id.addButton);
        unblockButton = view.findViewById(R.id.unblockButton);

        scrollDown = view.findViewById(R.id.scrollDown);

        // Scrolls to getCount(), which includes the header row, so the list reaches its last
        // message; posted so it runs after any pending layout.
        scrollDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                chatInboxList.post(new Runnable() {
                    @Override
                    public void run() {
                        chatInboxList.smoothScrollToPosition(chatInboxList.getCount());
                    }
                });
            }
        });

        // Only private rooms can offer the add-to-contact row.
        if (chatroomType.equals("private")) {

            String fullNumberRaw = chatroomID.split("\\@")[0];
            String sqlFindContact = "SELECT phone_number FROM contactlist WHERE phone_number = " + DatabaseUtils.sqlEscapeString(fullNumberRaw);

            ArrayList<ArrayList> contactListResults = new ArrayList<ArrayList>();
            contactListResults = db.freeStyleSelect(sqlFindContact);

            // The row is shown when the stored number differs from the local part and hidden when
            // it matches; with no result the layout's own visibility is kept.
            if (!contactListResults.isEmpty()) {

                if (contactListResults.get(0).get(0) != null) {
                    boolean showContactRow = false;

                    String number = contactListResults.get(0).get(0).toString();
                    if (fullNumberRaw.equals(number)) {
                        // Contact already on contact list
                        showContactRow = false;
                    } else {
                        // Contact not in contact list
                        showContactRow = true;
                    }

                    if (showContactRow) {
                        addContactRow.setVisibility(View.VISIBLE);
                    } else {
                        addContactRow.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            addContactRow.setVisibility(View.GONE);
        }

        // Exactly one of block and unblock is visible, chosen by the blocked flag from the
        // arguments.
        if (!blocked) {
            blockButton.setVisibility(View.VISIBLE);
            unblockButton.setVisibility(View.GONE);
        } else {
            blockButton.setVisibility(View.GONE);
            unblockButton.setVisibility(View.VISIBLE);
        }

        // Needs a connection; it sets isProcessing and asks MainActivity for a confirmation dialog
        // tagged type "Block", so a second tap is ignored until the block reply arrives.
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isProcessing) {
                    return;
                }

                if (getActivity() != null) {

                    if (!networkConnection.checkConnection()) {
                        ((MainActivity) getActivity()).connectErrorDialog();
                    } else {
                        isProcessing = true;

                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Block");
                        ((MainActivity) getActivity()).displayConfirmationDialog(getString(R.string.all_dialog_msg_block_user_confirmation, name), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_block), bundle);
                    }
                }
            }
        });

        // Unblocking runs without a dialog; unblockContactThroughInbox guards and calls the web
        // service itself.
        unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                unblockContactThroughInbox();
            }
        });

        // Opens the system insert-contact screen with this number filled in.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setPhoneNo();
            }
        });

        // In selection mode the input bar goes away and the emoji, keyboard and draft text are
        // reset, so nothing can be typed over a selection.
        if (selectionAction) {
            chatBar.setVisibility(View.GONE);
            Log.i(tag,"change emoji 5");
            emojiButton.setBackgroundResource(R.drawable.emoji);
            chatBox.setText("");
            emojiPopup.dismiss();
            disableChatBar.setVisibility(View.GONE);

            closeKeyboard();
            setButtonStatus(null);
            setKeyboardVisible(false);
        } else {
            // Normal mode shows the input bar with the emoji popup closed.
            chatBar.setVisibility(View.VISIBLE);
            emojiPopup.dismiss();
            disableChatBar.setVisibility(View.GONE);
        }

        // ListView header loading more
        View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_more, null);
        // Spinner shown while an older page is pending; loadChatHistory hides it again.
        loadingImage = loadingView.findViewById(R.id.loadingImage);
        loadingImage.setVisibility(View.GONE);
        // Added as a non-selectable header, which shifts every adapter position by
        // getHeaderViewsCount(); the selection and context-menu math subtract or add it.
        chatInboxList.addHeaderView(loadingView, null, false);

        // Drives the scroll-down button, starting older-page loads at the top, and restoring
        // position after a load.
        chatInboxList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Nothing to measure until the adapter has rows, and nothing moves while the
                // forward screen is opening.
                if(adapter == null) {
                    return;
                }

                if(adapter.getCount() == 0) {
                    return;
                }

                if (isNextPageClicked) {
                    return;
                }

                // Shows the button when more than two rows are below the visible window, e.g. 41
                // total, first visible 10, 12 visible gives 19 hidden below.
                if ((totalItemCount - firstVisibleItem - visibleItemCount) > 2) {
                    // Show scroll down button
                    scrollDown.setVisibility(View.VISIBLE);

                } else {
                    // Hide scroll down button
                    scrollDown.setVisibility(View.INVISIBLE);

                }

                // While no load is pending, this branch may start one; otherwise the else branch
                // waits for isFinishLoading.
                if (!isGettingPreviousMessage) {

                    // Loads more only with the top row visible and at least 20 rows counted, the
                    // header included, e.g. 19 messages plus the header make 20.
                    boolean loadMore =  (firstVisibleItem == 0) && (totalItemCount >= pagingLimit);
                    // Also requires that no load is queued, that older rows remain and that
                    // listViewScrollState has already reached 1.
                    if (loadMore && !isLoading && !isLastItem && (listViewScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) ) {

                        Log.i(tag, "firstVisibleItem = " + firstVisibleItem + ", totalItemCount = " + totalItemCount);

                        // The spinner shows and isLoading is set before the delayed load, so later
                        // scroll callbacks cannot queue a second one.
                        loadingImage.setVisibility(View.VISIBLE);

                        isLoading = true;

                        mHandler.postDelayed(mRunnable, 1000);

                    } else {
                        // Any callback that does not start a load moves the state to 1, which arms
                        // the next top-of-list scroll.
                        Log.i(tag, "listViewScrollState = 1");
                        listViewScrollState = 1;
                    }

                } else if (isFinishLoading) {

                    // Both flags are cleared first so the position is restored once per load.
                    isGettingPreviousMessage = false;
                    isFinishLoading = false;

                    if (unread > 0) {

                        chatInboxList.clearFocus();
                        chatInboxList.post(new Runnable() {
                            @Override
                            public void run() {
                                // Jumps to the first unread row: size - unread + header, e.g. 30
                                // rows, 5 unread, 1 header gives position 26, the row at list
                                // index 25.
                                chatInboxList.setSelection(chatInboxListItems.size() - unread + chatInboxList.getHeaderViewsCount());
                                Log.i(tag, "chatInboxList.setSelection(chatInboxListItems.size() - unseenMessage + chatInboxList.getHeaderViewsCount()) = " + (chatInboxListItems.size() - unread + chatInboxList.getHeaderViewsCount()));
                            }
                        });

                    } else {

                        chatInboxList.clearFocus();

                        // After the first page, selecting position size lands on the last message
                        // because the header shifts positions by one.
                        if(initialStart == 0) {
                            chatInboxList.post(new Runnable() {
                                @Override
                                public void run() {
                                    chatInboxList.setSelection(chatInboxListItems.size());
                                    Log.i(tag, "chatInboxList.setSelection(chatInboxListItems.size()) = " + chatInboxListItems.size());
                                }
                            });
                        } else {
                            chatInboxList.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After an older page, keeps the previous top message in
                                    // place: e.g. 40 rows, initialStart 20, header 1 gives
                                    // position 21, which is list index 20.
                                    chatInboxList.setSelection(chatInboxListItems.size() - initialStart + chatInboxList.getHeaderViewsCount());
                                    Log.i(tag, "chatInboxList.setSelection(chatInboxListItems.size() - setSelection(chatInboxListItems.size() - initialStart + chatInboxList.getHeaderViewsCount()) = " + (chatInboxListItems.size() - initialStart + chatInboxList.getHeaderViewsCount()));
                                }
                            });
                        }
                    }
                }
            }
        });

        // Counts unread rows for the room, or for the tag when the room id is empty; the first
        // page uses this count to widen its limit.
        if(!chatroomID.equals("")) {

            unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND msg_unread = 1");
            Log.i(tag, "unseenMessage = " + unread);

        } else if(!tagID.equals("")) {

            unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID) + " AND msg_unread = 1");
            Log.i(tag, "unseenMessage = " + unread);

        } else {
            unread = 0;
        }

        // The adapter wraps the same list object the loaders fill, so changes show after
        // notifyDataSetChanged without creating a new adapter.
        adapter = new ChatInboxAdapter(this.chatInboxListItems, application.getApplicationContext(), searchString);

        // Passes room type, unread count and selection mode so rows can be drawn before any data
        // is loaded.
        adapter.setChatroomType(chatroomType);
        adapter.setUnread(unread);
        adapter.setSelectionAction(selectionAction);
        chatInboxList.setAdapter(adapter);

        // Records the current visible window height as the baseline the layout listener compares
        // with.
        Rect rectangle= new Rect();
        Window window= getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        originalHeight = rectangle.bottom - rectangle.top;
        tempHeight = originalHeight;

        // Moves the button state and popup together: null opens the popup, Emoji closes popup and
        // keyboard, Keyboard switches to emoji and EmojiKeyboard back to keyboard.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(tag, "button status = " + getButtonStatus());
                // A null state means neither popup nor keyboard is in use.
                if (getButtonStatus() == null) {

                    setButtonStatus("Emoji");
                    Log.i(tag,"change arrow down 1");
                    emojiButton.setBackgroundResource(R.drawable.arrow_down);
                    emojiPopup.toggle();
                    Log.i(tag, "1) emoji Height = " + emojiKeyboardHeight + ", chat Height = " + chatInboxBody.getHeight());

                } else if (getButtonStatus() == "Emoji") {

                    // Closing from Emoji also hides the keyboard so both are down.
                    setButtonStatus(null);
                    Log.i(tag,"change emoji 2");
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    emojiPopup.dismiss();
                    closeKeyboard();
                    Log.i(tag, "2) emoji Height = " + emojiKeyboardHeight + ", chat Height = " + chatInboxBody.getHeight());

                } else if (getButtonStatus() == "Keyboard") {

                    // From Keyboard the popup takes the keyboard's place and the icon becomes a
                    // keypad.
                    setButtonStatus("EmojiKeyboard");
                    Log.i(tag,"change keypad 3");
                    emojiButton.setBackgroundResource(R.drawable.keypad);
                    emojiPopup.toggle();
                    Log.i(tag, "3) emoji Height = " + emojiKeyboardHeight + ", chat Height = " + chatInboxBody.getHeight());

                } else if (getButtonStatus() == "EmojiKeyboard") {

                    // Toggling back puts the soft keyboard in place of the popup and restores the
                    // emoji icon.
                    setButtonStatus("Keyboard");
                    Log.i(tag,"change emoji 4");
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    emojiPopup.toggle();
                    Log.i(tag, "4) emoji Height = " + emojiKeyboardHeight + ", chat Height = " + chatInboxBody.getHeight());

                }
            }
        });

        // Follow keyboard and emoji popup changes through the visible window height
        chatInboxBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The fragment may already be detached
                if (getActivity() == null) {
                    return;
                }
                // Measured on every layout pass; only a change against tempHeight is acted on.
                int usableHeight = computeUsableHeight();

                Log.i(tag, "usableHeight = " + usableHeight + ", tempHeight = " + tempHeight + ", buttonStatus = " + getButtonStatus());

                // Growth in visible height means the soft keyboard went away, so the chat bar is
                // shown and the button state adjusted.
                if (usableHeight != tempHeight) {

                    if (usableHeight > tempHeight) {
                        // Keyboard disappears

                        chatBar.setVisibility(View.VISIBLE);

                        // A pending switch to emoji completes now that the keyboard is gone; a
                        // toggle failure is only printed.
                        if (getButtonStatus() == "ChangeToEmojiKeyboard") {

                            setButtonStatus("EmojiKeyboard");

                            try {
                                emojiPopup.toggle();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            setKeyboardVisible(false);
                        } else if (getButtonStatus() == "Emoji") {

                            // The emoji popup closed with the keyboard, so the state goes back to
                            // null.
                            emojiButton.setBackgroundResource(R.drawable.emoji);
                            setButtonStatus(null);

                            setKeyboardVisible(false);
                        } else if (getButtonStatus() == "Keyboard" || getButtonStatus() == "EmojiKeyboard") {

                            // After a keyboard or emoji-keyboard close, the state becomes Keyboard
                            // and the visible flag is set true.
                            emojiButton.setBackgroundResource(R.drawable.emoji);
                            setButtonStatus("Keyboard");

                            setKeyboardVisible(true);
                        }

                    }
                    // Updated on rise and fall alike, so the next pass compares with the latest
                    // height.
                    tempHeight = usableHeight;
                }

                // Business rooms never show camera or file attach, re-applied on each layout pass.
                if(chatroomType.equals("business")) {
                    attachCamera.setVisibility(View.GONE);
                    attachFile.setVisibility(View.GONE);
                }
            }
        });

        // Fix emoji size as same as text size
        chatBox.setEmojiSize((int)(chatBox.getTextSize() * 1.5));
        // Taking focus brings up the keyboard handling unless the emoji popup is open.
        chatBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    if (getButtonStatus() != "Emoji") {

                        handleKeyboardPopup();
                    }
                }

            }
        });

        // A tap on the already focused box also brings the keyboard handling back.
        chatBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKeyboardPopup();
            }
        });

        // While a finger is down the parent may not steal the gesture, so the box can scroll its
        // own text; release on ACTION_UP.
        chatBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets the normal EditText touch handling run.
                return false;
            }
        });


        // Both room types start with the no-post button, and attach buttons hidden, before any
        // text is typed.
        if(chatroomType.equals("business"))
        {
            chatNoPostButton.setVisibility(View.VISIBLE);
        }else {
            chatNoPostButton.setVisibility(View.VISIBLE);
        }
        attachFile.setVisibility(View.GONE);
        attachCamera.setVisibility(View.GONE);

        // Switches send buttons with text length, sends typing states, and saves the draft per
        // chatroom.
        chatBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Each edit shows the post button and disables recording, for both room types.
                if(chatroomType.equals("business"))
                {
                    chatRecordButton.setVisibility(View.GONE);
                    chatRecordButton.setEnabled(false);
                    chatPostButton.setVisibility(View.VISIBLE);
                }
                else {
                    chatRecordButton.setVisibility(View.GONE);
                    chatRecordButton.setEnabled(false);
                    chatPostButton.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Business rooms only switch buttons; no chat states are sent.
                if(chatroomType.equals("business"))
                {
                    if (chatBox.getText().toString().length() > 0) {

                        chatPostButton.setVisibility(View.VISIBLE);
                        chatNoPostButton.setVisibility(View.GONE);

                    } else {

                        chatPostButton.setVisibility(View.GONE);
                        chatNoPostButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // The first non-empty change of a burst sends composing and re-arms isContinue
                    // and isSetSent.
                    if (chatBox.getText().toString().length() > 0) {
                        if (!isTyping) {
                            sendChatStatus(ChatState.composing);
                            isTyping = true;
                            isContinue = true;
                            isSetSent = false;
                        }
                        // isContinue is true only between this reset and afterTextChanged, so only
                        // the first change of a burst shows the post button here;
                        // beforeTextChanged shows it on every change.
                        if (isContinue) {
                            chatPostButton.setVisibility(View.VISIBLE);
                        }
                        chatNoPostButton.setVisibility(View.GONE);
                    } else {
                        chatPostButton.setVisibility(View.GONE);
                        chatNoPostButton.setVisibility(View.VISIBLE);
                    }
                }

                // Typing while exactly one message is selected turns that selection into a reply.
                if (adapter.getSelectedCount() == 1) {
                    replyMessage();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Business tag screens have no chatroom id, so no chat state and no draft are
                // stored.
                if(chatroomID.equals("")) {
                    return;
                }
                /*set composing stanza*/
                if (chatBox.getText().toString().length() == 0) {

                    // Emptied text sends paused right away and marks it sent, so the timer will
                    // not repeat it.
                    sendChatStatus(ChatState.paused);
                    isTyping = false;
                    isSetSent = true;
                } else {
                    Log.i(tag, "uuqq");
                    // Non-empty text lets the timer task send paused on its next tick.
                    isContinue = false;
                }

                // Draft stored under the chatroom id; onViewCreated restores it next time.
                application.setLastTypedMessage(chatroomID, chatBox.getText().toString());
            }
        });

        // Stores the message locally, then sends it through MainActivity by room type, or marks
        // the room pending without a connection.
        chatPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while a block or unblock request is running.
                if(isProcessing) {
                    return;
                }

                // Trimmed only for the empty check and sending; the length limit below measures
                // the untrimmed text.
                String content = chatBox.getText().toString().trim();

                // Paused is sent even when the send is then refused.
                sendChatStatus(ChatState.paused);
                isTyping = false;

                // A blocked peer gets an unblock prompt in place of sending.
                if (blocked) {

                    Log.i(tag, "blocked send message");

                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Unblock");
                    ((MainActivity) getActivity()).displayConfirmationDialog(getString(R.string.chat2_dialog_msg_unblock_to_send_again), "", getString(R.string.chat2_inbox_hide_btn_unblock), bundle);

                } else if (content.length() > 0) {

                    // Sending marks every loaded message read and clears the unread divider.
                    for (int i = 0; i < chatInboxListItems.size(); i++) {
                        chatInboxListItems.get(i).setUnread(false);
                    }
                    unread = 0;
                    adapter.setUnread(unread);

                    // More than 3500 characters is refused with a dialog, e.g. 3501 characters;
                    // the draft stays in the box.
                    if (chatBox.getText().toString().length() > 3500) {

                        ((MainActivity) getActivity()).displayCommonDialog(getString(R.string.chat2_dialog_msg_too_long_msg), null);

                        // Business rooms fall back to the no-post button, others to the record
                        // button.
                        if(chatroomType.equals("business"))
                        {
                            chatNoPostButton.setVisibility(View.VISIBLE);
                            chatPostButton.setVisibility(View.GONE);
                        }
                        else{
                            chatRecordButton.setVisibility(View.VISIBLE);
                            chatPostButton.setVisibility(View.GONE);
                        }

                    } else {

                        // Milliseconds now; the add methods divide by 1000 and store seconds.
                        long timestamp = System.currentTimeMillis();

                        // Stays 0 when a reply insert throws, and that 0 is still passed on to the
                        // send call.
                        long newChatID = 0;

                        // A visible reply bar means the new row carries the quoted message's data.
                        if (chatReply.getVisibility() == View.VISIBLE) {

                            try {
                                newChatID = addInboxChatReplyItems(content, timestamp, type, originalMsg, msgID, sender,media);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Plain message insert returns the new local row id, which the send
                            // calls need to update the row later.
                            newChatID = addInboxChatItems(content, timestamp);
                            Log.i(tag, "send1");
                        }

                        Log.i(tag, "newChatID = " + newChatID);

                        // Sends by room type only with a connection; otherwise the row is left
                        // pending.
                        if (networkConnection.checkConnection()) {

                            Log.d(tag, "Have connetion when sending");
                            if (chatroomType.equals("group")) {

                                ((MainActivity)getActivity()).sendMessageToGroupChatroom(newChatID, chatroomID, content);

                            } else if (chatroomType.equals("business")) {
                                // Business messages go to the part of tagID before the first "#",
                                // e.g. "abc#def" sends to "abc".
                                String tagIDForBusiness[] = tagID.split("#");
                                ((MainActivity) getActivity()).sendMessageToBusinessChatroom(newChatID, tagIDForBusiness[0], content, departmentName);
                            } else {
                                // Private reply sends the quoted fields too, then hides the bar
                                // and clears originalMsg, msgID and sender.
                                if(chatReply.getVisibility() == View.VISIBLE) {
                                    Log.i(tag,"check=>"+msgID);
                                    Log.i(tag, "check=>1");
                                    ((MainActivity) getActivity()).sendReplyMessageToPrivateChatroom(newChatID, chatroomID, content, type, msgID, sender, originalMsg, media);
                                    try{
                                        chatReply.setVisibility(View.GONE);
                                        originalMsg = "";
                                        msgID = "";
                                        sender = "";
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.i(tag, "send2");
                                    ((MainActivity) getActivity()).sendMessageToPrivateChatroom(newChatID, chatroomID, content);
                                }
                            }
                        } else {

                            // Offline path: clears isProcessing and marks the chatroom as pending,
                            // not sent and not delivered.
                            Log.d(tag, "No connetion when sending");

                            isProcessing = false;

                            final String sql = "UPDATE chatroom SET chatroom_is_pending = 1, chatroom_is_sent = 0, chatroom_is_delivered =0 WHERE chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
                            DatabaseHelper.freeStyleSelect(sql);
                        }

                        // Clearing the box fires the text watcher, which sends paused again and
                        // saves an empty draft.
                        chatBox.setText("");
                        // Any selection made during the reply ends with the send.
                        adapter.clearSelections();
                        adapter.setSelectionAction(false);
                    }
                } else {
                    // Empty text only closes the reply bar.
                    isProcessing = false;
                    if (chatReply.getVisibility() == View.VISIBLE) {
                        chatReply.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Restores a saved draft, with the cursor at its end.
        if (!chatroomID.equals("")) {

            if (application.getLastTypedMessageList().get(chatroomID) != null) {

                chatBox.setText(application.getLastTypedMessageList().get(chatroomID));
                chatBox.setSelection(application.getLastTypedMessageList().get(chatroomID).length());
                // requestFocus triggers handleKeyboardPopup, which sets the state to Keyboard; the
                // null that follows overrides it.
                chatBox.requestFocus();
                setButtonStatus(null);
            }
        }

        Log.i(tag, "chatroomID => " + chatroomID);
        // An empty list means the first view of this room, so the first page is loaded; a list
        // kept from before only gets its unread state cleared.
        if (chatInboxListItems.size() == 0) {

            // Marks the load as pending so the scroll listener restores position when it finishes.
            isGettingPreviousMessage = true;
            loadChatHistory();

        } else {
            updateLocalUnseenContent();
        }

        // Returning to this screen allows forwarding again.
        isNextPageClicked = false;

        // Forward the message
        if (forwardMessage.size() > 0) {

            // Have connection for sending
            if (networkConnection.checkConnection()) {

                // Forwarded messages count as activity, so all loaded rows are marked read.
                if (chatInboxListItems.size() > 0) {
                    for (int i = 0; i < chatInboxListItems.size(); i++) {
                        chatInboxListItems.get(i).setUnread(false);
                    }
                }

                // Each non-empty trimmed text becomes its own stored row and send; group rooms use
                // the group send, every other type the private send.
                for (int i = 0; i < forwardMessage.size(); i++) {
                    String content = forwardMessage.get(i).trim();
                    if (content.length() > 0) {

                        unread = 0;
                        adapter.setUnread(unread);

                        long timestamp = System.currentTimeMillis();
                        long newChatID = addInboxChatItems(content, timestamp);

                        if (chatroomType.equals("group")) {
                            ((MainActivity) getActivity()).sendMessageToGroupChatroom(newChatID, chatroomID, content);
                        } else {
                            ((MainActivity) getActivity()).sendMessageToPrivateChatroom(newChatID, chatroomID, content);
                        }
                    }
                }

                // Cleared only after sending; with no connection the texts stay queued in the
                // fragment.
                forwardMessage.clear();
            }
        }

    }

    /**
     * Inflates the more-options menu and shows items by selection mode and room type;
     * invalidateOptionsMenu calls elsewhere rebuild it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");


        inflater.inflate(R.menu.fragment_chat_inbox_more_option, menu);
        MenuItem moreOption = menu.findItem(R.id.moreOption);
        MenuItem addToContact = menu.findItem(R.id.addToContact);
        MenuItem viewContact = menu.findItem(R.id.viewContact);
        MenuItem viewBusiness = menu.findItem(R.id.viewBusiness);
        MenuItem muteNotification = menu.findItem(R.id.muteNotification);
        MenuItem clearChat = menu.findItem(R.id.clearChat);
        MenuItem delete = menu.findItem(R.id.delete);
        MenuItem forward = menu.findItem(R.id.forward);

        // Delete and forward items appear only for their own selection action.
        if (selectionActionType.equals(DELETE)) {
            // Show delete
            delete.setVisible(true);
        } else {
            // Not show delete
            delete.setVisible(false);
        }
        if (selectionActionType.equals(FORWARD)) {
            // Show forward
            forward.setVisible(true);
        } else {
            // Not show forward
            forward.setVisible(false);
        }

        // Private rooms choose between add-to-contact and view-contact from the contact lookup.
        if (chatroomType.equals("private")) {

            String fullNumberRaw = chatroomID.split("\\@")[0];
            String sqlFindContact = "SELECT phone_number FROM contactlist WHERE phone_number = " + DatabaseUtils.sqlEscapeString(fullNumberRaw);

            ArrayList<ArrayList> contactListResults = new ArrayList<ArrayList>();
            contactListResults = db.freeStyleSelect(sqlFindContact);

            // With no contact row found the add item shows; a found row with a null number hides
            // it.
            boolean showContactRow = true;
            if (!contactListResults.isEmpty()) {

                // A stored number equal to the local part counts as an existing contact.
                if (contactListResults.get(0).get(0) != null) {

                    String number = contactListResults.get(0).get(0).toString();
                    if (fullNumberRaw.equals(number)) {
                        // Contact already on contact list
                        showContactRow = false;
                    } else {
                        // Contact not in contact list
                        showContactRow = true;
                    }
                } else {
                    showContactRow = false;
                }
            }

            if (showContactRow) {
                addToContact.setVisible(true);
                viewContact.setVisible(false);

                viewBusiness.setVisible(false);

                muteNotification.setVisible(true);

                clearChat.setVisible(true);

            } else {
                viewContact.setVisible(true);
                addToContact.setVisible(false);

                viewBusiness.setVisible(false);

                muteNotification.setVisible(true);

                clearChat.setVisible(true);
            }
        } else if (chatroomType.equals("business")) {
            addToContact.setVisible(false);
            viewContact.setVisible(false);

            viewBusiness.setVisible(true);

            muteNotification.setVisible(true);

            clearChat.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles the menu actions; delete and forward act on rows whose Chat objects are marked
     * selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        switch(item.getItemId())
        {
            case R.id.delete:

                // Needs a room or tag and at least one selection, else the tap is consumed without
                // effect.
                if ((chatroomID.equals("") && tagID.equals(""))|| selectedItemsNo < 1) {
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);

                // Plural text for several rows, singular text for one.
                if (selectedItemsNo > 1) {
                    builder.setMessage(getString(R.string.chat2_dialog_msg_delete_multiple_msg));
                } else {
                    builder.setMessage(getString(R.string.chat2_dialog_msg_delete_single_msg, selectedItemsNo));
                }

                // On confirm: shows a one-second loading dialog, leaves selection mode, removes
                // selected rows locally and from the database, and updates the chatroom summary.
                builder.setPositiveButton(R.string.all_dialog_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Show loading for 1 seconds
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).displayLoadingDialog(null);
                            // The dismiss is posted so the dialog shows for a fixed second
                            // whatever the delete takes.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).dismissLoadingDialog();
                                    }
                                }
                            }, 1000);

                            // Selection mode ends before the menu is invalidated, so the rebuilt
                            // menu hides delete.
                            selectionAction = false;
                            selectionActionType = "";
                            unread = 0;
                            ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            ((MainActivity) getActivity()).invalidateOptionsMenu();
                            ((MainActivity) getActivity()).displayReceiverInfo(name, image, defaultColor, departmentName, chatroomType, selectionAction);
                            ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                            // The input bar comes back as selection mode ends.
                            chatBar.setVisibility(View.VISIBLE);
                            emojiPopup.dismiss();
                            disableChatBar.setVisibility(View.GONE);

                            // Copies the list, then rebuilds the shared list from unselected rows
                            // so the adapter keeps the same object.
                            ArrayList<Chat> chatInboxListTempItems = new ArrayList<>();
                            chatInboxListTempItems.addAll(chatInboxListItems);
                            chatInboxListItems.clear();

                            // Selected row ids joined as "12, 15" for the IN clause.
                            String selectedIDs = "";

                            // Summary values come from the last kept row; latestSenderName is
                            // never reassigned here, so the stored sender name is empty.
                            String latestContent = "";
                            String latestSenderID = "0";
                            String latestSenderName = "";
                            long latestTimestamp = 0;

                            for (int i = 0; i < chatInboxListTempItems.size(); i++) {
                                // Unselected rows keep their order, and the last one seen becomes
                                // the room's latest message.
                                if (!chatInboxListTempItems.get(i).isSelected()) {
                                    // Keep unselected messages and remember the last one
                                    chatInboxListItems.add(chatInboxListTempItems.get(i));

                                    latestContent = chatInboxListTempItems.get(i).getContent();
                                    latestSenderID = chatInboxListTempItems.get(i).getSenderID();
                                    latestTimestamp = chatInboxListTempItems.get(i).getTimestamp();
                                } else {
                                    if (!selectedIDs.equals("")) {
                                        selectedIDs += ", ";
                                    }
                                    selectedIDs += chatInboxListTempItems.get(i).getRowID();
                                }
                            }

                            // If every loaded row was removed and older rows may exist, one older
                            // page is loaded so the screen is not left blank.
                            if (chatInboxListItems.size() == 0 && !isLastItem) {

                                // Older page: 8 columns, id below smallestMsgID, newest 20 first.
                                String sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND id < " + smallestMsgID + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;

                                ArrayList<ArrayList> results = new ArrayList<ArrayList>();
                                results = db.freeStyleSelect(sql);

                                if (!results.isEmpty()) {

                                    for (int i = 0; i < results.size(); i++) {

                                        try {

                                            Log.i(tag, i + ") " + String.valueOf(results.get(i)));

                                            Chat newChatContent = new Chat();
                                            // Columns are read by position in the select list: id,
                                            // room, content, sender id, sender name, timestamp,
                                            // unread, sent.
                                            newChatContent.setRowID(Long.valueOf(results.get(i).get(0).toString()));

                                            newChatContent.setChatroomID(results.get(i).get(1).toString());
                                            newChatContent.setContent(results.get(i).get(2).toString());
                                            newChatContent.setSenderID(results.get(i).get(3).toString());
                                            newChatContent.setSenderName(results.get(i).get(4).toString());

                                            newChatContent.setTimestamp(Long.valueOf(results.get(i).get(5).toString()));
                                            Log.i(tag, "" + i + ") " + newChatContent.getTimestamp());

                                            String date = DateTimeFormatting.getDate(newChatContent.getTimestamp());
                                            String time = DateTimeFormatting.getTime(newChatContent.getTimestamp());
                                            Log.i(tag, "" + i + ") " + date);
                                            Log.i(tag, "" + i + ") " + time);
                                            newChatContent.setDate(date);

                                            newChatContent.setTime(time);
                                            newChatContent.setUnread(false);

                                            // Sent flag is stored as "1"; anything else counts as
                                            // unsent.
                                            if (results.get(i).get(7).toString().equals("1")) {
                                                newChatContent.setSent(true);
                                            } else {
                                                newChatContent.setSent(false);
                                            }

                                            // Keeps the loaded-id bounds current so later older
                                            // and newer queries line up.
                                            if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
                                                smallestMsgID = newChatContent.getRowID();
                                            }
                                            if (biggestMsgID < newChatContent.getRowID()) {
                                                biggestMsgID = newChatContent.getRowID();
                                            }

                                            Log.i(tag, "1 smallestMsgID = " + smallestMsgID);
                                            Log.i(tag, "1 biggestMsgID = " + biggestMsgID);

                                            chatInboxListItems.add(newChatContent);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Sort the item by timestamp order
                                    Collections.sort(chatInboxListItems, new Comparator<Chat>() {
                                        @Override
                                        public int compare(Chat lhs, Chat rhs) {
                                            return compareTimestamp(lhs, rhs);
                                        }

                                        public int compareTimestamp(Chat lhs, Chat rhs) {

                                            long left = lhs.getTimestamp();
                                            long right = rhs.getTimestamp();

                                            // Compare by left
                                            if (left > right) {
                                                // Returning higher value ranks more
                                                return 1;
                                            } else if (left == right) {
                                                // Return same value if they are equal
                                                return 0;
                                            } else {
                                                // Returning lower value lower rank
                                                return -1;
                                            }
                                        }
                                    });

                                    // latest message
                                    latestContent = chatInboxListItems.get(chatInboxListItems.size() - 1).getContent();
                                    latestSenderID = chatInboxListItems.get(chatInboxListItems.size() - 1).getSenderID();
                                    latestTimestamp = chatInboxListItems.get(chatInboxListItems.size() - 1).getTimestamp();

                                    // Counts the refilled page in the paging offset.
                                    start += pagingLimit;

                                    // Unread is recounted from the database, since the refilled
                                    // rows are all shown as read.
                                    unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND msg_unread = 1");
                                }
                            }

                            // Adapter gets the final unread count and selection state before
                            // redrawing.
                            adapter.setUnread(unread);
                            adapter.setSelectionAction(selectionAction);
                            adapter.notifyDataSetChanged();

                            // Clears the room's unread count and sets its last message to the
                            // latest kept or refilled row.
                            String unreadChatroomSQL = "UPDATE chatroom SET chatroom_unread = 0, chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(latestContent) + ", chatroom_last_msg_sender_id = " + DatabaseUtils.sqlEscapeString(latestSenderID) + ", chatroom_last_msg_sender_name = " + DatabaseUtils.sqlEscapeString(latestSenderName) + ", chatroom_last_msg_timestamp = " + latestTimestamp + " WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
                            DatabaseHelper.freeStyleQuery(unreadChatroomSQL);

                            // Delete message
                            final String deleteMessageSQL = "DELETE FROM chat WHERE id IN (" + selectedIDs + ")";
                            // Removes the selected rows by local id after the summary update.
                            DatabaseHelper.freeStyleQuery(deleteMessageSQL);

                            // Update to refresh message
                            ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", null);
                        }
                    }
                });
                // Cancel only closes the dialog; selection mode stays on.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                return true;
            // Collects selected contents in list order and opens the forward screen with them.
            case R.id.forward:
                // Ignored while navigation is already under way or nothing is selected.
                if (isNextPageClicked || selectedItemsNo < 1) {
                    return true;
                }

                ArrayList<String> forwardMessageCollection = new ArrayList<String>();
                for (int i = 0; i < chatInboxListItems.size(); i++) {
                    if (chatInboxListItems.get(i).isSelected()) {
                        forwardMessageCollection.add(chatInboxListItems.get(i).getContent());
                    }
                }

                // Set before navigating so a second tap cannot open the screen twice.
                isNextPageClicked = true;

                Bundle bundle = new Bundle();
                bundle.putString("parentFragment", "Chat Inbox");
                bundle.putStringArrayList("forwardMessage", forwardMessageCollection);
                ((MainActivity) getActivity()).callFragment("Forward Chatroom", bundle);
                return true;
            case R.id.more:
                return true;
            // Opens the system add-contact screen, same as the add button.
            case R.id.addToContact:
                setPhoneNo();
                return true;
            // Passes only the chatroom id to the mute dialog.
            case R.id.muteNotification:
                Bundle mutebundle = new Bundle();
                mutebundle.putString("chatroomID", chatroomID);
                ((MainActivity) getActivity()).displayMuteNotification(mutebundle);
                return true;
            // Both room types show the same confirmation, tagged "Clear" in the bundle handed to
            // MainActivity.
            case R.id.clearChat:

                if (chatroomType.equals("private")) {
                    if (getActivity() != null) {
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("type", "Clear");
                        ((MainActivity) getActivity()).displayConfirmationDialog(getString(R.string.tag_info_dialog_msg_clear_msg_confirmation), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_clear), bundle1);
                    }
                } else {
                    if (getActivity() != null) {
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("type", "Clear");
                        ((MainActivity) getActivity()).displayConfirmationDialog(getString(R.string.tag_info_dialog_msg_clear_msg_confirmation), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_clear), bundle1);
                    }
                }

                return true;
            // Contact profile is keyed by the chatroom address.
            case R.id.viewContact:
                ((MainActivity) getActivity()).toContactProfileActivity(chatroomID);
                return true;
            case R.id.viewBusiness:
                ((MainActivity) getActivity()).toBusinessDetailActivity("Chat Inbox",uuid,null);
                return true;
            // Unhandled ids go to the default handler.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Marks all messages of this room, or this tag, read in the database, then asks MainActivity
     * to refresh and redraws the list.
     */
    public void updateLocalUnseenContent() {

        // Private rooms zero unread on both chat rows and the chatroom row.
        if (chatroomType.equals("private")) {

            String unreadChatroomSQL = "UPDATE chat SET msg_unread = 0 WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
            DatabaseHelper.freeStyleQuery(unreadChatroomSQL);

            String unreadChatroomSQL1 = "UPDATE chatroom SET chatroom_unread = 0, chatroom_read_status = 1 WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
            DatabaseHelper.freeStyleQuery(unreadChatroomSQL1);

        } else if (chatroomType.equals("business")) {

            // Business tags zero the tag's messages and the tag row first.
            String unreadTagSQL = "UPDATE chat SET msg_unread = 0 WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID);
            DatabaseHelper.freeStyleQuery(unreadTagSQL);

            String unreadTagSQL1 = "UPDATE tag SET tag_unread = 0, tag_read_status = 1 WHERE tag_id = " + DatabaseUtils.sqlEscapeString(tagID);
            DatabaseHelper.freeStyleQuery(unreadTagSQL1);

            // Chatroom id is the tagID part before the first "#", e.g. "abc#def" gives "abc".
            String IDs[] = tagID.split("\\#");
            String chatroomID = IDs[0];

            // The business chatroom is marked read only when no tag of that business still has
            // tag_read_status 0; with one unread tag left it stays unread.
            if (DatabaseHelper.dbCountRecords("tag", "business_uuid = " + DatabaseUtils.sqlEscapeString(uuid) + " AND tag_read_status = 0") == 0) {
                String unreadChatroomSQL1 = "UPDATE chatroom SET chatroom_unread = 0, chatroom_read_status = 1 WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
                DatabaseHelper.freeStyleQuery(unreadChatroomSQL1);
            }
        }

        // Update to refresh message
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", null);
        }

        // Redraws only when there are rows; an empty list has nothing to mark.
        if (chatInboxListItems.size() > 0) {
            adapter.setSelectionAction(selectionAction);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one page of history into the shared list, advances start, recounts unread and flags
     * completion for the scroll listener.
     */
    public void loadChatHistory() {

        // initialStart keeps start as it was before this page, so the scroll listener can restore
        // position after older rows are prepended.
        Log.i(tag, "loadChatHistory()");

        // Select old message number for scrolling more
        initialStart = start;

        // Clear all data on results first before load for first time only
        if (start == 0) {
            // The first page replaces whatever the list held.
            chatInboxListItems.clear();
        }

        // Normal transcript mode only follows new rows when the list is already at the bottom, so
        // prepending older rows does not jump the view.
        chatInboxList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // No query is built for room types other than private and business.
        String sql = "";
        // First page with unread rows uses LIMIT offset, count with count start + unread + 20,
        // e.g. 5 unread gives LIMIT 0, 25, enough to show every unread row plus 20 before them.
        if (start == 0 && unread > 0) {

            // Private queries select the delivered column as a sixteenth column.
            if (chatroomType.equals("private")) {
                sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted, msg_delivered FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " ORDER BY msg_timestamp DESC LIMIT " + start + ", " + String.valueOf(start + unread + pagingLimit);
            } else if (chatroomType.equals("business")) {
                sql = "SELECT id, msg_tag_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID) + " ORDER BY msg_timestamp DESC LIMIT " + start + ", " + String.valueOf(start + unread + pagingLimit);
            }

        } else if (start == 0) {

            // First page with nothing unread takes the newest 20.
            if (chatroomType.equals("private")) {
                sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted, msg_delivered FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;
            } else if (chatroomType.equals("business")) {
                sql = "SELECT id, msg_tag_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID) + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;
            }

        } else {

            // Later pages bound by id below smallestMsgID with offset 0, so paging does not depend
            // on start.
            if (chatroomType.equals("private")) {
                sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted, msg_delivered FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND id < " + smallestMsgID + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;
            } else if (chatroomType.equals("business")) {
                sql = "SELECT id, msg_tag_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID) + " AND id < " + smallestMsgID + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;
            }
        }

        Log.i(tag, sql);

        // Results are read by row, then by column in select order.
        ArrayList<ArrayList> results = new ArrayList<ArrayList>();
        results = db.freeStyleSelect(sql);

        Log.i(tag, "results.size() = " + results.size());
        Log.i(tag, "eeee=>" + results);
        // An empty result means no older rows, handled in the else branch.
        if (!results.isEmpty()) {

            for (int i = 0; i < results.size(); i++) {

                try {

                    Log.i(tag, i + ") " + results.get(i));

                    // Rows already in chatInboxListIDs are skipped, so overlapping pages add
                    // nothing twice.
                    if (!chatInboxListIDs.contains(results.get(i).get(0).toString())) {

                        Chat newChatContent = new Chat();
                        // A row that fails to parse is skipped by the catch below without stopping
                        // the loop.
                        newChatContent.setRowID(Long.valueOf(results.get(i).get(0).toString()));

                        newChatContent.setChatroomID(results.get(i).get(1).toString());
                        newChatContent.setContent(results.get(i).get(2).toString());
                        newChatContent.setSenderID(results.get(i).get(3).toString());
                        newChatContent.setSenderName(results.get(i).get(4).toString());

                        newChatContent.setTimestamp(Long.valueOf(results.get(i).get(5).toString()));
                        Log.i(tag, i + ") " + newChatContent.getTimestamp());

                        String date = DateTimeFormatting.getDate(newChatContent.getTimestamp());
                        String time = DateTimeFormatting.getTime(newChatContent.getTimestamp());
                        Log.i(tag, i + ") " + date);
                        Log.i(tag, i + ") " + time);
                        newChatContent.setDate(date);

                        newChatContent.setTime(time);
                        // Unread and sent are stored as "1" for true.
                        if (results.get(i).get(6).toString().equals("1")) {
                            newChatContent.setUnread(true);
                        } else {
                            newChatContent.setUnread(false);
                        }

                        if (results.get(i).get(7).toString().equals("1")) {
                            newChatContent.setSent(true);
                        } else {
                            newChatContent.setSent(false);
                        }

                        // Server message id, matched later by delivery, delete-for-everyone and
                        // incoming delete updates.
                        newChatContent.setID(results.get(i).get(8).toString());
                        Log.i(tag, "aa=>"+newChatContent.getID());
                        // Reply fields are copied only when present and non-empty.
                        if (results.get(i).get(9) != null && !results.get(i).get(9).toString().equals("")) {
                            newChatContent.setOriginalMsgID(results.get(i).get(9).toString());
                        }
                        if (results.get(i).get(10) != null && !results.get(i).get(10).equals("")) {
                            newChatContent.setOriginalMsgContent(results.get(i).get(10).toString());
                            Log.i(tag, "ttt=>"+newChatContent.getOriginalMsgContent());
                        }
                        if (results.get(i).get(11) != null && !results.get(i).get(11).toString().equals("")) {
                            newChatContent.setMsgType(results.get(i).get(11).toString());
                        }
                        if (results.get(i).get(12) != null && !results.get(i).get(12).toString().equals("")) {
                            newChatContent.setMsgFrom(results.get(i).get(12).toString());
                        }
                        // Empty media text is stored as null, same as a missing value.
                        if (results.get(i).get(13) != null) {
                            if (!results.get(i).get(13).toString().equals("")) {
                                newChatContent.setMedia(results.get(i).get(13).toString());
                            } else {
                                newChatContent.setMedia(null);
                            }
                        } else {
                            newChatContent.setMedia(null);
                        }

                        // Deleted rows stay in the list and are shown as deleted.
                        if (results.get(i).get(14).toString().equals("1")) {
                            newChatContent.setDeleted(true);
                        } else {
                            newChatContent.setDeleted(false);
                        }

                        // Only the private query selects column 15, so delivered is read only for
                        // private rooms.
                        if (chatroomType.equals("private") && results.get(i).get(15) != null) {
                            if (results.get(i).get(15).toString().equals("1")) {
                                newChatContent.setDelivered(true);
                            } else {
                                newChatContent.setDelivered(false);
                            }
                        }

                        // Bounds widen with each added row; 0 in smallestMsgID means unset.
                        if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
                            smallestMsgID = newChatContent.getRowID();
                        }
                        if (biggestMsgID < newChatContent.getRowID()) {
                            biggestMsgID = newChatContent.getRowID();
                        }

                        Log.i(tag, "1 smallestMsgID = " + smallestMsgID);
                        Log.i(tag, "1 biggestMsgID = " + biggestMsgID);

                        // The id is recorded with the row so later loads skip it.
                        chatInboxListIDs.add(String.valueOf(newChatContent.getRowID()));
                        chatInboxListItems.add(newChatContent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Sort the item by timestamp order
            Collections.sort(chatInboxListItems, new Comparator<Chat>() {
                // Sorts ascending by timestamp, oldest first, because the queries return newest
                // first.
                @Override
                public int compare(Chat lhs, Chat rhs) {
                    return compareTimestamp(lhs, rhs);
                }

                // Returns -1, 0 or 1 without subtracting, so large timestamp gaps cannot overflow
                // an int.
                public int compareTimestamp(Chat lhs, Chat rhs) {

                    long left = lhs.getTimestamp();
                    long right = rhs.getTimestamp();

                    // Compare by left
                    if (left > right) {
                        // Returning higher value ranks more
                        return 1;
                    } else if (left == right) {
                        // Return same value if they are equal
                        return 0;
                    } else {
                        // Returning lower value lower rank
                        return -1;
                    }
                }
            });

            // Increase the count
            if (start == 0 && unread > 0) {
                // First page with unread advances start by unread + 20, e.g. 5 + 20 = 25.
                this.start += unread + pagingLimit;
            } else {
                // Other pages advance start by the page size.
                this.start += pagingLimit;
            }

            // Recounts unread by tag for business rooms and by chatroom for others before the read
            // marks are written.
            if (chatroomType.equals("business")) {
                unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID) + " AND msg_unread = 1");
            } else {
                unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND msg_unread = 1");
            }

            Log.i(tag, "unseenMessage = " + unread);
            // Adapter redraw with the new rows and unread marker.
            adapter.setUnread(unread);
            adapter.setSelectionAction(selectionAction);
            adapter.notifyDataSetChanged();

            Log.i(tag, "chatInboxListItems.size() = " + chatInboxListItems.size() + ", start = " + start);
            Log.i(tag, "unseenMessage = " + unread);

            // Cleared focus so the list does not hold a row focused across the position change.
            chatInboxList.clearFocus();
            Log.i(tag, "initialStart = " + initialStart);

        } else {

            // Empty page: recounts unread by chatroom id and redraws.
            unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND msg_unread = 1");
            Log.i(tag, "unseenMessage = " + unread);

            adapter.setUnread(unread);
            adapter.setSelectionAction(selectionAction);
            adapter.notifyDataSetChanged();

            // Stops further load-more requests for this screen.
            isLastItem = true;
        }

        Log.i(tag, "1 chatInboxListItems.size() = " + chatInboxListItems.size());

        // isFinishLoading tells the next scroll callback to restore the position once.
        isLoading = false;
        isFinishLoading = true;

        // Hides the header spinner shown when the load was queued.
        loadingImage.setVisibility(View.GONE);

        // Marks everything read after the adapter got its count, so the unread marker still shows
        // this time.
        updateLocalUnseenContent();
    }

    /**
     * Appends rows newer than biggestMsgID, sorts, redraws and marks them read.
     */
    public void updateChatInboxContent() {

        Log.i(tag, "run?3");
        Log.i(tag, "updateChatInboxContent()");
        // Position captured before new rows arrive, for the end-of-list check below.
        int lastVisibleItem = chatInboxList.getLastVisiblePosition();

        // Normal mode so incoming rows do not force a scroll by themselves.
        chatInboxList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        String sql = "";
        if (chatroomType.equals("private")) {
            // Newer rows use id above biggestMsgID in ascending order, so ids still unknown to the
            // list come in.
            sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted  FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND id > " + biggestMsgID + " ORDER BY msg_timestamp ASC";
        } else if (chatroomType.equals("business")) {
            sql = "SELECT id, msg_tag_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_from, msg_reply_media, msg_deleted  FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID) + " AND id > " + biggestMsgID + " ORDER BY msg_timestamp ASC";
        }

        Log.i(tag, sql);

        ArrayList<ArrayList> results = new ArrayList<ArrayList>();
        results = db.freeStyleSelect(sql);

        Log.i(tag, "results.size() = " + results.size());

        if (!results.isEmpty()) {

            for (int i = 0; i < results.size(); i++) {

                try {

                    Log.i(tag, i + ") " + results.get(i));

                    // Same duplicate guard as the page loader.
                    if (!chatInboxListIDs.contains(results.get(i).get(0).toString())) {

                        Chat newChatContent = new Chat();
                        newChatContent.setRowID(Long.valueOf(results.get(i).get(0).toString()));

                        newChatContent.setChatroomID(results.get(i).get(1).toString());
                        newChatContent.setContent(results.get(i).get(2).toString());
                        newChatContent.setSenderID(results.get(i).get(3).toString());
                        newChatContent.setSenderName(results.get(i).get(4).toString());

                        newChatContent.setTimestamp(Long.valueOf(results.get(i).get(5).toString()));
                        Log.i(tag, i + ") " + newChatContent.getTimestamp());

                        String date = DateTimeFormatting.getDate(newChatContent.getTimestamp());
                        String time = DateTimeFormatting.getTime(newChatContent.getTimestamp());
                        Log.i(tag, i + ") " + date);
                        Log.i(tag, i + ") " + time);
                        newChatContent.setDate(date);

                        newChatContent.setTime(time);
                        // Rows fetched here are shown as read.
                        newChatContent.setUnread(false);

                        if (results.get(i).get(7).toString().equals("1")) {
                            newChatContent.setSent(true);
                        } else {
                            newChatContent.setSent(false);
                        }

                        newChatContent.setID(results.get(i).get(8).toString());
                        // Reply columns are copied as text directly here; a row that throws is
                        // skipped by the catch.
                        newChatContent.setOriginalMsgID(results.get(i).get(9).toString());
                        if (results.get(i).get(10) != null && !results.get(i).get(10).equals("")) {
                            newChatContent.setOriginalMsgContent(results.get(i).get(10).toString());
                        }
                        newChatContent.setMsgType(results.get(i).get(11).toString());
                        newChatContent.setMsgFrom(results.get(i).get(12).toString());
                        // Media is kept as stored text, even when empty.
                        if (results.get(i).get(13) != null) {

                            String media = results.get(i).get(13).toString();
                            Log.i(tag, "media=>" + media);
                            newChatContent.setMedia(media);
                        } else {
                            newChatContent.setMedia(null);
                        }

                        if (results.get(i).get(14).toString().equals("1")) {
                            newChatContent.setDeleted(true);
                        } else {
                            newChatContent.setDeleted(false);
                        }

                        // Extends the loaded-id bounds so the next call starts after these rows.
                        if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
                            smallestMsgID = newChatContent.getRowID();
                        }
                        if (biggestMsgID < newChatContent.getRowID()) {
                            biggestMsgID = newChatContent.getRowID();
                        }

                        Log.i(tag, "2 smallestMsgID = " + smallestMsgID);
                        Log.i(tag, "2 biggestMsgID = " + biggestMsgID);

                        Log.i(tag, "2 chatInboxListItems add " + newChatContent.getContent());

                        chatInboxListIDs.add(String.valueOf(newChatContent.getRowID()));
                        chatInboxListItems.add(newChatContent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Sort the item by timestamp order
            Collections.sort(chatInboxListItems, new Comparator<Chat>() {
                @Override
                public int compare(Chat lhs, Chat rhs) {
                    return compareTimestamp(lhs, rhs);
                }

                public int compareTimestamp(Chat lhs, Chat rhs) {

                    long left = lhs.getTimestamp();
                    long right = rhs.getTimestamp();

                    // Compare by left
                    if (left > right) {
                        // Returning higher value ranks more
                        return 1;
                    } else if (left == right) {
                        // Return same value if they are equal
                        return 0;
                    } else {
                        // Returning lower value lower rank
                        return -1;
                    }
                }
            });

            // Counts appended rows in start by the number fetched, duplicates included.
            this.start += results.size();
            // Unread drops to zero because these rows are marked read below.
            unread = 0;

            Log.i(tag, "unseenMessage = " + unread);
            adapter.setUnread(unread);
            adapter.setSelectionAction(selectionAction);
            adapter.notifyDataSetChanged();

            Log.i(tag, "lastVisibleItem = " + lastVisibleItem);
            // Moves to the end only when the earlier last visible position equals the new item
            // count.
            if (lastVisibleItem == chatInboxListItems.size()) {
                chatInboxList.setSelection(chatInboxListItems.size());
            }

            // Writes the read state and asks MainActivity to refresh.
            updateLocalUnseenContent();
        }

        Log.i(tag, "2 chatInboxListItems.size() = " + chatInboxListItems.size());
    }

    /**
     * Hides the soft keyboard using chatBox's window token.
     */
    public void closeKeyboard() {
        Log.i(tag,"closeKeyboard");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatBox.getWindowToken(), 0);
    }

    /**
     * Forced toggle shows the keyboard even without a direct touch, then focuses the box.
     */
    public void openKeyboard() {
        Log.i(tag,"openKeyboard");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInputFromWindow(chatBox.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

        chatBox.requestFocus();
    }

    /**
     * Height of the window area left visible, which shrinks while the soft keyboard covers part of
     * the screen.
     */
    private int computeUsableHeight() {

        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        return (r.bottom - r.top);
    }

    /**
     * Brings the keyboard mode in: window resizes, list sticks to the bottom, popup closes, state
     * becomes Keyboard.
     */
    private void handleKeyboardPopup() {
        if (getActivity() != null) {
            // Adjust-resize shrinks the layout above the keyboard, which is what the height
            // listener detects.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Always-scroll keeps the newest message visible while the list shrinks.
            chatInboxList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

            setKeyboardVisible(true);

            Log.i(tag,"change emoji 6");
            emojiButton.setBackgroundResource(R.drawable.emoji);
            emojiPopup.dismiss();
            setButtonStatus("Keyboard");
        }
    }

    /**
     * Returns the emoji button and popup to the closed state.
     */
    public void setEmojiButtonImage() {

        setButtonStatus(null);
        Log.i(tag,"change emoji 7");
        emojiButton.setBackgroundResource(R.drawable.emoji);
        emojiPopup.dismiss();
    }

    /**
     * Returns the current state; null means neither emoji nor keyboard is active.
     */
    public String getButtonStatus() {
        return buttonStatus;
    }

    /**
     * Logs old and new states to trace the button state machine.
     */
    public void setButtonStatus(String buttonStatus) {

        Log.i(tag, "old button status = " + this.buttonStatus);
        Log.i(tag, "new button status = " + buttonStatus);

        this.buttonStatus = buttonStatus;
    }

    /**
     * Visibility as last set by this fragment's handlers, not measured from the window.
     */
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    public void setKeyboardVisible(boolean keyboardVisible) {
        this.keyboardVisible = keyboardVisible;
    }

    /**
     * Walks the view tree and adds a touch listener to every view that is not a text box, button
     * or image button, so touching elsewhere closes input.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EmojiEditText) && !(view instanceof EditText) && !(view instanceof Button) && !(view instanceof ImageButton)) {

            // Replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // Closes emoji or keyboard before the event continues.
                    handleOnTouchEvent(v, event);
                    // Keep the chat bar visible after touching elsewhere while emoji is opened
                    chatBar.setVisibility(View.VISIBLE);
                    // Returning false lets the touched view still handle its own click.
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Recurses into each child, so a single call on the root covers the whole layout.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {

                View innerView = ((ViewGroup)view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * With the popup open, a touch whose position differs from emojiLocation resets the emoji
     * button; without it the keyboard closes.
     */
    private void handleOnTouchEvent(View v, MotionEvent event) {

        if (emojiPopup.isShowing()) {

            float x = event.getX();
            float y = event.getY();

            int[] emojiLocation = new int[2];

            if (x < emojiLocation[0] || x > emojiLocation[0] || y < emojiLocation[1] || y > emojiLocation[1]) {

                setEmojiButtonImage();
            }
        } else {

            closeKeyboard();
            setKeyboardVisible(false);
        }
    }

    /**
     * Stores an outgoing message as a new local row, adds it to the list and creates or updates
     * the chatroom row; returns the row id.
     */
    private long addInboxChatItems(String chat, long time) {

        // Insert here
        Chat newChatContent = new Chat();
        // Delivery time starts as now in seconds.
        long deliveredTime = System.currentTimeMillis() / 1000;
        long millisecond = time;
        Log.i(tag, "timestamp = " + millisecond);
        Log.i(tag, "send9");
        // Converts milliseconds to seconds, e.g. 12345678 ms gives 12345, matching stored
        // timestamps.
        long timestamp = millisecond / 1000;
        String date = DateTimeFormatting.getDate(timestamp);
        String inboxTime = DateTimeFormatting.getTime(timestamp);
        Log.i(tag, "date = " + date);
        Log.i(tag, "time = " + inboxTime);

        if (!chatroomID.equals("")) {
            newChatContent.setChatroomID(chatroomID);
        }

        // Tag rooms use the part before "#$" of tagID as chatroom id.
        if (!tagID.equals("")) {
            newChatContent.settagID(tagID);
            newChatContent.setChatroomID(tagID.split("#\\$")[0]);
        }

        newChatContent.setChatroomBelongID(application.getUsername());
        newChatContent.setChatroomType(chatroomType);
        newChatContent.setContent(chat);
        newChatContent.setSenderID(application.getUsername());
        newChatContent.setSenderName(application.getDisplayName());
        newChatContent.setTimestamp(timestamp);
        newChatContent.setDate(date);
        newChatContent.setTime(inboxTime);
        newChatContent.setUnread(false);

        newChatContent.setSent(false);
        // Storage size is the byte length in the platform default charset.
        newChatContent.setStorageSize(chat.getBytes().length);

        newChatContent.setDeleted(false);
        newChatContent.setDeletedPending(false);

        newChatContent.setDelivered(false);
        newChatContent.setDeliveredTime(deliveredTime);

        Log.i(tag, "1 chatInboxListItems add " + chat);
        // The returned row id links the list item to its database row for sent, id and delete
        // updates.
        long newChatID = DatabaseHelper.addChat(newChatContent);

        newChatContent.setRowID(newChatID);

        // The bounds include the new row so updateChatInboxContent does not fetch it again.
        if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
            smallestMsgID = newChatContent.getRowID();
        }
        if (biggestMsgID < newChatContent.getRowID()) {
            biggestMsgID = newChatContent.getRowID();
        }

        Log.i(tag, "3 smallestMsgID = " + smallestMsgID);
        Log.i(tag, "3 biggestMsgID = " + biggestMsgID);

        Log.i(tag, "rowID = "+ newChatContent.getRowID() + ", newChatID = " + newChatID);
        // Recorded in both the id list and the item list so later loads skip this row.
        chatInboxListIDs.add(String.valueOf(newChatContent.getRowID()));
        chatInboxListItems.add(newChatContent);

        adapter.setSelectionAction(selectionAction);
        adapter.notifyDataSetChanged();

        Log.i(tag, "3 chatInboxListItems.size() = " + chatInboxListItems.size());

        // Keeps the list at its last visible position after the redraw.
        chatInboxList.setSelection(chatInboxList.getLastVisiblePosition());

        // Chatroom bookkeeping happens only for rooms with an id; business tags skip it.
        if (!chatroomID.equals("")) {
            // No chatroom row yet means this is the first message, so a full row is created from
            // fragment fields.
            if (DatabaseHelper.dbCountRecords("chatroom", "chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID)) == 0) {

                Chatroom chatroom = new Chatroom();

                chatroom.setID(chatroomID);
                chatroom.setName(name);
                chatroom.setImage(image);
                chatroom.setBelongID(application.getUsername());
                chatroom.setDefaultColor(defaultColor);
                // Unread count and read status are stored as the screen sees them.
                chatroom.setUnread(unread);
                chatroom.setType(chatroomType);
                chatroom.setNotification(notification);
                chatroom.setRingtone(ringtone);

                chatroom.setLastMessage(chat);
                chatroom.setLastMessageSenderID(application.getUsername());
                chatroom.setLastMessageTimestamp(timestamp);
                chatroom.setReadStatus(true);
                if(chatroomType.equals("business")) {
                    chatroom.setUuid(uuid);
                } else {
                    chatroom.setUuid("");
                }
                chatroom.setPinned(pinned);
                chatroom.setPinnedTimestamp(pinnedTimestamp);

                // Business rooms are never stored as blocked.
                if(chatroomType.equals("business")) {
                    chatroom.setBlocked(false);
                } else {
                    chatroom.setBlocked(blocked);
                }

                DatabaseHelper.addChatroom(chatroom);

                // A non-business room with an image gets it written to a file named after the
                // number, and the path is stored on the row.
                if (chatroom.getImage() != null && !chatroom.getType().equals("business")) {

                    String chatroomID[] = chatroom.getID().split("\\@");
                    String imagePath = String.valueOf(General.writeImageFile(application.getApplicationContext(), chatroomID[0], chatroom.getImage()));

                    String sqlUnreadChatroom = "UPDATE chatroom SET chatroom_image_path = " + DatabaseUtils.sqlEscapeString(imagePath) + " WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroom.getID());

                    DatabaseHelper.freeStyleQuery(sqlUnreadChatroom);
                }
            } else {

                Log.i(tag, "a1=>13");
                // Existing rooms get the new message as their summary, are taken out of the
                // archive and marked pending, not sent and not delivered.
                final String lastMessageSQL = "UPDATE chatroom SET chatroom_archive = 0, chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(chat) + ", chatroom_last_msg_sender_id = '" + application.getUsername() + "', chatroom_last_msg_sender_name = " + DatabaseUtils.sqlEscapeString(application.getDisplayName()) + ", chatroom_last_msg_timestamp = '" + timestamp + "', chatroom_is_pending = 1, chatroom_is_sent = 0, chatroom_is_delivered = 0, chatroom_last_msg_deleted = 0" + " WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
                DatabaseHelper.freeStyleQuery(lastMessageSQL);
                Log.i(tag, "a1=>14");
            }
        }

        // Passed to MainActivity send calls and later matched by updateInsertedRecord and
        // setMessageId.
        return newChatID;
    }


    /**
     * Like addInboxChatItems but stores the quoted message's id, content, type, sender and media;
     * it sets no delivered fields and leaves archive state unchanged.
     */
    private long addInboxChatReplyItems(String chat, long time, String type, String originalContent, String orgMsgID, String from, String media) {
        // Insert here
        Chat newChatContent = new Chat();
        long millisecond = time;
        Log.i(tag, "timestamp = " + millisecond);
        // Milliseconds to seconds, as in the plain insert.
        long timestamp = millisecond / 1000;
        String date = DateTimeFormatting.getDate(timestamp);
        String inboxTime = DateTimeFormatting.getTime(timestamp);
        Log.i(tag, "date = " + date);
        Log.i(tag, "time = " + inboxTime);

        if (!chatroomID.equals("")) {
            newChatContent.setChatroomID(chatroomID);
        }

        if (!tagID.equals("")) {
            newChatContent.settagID(tagID);
            newChatContent.setChatroomID(tagID.split("#\\$")[0]);
        }

        newChatContent.setChatroomBelongID(application.getUsername());
        newChatContent.setChatroomType(chatroomType);
        newChatContent.setContent(chat);
        newChatContent.setSenderID(application.getUsername());
        newChatContent.setSenderName(application.getDisplayName());
        newChatContent.setTimestamp(timestamp);
        newChatContent.setDate(date);
        newChatContent.setTime(inboxTime);
        newChatContent.setUnread(false);

        newChatContent.setSent(false);
        newChatContent.setStorageSize(chat.getBytes().length);
        // Reply data stored with the row so the bubble can show the quoted message.
        newChatContent.setMsgType(type);
        newChatContent.setMedia(media);
        newChatContent.setMsgFrom(from);
        newChatContent.setOriginalMsgContent(originalContent);
        newChatContent.setOriginalMsgID(orgMsgID);

        newChatContent.setDeleted(false);
        newChatContent.setDeletedPending(false);
        Log.i(tag,"aq=>"+originalContent);
        Log.i(tag, "1 chatInboxListItems add " + chat);
        // The row id returned here is what the reply send receives.
        long newChatID = DatabaseHelper.addChat(newChatContent);

        newChatContent.setRowID(newChatID);

        if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
            smallestMsgID = newChatContent.getRowID();
        }
        if (biggestMsgID < newChatContent.getRowID()) {
            biggestMsgID = newChatContent.getRowID();
        }

        Log.i(tag, "3 smallestMsgID = " + smallestMsgID);
        Log.i(tag, "3 biggestMsgID = " + biggestMsgID);

        Log.i(tag, "rowID = "+ newChatContent.getRowID() + ", newChatID = " + newChatID);
        // Added to both lists so page loads skip it.
        chatInboxListIDs.add(String.valueOf(newChatContent.getRowID()));
        chatInboxListItems.add(newChatContent);

        adapter.setSelectionAction(selectionAction);
        adapter.notifyDataSetChanged();

        Log.i(tag, "3 chatInboxListItems.size() = " + chatInboxListItems.size());

        chatInboxList.setSelection(chatInboxList.getLastVisiblePosition());

        // Same chatroom bookkeeping as the plain insert.
        if (!chatroomID.equals("")) {
            if (DatabaseHelper.dbCountRecords("chatroom", "chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID)) == 0) {

                Chatroom chatroom = new Chatroom();

                chatroom.setID(chatroomID);
                chatroom.setName(name);
                chatroom.setImage(image);
                chatroom.setBelongID(application.getUsername());
                chatroom.setDefaultColor(defaultColor);
                chatroom.setUnread(unread);
                chatroom.setType(chatroomType);
                chatroom.setNotification(notification);
                chatroom.setRingtone(ringtone);

                chatroom.setLastMessage(chat);
                chatroom.setLastMessageSenderID(application.getUsername());
                chatroom.setLastMessageTimestamp(timestamp);
                if(chatroomType.equals("business")) {
                    chatroom.setUuid(uuid);
                } else {
                    chatroom.setUuid("");
                }

                chatroom.setPinned(pinned);
                chatroom.setPinnedTimestamp(pinnedTimestamp);

                if(chatroomType.equals("business")) {
                    chatroom.setBlocked(false);
                } else {
                    chatroom.setBlocked(blocked);
                }

                DatabaseHelper.addChatroom(chatroom);

                if (chatroom.getImage() != null && !chatroom.getType().equals("business")) {

                    String chatroomID[] = chatroom.getID().split("\\@");
                    String imagePath = String.valueOf(General.writeImageFile(application.getApplicationContext(), chatroomID[0], chatroom.getImage()));

                    String sqlUnreadChatroom = "UPDATE chatroom SET chatroom_image_path = " + DatabaseUtils.sqlEscapeString(imagePath) + " WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroom.getID());

                    DatabaseHelper.freeStyleQuery(sqlUnreadChatroom);
                }
            } else {

               Log.i(tag, "a1=>13");
               // Updates the summary and pending flags without touching chatroom_archive.
               final String lastMessageSQL = "UPDATE chatroom SET chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(chat) + ", chatroom_last_msg_sender_id = '" + application.getUsername() + "', chatroom_last_msg_sender_name = " + DatabaseUtils.sqlEscapeString(application.getDisplayName()) + ", chatroom_last_msg_timestamp = '" + timestamp + "', chatroom_is_pending = 1, chatroom_is_sent = 0, chatroom_is_delivered = 0, chatroom_last_msg_deleted = 0" + " WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
               DatabaseHelper.freeStyleQuery(lastMessageSQL);
               Log.i(tag, "a1=>14");
           }
        }

        return newChatID;
    }
    /**
     * Marks the list row with this local id as sent, then redraws; row ids are unique, so the loop
     * stops at the first match.
     */
    public void updateInsertedRecord(long newChatID) {

        Log.i(tag, "newChatID = 2" + newChatID);

        Log.i(tag,"update=>" );
        Log.i(tag, "send5");

        for (int i = 0; i < chatInboxListItems.size(); i++) {

            Log.i(tag, "rowID = " + chatInboxListItems.get(i).getRowID());
            Log.i(tag,"update=>"+chatInboxListItems.get(i).getID());
            // Matches on the local row id from addChat, not the server message id.
            if (chatInboxListItems.get(i).getRowID() == newChatID) {
                chatInboxListItems.get(i).setSent(true);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the contact profile for non-business rooms only.
     */
    public void viewContactProfile() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();

            if(!chatroomType.equals("business")) {

                bundle.putString("parentFragment", "Chat Inbox");
                bundle.putString("chatroomID", chatroomID);
                bundle.putString("chatroomType", chatroomType);

                ((MainActivity) getActivity()).callFragment("Contact Profile", bundle);
            }
        }
    }

    /**
     * Long-press menu for one message, offered only outside selection mode.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (selectionAction) {
            return;
        }

        // Subtracting the header count turns the adapter position into a list index, e.g. position
        // 5 with one header is index 4.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = info.position - chatInboxList.getHeaderViewsCount();
        // Rows whose sender id is "0" or empty get no menu.
        if (!chatInboxListItems.get(position).getSenderID().equals("0") && !chatInboxListItems.get(position).getSenderID().equals("")) {

            menu.add(Menu.NONE, menuCopyID, Menu.NONE, R.string.chat_inbox_menu_item_copy);
            menu.add(Menu.NONE, menuForwardID, Menu.NONE, R.string.chat_inbox_menu_item_forward);
            menu.add(Menu.NONE, menuDeleteID, Menu.NONE, R.string.chat_inbox_menu_item_delete);

        }
    }

    /**
     * Drops the adapter's selection marks.
     */
    public void clearSelection() {
        adapter.clearSelections();
    }

    /**
     * Turns the adapter's last selected message into the reply target, fills the reply bar and
     * ends selection.
     */
    public void replyMessage() {
        Chat replyChat = adapter.getLastSelected();

        ((MainActivity) getActivity()).openMainToolbar();
        // Server message id of the quoted message, sent with the reply.
        msgID = replyChat.getID();
        // Sender as an XMPP address made from the sender id and the build's host.
        sender = replyChat.getSenderID() + "@" + BuildConfig.host;
        Log.i(tag,"aq=>"+sender);
        // Own messages show the "you" label.
        if (replyChat.getSenderID().equals(application.getUsername())) {
            replySender.setText(R.string.starred_msg_label_atending_employee_you);
        } else {

            // Sender name is treated as a phone number for the contact lookup; with no match the
            // stored sender name is shown.
            String fullNumberRaw = replyChat.getSenderName();
            String sqlFindContact = "SELECT name FROM contactlist WHERE phone_number = " + DatabaseUtils.sqlEscapeString(fullNumberRaw);

            ArrayList<ArrayList> contactListResults = new ArrayList<ArrayList>();
            contactListResults = db.freeStyleSelect(sqlFindContact);

            if (!contactListResults.isEmpty()) {
                replySender.setText((String) contactListResults.get(0).get(0));
            } else {
                replySender.setText(replyChat.getSenderName());
            }
        }
        // Valid JSON and plain text end the same way: the raw content is shown and kept as
        // originalMsg.
        try{
            JSONObject json = new JSONObject(replyChat.getContent());
            replyContent.setText(replyChat.getContent());
            originalMsg = replyChat.getContent();
        }
        catch (JSONException e){
            replyContent.setText(replyChat.getContent());
            originalMsg = replyChat.getContent();
        }

        // Input background changes so the reply bar and box read as one block.
        chatContainer.setBackgroundResource(R.drawable.chat_bar_text_layout2);
        chatReply.setVisibility(View.VISIBLE);
        // Selection ends once the reply target is set.
        adapter.setSelectionAction(false);
        adapter.clearSelections();
    }

    /**
     * Copies the selected messages to the clipboard, then leaves selection mode.
     */
    public void copyMessage() {

        // Count taken from the adapter's selected ids, used for the toast text.
        selectedItemsNo = adapter.getSelectedIds().size();
        Log.i(tag, "Yes is menu copy");
        if (getActivity() != null) {

            // Copy works on the adapter's selected Chat objects.
            ArrayList<Chat> selectedChats = adapter.getSelected();

            ArrayList<String> copyContentsCollections = new ArrayList<String>();
            String contentVar = "";

            // After this loop contentVar holds the last selected content, which is all the
            // single-item case needs.
            for (int i = 0; i < selectedChats.size(); i++) {
                contentVar = selectedChats.get(i).getContent();
            }

            // Handle one item
            if (selectedChats.size() == 1) {
                copyContentsCollections.add(contentVar);
            } else {
                // Handle multiple items
                for (int i = selectedChats.size() - 1; i >= 0; i--) {
                    // Several messages are copied in reverse selection order, one per line.
                    contentVar = selectedChats.get(i).getContent();
                    String sender = selectedChats.get(i).getSenderName();
                    // Each line reads "[ dd/MM, h:mm a ] sender : content", with the timestamp
                    // formatted by DateTimeFormatting.
                    copyContentsCollections.add("[ " + DateTimeFormatting.getDateTime("dd/MM, h:mm a", selectedChats.get(i).getTimestamp()) + " ] " + sender + " : " + contentVar);
                }
            }

            // Uses the application context's clipboard service.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

            String contents = "";
            for (int i = 0; i < copyContentsCollections.size(); i++) {
                // Lines are joined with "\n" and no trailing newline.
                if (copyContentsCollections.size() == 1) {
                    contents += copyContentsCollections.get(i);
                } else if (i == 0) {
                    contents += copyContentsCollections.get(i);
                } else {
                    contents += "\n" + copyContentsCollections.get(i);
                }
            }

            ClipData clip = ClipData.newPlainText("chatInboxText", contents);
            clipboard.setPrimaryClip(clip);

            // Single copy shows a plain toast, several show the count.
            if (selectedChats.size() == 1) {
                Toast.makeText(getActivity(), R.string.chat2_toast_msg_copied, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.chat2_toast_multiple_msg_copied, selectedItemsNo), Toast.LENGTH_LONG).show();
            }

            adapter.setSelectionAction(false);
            adapter.clearSelections();

            ((MainActivity) getActivity()).openMainToolbar();
        }
    }

    /**
     * Chooses the delete dialog by room type, sender and deleted state, then hands the choice to
     * deleteForMeAfterConfirmation or MainActivity's two-option dialog.
     */
    public void deleteMessage() {
        // Two calls to getSelected: one copy kept on the fragment, one final copy used by the
        // dialog callbacks.
        selectedChatsWithoutFinal = adapter.getSelected();
        final ArrayList<Chat> selectedChats = adapter.getSelected();

        selectedItemsNo = adapter.getSelectedIds().size();

        Log.i(tag, "delete pressed");

        // With neither room nor tag there is nothing to delete.
        if (chatroomID.equals("") && tagID.equals("")) {

        } else if (selectedItemsNo == 1) {

            // Business rooms only offer delete for me.
            if(chatroomType.equals("business"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);

                builder.setMessage("Delete 1 message?");
                builder.setPositiveButton("Delete For Me", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Confirm hands the final copy to the delete-for-me routine.
                        deleteForMeAfterConfirmation(selectedChats);
                    }
                });
                // Cancel also ends selection mode and brings the main toolbar back.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        adapter.setSelectionAction(false);
                        adapter.clearSelections();
                        adapter.notifyDataSetChanged();
                        ((MainActivity)getActivity()).openMainToolbar();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else if (selectedChats.get(0).getSenderID().equals(application.getUsername())) {

                // A message already deleted for everyone can only be removed locally.
                if (selectedChats.get(0).isDeleted()) {
                    // Already deleted messages can only be deleted for me
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);

                    builder.setMessage(getString(R.string.chat2_dialog_msg_delete_single_msg, 1));
                    builder.setPositiveButton(R.string.chat2_dialog_delete_for_me, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            deleteForMeAfterConfirmation(selectedChats);
                        }
                    });
                    builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            adapter.setSelectionAction(false);
                            adapter.clearSelections();
                            adapter.notifyDataSetChanged();
                            ((MainActivity)getActivity()).openMainToolbar();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {

                    // Own live message: MainActivity shows a dialog with delete for me and delete
                    // for everyone, tagged "Delete".
                    Bundle bundle = new Bundle();
                    if (getActivity() != null) {
                        bundle.putString("type", "Delete");
                        ((MainActivity) getActivity()).displayConfirmationClearDialog(getString(R.string.chat2_dialog_msg_delete_single_msg, 1), getString(R.string.all_dialog_cancel), getString(R.string.chat2_dialog_delete_for_me), getString(R.string.chat2_dialog_delete_for_everyone), bundle);
                    }
                }

            } else {
                // Someone else's message can only be deleted for me.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);

                builder.setMessage(getString(R.string.chat2_dialog_msg_delete_single_msg, 1));
                builder.setPositiveButton(R.string.chat2_dialog_delete_for_me, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deleteForMeAfterConfirmation(selectedChats);
                    }
                });
                builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        adapter.setSelectionAction(false);
                        adapter.clearSelections();
                        adapter.notifyDataSetChanged();
                        ((MainActivity)getActivity()).openMainToolbar();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

        } else if (selectedItemsNo > 1) {

            // Several messages: non-business rooms check whether the two-option dialog may be
            // offered.
            if(!chatroomType.equals("business")) {
                // Check same sender the items selected
                boolean haveUniqueReceipient = true;
                // Walks selectedChats up to selectedItemsNo - 1, so the adapter's id count and
                // selected list must be the same size.
                for (int i = 0; i < selectedItemsNo - 1; i++) {
                    // Compares the "is mine" flag of each pair of neighbours, so any change along
                    // the list, e.g. mine, mine, other, stops at the second pair.
                    boolean sameSenderAsNext = String.valueOf(selectedChats.get(i).getSenderID().equals(application.getUsername())).equals(String.valueOf(selectedChats.get(i + 1).getSenderID().equals(application.getUsername())));
                    if (!sameSenderAsNext) {
                        haveUniqueReceipient = false;
                        break;
                    }
                }

                if (haveUniqueReceipient) {
                    // Check the selected items are all in same deleted status
                    boolean sameDeletedStatus = true;
                    // Then requires every selected message to share the same deleted flag, checked
                    // by neighbours as well.
                    for (int i = 0; i < selectedItemsNo - 1; i++) {
                        boolean sameDeletedAsNext = String.valueOf(selectedChats.get(i).isDeleted()).equals(String.valueOf(selectedChats.get(i + 1).isDeleted()));
                        if (!sameDeletedAsNext) {
                            sameDeletedStatus = false;
                            break;
                        }
                    }

                    // Uniform deleted state: all deleted gives delete for me, none deleted gives
                    // the two-option dialog.
                    if (sameDeletedStatus) {

                        if (selectedChats.get(0).isDeleted()) {
                            // Already deleted messages can only be deleted for me
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(false);

                            builder.setMessage(getString(R.string.chat2_dialog_msg_delete_single_msg, selectedItemsNo));
                            builder.setPositiveButton(R.string.chat2_dialog_delete_for_me, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    deleteForMeAfterConfirmation(selectedChats);
                                }
                            });
                            builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    adapter.setSelectionAction(false);
                                    adapter.clearSelections();
                                    adapter.notifyDataSetChanged();
                                    ((MainActivity)getActivity()).openMainToolbar();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } else {
                            Bundle bundle = new Bundle();
                            if (getActivity() != null) {
                                bundle.putString("type", "Delete");
                                ((MainActivity) getActivity()).displayConfirmationClearDialog(getString(R.string.chat2_dialog_msg_delete_single_msg, selectedItemsNo), getString(R.string.all_dialog_cancel), getString(R.string.chat2_dialog_delete_for_me), getString(R.string.chat2_dialog_delete_for_everyone), bundle);
                            }
                        }
                    } else {
                        // Display confirmation to delete for me only

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Mixed deleted states fall back to delete for me.
                        builder.setCancelable(false);

                        builder.setMessage(getString(R.string.chat2_dialog_msg_delete_single_msg, selectedItemsNo));
                        builder.setPositiveButton(R.string.chat2_dialog_delete_for_me, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                deleteForMeAfterConfirmation(selectedChats);
                            }
                        });
                        builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                adapter.setSelectionAction(false);
                                adapter.clearSelections();
                                adapter.notifyDataSetChanged();
                                ((MainActivity)getActivity()).openMainToolbar();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } else {

                    // Display confirmation to delete for me only

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Mixed senders fall back to delete for me.
                    builder.setCancelable(false);

                    builder.setMessage(getString(R.string.chat2_dialog_msg_delete_single_msg, selectedItemsNo));
                    builder.setPositiveButton(R.string.chat2_dialog_delete_for_me, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            deleteForMeAfterConfirmation(selectedChats);
                        }
                    });
                    builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            adapter.setSelectionAction(false);
                            adapter.clearSelections();
                            adapter.notifyDataSetChanged();
                            ((MainActivity)getActivity()).openMainToolbar();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } else {
                // Display confirmation to delete for me only

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Several business messages can only be deleted for me.
                builder.setCancelable(false);

                builder.setMessage(getString(R.string.chat2_dialog_msg_delete_single_msg, selectedItemsNo));
                builder.setPositiveButton(R.string.chat2_dialog_delete_for_me, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deleteForMeAfterConfirmation(selectedChats);
                    }
                });
                builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        adapter.setSelectionAction(false);
                        adapter.clearSelections();
                        adapter.notifyDataSetChanged();
                        ((MainActivity)getActivity()).openMainToolbar();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

    }

    /**
     * Forwards the adapter's selected messages, in the adapter's order, by opening the forward
     * screen with their contents.
     */
    public void forwardMsg() {


        selectedItemsNo = adapter.getSelectedIds().size();
        ArrayList<Chat> selectedChats = adapter.getSelected();

        // Skips when navigation is already under way or nothing is selected.
        if (isNextPageClicked || selectedItemsNo < 1) {

        } else {
            ArrayList<String> forwardMessageCollection = new ArrayList<String>();
            for (int i = 0; i < selectedChats.size(); i++) {
                forwardMessageCollection.add(selectedChats.get(i).getContent());
            }

            // Set before navigating so a second call is ignored until onViewCreated resets it.
            isNextPageClicked = true;

            Bundle bundle = new Bundle();
            bundle.putString("parentFragment", "Chat Inbox");
            bundle.putStringArrayList("forwardMessage", forwardMessageCollection);
            ((MainActivity) getActivity()).callFragment("Forward Chatroom", bundle);
        }

    }

    /**
     * Handles the long-press menu: copy copies at once, while forward and delete start selection
     * mode with the pressed row selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Any failure inside, such as a bad index, is printed and the call falls through to the
        // super method.
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

            // Turns the adapter position into a list index by removing the header count.
            int index = menuInfo.position - chatInboxList.getHeaderViewsCount();
            View view = menuInfo.targetView;

            // Copy looks up bubble labels by sender side, but the clipboard gets the stored
            // message content.
            if (menuItem.getItemId() == menuCopyID) {

                Log.i(tag, "Yes is menu copy");
                if (getActivity() != null) {

                    if (application.getUsername().equals(chatInboxListItems.get(index).getSenderID())) {

                        TextView rightMessageLabel1 = view.findViewById(R.id.chatInboxRightMessage);

                         if (rightMessageLabel1.getText().equals("Hi")) {

                             TextView rightMessageLabel2 = view.findViewById(R.id.chatInboxRightMessage2);

                         }
                        if (view.findViewById(R.id.chatInboxRightMessage).getVisibility() == View.VISIBLE) {

                            TextView rightMessageLabel = view.findViewById(R.id.chatInboxRightMessage);

                        } else if (view.findViewById(R.id.chatInboxRightMessage2).getVisibility() == View.VISIBLE) {

                            TextView rightMessageLabel = view.findViewById(R.id.chatInboxRightMessage2);
                        }
                    } else {

                        TextView leftMessageLabel1 = view.findViewById(R.id.chatInboxLeftMessage);

                        if (leftMessageLabel1.getText().equals("Hi")) {

                            TextView leftMessageLabel2 = view.findViewById(R.id.chatInboxLeftMessage2);
                        }
                        if (view.findViewById(R.id.chatInboxLeftMessage).getVisibility() == View.VISIBLE) {

                            TextView leftMessageLabel = view.findViewById(R.id.chatInboxLeftMessage);

                        } else if (view.findViewById(R.id.chatInboxLeftMessage2).getVisibility() == View.VISIBLE) {

                            TextView leftMessageLabel = view.findViewById(R.id.chatInboxLeftMessage2);
                        }
                    }

                    ClipboardManager clipboard = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the item's content as plain text labelled "chatInboxText".
                    ClipData clip = ClipData.newPlainText("chatInboxText", chatInboxListItems.get(index).getContent());
                    clipboard.setPrimaryClip(clip);
                }

            } else if (menuItem.getItemId() == menuForwardID) {

                if (getActivity() != null) {
                    // Selection mode is entered with FORWARD so the rebuilt menu shows only
                    // forward.
                    selectionAction = true;
                    selectionActionType = FORWARD;
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
                    ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((MainActivity) getActivity()).invalidateOptionsMenu();
                    ((MainActivity) getActivity()).displayReceiverInfo(name, image, defaultColor, departmentName, chatroomType, selectionAction);
                    ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    // Count starts at 0 and becomes 1 when the pressed row is selected below.
                    selectedItemsNo = 0;
                    chatBar.setVisibility(View.GONE);

                    Log.i(tag,"change emoji 8");
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    chatBox.setText("");
                    emojiPopup.dismiss();
                    disableChatBar.setVisibility(View.GONE);

                    // Keyboard, emoji and draft are cleared as selection starts.
                    closeKeyboard();
                    setButtonStatus(null);
                    setKeyboardVisible(false);

                    // The pressed message is the first selection.
                    chatInboxListItems.get(index).setSelected(true);
                    selectedItemsNo++;

                    // Redraw shows the selection marks.
                    adapter.setSelectionAction(selectionAction);
                    adapter.notifyDataSetChanged();
                }
            } else if (menuItem.getItemId() == menuDeleteID) {

                // Same entry as forward but with DELETE, so the menu offers delete.
                if (getActivity() != null) {
                    selectionAction = true;
                    selectionActionType = DELETE;
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
                    ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((MainActivity) getActivity()).invalidateOptionsMenu();
                    ((MainActivity) getActivity()).displayReceiverInfo(name, image, defaultColor, departmentName, chatroomType, selectionAction);
                    ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    selectedItemsNo = 0;
                    chatBar.setVisibility(View.GONE);

                    Log.i(tag,"change emoji 9");
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    chatBox.setText("");
                    emojiPopup.dismiss();
                    disableChatBar.setVisibility(View.GONE);

                    closeKeyboard();
                    setButtonStatus(null);
                    setKeyboardVisible(false);

                    chatInboxListItems.get(index).setSelected(true);
                    selectedItemsNo++;

                    adapter.setSelectionAction(selectionAction);
                    adapter.notifyDataSetChanged();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Calls super after handling, whatever the branch.
        return super.onContextItemSelected(menuItem);
    }

    // Callback for web service results delivered by the main activity
    public void handleWebserviceCallBack(String functionPath, CurlResponse result, Bundle args) {
        // Reply data is read but not used; only the path decides what happens.
        result.getData();

        // Unblock succeeded: local row, buttons and MainActivity state are set to unblocked.
        if (functionPath.equals("/xun/user/unblock")) {

            blocked = false;

            // Stores the block flag on this room's row for the current user.
            String sql = "UPDATE chatroom SET chatroom_block = 0 WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
            DatabaseHelper.freeStyleQuery(sql);

            // The button pair swaps to offer blocking again.
            blockButton.setVisibility(View.VISIBLE);
            unblockButton.setVisibility(View.GONE);

            // MainActivity gets the room's image, notification, ringtone, blocked and mute
            // settings after the change.
            Bundle bundle1 = new Bundle();
            bundle1.putString("type", "");
            bundle1.putByteArray("image", image);
            bundle1.putBoolean("notification", notification);
            bundle1.putString("ringtone", ringtone);
            bundle1.putBoolean("blocked", blocked);
            bundle1.putLong("muteNotification", muteTime);
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", bundle1);

            // Releases the guard set when the request started.
            isProcessing = false;

        } else if (functionPath.equals("/xun/user/block")) {

            // Block succeeded: same steps with blocked set true and the buttons swapped.
            blocked = true;

            String sql = "UPDATE chatroom SET chatroom_block = 1 WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
            DatabaseHelper.freeStyleQuery(sql);

            blockButton.setVisibility(View.GONE);
            unblockButton.setVisibility(View.VISIBLE);

            Bundle bundle1 = new Bundle();
            bundle1.putString("type", "");
            bundle1.putByteArray("image", image);
            bundle1.putBoolean("notification", notification);
            bundle1.putString("ringtone", ringtone);
            bundle1.putBoolean("blocked", blocked);
            bundle1.putLong("muteNotification", muteTime);
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", bundle1);

            isProcessing = false;
        }
    }


    /**
     * Shows an offline send icon when there is no connection.
     */
    public void changeSendButtonStatus() {
        if (networkConnection.checkConnection()) {
            // In case have internet connection
            chatPostButton.setBackgroundResource(R.drawable.send);

        } else {
            // In case no internet connection
            chatPostButton.setBackgroundResource(R.drawable.send_no_connection);
        }
    }

    /**
     * Asks for confirmation before blocking; the request itself is not sent here, and isProcessing
     * stays set until the block reply arrives.
     */
    public void blockContactThroughInbox() {

        if(isProcessing) {
            return;
        }

        if (getActivity() != null) {

            if (!networkConnection.checkConnection()) {
                ((MainActivity) getActivity()).connectErrorDialog();
            } else {
                // Set before the dialog, so other block and unblock taps are ignored meanwhile.
                isProcessing = true;

                // Ask for confirmation before blocking
                JsonObject postData = new JsonObject();
                postData.addProperty("mobile", application.getUsername());
                postData.addProperty("block_mobile", chatroomID.replace("@" + BuildConfig.host, ""));

                Gson gson = new Gson();

                Bundle bundle = new Bundle();
                bundle.putString("type", "Block");

                ((MainActivity) getActivity()).displayConfirmationDialog("Block " + name + "? Blocked contacts will no longer be able to send you messages.", "Cancel", "Block", bundle);
            }
        }
    }

    /**
     * Removes the local blocked entry, then posts the unblock request; handleWebserviceCallBack
     * finishes the state change.
     */
    public void unblockContactThroughInbox() {

        if(isProcessing) {
            return;
        }

        if (getActivity() != null) {

            if (!networkConnection.checkConnection()) {
                ((MainActivity) getActivity()).connectErrorDialog();
            } else {
                // Guard stays set until the web service reply.
                isProcessing = true;

                // Unblock contact here
                String deleteContactSQL = "DELETE FROM blockeduser WHERE blocked_number = " + DatabaseUtils.sqlEscapeString(chatroomID.replace("@" + BuildConfig.host, ""));
                // The local blocked-user row goes before the request is even sent.
                db.freeStyleQuery(deleteContactSQL);

                // Request body has the user's number and the peer's number with "@" plus host
                // removed.
                JsonObject postData = new JsonObject();
                postData.addProperty("mobile", application.getUsername());
                postData.addProperty("block_mobile", chatroomID.replace("@" + BuildConfig.host, ""));

                Gson gson = new Gson();

                // Show the loading popup
                ((MainActivity) getActivity()).displayLoadingDialog(null);
                ((MainActivity) getActivity()).callWebservice("/xun/user/unblock", CurlWebService.RequestMethod.POST, gson.toJson(postData), null);
            }
        }
    }

    /**
     * Opens the system insert-contact screen with this chat's number as a mobile phone.
     */
    public void setPhoneNo() {
        // Add to contact
        String fullNumberRaw = chatroomID.split("\\@")[0];
        // ACTION_INSERT with the raw-contact type lets the contacts app create a new contact.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.PHONE, fullNumberRaw)
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // Starts the activity from the fragment.
        startActivity(intent);
    }

    /**
     * Passes all known business fields to the business detail screen; private rooms do not
     * navigate.
     */
    public void viewBusinessProfile() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();

            bundle.putString("parentFragment", "Chat Inbox");
            bundle.putString("chatroomID", chatroomID);
            bundle.putString("name", name);
            bundle.putString("type", "");
            bundle.putString("chatroomType", chatroomType);
            bundle.putString("defaultColor", defaultColor);
            bundle.putBoolean("notification", notification);
            bundle.putString("ringtone", ringtone);
            bundle.putBoolean("pinned", pinned);
            bundle.putLong("pinnedTimestamp", pinnedTimestamp);
            bundle.putBoolean("blocked", blocked);

            if (!chatroomType.equals("private")) {

                bundle.putString("userUuid", userUuid);
                bundle.putString("uuid", uuid);
                bundle.putString("name", name);
                bundle.putString("type", "");
                bundle.putString("website", website);
                bundle.putString("address1", address1);
                bundle.putString("address2", address2);
                bundle.putString("city", city);
                bundle.putString("state", state);
                bundle.putString("postal", postal);
                bundle.putString("country", country);
                bundle.putString("info", info);
                bundle.putBoolean("verified", verified);
                bundle.putInt("status", status);
                bundle.putString("companySize", companySize);
                // createdDate goes over as milliseconds.
                bundle.putLong("createdDate", createdDate.getTime());
                bundle.putBoolean("followed", followed);
                bundle.putLong("muteNotification", muteTime);
                bundle.putInt("showNotification", showNotification);

                ((MainActivity) getActivity()).callFragment("Business Detail", bundle);
            }
        }
    }

    /**
     * Deletes every message of a non-business room and clears its summary, then tells MainActivity
     * and dismisses the loading dialog.
     */
    public void clearChatroom(Bundle bundle) {

        // Business rooms keep their rows here; clearTagChatroom handles tags.
        if (!chatroomType.equals("business")) {

            // Clear the last message
            String lastMessageSql = "UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '0' WHERE chatroom_belong_id = '" + application.getUsername() + "'" + " AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
            // Summary is reset first so the room list shows an empty room.
            DatabaseHelper.freeStyleQuery(lastMessageSql);

            // Delete all message from database
            String deleteMessageSql = "DELETE FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
            // Deletes every chat row of this room for the current user.
            DatabaseHelper.freeStyleQuery(deleteMessageSql);
        }

        // MainActivity is told with type "Clear Chat" and the room's settings.
        if (getActivity() != null) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("type", "Clear Chat");
            bundle1.putByteArray("image", image);
            bundle1.putBoolean("notification", notification);
            bundle1.putString("ringtone", ringtone);
            bundle1.putBoolean("blocked", blocked);
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", bundle1);

            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }
    /**
     * Same clearing for a business tag: tag summary reset and the tag's rows deleted.
     */
    public void clearTagChatroom(Bundle bundle) {

        // Only business rooms have tag rows to clear.
        if (chatroomType.equals("business")) {

            // Clear the last message
            String lastMessageSql = "UPDATE tag SET tag_unread = '0', tag_last_msg = '', tag_last_msg_sender_id = '', tag_last_msg_sender_name = '', tag_last_msg_timestamp = '0' WHERE tag_id = " + DatabaseUtils.sqlEscapeString(tagID);
            DatabaseHelper.freeStyleQuery(lastMessageSql);

            // Delete all message from database
            String deleteMessageSql = "DELETE FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(tagID);
            DatabaseHelper.freeStyleQuery(deleteMessageSql);
        }

        // The callback bundle for tags also carries the department name and notification settings.
        if (getActivity() != null) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("type", "Clear Chat");
            bundle1.putByteArray("image", image);

            bundle1.putString("departmentName", departmentName);

            bundle1.putBoolean("notification", notification);
            bundle1.putString("ringtone", ringtone);
            bundle1.putBoolean("blocked", blocked);
            bundle1.putLong("muteNotification", muteTime);
            bundle1.putInt("showNotification", showNotification);
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", bundle1);

            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * Looks up the private room's name and image again, updates the header, then uses the XMPP
     * roster to request and answer presence and shows online state.
     */
    public void loadChatroomName() {

        // Fetch name and profile picture from contact list if any, then the contact's presence
        if (chatroomType.equals("private")) {

            // Local part of the address, the number as stored in contactlist.
            String fullNumberRaw = chatroomID.split("\\@")[0];

            // Load name from contactlist table
            String sqlFindContact = "SELECT name, phone_number FROM contactlist WHERE phone_number = " + DatabaseUtils.sqlEscapeString(fullNumberRaw);

            ArrayList<ArrayList> contactListResults = new ArrayList<ArrayList>();
            contactListResults = db.freeStyleSelect(sqlFindContact);

            // Same lookup order as onCreateView: contact name and image first, formatted number
            // and chatroom image as fallback.
            if (!contactListResults.isEmpty()) {

                if (contactListResults.get(0).get(0) != null) {
                    name = contactListResults.get(0).get(0).toString();
                }
                if (contactListResults.get(0).get(1) != null) {
                    String number = contactListResults.get(0).get(1).toString();
                }
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {

                    String formattedNumber = phoneUtil.format(phoneUtil.parse(fullNumberRaw, application.getCountryCode().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }

                String sqlImageQuery = "SELECT image FROM contactlist WHERE  phone_number = " + DatabaseUtils.sqlEscapeString(fullNumberRaw);
                ArrayList<ArrayList> dataContactListResult = new ArrayList<ArrayList>();
                dataContactListResult = db.freeStyleSelect(sqlImageQuery);

                if (!dataContactListResult.isEmpty()) {
                    if (dataContactListResult.get(0).get(0) != null) {
                        String imagePathContactList = dataContactListResult.get(0).get(0).toString();

                        image = General.readImageFile(imagePathContactList);
                    }
                }
            } else {

                if (chatroomType.equals("private")) {

                    // Parse phone number to international format
                    String phoneNumber = fullNumberRaw;
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {

                        String formattedNumber = phoneUtil.format(phoneUtil.parse(fullNumberRaw, application.getCountryCode().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        phoneNumber = formattedNumber;

                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                    }

                    String sqlImageQuery = "SELECT chatroom_image_path FROM chatroom WHERE  chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
                    ArrayList<ArrayList> dataContactListResult = new ArrayList<ArrayList>();
                    dataContactListResult = db.freeStyleSelect(sqlImageQuery);

                    if (!dataContactListResult.isEmpty()) {
                        if (dataContactListResult.get(0).get(0) != null) {
                            String imagePathContactList = dataContactListResult.get(0).get(0).toString();
                            image = General.readImageFile(imagePathContactList);
                        }
                    }
                    name = phoneNumber;
                }
            }

            ((MainActivity) getActivity()).displayReceiverInfo(name, image, defaultColor, departmentName, chatroomType, selectionAction);
            // Address parse errors are printed and jid stays null.
            EntityBareJid jid = null;
            try {
                jid = JidCreate.entityBareFrom(chatroomID);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }

            // Roster is tied to the shared connection, so it needs MyXMPP.connection.
            Roster roster = Roster.getInstanceFor(MyXMPP.connection);
            try {
                // Asks the peer for a presence subscription; failures are only printed.
                roster.sendSubscriptionRequest(jid.asBareJid());
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reads the peer's last known presence from the roster.
            Presence presence = roster.getPresence(jid.asBareJid());
            // A pending subscribe request is answered with subscribed.
            if (presence.getType().equals(Presence.Type.subscribe)) {
                presence.setType(Presence.Type.subscribed);
                try {
                    MyXMPP.connection.sendStanza(presence);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Once subscribed, the same presence object is sent with status "hello" and mode chat.
            if (presence.getType().equals(Presence.Type.subscribed)) {
                presence.setStatus("hello");
                presence.setMode(Presence.Mode.chat);
                try {
                    MyXMPP.connection.sendStanza(presence);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Available with mode chat shows "online" under the name; other modes hide the info
            // row.
            if (presence.isAvailable()) {

                if(presence.getMode().toString().equals("chat")) {
                    Log.i(tag, "i am online=>" + presence.isAvailable());
                    // Header changes run on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag, "onuithread");
                            ((MainActivity) getActivity()).businessInfoRow.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).businessIcon.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).businessDepartmentName.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).businessDepartmentName.setText("online");
                        }
                    });
                }else if(presence.getMode().toString().equals(Presence.Mode.xa)){
                    ((MainActivity) getActivity()).businessInfoRow.setVisibility(View.GONE);
                }else{
                    Log.i(tag, "i am offline=>" + presence.isAvailable());
                    ((MainActivity) getActivity()).businessInfoRow.setVisibility(View.GONE);
                }

            } else {
                // Unavailable while connected hides only the department line; without a connection
                // the whole row hides.
                if (MyXMPP.connection.isConnected()){
                    ((MainActivity) getActivity()).businessDepartmentName.setVisibility(View.GONE);
                }else{
                    ((MainActivity) getActivity()).businessInfoRow.setVisibility(View.GONE);

                }

            }
        }
    }

    /**
     * Loads name and presence, then starts a ten-second timer that sends paused after typing
     * stops.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadChatroomName();

        // Created on the main thread so the task can post back to it from the Timer thread.
        final Handler handler = new Handler();
        // Runs on the Timer thread, so it only checks the flag and posts the chat state work to
        // the main thread.
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                Log.i(tag, "<message=> timer");
                Log.i(tag, "<message=> timer"+ isContinue);
                // Acts only after afterTextChanged set isContinue false, then sends paused on the
                // main thread.
                if (!isContinue) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Sends paused once per burst while text remains; e.g. a keystroke
                            // sends composing, the next tick sends paused, and the next keystroke
                            // sends composing again.
                            if (!isSetSent && chatBox.getText().toString().length() > 0) {
                                sendChatStatus(ChatState.paused);
                                isSetSent = true;
                                isTyping = false;
                            }
                        }
                    });
                }

            }
        };

        // A new Timer each resume, since onPause cancelled the old one.
        timer = new Timer();

        // First run at once, then every 10000 ms.
        timer.schedule(timertask, 0, 10000);
    }

    /**
     * Opens and closes the attach panel with a circular reveal on Lollipop and later, or by plain
     * visibility on older systems.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
            // Tapping outside the panel closes it.
            case R.id.attachDummy:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Centre at two-thirds of left + right and 50 px above top + bottom, e.g. left
                    // 0, right 900, top 0, bottom 400 gives (600, 350).
                    int cx = (attachContainer.getLeft() + attachContainer.getRight()) * 2 / 3;
                    int cy = (attachContainer.getTop() + attachContainer.getBottom()) - 50;
                    // Radius reaches the farthest edge from the centre: with width 900 and height
                    // 400 it is hypot(600, 350), about 694.6.
                    float finalRadius = (float) Math.hypot(Math.max(cx, attachContainer.getWidth() - cx), Math.max(cy, attachContainer.getHeight() - cy));

                    // Android native animator
                    Animator animator = ViewAnimationUtils.createCircularReveal(attachContainer, cx, cy, finalRadius, 0);

                    // Reverse reveal from full radius to 0 over 300 ms.
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Hidden only when the animation ends, so the shrink is visible.
                            attachBar.setVisibility(View.GONE);
                        }
                    });
                    animator.start();

                } else {
                    // Older systems just hide the panel.
                    attachBar.setVisibility(View.GONE);
                }
                break;
            case R.id.attachFile:

                // Made visible first, since a reveal needs a shown view.
                attachBar.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    int cx = (attachContainer.getLeft() + attachContainer.getRight()) * 2 / 3;
                    int cy = (attachContainer.getTop() + attachContainer.getBottom()) - 50;
                    float finalRadius = (float) Math.hypot(Math.max(cx, attachContainer.getWidth() - cx), Math.max(cy, attachContainer.getHeight() - cy));

                    // Android native animator
                    Animator animator = ViewAnimationUtils.createCircularReveal(attachContainer, cx, cy, 0, finalRadius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    animator.start();
                }
                break;
            // The document option has no action yet.
            case R.id.lytAttachDocument:

                break;
        }
    }

    /**
     * Sends a body-less chat message carrying only the given chat state to the peer; failures are
     * printed.
     */
    public void sendChatStatus(ChatState chatState){
        try {
            // The chatroom id must parse as a bare address; business tag screens with an empty id
            // fail here.
            EntityBareJid jibIdentified = JidCreate.entityBareFrom(chatroomID);

            Message message = new Message();
            message.setBody(null);
            message.setType(Message.Type.chat);
            message.setSubject(null);
            message.setTo(jibIdentified);
            message.setStanzaId(null);
            // The chat-state extension is the only content.
            message.addExtension(new ChatStateExtension(chatState));

            // Sent straight on the shared XMPP connection.
            MyXMPP.connection.sendStanza(message);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the given messages from the list and the database and updates the room summary,
     * shown with a one-second loading dialog.
     */
    public void deleteForMeAfterConfirmation(final ArrayList<Chat> selectedChats) {

        Log.i(tag, "deleteForMeAfterConfirmation");
        if (getActivity() != null) {

            // Show loading for 1 seconds
            ((MainActivity) getActivity()).displayLoadingDialog(null);
            // Dialog dismissed after one second, only if the fragment is still attached.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).dismissLoadingDialog();
                    }
                }
            }, 1000);

            // Unread is reset; a refill below may recount it.
            unread = 0;
            // Delete for me only

            ArrayList<Chat> chatInboxListTempItems = new ArrayList<>();
            // Works on a copy, then refills the shared list so the adapter keeps the same object.
            chatInboxListTempItems.addAll(chatInboxListItems);
            chatInboxListItems.clear();

            String selectedIDs = "";

            String latestContent = "";
            String latestSenderID = "0";
            long latestTimestamp = 0;

            // Removes each selected item from the copy and collects its row id for the IN clause.
            for (int i = 0; i < selectedChats.size(); i++) {

                chatInboxListTempItems.remove(selectedChats.get(i));

                if (!selectedIDs.equals("")) {
                    selectedIDs += ", ";
                }
                selectedIDs += selectedChats.get(i).getRowID();
            }

            // Remaining rows go back into the list, and the last one becomes the room's latest
            // message.
            for (int i = 0; i < chatInboxListTempItems.size(); i++) {
                // Keep the remaining messages and remember the last one
                chatInboxListItems.add(chatInboxListTempItems.get(i));

                latestContent = chatInboxListTempItems.get(i).getContent();
                latestSenderID = chatInboxListTempItems.get(i).getSenderID();
                latestTimestamp = chatInboxListTempItems.get(i).getTimestamp();
            }

            // If everything was removed and older rows may exist, one older page refills the
            // screen.
            if (chatInboxListItems.size() == 0 && !isLastItem) {

                // Same older-page query as the menu delete, 8 columns.
                String sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND id < " + smallestMsgID + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;

                ArrayList<ArrayList> results = new ArrayList<ArrayList>();
                results = db.freeStyleSelect(sql);

                if (!results.isEmpty()) {

                    for (int i = 0; i < results.size(); i++) {

                        try {

                            Log.i(tag, i + ") " + results.get(i));

                            Chat newChatContent = new Chat();
                            newChatContent.setRowID(Long.valueOf(results.get(i).get(0).toString()));

                            newChatContent.setChatroomID(results.get(i).get(1).toString());
                            newChatContent.setContent(results.get(i).get(2).toString());
                            newChatContent.setSenderID(results.get(i).get(3).toString());
                            newChatContent.setSenderName(results.get(i).get(4).toString());

                            newChatContent.setTimestamp(Long.valueOf(results.get(i).get(5).toString()));
                            Log.i(tag, "" + i + ") " + newChatContent.getTimestamp());

                            String date = DateTimeFormatting.getDate(newChatContent.getTimestamp());
                            String time = DateTimeFormatting.getTime(newChatContent.getTimestamp());
                            Log.i(tag, "" + i + ") " + date);
                            Log.i(tag, "" + i + ") " + time);
                            newChatContent.setDate(date);

                            newChatContent.setTime(time);
                            newChatContent.setUnread(false);

                            if (results.get(i).get(7).toString().equals("1")) {
                                newChatContent.setSent(true);
                            } else {
                                newChatContent.setSent(false);
                            }

                            if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
                                smallestMsgID = newChatContent.getRowID();
                            }
                            if (biggestMsgID < newChatContent.getRowID()) {
                                biggestMsgID = newChatContent.getRowID();
                            }

                            Log.i(tag, "1 smallestMsgID = " + smallestMsgID);
                            Log.i(tag, "1 biggestMsgID = " + biggestMsgID);

                            chatInboxListItems.add(newChatContent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Sort the item by timestamp order
                    Collections.sort(chatInboxListItems, new Comparator<Chat>() {
                        @Override
                        public int compare(Chat lhs, Chat rhs) {
                            return compareTimestamp(lhs, rhs);
                        }

                        public int compareTimestamp(Chat lhs, Chat rhs) {

                            long left = lhs.getTimestamp();
                            long right = rhs.getTimestamp();

                            // Compare by left
                            if (left > right) {
                                // Returning higher value ranks more
                                return 1;
                            } else if (left == right) {
                                // Return same value if they are equal
                                return 0;
                            } else {
                                // Returning lower value lower rank
                                return -1;
                            }
                        }
                    });

                    // latest message
                    latestContent = chatInboxListItems.get(chatInboxListItems.size() - 1).getContent();
                    latestSenderID = chatInboxListItems.get(chatInboxListItems.size() - 1).getSenderID();
                    latestTimestamp = chatInboxListItems.get(chatInboxListItems.size() - 1).getTimestamp();
                    boolean latestDeleted = chatInboxListItems.get(chatInboxListItems.size() - 1).isDeleted();

                    // Counts the refill in the paging offset.
                    start += pagingLimit;

                    unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND msg_unread = 1");
                }
            }

            // Ends selection, redraws, and restores the main toolbar.
            adapter.setUnread(unread);
            adapter.setSelectionAction(false);
            adapter.clearSelections();
            adapter.notifyDataSetChanged();
            ((MainActivity) getActivity()).openMainToolbar();

            // Summary gets the latest kept or refilled row, with an empty sender name.
            String unreadChatroomSQL = "UPDATE chatroom SET chatroom_unread = 0, chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(latestContent) + ", chatroom_last_msg_sender_id = " + DatabaseUtils.sqlEscapeString(latestSenderID) + ", chatroom_last_msg_sender_name = ''" + ", chatroom_last_msg_timestamp = " + latestTimestamp + " WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
            DatabaseHelper.freeStyleQuery(unreadChatroomSQL);

            // Delete message
            final String deleteMessageSQL = "DELETE FROM chat WHERE id IN (" + selectedIDs + ")";
            // Deletes the selected rows by local id.
            DatabaseHelper.freeStyleQuery(deleteMessageSQL);

            Bundle bundle1 = new Bundle();
            bundle1.putByteArray("image", image);

            // Update to refresh message
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", null);
        }
    }

    /**
     * For each selected message with a server id, marks it deleted in the list and database,
     * updates the room summary and asks MainActivity to send the delete to the peer.
     */
    public void deleteForEveryoneAfterConfirmation(ArrayList<Chat> selectedChats) {

        Log.i(tag, "deleteForEveryoneAfterConfirmation");
        // Delete for everyone

        for (int i = 0; i < selectedChats.size(); i++) {
            // Messages without a server id are skipped.
            String msgID = selectedChats.get(i).getID();
            if (!msgID.equals("")) {

                unread = 0;

                // The list is copied, flagged and restored whole, so deleted messages stay as
                // placeholders.
                ArrayList<Chat> chatInboxListTempItems = new ArrayList<>();
                chatInboxListTempItems.addAll(chatInboxListItems);
                chatInboxListItems.clear();

                // Find the selected message
                for (int j = 0; j < chatInboxListTempItems.size(); j++) {
                    // Every loaded item with this server id is flagged deleted.
                    if (chatInboxListTempItems.get(j).getID().equals(msgID)) {
                        // Update the selected msg
                        chatInboxListTempItems.get(j).setDeleted(true);
                    }
                }

                chatInboxListItems.addAll(chatInboxListTempItems);

                // Refill only happens when the list is empty.
                if (chatInboxListItems.size() == 0 && !isLastItem) {

                    // This refill also selects msg_deleted, read at index 8.
                    String sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_deleted FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND id < " + smallestMsgID + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;

                    ArrayList<ArrayList> results = new ArrayList<ArrayList>();
                    results = db.freeStyleSelect(sql);

                    if (!results.isEmpty()) {

                        for (int j = 0; j < results.size(); j++) {

                            try {

                                Log.i(tag, j + ") " + results.get(j));

                                Chat newChatContent = new Chat();
                                newChatContent.setRowID(Long.valueOf(results.get(j).get(0).toString()));

                                newChatContent.setChatroomID(results.get(j).get(1).toString());
                                newChatContent.setContent(results.get(j).get(2).toString());
                                newChatContent.setSenderID(results.get(j).get(3).toString());
                                newChatContent.setSenderName(results.get(j).get(4).toString());

                                newChatContent.setTimestamp(Long.valueOf(results.get(j).get(5).toString()));
                                Log.i(tag, "" + j + ") " + newChatContent.getTimestamp());

                                String date = DateTimeFormatting.getDate(newChatContent.getTimestamp());
                                String time = DateTimeFormatting.getTime(newChatContent.getTimestamp());
                                Log.i(tag, "" + j + ") " + date);
                                Log.i(tag, "" + j + ") " + time);
                                newChatContent.setDate(date);

                                newChatContent.setTime(time);
                                newChatContent.setUnread(false);

                                if (results.get(j).get(7).toString().equals("1")) {
                                    newChatContent.setSent(true);
                                } else {
                                    newChatContent.setSent(false);
                                }

                                if (results.get(j).get(8).toString().equals("1")) {
                                    newChatContent.setDeleted(true);
                                } else {
                                    newChatContent.setDeleted(false);
                                }

                                if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
                                    smallestMsgID = newChatContent.getRowID();
                                }
                                if (biggestMsgID < newChatContent.getRowID()) {
                                    biggestMsgID = newChatContent.getRowID();
                                }

                                Log.i(tag, "1 smallestMsgID = " + smallestMsgID);
                                Log.i(tag, "1 biggestMsgID = " + biggestMsgID);

                                chatInboxListItems.add(newChatContent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Sort the item by timestamp order
                        Collections.sort(chatInboxListItems, new Comparator<Chat>() {
                            @Override
                            public int compare(Chat lhs, Chat rhs) {
                                return compareTimestamp(lhs, rhs);
                            }

                            public int compareTimestamp(Chat lhs, Chat rhs) {

                                long left = lhs.getTimestamp();
                                long right = rhs.getTimestamp();

                                // Compare by left
                                if (left > right) {
                                    // Returning higher value ranks more
                                    return 1;
                                } else if (left == right) {
                                    // Return same value if they are equal
                                    return 0;
                                } else {
                                    // Returning lower value lower rank
                                    return -1;
                                }
                            }
                        });

                        start += pagingLimit;
                        unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND msg_unread = 1");

                    }
                }

                // Summary uses the last row, which may be a deleted placeholder.
                String latestContent = chatInboxListItems.get(chatInboxListItems.size() - 1).getContent();
                String latestSenderID = chatInboxListItems.get(chatInboxListItems.size() - 1).getSenderID();
                long latestTimestamp = chatInboxListItems.get(chatInboxListItems.size() - 1).getTimestamp();
                // Deleted flag stored as 1 or 0 for the summary column.
                int latestDeleted = chatInboxListItems.get(chatInboxListItems.size() - 1).isDeleted() ? 1 : 0;

                adapter.setUnread(unread);
                adapter.setSelectionAction(false);
                adapter.clearSelections();
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).openMainToolbar();

                // Unread cleared, latest message and its deleted flag written to the room row.
                String unreadChatroomSQL = "UPDATE chatroom SET chatroom_unread = 0, chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(latestContent) + ", chatroom_last_msg_sender_id = " + DatabaseUtils.sqlEscapeString(latestSenderID) + ", chatroom_last_msg_sender_name = '' ,"
                        + " chatroom_last_msg_timestamp = " + latestTimestamp + ", chatroom_last_msg_deleted = " + latestDeleted + " WHERE chatroom_belong_id = '"
                        + application.getUsername() + "' AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);

                DatabaseHelper.freeStyleQuery(unreadChatroomSQL);

                // Marks the message deleted and pending by server id until the delete is
                // confirmed.
                String deletedMessageSQL = "UPDATE chat SET msg_deleted = 1 , msg_deleted_pending = 1 WHERE msg_id = " + DatabaseUtils.sqlEscapeString(msgID);
                DatabaseHelper.freeStyleQuery(deletedMessageSQL);

                ((MainActivity) getActivity()).deleteReceiverMessage(msgID, chatroomID);

                // Update to refresh message
                ((MainActivity) getActivity()).onFragmentCallBack("Chat Inbox", null);
            }
        }
    }

    /**
     * Applies a delete made by the peer: flags the matching message and redraws.
     */
    public void updateDeletedMessageFromRequest(String msgID) {
        Log.i(tag, "updateDeletedMessageFromRequest()");
        // An empty id is ignored.
        if (!msgID.equals("")) {

            Log.i(tag, "messageId = " + msgID);
            // Every loaded item with this server id is flagged deleted.
            for (int i = 0; i < chatInboxListItems.size(); i++) {

                Log.i(tag, "chatInboxListTempItems " + i + " = " + chatInboxListItems.get(i).getID());
                if (chatInboxListItems.get(i).getID().equals(msgID)) {
                    chatInboxListItems.get(i).setDeleted(true);
                }
            }

            // Refill runs only for an empty list, as in the other delete paths.
            if (chatInboxListItems.size() == 0 && !isLastItem) {

                String sql = "SELECT id, msg_chatroom_id, msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_unread, msg_sent, msg_deleted FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND id < " + smallestMsgID + " ORDER BY msg_timestamp DESC LIMIT 0, " + pagingLimit;

                ArrayList<ArrayList> results = new ArrayList<ArrayList>();
                results = db.freeStyleSelect(sql);

                if (!results.isEmpty()) {

                    for (int j = 0; j < results.size(); j++) {

                        try {

                            Log.i(tag, j + ") " + results.get(j));

                            Chat newChatContent = new Chat();
                            newChatContent.setRowID(Long.valueOf(results.get(j).get(0).toString()));

                            newChatContent.setChatroomID(results.get(j).get(1).toString());
                            newChatContent.setContent(results.get(j).get(2).toString());
                            newChatContent.setSenderID(results.get(j).get(3).toString());
                            newChatContent.setSenderName(results.get(j).get(4).toString());

                            newChatContent.setTimestamp(Long.valueOf(results.get(j).get(5).toString()));
                            Log.i(tag, "" + j + ") " + newChatContent.getTimestamp());

                            String date = DateTimeFormatting.getDate(newChatContent.getTimestamp());
                            String time = DateTimeFormatting.getTime(newChatContent.getTimestamp());
                            Log.i(tag, "" + j + ") " + date);
                            Log.i(tag, "" + j + ") " + time);
                            newChatContent.setDate(date);

                            newChatContent.setTime(time);
                            newChatContent.setUnread(false);

                            if (results.get(j).get(7).toString().equals("1")) {
                                newChatContent.setSent(true);
                            } else {
                                newChatContent.setSent(false);
                            }

                            if (results.get(j).get(8).toString().equals("1")) {
                                newChatContent.setDeleted(true);
                            } else {
                                newChatContent.setDeleted(false);
                            }

                            if (smallestMsgID == 0 || smallestMsgID > newChatContent.getRowID()) {
                                smallestMsgID = newChatContent.getRowID();
                            }
                            if (biggestMsgID < newChatContent.getRowID()) {
                                biggestMsgID = newChatContent.getRowID();
                            }

                            Log.i(tag, "1 smallestMsgID = " + smallestMsgID);
                            Log.i(tag, "1 biggestMsgID = " + biggestMsgID);

                            chatInboxListItems.add(newChatContent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Sort the item by timestamp order
                    Collections.sort(chatInboxListItems, new Comparator<Chat>() {
                        @Override
                        public int compare(Chat lhs, Chat rhs) {
                            return compareTimestamp(lhs, rhs);
                        }

                        public int compareTimestamp(Chat lhs, Chat rhs) {

                            long left = lhs.getTimestamp();
                            long right = rhs.getTimestamp();

                            // Compare by left
                            if (left > right) {
                                // Returning higher value ranks more
                                return 1;
                            } else if (left == right) {
                                // Return same value if they are equal
                                return 0;
                            } else {
                                // Returning lower value lower rank
                                return -1;
                            }
                        }
                    });

                    start += pagingLimit;
                    unread = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID) + " AND msg_unread = 1");

                }
            }

            // Unread is set now; the redraw is posted with runOnUiThread so this can be called
            // from a non-UI thread.
            adapter.setUnread(unread);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectionAction(false);
                    adapter.clearSelections();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Marks every loaded message with this server id as delivered and redraws.
     */
    public void updateStatus(final String msgID) {
        Log.i(tag, "updareStatus()");
        for (int i = 0; i < chatInboxListItems.size(); i++) {

            // Compares server message ids, not local row ids.
            if (chatInboxListItems.get(i).getID().equals(msgID)) {
                chatInboxListItems.get(i).setDelivered(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the server message id on the row created with this local id, so later delivery and
     * delete updates can find it.
     */
    public void setMessageId(final int newChatID, String messageID) {
        for (int i = 0; i < chatInboxListItems.size(); i++) {
            // The int argument widens to long for the row id comparison.
            if (chatInboxListItems.get(i).getRowID() == newChatID) {
                chatInboxListItems.get(i).setID(messageID);
            }
        }
        // Redraws even when no row matched.
        adapter.notifyDataSetChanged();
    }
}
