/*
 * Billing endpoints of the backend stand-in: a child's bills and fee cards, one bill, marking a bill
 * as paid (sent for the school's approval), and the web access subscription: capturing a payment
 * the checkout authorised, then recording the subscription, which moves the child's webAccessExpiry;
 * and the page that gives selected bills as one PDF receipt.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BillingApi {
    private static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;

    public static void register(Backend b) {
        // multibillpdf?schoolid=P_<school>&staffid=<child>&ids=[<id>, ...]: the bills as one receipt, a PDF
        b.route("GET", "/multibillpdf", true, c -> receipt(b, c));

        b.route("GET", "Child_Bills", true, c -> {
            String schoolid = c.arg(0), childid = c.arg(1);
            if (b.childOf(c.parent, childid, null) == null) return Backend.Reply.json(failure("No such child"));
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
            if (child == null || b.childOf(c.parent, childid, null) == null) return Backend.Reply.json(failure("No such child"));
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
            if (bill == null || !bill.get("schoolid").getAsString().equals(c.arg(1)) || b.childOf(c.parent, bill.get("childid").getAsString(), null) == null) {
                return Backend.Reply.json(failure("No such bill"));
            }
            JsonArray out = new JsonArray();
            out.add(bill.deepCopy());
            return Backend.Reply.json(Backend.ok("details", out));
        });

        b.route("PUT", "Mark_As_Paid_Edit", true, c -> {
            String childid = c.arg(0);
            JsonObject bill = b.find("bills", "_id", c.arg(1));
            if (bill == null || !bill.get("childid").getAsString().equals(childid) || b.childOf(c.parent, childid, null) == null) {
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

        // Any id that starts with "pay_" is captured once, and the amount and currency are stored
        // exactly as sent, with method fixed to "card". Razorpay's capture instead only succeeds
        // for a payment that is in the authorized state, requires the amount to equal the
        // authorised amount, and reports the payment's actual method.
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

    /** The consolidated receipt's lines: each listed bill of the school's child, and their total. */
    private static Backend.Reply receipt(Backend b, Backend.Call c) {
        String schoolid = c.query.getOrDefault("schoolid", "").replaceFirst("^P_", ""), childid = c.query.get("staffid");
        JsonObject child = b.childOf(c.parent, childid, schoolid);
        if (child == null) return Backend.Reply.error(404, "No such child");
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        List<String> lines = new ArrayList<>();
        lines.add("Fee receipt: " + child.get("firstname").getAsString() + ", " + child.get("schoolname").getAsString());
        BigDecimal total = BigDecimal.ZERO;
        for (String id : c.query.getOrDefault("ids", "").replaceAll("[\\[\\]\\s]", "").split(",")) {
            JsonObject bill = b.find("bills", "_id", id);
            if (bill == null || !bill.get("schoolid").getAsString().equals(schoolid) || !bill.get("childid").getAsString().equals(childid)) {
                return Backend.Reply.error(404, "No such bill");
            }
            String paidOn = bill.has("paymentDate") && !bill.get("paymentDate").isJsonNull() ? day.format(new Date(bill.get("paymentDate").getAsLong())) : "-";
            lines.add(String.join("  |  ", bill.get("billId").getAsString(), bill.get("feeType").getAsString(), "Rs. " + bill.get("totalAmount").getAsString(),
                    bill.get("paymentStatus").getAsString(), "paid on " + paidOn));
            total = total.add(bill.get("totalAmount").getAsBigDecimal());
        }
        lines.add("Total: Rs. " + total);
        return Backend.Reply.bytes(pdf(lines), "application/pdf");
    }

    /** A one-page PDF of these lines of text in Helvetica, written out directly. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL\n");
        for (String line : lines) text.append('(').append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*\n");
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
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
