package net.meltetro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import net.meltetro.model.Contact;
import net.meltetro.util.DatabaseHelper;

/**
 * Application-wide holder for the signed-in user's settings and contact state. Each persisting
 * setter updates its field and the matching key in the private "xunPreferences" file, and the
 * fields act as the in-memory copy.
 */
public class XunApplication
        extends MultiDexApplication
        implements Application.ActivityLifecycleCallbacks {

    private byte[] businessdisplayPicture;
    private byte[] displayPicture;

    private String tag = getClass().getSimpleName();

    private String username = "";
    private String countryCode = "";
    private String countryPhoneCode = "";
    private String mobileNumber = "";
    private String userAgent = "";

    private String displayName = "";
    private String userNickName = "" ;

    public String defaultNotificationSound;

    private boolean isRegistered = false;
    private boolean isProfileSet = false;
    private boolean isFirstTimeLoadContact = false;
    private boolean isFirstTimeLoadGroupPhoto = false;

    private String defaultColor = "";

    public boolean notificationOnOff = true;
    public String notificationSound = "";
    private boolean muteAllNotification = false;

    private boolean groupNotificationOnOff = true;
    private String groupNotificationSound = "";

    private boolean sendCrashReportOnOff = true;

    private boolean appInBackground = false;

    private ArrayList<Contact> contactList = new ArrayList<Contact>();
    private ArrayList<Contact> otherContactList = new ArrayList<Contact>();
    /**
     * Filled only by setContactList(String, String). contactMapList maps a phone number to a
     * contact name, contactCompareList maps a name to its numbers joined by "*",
     * contactVersionList maps a contact id to its version, and contactFullList maps an id to the
     * raw record.
     */
    private Map<String, String> contactMapList = new HashMap<String, String>();
    private Map<String, String> contactCompareList = new HashMap<String, String>();
    private Map<String, String> contactVersionList = new HashMap<String, String>();
    private Map<String, String> contactFullList = new HashMap<String, String>();
    private ArrayList<String> phoneNumberList = new ArrayList<String>();

    /**
     * Maps a chatroom id to its draft text. It is rebuilt from the "lastTypedMessage" preference
     * by setLastTypedMessageList.
     */
    private Map<String, String> lastTypedMessageList = new HashMap<String, String>();

    private ArrayList<String> userBlockList = new ArrayList<String>();
    private ArrayList<String> businessBlockList = new ArrayList<String>();

    /**
     * These two flags and appInBackground are kept in memory only, so they start as false whenever
     * the process starts.
     */
    private boolean contactProcessing = false;
    private boolean businessProcessing = false;

    private String publicKey = "";
    private String privateKey = "";

    private String currentMessageChannelId;

    private boolean isFirstTimeLoadPrivateChatroomImage = true;

    private boolean deBugMode;

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("countryCode", countryCode);
        editor.apply();
        editor.commit();
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("countryPhoneCode", countryPhoneCode);
        editor.apply();
        editor.commit();
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mobileNumber", mobileNumber);
        editor.apply();
        editor.commit();
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // A null name is stored as "", so the field is never null after this call.
        if (displayName == null) {
            displayName = "";
        }

        this.displayName = displayName;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("displayName", displayName);
        editor.apply();
        editor.commit();
    }

    public byte[] getDisplayPicture() {
        return displayPicture;
    }

    public void setDisplayPicture(byte[] displayPicture) {
        this.displayPicture = displayPicture;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null picture is stored as an empty string, so readers must treat "" as no picture.
        // Base64.DEFAULT output may contain line breaks, and the matching decode accepts them.
        if (displayPicture != null) {
            editor.putString("displayPicture", Base64.encodeToString(displayPicture, Base64.DEFAULT));
        } else {
            editor.putString("displayPicture", "");
        }

        editor.apply();
        editor.commit();
    }


    /**
     * Reads the preference rather than the userNickName field, so the result is whatever
     * setUserNickName last persisted.
     */
    public String getUserNickName() {

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);

        return sharedPreferences.getString("usernickname", "");

    }

    public void setUserNickName(String usernickname) {


        // A null nickname is stored as "".
        if (usernickname == null) {
            usernickname = "";
        }



        this.userNickName = usernickname;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("usernickname", usernickname);
        editor.apply();
        editor.commit();
    }



    public byte[] getBusinessDisplayPicture() {
        return businessdisplayPicture;
    }

    public void setBusinessDisplayPicture(byte[] businessdisplayPicture) {
        this.businessdisplayPicture = businessdisplayPicture;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (businessdisplayPicture != null) {
            // A null picture is stored as "", as with the personal display picture.
            editor.putString("businessdisplayPicture", Base64.encodeToString(businessdisplayPicture, Base64.DEFAULT));
        } else {
            editor.putString("businessdisplayPicture", "");
        }

        editor.apply();
        editor.commit();
    }



    public boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isRegistered", isRegistered);
        editor.apply();
        editor.commit();
    }

    public boolean getIsProfileSet() {
        return isProfileSet;
    }

    public void setIsProfileSet(boolean isProfileSet) {
        Log.i(tag, "setup 9");
        this.isProfileSet = isProfileSet;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The preference key here is "isSetNamePic", not the field name. Any code reading this
        // flag back must use that key.
        editor.putBoolean("isSetNamePic", isProfileSet);
        editor.apply();
        editor.commit();
    }

    public boolean isFirstTimeLoadContact() {
        return isFirstTimeLoadContact;
    }

    /**
     * Persisted under "isFirstTimeLoadContact", so the flag survives restarts.
     */
    public void setFirstTimeLoadContact(boolean firstTimeLoadContact) {
        isFirstTimeLoadContact = firstTimeLoadContact;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstTimeLoadContact", isFirstTimeLoadContact);
        editor.apply();
        editor.commit();
    }

    public boolean isFirstTimeLoadGroupPhoto() {
        return isFirstTimeLoadGroupPhoto;
    }

    /**
     * Writes the field after assigning it, so the stored and in-memory values always match.
     */
    public void setIsFirstTimeLoadGroupPhoto(boolean isFirstTimeLoadGroupPhoto) {
        this.isFirstTimeLoadGroupPhoto = isFirstTimeLoadGroupPhoto;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstTimeLoadGroupPhoto", this.isFirstTimeLoadGroupPhoto);
        editor.apply();
        editor.commit();
    }

    public String getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(String defaultColor) {
        // An empty value picks a random entry from R.array.default_color. The pick is persisted,
        // so it changes only when an empty string is passed again.
        if (defaultColor.equals("")) {
            String[] colors = getResources().getStringArray(R.array.default_color);
            defaultColor  = colors[new Random().nextInt(colors.length)];
        }

        this.defaultColor = defaultColor;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("defaultColor", defaultColor);
        editor.apply();
        editor.commit();
    }

    public boolean isNotificationOnOff() {
        return notificationOnOff;
    }

    public void setNotificationOnOff(boolean notificationOnOff) {
        this.notificationOnOff = notificationOnOff;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("notificationOnOff", notificationOnOff);
        editor.apply();
        editor.commit();
    }

    public String getNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(String notificationSound) {
        this.notificationSound = notificationSound;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("notificationSound", notificationSound);
        editor.apply();
        editor.commit();
    }

    public boolean isMuteAllNotification() {
        return muteAllNotification;
    }

    public void setMuteAllNotification(boolean muteAllNotification) {
        this.muteAllNotification = muteAllNotification;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("muteAllNotification", muteAllNotification);
        editor.apply();
        editor.commit();
    }

    public boolean isGroupNotificationOnOff() {
        return groupNotificationOnOff;
    }

    public void setGroupNotificationOnOff(boolean groupNotificationOnOff) {
        this.groupNotificationOnOff = groupNotificationOnOff;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("groupNotificationOnOff", groupNotificationOnOff);
        editor.apply();
        editor.commit();
    }

    public String getGroupNotificationSound() {
        return groupNotificationSound;
    }

    public void setGroupNotificationSound(String groupNotificationSound) {
        this.groupNotificationSound = groupNotificationSound;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("groupNotificationSound", groupNotificationSound);
        editor.apply();
        editor.commit();
    }

    public String getDefaultNotificationSound() {
        return defaultNotificationSound;
    }

    public boolean isSendCrashReportOnOff() {
        return sendCrashReportOnOff;
    }

    public void setSendCrashReportOnOff(boolean sendCrashReportOnOff) {
        this.sendCrashReportOnOff = sendCrashReportOnOff;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sendCrashReportOnOff", sendCrashReportOnOff);
        editor.apply();
        editor.commit();
    }

    public String getCurrentMessageChannelId() {
        return currentMessageChannelId;
    }

    public void setCurrentMessageChannelId(String messageChannelId) {
        this.currentMessageChannelId = messageChannelId;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored under "messageChannelId". A null id is passed straight to the preferences.
        editor.putString("messageChannelId", messageChannelId);
        editor.apply();
        editor.commit();
    }

    public boolean isContactProcessing() {
        return contactProcessing;
    }

    /**
     * Not persisted. The flag lasts only as long as the process.
     */
    public void setContactProcessing(boolean contactProcessing) {
        this.contactProcessing = contactProcessing;
    }

    public boolean isBusinessProcessing() {
        return businessProcessing;
    }

    public void setBusinessProcessing(boolean businessProcessing) {
        this.businessProcessing = businessProcessing;
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    public void setAppInBackground(boolean appInBackground) {
        this.appInBackground = appInBackground;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Contact> getContactList() {
        return contactList;
    }

    public void setContactList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
    }

    public ArrayList<Contact> getOtherContactList() {
        return otherContactList;
    }

    public void setOtherContactList(ArrayList<Contact> otherContactList) {
        this.otherContactList = otherContactList;
    }

    public Map<String, String> getContactMapList() {
        return contactMapList;
    }

    public void setContactMapList(Map<String, String> contactMapList) {
        this.contactMapList = contactMapList;
    }

    public Map<String, String> getContactCompareList() {
        return contactCompareList;
    }

    public void setContactCompareList(Map<String, String> contactCompareList) {
        this.contactCompareList = contactCompareList;
    }

    public Map<String, String> getContactVersionList() {
        return contactVersionList;
    }

    public void setContactVersionList(Map<String, String> contactVersionList) {
        this.contactVersionList = contactVersionList;
    }

    public Map<String, String> getContactFullList() {
        return contactFullList;
    }

    public void setContactFullList(Map<String, String> contactFullList) {
        this.contactFullList = contactFullList;
    }

    public ArrayList<String> getPhoneNumberList() {
        return phoneNumberList;
    }

    public void setPhoneNumberList(ArrayList<String> phoneNumberList) {
        this.phoneNumberList = phoneNumberList;
    }

    // Contacts are separated by "##"; each one holds id, name, phone numbers
    // joined by "*" (or " " when none) and version, separated by "#".
    public void setContactList(String fullContactList, String registeredXunList) {
        Log.d(tag, "fullContactList = " + fullContactList);
        Log.d(tag, "registeredXunList = " + registeredXunList);

        // All seven collections are emptied in place first. An empty fullContactList therefore
        // leaves them all empty, and any list reference handed out earlier sees the change.
        this.contactList.clear();
        this.otherContactList.clear();
        this.contactMapList.clear();
        this.contactCompareList.clear();
        this.contactVersionList.clear();
        this.contactFullList.clear();
        this.phoneNumberList.clear();

        if (!fullContactList.equals("")) {
            String[] fullListContact = fullContactList.split("##");
            ArrayList<String> registeredXun = new ArrayList<String>();

            if (!registeredXunList.equals("")) {
                // Registered numbers arrive joined by "*", for example "111*222" gives ["111",
                // "222"].
                String[] values = registeredXunList.split("\\*");

                for (int h = 0; h < values.length; h++) {
                    registeredXun.add(values[h]);
                }
            }

            for(int i = 0; i < fullListContact.length; i++) {
                // Each record is parsed on its own. A record with fewer than four "#" fields fails
                // at full[3] before anything is stored, so it is skipped whole and the rest still
                // load.
                try {
                    String[] full = fullListContact[i].split("#");
                    String compareList = "";

                    String id = full[0];
                    String name = full[1];
                    // Unescaping happens only after the split, because "#" and "*" are the record
                    // and number separators.
                    name = name.replace("[hash]", "#").replace("[asterisk]", "*");

                    String version = full[3];

                    Log.d(tag, name + " => " + "(full) " + fullListContact[i]);

                    // A single space in the numbers field means the contact has no numbers, and
                    // such a contact gets no Contact entry.
                    if (!full[2].equals(" ")) {
                        String[] phoneNumbers = full[2].split("\\*");

                        for(int j = 0; j < phoneNumbers.length; j++) {
                            if (!compareList.equals("")) {
                                compareList = compareList + "*";
                            }

                            compareList = compareList + phoneNumbers[j];

                            Log.d(tag, name + " => " + "phonenumber " + phoneNumbers[j]);

                            // When several records share a number, the last name parsed wins here.
                            this.contactMapList.put(phoneNumbers[j], name);

                            Contact contact = new Contact();
                            contact.setUsername(phoneNumbers[j]);
                            contact.setName(name);

                            // Each number becomes at most one Contact, carrying the first name
                            // seen for it, so contactList and otherContactList never share a
                            // number. A number goes to contactList only if it appears in
                            // registeredXunList.
                            if (!phoneNumberList.contains(phoneNumbers[j])) {
                                phoneNumberList.add(phoneNumbers[j]);
                                if (registeredXun.contains(phoneNumbers[j])) {
                                    Log.d(tag, "registeredXun => " + phoneNumbers[j]);
                                    this.contactList.add(contact);
                                } else {
                                    this.otherContactList.add(contact);
                                }
                            }
                        }
                    }


                    // Keyed by id, so a repeated id keeps the version and raw record of its last
                    // occurrence.
                    this.contactVersionList.put(id, version);
                    this.contactFullList.put(id, fullListContact[i]);


                    if (!compareList.equals("")) {
                        if (compareList.equals("")) {
                            compareList = " ";
                        }

                        // Records that share a name have their numbers merged in parse order. For
                        // example, "Ann" with "111" and then "Ann" with "222*333" gives
                        // "111*222*333".
                        if (this.contactCompareList.get(name) != null) {
                            Log.d(tag, name + " => " + "(old) " + this.contactCompareList.get(name));

                            String oldCompareList = this.contactCompareList.get(name);
                            if (oldCompareList.equals(" ")) {
                                oldCompareList = "";
                            }

                            if (!compareList.equals(" ")) {
                                if (!oldCompareList.equals("")) {
                                    compareList = oldCompareList + "*" + compareList;
                                }
                            } else {
                                if (oldCompareList.equals("")) {
                                    compareList = " ";
                                } else {
                                    compareList = oldCompareList;
                                }
                            }

                            Log.d(tag, name + " => " + "(new) " + compareList);

                            this.contactCompareList.put(name, compareList);

                        } else {
                            Log.d(tag, name + " => " + "(new) " + compareList);

                            this.contactCompareList.put(name, compareList);
                        }

                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Only contactList is sorted, and otherContactList keeps input order. Names are
            // compared ignoring case first, and a case-sensitive compare breaks ties so the order
            // is stable, for example "Alice" sorts before "alice".
            Collections.sort(contactList, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    int result = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                    if (result == 0) {
                        result = compareName(lhs, rhs);
                    }

                    return result;
                }

                public int compareName(Contact lhs, Contact rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
    }

    public Map<String, String> getLastTypedMessageList() {
        return lastTypedMessageList;
    }

    // Stored as "chatroomId*message" pairs joined by "**", with "*" in messages escaped.
    public void setLastTypedMessage(String chatroomID, String lastTypedMessage) {
        // The whole map is re-serialised on every call, so the stored text always matches the map
        // after this update.
        Log.d(tag, "chatroomID = " + chatroomID + ", lastTypedMessage = " + lastTypedMessage);
        this.lastTypedMessageList.put(chatroomID, lastTypedMessage);

        String text = "";

        for (Map.Entry<String, String> entry : this.lastTypedMessageList.entrySet()) {
            if (!text.equals("")) {
                text = text + "**";
            }

            String tempMessage = entry.getValue();

            // Entries whose draft is empty are left out of the stored text, so they are gone after
            // the next setLastTypedMessageList.
            if (!tempMessage.equals("")) {
                // Only "*" inside the message is escaped. For example, chatroom "r1" with draft
                // "a*b" is written as "r1*a[asterisk]b".
                text = text + entry.getKey() + "*" + tempMessage.replace("*", "[asterisk]");
            }
        }

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastTypedMessage", text);
        editor.apply();
        editor.commit();
    }

    /**
     * Rebuilds the map from the stored "lastTypedMessage" text and replaces everything already in
     * it.
     */
    public void setLastTypedMessageList(String lastTypedMessage) {
        Log.d(tag, "lastTypedMessageStr = " + lastTypedMessage);
        this.lastTypedMessageList.clear();

        if (!lastTypedMessage.equals("")) {
            String[] lastTypedMessages = lastTypedMessage.split("\\*\\*");

            for(int i = 0; i < lastTypedMessages.length; i++) {
                try {
                    String[] message = lastTypedMessages[i].split("\\*");
                    // An entry without a "*" fails at message[1] and is skipped. The draft is
                    // unescaped and then trimmed, so leading and trailing spaces are not restored.
                    lastTypedMessageList.put(message[0], message[1].replace("[asterisk]", "*").trim());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ArrayList<String> getUserBlockList() {
        return userBlockList;
    }

    /**
     * Marks each listed user's chatroom as blocked for the current username and stores the ids
     * joined by "*".
     */
    public void setUserBlockList(ArrayList<String> userBlockList) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();

        String usernameList = "";
        for (int l = 0; l < userBlockList.size(); l++) {
            if (!usernameList.equals("")) {
                usernameList = usernameList + "*";
            }
            usernameList = usernameList + userBlockList.get(l);

            // Single quotes are doubled to keep each value inside its SQL string literal. The
            // chatroom id is the blocked username with "@im.example" appended.
            String sql = "UPDATE chatroom SET chatroom_block = 1 WHERE chatroom_belong_id = '" + String.valueOf(username).replace("'", "''") + "' AND chatroom_id = '" + String.valueOf(userBlockList.get(l)).replace("'", "''") + "@im.example'";
            // This only ever sets chatroom_block to 1. Nothing here resets it for ids missing from
            // the new list.
            dbHelper.freeStyleQuery(sql);
        }

        Log.d(tag, "userblockList = " + usernameList);
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userBlockList", usernameList);
        editor.apply();
        editor.commit();

        // The caller's list itself becomes the field, after the database and preference writes are
        // done.
        this.userBlockList = userBlockList;
    }

    /**
     * Restores the in-memory list from the "*"-joined stored form. It does not touch the database
     * or the preferences.
     */
    public void setUserBlockList(String userBlockList) {
        String[] usernameList = userBlockList.split("\\*");
        this.userBlockList = new ArrayList<String>();

        for(int i = 0; i < usernameList.length; i++) {
            this.userBlockList.add(usernameList[i]);
        }
    }

    public ArrayList<String> getBusinessBlockList() {
        return businessBlockList;
    }

    /**
     * Same flow as setUserBlockList, applied to the business table and keyed by business_uuid with
     * no suffix.
     */
    public void setBusinessBlockList(ArrayList<String> businessBlockList) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();

        String businessList = "";
        for (int l = 0; l < businessBlockList.size(); l++) {
            if (!businessList.equals("")) {
                businessList = businessList + "*";
            }
            businessList = businessList + businessBlockList.get(l);

            String sql = "UPDATE business SET business_block = 1 WHERE business_user_belong_id = '" + String.valueOf(username).replace("'", "''") + "' AND business_uuid = '" + String.valueOf(businessBlockList.get(l)).replace("'", "''") + "'";
            dbHelper.freeStyleQuery(sql);
        }

        Log.d(tag, "businessBlockList = " + businessList);
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("businessBlockList", businessList);
        editor.apply();
        editor.commit();

        this.businessBlockList = businessBlockList;
    }

    /**
     * Restores the in-memory list from the "*"-joined stored form only.
     */
    public void setBusinessBlockList(String businessBlockList) {
        String[] businesslist = businessBlockList.split("\\*");
        this.businessBlockList = new ArrayList<String>();

        for (int i = 0; i < businesslist.length; i++) {
            this.businessBlockList.add(businesslist[i]);
        }
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("publicKey", publicKey);
        editor.apply();
        editor.commit();
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("privateKey", privateKey);
        editor.apply();
        editor.commit();
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public boolean isUpdatingFCMAccessToken() {
        return isUpdatingFCMAccessToken;
    }

    public boolean isFirstTimeLoadPrivateChatroomImage() {
        return isFirstTimeLoadPrivateChatroomImage;
    }

    /**
     * Persisted under "isFirstTimeLoadPrivateChatroomImage". The field itself starts as true.
     */
    public void setFirstTimeLoadPrivateChatroomImage(boolean firstTimeLoadPrivateChatroomImage) {
        isFirstTimeLoadPrivateChatroomImage = firstTimeLoadPrivateChatroomImage;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstTimeLoadPrivateChatroomImage", isFirstTimeLoadPrivateChatroomImage);
        editor.apply();
        editor.commit();
    }

    public boolean isDeBugMode() {
        return deBugMode;
    }

    /**
     * Persisted under "deBugMode", so the mode survives restarts.
     */
    public void setDeBugMode(boolean deBugMode) {
        this.deBugMode = deBugMode;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("deBugMode", this.deBugMode);
        editor.apply();
        editor.commit();

    }

    private String cryptoPrivateAddress;

    private boolean isUpdatingFCMAccessToken;

    /**
     * Reads the preference rather than the field, so the value reflects what the setter last
     * stored, including the added prefix.
     */
    public String getCryptoPrivateAddress() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString("cryptoPrivateAddress", "");
    }

    public void setCryptoPrivateAddress(String cryptoPrivateAddress) {
        Log.i(tag, "setCryptoPrivateAddress() = " + cryptoPrivateAddress);
        // Non-empty values are given a "0x" prefix unless they already have one, for example
        // "ab12" becomes "0xab12" and "0xab12" stays the same. An empty string is stored
        // unchanged.
        if(!"".equals(cryptoPrivateAddress) && !cryptoPrivateAddress.startsWith("0x")){
            cryptoPrivateAddress = "0x" + cryptoPrivateAddress;
        }
        this.cryptoPrivateAddress = cryptoPrivateAddress;

        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cryptoPrivateAddress", cryptoPrivateAddress);
        editor.apply();
        editor.commit();
    }

    /**
     * Read only from the preferences, under the "cryptoPrivateKey" key.
     */
    public String getCryptoPrivateKey() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString("cryptoPrivateKey", "");
    }

}
