/*
 * Holds one child record with its parents and programs, filled from JSON and passed between
 * screens as a Parcel. Instead of writing fields one by one, writeToParcel turns the whole object
 * into a Gson JSON string and CREATOR parses it back. The nested Parents, Programs and
 * Prog.Updated lists ride inside that string and need no Parcel code of their own. Parents is also
 * Parcelable on its own, using the same JSON approach plus its transient nativePic written as a
 * second string. Adding a field needs no Parcel change, because Gson picks it up by name.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/** A child of the logged-in parent, as the login and refresh answers' `details` array gives it. */
public class Details implements Parcelable {

    /**
     * No setters or constructor fill these fields, so only Gson reflection sets them. With the new
     * Gson() used below, each field name is its JSON key, as with _id.
     */
    private String _id;
    private String firstname;
    private String lastname;
    private String schoolid;
    private String schoolname;
    private List<Parents> parents;
    private List<Programs> programs;
    private List<Prog.Updated> updated;
    private String profilepic;
    private String gender;
    private String bloodgroup;
    private String birthday;
    private String joiningDate;
    private String address;
    private String allergies;
    private String aadhaarId;
    private String aditionalNotes;
    private String editPic;
    private String addAnotherParent;
    private String newNote;
    private String statusFlag;
    private String shareDownloadVideo;
    private String mapGetInterval;
    private String webAccessExpiry;
    private String schoolcurrency;

    public String get_id() { return _id; }
    public String getFirstname() { return firstname; }
    public String getLastname() { return lastname; }
    public String getSchoolid() { return schoolid; }
    public String getSchoolname() { return schoolname; }
    public List<Parents> getParents() { return parents; }
    public List<Programs> getPrograms() { return programs; }
    public List<Prog.Updated> getUpdated() { return updated; }
    public String getProfilepic() { return profilepic; }
    public String getGender() { return gender; }
    public String getBloodgroup() { return bloodgroup; }
    public String getBirthday() { return birthday; }
    public String getJoiningDate() { return joiningDate; }
    public String getAddress() { return address; }
    public String getAllergies() { return allergies; }
    public String getAadhaarId() { return aadhaarId; }
    public String getAditionalNotes() { return aditionalNotes; }
    public String getEditPic() { return editPic; }
    public String getAddAnotherParent() { return addAnotherParent; }
    public String getNewNote() { return newNote; }
    public String getStatusFlag() { return statusFlag; }
    public String getShareDownloadVideo() { return shareDownloadVideo; }
    public String getMapGetInterval() { return mapGetInterval; }
    public String getWebAccessExpiry() { return webAccessExpiry; }
    public String getSchoolcurrency() { return schoolcurrency; }

    /**
     * A parent of the child. Unlike Details, it can be edited through its setters, and it can be
     * parceled on its own.
     */
    public static class Parents implements Parcelable {
        private String _id;
        private String firstname;
        private String lastname;
        private String email;
        private String password;
        private String relation;
        private String mobile;
        private String countryCode;
        private String country;
        private String country_name_code;
        private String coupon;
        private String colorcode;
        private String profilepic;
        /**
         * transient makes Gson skip this field both ways, so it never appears in the JSON that
         * writeToParcel writes. It crosses a Parcel only through the extra string below. Inside a
         * parceled Details, which is pure JSON, it is dropped.
         */
        private transient String nativePic;

        public Parents() {
        }

        public String get_id() { return _id; }
        public String getFirstname() { return firstname; }
        public void setFirstname(String firstname) { this.firstname = firstname; }
        public String getLastname() { return lastname; }
        public void setLastname(String lastname) { this.lastname = lastname; }
        public String getEmail() { return email; }
        public void setEmail(String email) { this.email = email; }
        public String getPassword() { return password; }
        public String getRelation() { return relation; }
        public void setRelation(String relation) { this.relation = relation; }
        public String getMobile() { return mobile; }
        public void setMobile(String mobile) { this.mobile = mobile; }
        public String getCountryCode() { return countryCode; }
        public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
        public String getCountry() { return country; }
        public void setCountry(String country) { this.country = country; }
        public String getCountry_name_code() { return country_name_code; }
        public void setCountry_name_code(String country_name_code) { this.country_name_code = country_name_code; }
        public String getCoupon() { return coupon; }
        public String getColorcode() { return colorcode; }
        public String getProfilepic() { return profilepic; }
        public void setProfilepic(String profilepic) { this.profilepic = profilepic; }
        /** A picked photo's local URI that waits for its upload; not a server field. */
        public String getNativePic() { return nativePic; }
        public void setNativePic(String nativePic) { this.nativePic = nativePic; }

        @Override
        public int describeContents() { return 0; }

        /**
         * Writes two strings in a fixed order, the JSON and then nativePic, which createFromParcel
         * reads back in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(new Gson().toJson(this));
            dest.writeString(nativePic);
        }

        public static final Creator<Parents> CREATOR = new Creator<Parents>() {
            @Override
            public Parents createFromParcel(Parcel in) {
                // Reads the JSON string first, matching the write order. It is never null here
                // because writeToParcel always writes a JSON object, so the next line can set a
                // field on p.
                Parents p = new Gson().fromJson(in.readString(), Parents.class);
                p.nativePic = in.readString();
                return p;
            }

            @Override
            public Parents[] newArray(int size) { return new Parents[size]; }
        };
    }

    /**
     * Not Parcelable; it crosses a Parcel only as part of the Details JSON.
     */
    public static class Programs {
        private String programname;
        private String starttime;
        private String endtime;
        private String status;
        private String updatedOn;

        public String getProgramname() { return programname; }
        public String getStarttime() { return starttime; }
        public String getEndtime() { return endtime; }
        public String getStatus() { return status; }
        public String getUpdatedOn() { return updatedOn; }
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Writes one string: the whole record as JSON, nested lists included. CREATOR below reads
     * exactly one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * Gson rebuilds the object through reflection, so fields come back with the JSON's values and
     * no Details constructor logic runs.
     */
    public static final Creator<Details> CREATOR = new Creator<Details>() {
        @Override
        public Details createFromParcel(Parcel in) { return new Gson().fromJson(in.readString(), Details.class); }

        @Override
        public Details[] newArray(int size) { return new Details[size]; }
    };
}
