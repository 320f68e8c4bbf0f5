package net.meltetro.activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.model.Chatroom;
import net.meltetro.util.DatabaseHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private XunApplication application;
    /**
     * The tag is taken from the runtime class name, so a subclass logs under its own name.
     */
    private String tag = getClass().getSimpleName();
    private boolean startAnotherActivity = false;

    // toolbar listeners
    @Override
    public void onClick(View v) {

        // fragments
        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
        
        // for chatroom list menu
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // Both lookups depend on the fragments having been added under exactly these tags, "Chat
        // Inbox" and "Chatroom List".
        final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");

        switch (v.getId()) {
            // chatroom list related
            case R.id.back_chatroomlist:
                closeToolbar();
                chatroomListFragment.clearSelection();
                // The long-press flag is reset after the selection is cleared, so the list leaves
                // selection mode entirely.
                chatroomListFragment.adapter.isLongPress = false;
                break;
            case R.id.archive_chatroomlist:
                chatroomListFragment.archiveChatRoomList();
                break;
            case R.id.pin_chatroomlist:
                chatroomListFragment.pinChat();
                break;
            case R.id.unpin_chatroomlist:
                chatroomListFragment.unpinChat();
                break;
            case R.id.mute_chatroomlist:
                chatroomListFragment.mute();
                break;
            case R.id.unmute_chatroomlist:
                chatroomListFragment.unmute();
                break;
            case R.id.delete_chatroomlist:
                chatroomListFragment.deleteChatroomList();
                break;

            // chat inbox related
            case R.id.back_sub:
                openMainToolbar();
                chatInboxFragment.clearSelection();
                break;
            case R.id.reply_sub:
                chatInboxFragment.replyMessage();
                break;
            case R.id.forward_sub:
                chatInboxFragment.forwardMsg();
                break;
            case R.id.copy_sub:
                chatInboxFragment.copyMessage();
                break;
            case R.id.info_sub:
                Bundle messageInfoBundle = new Bundle();
                // The id of the last selected message is passed as a string under "messageId".
                messageInfoBundle.putString("messageId", String.valueOf(chatInboxFragment.adapter.getLastSelected().getID()));
                callFragment("Message Info", messageInfoBundle);
                break;
            case R.id.delete_sub:
                chatInboxFragment.deleteMessage();
                break;
            case R.id.more:
                ImageButton moreLayout = (ImageButton) findViewById(R.id.more);
                PopupMenu popupMenu = new PopupMenu(this, moreLayout);
                popupMenu.getMenuInflater().inflate(R.menu.chatroomlist_menu, popupMenu.getMenu());

                String currentChatroomIsRead = "";

                ArrayList<ArrayList<Object>> getChatroomIsRead = new ArrayList<>();

                // get readStatus
                ArrayList<Chatroom> checkReadStatus = chatroomListFragment.adapter.getSelected();
                // Each pass overwrites currentChatroomIsRead, so after the loop it holds the read
                // status of the last selected chatroom whose row has a non-null value. If no row
                // is found, it stays empty and the menus below take their "read" branch.
                for(int a = 0; a < checkReadStatus.size(); a++)
                {
                    // Both values go through sqlEscapeString, which quotes them before they are
                    // joined into the statement text.
                    getChatroomIsRead = DatabaseHelper.freeStyleSelect("SELECT chatroom_read_status, chatroom_type FROM chatroom WHERE chatroom_belong_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(application.getUsername())) + " AND chatroom_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(checkReadStatus.get(a).getID())));
                    if(!getChatroomIsRead.isEmpty()) {
                        Log.i(tag, "get=>" + String.valueOf(getChatroomIsRead));

                        if (getChatroomIsRead.get(0).get(0) != null) {
                            currentChatroomIsRead = getChatroomIsRead.get(0).get(0).toString();
                        }
                        if (getChatroomIsRead.get(0).get(1) != null) {
                            String chatroomType = getChatroomIsRead.get(0).get(1).toString();
                        }
                    }
                }

                // Show different read/unread, view and group menu items based on selected chat type and number of selected chat
                if (chatroomListFragment.adapter.getSelectedCount() > 1) {
                    // The chat type is re-checked per selected chatroom, because the read status
                    // above only reflects one of them.
                    ArrayList<Chatroom> checkChattype = chatroomListFragment.adapter.getSelected();
                    // "0" means unread, so a multi-selection is offered Read. Viewing a contact,
                    // business or group is hidden because those actions need a single chatroom.
                    if (currentChatroomIsRead.equals("0")) {
                        popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                        popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        for(int a = 0; a < checkChattype.size(); a++)
                        {
                            // The group and exited flags are written onto the selected Chatroom
                            // objects so that the pairwise comparison below can read them.
                            if (checkChattype.get(a).getType().equals("group")) {
                                checkChattype.get(a).setGroup(true);

                                ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                                // The group id is quoted by sqlEscapeString before it is placed in
                                // the statement.
                                checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(checkChattype.get(a).getID())));

                                Log.i(tag, "ggg=>" + String.valueOf(checkActive));
                                if (!checkActive.isEmpty()) {
                                    { // check if group still active
                                        for (int i = 0; i < checkActive.size(); i++) {
                                            // The value is compared as the text "1". Any other
                                            // value, including "0", marks the group as exited. If
                                            // several rows come back, the last row decides. If
                                            // none come back, the chatroom keeps whatever exited
                                            // flag it already had.
                                            if (checkActive.get(i).get(0).equals("1")) { // groupActive = 1
                                                checkChattype.get(a).setExitedGroup(false);
                                            } else // groupActive = 0
                                            {
                                                checkChattype.get(a).setExitedGroup(true);
                                            }
                                            Log.i(tag, "ggg=>2" + checkChattype.get(a).isExitedGroup());
                                        }
                                    }
                                }
                            } else {
                                checkChattype.get(a).setGroup(false);
                            }

                        }


                        // Walks adjacent pairs, so the bound is size()-1 to keep i+1 in range.
                        // Once every pair has matched, the last pair decides which group items
                        // show. A mismatch in type or exited state hides both group items and
                        // stops at once.
                        for(int i = 0; i < checkChattype.size()-1; i++){
                            // first check if semua jenis sama (ex: group atau private)
                            if(String.valueOf(checkChattype.get(i).isGroup()).equals(String.valueOf(checkChattype.get(i+1).isGroup()))){
                                //first condition, if semua jenis sama & semua adalah group
                                if(checkChattype.get(i).isGroup())
                                {
                                    //semua group exited / not exited
                                    if(String.valueOf(checkChattype.get(i).isExitedGroup()).equals(String.valueOf(checkChattype.get(i+1).isExitedGroup()))){
                                        //if all group are exited, show only delete group
                                        if(checkChattype.get(i).isExitedGroup())
                                        {
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        }
                                        else{ //if all group are not exited, show only leave gorup
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                        }
                                    }
                                    else { // else semua group ada yang exited ada yang enga
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        break;
                                    }
                                }
                                else{ // no group, maka langsung tutup aja
                                    popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                    popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                }
                            }
                            else{ // else campur group dan private
                                popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                break;
                            }
                        }
                    } else {
                        popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                        popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                        for(int a = 0; a < checkChattype.size(); a++)
                        {
                            // Same group check as in the unread-status branch: group rows are
                            // looked up in groupinfo, and other types are marked as not groups.
                            if (checkChattype.get(a).getType().equals("group")) {
                                checkChattype.get(a).setGroup(true);

                                ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                                checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(checkChattype.get(a).getID())));

                                Log.i(tag, "ggg=>" + String.valueOf(checkActive));
                                if (!checkActive.isEmpty()) {
                                    { // check if group still active
                                        for (int i = 0; i < checkActive.size(); i++) {
                                            // Same rule as above: only the text "1" counts as
                                            // active, and the last row returned decides.
                                            if (checkActive.get(i).get(0).equals("1")) { // groupActive = 1
                                                checkChattype.get(a).setExitedGroup(false);
                                            } else // groupActive = 0
                                            {
                                                checkChattype.get(a).setExitedGroup(true);
                                            }
                                            Log.i(tag, "ggg=>2" + checkChattype.get(a).isExitedGroup());
                                        }
                                    }
                                }
                            } else {
                                checkChattype.get(a).setGroup(false);
                            }

                        }


                        // Same pairwise walk as in the unread-status branch above: the last
                        // matching pair decides, and the first mismatch hides both group items and
                        // stops.
                        for(int i = 0; i < checkChattype.size()-1; i++){
                            // first check if semua jenis sama (ex: group atau private)
                            if(String.valueOf(checkChattype.get(i).isGroup()).equals(String.valueOf(checkChattype.get(i+1).isGroup()))){
                                //first condition, if semua jenis sama & semua adalah group
                                if(checkChattype.get(i).isGroup())
                                {
                                    //semua group exited / not exited
                                    if(String.valueOf(checkChattype.get(i).isExitedGroup()).equals(String.valueOf(checkChattype.get(i+1).isExitedGroup()))){
                                        //if all group are exited, show only delete group
                                        if(checkChattype.get(i).isExitedGroup())
                                        {
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        }
                                        else{ //if all group are not exited, show only leave gorup
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                        }
                                    }
                                    else { // else semua group ada yang exited ada yang enga
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        break;
                                    }
                                }
                                else{ // no group, maka langsung tutup aja
                                    popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                    popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                }
                            }
                            else{ // else campur group dan private
                                popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                break;
                            }
                        }
                    }
                }
                else {

                    // A single selection is shown items by its type. A type other than "private",
                    // "business" or "group" leaves every item at its default visibility from the
                    // menu resource.
                    if (currentChatroomIsRead.equals("0")) {
                        // If current chatroom is read, menu will show Unread and vice versa
                        if (chatroomListFragment.adapter.getLastSelected().getType().equals("private")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("business")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("group")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(true);


                            ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                            checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(chatroomListFragment.adapter.getLastSelected().getID())));

                            // With no groupinfo row for this group, deleteGroup and exitGroup keep
                            // their default visibility from the menu resource.
                            if (!checkActive.isEmpty()) {
                                { // check if group still active
                                        // Only the first row is checked here, unlike the
                                        // multi-selection path, which lets the last row win.
                                        if (checkActive.get(0).get(0).equals("1")) { // groupActive = 1
                                            // show exit gorup
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                        } else // groupActive = 0
                                        {
                                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                                        }
                                    }
                                }
                            }
                        }
                     else {

                        if (chatroomListFragment.adapter.getLastSelected().getType().equals("private")) {
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("business")) {
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);
                        }
                        else if(chatroomListFragment.adapter.getLastSelected().getType().equals("group")) {
                            popupMenu.getMenu().findItem(R.id.read).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.unread).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.viewContact).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewBusiness).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.viewGroupInfo).setVisible(true);

                            ArrayList<ArrayList<Object>> checkActive = new ArrayList<>();
                            checkActive = DatabaseHelper.freeStyleSelect("SELECT groupActive FROM groupinfo WHERE groupJid =" + DatabaseUtils.sqlEscapeString(String.valueOf(chatroomListFragment.adapter.getLastSelected().getID())));

                            // As above, a missing groupinfo row leaves deleteGroup and exitGroup
                            // at their menu resource defaults.
                            if (!checkActive.isEmpty()) {
                                { // check if group still active
                                    if (checkActive.get(0).get(0).equals("1")) { // groupActive = 1
                                        // show exit gorup
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(true);
                                    } else // groupActive = 0
                                    {
                                        popupMenu.getMenu().findItem(R.id.deleteGroup).setVisible(true);
                                        popupMenu.getMenu().findItem(R.id.exitGroup).setVisible(false);

                                    }
                                }
                            }

                        }

                    }
                }

                // perform logic
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.read:
                                chatroomListFragment.setAsRead();
                                return true;

                            case R.id.unread:
                                chatroomListFragment.setAsUnread();
                                return true;

                            case R.id.viewContact:
                                closeToolbar();

                                // getLastSelected is read when the item is clicked, not when the
                                // menu was built.
                                toContactProfileActivity(chatroomListFragment.adapter.getLastSelected().getID());
                                return true;

                            case R.id.viewBusiness:
                                closeToolbar();

                                toBusinessDetailActivity("Chatroom List", chatroomListFragment.adapter.getLastSelected().getUuid(), null);
                                return true;

                            case R.id.viewGroupInfo:
                                closeToolbar();

                                toGroupInfo(chatroomListFragment.adapter.getLastSelected().getID());
                                return true;

                            // The group is deleted before the selection is cleared, so the
                            // selection is still intact when deleteGroup runs.
                            case R.id.deleteGroup:
                                deleteGroup();
                                closeToolbar();
                                chatroomListFragment.adapter.clearSelections();
                                return true;
                                
                            case R.id.exitGroup:

                                // The ids and names are copied out before clearSelections runs.
                                // The confirmation dialog then carries its own lists, which are
                                // unaffected when the adapter's selection is emptied.
                                ArrayList<Chatroom> checkID = chatroomListFragment.adapter.getSelected();
                                ArrayList<String> selectedUsernameList = new ArrayList<>();
                                ArrayList<String> selectedUsername = new ArrayList<>();

                                for(int b = 0; b<checkID.size(); b++)
                                {
                                    // Ids and names are added at the same index, so both lists
                                    // stay parallel and of equal length.
                                    selectedUsernameList.add(checkID.get(b).getID().toString());
                                    selectedUsername.add(checkID.get(b).getName().toString());
                                }

                                leaveGroup(selectedUsernameList,selectedUsername);
                                closeToolbar();
                                chatroomListFragment.adapter.clearSelections();
                                return true;


                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
                break;
            default:
                break;
                
        }
    }

    /**
     * leaveGroup
     * @param chatroomIdList
     * @param chatroomNameList
     *
     * */
    public void leaveGroup(ArrayList<String> chatroomIdList, ArrayList<String> chatroomNameList)
    {
        // set up confirmation dialog
        Bundle dialogType = new Bundle();
        // The "type" value lets the dialog tell an exit request apart from other confirmations.
        // The id and name lists ride along for use when the dialog is confirmed.
        dialogType.putString("type", "Exit Group");
        dialogType.putStringArrayList("chatroomIdList", chatroomIdList);
        dialogType.putStringArrayList("chatroomNameList", chatroomNameList);

        // With exactly one group, the prompt names it. Any other count, including zero, uses the
        // plural message with the count, for example "3" for three selected groups.
        if (chatroomIdList.size() == 1 ) // exit 1 group
        {
            displayConfirmationDialog(getString(R.string.main_dialog_msg_exit_group, chatroomNameList.get(0)),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_exit),
                    dialogType);
        }
        else {
            // exit multiple groups
            displayConfirmationDialog(getString(R.string.main_dialog_msg_exit_selected_group, chatroomIdList.size()),
                    getString(R.string.all_dialog_cancel),
                    getString(R.string.all_dialog_exit),
                    dialogType);
        }
    }
    /**
     * updateDeletedMessageFromMultipleRequests
     * @param chatroomIdFromStanza
     * @param messageId
     * @param messageBundle
     *
     * */
    public void updateDeletedMessageFromMultipleRequests(final String chatroomIdFromStanza, String messageId, Bundle messageBundle){
        // Any exception is only printed. A failure partway leaves the list items partly updated
        // and skips the refresh.
        try{
            Log.i(tag, "chatroomIdFromStanza = " + chatroomIdFromStanza);
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if(chatInboxFragment != null){
                Log.i(tag, "chatInboxFragment.chatroomID = " + chatInboxFragment.chatroomID);
                // Only an inbox showing the same chatroom as the stanza removes the message from
                // view. Inboxes for other chatrooms are left as they are.
                if(chatInboxFragment.chatroomID.equals(chatroomIdFromStanza)){

                    chatInboxFragment.updateDeletedMessageFromRequest(messageId);

                }
            }


            FragmentManager fragmentManager = getSupportFragmentManager();

            final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
            if(chatroomListFragment != null){

                // Only the first list item with a matching id is updated; the loop stops there.
                for (int a = 0; a < chatroomListFragment.chatroomListItems.size(); a++)
                {
                    if (chatroomListFragment.chatroomListItems.get(a).getID().equals(chatroomIdFromStanza))
                    {
                        // When messageBundle is null, the matching item is found but left
                        // unchanged, and the adapter is still notified.
                        if(messageBundle != null){
                            chatroomListFragment.chatroomListItems.get(a).setLastMessage(messageBundle.getString("msgContent", ""));
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageSenderID(messageBundle.getString("msgSenderId", ""));
                            // Missing keys fall back to "" for strings and 0 for the timestamp.
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageTimestamp(messageBundle.getLong("msgTimestamp", 0));
                            // Only a value of exactly 1 marks the last message as deleted. A
                            // missing key reads as 0, which means not deleted.
                            if(messageBundle.getInt("msgDeleted", 0) == 1){
                                chatroomListFragment.chatroomListItems.get(a).setLastMessageDeleted(true);
                            }else{
                                chatroomListFragment.chatroomListItems.get(a).setLastMessageDeleted(false);
                            }
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageContentType(messageBundle.getString("msgContentType", ""));
                            chatroomListFragment.chatroomListItems.get(a).setLastMessageAffectedJid(messageBundle.getString("msgAffectedJid", ""));
                        }
                        break;
                    }
                }

                // The adapter refresh is posted to the UI thread, because list views may only be
                // touched from that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatroomListFragment.adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
    
    /**
     * toContactProfileActivity
     * load contact profile activity and pass 1 parameters
     *
     * @param chatroomId
     */
    public void toContactProfileActivity(String chatroomId) {

        startAnotherActivity = true;

        Intent contactProfile = new Intent(this, ContactProfileActivity.class);

        contactProfile.putExtra("chatroomId", chatroomId);
        // If the target activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
        // activities above it instead of stacking a second copy.
        contactProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 identifies this launch when its result comes back.
        startActivityForResult(contactProfile, 1);
    }

    /**
     * toGroupInfo
     * load Group Info activity and pass 1 parameters
     *
     * @param groupJid
     */
    public void toGroupInfo(String groupJid) {

        startAnotherActivity = true;

        Intent groupInfoActivity = new Intent(this, GroupInfoActivity.class);

        groupInfoActivity.putExtra("groupJID", groupJid);
        groupInfoActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 6 identifies the group info launch when its result comes back.
        startActivityForResult(groupInfoActivity, 6);
    }

    /**
     * toBusinessDetailActivity
     * load business detail activity; the bundle is only passed on when coming from business search
     *
     * @param parent
     * @param uuid
     * @param bundle
     */
    public void toBusinessDetailActivity(String parent, String uuid, Bundle bundle) {

        startAnotherActivity = true;

        Intent businessDetail = new Intent(this, BusinessDetailActivity.class);

        businessDetail.putExtra("parent", parent);
        businessDetail.putExtra("uuid", uuid);
        // The extra bundle is forwarded only when the parent is "Search Business". From any other
        // parent it is dropped even if non-null, which is why the chatroom list passes null.
        if (parent.equals("Search Business") && bundle != null) {
            businessDetail.putExtra("bundle", bundle);
        }
        businessDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 identifies the business detail launch when its result comes back.
        startActivityForResult(businessDetail, 2);
    }

}
