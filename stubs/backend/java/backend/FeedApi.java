/*
 * Home feed endpoints of the backend stand-in: a child's activities by dates and page (all, check
 * in/out, or one activity name), and the parents' likes, comments and replies on diary posts, from
 * the store's "activities". The seed gives each activity's time relative to the day the stand-in
 * starts ("daysAgo", or "monthsAgo" with "dayOfMonth", and "at" HH:mm local time; a response's or
 * reply's "minutesAfter" the post); they become epoch milliseconds ("time", "eventtime",
 * "commentUpdatedOn", "replyUpdatedOn") when the stand-in loads, so the feed always has a today.
 * Pages hold PAGE_SIZE activities, newest first; the answer's header "pagenumber" gives the count
 * of pages. A write answers with the whole updated post.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class FeedApi {
    static final int PAGE_SIZE = 8;

    public static void register(Backend b) {
        placeInTime(b);

        // Child_Activities_With_PaginationAndDate/<schoolid>/<childId>/<from>/<to>/<page>
        b.route("GET", "Child_Activities_With_PaginationAndDate", true,
                c -> page(b, c, c.arg(0), c.arg(1), null, c.arg(2), c.arg(3), c.arg(4)));
        // Child_Checkinout_With_PaginationAndDates/<schoolid>/<childId>/<from>/<to>/<page>
        b.route("GET", "Child_Checkinout_With_PaginationAndDates", true,
                c -> page(b, c, c.arg(0), c.arg(1), "Check In-Out", c.arg(2), c.arg(3), c.arg(4)));
        // Child_Activitywise_PaginationAndDates/<schoolid>/<childId>/<activity name>/<from>/<to>/<page>
        b.route("GET", "Child_Activitywise_PaginationAndDates", true,
                c -> page(b, c, c.arg(0), c.arg(1), c.arg(2), c.arg(3), c.arg(4), c.arg(5)));

        // A new like or comment (commentId ""), or an edit of the parent's own comment.
        b.route("PUT", "Add_Edit_diaryResponse", true, c -> {
            JsonObject post = post(b, c);
            if (post == null) return Backend.Reply.error(404, "No such post");
            String me = c.parent.get("_id").getAsString();
            String type = c.str("type");
            String comment = c.str("comment") == null ? "" : c.str("comment").trim();
            if ("Comment".equals(type) && comment.isEmpty()) return Backend.Reply.error(400, "The comment is empty");
            JsonArray responses = post.getAsJsonArray("diaryResponse");
            String commentId = c.str("commentId");
            if (commentId == null || commentId.isEmpty()) {
                if ("Like".equals(type) && mine(responses, "Like", me) != null) return Backend.Reply.json(Backend.ok("details", view(post)));
                JsonObject r = new JsonObject();
                r.addProperty("_id", b.newId());
                r.addProperty("type", type);
                r.addProperty("parentId", me);
                for (String key : new String[]{"parentName", "parentRelation", "childId", "childName", "programs", "colorcode"}) r.addProperty(key, c.str(key));
                r.addProperty("comment", comment);
                r.addProperty("status", "0");
                r.addProperty("commentUpdatedOn", String.valueOf(System.currentTimeMillis()));
                r.add("replies", new JsonArray());
                responses.add(r);
            } else {
                JsonObject r = byId(responses, commentId);
                if (r == null || !r.get("parentId").getAsString().equals(me) || !"Comment".equals(r.get("type").getAsString())) {
                    return Backend.Reply.error(404, "No such comment");
                }
                r.addProperty("comment", comment);
                r.addProperty("commentUpdatedOn", String.valueOf(System.currentTimeMillis()));
            }
            return Backend.Reply.json(Backend.ok("details", view(post)));
        });

        // A new reply to a comment (replyId ""), or an edit of the parent's own reply.
        b.route("PUT", "Add_Edit_CommentReply", true, c -> {
            JsonObject post = post(b, c);
            JsonObject r = post == null ? null : byId(post.getAsJsonArray("diaryResponse"), c.str("commentId"));
            if (r == null) return Backend.Reply.error(404, "No such comment");
            String me = c.parent.get("_id").getAsString();
            String comment = c.str("comment") == null ? "" : c.str("comment").trim();
            if (comment.isEmpty()) return Backend.Reply.error(400, "The reply is empty");
            JsonArray replies = r.getAsJsonArray("replies");
            String replyId = c.str("replyId");
            if (replyId == null || replyId.isEmpty()) {
                JsonObject reply = new JsonObject();
                reply.addProperty("_id", b.newId());
                reply.addProperty("id", me);
                for (String key : new String[]{"name", "role", "replyingTo", "childName", "relation", "colorcode"}) reply.addProperty(key, c.str(key));
                reply.addProperty("comment", comment);
                reply.addProperty("status", "0");
                reply.addProperty("replyUpdatedOn", String.valueOf(System.currentTimeMillis()));
                replies.add(reply);
            } else {
                JsonObject reply = byId(replies, replyId);
                if (reply == null || !reply.get("id").getAsString().equals(me)) return Backend.Reply.error(404, "No such reply");
                reply.addProperty("comment", comment);
                reply.addProperty("replyUpdatedOn", String.valueOf(System.currentTimeMillis()));
            }
            return Backend.Reply.json(Backend.ok("details", view(post)));
        });

        // Sets the status of the parent's own comment or reply ("2" deletes it); status 2 on a like takes it back.
        b.route("PUT", "Update_ReactionStatus", true, c -> {
            JsonObject post = post(b, c);
            JsonArray responses = post == null ? null : post.getAsJsonArray("diaryResponse");
            JsonObject r = responses == null ? null : byId(responses, c.str("commentId"));
            if (r == null) return Backend.Reply.error(404, "No such comment");
            String me = c.parent.get("_id").getAsString();
            String status = c.str("status");
            String replyId = c.str("replyId");
            if (replyId != null && !replyId.isEmpty()) {
                JsonObject reply = byId(r.getAsJsonArray("replies"), replyId);
                if (reply == null || !reply.get("id").getAsString().equals(me)) return Backend.Reply.error(404, "No such reply");
                reply.addProperty("status", status);
            } else {
                if (!r.get("parentId").getAsString().equals(me)) return Backend.Reply.error(404, "No such comment");
                if ("Like".equals(r.get("type").getAsString()) && "2".equals(status)) {
                    responses.remove(r);
                } else {
                    r.addProperty("status", status);
                }
            }
            return Backend.Reply.json(Backend.ok("details", view(post)));
        });
    }

    /** One page of the child's activities between the two times, newest first, of one kind (null: all). */
    private static Backend.Reply page(Backend b, Backend.Call c, String school, String child, String kind, String from, String to, String page) {
        List<JsonObject> found = new ArrayList<>();
        if (b.childOf(c.parent, child, null) != null) {
            long start = Long.parseLong(from), end = Long.parseLong(to);
            for (JsonElement e : b.list("activities")) {
                JsonObject a = e.getAsJsonObject();
                long time = Long.parseLong(a.get("time").getAsString());
                if (a.get("childid").getAsString().equals(child) && a.get("schoolid").getAsString().equals(school)
                        && time >= start && time <= end && isKind(a.get("name").getAsString(), kind)) {
                    found.add(a);
                }
            }
        }
        found.sort((x, y) -> Long.compare(Long.parseLong(y.get("time").getAsString()), Long.parseLong(x.get("time").getAsString())));
        int p = Integer.parseInt(page);
        JsonArray details = new JsonArray();
        for (int i = (p - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.size(), p * PAGE_SIZE); i++) details.add(view(found.get(i)));
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        return Backend.Reply.json(Backend.ok("details", details)).header("pagenumber", String.valueOf(pages));
    }

    private static boolean isKind(String name, String kind) {
        if (kind == null) return true;
        if (kind.equals("Check In-Out")) return name.equals(kind) || name.contains("Checked");
        return name.equals(kind);
    }

    /** The post the body names (ObjectId, schoolid), when it is about one of the parent's children. */
    private static JsonObject post(Backend b, Backend.Call c) {
        JsonObject post = b.find("activities", "_id", c.str("ObjectId"));
        if (post == null || !post.get("schoolid").getAsString().equals(c.str("schoolid"))
                || b.childOf(c.parent, post.get("childid").getAsString(), null) == null) return null;
        if (!post.has("diaryResponse") || post.get("diaryResponse").isJsonNull()) post.add("diaryResponse", new JsonArray());
        return post;
    }

    /** An activity as the app reads it. */
    private static JsonObject view(JsonObject activity) {
        JsonObject o = activity.deepCopy();
        o.remove("schoolid");
        o.remove("childid");
        return o;
    }

    private static JsonObject byId(JsonArray list, String id) {
        for (JsonElement e : list) if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject mine(JsonArray responses, String type, String parentId) {
        for (JsonElement e : responses) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("type").getAsString().equals(type) && r.get("parentId").getAsString().equals(parentId)) return r;
        }
        return null;
    }

    /** Turns the seed's relative times into epoch milliseconds, counted from today. */
    private static void placeInTime(Backend b) {
        LocalDate today = LocalDate.now();
        for (JsonElement e : b.list("activities")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.has("at")) continue;
            LocalDate day = a.has("monthsAgo")
                    ? today.minusMonths(a.remove("monthsAgo").getAsInt()).withDayOfMonth(a.remove("dayOfMonth").getAsInt())
                    : today.minusDays(a.remove("daysAgo").getAsInt());
            long time = day.atTime(LocalTime.parse(a.remove("at").getAsString())).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            a.addProperty("time", String.valueOf(time));
            a.addProperty("eventtime", String.valueOf(time));
            if (!a.has("diaryResponse")) continue;
            for (JsonElement re : a.getAsJsonArray("diaryResponse")) {
                JsonObject r = re.getAsJsonObject();
                r.addProperty("commentUpdatedOn", String.valueOf(time + r.remove("minutesAfter").getAsLong() * 60000));
                for (JsonElement pe : r.getAsJsonArray("replies")) {
                    JsonObject reply = pe.getAsJsonObject();
                    reply.addProperty("replyUpdatedOn", String.valueOf(time + reply.remove("minutesAfter").getAsLong() * 60000));
                }
            }
        }
    }
}
