package com.lorrelix.kriyo.models;

/** One school bus route the child rides, as Specific_Child_Routes lists it. */
public class RoutesModel {

    private String _id;
    private String routeName;

    public String get_id() { return _id; }
    public String getRouteName() { return routeName; }
}
