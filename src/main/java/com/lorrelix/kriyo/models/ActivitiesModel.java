package com.lorrelix.kriyo.models;

/**
 * One activity type of the feed's filter: its name, as the server names the activity, and its
 * icon.
 */
public class ActivitiesModel {

    private String name;
    private int image;

    public ActivitiesModel(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }
}
