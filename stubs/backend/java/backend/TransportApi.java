/*
 * Transport and CCTV endpoints of the backend stand-in. The store's "routes" hold each school bus
 * route: its stops with the children who board there, its staff, and "trip", the state the bus
 * reports (status NotStarted / Started / Ended, the stop it last reached, its position and the times
 * it reached each stop). "cctvs" hold a school's cameras by program, "attendance" the children's
 * check-ins by program (the last entry counts), and a school's "CCTVview" says whether it streams.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class TransportApi {

    public static void register(Backend b) {
        // Specific_Child_Routes/<schoolid>/<childid>: the routes with a stop of the child
        b.route("GET", "Specific_Child_Routes", true, c -> {
            JsonObject child = b.childOf(c.parent, c.arg(1), c.arg(0));
            if (child == null) return Backend.Reply.error(404, "Child not found");
            JsonArray details = new JsonArray();
            for (JsonElement e : b.list("routes")) {
                JsonObject r = e.getAsJsonObject();
                if (!r.get("schoolid").getAsString().equals(c.arg(0)) || stopOf(r, c.arg(1)) == null) continue;
                JsonObject o = new JsonObject();
                o.add("_id", r.get("_id"));
                o.add("routeName", r.get("routeName"));
                details.add(o);
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });

        // Specific_route/<schoolid>/<routeid>: the route with its staff and stops, each stop with the time the bus reached it on this trip
        b.route("GET", "Specific_route", true, c -> {
            JsonArray details = new JsonArray();
            JsonObject r = route(b, c.arg(0), c.arg(1));
            if (r != null) {
                JsonObject o = r.deepCopy();
                JsonObject arrivals = r.getAsJsonObject("trip").getAsJsonObject("arrivals");
                for (JsonElement p : o.getAsJsonArray("PickupPoints")) {
                    JsonObject point = p.getAsJsonObject();
                    JsonElement at = arrivals.get(point.get("_id").getAsString());
                    point.add("arrivalTime", at == null ? JsonNull.INSTANCE : at);
                }
                o.remove("trip");
                o.remove("schoolid");
                details.add(o);
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });

        // Tracking_PickupPoint/<routeid>: null before the trip, then "StartTrip", the id of the stop last reached, and "EndTrip"
        b.route("GET", "Tracking_PickupPoint", true, c -> {
            JsonObject r = b.find("routes", "_id", c.arg(0));
            if (r == null) return Backend.Reply.error(404, "Route not found");
            JsonObject trip = r.getAsJsonObject("trip");
            JsonElement details;
            switch (trip.get("status").getAsString()) {
                case "Started":
                    JsonElement at = trip.get("pickupPoint");
                    details = at == null || at.isJsonNull() ? new JsonPrimitive("StartTrip") : at;
                    break;
                case "Ended":
                    details = new JsonPrimitive("EndTrip");
                    break;
                default:
                    details = JsonNull.INSTANCE;
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });

        // getTrasportMap {schoolid, routeid}: where the bus is, while its trip runs
        b.route("POST", "getTrasportMap", true, c -> {
            JsonObject r = route(b, c.str("schoolid"), c.str("routeid"));
            if (r == null) return Backend.Reply.error(404, "Route not found");
            JsonObject trip = r.getAsJsonObject("trip");
            String status = trip.get("status").getAsString();
            if (status.equals("NotStarted")) return Backend.Reply.error(400, "The trip has not started");
            if (status.equals("Ended")) return Backend.Reply.error(400, "The trip has ended");
            JsonObject at = new JsonObject();
            at.addProperty("lat", trip.get("lat").getAsString());
            at.addProperty("lng", trip.get("lng").getAsString());
            return Backend.Reply.json(Backend.ok("details", at));
        });

        // Specific_child_cclinks/<schoolid>/<childid>: the cameras of each of the child's programs, with the child's attendance there
        b.route("GET", "Specific_child_cclinks", true, c -> {
            JsonObject child = b.childOf(c.parent, c.arg(1), c.arg(0));
            if (child == null) return Backend.Reply.error(404, "Child not found");
            JsonObject school = b.find("schools", "_id", c.arg(0));
            JsonArray details = new JsonArray();
            for (JsonElement p : child.getAsJsonArray("programs")) {
                String program = p.getAsJsonObject().get("programname").getAsString();
                JsonArray links = new JsonArray();
                for (JsonElement e : b.list("cctvs")) {
                    JsonObject cam = e.getAsJsonObject();
                    if (!cam.get("schoolid").getAsString().equals(c.arg(0)) || !cam.get("programname").getAsString().equals(program)) continue;
                    JsonObject link = new JsonObject();
                    link.add("ccAccess", cam.get("ccAccess"));
                    link.add("cclink", cam.get("cclink"));
                    link.add("label", cam.get("label"));
                    links.add(link);
                }
                JsonObject o = new JsonObject();
                o.addProperty("programname", program);
                o.add("CCTVLinks", links);
                o.addProperty("attendanceStatus", attendance(b, c.arg(1), program));
                details.add(o);
            }
            JsonObject o = Backend.ok("details", details);
            o.addProperty("CCTVview", school != null && school.has("CCTVview") ? school.get("CCTVview").getAsString() : "0");
            return Backend.Reply.json(o);
        });
    }

    private static JsonObject route(Backend b, String school, String id) {
        JsonObject r = b.find("routes", "_id", id);
        return r != null && r.get("schoolid").getAsString().equals(school) ? r : null;
    }

    /** The route's stop where this child boards, or null. */
    private static JsonObject stopOf(JsonObject route, String childId) {
        for (JsonElement p : route.getAsJsonArray("PickupPoints")) {
            for (JsonElement s : p.getAsJsonObject().getAsJsonArray("students")) {
                if (s.getAsJsonObject().get("_id").getAsString().equals(childId)) return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** "IN" or "OUT" as the child's last check-in or check-out in the program says; "OUT" when there is none. */
    private static String attendance(Backend b, String childId, String program) {
        String status = "OUT";
        for (JsonElement e : b.list("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("childid").getAsString().equals(childId) && a.get("programname").getAsString().equals(program)) status = a.get("status").getAsString();
        }
        return status;
    }
}
