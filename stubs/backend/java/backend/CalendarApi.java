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
            if (b.attends(c.parent, school, program)) {
                for (JsonElement e : b.list("school_events")) {
                    JsonObject event = e.getAsJsonObject();
                    if (event.get("schoolid").getAsString().equals(school) && Backend.has(event.getAsJsonArray("programs"), program)) {
                        details.add(event.deepCopy());
                    }
                }
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });
    }
}
