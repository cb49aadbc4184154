package com.lorrelix.kriyo.models;

import java.util.List;

/**
 * A school whose coins wait to be claimed (RewardsNClaims' claimThese): `school` is its name and
 * address, comma-separated; `admins` are the people a parent can remind.
 */
public class ClaimItemModel {
    private String school;
    private List<Admins> admins;

    public String getSchool() { return school; }
    public List<Admins> getAdmins() { return admins; }

    public static class Admins {
        private String firstname;
        private String email;
        private String countryCode;
        private String mobile;

        public String getFirstname() { return firstname; }
        public String getEmail() { return email; }
        public String getCountryCode() { return countryCode; }
        public String getMobile() { return mobile; }
    }
}
