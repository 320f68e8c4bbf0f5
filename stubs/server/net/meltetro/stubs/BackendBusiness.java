package net.meltetro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test stand-in for the business part of the app's backend: business accounts (their profile,
 * picture, login callback URL and web login sessions), their department tags and employees, and
 * the users who follow them, kept in memory. Registered by
 * {@link Backend#start}; answers in the shapes BusinessDetailActivity, CreateBusinessActivity,
 * SwitchPersonalBusinessActivity and XunApplication's sync calls parse.
 */
public final class BackendBusiness {

    /** Where the businesses' profile pictures are served. */
    private static final String PICTURES = "/xun/business/profile_picture/";

    /** The live chat service's domain (the app's BuildConfig.live_chat_host). */
    private static final String LIVE_CHAT_HOST = "support.chat.example";

    private static final AtomicInteger nextId = new AtomicInteger(15001);
    /** Business by id (the local part of its JID). */
    private static final Map<String, JsonObject> businesses = new ConcurrentHashMap<>();
    /** Follow by its uuid: {mobile, business_id}. */
    private static final Map<String, String[]> follows = new ConcurrentHashMap<>();
    /** Department tags of each business, in the order they were made. */
    private static final Map<String, List<Tag>> tags = new ConcurrentHashMap<>();
    /** Live chat room by its JID. */
    private static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** Employee by employee id (business id + "_" + the mobile's digits). */
    private static final Map<String, Employee> employees = new ConcurrentHashMap<>();
    /** Block by its uuid: {mobile, business_id}. */
    private static final Map<String, String[]> blocks = new ConcurrentHashMap<>();
    /** Profile picture (the bytes its owner uploaded) by business id. */
    private static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** Login callback URL by business id. */
    private static final Map<String, String> callbackUrls = new ConcurrentHashMap<>();
    /** Web login session (the tn_sid of its QR) by id: {business id, mobile it was granted to, "" until then}. */
    private static final Map<String, String[]> webSessions = new ConcurrentHashMap<>();

    private BackendBusiness() {
    }

    static void serve(HttpsServer api) {
        api.createContext("/xun/app/business/register", Backend.json(BackendBusiness::register));
        api.createContext("/xun/business/profile/get", Backend.json(BackendBusiness::profileGet));
        api.createContext("/xun/business/follow/list/user", Backend.json(BackendBusiness::followList));
        api.createContext("/xun/business/follow", Backend.json(BackendBusiness::follow));
        api.createContext("/xun/business/unfollow", Backend.json(BackendBusiness::unfollow));
        api.createContext("/xun/app/business/tag/list", Backend.json(BackendBusiness::tagList));
        api.createContext("/xun/app/business/tag/user/list", Backend.json(BackendBusiness::tagUserList));
        api.createContext("/xun/app/business/tag/detail", Backend.json(BackendBusiness::tagDetail));
        api.createContext("/xun/app/business/chatroom/employee/all", Backend.json(BackendBusiness::employeeChatrooms));
        api.createContext("/xun/app/business/chatroom", Backend.json(BackendBusiness::chatroom));
        api.createContext("/xun/ticket/accept/v2", Backend.json(BackendBusiness::ticketAccept));
        api.createContext("/xun/user/public/details", Backend.json(BackendBusiness::visitorDetails));
        api.createContext("/xun/business/search", Backend.json(BackendBusiness::search));
        api.createContext("/xun/business/block/list/", Backend.json(BackendBusiness::blockList));
        api.createContext("/xun/business/block", Backend.json(request -> block(request, true)));
        api.createContext("/xun/business/unblock", Backend.json(request -> block(request, false)));
        api.createContext("/xun/app/business/employee/vcard/get", Backend.json(BackendBusiness::employeeVCard));
        api.createContext("/xun/app/business/employee/response", Backend.json(BackendBusiness::employeeResponse));
        api.createContext("/xun/app/business/edit", Backend.json(BackendBusiness::edit));
        api.createContext("/xun/app/business/profile_picture/update", Backend.json(BackendBusiness::pictureUpdate));
        api.createContext(PICTURES, BackendBusiness::picture);
        api.createContext("/xun/app/business/callback_url/get", Backend.json(BackendBusiness::callbackUrlGet));
        api.createContext("/xun/app/business/callback_url/update", Backend.json(BackendBusiness::callbackUrlUpdate));
        api.createContext("/xun/app/business/web/login", Backend.json(BackendBusiness::webLogin));
    }

    // ---- For tests: state made as the business's owner would make it elsewhere ---------------

    /** Registers a business owned by this mobile number; returns its id. */
    public static String business(String ownerMobile, String name, String email) {
        String id = String.valueOf(nextId.getAndIncrement());
        JsonObject business = new JsonObject();
        business.addProperty("uuid", id);
        business.addProperty("business_name", name);
        business.addProperty("business_email", email);
        business.addProperty("business_email_address", email);
        business.addProperty("business_info", "");
        business.addProperty("business_website", "");
        business.addProperty("business_country", "");
        business.addProperty("business_verified", 0);
        business.addProperty("business_status", 1);
        business.addProperty("business_company_size", "");
        business.addProperty("business_profile_picture_url", "");
        business.addProperty("business_created_date", now());
        business.addProperty("owner", Backend.mobileKey(ownerMobile));
        businesses.put(id, business);
        tags.put(id, new CopyOnWriteArrayList<>());
        employ(id, ownerMobile, "owner");
        openDesk(id);
        return id;
    }

    /** Adds a department tag to a business, served by the given employees' mobile numbers. */
    public static void tag(String businessId, String tag, String description, String... employeeMobiles) {
        Tag t = new Tag();
        t.name = tag;
        t.description = description;
        for (String mobile : employeeMobiles) {
            t.employees.add(Backend.mobileKey(mobile));
        }
        tags.get(businessId).add(t);
    }

    /** Adds a mobile number to a business's staff (an invitation it accepted). */
    public static void employee(String businessId, String mobile) {
        employ(businessId, mobile, "employee");
    }

    /** Records that a user follows a business (as following from another device does). */
    public static void follow(String mobile, String businessId) {
        followOf(Backend.mobileKey(mobile), businessId);
    }

    public static boolean follows(String mobile, String businessId) {
        return followUuid(Backend.mobileKey(mobile), businessId) != null;
    }

    /**
     * Opens a live chat from a visitor (a JID) with a department of a business, as the live chat
     * service does when a visitor writes; returns the room's JID.
     */
    public static String liveChat(String businessId, String tag, String visitorJid) {
        Room room = new Room();
        room.jid = UUID.randomUUID() + "@" + LIVE_CHAT_HOST;
        room.businessId = businessId;
        room.tag = tag;
        room.userJid = visitorJid;
        room.status = "open";
        room.staffJid = "";
        room.modified = now();
        rooms.put(room.jid, room);
        return room.jid;
    }

    /**
     * A visitor starts a live chat on the business's web page, giving their name there; the live
     * chat service opens it from the visitor's guest JID (on public.prod.chat.example).
     */
    public static String liveChat(String businessId, String tag, String visitorJid, String nickname) {
        String jid = liveChat(businessId, tag, visitorJid);
        rooms.get(jid).nickname = nickname;
        return jid;
    }

    /**
     * Logs in the business's own XMPP account (its id @ chat.example), as the app's server side
     * keeps it: a customer's chat to the business with a {@code <tag xmlns="tag">} department
     * goes to that department's live chat room (made on the first message, its staff invited),
     * posted under the customer's name, and the staff's messages in the room go back to the
     * customer as chats from the business with the department's tag.
     */
    private static void openDesk(String id) {
        try {
            String password = UUID.randomUUID().toString();
            Prosody.register(id, password);
            XMPPTCPConnection connection = Prosody.login(id, password);
            connection.addAsyncStanzaListener(stanza -> toDepartment(connection, id, (Message) stanza), MessageTypeFilter.CHAT);
            // messages that came while it was away are delivered now
            connection.sendStanza(new Presence(Presence.Type.available));
        } catch (Exception e) {
            throw new IllegalStateException("The business " + id + " could not log in: " + e, e);
        }
    }

    private static synchronized void toDepartment(XMPPTCPConnection connection, String id, Message message) {
        StandardExtensionElement department = message.getExtension("tag", "tag");
        if (department == null || message.getBody() == null) {
            return;
        }
        String customer = message.getFrom().asBareJid().toString();
        Room room = null;
        for (Room each : rooms.values()) {
            if (each.businessId.equals(id) && each.tag.equals(department.getText()) && each.userJid.equals(customer)
                    && !"closed".equals(each.status)) {
                room = each;
            }
        }
        try {
            if (room == null) {
                room = rooms.get(liveChat(id, department.getText(), customer));
            }
            MultiUserChat chat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(room.jid));
            if (!chat.isJoined()) {
                String nickname = customer.split("@")[0];
                chat.addMessageListener(reply -> {
                    if (reply.getBody() != null && !reply.getFrom().getResourceOrEmpty().toString().equals(nickname)) {
                        toCustomer(connection, customer, department.getText(), reply.getBody());
                    }
                });
                chat.join(chat.getEnterConfigurationBuilder(Resourcepart.from(nickname)).requestNoHistory().build());
                for (Tag t : tags.get(id)) {
                    if (t.name.equals(room.tag)) {
                        for (String mobile : t.employees) {
                            chat.invite(JidCreate.entityBareFrom(mobile + "@" + Prosody.DOMAIN), room.tag);
                        }
                    }
                }
            }
            chat.sendMessage(message.getBody());
        } catch (Exception e) {
            System.err.println("BackendBusiness: live chat of " + customer + " with " + id + ": " + e);
        }
    }

    private static void toCustomer(XMPPTCPConnection connection, String customer, String department, String body) {
        try {
            Message message = new Message(JidCreate.entityBareFrom(customer), Message.Type.chat);
            message.setBody(body);
            message.addExtension(StandardExtensionElement.builder("tag", "tag").setText(department).build());
            connection.sendStanza(message);
        } catch (Exception e) {
            System.err.println("BackendBusiness: reply to " + customer + ": " + e);
        }
    }

    /**
     * A staff member of the room's department takes a live chat still open; returns why not, or
     * null when it is theirs.
     */
    public static synchronized String accept(String roomJid, String staffMobile) {
        Room room = rooms.get(roomJid);
        String mobile = Backend.mobileKey(staffMobile);
        boolean serves = false;
        for (Tag t : tags.get(room.businessId)) {
            serves |= t.name.equals(room.tag) && t.employees.contains(mobile);
        }
        if (!serves) {
            return "You are not staff of this department.";
        }
        if (!"open".equals(room.status)) {
            return "This chat has been accepted by another staff.";
        }
        room.status = "accepted";
        room.staffJid = mobile + "@" + Prosody.DOMAIN;
        room.modified = now();
        return null;
    }

    /**
     * The visitor leaves a live chat, as the live chat service sees when the visitor's window
     * closes: the room is closed, waiting or attended, and no staff member can take it any more.
     */
    public static synchronized void visitorLeaves(String roomJid) {
        Room room = rooms.get(roomJid);
        room.status = "closed";
        room.modified = now();
    }

    /** The JID of the staff member attending a live chat room ("" while nobody does). */
    public static String attendingStaff(String roomJid) {
        return rooms.get(roomJid).staffJid;
    }

    /**
     * The business's web page (www.business-portal.example) opens a login session and shows it as
     * a QR; returns the QR's text, which names the business (tn_bid) and the session (tn_sid).
     */
    public static String webLoginQr(String businessId) {
        String session = UUID.randomUUID().toString();
        webSessions.put(session, new String[]{businessId, ""});
        return "https://www.business-portal.example/login?tn_type=login&tn_bid=" + businessId + "&tn_sid=" + session;
    }

    /** The mobile number the web login session of this QR was granted to, or null while none. */
    public static String webLoginOf(String qr) {
        String[] session = webSessions.get(sessionOf(qr));
        return session == null || session[1].isEmpty() ? null : session[1];
    }

    /** The fields of the business of this name (its owner's mobile number as "owner"), or null. */
    public static Map<String, String> businessNamed(String name) {
        for (JsonObject business : businesses.values()) {
            if (business.get("business_name").getAsString().equals(name)) {
                Map<String, String> fields = new HashMap<>();
                for (Map.Entry<String, JsonElement> field : business.entrySet()) {
                    fields.put(field.getKey(), field.getValue().getAsString());
                }
                return fields;
            }
        }
        return null;
    }

    /** The name of the business with this id, or null. */
    static String nameOf(String businessId) {
        JsonObject business = businessId == null ? null : businesses.get(businessId);
        return business == null ? null : business.get("business_name").getAsString();
    }

    /** The businesses whose name holds the text (any case), as the app sees them. */
    static List<JsonObject> businessesNaming(String text) {
        List<JsonObject> named = new ArrayList<>();
        for (JsonObject business : businesses.values()) {
            if (business.get("business_name").getAsString().toLowerCase().contains(text.toLowerCase())) {
                named.add(publicView(business));
            }
        }
        return named;
    }

    // ---- App backend -------------------------------------------------------------------------

    /**
     * POST {stream_jid, business_name, business_email, business_password,
     * business_password_retype, business_profile_picture{binval, type}}.
     */
    private static JsonObject register(Backend.Request request) {
        String owner = Backend.localpart(request.body("stream_jid"));
        String name = request.body("business_name");
        String email = request.body("business_email");
        String password = request.body("business_password");
        if (owner == null || isBlank(name) || isBlank(email) || isBlank(password)) {
            return Backend.failed("FAILED", "Missing POST data");
        }
        if (!password.equals(request.body("business_password_retype"))) {
            return Backend.failed("FAILED", "Passwords do not match.");
        }
        for (JsonObject business : businesses.values()) {
            if (business.get("business_email").getAsString().equalsIgnoreCase(email)) {
                return Backend.failed("FAILED", "This email is already registered.");
            }
        }
        // A new business starts with one department its owner serves: the app lists a business
        // in the account switcher through the departments the user serves.
        tag(business(owner, name, email), "General", name, owner);
        return Backend.success("Your business account has been created.");
    }

    /** GET ?business_id: xun_business{...}. */
    private static JsonObject profileGet(Backend.Request request) {
        JsonObject business = businesses.get(String.valueOf(request.query("business_id")));
        if (business == null) {
            return Backend.failed("FAILED", "Business not found.");
        }
        JsonObject answer = Backend.success("Business profile.");
        answer.add("xun_business", publicView(business));
        return answer;
    }

    /**
     * POST {stream_jid, business_id, business_website, business_phone_number,
     * business_email_address, contactUsUrl, business_info, business_company_size}: the owner's
     * edits, which /xun/business/profile/get answers from then on.
     */
    private static JsonObject edit(Backend.Request request) {
        JsonObject business = owned(request);
        if (business == null) {
            return Backend.failed("FAILED", "Only the business owner can edit its profile.");
        }
        for (String key : new String[]{"business_website", "business_phone_number", "business_email_address",
                "contactUsUrl", "business_info", "business_company_size"}) {
            if (request.body(key) != null) {
                business.addProperty(key, request.body(key));
            }
        }
        return Backend.success("Your business profile has been updated.");
    }

    /**
     * POST {stream_jid, business_id, business_profile_picture{binval, type}}: the owner's new
     * picture, served at business_profile_picture_url from then on.
     */
    private static JsonObject pictureUpdate(Backend.Request request) {
        JsonObject business = owned(request);
        JsonObject picture = request.body.has("business_profile_picture") ? request.body.getAsJsonObject("business_profile_picture") : null;
        if (business == null || picture == null || !picture.has("binval")) {
            return Backend.failed("FAILED", "Only the business owner can change its picture.");
        }
        String id = business.get("uuid").getAsString();
        pictures.put(id, Base64.getMimeDecoder().decode(picture.get("binval").getAsString()));
        String type = picture.has("type") ? picture.get("type").getAsString() : "";
        business.addProperty("business_profile_picture_url", "https://api.backend.example:" + Backend.API_PORT
                + PICTURES + id + (type.endsWith("png") ? ".png" : ".jpg"));
        return Backend.success("Your business profile picture has been updated.");
    }

    /** GET PICTURES + id.jpg|.png: the picture the business's owner uploaded. */
    private static void picture(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PICTURES.length());
        byte[] bytes = pictures.get(name.replaceAll("\\..*", ""));
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** POST {stream_jid, business_id}: data.callback_url, the business's login callback, "" until one is set. */
    private static JsonObject callbackUrlGet(Backend.Request request) {
        String businessId = request.body("business_id");
        if (member(request, businessId) == null) {
            return Backend.failed("FAILED", "You are not staff of this business.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("callback_url", callbackUrls.getOrDefault(businessId, ""));
        return Backend.success("Success.", "data", data);
    }

    /** POST {stream_jid, business_id, callback_url}: the business's staff set its login callback. */
    private static JsonObject callbackUrlUpdate(Backend.Request request) {
        String businessId = request.body("business_id");
        if (member(request, businessId) == null) {
            return Backend.failed("FAILED", "You are not staff of this business.");
        }
        callbackUrls.put(businessId, String.valueOf(request.body("callback_url")));
        return Backend.success("Callback URL updated.");
    }

    /**
     * POST {stream_jid, business_id, raw_url (the scanned QR's text, URL-encoded)}: grants the
     * web login session the QR names to the caller, when the caller is the business's owner or
     * staff.
     */
    private static synchronized JsonObject webLogin(Backend.Request request) throws IOException {
        String businessId = request.body("business_id");
        String[] session = webSessions.get(sessionOf(URLDecoder.decode(String.valueOf(request.body("raw_url")), "UTF-8")));
        if (session == null || !session[0].equals(businessId) || !session[1].isEmpty()) {
            return Backend.failed("FAILED", "This login QR code is no longer valid.");
        }
        if (member(request, businessId) == null) {
            return Backend.failed("FAILED", "You are not staff of this business.");
        }
        session[1] = request.caller();
        return Backend.success("You are logged in to the business's web page.");
    }

    /** POST {mobile, business_id}: xun_business_follow{uuid}, xun_business{...}. */
    private static JsonObject follow(Backend.Request request) {
        String businessId = request.body("business_id");
        JsonObject business = businessId == null ? null : businesses.get(businessId);
        if (business == null) {
            return Backend.failed("FAILED", "Business not found.");
        }
        JsonObject follow = new JsonObject();
        follow.addProperty("uuid", followOf(Backend.mobileKey(request.body("mobile")), businessId));
        // Following a business the user blocked unblocks it.
        blocks.values().removeIf(each -> each[0].equals(Backend.mobileKey(request.body("mobile"))) && each[1].equals(businessId));
        JsonObject answer = Backend.success("Business followed.");
        answer.add("xun_business_follow", follow);
        answer.add("xun_business", publicView(business));
        return answer;
    }

    /** GET ?id=follow uuid. */
    private static JsonObject unfollow(Backend.Request request) {
        if (follows.remove(String.valueOf(request.query("id"))) == null) {
            return Backend.failed("FAILED", "Follow not found.");
        }
        return Backend.success("Business unfollowed.");
    }

    /** GET ?mobile: xun_business_follow[{uuid, business_uuid, business_...}], pending_business[]. */
    private static JsonObject followList(Backend.Request request) {
        String mobile = Backend.mobileKey(request.query("mobile"));
        JsonArray followed = new JsonArray();
        for (Map.Entry<String, String[]> follow : follows.entrySet()) {
            if (follow.getValue()[0].equals(mobile)) {
                JsonObject row = publicView(businesses.get(follow.getValue()[1]));
                row.remove("uuid");
                row.addProperty("uuid", follow.getKey());
                row.addProperty("business_uuid", follow.getValue()[1]);
                followed.add(row);
            }
        }
        JsonObject answer = Backend.success("Followed businesses.");
        answer.add("xun_business_follow", followed);
        // The businesses the user works for and does not follow: the app stores them unfollowed.
        JsonArray pending = new JsonArray();
        for (Employee employee : employees.values()) {
            String businessId = employee.id.substring(0, employee.id.indexOf('_'));
            if (employee.mobile.equals(mobile) && followUuid(mobile, businessId) == null) {
                pending.add(publicView(businesses.get(businessId)));
            }
        }
        answer.add("pending_business", pending);
        return answer;
    }

    /** GET ?name: result[{uuid, business_name, ...}], the businesses whose name holds it. */
    private static JsonObject search(Backend.Request request) {
        JsonArray result = new JsonArray();
        for (JsonObject business : businessesNaming(String.valueOf(request.query("name")))) {
            result.add(business);
        }
        return Backend.success("Businesses.", "result", result);
    }

    /** POST {mobile, business_id}: blocks, or unblocks, the business for the caller. */
    private static synchronized JsonObject block(Backend.Request request, boolean block) {
        String mobile = request.caller();
        String businessId = request.body("business_id");
        if (mobile == null || businessId == null || !businesses.containsKey(businessId)) {
            return Backend.failed("FAILED", "Business not found.");
        }
        String uuid = null;
        for (Map.Entry<String, String[]> each : blocks.entrySet()) {
            if (each.getValue()[0].equals(mobile) && each.getValue()[1].equals(businessId)) {
                uuid = each.getKey();
            }
        }
        if (block && uuid == null) {
            blocks.put(UUID.randomUUID().toString(), new String[]{mobile, businessId});
        } else if (!block && uuid != null) {
            blocks.remove(uuid);
        }
        return Backend.success(block ? "Business blocked." : "Business unblocked.");
    }

    /** GET ?mobile: result[{uuid, business_uuid, business_name, business_profile_picture, ...}]. */
    private static JsonObject blockList(Backend.Request request) {
        JsonArray result = new JsonArray();
        for (Map.Entry<String, String[]> each : blocks.entrySet()) {
            if (each.getValue()[0].equals(request.caller())) {
                JsonObject row = publicView(businesses.get(each.getValue()[1]));
                row.addProperty("uuid", each.getKey());
                row.addProperty("business_uuid", each.getValue()[1]);
                row.addProperty("business_profile_picture", "");
                result.add(row);
            }
        }
        return Backend.success("Blocked businesses.", "result", result);
    }

    /**
     * GET ?stream_jid&employee_jid: jid, vcard{nickname, [photo{binval, type}]}, the employee's
     * card: the user's own vCard on the XMPP server.
     */
    private static JsonObject employeeVCard(Backend.Request request) throws Exception {
        String jid = String.valueOf(request.query("employee_jid"));
        Employee employee = employees.get(Backend.localpart(jid));
        if (employee == null || !Backend.passwords.containsKey(employee.mobile)) {
            return Backend.failed("FAILED", "Employee not found.");
        }
        org.jivesoftware.smackx.vcardtemp.packet.VCard vCard = Prosody.loadVCard(employee.mobile, Backend.passwords.get(employee.mobile));
        JsonObject card = new JsonObject();
        card.addProperty("nickname", vCard.getNickName() == null ? "" : vCard.getNickName());
        if (vCard.getAvatar() != null) {
            JsonObject photo = new JsonObject();
            photo.addProperty("binval", java.util.Base64.getEncoder().encodeToString(vCard.getAvatar()));
            photo.addProperty("type", vCard.getAvatarMimeType());
            card.add("photo", photo);
        }
        JsonObject answer = Backend.success("vCard found.");
        answer.addProperty("jid", jid);
        answer.add("vcard", card);
        return answer;
    }

    /**
     * POST {stream_jid, employee_id, status: accept|reject}: the caller answers an invitation to
     * a business's staff; a rejection takes them off the staff and its departments.
     */
    private static JsonObject employeeResponse(Backend.Request request) {
        Employee employee = employees.get(String.valueOf(Backend.localpart(request.body("employee_id"))));
        if (employee == null || !employee.mobile.equals(request.caller())) {
            return Backend.failed("FAILED", "Invalid invitation");
        }
        if ("reject".equals(request.body("status"))) {
            employees.remove(employee.id);
            for (Tag t : tags.get(employee.id.substring(0, employee.id.indexOf('_')))) {
                t.employees.remove(employee.mobile);
            }
        }
        return Backend.success("Invitation answered.");
    }

    /** GET ?mobile&business_id: result[{tag, tag_description, working_hour_from, working_hour_to, priority}]. */
    private static JsonObject tagList(Backend.Request request) {
        List<Tag> list = tags.get(String.valueOf(request.query("business_id")));
        if (list == null) {
            return Backend.failed("FAILED", "Business not found.");
        }
        JsonArray result = new JsonArray();
        int priority = 1;
        for (Tag t : list) {
            JsonObject row = new JsonObject();
            row.addProperty("tag", t.name);
            row.addProperty("tag_description", t.description);
            row.addProperty("working_hour_from", "00:00");
            row.addProperty("working_hour_to", "23:59");
            row.addProperty("priority", priority++);
            result.add(row);
        }
        return Backend.success("Tags.", "result", result);
    }

    /** GET ?mobile: result[{business_id, tags[]}], the tags the user serves as an employee. */
    private static JsonObject tagUserList(Backend.Request request) {
        String mobile = Backend.mobileKey(request.query("mobile"));
        JsonArray result = new JsonArray();
        for (Map.Entry<String, List<Tag>> business : tags.entrySet()) {
            Employee employee = employees.get(employeeId(business.getKey(), mobile));
            if (employee == null) {
                continue;
            }
            JsonArray served = new JsonArray();
            for (Tag t : business.getValue()) {
                if (t.employees.contains(mobile)) {
                    served.add(t.name);
                }
            }
            if (served.size() > 0) {
                JsonObject row = new JsonObject();
                row.addProperty("business_id", business.getKey());
                row.add("tags", served);
                result.add(row);
            }
        }
        return Backend.success("Tags of the user.", "result", result);
    }

    /**
     * GET ?mobile&business_id&tag: result{tag, tag_description, business_id, created_date,
     * employees[{employee_id, employee_mobile, employee_role}]}.
     */
    private static JsonObject tagDetail(Backend.Request request) {
        String businessId = String.valueOf(request.query("business_id"));
        Tag t = null;
        for (Tag each : tags.getOrDefault(businessId, new ArrayList<>())) {
            if (each.name.equals(request.query("tag"))) {
                t = each;
            }
        }
        if (t == null) {
            return Backend.failed("FAILED", "Tag not found.");
        }
        JsonArray staff = new JsonArray();
        for (String mobile : t.employees) {
            Employee employee = employees.get(employeeId(businessId, mobile));
            JsonObject row = new JsonObject();
            row.addProperty("employee_id", employee.id);
            row.addProperty("employee_mobile", mobile);
            row.addProperty("employee_role", employee.role);
            staff.add(row);
        }
        JsonObject result = new JsonObject();
        result.addProperty("tag", t.name);
        result.addProperty("tag_description", t.description);
        result.addProperty("business_id", businessId);
        result.addProperty("created_date", businesses.get(businessId).get("business_created_date").getAsString());
        result.add("employees", staff);
        return Backend.success("Tag detail.", "result", result);
    }

    /**
     * GET ?mobile&stream_jid: result[{chat_room_jid, chat_room_status, attending_staff_jid,
     * business_id, tag, user_jid, modified_date}], the rooms of the departments the user serves.
     */
    private static JsonObject employeeChatrooms(Backend.Request request) {
        String mobile = Backend.mobileKey(request.query("mobile"));
        JsonArray result = new JsonArray();
        for (Room room : rooms.values()) {
            for (Tag t : tags.getOrDefault(room.businessId, new ArrayList<>())) {
                if (t.name.equals(room.tag) && t.employees.contains(mobile)) {
                    JsonObject row = roomView(room);
                    row.addProperty("business_id", room.businessId);
                    row.addProperty("tag", room.tag);
                    row.addProperty("user_jid", room.userJid);
                    row.addProperty("modified_date", room.modified);
                    result.add(row);
                }
            }
        }
        return Backend.success("Chatrooms.", "result", result);
    }

    /** GET ?mobile&chat_room_jid: result{chat_room_jid, chat_room_status, attending_staff_jid}. */
    private static JsonObject chatroom(Backend.Request request) {
        Room room = rooms.get(String.valueOf(request.query("chat_room_jid")));
        if (room == null) {
            return Backend.failed("FAILED", "Chatroom not found.");
        }
        JsonObject answer = Backend.success("Chatroom.");
        answer.add("result", roomView(room));
        return answer;
    }

    /**
     * POST {mobile, chat_room_jid, business_id}: the first staff member of the room's department
     * to accept attends it; welcome_message is the business's (none is set here, so "").
     */
    private static JsonObject ticketAccept(Backend.Request request) {
        Room room = rooms.get(String.valueOf(request.body("chat_room_jid")));
        if (room == null || !room.businessId.equals(request.body("business_id"))) {
            return Backend.failed("FAILED", "Chatroom not found.");
        }
        String refusal = accept(room.jid, request.body("mobile"));
        if (refusal != null) {
            return Backend.failed("FAILED", refusal);
        }
        JsonObject answer = Backend.success("Chat accepted.");
        answer.addProperty("welcome_message", "");
        return answer;
    }

    /** GET ?stream_jid&user_jid: result{nickname}, the name a web visitor gave on starting a live chat. */
    private static JsonObject visitorDetails(Backend.Request request) {
        for (Room room : rooms.values()) {
            if (room.userJid.equals(request.query("user_jid")) && room.nickname != null) {
                JsonObject result = new JsonObject();
                result.addProperty("nickname", room.nickname);
                return Backend.success("Visitor details.", "result", result);
            }
        }
        return Backend.failed("FAILED", "Visitor not found.");
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private static Employee employ(String businessId, String mobile, String role) {
        Employee employee = new Employee();
        employee.mobile = Backend.mobileKey(mobile);
        employee.id = employeeId(businessId, employee.mobile);
        employee.role = role;
        employees.put(employee.id, employee);
        return employee;
    }

    /** The caller's place on the business's staff (the owner's too), or null. */
    private static Employee member(Backend.Request request, String businessId) {
        String mobile = request.caller();
        return mobile == null || businessId == null ? null : employees.get(employeeId(businessId, mobile));
    }

    /** The business named by business_id when the caller is its owner, or null. */
    private static JsonObject owned(Backend.Request request) {
        Employee employee = member(request, request.body("business_id"));
        return employee == null || !"owner".equals(employee.role) ? null : businesses.get(request.body("business_id"));
    }

    /** The session (tn_sid) a web login QR's text names, or "". */
    private static String sessionOf(String qr) {
        for (String pair : qr.substring(qr.indexOf('?') + 1).split("&")) {
            if (pair.startsWith("tn_sid=")) {
                return pair.substring("tn_sid=".length());
            }
        }
        return "";
    }

    /** The app's form: business id, "_", the mobile number without its "+". */
    private static String employeeId(String businessId, String mobileKey) {
        return businessId + "_" + mobileKey.substring(1);
    }

    private static synchronized String followOf(String mobile, String businessId) {
        String uuid = followUuid(mobile, businessId);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            follows.put(uuid, new String[]{mobile, businessId});
        }
        return uuid;
    }

    private static String followUuid(String mobile, String businessId) {
        for (Map.Entry<String, String[]> follow : follows.entrySet()) {
            if (follow.getValue()[0].equals(mobile) && follow.getValue()[1].equals(businessId)) {
                return follow.getKey();
            }
        }
        return null;
    }

    /** The business as the app sees it: without its owner. */
    private static JsonObject publicView(JsonObject business) {
        JsonObject view = business.deepCopy();
        view.remove("owner");
        return view;
    }

    private static JsonObject roomView(Room room) {
        JsonObject view = new JsonObject();
        view.addProperty("chat_room_jid", room.jid);
        view.addProperty("chat_room_status", room.status);
        view.addProperty("attending_staff_jid", room.staffJid);
        return view;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static final class Tag {
        String name;
        String description;
        final List<String> employees = new CopyOnWriteArrayList<>();
    }

    private static final class Room {
        String jid;
        String businessId;
        String tag;
        String userJid;
        String status;
        String staffJid;
        String modified;
        /** The name a web visitor gave on starting the chat (null for a customer using the app). */
        String nickname;
    }

    private static final class Employee {
        String id;
        String mobile;
        String role;
    }
}
