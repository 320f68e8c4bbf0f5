package net.meltetro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Test stand-in for the business part of the app's backend: business accounts, their department
 * tags and employees, and the users who follow them, kept in memory. Registered by
 * {@link Backend#start}; answers in the shapes BusinessDetailActivity, CreateBusinessActivity,
 * SwitchPersonalBusinessActivity and XunApplication's sync calls parse.
 */
public final class BackendBusiness {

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

    /** The JID of the staff member attending a live chat room ("" while nobody does). */
    public static String attendingStaff(String roomJid) {
        return rooms.get(roomJid).staffJid;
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
        business(owner, name, email);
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

    /** POST {mobile, business_id}: xun_business_follow{uuid}, xun_business{...}. */
    private static JsonObject follow(Backend.Request request) {
        String businessId = request.body("business_id");
        JsonObject business = businessId == null ? null : businesses.get(businessId);
        if (business == null) {
            return Backend.failed("FAILED", "Business not found.");
        }
        JsonObject follow = new JsonObject();
        follow.addProperty("uuid", followOf(Backend.mobileKey(request.body("mobile")), businessId));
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
        // Nothing here asks a user to follow a business, so none is pending.
        answer.add("pending_business", new JsonArray());
        return answer;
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
        JsonObject answer = Backend.success("Tags.");
        answer.add("result", result);
        return answer;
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
        JsonObject answer = Backend.success("Tags of the user.");
        answer.add("result", result);
        return answer;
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
        JsonObject answer = Backend.success("Tag detail.");
        answer.add("result", result);
        return answer;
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
        JsonObject answer = Backend.success("Chatrooms.");
        answer.add("result", result);
        return answer;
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

    // ---- Helpers -----------------------------------------------------------------------------

    private static Employee employ(String businessId, String mobile, String role) {
        Employee employee = new Employee();
        employee.mobile = Backend.mobileKey(mobile);
        employee.id = employeeId(businessId, employee.mobile);
        employee.role = role;
        employees.put(employee.id, employee);
        return employee;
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
    }

    private static final class Employee {
        String id;
        String mobile;
        String role;
    }
}
