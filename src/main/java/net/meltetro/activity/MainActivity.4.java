package net.meltetro.activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.AboutFragment;
import net.meltetro.fragment.AccountFragment;
import net.meltetro.fragment.AddBlockContactFragment;
import net.meltetro.fragment.AddContactFragment;
import net.meltetro.fragment.ArchiveChatroomListFragment;
import net.meltetro.fragment.BlockBusinessFragment;
import net.meltetro.fragment.BlockedFragment;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatSettingFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.fragment.EditNameFragment;
import net.meltetro.fragment.FollowingFragment;
import net.meltetro.fragment.ForwardBusinessDepartmentChatroomFragment;
import net.meltetro.fragment.ForwardChatroomFragment;
import net.meltetro.fragment.FragmentStorageUsageTag;
import net.meltetro.fragment.HelpsFragment;
import net.meltetro.fragment.InviteFriendFragment;
import net.meltetro.fragment.LogFragment;
import net.meltetro.fragment.MemoryUsageFragment;
import net.meltetro.fragment.MessageInfoFragment;
import net.meltetro.fragment.NetworkUsageFragment;
import net.meltetro.fragment.NotificationFragment;
import net.meltetro.fragment.SearchBusinessFragment;
import net.meltetro.fragment.SettingsFragment;
import net.meltetro.fragment.StarredMessageFragment;
import net.meltetro.fragment.StorageDetailFragment;
import net.meltetro.fragment.StorageUsageFragment;
import net.meltetro.fragment.TagInfoFragment;
import net.meltetro.fragment.TnCFragment;
import net.meltetro.fragment.UsageFragment;
import net.meltetro.fragment.ViewProfileFragment;

/**
 * Hosts every page in R.id.mainFrame and switches between them through callFragment by page name.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private String tag = getClass().getSimpleName();
    /**
     * Holds the current page name shared across pages. It must be assigned before callFragment
     * runs, because both the try and catch paths read it.
     */
    private XunApplication application;

    private String currentViewFragment = "";

    private Dialog loadingDialog;
    private TextView loadingText;

    /**
     * Single navigation entry point. type selects the fragment and is also its manager tag and the
     * name stored in the application. Lookups by tag in this method depend on these strings
     * matching exactly. bundle is passed unchanged as the new fragment's arguments and may be
     * null.
     */
    public void callFragment(String type, Bundle bundle) {
        // A loading dialog left over from the previous page would otherwise stay over the new one.
        dismissLoadingDialog();
        Log.i(tag, "callFragment()");
        Log.i(tag, "Type = " + type);

        try {
            // Each page starts with the keyboard hidden and the window resizing for it. This
            // overrides any input mode a previous page set.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Pages reached through Chatroom List or Chat Inbox, and pages left from Chat Inbox,
            // switch without animation. setCustomAnimations only applies to operations added after
            // it, so it must stay ahead of the replace calls.
            if (!type.equals("Chatroom List") && !type.equals("Chat Inbox")
                    && !application.getCurrentViewFragment().equals("Chat Inbox")) {
                // enter and exit play on the forward replace. pop_enter and pop_exit play when the
                // back stack entry is popped.
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            }

            // Reset the search state of the fragment being left
            if (application.getCurrentViewFragment().equals("Chatroom List")) {
                // This runs before setCurrentViewFragment, so getCurrentViewFragment still names
                // the outgoing page. The lookup tag equals the type string used when that page was
                // added.
                ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                if (fragment != null) {
                    // The search is reset only when the list was searching. An idle list is left
                    // as is.
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                        // Only the chatroom list re-runs its filter with the empty text, which
                        // restores the full list. The other search pages below only collapse the
                        // search view.
                        fragment.filter(fragment.searchText);
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Archived Chatroom List")) {
                // Nothing to reset
            } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                // Collapses the search but, unlike the chatroom list, does not re-filter.
                BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

                if (fragment != null) {
                    // Emoji states: the popup is closed, the button icon restored and the status
                    // cleared to null. A page left with the popup open would otherwise keep it
                    // showing.
                    if (fragment.getButtonStatus() == "Emoji" || fragment.getButtonStatus() == "EmojiKeyboard") {
                        fragment.emojiButton.setBackgroundResource(R.drawable.emoji);
                        fragment.emojiPopup.dismiss();

                        Log.i(tag, "change button status 4");

                        // A null status means neither the emoji popup nor the keyboard is active.
                        fragment.setButtonStatus(null);
                    } else if (fragment.getButtonStatus() == "Keyboard") {
                        fragment.chatBar.setVisibility(View.VISIBLE);
                        fragment.closeKeyboard();
                        fragment.emojiButton.setBackgroundResource(R.drawable.emoji);
                        fragment.emojiPopup.dismiss();

                        Log.i(tag, "change button status 5");

                        fragment.setButtonStatus(null);
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                AddContactFragment fragment = (AddContactFragment) getSupportFragmentManager().findFragmentByTag("Add Contact");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                AddBlockContactFragment fragment = (AddBlockContactFragment) getSupportFragmentManager().findFragmentByTag("Add Block Contact");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Blocked Business")) {
                BlockBusinessFragment fragment = (BlockBusinessFragment) getSupportFragmentManager().findFragmentByTag("Blocked Business");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Following")) {
                FollowingFragment fragment = (FollowingFragment) getSupportFragmentManager().findFragmentByTag("Following");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Invite Friend")) {
                InviteFriendFragment fragment = (InviteFriendFragment) getSupportFragmentManager().findFragmentByTag("Invite Friend");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Search Business")) {
                SearchBusinessFragment fragment = (SearchBusinessFragment) getSupportFragmentManager().findFragmentByTag("Search Business");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                ForwardChatroomFragment fragment = (ForwardChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Chatroom");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                        // The forward list also makes its selection button row visible again along
                        // with the search reset.
                        fragment.selectionBtnRow.setVisibility(View.VISIBLE);
                    }
                }
            } else if (application.getCurrentViewFragment().equals("Forward Business Department Chatroom")) {
                ForwardBusinessDepartmentChatroomFragment fragment = (ForwardBusinessDepartmentChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Business Department Chatroom");

                if (fragment != null) {
                    if (fragment.isSearching == true) {
                        fragment.isSearching = false;
                        fragment.searchText = "";

                        fragment.searchView.onActionViewCollapsed();
                    }
                }
            }

            //Set Current View Fragment
            application.setCurrentViewFragment(type);

            // The current view name already equals type from here on. If anything below throws,
            // the catch block resets the requested page rather than the one being left. If type is
            // unknown, no fragment is replaced, but the name has still been switched to it.
            if (type.equals("Chatroom List")) {
                //Chatroom List Fragment
                ChatroomListFragment chatroomListFragment = new ChatroomListFragment();
                chatroomListFragment.setArguments(bundle);
                // Tagged with type so the lookups by tag above and in the catch block find this
                // instance.
                fragmentTransaction.replace(R.id.mainFrame, chatroomListFragment, type);

                // Chatroom List is the root page. It is not added to the back stack, and every
                // back stack entry is popped first. Back from the list then has no earlier page to
                // return to. The pop is queued before the commit below, so the stack is cleared
                // before the replace runs.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (type.equals("Archived Chatroom List")) {
                ArchiveChatroomListFragment fragment = new ArchiveChatroomListFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                // Pages other than Chatroom List are added to the back stack, so Back returns to
                // the page that opened them.
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Business Detail")) {
                //Business Detail Fragment
                BusinessDetailFragment fragment = new BusinessDetailFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Following")) {
                //Following Fragment
                FollowingFragment fragment = new FollowingFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Blocked Business")) {
                //Block Business Fragment
                BlockBusinessFragment blockBusinessFragment = new BlockBusinessFragment();
                blockBusinessFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, blockBusinessFragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Business Department Chatroom List")) {
                //Business Department Chatroom List Fragment
                BusinessDepartmentChatroomListFragment fragment = new BusinessDepartmentChatroomListFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Edit Name")) {
                //Edit Name
                EditNameFragment fragment = new EditNameFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Chat Inbox")) {
                //Chat Inbox Fragment
                ChatInboxFragment chatInboxFragment = new ChatInboxFragment();
                chatInboxFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, chatInboxFragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Add Contact")) {
                //Add Contact Fragment
                AddContactFragment fragment = new AddContactFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Add Block Contact")) {
                //Add Block Contact Fragment
                AddBlockContactFragment fragment = new AddBlockContactFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Account")) {
                AccountFragment fragment = new AccountFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Contact Profile")) {
                ContactProfileFragment fragment = new ContactProfileFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Tag Info")) {
                TagInfoFragment fragment = new TagInfoFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Invite Friend")) {
                InviteFriendFragment fragment = new InviteFriendFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("TnC")) {
                TnCFragment fragment = new TnCFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Helps")) {
                HelpsFragment fragment = new HelpsFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Search Business")) {
                SearchBusinessFragment fragment = new SearchBusinessFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Settings")) {
                SettingsFragment fragment = new SettingsFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("View Profile")) {
                ViewProfileFragment fragment = new ViewProfileFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Chat Setting")) {
                ChatSettingFragment fragment = new ChatSettingFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Notification")) {
                NotificationFragment fragment = new NotificationFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Blocked")) {
                BlockedFragment fragment = new BlockedFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("About")) {
                AboutFragment fragment = new AboutFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Log")) {
                LogFragment fragment = new LogFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Forward Chatroom")) {
                ForwardChatroomFragment fragment = new ForwardChatroomFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            } else if (type.equals("Forward Business Department Chatroom")) {
                ForwardBusinessDepartmentChatroomFragment fragment = new ForwardBusinessDepartmentChatroomFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Usage")) {
                UsageFragment fragment = new UsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Memory Usage")) {
                MemoryUsageFragment fragment = new MemoryUsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Storage Usage")) {
                StorageUsageFragment fragment = new StorageUsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Network Usage")) {
                NetworkUsageFragment fragment = new NetworkUsageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Storage Detail")) {
                StorageDetailFragment fragment = new StorageDetailFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Storage Usage Tag")) {
                FragmentStorageUsageTag fragment = new FragmentStorageUsageTag();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Starred Message")) {
                StarredMessageFragment fragment = new StarredMessageFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }
            else if (type.equals("Message Info")) {
                MessageInfoFragment fragment = new MessageInfoFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.mainFrame, fragment, type);
                fragmentTransaction.addToBackStack(null);
            }

            // Add Contact uses commitAllowingStateLoss. A commit after the activity has saved its
            // state does not throw, but the change can be lost if the activity is recreated. Every
            // other page uses commit(), which throws IllegalStateException in that case, and the
            // catch block handles it.
            if (type.equals("Add Contact")) {
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            // Any failure, including a null type hitting equals above, lands here. The page named
            // as current gets isNextPageClicked cleared, so its next tap can navigate again
            // instead of staying blocked.
            e.printStackTrace();

            // Allow the current fragment to open the next page again
            if (application.getCurrentViewFragment().equals("Chatroom List")) {
                ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Add Contact")) {
                AddContactFragment fragment = (AddContactFragment) getSupportFragmentManager().findFragmentByTag("Add Contact");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Contact Profile")) {
                ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Add Block Contact")) {
                AddBlockContactFragment fragment = (AddBlockContactFragment) getSupportFragmentManager().findFragmentByTag("Add Block Contact");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                TagInfoFragment fragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Invite Friend")) {
                InviteFriendFragment fragment = (InviteFriendFragment) getSupportFragmentManager().findFragmentByTag("Invite Friend");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Edit Name")) {
                EditNameFragment fragment = (EditNameFragment) getSupportFragmentManager().findFragmentByTag("Edit Name");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Settings")) {
                SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");
            } else if (application.getCurrentViewFragment().equals("View Profile")) {
                ViewProfileFragment fragment = (ViewProfileFragment) getSupportFragmentManager().findFragmentByTag("View Profile");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Chat Setting")) {
                ChatSettingFragment fragment = (ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Blocked")) {
                BlockedFragment fragment = (BlockedFragment) getSupportFragmentManager().findFragmentByTag("Blocked");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("About")) {
                AboutFragment fragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("About");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Helps")) {
                HelpsFragment fragment = (HelpsFragment) getSupportFragmentManager().findFragmentByTag("Helps");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("TnC")) {
                TnCFragment fragment = (TnCFragment) getSupportFragmentManager().findFragmentByTag("TnC");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Log")) {
                LogFragment fragment = (LogFragment) getSupportFragmentManager().findFragmentByTag("Log");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Forward Chatroom")) {
                ForwardChatroomFragment fragment = (ForwardChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Chatroom");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Forward Business Department Chatroom")) {
                ForwardBusinessDepartmentChatroomFragment fragment = (ForwardBusinessDepartmentChatroomFragment) getSupportFragmentManager().findFragmentByTag("Forward Business Department Chatroom");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            } else if (application.getCurrentViewFragment().equals("Usage")) {
                UsageFragment fragment = (UsageFragment) getSupportFragmentManager().findFragmentByTag("Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Memory Usage")) {
                MemoryUsageFragment fragment = (MemoryUsageFragment) getSupportFragmentManager().findFragmentByTag("Memory Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Network Usage")) {
                NetworkUsageFragment fragment = (NetworkUsageFragment) getSupportFragmentManager().findFragmentByTag("Network Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Storage Usage")) {
                StorageUsageFragment fragment = (StorageUsageFragment) getSupportFragmentManager().findFragmentByTag("Storage Usage");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Storage Detail")) {
                StorageDetailFragment fragment = (StorageDetailFragment) getSupportFragmentManager().findFragmentByTag("Storage Detail");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Storage Usage Tag")) {
                FragmentStorageUsageTag fragment = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Starred Message")) {
                StarredMessageFragment fragment = (StarredMessageFragment) getSupportFragmentManager().findFragmentByTag("Starred Message");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
            else if (application.getCurrentViewFragment().equals("Message Info")) {
                MessageInfoFragment fragment = (MessageInfoFragment) getSupportFragmentManager().findFragmentByTag("Message Info");
                if (fragment != null)
                    fragment.isNextPageClicked = false;
            }
        }
    }

    /**
     * Shows the loading dialog with an optional label. Nothing happens while the activity is
     * finishing or before the dialog exists. If the dialog is already showing, the call is ignored
     * and the old label stays. Exceptions are printed and swallowed.
     */
    public void displayLoadingDialog(String text) {
        try {
            // Showing a dialog on a finishing activity can fail, so it is skipped instead.
            if (isFinishing() == true || loadingDialog == null) {
                return;
            }

            if (loadingDialog.isShowing() == false) {
                Log.i(tag, "Display Loading...");

                // A null text hides the label and clears it, so no label is carried over from an
                // earlier call.
                if (text != null) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(text);
                } else {
                    loadingText.setVisibility(View.GONE);
                    // Cleared as well as hidden, so a later call with a text starts from an empty
                    // label.
                    loadingText.setText("");
                }

                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the loading dialog if it is showing. It is a no-op while finishing, before the dialog
     * exists, or when already hidden, so it can be called freely, as callFragment does on every
     * navigation.
     */
    public void dismissLoadingDialog() {
        try {
            if (isFinishing() == true || loadingDialog == null) {
                return;
            }

            // Dismissing only a visible dialog keeps repeated calls from logging or dismissing
            // twice.
            if (loadingDialog.isShowing() == true) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
