package com.lorrelix.kriyo.models;

import java.util.ArrayList;
import java.util.List;

/** One program of the child with its CCTV links and the child's attendance status in it ("IN" when checked in). */
public class CCTVModel {

    private String programname;
    private List<CCTVLinks> CCTVLinks;
    private String attendanceStatus;

    public CCTVModel() {
    }

    public String getProgramname() { return programname; }
    public void setProgramname(String programname) { this.programname = programname; }
    public List<CCTVLinks> getCCTVLinks() { return CCTVLinks; }
    public void setCCTVLinks(ArrayList<CCTVLinks> CCTVLinks) { this.CCTVLinks = CCTVLinks; }
    public String getAttendanceStatus() { return attendanceStatus; }
    public void setAttendanceStatus(String attendanceStatus) { this.attendanceStatus = attendanceStatus; }

    /** A camera: its stream link, its label and whether parents may watch it ("1"). */
    public static class CCTVLinks {
        private String ccAccess;
        private String cclink;
        private String label;

        public CCTVLinks() {
        }

        public String getCcAccess() { return ccAccess; }
        public void setCcAccess(String ccAccess) { this.ccAccess = ccAccess; }
        public String getCclink() { return cclink; }
        public void setCclink(String cclink) { this.cclink = cclink; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
    }
}
