/*
 * Notice board endpoint of the backend stand-in: a school's notices for one program and audience,
 * from the store's "notices", in store order (the app sorts them). Their attachment URLs name files
 * under data/files/notices, which the stand-in serves at the same path.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class NoticesApi {

    public static void register(Backend b) {
        // get_School_Notice_Board/<schoolid>/<programname>/<audience>
        b.route("GET", "get_School_Notice_Board", true, c -> {
            String school = c.arg(0), program = c.arg(1), audience = c.arg(2);
            JsonArray details = new JsonArray();
            if (b.attends(c.parent, school, program)) {
                for (JsonElement e : b.list("notices")) {
                    JsonObject n = e.getAsJsonObject();
                    if (n.get("schoolid").getAsString().equals(school) && Backend.has(n.getAsJsonArray("programs"), program)
                            && Backend.has(n.getAsJsonArray("audience"), audience)) {
                        JsonObject o = n.deepCopy();
                        o.remove("schoolid");
                        o.remove("programs");
                        o.remove("audience");
                        details.add(o);
                    }
                }
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });
    }
}
