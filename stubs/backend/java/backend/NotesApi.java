/*
 * Notes endpoints of the backend stand-in: the note threads between a child's parents and the
 * school ("parentNotes" in the store), the school's note types ("noteTags"), a new note, a reply
 * (the whole thread sent back with the new message), and deleting the newest own message or a
 * thread of one message. Attachments are uploaded by the app to the object store and arrive here
 * as URLs.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class NotesApi {

    public static void register(Backend b) {
        // Parent_Acknowledged_Notes/<schoolid>/<studentid>: the child's threads, the most recently active first.
        b.route("GET", "Parent_Acknowledged_Notes", true, c -> {
            JsonObject child = b.childOf(c.parent, c.arg(1), c.arg(0));
            if (child == null) return Backend.Reply.error(403, "This child is not yours");
            List<JsonObject> threads = new ArrayList<>();
            for (JsonElement e : b.list("parentNotes")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("schoolid").getAsString().equals(c.arg(0)) && t.get("studentid").getAsString().equals(c.arg(1))) threads.add(t);
            }
            if (threads.isEmpty()) return Backend.Reply.json(message(false, "No notes found"));
            threads.sort((x, y) -> Long.compare(latest(y), latest(x)));
            JsonArray details = new JsonArray();
            for (JsonObject t : threads) {
                JsonObject o = t.deepCopy();
                for (JsonElement n : o.getAsJsonArray("note")) named(b, n.getAsJsonObject());
                details.add(o);
            }
            return Backend.Reply.json(Backend.ok("details", details));
        });

        // Add_tags {schoolid, tagName}: the school's tags of that kind, as details[0].tags.
        b.route("POST", "Add_tags", true, c -> {
            for (JsonElement e : b.list("noteTags")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("schoolid").getAsString().equals(c.str("schoolid")) && t.get("tagName").getAsString().equals(c.str("tagName"))) {
                    JsonArray details = new JsonArray();
                    details.add(t.deepCopy());
                    return Backend.Reply.json(Backend.ok("details", details));
                }
            }
            return Backend.Reply.json(message(false, "No tags found"));
        });

        // parentnote_To_School {type, schoolid, studentid, programs, note: [{id, noteText, attachment, role, from?, to?}]}
        b.route("POST", "parentnote_To_School", true, c -> {
            JsonObject body = c.json();
            JsonObject child = b.childOf(c.parent, c.str("studentid"), c.str("schoolid"));
            if (child == null) return Backend.Reply.error(403, "This child is not yours");
            if (c.str("type") == null || c.str("type").isEmpty()) return Backend.Reply.error(400, "Select a Note Type");
            JsonArray programs = body.has("programs") ? body.getAsJsonArray("programs") : new JsonArray();
            if (programs.size() == 0) return Backend.Reply.error(400, "Select atleast one Program");
            for (JsonElement p : programs) {
                if (!attends(child, p.getAsString())) return Backend.Reply.error(400, p.getAsString() + " is not the child's program");
            }
            JsonArray notes = body.has("note") ? body.getAsJsonArray("note") : new JsonArray();
            if (notes.size() != 1) return Backend.Reply.error(400, "A new note has one message");
            JsonObject note = notes.get(0).getAsJsonObject().deepCopy();
            String problem = ownNew(c.parent, note);
            if (problem != null) return Backend.Reply.error(400, problem);
            note.addProperty("_id", b.newId());
            note.addProperty("acknowledgedTime", String.valueOf(System.currentTimeMillis()));
            note.addProperty("statuscode", false);
            JsonObject thread = new JsonObject();
            thread.addProperty("_id", b.newId());
            thread.addProperty("schoolid", c.str("schoolid"));
            thread.addProperty("studentid", c.str("studentid"));
            thread.addProperty("type", c.str("type"));
            thread.add("programs", programs.deepCopy());
            JsonArray list = new JsonArray();
            list.add(note);
            thread.add("note", list);
            b.list("parentNotes").add(thread);
            JsonObject o = message(true, "Note sent to school");
            o.add("details", thread.deepCopy());
            return Backend.Reply.json(o);
        });

        // Parentnotes_Edit_Status/<studentid>/<thread _id> {note: [every message, the new one last without _id]}
        b.route("PUT", "Parentnotes_Edit_Status", true, c -> {
            JsonObject thread = thread(b, c.arg(1));
            if (thread == null || !thread.get("studentid").getAsString().equals(c.arg(0))) return Backend.Reply.error(404, "Note not found");
            if (b.childOf(c.parent, c.arg(0), thread.get("schoolid").getAsString()) == null) return Backend.Reply.error(403, "This child is not yours");
            JsonArray sent = c.json().has("note") ? c.json().getAsJsonArray("note") : new JsonArray();
            JsonArray merged = new JsonArray();
            for (JsonElement e : sent) {
                JsonObject n = e.getAsJsonObject();
                JsonObject stored = n.has("_id") ? note(thread, n.get("_id").getAsString()) : null;
                if (stored != null) {
                    // A message kept: what the app sends back overlays what the store holds (the
                    // authors' names the app does not send stay).
                    JsonObject kept = stored.deepCopy();
                    for (String k : n.keySet()) kept.add(k, n.get(k));
                    merged.add(kept);
                } else {
                    JsonObject added = n.deepCopy();
                    String problem = ownNew(c.parent, added);
                    if (problem != null) return Backend.Reply.error(400, problem);
                    added.addProperty("_id", b.newId());
                    added.addProperty("acknowledgedTime", n.has("acknowledgedTime") ? n.get("acknowledgedTime").getAsString() : String.valueOf(System.currentTimeMillis()));
                    merged.add(added);
                }
            }
            if (merged.size() < thread.getAsJsonArray("note").size()) return Backend.Reply.error(400, "Every message of the note must be sent back");
            thread.add("note", merged);
            return Backend.Reply.json(message(true, "Note updated"));
        });

        // deleteReply {schoolid, _id, noteid}: removes the thread's newest message, if it is the parent's.
        b.route("PUT", "deleteReply", true, c -> {
            JsonObject thread = thread(b, c.str("_id"));
            if (thread == null || !thread.get("schoolid").getAsString().equals(c.str("schoolid"))) return Backend.Reply.error(404, "Note not found");
            if (b.childOf(c.parent, thread.get("studentid").getAsString(), c.str("schoolid")) == null) return Backend.Reply.error(403, "This child is not yours");
            JsonArray notes = thread.getAsJsonArray("note");
            JsonObject newest = newest(notes);
            if (newest == null || !newest.get("_id").getAsString().equals(c.str("noteid"))
                    || !newest.get("id").getAsString().equals(c.parent.get("_id").getAsString())) {
                return Backend.Reply.error(403, "You can delete only your last message if that is the last one for this note.");
            }
            notes.remove(newest);
            return Backend.Reply.json(message(true, "The message is deleted"));
        });

        // Delete_parentnote/<thread _id> {schoolid, parentname, childname, parentid}: a thread holding only the parent's own message.
        b.route("PUT", "Delete_parentnote", true, c -> {
            JsonObject thread = thread(b, c.arg(0));
            if (thread == null || !thread.get("schoolid").getAsString().equals(c.str("schoolid"))) return Backend.Reply.error(404, "Note not found");
            if (b.childOf(c.parent, thread.get("studentid").getAsString(), c.str("schoolid")) == null) return Backend.Reply.error(403, "This child is not yours");
            JsonArray notes = thread.getAsJsonArray("note");
            String pid = c.parent.get("_id").getAsString();
            if (notes.size() != 1 || !pid.equals(c.str("parentid")) || !notes.get(0).getAsJsonObject().get("id").getAsString().equals(pid)) {
                return Backend.Reply.error(403, "You can delete only your last message if that is the last one for this note.");
            }
            b.list("parentNotes").remove(thread);
            return Backend.Reply.json(message(true, "Your note is deleted"));
        });
    }

    private static boolean attends(JsonObject child, String program) {
        for (JsonElement p : child.getAsJsonArray("programs")) {
            if (p.getAsJsonObject().get("programname").getAsString().equals(program)) return true;
        }
        return false;
    }

    /** Why a new message cannot be the parent's, or null when it can. */
    private static String ownNew(JsonObject parent, JsonObject note) {
        if (!note.has("id") || !note.get("id").getAsString().equals(parent.get("_id").getAsString())) return "A message is written by the parent sending it";
        if (!note.has("role") || !note.get("role").getAsString().equals("Parent")) return "A parent's message has the role Parent";
        if (!note.has("noteText") || note.get("noteText").getAsString().trim().isEmpty()) return "Enter details";
        return null;
    }

    private static JsonObject thread(Backend b, String id) {
        return id == null ? null : b.find("parentNotes", "_id", id);
    }

    private static JsonObject note(JsonObject thread, String id) {
        for (JsonElement e : thread.getAsJsonArray("note")) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject newest(JsonArray notes) {
        JsonObject newest = null;
        for (JsonElement e : notes) {
            JsonObject n = e.getAsJsonObject();
            if (newest == null || Long.parseLong(n.get("acknowledgedTime").getAsString()) >= Long.parseLong(newest.get("acknowledgedTime").getAsString())) newest = n;
        }
        return newest;
    }

    private static long latest(JsonObject thread) {
        JsonObject n = newest(thread.getAsJsonArray("note"));
        return n == null ? 0 : Long.parseLong(n.get("acknowledgedTime").getAsString());
    }

    /** A parent's message is shown under the parent's name. */
    private static void named(Backend b, JsonObject note) {
        if (note.has("name") || !"Parent".equals(note.get("role").getAsString())) return;
        JsonObject author = b.find("parents", "_id", note.get("id").getAsString());
        if (author != null) {
            note.addProperty("name", author.get("firstname").getAsString());
            note.addProperty("lastname", author.get("lastname").getAsString());
        }
    }

    private static JsonObject message(boolean status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", text);
        return o;
    }
}
