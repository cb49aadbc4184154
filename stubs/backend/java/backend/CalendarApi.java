/*
 * School calendar endpoint of the backend stand-in: a school's events, holidays and birthdays for
 * one program, from the store's "school_events", in store order (the app groups and sorts them by
 * day). Attachment URLs name files under data/files, which the stand-in serves at the same path.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CalendarApi {

    public static void register(Backend b) {
        // School_Events/<schoolid>/<programname>
        b.route("GET", "School_Events", true, c -> {
            String school = c.arg(0), program = c.arg(1);
            JsonArray details = new JsonArray();
            if (attends(b, c.parent, school, program)) {
                for (JsonElement e : b.list("school_events")) {
                    JsonObject event = e.getAsJsonObject();
                    if (event.get("schoolid").getAsString().equals(school) && has(event.getAsJsonArray("programs"), program)) {
                        details.add(event.deepCopy());
                    }
                }
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });
    }

    /** True when one of the parent's children is in the program at that school. */
    private static boolean attends(Backend b, JsonObject parent, String school, String program) {
        for (JsonElement e : b.list("children")) {
            JsonObject child = e.getAsJsonObject();
            if (!has(child.getAsJsonArray("parentIds"), parent.get("_id").getAsString()) || !child.get("schoolid").getAsString().equals(school)) continue;
            for (JsonElement p : child.getAsJsonArray("programs")) {
                if (p.getAsJsonObject().get("programname").getAsString().equals(program)) return true;
            }
        }
        return false;
    }

    private static boolean has(JsonArray values, String value) {
        for (JsonElement v : values) if (v.getAsString().equals(value)) return true;
        return false;
    }
}
