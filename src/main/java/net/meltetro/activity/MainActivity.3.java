package net.meltetro.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.AboutFragment;
import net.meltetro.fragment.AddContactFragment;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.EditNameFragment;
import net.meltetro.fragment.FollowingFragment;
import net.meltetro.fragment.ForwardBusinessDepartmentChatroomFragment;
import net.meltetro.fragment.ForwardChatroomFragment;
import net.meltetro.fragment.FragmentStorageUsageTag;
import net.meltetro.fragment.HelpsFragment;
import net.meltetro.fragment.LogFragment;
import net.meltetro.fragment.SearchBusinessFragment;
import net.meltetro.fragment.SettingsFragment;
import net.meltetro.fragment.StorageDetailFragment;
import net.meltetro.fragment.TnCFragment;
import net.meltetro.fragment.ViewProfileFragment;
import net.meltetro.util.DatabaseHelper;

/**
 *
 * The main activity on the application.
 * This is the host for most screens.
 *
 */

public class MainActivity extends AppCompatActivity
		implements View.OnClickListener {

	private XunApplication application;

	public DrawerLayout drawer;
    private RelativeLayout leftDrawer;

	private String tag = getClass().getSimpleName();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(tag,"onCreateOptionsMenu()");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(tag,"onOptionsItemSelected()");

		int id = item.getItemId();

		if (id == R.id.newGroup) {
			toNewGroupActivity(null);
		}

		if (id == R.id.starredMessage) {
			toStarredMessageActivity(null);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		Log.i(tag,"onSupportNavigateUp()");
		String currentFragment = this.application.getCurrentViewFragment();
		// The back and up handling is keyed on the name from getCurrentViewFragment(), which must
		// match the tag each fragment was added under for findFragmentByTag to find it. That name
		// must not be null, or equals throws.
		if (currentFragment.equals("Chatroom List")) {
			drawer.openDrawer(leftDrawer);
		}
		else if (this.application.getCurrentViewFragment().equals("Chat Inbox")) {
			// This clears the keyboard, the emoji popup and the button status before calling
			// onBackPressed. With the status null, one press leaves the chat instead of only
			// closing an overlay. If the fragment is missing, up does nothing.
			ChatInboxFragment chatInboxFragment = (ChatInboxFragment)getSupportFragmentManager().findFragmentByTag("Chat Inbox");
			if(chatInboxFragment != null) {
				chatInboxFragment.closeKeyboard();
				chatInboxFragment.emojiButton.setBackgroundResource(R.drawable.emoji);
				chatInboxFragment.emojiPopup.dismiss();
				Log.i(tag,"change button status 1");
				chatInboxFragment.setButtonStatus(null);
				onBackPressed();
			}
		}
		else {
			onBackPressed();
		}

		// Up is always reported as handled, even when nothing was done.
		return true;
	}

	@Override
	public void onBackPressed() {
		Log.i(tag,"onBackPressed()");


		// Back undoes the innermost transient state first, such as search, selection or an
		// overlay, and pops the screen only when none is active.
		if (this.application.getCurrentViewFragment().equals("Chatroom List")) {
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			ChatroomListFragment chatroomListFragment = (ChatroomListFragment) supportFragmentManager.findFragmentByTag("Chatroom List");

			if (chatroomListFragment != null) {
				if (chatroomListFragment.isSearching) {
					chatroomListFragment.isSearching = false;
					chatroomListFragment.searchText = "";
					chatroomListFragment.searchView.onActionViewCollapsed();
					// Filtering with the emptied search text restores the full list.
					chatroomListFragment.filter(chatroomListFragment.searchText);
				}
				else if (!chatroomListFragment.adapter.isSelectionAction()) {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}

		}
		else if (this.application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
			BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");

			if (businessDepartmentChatroomListFragment != null) {
				if (businessDepartmentChatroomListFragment.isSearching) {
					businessDepartmentChatroomListFragment.isSearching = false;
					businessDepartmentChatroomListFragment.searchView.onActionViewCollapsed();
				}
				else {
					// mark the department's messages and tags as shown
					DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_shown = 1 WHERE msg_chatroom_id = "+DatabaseUtils.sqlEscapeString(businessDepartmentChatroomListFragment.uuid+"@chat.example"));
					DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_shown = 1 WHERE business_uuid = "+DatabaseUtils.sqlEscapeString(String.valueOf(businessDepartmentChatroomListFragment.uuid)));
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Chat Inbox")) {
			ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");


			if (chatInboxFragment != null) {
				if (chatInboxFragment.selectionAction) {
					chatInboxFragment.selectionAction = false;
					chatInboxFragment.selectionActionType = "";
					// Leaving selection mode restores the normal chat header. selectionAction is
					// already false when it is passed to displayReceiverInfo, so the header is
					// drawn in its non-selection form.
					getSupportActionBar().setTitle("");
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image, chatInboxFragment.defaultColor, chatInboxFragment.departmentName, chatInboxFragment.chatroomType, chatInboxFragment.selectionAction);
					// Inside a chat the drawer stays locked closed, even after selection mode
					// ends.
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

					if (chatInboxFragment.delete != null)
						chatInboxFragment.delete.setVisible(false);

					if (chatInboxFragment.forward != null)
						chatInboxFragment.forward.setVisible(false);

					chatInboxFragment.chatBar.setVisibility(View.VISIBLE);
					chatInboxFragment.emojiPopup.dismiss();
					chatInboxFragment.disableChatBar.setVisibility(View.GONE);

					// Every item is deselected before the adapter is refreshed, so no row keeps
					// its highlight.
					for(int i=0;i<chatInboxFragment.chatInboxListItems.size();i++) {
						chatInboxFragment.chatInboxListItems.get(i).setSelected(false);
					}

					chatInboxFragment.adapter.setSelectionAction(chatInboxFragment.selectionAction);
					chatInboxFragment.adapter.notifyDataSetChanged();
				}
				else {
					if (chatInboxFragment.getButtonStatus() == "Emoji" || chatInboxFragment.getButtonStatus() == "EmojiKeyboard") {
						chatInboxFragment.emojiButton.setBackgroundResource(R.drawable.emoji);
						chatInboxFragment.emojiPopup.dismiss();
						Log.i(tag, "change button status 2");
						chatInboxFragment.setButtonStatus(null);
					}
					else if (chatInboxFragment.getButtonStatus() == "Keyboard") {
						chatInboxFragment.chatBar.setVisibility(View.VISIBLE);
						chatInboxFragment.closeKeyboard();
						chatInboxFragment.emojiButton.setBackgroundResource(R.drawable.emoji);
						chatInboxFragment.emojiPopup.dismiss();
						Log.i(tag, "change button status 3");
						chatInboxFragment.setButtonStatus(null);
					}
					else {
						// Clearing the chatroom id marks that no chat is open any more.
						this.application.setCurrentChatroomID("");
						hideReceiverInfo();

						if (chatInboxFragment.parentFragment.equalsIgnoreCase("Archived Chatroom List")) {
							// If archived chats remain, the archived list activity is opened and
							// this screen is popped. If none remain, two entries are popped at
							// once, so back does not land on an empty archived list.
							if(ChatroomListFragment.countArchivedChats(application) > 0) {
								startActivity(new Intent(MainActivity.this,ArchivedChatActivity.class));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MainActivity.super.onBackPressed();
									}
								});
							}
							else {
								getSupportFragmentManager().popBackStackImmediate();
								getSupportFragmentManager().popBackStackImmediate();
							}
						}
						else {
							super.onBackPressed();
						}


					}
				}
			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Forward Chatroom")) {
			ForwardChatroomFragment forwardChatroomFragment = (ForwardChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Chatroom");

			if (forwardChatroomFragment != null) {
				if (forwardChatroomFragment.isSearching) {
					forwardChatroomFragment.isSearching = false;
					forwardChatroomFragment.searchView.onActionViewCollapsed();
					forwardChatroomFragment.selectionBtnRow.setVisibility(View.VISIBLE);
				}
				else {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Forward Business Department Chatroom")) {
			ForwardBusinessDepartmentChatroomFragment forwardBusinessDepartmentChatroomFragment = (ForwardBusinessDepartmentChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Business Department Chatroom");

			if (forwardBusinessDepartmentChatroomFragment != null) {
				if (forwardBusinessDepartmentChatroomFragment.isSearching) {
					forwardBusinessDepartmentChatroomFragment.isSearching = false;
					forwardBusinessDepartmentChatroomFragment.searchView.onActionViewCollapsed();
				}
				else {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Add Contact")) {
			AddContactFragment addContactFragment = (AddContactFragment) getSupportFragmentManager().findFragmentByTag("Add Contact");

			if (addContactFragment != null) {
				if (addContactFragment.isSearching) {
					addContactFragment.isSearching = false;
					addContactFragment.searchView.onActionViewCollapsed();
				}
				else {
					super.onBackPressed();
				}

			}
			else {
				super.onBackPressed();
			}
		}
		else if (this.application.getCurrentViewFragment().equals("Search Business")) {
			SearchBusinessFragment searchBusinessFragment = (SearchBusinessFragment) getSupportFragmentManager().findFragmentByTag("Search Business");

			if (searchBusinessFragment != null) {
				if (searchBusinessFragment.isSearching) {
					searchBusinessFragment.isSearching = false;
					searchBusinessFragment.searchText = "";
					searchBusinessFragment.searchView.clearFocus();
					searchBusinessFragment.searchView.onActionViewCollapsed();
				}
			}

			// Unlike the other search screens, this always pops, even on the press that only
			// collapsed the search.
			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Following")) {
			FollowingFragment followingFragment = (FollowingFragment) getSupportFragmentManager().findFragmentByTag("Following");

			if (followingFragment != null) {
				// The drawer is unlocked and opened before the pop, so the user returns to the
				// drawer these screens were opened from.
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Settings")) {
			SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");

			if (settingsFragment != null) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Helps")) {
			HelpsFragment helpsFragment = (HelpsFragment) getSupportFragmentManager().findFragmentByTag("Helps");

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("TnC")) {
			TnCFragment tncFragment = (TnCFragment) getSupportFragmentManager().findFragmentByTag("TnC");

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("View Profile")) {
			ViewProfileFragment viewProfileFragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");

			if (viewProfileFragment != null) {
				// The editing flags are reset so the profile does not reopen in edit mode.
				viewProfileFragment.hideSoftKeyboard();
				viewProfileFragment.isEditing = false;
				viewProfileFragment.isDone = false;
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Edit Name")) {
			EditNameFragment editNameFragment = (EditNameFragment) getSupportFragmentManager().findFragmentByTag("Edit Name");

			if (editNameFragment != null) {
				editNameFragment.hideSoftKeyboard();
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Log")) {
			LogFragment logFragment = (LogFragment) getSupportFragmentManager().findFragmentByTag("Log");

			if (logFragment != null) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("About")) {
			AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("About");

			if (aboutFragment != null) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.openDrawer(leftDrawer);
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Storage Detail")) {
			StorageDetailFragment storageDetailFragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");

			if (storageDetailFragment != null) {
				// The receiver info bar is hidden so it does not stay over the screen below.
				hideReceiverInfo();
			}

			super.onBackPressed();
		}
		else if (this.application.getCurrentViewFragment().equals("Storage Usage Tag")) {
			FragmentStorageUsageTag fragmentStorageUsageTag = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");

			if (fragmentStorageUsageTag != null) {
				hideReceiverInfo();
			}

			super.onBackPressed();
		}
		else {
			// For any other screen, pop a back stack entry if one exists. Otherwise the default
			// back finishes the activity.
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				Log.i(tag,"popBackStackInMainActivity");
				getSupportFragmentManager().popBackStack();
			}
			else {
				Log.i(tag,"onBackPressedInMainActivity");
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Fragment fragment;
		Bundle bundle;

		// Request codes: 1 is contacts from the chatroom list, 2 is contacts from add contact, 3
		// is the profile image gallery, and 4 is the contact auto add. Only the first grant result
		// is checked. An empty result, as when the request is cancelled, counts as denied.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fragment = getSupportFragmentManager().findFragmentByTag("Chatroom List");
					if (fragment != null) {
						((ChatroomListFragment)fragment).goToAddContactFragment();
					}

				}
				else {
					// On denial, the dialog carries the action "Selection Settings" so that it can
					// offer the settings screen.
					bundle = new Bundle();
					bundle.putString("action", "Selection Settings");
					displayCommonDialog(getString(R.string.main_doalog_msg_allow_access_contact_list), bundle);
				}
				return;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fragment = getSupportFragmentManager().findFragmentByTag("Add Contact");
					if (fragment != null) {
						((AddContactFragment)fragment).goToInviteFriendFragment();
					}

				}
				else {
					bundle = new Bundle();
					bundle.putString("action", "Selection Settings");
					displayCommonDialog(getString(R.string.main_doalog_msg_allow_access_contact_list), bundle);
				}
			}
			// falls through to the profile gallery check
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fragment = getSupportFragmentManager().findFragmentByTag("View Profile");
					if (fragment != null) {
						((ViewProfileFragment)fragment).openImageGallery();
					}

				}
				// A denied gallery or auto add request is dropped without any message.
				return;
			}
			case 4: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					autoAddContact();

				}
				return;
			}
		}
	}
}
