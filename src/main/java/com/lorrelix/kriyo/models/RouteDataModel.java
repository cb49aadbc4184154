package com.lorrelix.kriyo.models;

import java.util.List;

/**
 * A route as Specific_route gives it: its type ("Pickup" or a drop route), the staff on the bus and
 * the pickup points in the order the bus reaches them.
 */
public class RouteDataModel {

    private String type;
    private List<DriverDetails> DriverDetails;
    private List<PickupPoints> PickupPoints;

    public String getType() { return type; }
    public List<DriverDetails> getDriverDetails() { return DriverDetails; }
    public List<PickupPoints> getPickupPoints() { return PickupPoints; }

    /** A driver or attendant on the bus. */
    public static class DriverDetails {
        private String name;
        private String designation;
        private String mobile;

        public String getName() { return name; }
        public String getDesignation() { return designation; }
        public String getMobile() { return mobile; }
    }

    /** A stop: its scheduled pickup and drop times, when the bus reached it today (epoch ms) and the children who board there. */
    public static class PickupPoints {
        private String _id;
        private String pickuppointName;
        private String pickuppointTime;
        private String dropTime;
        private String arrivalTime;
        private List<Students> students;

        public String get_id() { return _id; }
        public String getPickuppointName() { return pickuppointName; }
        public String getPickuppointTime() { return pickuppointTime; }
        public String getDropTime() { return dropTime; }
        public String getArrivalTime() { return arrivalTime; }
        public List<Students> getStudents() { return students; }
    }

    public static class Students {
        private String _id;

        public String get_id() { return _id; }
    }
}
