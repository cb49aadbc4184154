/*
 * Account settings endpoint of the backend stand-in: change password (parent_Change_pwd). The help
 * FAQs, help videos and release notes are static files under data/static/Help.
 */
package backend;

import com.google.gson.JsonObject;

public class ChangePasswordApi {

    public static void register(Backend b) {
        b.route("PUT", "parent_Change_pwd", true, c -> {
            JsonObject p = c.parent;
            String pwd = c.str("newpassword");
            if (!p.get("mobile").getAsString().equals(c.str("mobile")) || !p.get("countryCode").getAsString().equals(c.str("countryCode")))
                return Backend.Reply.error(400, "This account does not match the session");
            if (!p.get("password").getAsString().equals(c.str("oldpassword"))) return Backend.Reply.error(400, "Incorrect Old Password");
            if (pwd == null || pwd.length() < 6) return Backend.Reply.error(400, "New password should be of 6 characters or more");
            p.addProperty("password", pwd);
            JsonObject o = Backend.ok(null, null);
            o.addProperty("message", "Password changed successfully");
            return Backend.Reply.json(o);
        });
    }
}
