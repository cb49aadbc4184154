package com.lorrelix.kriyo.models;

/** One help video of Help_Parent_Videos.json: its title and the page that plays it. */
public class HelpVideoModel {

    private String title;
    private String videourl;

    public String getTitle() { return title; }
    public String getVideourl() { return videourl; }
}
