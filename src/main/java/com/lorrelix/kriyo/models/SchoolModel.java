/*
 * Read-only holder for the school profile, with no logic. Nothing in it sets a field, so all
 * values come from parsing. Followus holds the social links and Location the map position.
 */
package com.lorrelix.kriyo.models;

import java.util.List;

/** The school's profile, as details/School gives it. */
public class SchoolModel {

    private String schoolname;
    private String locality;
    private String city;
    private String primaryCC;
    private String primaryCN;
    private String secondaryCC;
    private String secondaryCN;
    private String email;
    private String address;
    /**
     * Working days, timings and programs are single strings here, not lists as in ProgramsModel,
     * so they are shown as they come.
     */
    private String workingdays;
    private String timings;
    private String programs;
    private List<String> pics;
    private List<Followus> followus;
    private Location location;

    public String getSchoolname() { return schoolname; }
    public String getLocality() { return locality; }
    public String getCity() { return city; }
    public String getPrimaryCC() { return primaryCC; }
    public String getPrimaryCN() { return primaryCN; }
    public String getSecondaryCC() { return secondaryCC; }
    public String getSecondaryCN() { return secondaryCN; }
    public String getEmail() { return email; }
    public String getAddress() { return address; }
    public String getWorkingdays() { return workingdays; }
    public String getTimings() { return timings; }
    public String getPrograms() { return programs; }
    public List<String> getPics() { return pics; }
    public List<Followus> getFollowus() { return followus; }
    public Location getLocation() { return location; }

    /** One of the school's social accounts: its name ("Facebook") and its page. */
    public static class Followus {
        private String name;
        private String link;

        public String getName() { return name; }
        public String getLink() { return link; }
    }

    /**
     * Latitude and longitude are primitive doubles, so a position that was never filled reads as
     * 0.0 rather than null.
     */
    public static class Location {
        private double lat;
        private double lon;

        public double getLat() { return lat; }
        public double getLon() { return lon; }
    }
}
