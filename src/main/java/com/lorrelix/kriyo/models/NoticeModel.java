/*
 * Holds one notice with its update records and attachments and moves it between screens as a
 * Parcel. The fields have only getters, so JSON parsing fills them by reflection. The Parcel form
 * writes six strings and then two typed lists, and the Parcel constructor must read them in that
 * same order, using each list element's own CREATOR.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** One notice of the school notice board, as get_School_Notice_Board's `details` array gives it. */
public class NoticeModel implements Parcelable {

    private String _id;
    private String title;
    private String details;
    private String priority;
    private String createdOn;
    private String teachername;
    private List<Prog.Updated> updated;
    private List<AttachModel> attachments;

    public String get_id() { return _id; }
    public String getTitle() { return title; }
    public String getDetails() { return details; }
    public String getPriority() { return priority; }
    public String getCreatedOn() { return createdOn; }
    public String getTeachername() { return teachername; }
    public List<Prog.Updated> getUpdated() { return updated; }
    public List<AttachModel> getAttachments() { return attachments; }

    protected NoticeModel(Parcel in) {
        _id = in.readString();
        title = in.readString();
        details = in.readString();
        priority = in.readString();
        createdOn = in.readString();
        teachername = in.readString();
        // Both lists rely on Prog.Updated and AttachModel being Parcelable. A null list, which
        // writeTypedList writes as -1, comes back as null rather than empty.
        updated = in.createTypedArrayList(Prog.Updated.CREATOR);
        attachments = in.createTypedArrayList(AttachModel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(title);
        dest.writeString(details);
        dest.writeString(priority);
        dest.writeString(createdOn);
        dest.writeString(teachername);
        // The lists go last, with updated before attachments, to match the constructor.
        dest.writeTypedList(updated);
        dest.writeTypedList(attachments);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<NoticeModel> CREATOR = new Creator<NoticeModel>() {
        @Override
        public NoticeModel createFromParcel(Parcel in) { return new NoticeModel(in); }

        @Override
        public NoticeModel[] newArray(int size) { return new NoticeModel[size]; }
    };
}
