/*
 * Notification endpoints of the backend stand-in: the parent's notification center (the store's
 * "notifications", one entry per parent, child and school; marked read, unread or deleted by the
 * parent) and each child's notification settings (the store's "notificationSettings", one entry per
 * parent and child, with the eleven notify_* flags).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationsApi {

    private static final String[] FLAGS = {"notify_checkinout", "notify_dairy", "notify_food", "notify_calender", "notify_health",
            "notify_photos", "notify_play_learn", "notify_potty", "notify_sleep", "notify_star", "notify_videos"};

    public static void register(Backend b) {
        // body: mobile, countryCode, schoolid
        b.route("POST", "Parent_Notifications", true, c -> {
            if (!same(c.parent, c.str("mobile"), c.str("countryCode"))) return Backend.Reply.error(403, "Not your account");
            JsonArray details = new JsonArray();
            for (JsonObject n : mine(b, c.parent, c.str("schoolid"))) {
                JsonObject o = n.deepCopy();
                o.remove("parentId");
                details.add(o);
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });

        // body: mobile, countryCode, schoolid, notificationIds [..], notificationAction 0 unread / 1 read / 2 delete
        b.route("PUT", "Updating_Parent_Notifications", true, c -> {
            if (!same(c.parent, c.str("mobile"), c.str("countryCode"))) return Backend.Reply.error(403, "Not your account");
            String action = c.str("notificationAction");
            if (!"0".equals(action) && !"1".equals(action) && !"2".equals(action)) return Backend.Reply.error(400, "Unknown notification action");
            List<JsonObject> found = new ArrayList<>();
            List<JsonObject> own = mine(b, c.parent, c.str("schoolid"));
            JsonElement ids = c.json().get("notificationIds");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    for (JsonObject n : own) if (n.get("_id").getAsString().equals(id.getAsString())) found.add(n);
                }
            }
            if (found.isEmpty()) return Backend.Reply.error(404, "Notification not found");
            for (JsonObject n : found) {
                if (action.equals("2")) b.list("notifications").remove(n);
                else n.addProperty("notificationAction", action);
            }
            JsonObject o = Backend.ok(null, null);
            o.addProperty("message", action.equals("2") ? "Notification deleted" : action.equals("1") ? "Marked as read" : "Marked as unread");
            return Backend.Reply.json(o);
        });

        // get_notification_settings_of_child/<mobile>/<countryCode>/<childid>
        b.route("GET", "get_notification_settings_of_child", true, c -> {
            JsonObject s = settings(b, c);
            if (s == null) return Backend.Reply.error(404, "Child not found");
            JsonObject o = s.deepCopy();
            o.remove("parentId");
            JsonArray details = new JsonArray();
            details.add(o);
            return Backend.Reply.json(Backend.ok("details", details));
        });

        // Update_notification_settings/<mobile>/<countryCode>/<childid>, body: the eleven flags
        b.route("PUT", "Update_notification_settings", true, c -> {
            JsonObject s = settings(b, c);
            if (s == null) return Backend.Reply.error(404, "Child not found");
            for (Map.Entry<String, JsonElement> e : c.json().entrySet()) {
                if (List.of(FLAGS).contains(e.getKey())) s.addProperty(e.getKey(), e.getValue().getAsBoolean());
            }
            JsonObject o = Backend.ok(null, null);
            o.addProperty("message", "Notification settings updated");
            return Backend.Reply.json(o);
        });
    }

    /** The parent's notifications at this school, for children of the parent. */
    private static List<JsonObject> mine(Backend b, JsonObject parent, String school) {
        List<JsonObject> out = new ArrayList<>();
        String pid = parent.get("_id").getAsString();
        for (JsonElement e : b.list("notifications")) {
            JsonObject n = e.getAsJsonObject();
            JsonObject child = b.find("children", "_id", n.get("childid").getAsString());
            if (n.get("parentId").getAsString().equals(pid) && n.get("schoolid").getAsString().equals(school)
                    && child != null && child.getAsJsonArray("parentIds").contains(parent.get("_id"))) {
                out.add(n);
            }
        }
        return out;
    }

    /** The settings of the path's child for the path's parent (the token's), made with every flag on when there are none yet; null when the child is not the parent's. */
    private static JsonObject settings(Backend b, Backend.Call c) {
        if (!same(c.parent, c.arg(0), c.arg(1))) return null;
        String pid = c.parent.get("_id").getAsString(), childId = c.arg(2);
        JsonObject child = childId == null ? null : b.find("children", "_id", childId);
        if (child == null || !child.getAsJsonArray("parentIds").contains(c.parent.get("_id"))) return null;
        for (JsonElement e : b.list("notificationSettings")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("parentId").getAsString().equals(pid) && s.get("childid").getAsString().equals(childId)) return s;
        }
        JsonObject s = new JsonObject();
        s.addProperty("parentId", pid);
        s.addProperty("childid", childId);
        for (String f : FLAGS) s.addProperty(f, true);
        b.list("notificationSettings").add(s);
        return s;
    }

    /** True when mobile and country code are the parent's; a '+' in a path arrives decoded as a space, so only digits count. */
    private static boolean same(JsonObject parent, String mobile, String countryCode) {
        return parent != null && mobile != null && countryCode != null
                && parent.get("mobile").getAsString().equals(mobile)
                && parent.get("countryCode").getAsString().replaceAll("\\D", "").equals(countryCode.replaceAll("\\D", ""));
    }
}
