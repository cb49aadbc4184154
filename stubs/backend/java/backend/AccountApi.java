/*
 * Account endpoints of the backend stand-in: version check, login, session refresh and invalidation,
 * and the forgot-password flow (PIN by mail or SMS, PIN check, new password).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

public class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void register(Backend b) {
        b.route("GET", "Version", false, c -> Backend.Reply.json(Backend.ok("details", b.data.get("version").deepCopy())));

        b.route("POST", "parent_Login", false, c -> {
            JsonObject p = parent(b, c.str("mobile"), c.str("countryCode"));
            JsonArray details = p != null && p.get("password").getAsString().equals(c.str("password")) ? details(b, p) : null;
            if (details == null || details.size() == 0) {
                JsonObject o = message(false, "Invalid mobile number or password");
                o.addProperty("token", "");
                return Backend.Reply.json(o);
            }
            JsonObject o = Backend.ok("details", details);
            o.addProperty("token", b.issueToken(p.get("_id").getAsString()));
            return Backend.Reply.json(o);
        });

        b.route("POST", "Refreshing_Parent_Account", true, c -> {
            JsonObject p = c.parent;
            boolean same = p != null && p.get("mobile").getAsString().equals(c.str("mobile"))
                    && p.get("countryCode").getAsString().equals(c.str("countryCode"))
                    && p.get("password").getAsString().equals(c.str("password"));
            JsonArray details = same ? details(b, p) : null;
            if (details == null || details.size() == 0) return Backend.Reply.json(message(false, "Invalid mobile number or password"));
            return Backend.Reply.json(Backend.ok("details", details));
        });

        b.route("POST", "Parent_Flag_Invalid", false, c -> {
            b.invalidate(c.str("token"));
            return Backend.Reply.json(message(true, "Session closed"));
        });

        b.route("POST", "ParentForgotPassword", false, c -> {
            String mobile = c.str("mobile"), cc = c.str("countryCode");
            JsonObject p = parent(b, mobile, cc);
            if (p == null) {
                JsonObject o = message(false, "This mobile number is not registered");
                o.addProperty("url", "");
                o.add("email", null);
                return Backend.Reply.json(o);
            }
            String pin = String.format("%04d", RANDOM.nextInt(10000));
            JsonObject old = pin(b, mobile, cc);
            if (old != null) b.list("pins").remove(old);
            JsonObject entry = new JsonObject();
            entry.addProperty("mobile", mobile);
            entry.addProperty("countryCode", cc);
            entry.addProperty("pin", pin);
            entry.addProperty("verified", false);
            b.list("pins").add(entry);

            String email = p.has("email") && !p.get("email").isJsonNull() ? p.get("email").getAsString() : "";
            JsonObject o;
            if (!email.isEmpty()) {
                JsonObject mail = new JsonObject();
                mail.addProperty("to", email);
                mail.addProperty("pin", pin);
                b.list("mails").add(mail);
                o = message(true, "A PIN has been sent to " + email);
                o.addProperty("url", "");
                o.addProperty("email", email);
            } else {
                o = message(true, "A PIN has been sent to " + cc + " " + mobile);
                o.addProperty("url", "https://sms.gateway.example/Prod/api/Send_Sms?mobile=" + mobile + "&pin=" + pin);
                o.add("email", null);
            }
            return Backend.Reply.json(o);
        });

        // Only adds the mobile number and PIN to the store's "sms" list and answers success; no
        // text message goes out, whereas a real SMS gateway would deliver the PIN to that phone.
        b.route("GET", "Send_Sms", false, c -> {
            JsonObject sms = new JsonObject();
            sms.addProperty("to", c.query.get("mobile"));
            sms.addProperty("pin", c.query.get("pin"));
            b.list("sms").add(sms);
            return Backend.Reply.json(Backend.ok(null, null));
        });

        b.route("POST", "Verify_Parent_Pin", false, c -> {
            JsonObject entry = pin(b, c.str("mobile"), c.str("countryCode"));
            if (entry == null || !entry.get("pin").getAsString().equals(c.str("pin"))) return Backend.Reply.json(message(false, "Invalid PIN"));
            entry.addProperty("verified", true);
            return Backend.Reply.json(message(true, "PIN verified"));
        });

        b.route("POST", "parent_set_Pwd", false, c -> {
            String mobile = c.str("mobile"), cc = c.str("countryCode"), pwd = c.str("newpassword");
            JsonObject p = parent(b, mobile, cc);
            JsonObject entry = pin(b, mobile, cc);
            if (p == null || entry == null || !entry.get("verified").getAsBoolean()) return Backend.Reply.json(message(false, "Please verify the PIN first"));
            if (pwd == null || pwd.length() < 6) return Backend.Reply.json(message(false, "Password should contain at least 6 characters"));
            b.list("pins").remove(entry);
            p.addProperty("password", pwd);
            return Backend.Reply.json(message(true, "Password updated successfully"));
        });
    }

    /** The parent with this mobile and country code, or null. */
    static JsonObject parent(Backend b, String mobile, String countryCode) {
        for (JsonElement e : b.list("parents")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("mobile").getAsString().equals(mobile) && p.get("countryCode").getAsString().equals(countryCode)) return p;
        }
        return null;
    }

    /** The parent's children, each a copy carrying `parents`: the full parent objects named in its parentIds. */
    static JsonArray details(Backend b, JsonObject parent) {
        JsonArray out = new JsonArray();
        for (JsonElement e : b.list("children")) {
            JsonObject child = e.getAsJsonObject();
            if (!child.has("parentIds") || !child.getAsJsonArray("parentIds").contains(parent.get("_id"))) continue;
            JsonObject d = child.deepCopy();
            JsonArray parents = new JsonArray();
            for (JsonElement id : child.getAsJsonArray("parentIds")) {
                JsonObject p = b.find("parents", "_id", id.getAsString());
                if (p != null) parents.add(p.deepCopy());
            }
            d.add("parents", parents);
            out.add(d);
        }
        return out;
    }

    private static JsonObject pin(Backend b, String mobile, String countryCode) {
        for (JsonElement e : b.list("pins")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("mobile").getAsString().equals(mobile) && o.get("countryCode").getAsString().equals(countryCode)) return o;
        }
        return null;
    }

    private static JsonObject message(boolean status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", text);
        return o;
    }
}
