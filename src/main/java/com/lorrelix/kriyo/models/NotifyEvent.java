package com.lorrelix.kriyo.models;

/** Posted on GlobalBus when a tab's data changed: "All", "Notes" or "Bills", and the program to open. */
public class NotifyEvent {
    public String isDataChange;
    public String prgName;

    public NotifyEvent(String isDataChange, String prgName) {
        this.isDataChange = isDataChange;
        this.prgName = prgName;
    }
}
