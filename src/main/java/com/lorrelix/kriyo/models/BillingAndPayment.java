/*
 * Models one fee bill and its payment state as Gson maps it from JSON, with three nested record
 * types for fee lines, individual payment entries and gateway entries. Every value is kept as a
 * string except the integer __v, so amounts, dates and tax figures reach callers unparsed. The
 * outer class and each nested type are Parcelable. The outer writeToParcel writes the nested lists
 * with writeTypedList, and the Parcel constructor rebuilds them through each element type's
 * CREATOR, including the CREATOR of Prog.Updated, so the outer parcel layout depends on the nested
 * ones. In each class, reads and writes must stay in the same order.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Gson and Parcel paths are independent: Gson fills fields by JSON key, while the parcel uses
 * its own positional order, which is not the declaration order (billId, declared late, is the
 * third string written).
 */
public class BillingAndPayment implements Parcelable {

    @SerializedName("paymentStatus")
    @Expose
    private String paymentStatus;
    @SerializedName("paymentDate")
    @Expose
    private String paymentDate;
    @SerializedName("ReferenceNumber")
    @Expose
    private String ReferenceNumber;
    @SerializedName("Paid_By_Name")
    @Expose
    private String Paid_By_Name;
    @SerializedName("Paid_By_Relation")
    @Expose
    private String Paid_By_Relation;
    @SerializedName("Paid_Amount")
    @Expose
    private String Paid_Amount;
    @SerializedName("Mode_Of_Payment")
    @Expose
    private String Mode_Of_Payment;
    @SerializedName("feeDetails")
    @Expose
    private List<FeeDetails> feeDetails = null;
    @SerializedName("createdOn")
    @Expose
    private String createdOn;
    @SerializedName("childName")
    @Expose
    private String childName;
    @SerializedName("childid")
    @Expose
    private String childid;
    /**
     * Dates such as dueDate, paymentDate and createdOn stay the raw JSON strings; no parsing or
     * formatting happens anywhere in this class.
     */
    @SerializedName("dueDate")
    @Expose
    private String dueDate;
    @SerializedName("totalAmount")
    @Expose
    private String totalAmount;
    @SerializedName("feeType")
    @Expose
    private String feeType;
    @SerializedName("programid")
    @Expose
    private String programid;
    @SerializedName("schoolid")
    @Expose
    private String schoolid;
    /**
     * The only primitive field; it is written with writeInt and read with readInt, cannot be null,
     * and stays 0 when the JSON lacks the __v key.
     */
    @SerializedName("__v")
    @Expose
    private int __v;
    @SerializedName("_id")
    @Expose
    private String _id;
    @SerializedName("updated")
    private List<Prog.Updated> updated = null;
    @SerializedName("programname")
    @Expose
    private String programname;
    @SerializedName("school_receiptno")
    private String school_receiptno;
    @SerializedName("billId")
    private String billId;
    @SerializedName("schoolAddress")
    private String schoolAddress;
    @SerializedName("School_Display_Name")
    private String School_Display_Name;
    @SerializedName("schoolLogo")
    private String schoolLogo;
    /**
     * The JSON key PGDetails maps to a field starting in lowercase; getPgDetails/setPgDetails and
     * getPGDetails/setPGDetails both read and write this same field.
     */
    @SerializedName("PGDetails")
    @Expose
    private List<PGDetails> pgDetails = null;
    @SerializedName("PGID")
    @Expose
    private String PGID;
    @SerializedName("PGName")
    @Expose
    private String PGName;


    /**
     * The singular JSON key paymentsTracker feeds the plural field; each element is one
     * PaymentsTracker record.
     */
    @SerializedName("paymentsTracker")
    @Expose
    private List<PaymentsTracker> paymentsTrackers = null;
    @SerializedName("collectedBy")
    private String collectedBy;

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    /**
     * Tax and the pre-tax amount are stored as separate strings; nothing in this class derives one
     * from the other or from totalAmount.
     */
    @SerializedName("tax")
    @Expose
    private String tax;
    @SerializedName("pretaxAmount")
    @Expose
    private String pretaxAmount;

    public String getPretaxAmount() {
        return pretaxAmount;
    }

    public void setPretaxAmount(String pretaxAmount) {
        this.pretaxAmount = pretaxAmount;
    }

    public String getCollectedBy() {
        return collectedBy;
    }

    public void setCollectedBy(String collectedBy) {
        this.collectedBy = collectedBy;
    }

    public String getPGID() {
        return PGID;
    }

    public void setPGID(String PGID) {
        this.PGID = PGID;
    }

    public String getPGName() {
        return PGName;
    }

    public void setPGName(String PGName) {
        this.PGName = PGName;
    }

    public List<PGDetails> getPgDetails() {
        return pgDetails;
    }

    public void setPgDetails(List<PGDetails> pgDetails) {
        this.pgDetails = pgDetails;
    }

    public List<PaymentsTracker> getPaymentsTrackers() {
        return paymentsTrackers;
    }

    public void setPaymentsTrackers(List<PaymentsTracker> paymentsTrackers) {
        this.paymentsTrackers = paymentsTrackers;
    }

    /**
     * Second accessor pair for pgDetails: a list set through setPgDetails is returned here, and
     * one set through setPGDetails is returned by getPgDetails.
     */
    public List<PGDetails> getPGDetails() {
        return pgDetails;
    }

    public void setPGDetails(List<PGDetails> PGDetails) {
        this.pgDetails = PGDetails;
    }

    public String getSchool_Display_Name() {
        return School_Display_Name;
    }

    public void setSchool_Display_Name(String school_Display_Name) {
        School_Display_Name = school_Display_Name;
    }

    public String getSchoolAddress() {
        return schoolAddress;
    }

    public void setSchoolAddress(String schoolAddress) {
        this.schoolAddress = schoolAddress;
    }

    public String getSchoolLogo() {
        return schoolLogo;
    }

    public void setSchoolLogo(String schoolLogo) {
        this.schoolLogo = schoolLogo;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each nested list is rebuilt through its
     * element type's CREATOR, so a change in the parcel layout of FeeDetails, Prog.Updated,
     * PGDetails or PaymentsTracker shifts every value read after that list here.
     */
    protected BillingAndPayment(Parcel in) {
        paymentStatus = in.readString();
        paymentDate = in.readString();
        billId = in.readString();
        ReferenceNumber = in.readString();
        Paid_By_Name = in.readString();
        Paid_By_Relation = in.readString();
        Paid_Amount = in.readString();
        Mode_Of_Payment = in.readString();
        feeDetails = in.createTypedArrayList(FeeDetails.CREATOR);
        createdOn = in.readString();
        childName = in.readString();
        childid = in.readString();
        dueDate = in.readString();
        totalAmount = in.readString();
        feeType = in.readString();
        programid = in.readString();
        schoolid = in.readString();
        // The single readInt sits between string reads; reading it as a string, or moving it,
        // would misalign every field after it.
        __v = in.readInt();
        _id = in.readString();
        updated = in.createTypedArrayList(Prog.Updated.CREATOR);
        programname = in.readString();
        school_receiptno = in.readString();
        schoolAddress = in.readString();
        schoolLogo = in.readString();
        School_Display_Name = in.readString();
        pgDetails = in.createTypedArrayList(PGDetails.CREATOR);
        PGID = in.readString();
        PGName = in.readString();
        paymentsTrackers = in.createTypedArrayList(PaymentsTracker.CREATOR);
        collectedBy = in.readString();
        tax = in.readString();
        pretaxAmount = in.readString();
    }

    /**
     * writeTypedList writes the list length, or -1 for a null list, and then each element through
     * that element's own writeToParcel, so element order is preserved.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentStatus);
        dest.writeString(paymentDate);
        dest.writeString(billId);
        dest.writeString(ReferenceNumber);
        dest.writeString(Paid_By_Name);
        dest.writeString(Paid_By_Relation);
        dest.writeString(Paid_Amount);
        dest.writeString(Mode_Of_Payment);
        dest.writeTypedList(feeDetails);
        dest.writeString(createdOn);
        dest.writeString(childName);
        dest.writeString(childid);
        dest.writeString(dueDate);
        dest.writeString(totalAmount);
        dest.writeString(feeType);
        dest.writeString(programid);
        dest.writeString(schoolid);
        dest.writeInt(__v);
        dest.writeString(_id);
        dest.writeTypedList(updated);
        dest.writeString(programname);
        dest.writeString(school_receiptno);
        dest.writeString(schoolAddress);
        dest.writeString(schoolLogo);
        dest.writeString(School_Display_Name);
        dest.writeTypedList(pgDetails);
        dest.writeString(PGID);
        dest.writeString(PGName);
        dest.writeTypedList(paymentsTrackers);
        dest.writeString(collectedBy);
        dest.writeString(tax);
        dest.writeString(pretaxAmount);
    }

    /**
     * Returns 0 because neither this class nor its nested types write file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray gives an array of the
     * requested size filled with nulls.
     */
    public static final Creator<BillingAndPayment> CREATOR = new Creator<BillingAndPayment>() {
        @Override
        public BillingAndPayment createFromParcel(Parcel in) {
            return new BillingAndPayment(in);
        }

        @Override
        public BillingAndPayment[] newArray(int size) {
            return new BillingAndPayment[size];
        }
    };

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getSchool_receiptno() {
        return school_receiptno;
    }

    public void setSchool_receiptno(String school_receiptno) {
        this.school_receiptno = school_receiptno;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getReferenceNumber() {
        return ReferenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        ReferenceNumber = referenceNumber;
    }

    public String getPaid_By_Name() {
        return Paid_By_Name;
    }

    public void setPaid_By_Name(String paid_By_Name) {
        Paid_By_Name = paid_By_Name;
    }

    public String getPaid_By_Relation() {
        return Paid_By_Relation;
    }

    public void setPaid_By_Relation(String paid_By_Relation) {
        Paid_By_Relation = paid_By_Relation;
    }

    public String getPaid_Amount() {
        return Paid_Amount;
    }

    public void setPaid_Amount(String paid_Amount) {
        Paid_Amount = paid_Amount;
    }

    public String getMode_Of_Payment() {
        return Mode_Of_Payment;
    }

    public void setMode_Of_Payment(String mode_Of_Payment) {
        Mode_Of_Payment = mode_Of_Payment;
    }

    public List<FeeDetails> getFeeDetails() {
        return feeDetails;
    }

    public void setFeeDetails(List<FeeDetails> feeDetails) {
        this.feeDetails = feeDetails;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getChildid() {
        return childid;
    }

    public void setChildid(String childid) {
        this.childid = childid;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * Returned as the raw JSON text, so a value such as "1500.00" stays a string and callers must
     * parse it before doing arithmetic.
     */
    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getProgramid() {
        return programid;
    }

    public void setProgramid(String programid) {
        this.programid = programid;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public int get__v() {
        return __v;
    }

    public void set__v(int __v) {
        this.__v = __v;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<Prog.Updated> getUpdated() {
        return updated;
    }

    public void setUpdated(List<Prog.Updated> updated) {
        this.updated = updated;
    }

    public String getProgramname() {
        return programname;
    }

    public void setProgramname(String programname) {
        this.programname = programname;
    }

    /**
     * One fee line of the bill, holding an id, a tag, and the tag's amount, tax and pre-tax
     * figures as strings. Two JSON keys use an underscore form (feeTag_tax, feeTag_pretaxAmount)
     * while their Java fields use camel case (feeTagTax, feeTagPreTaxAmount).
     */
    public static class FeeDetails implements Parcelable {
        @SerializedName("_id")
        @Expose
        private String _id;
        @SerializedName("feeTag_amount")
        @Expose
        private String feeTag_amount;
        @SerializedName("feeTag")
        @Expose
        private String feeTag;
        @SerializedName("feeTag_tax")
        @Expose
        private String feeTagTax;

        @SerializedName("feeTag_pretaxAmount")
        @Expose
        private String feeTagPreTaxAmount;
        /**
         * The outer Parcel constructor passes this to createTypedArrayList to rebuild the
         * feeDetails list.
         */
        public static final Parcelable.Creator<FeeDetails> CREATOR = new Parcelable.Creator<FeeDetails>() {
            @Override
            public FeeDetails createFromParcel(Parcel in) {
                return new FeeDetails(in);
            }

            @Override
            public FeeDetails[] newArray(int size) {
                return new FeeDetails[size];
            }
        };

        public String getFeeTagTax() {
            return feeTagTax;
        }

        public void setFeeTagTax(String feeTagTax) {
            this.feeTagTax = feeTagTax;
        }

        public String getFeeTagPreTaxAmount() {
            return feeTagPreTaxAmount;
        }

        public void setFeeTagPreTaxAmount(String feeTagPreTaxAmount) {
            this.feeTagPreTaxAmount = feeTagPreTaxAmount;
        }

        /**
         * Field order must match writeToParcel below, because FeeDetails entries are written back
         * to back inside the outer parcel and a mismatch would also corrupt the outer fields that
         * follow.
         */
        protected FeeDetails(Parcel in) {
            _id = in.readString();
            feeTag_amount = in.readString();
            feeTag = in.readString();
            feeTagTax = in.readString();
            feeTagPreTaxAmount = in.readString();
        }

        /**
         * Needed for creating entries in code and by Gson; the Parcel constructor is protected, so
         * outside this package and subclasses this is the only callable constructor.
         */
        public FeeDetails() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_id);
            dest.writeString(feeTag_amount);
            dest.writeString(feeTag);
            dest.writeString(feeTagTax);
            dest.writeString(feeTagPreTaxAmount);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public String getFeeTag_amount() {
            return feeTag_amount;
        }

        public void setFeeTag_amount(String feeTag_amount) {
            this.feeTag_amount = feeTag_amount;
        }

        public String getFeeTag() {
            return feeTag;
        }

        public void setFeeTag(String feeTag) {
            this.feeTag = feeTag;
        }
    }

    public BillingAndPayment() {
    }

    /**
     * Delegates to Object.toString, which yields the class name and hash code rather than any
     * field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * One payment entry in the bill's history, holding status, date, reference, payer, amount,
     * mode, receipt, collector, update time and a Reason text. Its payer and receipt keys match
     * the outer class's keys, so the same JSON field names map into both.
     */
    public static class PaymentsTracker implements Parcelable {
        @SerializedName("_id")
        @Expose
        private String _id;
        @SerializedName("paymentStatus")
        @Expose
        private String paymentStatus;
        @SerializedName("paymentDate")
        @Expose
        private String paymentDate;
        @SerializedName("ReferenceNumber")
        @Expose
        private String ReferenceNumber;
        @SerializedName("Paid_By_Name")
        @Expose
        private String Paid_By_Name;
        @SerializedName("Paid_By_Relation")
        @Expose
        private String Paid_By_Relation;
        @SerializedName("Paid_Amount")
        @Expose
        private String Paid_Amount;
        @SerializedName("Mode_Of_Payment")
        @Expose
        private String Mode_Of_Payment;
        @SerializedName("school_receiptno")
        @Expose
        private String school_receiptno;

        public String getPaymentUpdatedTime() {
            return paymentUpdatedTime;
        }

        public void setPaymentUpdatedTime(String paymentUpdatedTime) {
            this.paymentUpdatedTime = paymentUpdatedTime;
        }

        @SerializedName("collectedBy")
        @Expose
        private String collectedBy;
        @SerializedName("paymentUpdatedTime")
        @Expose
        private String paymentUpdatedTime;

        public String getReason() {
            return Reason;
        }

        public void setReason(String reason) {
            Reason = reason;
        }

        @SerializedName("Reason")
        @Expose
        private String Reason;


        /**
         * Unlike the other Parcel constructors here it is public; it reads twelve strings in the
         * order writeToParcel writes them.
         */
        public PaymentsTracker(Parcel in) {
            _id = in.readString();
            paymentStatus = in.readString();
            paymentDate = in.readString();
            ReferenceNumber = in.readString();
            Paid_By_Name = in.readString();
            Paid_By_Relation = in.readString();
            Paid_Amount = in.readString();
            Mode_Of_Payment = in.readString();
            school_receiptno = in.readString();
            collectedBy = in.readString();
            paymentUpdatedTime = in.readString();
            Reason = in.readString();
        }

        /**
         * Empty constructor for Gson and for code that fills a record through the setters.
         */
        public PaymentsTracker() {

        }

        public static final Creator<PaymentsTracker> CREATOR = new Creator<PaymentsTracker>() {
            @Override
            public PaymentsTracker createFromParcel(Parcel in) {
                return new PaymentsTracker(in);
            }

            @Override
            public PaymentsTracker[] newArray(int size) {
                return new PaymentsTracker[size];
            }
        };

        public String getPaymentStatus() {
            return paymentStatus;
        }

        public void setPaymentStatus(String paymentStatus) {
            this.paymentStatus = paymentStatus;
        }

        public String getPaymentDate() {
            return paymentDate;
        }

        public void setPaymentDate(String paymentDate) {
            this.paymentDate = paymentDate;
        }

        public String getReferenceNumber() {
            return ReferenceNumber;
        }

        public void setReferenceNumber(String referenceNumber) {
            ReferenceNumber = referenceNumber;
        }

        public String getPaid_By_Name() {
            return Paid_By_Name;
        }

        public void setPaid_By_Name(String paid_By_Name) {
            Paid_By_Name = paid_By_Name;
        }

        public String getPaid_By_Relation() {
            return Paid_By_Relation;
        }

        public void setPaid_By_Relation(String paid_By_Relation) {
            Paid_By_Relation = paid_By_Relation;
        }

        public String getPaid_Amount() {
            return Paid_Amount;
        }

        public void setPaid_Amount(String paid_Amount) {
            Paid_Amount = paid_Amount;
        }

        public String getMode_Of_Payment() {
            return Mode_Of_Payment;
        }

        public void setMode_Of_Payment(String mode_Of_Payment) {
            Mode_Of_Payment = mode_Of_Payment;
        }

        public String getSchool_receiptno() {
            return school_receiptno;
        }

        public void setSchool_receiptno(String school_receiptno) {
            this.school_receiptno = school_receiptno;
        }

        public String getCollectedBy() {
            return collectedBy;
        }

        public void setCollectedBy(String collectedBy) {
            this.collectedBy = collectedBy;
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        /**
         * Writes all twelve strings; paymentUpdatedTime and Reason come last, so a new field
         * belongs at the end of both this method and the constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_id);
            dest.writeString(paymentStatus);
            dest.writeString(paymentDate);
            dest.writeString(ReferenceNumber);
            dest.writeString(Paid_By_Name);
            dest.writeString(Paid_By_Relation);
            dest.writeString(Paid_Amount);
            dest.writeString(Mode_Of_Payment);
            dest.writeString(school_receiptno);
            dest.writeString(collectedBy);
            dest.writeString(paymentUpdatedTime);
            dest.writeString(Reason);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Gateway entry of the bill, holding an id, a display name, a gateway name and the
     * key_id/key_secret pair received in JSON. It declares only the protected Parcel constructor,
     * so Gson creates instances without calling any declared constructor.
     */
    public static class PGDetails implements Parcelable {

        @SerializedName("_id")
        @Expose
        private String _id;
        @SerializedName("gatewayDislayName")
        @Expose
        private String gatewayDislayName;
        /**
         * key_secret and key_id are written to the parcel as plain strings, like every other field
         * of this type.
         */
        @SerializedName("key_secret")
        @Expose
        private String key_secret;
        @SerializedName("key_id")
        @Expose
        private String key_id;
        @SerializedName("gatewayName")
        @Expose
        private String gatewayName;

        /**
         * Same five-field order as writeToParcel.
         */
        protected PGDetails(Parcel in) {
            _id = in.readString();
            gatewayDislayName = in.readString();
            key_secret = in.readString();
            key_id = in.readString();
            gatewayName = in.readString();
        }

        public static final Creator<PGDetails> CREATOR = new Creator<PGDetails>() {
            @Override
            public PGDetails createFromParcel(Parcel in) {
                return new PGDetails(in);
            }

            @Override
            public PGDetails[] newArray(int size) {
                return new PGDetails[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_id);
            dest.writeString(gatewayDislayName);
            dest.writeString(key_secret);
            dest.writeString(key_id);
            dest.writeString(gatewayName);
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public String getGatewayDislayName() {
            return gatewayDislayName;
        }

        public void setGatewayDislayName(String gatewayDislayName) {
            this.gatewayDislayName = gatewayDislayName;
        }

        public String getKey_secret() {
            return key_secret;
        }

        public void setKey_secret(String key_secret) {
            this.key_secret = key_secret;
        }

        public String getKey_id() {
            return key_id;
        }

        public void setKey_id(String key_id) {
            this.key_id = key_id;
        }

        public String getGatewayName() {
            return gatewayName;
        }

        public void setGatewayName(String gatewayName) {
            this.gatewayName = gatewayName;
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }
    }
}
