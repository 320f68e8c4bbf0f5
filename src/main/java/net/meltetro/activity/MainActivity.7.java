package net.meltetro.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BlockBusinessFragment;
import net.meltetro.fragment.BlockedFragment;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.FollowingFragment;
import net.meltetro.fragment.FragmentStorageUsageTag;
import net.meltetro.fragment.StorageUsageFragment;
import net.meltetro.fragment.TagInfoFragment;
import net.meltetro.model.Business;

/**
 * Hosts the app's screens as fragments and relays changes between them. Every lookup below goes
 * through findFragmentByTag, so the tag strings here must match the tags the fragments were added
 * under. A fragment that is not currently added gives null and is skipped.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private XunApplication application;
    /**
     * Simple class name, used as the log tag.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Passes data reported by a fragment on to the other fragments that show it
     * @param type the fragment that reports
     * @param data the reported data
     */
    public void onFragmentCallBack(String type, Bundle data) {
        // type must be non-null, because every branch calls type.equals. data must be non-null for
        // "Business Detail", "Add Contact", both forward types and "Storage Detail", which read it
        // without a check. The other branches test data for null first.
        Log.i(tag, "Type = " + type + ", Data = " + data);

        if(type.equals("Business Detail")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if (chatInboxFragment != null) {
                // Only the inbox showing the same business takes the detail fields. A missing
                // "uuid" becomes "", so it matches only a fragment whose uuid is also "". The
                // "Clear Chat" and "parentFragment" checks below run whatever the uuid.
                if (data.getString("uuid", "").equals(chatInboxFragment.uuid)) {
                    chatInboxFragment.email = data.getString("email", "");
                    chatInboxFragment.name = data.getString("name", "");
                    chatInboxFragment.website = data.getString("website", "");
                    chatInboxFragment.address1 = data.getString("address1", "");
                    chatInboxFragment.address2 = data.getString("address2", "");
                    chatInboxFragment.city = data.getString("city", "");
                    chatInboxFragment.state = data.getString("state", "");
                    chatInboxFragment.postal = data.getString("postal", "");
                    chatInboxFragment.country = data.getString("country", "");
                    chatInboxFragment.info = data.getString("info", "");
                    chatInboxFragment.verified = data.getBoolean("verified", false);
                    chatInboxFragment.status = data.getInt("status", 0);
                    chatInboxFragment.companySize = data.getString("companySize", "");
                    chatInboxFragment.followed = data.getBoolean("followed", false);
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);
                }
                if (data.getString("type", "").equals("Clear Chat")) {
                    chatInboxFragment.chatInboxListItems.clear();
                }
                if (data.getString("parentFragment", "").equals("Chat Inbox")) {
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    // Notification settings are applied only when the detail screen was opened
                    // from the inbox. A missing "ringtone" falls back to the application's default
                    // sound.
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                }
            }

            TagInfoFragment tagInfoFragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
            if (tagInfoFragment != null) {
                // The tag info screen takes only notification, block and mute settings, and only
                // for a matching uuid.
                if(data.getString("uuid", "").equals(tagInfoFragment.uuid)) {
                    tagInfoFragment.notification = data.getBoolean("notification", true);
                    tagInfoFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    tagInfoFragment.blocked = data.getBoolean("blocked", false);
                    tagInfoFragment.muteTime = data.getLong("muteNotification", 0);
                }
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            if (businessDepartmentChatroomListFragment != null) {
                if (data.getString("uuid", "").equals(businessDepartmentChatroomListFragment.uuid)) {
                    businessDepartmentChatroomListFragment.email = data.getString("email", "");
                    businessDepartmentChatroomListFragment.name = data.getString("name", "");
                    businessDepartmentChatroomListFragment.website = data.getString("website", "");
                    businessDepartmentChatroomListFragment.address1 = data.getString("address1", "");
                    businessDepartmentChatroomListFragment.address2 = data.getString("address2", "");
                    businessDepartmentChatroomListFragment.city = data.getString("city", "");
                    businessDepartmentChatroomListFragment.state = data.getString("state", "");
                    businessDepartmentChatroomListFragment.postal = data.getString("postal", "");
                    businessDepartmentChatroomListFragment.country = data.getString("country", "");
                    businessDepartmentChatroomListFragment.info = data.getString("info", "");
                    businessDepartmentChatroomListFragment.verified = data.getBoolean("verified", false);
                    businessDepartmentChatroomListFragment.status = data.getInt("status", 0);
                    businessDepartmentChatroomListFragment.companySize = data.getString("companySize", "");
                    businessDepartmentChatroomListFragment.followed = data.getBoolean("followed", false);
                    businessDepartmentChatroomListFragment.notification = data.getBoolean("notification", true);
                    businessDepartmentChatroomListFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    businessDepartmentChatroomListFragment.blocked = data.getBoolean("blocked", false);
                    businessDepartmentChatroomListFragment.muteTime = data.getLong("muteNotification", 0);
                    businessDepartmentChatroomListFragment.departmentName = data.getString("departmentName", "");
                }
                // The chatroom list reloads even when the uuid does not match, so department lists
                // for other businesses still refresh.
                businessDepartmentChatroomListFragment.loadChatroomList();
                Log.i(tag, "get=>" + data);
            }

            FollowingFragment followingFragment = (FollowingFragment) getSupportFragmentManager().findFragmentByTag("Following");
            if(followingFragment != null) {
                // A missing "followed" key counts as false, so a bundle without it removes the
                // business from the list. Only the first item with that uuid is removed.
                if(!data.getBoolean("followed", false)) {
                    for(int i = 0; i < followingFragment.followingListItems.size(); i++) {
                        if(data.getString("uuid", "").equals(followingFragment.followingListItems.get(i).getUuid())) {
                            followingFragment.followingListItems.remove(i);
                            break;
                        }
                    }
                    followingFragment.adapter.notifyDataSetChanged();
                } else {
                    // Only the profile fields and the follow and block flags are copied.
                    // Notification, ringtone and mute settings do not reach the Business entry.
                    Business business = new Business();
                    business.setUuid(data.getString("uuid", ""));
                    business.setEmail(data.getString("email", ""));
                    business.setName(data.getString("name", ""));
                    business.setWebsite(data.getString("website", ""));
                    business.setAddress1(data.getString("address1", ""));
                    business.setAddress2(data.getString("address2", ""));
                    business.setCity(data.getString("city", ""));
                    business.setState(data.getString("state", ""));
                    business.setPostal(data.getString("postal", ""));
                    business.setCountry(data.getString("country", ""));
                    business.setInfo(data.getString("info", ""));
                    business.setVerified(data.getBoolean("verified", false));
                    business.setStatus(data.getInt("status", 0));
                    business.setCompanySize(data.getString("companySize", ""));
                    business.setFollowed(data.getBoolean("followed", false));
                    business.setBlock(data.getBoolean("blocked", false));

                    // An add happens only when no item already has this uuid. Starting from [A,
                    // B], "followed" = true for B leaves [A, B], and "followed" = false for B
                    // gives [A]. Every item in the list must have a non-null uuid, since getUuid()
                    // is dereferenced.
                    boolean addBusiness = true;
                    for(int i = 0; i < followingFragment.followingListItems.size(); i++) {
                        if(followingFragment.followingListItems.get(i).getUuid().equals(data.getString("uuid", ""))) {
                            addBusiness = false;
                        }
                    }
                    if(addBusiness) {
                        followingFragment.followingListItems.add(business);
                    }
                    followingFragment.adapter.notifyDataSetChanged();
                }
            }

            BlockBusinessFragment blockBusinessFragment = (BlockBusinessFragment) getSupportFragmentManager().findFragmentByTag("Blocked Business");
            if(blockBusinessFragment != null) {
                // Same add/remove rule as the following list, keyed on "blocked". A missing key
                // counts as unblocked and removes the entry.
                if(!data.getBoolean("blocked", false)) {
                    for(int i = 0; i < blockBusinessFragment.blockedBusinessListItems.size(); i++) {
                        if(data.getString("uuid", "").equals(blockBusinessFragment.blockedBusinessListItems.get(i).getUuid())) {
                            blockBusinessFragment.blockedBusinessListItems.remove(i);
                            break;
                        }
                    }
                    blockBusinessFragment.adapter.notifyDataSetChanged();
                } else {
                    Business business = new Business();
                    business.setUuid(data.getString("uuid", ""));
                    business.setEmail(data.getString("email", ""));
                    business.setName(data.getString("name", ""));
                    business.setWebsite(data.getString("website", ""));
                    business.setAddress1(data.getString("address1", ""));
                    business.setAddress2(data.getString("address2", ""));
                    business.setCity(data.getString("city", ""));
                    business.setState(data.getString("state", ""));
                    business.setPostal(data.getString("postal", ""));
                    business.setCountry(data.getString("country", ""));
                    business.setInfo(data.getString("info", ""));
                    business.setVerified(data.getBoolean("verified", false));
                    business.setStatus(data.getInt("status", 0));
                    business.setCompanySize(data.getString("companySize", ""));
                    business.setFollowed(data.getBoolean("followed", false));
                    business.setBlock(data.getBoolean("blocked", false));

                    boolean addBusiness = true;
                    for(int i = 0; i < blockBusinessFragment.blockedBusinessListItems.size(); i++) {
                        if(blockBusinessFragment.blockedBusinessListItems.get(i).getUuid().equals(data.getString("uuid", ""))) {
                            addBusiness = false;
                        }
                    }
                    if(addBusiness) {
                        blockBusinessFragment.blockedBusinessListItems.add(business);
                    }
                    blockBusinessFragment.adapter.notifyDataSetChanged();
                }
            }

            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }

        } else if(type.equals("View Profile")) {
            // popBackStack throws IllegalStateException once the activity state has been saved.
            // That case is ignored here and the screen stays as it is.
            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Chat Inbox")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if (chatInboxFragment != null) {
                if(data != null) {
                    chatInboxFragment.image = data.getByteArray("image");
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);

                    // "Clear Chat" empties the inbox's message list in memory. The same check
                    // appears in the "Contact Profile" and "Tag Info" branches.
                    if (data.getString("type", "").equals("Clear Chat")) {
                        chatInboxFragment.chatInboxListItems.clear();
                    }
                }
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            if (businessDepartmentChatroomListFragment != null) {
                businessDepartmentChatroomListFragment.loadChatroomList();
            }

            // Any exception from refreshing the chatroom list is printed and dropped, so the
            // earlier inbox and department updates stay in place.
            try {
                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                if (chatroomListFragment != null) {
                    chatroomListFragment.loadChatroomList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(type.equals("Add Contact")) {
            Bundle bundle = new Bundle();
            bundle.putString("parentFragment", "Chatroom List");
            // The application's current chatroom is set before the inbox opens. It is "" when the
            // bundle has no "chatroomID".
            application.setCurrentChatroomID(data.getString("chatroomID", ""));
            bundle.putString("chatroomID", data.getString("chatroomID", ""));
            bundle.putString("name", data.getString("name", ""));
            bundle.putByteArray("image", data.getByteArray("image"));
            bundle.putString("chatroomType", data.getString("chatroomType", ""));
            bundle.putString("defaultColor", data.getString("defaultColor", ""));
            bundle.putBoolean("notification", data.getBoolean("notification", true));
            bundle.putString("ringtone", data.getString("ringtone", application.getDefaultNotificationSound()));
            bundle.putLong("muteNotification", data.getLong("muteNotification", 0));
            bundle.putBoolean("blocked", data.getBoolean("blocked", false));

            // callFragment sits in the same try as the pop. If the pop throws, the inbox is not
            // opened either.
            try {
                getSupportFragmentManager().popBackStack();
                callFragment("Chat Inbox", bundle);
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Contact Profile")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

            if (chatInboxFragment != null) {
                if(data != null) {
                    chatInboxFragment.image = data.getByteArray("image");
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);

                    if (data.getString("type", "").equals("Clear Chat")) {
                        chatInboxFragment.chatInboxListItems.clear();
                    }
                }
            }

            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if(type.equals("Chatroom List")) {
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
                // The adapter is notified right after the reload, unlike the other branches that
                // only call loadChatroomList.
                chatroomListFragment.adapter.notifyDataSetChanged();
            }
        } else if(type.equals("Business Department Chatroom List")) {
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            if (businessDepartmentChatroomListFragment != null) {
                if(data != null) {
                    businessDepartmentChatroomListFragment.image = data.getByteArray("image");
                    businessDepartmentChatroomListFragment.notification = data.getBoolean("notification", true);
                    businessDepartmentChatroomListFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    businessDepartmentChatroomListFragment.blocked = data.getBoolean("blocked", false);
                    // getString without a default gives null when "name" or "departmentName" is
                    // absent. Other fields here fall back to "" or false instead.
                    businessDepartmentChatroomListFragment.name = data.getString("name");
                    businessDepartmentChatroomListFragment.departmentName = data.getString("departmentName");
                    businessDepartmentChatroomListFragment.muteTime = data.getLong("muteNotification", 0);
                    businessDepartmentChatroomListFragment.followed = data.getBoolean("followed", false);

                    businessDepartmentChatroomListFragment.loadChatroomList();
                }
            }
        } else if(type.equals("Tag Info")) {
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if (chatInboxFragment != null) {
                if(data != null) {
                    chatInboxFragment.image = data.getByteArray("image");
                    chatInboxFragment.notification = data.getBoolean("notification", true);
                    chatInboxFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    chatInboxFragment.blocked = data.getBoolean("blocked", false);
                    chatInboxFragment.name = data.getString("name");
                    chatInboxFragment.departmentName = data.getString("departmentName");
                    chatInboxFragment.muteTime = data.getLong("muteNotification", 0);

                    if (data.getString("type", "").equals("Clear Chat")) {
                        chatInboxFragment.chatInboxListItems.clear();
                    }
                }
            }

            TagInfoFragment tagInfoFragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
            if (tagInfoFragment != null) {
                if(data != null) {
                    tagInfoFragment.image = data.getByteArray("image");
                    tagInfoFragment.notification = data.getBoolean("notification", true);
                    tagInfoFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    tagInfoFragment.blocked = data.getBoolean("blocked", false);
                    tagInfoFragment.name = data.getString("name");
                    tagInfoFragment.departmentName = data.getString("departmentName");
                    tagInfoFragment.muteTime = data.getLong("muteNotification", 0);
                }
            }

            BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
            // The department chatroom list is emptied only for a "Clear Chat" bundle, before its
            // settings are copied and the list reloads.
            if (businessDepartmentChatroomListFragment != null && data != null && data.getString("type", "").equals("Clear Chat")) {
                businessDepartmentChatroomListFragment.chatroomListItems.clear();
            }

            if (businessDepartmentChatroomListFragment != null) {
                if(data != null) {
                    businessDepartmentChatroomListFragment.image = data.getByteArray("image");
                    businessDepartmentChatroomListFragment.notification = data.getBoolean("notification", true);
                    businessDepartmentChatroomListFragment.ringtone = data.getString("ringtone", application.getDefaultNotificationSound());
                    businessDepartmentChatroomListFragment.blocked = data.getBoolean("blocked", false);
                    businessDepartmentChatroomListFragment.departmentName = data.getString("departmentName");
                    businessDepartmentChatroomListFragment.muteTime = data.getLong("muteNotification", 0);

                    businessDepartmentChatroomListFragment.loadChatroomList();
                }
            }

            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if(type.equals("Forward Chatroom")) {
            // Read from the inbox on screen before anything is popped. It stays "" when there is
            // no inbox, and that takes the two-pop path.
            String chatroomType = "";
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if(chatInboxFragment != null) {
                chatroomType = chatInboxFragment.chatroomType;
            }

            Bundle bundle = new Bundle();
            bundle.putString("parentFragment", "Chatroom List");
            application.setCurrentChatroomID(data.getString("chatroomID", ""));
            bundle.putString("chatroomID", data.getString("chatroomID", ""));
            bundle.putString("name", data.getString("name", ""));
            bundle.putByteArray("image", data.getByteArray("image"));
            // Defaults differ from the "Add Contact" branch. A missing "chatroomType" becomes
            // "private", a missing "pinned" or "blocked" becomes true, and a missing
            // "defaultColor" takes the chatroom_default_color resource.
            bundle.putString("chatroomType", data.getString("chatroomType", "private"));
            bundle.putString("defaultColor", data.getString("defaultColor", getResources().getString(R.string.chatroom_default_color)));
            bundle.putBoolean("notification", data.getBoolean("notification", true));
            bundle.putString("ringtone", data.getString("ringtone", application.getDefaultNotificationSound()));
            bundle.putBoolean("pinned", data.getBoolean("pinned", true));
            bundle.putLong("pinnedTimestamp", data.getLong("pinnedTimestamp", 0));
            bundle.putBoolean("blocked", data.getBoolean("blocked", true));
            bundle.putStringArrayList("forwardMessage", data.getStringArrayList("forwardMessage"));


            try {
                // A business chatroom pops three back-stack entries before opening the inbox. Any
                // other chatroom type pops two. The counts must match how many screens sit above
                // the destination.
                if(chatroomType.equals("business")) {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    callFragment("Chat Inbox", bundle);
                } else {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    callFragment("Chat Inbox", bundle);
                }
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Forward Business Department Chatroom")) {
            String chatroomType = "";
            ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
            if(chatInboxFragment != null) {
                chatroomType = chatInboxFragment.chatroomType;
            }

            // Send to first destination (Top)
            Bundle bundle = new Bundle();
            bundle.putString("parentFragment", "Chatroom List");
            bundle.putString("userUuid", data.getString("userUuid", ""));
            bundle.putString("uuid", data.getString("uuid", ""));
            bundle.putString("name", data.getString("name", ""));
            if(data.getByteArray("image") != null) {
                bundle.putByteArray("image", data.getByteArray("image"));
            } else {
                bundle.putByteArray("image", null);
            }
            bundle.putString("email", data.getString("email", ""));
            bundle.putString("website", data.getString("website", ""));
            bundle.putString("address1", data.getString("address1", ""));
            bundle.putString("address2", data.getString("address2", ""));
            bundle.putString("city", data.getString("city", ""));
            bundle.putString("state", data.getString("state", ""));
            bundle.putString("postal", data.getString("postal", ""));
            bundle.putString("country", data.getString("country", ""));
            bundle.putString("info", data.getString("info", ""));
            bundle.putBoolean("verified", data.getBoolean("verified", false));
            bundle.putInt("status", data.getInt("status", 0));
            bundle.putString("companySize", data.getString("companySize", ""));
            bundle.putLong("createdDate", data.getLong("createdDate", 0));
            bundle.putBoolean("followed", data.getBoolean("followed", false));
            bundle.putBoolean("pinned", data.getBoolean("pinned", true));
            bundle.putLong("pinnedTimestamp", data.getLong("pinnedTimestamp", 0));
            bundle.putBoolean("blocked", data.getBoolean("blocked", true));

            // No default is given, so the application's current chatroom becomes null when
            // "chatroomID" is missing.
            application.setCurrentChatroomID(data.getString("chatroomID"));

            // Send to second destination
            Bundle bundle1 = new Bundle();
            bundle1.putString("parentFragment", "Business Department Chatroom List");
            bundle1.putString("chatroomID", data.getString("chatroomID", ""));
            bundle1.putString("userUuid", data.getString("userUuid", ""));
            bundle1.putString("uuid", data.getString("uuid", ""));
            bundle1.putString("email", data.getString("email", ""));
            bundle1.putString("name", data.getString("name", ""));
            bundle1.putString("departmentName", data.getString("departmentName", ""));
            if(data.getByteArray("image") != null) {
                bundle1.putByteArray("image", data.getByteArray("displayPicture"));
            } else {
                data.putByteArray("image", null);
            }
            bundle1.putString("chatroomType", data.getString("chatroomType", ""));
            bundle1.putString("defaultColor", data.getString("defaultColor", getResources().getString(R.string.chatroom_default_color)));
            bundle1.putBoolean("notification", data.getBoolean("notification", false));
            bundle1.putString("ringtone", data.getString("ringtone", application.getDefaultNotificationSound()));
            bundle1.putString("website", data.getString("website", ""));
            bundle1.putString("address1", data.getString("address1", ""));
            bundle1.putString("address2", data.getString("address2", ""));
            bundle1.putString("city", data.getString("city", ""));
            bundle1.putString("state", data.getString("state", ""));
            bundle1.putString("postal", data.getString("postal", ""));
            bundle1.putString("country", data.getString("country", ""));
            bundle1.putString("info", data.getString("info", ""));
            bundle1.putBoolean("verified", data.getBoolean("verified", false));
            bundle1.putInt("status", data.getInt("status", 0));
            bundle1.putString("companySize", data.getString("companySize", ""));
            bundle1.putLong("createdDate", data.getLong("createdDate", 0));
            bundle1.putBoolean("followed", data.getBoolean("followed", false));
            bundle1.putBoolean("pinned", data.getBoolean("pinned", true));
            bundle1.putLong("pinnedTimestamp", data.getLong("pinnedTimestamp", 0));
            bundle1.putBoolean("blocked", data.getBoolean("blocked", true));
            bundle1.putStringArrayList("forwardMessage", data.getStringArrayList("forwardMessage"));

            try {
                // One more entry is popped than in "Forward Chatroom", on both paths: four for
                // business and three otherwise. Two screens are then pushed.
                if(chatroomType.equals("business")) {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    // The department list is opened first, so the inbox ends up on top and going
                    // back returns to the list.
                    callFragment("Business Department Chatroom List", bundle);
                    callFragment("Chat Inbox", bundle1);
                } else {
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    callFragment("Business Department Chatroom List", bundle);
                    callFragment("Chat Inbox", bundle1);
                }
            } catch (IllegalStateException e) {

            }
        } else if (type.equals("Blocked")) {
            BlockedFragment blockedFragment = (BlockedFragment) getSupportFragmentManager().findFragmentByTag("Blocked");

            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {

            }
        } else if(type.equals("Chat Setting")) {
            // "Chat Setting" and "Notification" only refresh the chatroom list. data is not read.
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if(chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if (type.equals("Notification")) {
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
            if(chatroomListFragment != null) {
                chatroomListFragment.loadChatroomList();
            }
        } else if(type.equals("Storage Usage")) {
            StorageUsageFragment storageUsageFragment = (StorageUsageFragment) getSupportFragmentManager().findFragmentByTag("Storage Usage");
            if(storageUsageFragment != null) {
                // The storage list reloads and redraws even when the pop throws, because that call
                // sits outside the try.
                try {
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {

                }

                storageUsageFragment.loadList();
                storageUsageFragment.adapter.notifyDataSetChanged();
            }
        } else if (type.equals("Storage Detail")) {
            // A missing "hasTagMsgs" counts as true. With tag messages, one entry is popped and
            // the tag storage list reloads. Without them, two entries are popped and the overall
            // storage list reloads instead.
            if(data.getBoolean("hasTagMsgs", true)) {
                FragmentStorageUsageTag fragmentStorageUsageTag = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");
                if(fragmentStorageUsageTag != null) {
                    try {
                        getSupportFragmentManager().popBackStack();
                        // The reload is inside the try, so it is skipped when the pop throws.
                        fragmentStorageUsageTag.loadList();
                    } catch (IllegalStateException e) {

                    }
                }
            } else {
                StorageUsageFragment storageUsageFragment = (StorageUsageFragment) getSupportFragmentManager().findFragmentByTag("Storage Usage");
                if (storageUsageFragment != null) {
                    try {
                        getSupportFragmentManager().popBackStack();
                        getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {

                    }

                    storageUsageFragment.loadList();
                    storageUsageFragment.adapter.notifyDataSetChanged();
                }
            }
        } else if(type.equals("Storage Usage Tag")) {
            FragmentStorageUsageTag fragmentStorageUsageTag = (FragmentStorageUsageTag) getSupportFragmentManager().findFragmentByTag("Storage Usage Tag");
            if (fragmentStorageUsageTag != null) {
                try {
                    // Here the tag list reloads before two entries are popped. Neither pop runs if
                    // loadList throws IllegalStateException.
                    fragmentStorageUsageTag.loadList();
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {

                }
            }
        }
    }
}
