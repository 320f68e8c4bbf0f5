package net.meltetro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the backend's group chat side (end-to-end encrypted groups): keeps each group
 * (name, creator, public key, members with the group private key encrypted for each) in memory and
 * mirrors it on prosody's MUC service (muc.chat.example) through an account of its own: it makes
 * the room (persistent, members only) and its vCard (the name and the photo sent at creation;
 * mod_vcard_muc keeps it, and the owner's app sets it anew on a rename or a new photo), sets the
 * members' affiliations and invites them, so their clients join. A member's group list and a
 * group's details answer the name and photo the room's vCard holds. Registered by
 * {@link Backend#start}.
 */
public final class BackendGroups {

    static final String MUC_DOMAIN = "muc.chat.example";
    private static final String ADMIN_USER = "groups-backend";

    private static final Map<String, Group> groups = new ConcurrentHashMap<>();
    private static XMPPTCPConnection admin;

    private BackendGroups() {
    }

    static final class Group {
        final String jid;
        final String name;
        final String creator;
        final String publicKey;
        /** Member mobile number to the group private key encrypted with the member's public key. */
        final Map<String, String> members = new LinkedHashMap<>();
        final Set<String> admins = new LinkedHashSet<>();
        volatile String description = "";
        volatile String welcomeMessage = "";
        volatile boolean welcomeMessageOn;
        volatile String callbackUrl = "";
        final long created = System.currentTimeMillis();

        Group(String jid, String name, String creator, String publicKey) {
            this.jid = jid;
            this.name = name;
            this.creator = creator;
            this.publicKey = publicKey;
        }
    }

    static void serve(HttpsServer api) {
        api.createContext("/xun/encryption/public_key/get", Backend.json(BackendGroups::publicKeyGet));
        api.createContext("/xun/group_chat/create/private/v1", Backend.json(BackendGroups::createPrivate));
        api.createContext("/xun/encryption/encrypted_private_key/user/update", Backend.json(BackendGroups::encryptedPrivateKeyUpdate));
        api.createContext("/xun/group_chat/participant/add", Backend.json(BackendGroups::participantAdd));
        api.createContext("/xun/group_chat/participant/leave", Backend.json(BackendGroups::participantLeave));
        api.createContext("/xun/group_chat/participant/remove", Backend.json(BackendGroups::participantRemove));
        api.createContext("/xun/group_chat/admin/add", Backend.json(BackendGroups::adminAdd));
        api.createContext("/xun/group_chat/description/set", Backend.json(BackendGroups::descriptionSet));
        api.createContext("/xun/group_chat/welcome_message/set", Backend.json(BackendGroups::welcomeMessageSet));
        api.createContext("/xun/group_chat/callback_url/set", Backend.json(BackendGroups::callbackUrlSet));
        api.createContext("/xun/group_chat/user/list", Backend.json(BackendGroups::userList));
        api.createContext("/xun/group_chat/details", Backend.json(BackendGroups::details));
    }

    // ---- For tests ---------------------------------------------------------------------------

    /** The JID of the group last made with this name, or null. */
    public static String groupJidNamed(String name) {
        String found = null;
        for (Group group : groups.values()) {
            if (group.name.equals(name)) {
                found = group.jid;
            }
        }
        return found;
    }

    /** The JIDs of the groups this mobile number is a member of. */
    public static synchronized Set<String> groupsOf(String mobile) {
        Set<String> jids = new LinkedHashSet<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(Backend.mobileKey(mobile))) {
                jids.add(group.jid);
            }
        }
        return jids;
    }

    /** The members' mobile numbers (digits) of a group; empty if there is no such group. */
    public static synchronized Set<String> membersOf(String groupJid) {
        Group group = groups.get(groupJid);
        return group == null ? Collections.<String>emptySet() : new LinkedHashSet<>(group.members.keySet());
    }

    /** The group private key as encrypted for this member, or null. */
    public static synchronized String encryptedKeyOf(String groupJid, String mobile) {
        Group group = groups.get(groupJid);
        return group == null ? null : group.members.get(Backend.mobileKey(mobile));
    }

    /** The admins' mobile numbers of a group; empty if there is no such group. */
    public static synchronized Set<String> adminsOf(String groupJid) {
        Group group = groups.get(groupJid);
        return group == null ? Collections.<String>emptySet() : new LinkedHashSet<>(group.admins);
    }

    /** The group's description, or null if there is no such group. */
    public static String descriptionOf(String groupJid) {
        Group group = groups.get(groupJid);
        return group == null ? null : group.description;
    }

    /** The group's welcome message if it is switched on, else null. */
    public static String welcomeMessageOf(String groupJid) {
        Group group = groups.get(groupJid);
        return group == null || !group.welcomeMessageOn ? null : group.welcomeMessage;
    }

    /** The group's callback URL, or null if there is no such group. */
    public static String callbackUrlOf(String groupJid) {
        Group group = groups.get(groupJid);
        return group == null ? null : group.callbackUrl;
    }

    /** The group's name as its room's vCard holds it. */
    public static String nameOf(String groupJid) throws Exception {
        return roomVCard(groupJid).getNickName();
    }

    /** The group's public key as the creator uploaded it, or null. */
    public static String publicKeyOfGroup(String groupJid) {
        Group group = groups.get(groupJid);
        return group == null ? null : group.publicKey;
    }

    // ---- Handlers ----------------------------------------------------------------------------

    /** GET ?mobile&jid=user@chat.example: the user's public key ("" if none uploaded) and jid. */
    private static JsonObject publicKeyGet(Backend.Request request) {
        String user = Backend.mobileKey(Backend.localpart(request.query("jid")));
        String key = Backend.publicKeyOf(user);
        JsonObject answer = Backend.success(key == null ? "No public key." : "Public key found.");
        answer.addProperty("public_key", key == null ? "" : key);
        answer.addProperty("jid", user + "@" + Prosody.DOMAIN);
        return answer;
    }

    /**
     * POST {mobile, group_name, participants[{mobile, encrypted_private_key}], public_key,
     * [group_photo]}: makes the room, the creator its owner and the participants its members.
     */
    private static JsonObject createPrivate(Backend.Request request) throws Exception {
        String creator = Backend.mobileKey(request.body("mobile"));
        JsonArray participants = request.body.has("participants") ? request.body.getAsJsonArray("participants") : new JsonArray();
        if (participants.size() == 0) {
            return Backend.failed("FAILED", "no_participants");
        }
        String jid = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + "@" + MUC_DOMAIN;
        Group group = new Group(jid, request.body("group_name"), creator, request.body("public_key"));
        group.members.put(creator, "");
        group.admins.add(creator);
        JsonArray added = new JsonArray();
        for (JsonElement element : participants) {
            JsonObject participant = element.getAsJsonObject();
            String mobile = Backend.mobileKey(participant.get("mobile").getAsString());
            group.members.put(mobile, participant.has("encrypted_private_key") ? participant.get("encrypted_private_key").getAsString() : "");
            JsonObject entry = new JsonObject();
            entry.addProperty("mobile", mobile);
            added.add(entry);
        }

        synchronized (BackendGroups.class) {
            MultiUserChat room = room(jid);
            room.create(Resourcepart.from(ADMIN_USER));
            Form form = room.getConfigurationForm().createAnswerForm();
            form.setAnswer("muc#roomconfig_roomname", group.name);
            form.setAnswer("muc#roomconfig_persistentroom", true);
            form.setAnswer("muc#roomconfig_membersonly", true);
            room.sendConfigurationForm(form);
            VCard card = new VCard();
            card.setNickName(group.name);
            if (request.body.has("group_photo")) {
                JsonObject photo = request.body.getAsJsonObject("group_photo");
                card.setAvatar(Base64.getMimeDecoder().decode(photo.get("binval").getAsString()), "image/" + photo.get("type").getAsString());
            }
            card.setTo(room.getRoom());
            card.setType(IQ.Type.set);
            admin().createStanzaCollectorAndSend(card).nextResultOrThrow();
            room.grantOwnership(userJid(creator));
            for (String mobile : group.members.keySet()) {
                if (!mobile.equals(creator)) {
                    room.grantMembership(userJid(mobile));
                }
            }
            for (String mobile : group.members.keySet()) {
                room.invite(userJid(mobile), group.name);
            }
            groups.put(jid, group);
        }

        JsonObject answer = Backend.success("Group created.");
        answer.addProperty("group_jid", jid);
        answer.add("participants", added);
        return answer;
    }

    /** POST {mobile, encrypted_private_key, chat_room_jid}: the member's own copy of the group key. */
    private static synchronized JsonObject encryptedPrivateKeyUpdate(Backend.Request request) {
        Group group = groups.get(request.body("chat_room_jid"));
        String mobile = Backend.mobileKey(request.body("mobile"));
        if (group == null || !group.members.containsKey(mobile)) {
            return Backend.failed("FAILED", "Not a member of this group.");
        }
        group.members.put(mobile, request.body("encrypted_private_key"));
        return Backend.success("Encrypted private key updated.");
    }

    /**
     * POST {mobile, participant, group_jid} (plain) or /v1 {mobile, participant{mobile,
     * encrypted_private_key}, group_jid}: an admin adds a member, who is invited to the room. The
     * answer echoes the participant in the form of the request.
     */
    private static JsonObject participantAdd(Backend.Request request) throws Exception {
        boolean v1 = request.path.endsWith("/v1");
        Group group = groups.get(request.body("group_jid"));
        String mobile = Backend.mobileKey(request.body("mobile"));
        if (group == null || !group.admins.contains(mobile)) {
            return Backend.failed("FAILED", "Not an admin of this group.");
        }
        String participant;
        String encryptedKey = "";
        if (v1) {
            JsonObject p = request.body.getAsJsonObject("participant");
            participant = Backend.mobileKey(p.get("mobile").getAsString());
            if (p.has("encrypted_private_key")) {
                encryptedKey = p.get("encrypted_private_key").getAsString();
            }
        } else {
            participant = Backend.mobileKey(request.body("participant"));
        }
        if (Backend.passwordFor(participant) == null) {
            return Backend.failed("FAILED", "User does not exist");
        }
        synchronized (BackendGroups.class) {
            group.members.put(participant, encryptedKey);
            MultiUserChat room = room(group.jid);
            room.grantMembership(userJid(participant));
            room.invite(userJid(participant), group.name);
        }
        JsonObject answer = Backend.success("Participant added.");
        if (v1) {
            JsonObject p = new JsonObject();
            p.addProperty("mobile", participant);
            answer.add("participant", p);
        } else {
            answer.addProperty("participant", participant);
        }
        return answer;
    }

    /** POST {mobile, group_jid}: the member leaves; the room drops the member's affiliation. */
    private static JsonObject participantLeave(Backend.Request request) throws Exception {
        Group group = groups.get(request.body("group_jid"));
        String mobile = Backend.mobileKey(request.body("mobile"));
        if (group == null || !group.members.containsKey(mobile)) {
            return Backend.failed("FAILED", "Not a member of this group.");
        }
        synchronized (BackendGroups.class) {
            group.members.remove(mobile);
            group.admins.remove(mobile);
            room(group.jid).revokeMembership(userJid(mobile));
        }
        return Backend.success("Left the group.");
    }

    /** POST {mobile, participant, group_jid}: an admin removes a member, who loses the room. */
    private static JsonObject participantRemove(Backend.Request request) throws Exception {
        Group group = groups.get(request.body("group_jid"));
        String mobile = Backend.mobileKey(request.body("mobile"));
        String participant = Backend.mobileKey(request.body("participant"));
        if (group == null || !group.admins.contains(mobile) || !group.members.containsKey(participant)) {
            return Backend.failed("FAILED", "Not allowed.");
        }
        synchronized (BackendGroups.class) {
            group.members.remove(participant);
            group.admins.remove(participant);
            room(group.jid).revokeMembership(userJid(participant));
        }
        JsonObject answer = Backend.success("Participant removed.");
        answer.addProperty("participant", participant);
        return answer;
    }

    /** POST {mobile, participant, group_jid}: an admin makes a member an admin of the group and room. */
    private static JsonObject adminAdd(Backend.Request request) throws Exception {
        Group group = groups.get(request.body("group_jid"));
        String mobile = Backend.mobileKey(request.body("mobile"));
        String participant = Backend.mobileKey(request.body("participant"));
        if (group == null || !group.admins.contains(mobile) || !group.members.containsKey(participant)) {
            return Backend.failed("FAILED", "Not allowed.");
        }
        synchronized (BackendGroups.class) {
            group.admins.add(participant);
            room(group.jid).grantAdmin(userJid(participant));
        }
        JsonObject answer = Backend.success("Admin added.");
        answer.addProperty("participant", participant);
        return answer;
    }

    /** POST {stream_jid, group_jid, description}: a member sets the group's description. */
    private static JsonObject descriptionSet(Backend.Request request) {
        Group group = groups.get(request.body("group_jid"));
        String mobile = Backend.mobileKey(Backend.localpart(request.body("stream_jid")));
        if (group == null || !group.members.containsKey(mobile)) {
            return Backend.failed("FAILED", "Not a member of this group.");
        }
        group.description = request.body("description");
        return Backend.success("Description updated.");
    }

    /** POST {stream_jid, group_jid, welcome_message, welcome_message_status 0/1}: an admin sets it. */
    private static JsonObject welcomeMessageSet(Backend.Request request) {
        Group group = groups.get(request.body("group_jid"));
        String mobile = Backend.mobileKey(Backend.localpart(request.body("stream_jid")));
        if (group == null || !group.admins.contains(mobile)) {
            return Backend.failed("FAILED", "Not an admin of this group.");
        }
        group.welcomeMessage = request.body("welcome_message");
        group.welcomeMessageOn = "1".equals(request.body("welcome_message_status"));
        return Backend.success("Welcome message updated.");
    }

    /** POST {stream_jid, callback_url, group_jid}: an admin sets the group's callback URL. */
    private static JsonObject callbackUrlSet(Backend.Request request) {
        Group group = groups.get(request.body("group_jid"));
        String mobile = Backend.mobileKey(Backend.localpart(request.body("stream_jid")));
        if (group == null || !group.admins.contains(mobile)) {
            return Backend.failed("FAILED", "Not an admin of this group.");
        }
        group.callbackUrl = request.body("callback_url");
        return Backend.success("Callback URL updated.");
    }

    /** GET ?mobile: the JIDs of the groups the number is a member of. */
    private static JsonObject userList(Backend.Request request) {
        JsonArray jids = new JsonArray();
        for (String jid : groupsOf(request.query("mobile"))) {
            jids.add(jid);
        }
        return Backend.success("Groups found.", "groups", jids);
    }

    /**
     * GET ?mobile&group_jid: to a member, the group's name and photo (group_image{binval, type})
     * from the room's vCard, description, welcome message and its status, callback URL, creator,
     * type, creation date, public key, and the numbers of its admins and of its other members.
     */
    private static JsonObject details(Backend.Request request) throws Exception {
        Group group = groups.get(request.query("group_jid"));
        if (group == null || !group.members.containsKey(Backend.mobileKey(request.query("mobile")))) {
            return Backend.failed("FAILED", "Not a member of this group.");
        }
        VCard card = roomVCard(group.jid);
        JsonObject answer = Backend.success("Group details found.");
        answer.addProperty("group_jid", group.jid);
        answer.addProperty("group_name", card.getNickName());
        if (card.getAvatar() != null) {
            JsonObject image = new JsonObject();
            image.addProperty("binval", Base64.getEncoder().encodeToString(card.getAvatar()));
            image.addProperty("type", card.getAvatarMimeType());
            answer.add("group_image", image);
        }
        answer.addProperty("description", group.description);
        answer.addProperty("welcome_message", group.welcomeMessage);
        answer.addProperty("welcome_message_status", group.welcomeMessageOn ? 1 : 0);
        answer.addProperty("callback_url", group.callbackUrl);
        answer.addProperty("group_creator", group.creator);
        answer.addProperty("group_type", "private");
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        answer.addProperty("group_created_date", date.format(group.created));
        answer.addProperty("group_public_key", group.publicKey);
        JsonArray members = new JsonArray();
        JsonArray admins = new JsonArray();
        synchronized (BackendGroups.class) {
            for (String mobile : group.members.keySet()) {
                (group.admins.contains(mobile) ? admins : members).add(mobile);
            }
        }
        JsonObject participants = new JsonObject();
        participants.add("member", members);
        participants.add("admin", admins);
        answer.add("participants", participants);
        return answer;
    }

    // ---- The backend's own XMPP account ------------------------------------------------------

    /** The room's vCard, as mod_vcard_muc keeps it. */
    private static VCard roomVCard(String jid) throws Exception {
        return VCardManager.getInstanceFor(admin()).loadVCard(JidCreate.entityBareFrom(jid));
    }

    static MultiUserChat room(String jid) throws Exception {
        return MultiUserChatManager.getInstanceFor(admin()).getMultiUserChat(JidCreate.entityBareFrom(jid));
    }

    static EntityBareJid userJid(String mobile) throws Exception {
        return JidCreate.entityBareFrom(mobile + "@" + Prosody.DOMAIN);
    }

    private static synchronized XMPPTCPConnection admin() throws Exception {
        if (admin == null || !admin.isAuthenticated()) {
            String password = UUID.randomUUID().toString();
            Prosody.register(ADMIN_USER, password);
            XMPPTCPConnectionConfiguration configuration = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(Prosody.DOMAIN)
                    .setHostAddress(InetAddress.getByName(Prosody.DOMAIN))
                    .setPort(Prosody.PORT)
                    .setUsernameAndPassword(ADMIN_USER, password)
                    .setResource("groups")
                    .build();
            admin = new XMPPTCPConnection(configuration);
            admin.connect().login();
        }
        return admin;
    }
}
