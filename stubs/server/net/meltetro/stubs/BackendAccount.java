package net.meltetro.stubs;

import static net.meltetro.stubs.Backend.failed;
import static net.meltetro.stubs.Backend.json;
import static net.meltetro.stubs.Backend.mobileKey;
import static net.meltetro.stubs.Backend.success;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the backend's account paths (part of {@link Backend}): blocked users, the
 * profile photo privacy, chat room mute settings, changing the phone number and deleting the
 * account. State is in memory; an account moved or deleted here is moved or deleted on prosody.
 */
public final class BackendAccount {

    /** Numbers ("+" and digits) each user has blocked. */
    private static final Map<String, Set<String>> blocks = new ConcurrentHashMap<>();
    /** Who may see each user's profile photo: contacts, everyone or nobody. */
    private static final Map<String, String> photoPrivacy = new ConcurrentHashMap<>();
    /** Each user's identity check: the document and details submitted, with kyc_status. */
    private static final Map<String, JsonObject> identityChecks = new ConcurrentHashMap<>();
    /** The last mute update per user and chat room id ("user chat_room_id"). */
    private static final Map<String, JsonObject> mutes = new ConcurrentHashMap<>();

    private BackendAccount() {
    }

    /** The numbers this user has blocked on the server. */
    public static Set<String> blockedBy(String mobile) {
        Set<String> blocked = blocks.get(mobileKey(mobile));
        return blocked == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(blocked);
    }

    /** The profile photo privacy this user set last, or null. */
    public static String photoPrivacyOf(String mobile) {
        return photoPrivacy.get(mobileKey(mobile));
    }

    /**
     * The body (JSON text) of this user's last mute update for the chat room, or null. Text, as
     * the tests' sandbox has its own copy of Gson.
     */
    public static String muteOf(String mobile, String chatRoomId) {
        JsonObject mute = mutes.get(mobileKey(mobile) + " " + chatRoomId);
        return mute == null ? null : mute.toString();
    }

    static void serve(HttpsServer api) {
        api.createContext("/xun/user/block/list", json(BackendAccount::blockList));
        api.createContext("/xun/user/block", json(request -> block(request, true)));
        api.createContext("/xun/user/unblock", json(request -> block(request, false)));
        api.createContext("/xun/user/setting/account/privacy/profile_photo/update", json(BackendAccount::photoPrivacyUpdate));
        api.createContext("/xun/user/setting/notification/chatroom/message/mute/update", json(BackendAccount::muteUpdate));
        api.createContext("/xun/user/setting/notification/chatroom/get/all/", json(BackendAccount::mutesAll));
        api.createContext("/xun/user/setting/account/change_number", json(BackendAccount::changeNumber));
        api.createContext("/xun/delete/user", json(BackendAccount::deleteUser));
        api.createContext("/xun/app/kyc/document/status/get", json(BackendAccount::kycStatus));
        api.createContext("/xun/app/kyc/document/upload", json(BackendAccount::kycUpload));
    }

    /** GET ?mobile: block_list, the numbers the user blocked. */
    private static JsonObject blockList(Backend.Request request) {
        JsonArray list = new JsonArray();
        for (String number : blockedBy(request.query("mobile"))) {
            list.add(number);
        }
        return success("Success.", "block_list", list);
    }

    /**
     * POST {mobile, block_mobile}: adds the number to, or removes it from, the caller's blocks;
     * errorCode -100 when it already is, or is not, blocked.
     */
    private static JsonObject block(Backend.Request request, boolean block) {
        String user = request.caller();
        String number = request.body("block_mobile");
        if (number == null || user == null) {
            return failed("FAILED", "Invalid request.");
        }
        Set<String> blocked = blocks.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
        if (block ? !blocked.add(mobileKey(number)) : !blocked.remove(mobileKey(number))) {
            // Already so: the app takes errorCode -100 as done.
            JsonObject answer = failed("FAILED", block ? "User is already blocked." : "User is not blocked.");
            answer.addProperty("errorCode", "-100");
            return answer;
        }
        return success(block ? "User blocked." : "User unblocked.");
    }

    /**
     * GET ?stream_jid: code 0 "KYC Not Found" while the user has submitted no document, else code
     * 1 with kyc_status (pending until reviewed, then approved or rejected). The app reads this
     * answer in its error listener, so its message is neither SUCCESS nor FAILED.
     */
    private static JsonObject kycStatus(Backend.Request request) {
        JsonObject check = identityChecks.get(mobileKey(Backend.localpart(request.query("stream_jid"))));
        String found = check == null ? "KYC Not Found" : "KYC Found";
        JsonObject answer = new JsonObject();
        answer.addProperty("code", check == null ? 0 : 1);
        answer.addProperty("message", found);
        answer.addProperty("message_d", found);
        answer.addProperty("errorCode", "0");
        if (check != null) {
            answer.addProperty("kyc_status", check.get("kyc_status").getAsString());
        }
        return answer;
    }

    /**
     * POST {stream_jid, country, given_name, surname, passport_id, document_type,
     * document_photo{binval, type}}: the user's identity document, kept pending for review (a new
     * one replaces the last).
     */
    private static JsonObject kycUpload(Backend.Request request) {
        String user = request.caller();
        if (user == null) {
            return failed("FAILED", "User not found.");
        }
        for (String field : new String[]{"country", "given_name", "surname", "passport_id", "document_type"}) {
            if (request.body(field) == null || request.body(field).isEmpty()) {
                return failed("FAILED", "Please fill in " + field.replace('_', ' ') + ".");
            }
        }
        if (!request.body.has("document_photo")) {
            return failed("FAILED", "Please attach a photo of your document.");
        }
        JsonObject check = request.body;
        check.addProperty("kyc_status", "pending");
        identityChecks.put(user, check);
        return success("Your document has been submitted.");
    }

    /** The reviewer's outcome for the user's identity check: approved or rejected. */
    public static void reviewIdentityCheck(String mobile, String outcome) {
        identityChecks.get(mobileKey(mobile)).addProperty("kyc_status", outcome);
    }

    /** The body (JSON text) of the user's identity check with its kyc_status, or null. */
    public static String identityCheckOf(String mobile) {
        JsonObject check = identityChecks.get(mobileKey(mobile));
        return check == null ? null : check.toString();
    }

    /** Records a block the user made earlier (from another device), for tests. */
    public static void blockedEarlier(String mobile, String number) {
        blocks.computeIfAbsent(mobileKey(mobile), k -> ConcurrentHashMap.newKeySet()).add(mobileKey(number));
    }

    /** POST {mobile, allowed_users: contacts|everyone|nobody}. */
    private static JsonObject photoPrivacyUpdate(Backend.Request request) {
        String allowed = request.body("allowed_users");
        if (!"contacts".equals(allowed) && !"everyone".equals(allowed) && !"nobody".equals(allowed)) {
            return failed("FAILED", "Invalid allowed_users.");
        }
        photoPrivacy.put(mobileKey(request.body("mobile")), allowed);
        return success("Privacy updated.");
    }

    /** POST {mobile, chat_room_id, mute_validity, show_notification, [tag]}. */
    private static JsonObject muteUpdate(Backend.Request request) {
        String chatRoomId = request.body("chat_room_id");
        if (chatRoomId == null || request.body("mute_validity") == null) {
            return failed("FAILED", "Invalid request.");
        }
        mutes.put(mobileKey(request.body("mobile")) + " " + chatRoomId, request.body);
        return success("Notification setting updated.");
    }

    /** GET ?mobile: result[], the caller's mute settings as last updated, one per chat room. */
    private static JsonObject mutesAll(Backend.Request request) {
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonObject> mute : mutes.entrySet()) {
            if (mute.getKey().startsWith(request.caller() + " ")) {
                result.add(mute.getValue());
            }
        }
        return success("Success.", "result", result);
    }

    /**
     * POST {mobile, new_mobile, verify_code}: with the code issued for the new number, moves the
     * caller's account to it (a new XMPP account and password with the old one's vCard, the old
     * one deleted) and answers password.
     */
    private static JsonObject changeNumber(Backend.Request request) throws Exception {
        String user = request.caller();
        String newUser = mobileKey(request.body("new_mobile"));
        if (user == null) {
            return failed("FAILED", "User not found.");
        }
        if (Backend.passwords.containsKey(newUser)) {
            return failed("FAILED", "This number is already registered.");
        }
        String code = Backend.codes.get(newUser);
        if (code == null || !code.equals(request.body("verify_code"))) {
            JsonObject answer = failed("FAILED", "Invalid verification code.");
            answer.addProperty("timeout", Backend.WRONG_CODE_TIMEOUT);
            return answer;
        }
        Backend.codes.remove(newUser);
        VCard vCard = Prosody.loadVCard(user, Backend.passwords.get(user));
        String password = Backend.account(newUser);
        Prosody.saveVCard(newUser, password, vCard.getNickName(), vCard.getAvatar(), vCard.getAvatarMimeType());
        unregister(user);
        Set<String> blocked = blocks.remove(user);
        if (blocked != null) {
            blocks.put(newUser, blocked);
        }
        JsonObject answer = success("Your phone number has been changed.");
        answer.addProperty("password", password);
        return answer;
    }

    /**
     * POST {mobile, reason}: deletes the caller's account here and on prosody; data "SUCCESS" once
     * it is gone (the app tears its own copy down on that data).
     */
    private static JsonObject deleteUser(Backend.Request request) throws Exception {
        String user = request.caller();
        if (user == null) {
            return failed("FAILED", "User not found.");
        }
        unregister(user);
        blocks.remove(user);
        photoPrivacy.remove(user);
        JsonObject answer = success("Account deleted.");
        answer.addProperty("data", "SUCCESS");
        return answer;
    }

    /** Deletes the account on prosody and forgets its password. */
    private static void unregister(String user) throws IOException, InterruptedException {
        Prosody.unregister(user);
        Backend.passwords.remove(user);
    }
}
