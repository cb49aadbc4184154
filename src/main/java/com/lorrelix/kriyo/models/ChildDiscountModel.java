package com.lorrelix.kriyo.models;

import java.util.List;

/**
 * The answer of get_Child_Fee_Discounts: the school's fee for each program, with the child's
 * discount on it, and the programs the child is enrolled in.
 */
public class ChildDiscountModel {
    private List<Fee> fee;
    private List<Programs> programs;

    public List<Fee> getFee() { return fee; }
    public List<Programs> getPrograms() { return programs; }

    /** One program's fee card: its fee lines, the child's discount and the total to pay. */
    public static class Fee {
        private String programname;
        private String programid;
        private List<BillingAndPayment.FeeDetails> feeDetails;
        private String discount;
        private String totalAmount;

        public Fee() {
        }

        public String getProgramname() { return programname; }
        public void setProgramname(String programname) { this.programname = programname; }
        public String getProgramid() { return programid; }
        public void setProgramid(String programid) { this.programid = programid; }
        public List<BillingAndPayment.FeeDetails> getFeeDetails() { return feeDetails; }
        public String getDiscount() { return discount; }
        public String getTotalAmount() { return totalAmount; }
    }

    public static class Programs {
        private String programname;
        private String programid;

        public String getProgramname() { return programname; }
        public String getProgramid() { return programid; }
    }
}
