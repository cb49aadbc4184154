/*
 * Child and school endpoints of the backend stand-in: a program's details (the store's
 * "programDetails"), the school profile (the store's "schools" entry with its "schoolProfiles" entry
 * and the names of its programs), the parent's edit of a child and of its parents (written into
 * "children" and "parents", which the login and refresh answers are built from), the welcome SMS
 * for parents added that way (the push URLs the edit answers with; kept in "sms"), and the removal
 * of a removed parent's notification settings for the child ("notificationSettings").
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChildApi {
    /** The key and IV the app encrypts the passwords of the parents it adds with. */
    private static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER", CRYPT_IV = "1234123412341234";
    private static final String[] CHILD_FIELDS = {"firstname", "lastname", "birthday", "bloodgroup", "gender", "address", "allergies", "aadhaarId"};
    private static final String[] PARENT_FIELDS = {"firstname", "lastname", "email", "relation", "profilepic"};

    public static void register(Backend b) {
        // Program_Details/<schoolid>/<programname>
        b.route("GET", "Program_Details", true, c -> {
            String school = c.arg(0), name = c.arg(1);
            if (!b.attends(c.parent, school, null)) return Backend.Reply.error(404, "School not found");
            for (JsonElement e : b.list("programDetails")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("schoolid").getAsString().equals(school) && p.get("programname").getAsString().equals(name)) {
                    JsonArray details = new JsonArray();
                    details.add(p.deepCopy());
                    return Backend.Reply.json(Backend.ok("details", details));
                }
            }
            return Backend.Reply.error(404, "Program not found");
        });

        // details/School/<schoolid>
        b.route("GET", "details", true, c -> {
            String school = c.arg(1);
            JsonObject s = b.find("schools", "_id", school);
            if (!"School".equals(c.arg(0)) || s == null || !b.attends(c.parent, school, null)) return Backend.Reply.error(404, "School not found");
            JsonObject o = new JsonObject();
            o.add("schoolname", s.get("schoolname"));
            o.add("email", s.get("email"));
            o.add("address", s.get("address"));
            o.add("primaryCC", s.get("countryCode"));
            o.add("primaryCN", s.get("mobile"));
            JsonObject profile = b.find("schoolProfiles", "schoolid", school);
            if (profile != null) {
                for (String key : profile.keySet()) if (!key.equals("schoolid")) o.add(key, profile.get(key).deepCopy());
            }
            TreeSet<String> programs = new TreeSet<>();
            for (JsonElement e : b.list("programDetails")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("schoolid").getAsString().equals(school)) programs.add(p.get("programname").getAsString());
            }
            o.addProperty("programs", String.join(", ", programs));
            JsonArray details = new JsonArray();
            details.add(o);
            return Backend.Reply.json(Backend.ok("details", details));
        });

        // EditStudent_From_Parent/<childid>, body: the child's fields and its parents
        b.route("PUT", "EditStudent_From_Parent", true, c -> {
            JsonObject child = b.find("children", "_id", c.arg(0));
            if (child == null || !child.getAsJsonArray("parentIds").contains(c.parent.get("_id"))) return Backend.Reply.error(404, "Student not found");
            JsonObject body = c.json();
            for (String key : CHILD_FIELDS) child.addProperty(key, text(body, key));
            child.addProperty("profilepic", text(body, "profilepic"));
            if (body.has("updated")) child.add("updated", body.get("updated").deepCopy());
            JsonArray ids = new JsonArray();
            JsonArray urls = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("parents")) {
                JsonObject sent = e.getAsJsonObject();
                JsonObject p = sent.has("_id") ? b.find("parents", "_id", sent.get("_id").getAsString()) : null;
                if (p == null) p = AccountApi.parent(b, text(sent, "mobile"), text(sent, "countryCode"));
                if (p == null) {
                    String password = decrypt(text(sent, "password"));
                    if (password == null) return Backend.Reply.error(400, "Invalid password for " + text(sent, "firstname"));
                    p = new JsonObject();
                    p.addProperty("_id", b.newId());
                    p.addProperty("password", password);
                    for (String key : new String[]{"mobile", "countryCode", "country", "country_name_code"}) p.addProperty(key, text(sent, key));
                    p.addProperty("coupon", "");
                    p.addProperty("colorcode", "#009688");
                    b.list("parents").add(p);
                    urls.add("https://sms.gateway.example/Prod/api/Send_Parent_Welcome_Sms?mobile=" + enc(text(sent, "mobile"))
                            + "&countryCode=" + enc(text(sent, "countryCode")) + "&password=" + enc(password) + "&child=" + enc(text(body, "firstname")));
                }
                for (String key : PARENT_FIELDS) p.addProperty(key, text(sent, key));
                if (!ids.contains(p.get("_id"))) ids.add(p.get("_id").deepCopy());
            }
            child.add("parentIds", ids);
            JsonObject o = Backend.ok(null, null);
            o.addProperty("message", "Student updated successfully");
            o.add("url", urls);
            return Backend.Reply.json(o);
        });

        // Send_Parent_Welcome_Sms?mobile=&countryCode=&password=&child=: the SMS gateway
        b.route("GET", "Send_Parent_Welcome_Sms", false, c -> {
            JsonObject sms = new JsonObject();
            sms.addProperty("to", c.query.get("countryCode") + " " + c.query.get("mobile"));
            sms.addProperty("text", "You are added as a parent of " + c.query.get("child") + ". Log in with your mobile number and the password " + c.query.get("password"));
            b.list("sms").add(sms);
            return Backend.Reply.json(Backend.ok(null, null));
        });

        // body: {std: [{id: childid, mobile, countryCode}, ...]}: parents removed from those children
        b.route("PUT", "Delete_notification_settings_of_child", true, c -> {
            List<JsonObject> gone = new ArrayList<>();
            for (JsonElement e : c.json().getAsJsonArray("std")) {
                JsonObject s = e.getAsJsonObject();
                JsonObject child = b.find("children", "_id", text(s, "id"));
                JsonObject p = AccountApi.parent(b, text(s, "mobile"), text(s, "countryCode"));
                if (child == null || p == null || !child.getAsJsonArray("parentIds").contains(c.parent.get("_id"))) continue;
                for (JsonElement n : b.list("notificationSettings")) {
                    JsonObject setting = n.getAsJsonObject();
                    if (setting.get("parentId").equals(p.get("_id")) && setting.get("childid").getAsString().equals(text(s, "id"))) gone.add(setting);
                }
            }
            for (JsonObject setting : gone) b.list("notificationSettings").remove(setting);
            JsonObject o = Backend.ok(null, null);
            o.addProperty("message", "Notification settings deleted");
            return Backend.Reply.json(o);
        });
    }

    /** The object's value for the key as text; "" when it is missing or null. */
    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The password the app encrypted (AES-256-CBC, key the SHA-256 of CRYPT_KEY, Base64), or null. */
    static String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = MessageDigest.getInstance("SHA-256").digest(CRYPT_KEY.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(CRYPT_IV.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
