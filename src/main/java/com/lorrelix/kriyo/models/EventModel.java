/*
 * Holds one calendar entry with its attachments, read from JSON through the annotated keys and
 * moved between screens as a Parcel. The Parcel form writes each field in a fixed order, with the
 * flag as a byte and the attachments as a typed list of AttachModel. The Parcel constructor reads
 * them back in the same order.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a program's school calendar. eventType is "Events", "Holidays" or "Birthdays";
 * starts and ends are epoch milliseconds as strings; allDay entries have no times to show.
 */
public class EventModel implements Parcelable {

    @SerializedName("eventType")
    @Expose
    private String eventType;
    @SerializedName("eventTitle")
    @Expose
    private String eventTitle;
    @SerializedName("eventLocation")
    @Expose
    private String eventLocation;
    @SerializedName("eventDetails")
    @Expose
    private String eventDetails;
    @SerializedName("starts")
    @Expose
    private String starts;
    @SerializedName("ends")
    @Expose
    private String ends;
    @SerializedName("allDay")
    @Expose
    private boolean allDay;
    /**
     * This default applies only when a Java constructor runs. With no no-argument constructor,
     * Gson may build the object without running it, so a missing key can leave the list null.
     */
    @SerializedName("attachments")
    @Expose
    private List<AttachModel> attachments = new ArrayList<>();

    protected EventModel(Parcel in) {
        eventType = in.readString();
        eventTitle = in.readString();
        eventLocation = in.readString();
        eventDetails = in.readString();
        starts = in.readString();
        ends = in.readString();
        // The flag travels as a byte: 1 for true and 0 for false. Any non-zero byte reads back as
        // true.
        allDay = in.readByte() != 0;
        attachments = in.createTypedArrayList(AttachModel.CREATOR);
    }

    public static final Creator<EventModel> CREATOR = new Creator<EventModel>() {
        @Override
        public EventModel createFromParcel(Parcel in) {
            return new EventModel(in);
        }

        @Override
        public EventModel[] newArray(int size) {
            return new EventModel[size];
        }
    };

    public String getEventType() {
        return eventType;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public String getStarts() {
        return starts;
    }

    public String getEnds() {
        return ends;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public List<AttachModel> getAttachments() {
        return attachments;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventType);
        dest.writeString(eventTitle);
        dest.writeString(eventLocation);
        dest.writeString(eventDetails);
        dest.writeString(starts);
        dest.writeString(ends);
        dest.writeByte((byte) (allDay ? 1 : 0));
        // writeTypedList marks a null list with -1, which createTypedArrayList turns back into
        // null. So a null list stays null and an empty one stays empty.
        dest.writeTypedList(attachments);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
