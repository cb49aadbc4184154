package com.lorrelix.kriyo.models;

import java.util.ArrayList;

/**
 * One group of the notification center: its name (a type, a month or a read state) and its
 * notifications. The list is set through setNotiList and read, and added to, through
 * getNotiList; both reach the same list.
 */
public class NotiSectionModel {

    private String groupByName;
    private ArrayList<NotificationHistoryModel> notiList = new ArrayList<>();

    public String getGroupByName() {
        return groupByName;
    }

    public void setGroupByName(String groupByName) {
        this.groupByName = groupByName;
    }

    public ArrayList<NotificationHistoryModel> getNotiList() {
        return notiList;
    }

    public void setNotiList(ArrayList<NotificationHistoryModel> notiList) {
        this.notiList = notiList;
    }
}
