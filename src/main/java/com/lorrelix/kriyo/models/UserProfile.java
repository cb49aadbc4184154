/*
 * Plain holder of the parent's account fields, with one getter and one setter for each and no
 * checks or defaults. Every field is null until it is set.
 */
package com.lorrelix.kriyo.models;

/** The logged-in parent, built from the current child's matching parent and kept as JSON. */
public class UserProfile {

    private String _id;
    private String email;
    private String firstname;
    private String lastname;
    private String password;
    private String relation;
    private String mobile;
    /**
     * countryCode goes with mobile, while country is kept as a separate field.
     */
    private String countryCode;
    private String country;
    private String coupon;
    private String colorcode;

    /**
     * The setters store values exactly as given: no trimming or validation, and null is accepted.
     */
    public String get_id() { return _id; }
    public void set_id(String _id) { this._id = _id; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getRelation() { return relation; }
    public void setRelation(String relation) { this.relation = relation; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getCoupon() { return coupon; }
    public void setCoupon(String coupon) { this.coupon = coupon; }
    public String getColorcode() { return colorcode; }
    public void setColorcode(String colorcode) { this.colorcode = colorcode; }
}
