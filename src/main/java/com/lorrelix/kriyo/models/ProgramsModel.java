package com.lorrelix.kriyo.models;

import java.util.List;

/** One program of a school, as Program_Details gives it: timings, age range, working days and staff. */
public class ProgramsModel {

    private String programname;
    private List<Range> timings;
    private List<Range> age;
    private List<String> days;
    private List<Staff> staff;

    public String getProgramname() { return programname; }
    public List<Range> getTimings() { return timings; }
    public List<Range> getAge() { return age; }
    public List<String> getDays() { return days; }
    public List<Staff> getStaff() { return staff; }

    /** A from-to pair: times ("09:00 AM") or ages ("2 yrs, 6 mos"). */
    public static class Range {
        private String from;
        private String to;

        public String getFrom() { return from; }
        public String getTo() { return to; }
    }

    /** A staff member who teaches the program. */
    public static class Staff {
        private String firstname;
        private String lastname;
        private String profilepic;

        public String getFirstname() { return firstname; }
        public String getLastname() { return lastname; }
        public String getProfilepic() { return profilepic; }
    }
}
