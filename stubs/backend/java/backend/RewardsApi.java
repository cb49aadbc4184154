/*
 * Rewards endpoints of the backend stand-in: a parent's referral code (myReferral_code_parent), the
 * coins earned with it and the schools whose coins wait to be claimed (RewardsNClaims), and the
 * rewards history by period (RewardsHistory). Rewards are the store's `rewards`: one per school that
 * joined with a code, with its coins and state ("Earned", "To claim" or "Redeemed"). The offers text
 * is the static file data/static/Help/OffersnRewards.json.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class RewardsApi {

    public static void register(Backend b) {
        b.route("GET", "myReferral_code_parent", true, c -> {
            // The path's "+91" arrives decoded as " 91".
            String cc = c.arg(1) == null ? "" : "+" + c.arg(1).trim().replace("+", "");
            JsonObject p = AccountApi.parent(b, c.arg(0), cc);
            if (p == null) return Backend.Reply.error(404, "This mobile number is not registered");
            if (!p.has("coupon") || p.get("coupon").getAsString().isEmpty()) {
                p.addProperty("coupon", p.get("firstname").getAsString().toUpperCase() + b.newId().substring(0, 4).toUpperCase());
            }
            JsonObject details = new JsonObject();
            details.addProperty("coupon", p.get("coupon").getAsString());
            return Backend.Reply.json(Backend.ok("details", details));
        });

        b.route("POST", "RewardsNClaims", true, c -> {
            int rewards = 0, claim = 0, redeem = 0;
            JsonArray claimThese = new JsonArray();
            for (JsonObject r : rewardsOf(b, coupon(c))) {
                int coins = r.get("coins").getAsInt();
                rewards += coins;
                if (r.get("status").getAsString().equals("To claim")) {
                    claim += coins;
                    JsonObject item = new JsonObject();
                    item.add("school", r.get("school"));
                    item.add("admins", r.get("admins").deepCopy());
                    claimThese.add(item);
                } else if (r.get("status").getAsString().equals("Redeemed")) {
                    redeem += coins;
                }
            }
            JsonObject summary = new JsonObject();
            summary.addProperty("rewards", rewards);
            summary.addProperty("claim", claim);
            summary.addProperty("redeem", redeem);
            JsonObject details = new JsonObject();
            details.add("Summary", summary);
            details.add("claimThese", claimThese);
            return Backend.Reply.json(Backend.ok("details", details));
        });

        b.route("POST", "RewardsHistory", true, c -> {
            String from = c.str("fromDate"), to = c.str("toDate");
            boolean all = "All".equals(from) || "All".equals(to);
            JsonArray out = new JsonArray();
            for (JsonObject r : rewardsOf(b, coupon(c))) {
                long at = Long.parseLong(r.get("createdOn").getAsString());
                if (!all && (at < Long.parseLong(from) || at > Long.parseLong(to))) continue;
                JsonObject row = new JsonObject();
                for (String key : new String[]{"_id", "school", "coins", "status", "createdOn"}) row.add(key, r.get(key));
                out.add(row);
            }
            return Backend.Reply.json(Backend.ok("details", out));
        });
    }

    /** The code the request names, or else the logged-in parent's. */
    private static String coupon(Backend.Call c) {
        String coupon = c.str("coupon");
        if ((coupon == null || coupon.isEmpty()) && c.parent != null && c.parent.has("coupon")) coupon = c.parent.get("coupon").getAsString();
        return coupon == null ? "" : coupon;
    }

    private static List<JsonObject> rewardsOf(Backend b, String coupon) {
        List<JsonObject> out = new ArrayList<>();
        if (coupon.isEmpty()) return out;
        for (JsonElement e : b.list("rewards")) {
            if (e.getAsJsonObject().get("coupon").getAsString().equals(coupon)) out.add(e.getAsJsonObject());
        }
        return out;
    }
}
