package net.meltetro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

/** The backend paths of one-to-one chat: which phone contacts are users of the app. */
final class BackendChat {

    private BackendChat() {
    }

    static void serve(HttpsServer api) {
        api.createContext("/xun/user/contactlist/update", Backend.json(BackendChat::contactListUpdate));
    }

    /**
     * POST {mobile, contact_list[]}: answers xun_user_contact{mobile, registered_contact[]}, the
     * numbers of the list that have an account, each as the app sent it.
     */
    private static JsonObject contactListUpdate(Backend.Request request) {
        JsonArray registered = new JsonArray();
        if (request.body.has("contact_list") && request.body.get("contact_list").isJsonArray()) {
            for (JsonElement number : request.body.getAsJsonArray("contact_list")) {
                String mobile = number.getAsString().trim();
                if (!mobile.isEmpty() && Backend.passwordFor(mobile) != null && !registered.contains(number)) {
                    registered.add(mobile);
                }
            }
        }
        JsonObject contacts = new JsonObject();
        contacts.addProperty("mobile", request.body("mobile"));
        contacts.add("registered_contact", registered);
        return Backend.success("Success.", "xun_user_contact", contacts);
    }
}
