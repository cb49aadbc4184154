/*
 * Billing endpoints of the backend stand-in: a child's bills and fee cards, one bill, marking a bill
 * as paid (sent for the school's approval), and the web access subscription: capturing a payment
 * the checkout authorised, then recording the subscription, which moves the child's webAccessExpiry.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class BillingApi {
    private static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;

    public static void register(Backend b) {
        b.route("GET", "Child_Bills", true, c -> {
            String schoolid = c.arg(0), childid = c.arg(1);
            if (!(b.childOf(c.parent, childid, null) != null)) return Backend.Reply.json(failure("No such child"));
            JsonArray out = new JsonArray();
            for (JsonElement e : b.list("bills")) {
                JsonObject bill = e.getAsJsonObject();
                if (bill.get("schoolid").getAsString().equals(schoolid) && bill.get("childid").getAsString().equals(childid)) out.add(bill.deepCopy());
            }
            return Backend.Reply.json(Backend.ok("details", out));
        });

        b.route("GET", "get_Child_Fee_Discounts", true, c -> {
            String schoolid = c.arg(0), childid = c.arg(1);
            JsonObject child = b.find("children", "_id", childid);
            if (child == null || !(b.childOf(c.parent, childid, null) != null)) return Backend.Reply.json(failure("No such child"));
            JsonArray fees = new JsonArray();
            for (JsonElement e : b.list("feeStructures")) {
                JsonObject structure = e.getAsJsonObject();
                if (!structure.get("schoolid").getAsString().equals(schoolid)) continue;
                long discount = 0;
                for (JsonElement d : b.list("feeDiscounts")) {
                    JsonObject o = d.getAsJsonObject();
                    if (o.get("childid").getAsString().equals(childid) && o.get("programid").equals(structure.get("programid"))) discount += o.get("discount").getAsLong();
                }
                JsonObject fee = new JsonObject();
                fee.add("programname", structure.get("programname"));
                fee.add("programid", structure.get("programid"));
                fee.add("feeDetails", structure.get("feeDetails").deepCopy());
                fee.addProperty("discount", String.valueOf(discount));
                fee.addProperty("totalAmount", String.valueOf(structure.get("totalAmount").getAsLong() - discount));
                fees.add(fee);
            }
            JsonArray programs = new JsonArray();
            for (JsonElement e : child.getAsJsonArray("programs")) {
                String name = e.getAsJsonObject().get("programname").getAsString();
                JsonObject p = new JsonObject();
                p.addProperty("programname", name);
                JsonObject structure = structureOf(b, schoolid, name);
                p.addProperty("programid", structure == null ? "" : structure.get("programid").getAsString());
                programs.add(p);
            }
            JsonObject o = Backend.ok("fee", fees);
            o.add("programs", programs);
            return Backend.Reply.json(o);
        });

        b.route("GET", "Specific_Billing_Record", true, c -> {
            JsonObject bill = b.find("bills", "_id", c.arg(0));
            if (bill == null || !bill.get("schoolid").getAsString().equals(c.arg(1)) || !(b.childOf(c.parent, bill.get("childid").getAsString(), null) != null)) {
                return Backend.Reply.json(failure("No such bill"));
            }
            JsonArray out = new JsonArray();
            out.add(bill.deepCopy());
            return Backend.Reply.json(Backend.ok("details", out));
        });

        b.route("PUT", "Mark_As_Paid_Edit", true, c -> {
            String childid = c.arg(0);
            JsonObject bill = b.find("bills", "_id", c.arg(1));
            if (bill == null || !bill.get("childid").getAsString().equals(childid) || !(b.childOf(c.parent, childid, null) != null)) {
                return Backend.Reply.error(404, "No such bill");
            }
            JsonObject body = c.json();
            JsonObject entry = new JsonObject();
            entry.addProperty("_id", b.newId());
            for (String key : new String[]{"paymentStatus", "paymentDate", "ReferenceNumber", "Paid_By_Name", "Paid_By_Relation", "Paid_Amount", "Mode_Of_Payment"}) {
                String value = c.str(key);
                bill.addProperty(key, value);
                entry.addProperty(key, value);
            }
            entry.addProperty("paymentUpdatedTime", String.valueOf(System.currentTimeMillis()));
            JsonArray updated = new JsonArray();
            if (body.has("updated")) {
                for (JsonElement e : body.getAsJsonArray("updated")) {
                    JsonObject u = new JsonObject();
                    u.addProperty("updatedBy", e.getAsJsonObject().get("updatedBy").getAsString());
                    u.addProperty("updatedTime", e.getAsJsonObject().get("updatedTime").getAsString());
                    updated.add(u);
                }
            }
            bill.add("updated", updated);
            if (!bill.has("paymentsTracker") || bill.get("paymentsTracker").isJsonNull()) bill.add("paymentsTracker", new JsonArray());
            bill.getAsJsonArray("paymentsTracker").add(entry);
            JsonObject o = Backend.ok(null, null);
            o.addProperty("message", "Payment details sent for approval");
            return Backend.Reply.json(o);
        });

        b.route("POST", "schoolBill_Capture", true, c -> {
            String paymentId = c.arg(0);
            if (paymentId == null || !paymentId.startsWith("pay_")) return Backend.Reply.error(400, "No such payment");
            if (b.find("razorpayCaptures", "id", paymentId) != null) return Backend.Reply.error(400, "This payment has already been captured");
            JsonObject capture = new JsonObject();
            capture.addProperty("id", paymentId);
            capture.addProperty("entity", "payment");
            capture.addProperty("amount", c.str("amount"));
            capture.addProperty("currency", c.str("currency"));
            capture.addProperty("status", "captured");
            capture.addProperty("method", "card");
            capture.add("email", c.parent.get("email"));
            capture.addProperty("contact", c.parent.get("countryCode").getAsString() + c.parent.get("mobile").getAsString());
            capture.addProperty("created_at", System.currentTimeMillis() / 1000);
            b.list("razorpayCaptures").add(capture);
            return Backend.Reply.json(Backend.ok("details", capture.deepCopy()));
        });

        b.route("POST", "PayingFor_WebAccess", true, c -> {
            String childid = c.str("childid");
            JsonObject child = b.find("children", "_id", childid);
            if (child == null || !child.get("schoolid").getAsString().equals(c.str("schoolid")) || !(b.childOf(c.parent, childid, null) != null)) {
                return Backend.Reply.error(404, "No such child");
            }
            JsonObject capture = b.find("razorpayCaptures", "id", c.str("ReferenceNumber"));
            if (capture == null || b.find("webAccessPayments", "ReferenceNumber", c.str("ReferenceNumber")) != null) {
                return Backend.Reply.error(400, "No captured payment with this reference");
            }
            long now = System.currentTimeMillis();
            long from = Math.max(now, child.has("webAccessExpiry") ? Long.parseLong(child.get("webAccessExpiry").getAsString()) : 0);
            String expiry = String.valueOf(from + YEAR_MS);
            child.addProperty("webAccessExpiry", expiry);
            JsonObject payment = c.json().deepCopy();
            payment.addProperty("_id", b.newId());
            payment.addProperty("createdOn", String.valueOf(now));
            payment.addProperty("webAccessExpiry", expiry);
            b.list("webAccessPayments").add(payment);
            JsonObject details = new JsonObject();
            details.addProperty("webAccessExpiry", expiry);
            JsonObject o = Backend.ok("details", details);
            o.addProperty("message", "Web access subscribed");
            return Backend.Reply.json(o);
        });
    }

    private static JsonObject structureOf(Backend b, String schoolid, String programname) {
        for (JsonElement e : b.list("feeStructures")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("schoolid").getAsString().equals(schoolid) && o.get("programname").getAsString().equals(programname)) return o;
        }
        return null;
    }

    private static JsonObject failure(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("message", text);
        return o;
    }
}
