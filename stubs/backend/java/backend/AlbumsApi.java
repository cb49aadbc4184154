/*
 * Albums endpoints of the backend stand-in: the albums a school shares with the programs sent
 * (Child_Albums), and one album with its photos (get_specific_Album). The photos' paths point at
 * files under data/files/albums, which the stand-in serves at their path.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AlbumsApi {

    public static void register(Backend b) {
        b.route("POST", "Child_Albums", true, c -> {
            String school = c.arg(0);
            JsonArray programs = c.json().has("programs") ? c.json().getAsJsonArray("programs") : new JsonArray();
            JsonArray out = new JsonArray();
            if (b.attends(c.parent, school, null)) {
                for (JsonElement e : b.list("albums")) {
                    JsonObject album = e.getAsJsonObject();
                    if (!album.get("schoolid").getAsString().equals(school) || !shared(album.getAsJsonArray("programs"), programs)) continue;
                    JsonObject summary = new JsonObject();
                    summary.add("_id", album.get("_id"));
                    summary.add("folderTitle", album.get("folderTitle"));
                    summary.add("updatedTime", album.get("updatedTime"));
                    summary.add("programs", album.get("programs").deepCopy());
                    summary.addProperty("coverPic", cover(album));
                    out.add(summary);
                }
            }
            return Backend.Reply.json(Backend.ok("details", out));
        });

        b.route("GET", "get_specific_Album", true, c -> {
            JsonObject album = b.find("albums", "_id", c.arg(0));
            if (album == null || !b.attends(c.parent, album.get("schoolid").getAsString(), null)) return Backend.Reply.error(404, "Album not found");
            return Backend.Reply.json(Backend.ok("details", album.deepCopy()));
        });
    }

    private static boolean shared(JsonArray albumPrograms, JsonArray programs) {
        for (JsonElement p : albumPrograms) {
            if (programs.contains(p)) return true;
        }
        return false;
    }

    /** The Small path of the album's newest photo, or "" for an empty album. */
    private static String cover(JsonObject album) {
        JsonObject newest = null;
        for (JsonElement e : album.getAsJsonArray("attachments")) {
            JsonObject a = e.getAsJsonObject();
            if (newest == null || Long.parseLong(a.get("uploadedTime").getAsString()) > Long.parseLong(newest.get("uploadedTime").getAsString())) newest = a;
        }
        if (newest != null) {
            for (JsonElement u : newest.getAsJsonArray("URLs")) {
                if (u.getAsJsonObject().get("size").getAsString().equals("Small")) return u.getAsJsonObject().get("path").getAsString();
            }
        }
        return "";
    }
}
