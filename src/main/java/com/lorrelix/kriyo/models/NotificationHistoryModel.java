/*
 * Holds one notification as a plain bean that code fills through its setters and reads through its
 * getters. It is not Parcelable and has no JSON annotations, so its fields carry no mapping rules
 * of their own.
 */
package com.lorrelix.kriyo.models;

import java.util.ArrayList;

/**
 * One notification of the notification center, filled field by field from the Parent_Notifications
 * answer. createdOn is epoch milliseconds as a string; notificationAction "0" means unread.
 * attachments stays null when the notification has none.
 */
public class NotificationHistoryModel {

    private String _id;
    private String category;
    /**
     * Epoch milliseconds held as text. Parse it before comparing or sorting, since string order
     * differs from numeric order when the lengths differ.
     */
    private String createdOn;
    private String notificationtext;
    private String notificationAction;
    private String schoolid;
    /**
     * Its elements are ActivityData.Attachments rather than AttachModel, so attachment code for
     * this type must handle that element type.
     */
    private ArrayList<ActivityData.Attachments> attachments;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getNotificationtext() {
        return notificationtext;
    }

    public void setNotificationtext(String notificationtext) {
        this.notificationtext = notificationtext;
    }

    public String getNotificationAction() {
        return notificationAction;
    }

    /**
     * This is kept as a string, so a read check compares text such as "0" rather than a number.
     */
    public void setNotificationAction(String notificationAction) {
        this.notificationAction = notificationAction;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public ArrayList<ActivityData.Attachments> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<ActivityData.Attachments> attachments) {
        this.attachments = attachments;
    }
}
