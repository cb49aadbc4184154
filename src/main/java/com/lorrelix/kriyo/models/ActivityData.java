/*
 * Feed items as Gson parses them, carried between screens as Parcelables. ActivityData nests lists
 * of Attachments, DiaryResponse (reactions, each with its Replies) and StudentDetails. Each
 * Parcelable here writes its fields in writeToParcel and reads them back in its Parcel constructor
 * in the same order with matching calls; any mismatch shifts every later field. Only name and
 * header have setters.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the child's day feed, parsed by Gson from the activities endpoints. The feed also
 * builds header rows of its own: header 1 is a day header and 3 the footer, with the label in
 * name. Times are epoch milliseconds as strings.
 */
public class ActivityData implements Parcelable {

    /**
     * The server's id of the item.
     */
    @SerializedName("_id")
    @Expose
    private String _id;
    /**
     * For header rows the feed overwrites it through setName.
     */
    @SerializedName("name")
    @Expose
    private String name;
    private int header;
    @SerializedName("time")
    @Expose
    private String time;
    @SerializedName("eventtime")
    @Expose
    private String eventtime;
    @SerializedName("teachername")
    @Expose
    private String teachername;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("comments")
    @Expose
    private String comments;
    /**
     * Public and pre-filled. Gson builds the object through the no-arg constructor, so a response
     * without the key keeps this empty list.
     */
    @SerializedName("attachments")
    @Expose
    public List<Attachments> attachments = new ArrayList<>();
    /**
     * Arrays have no default, so an absent key leaves null; the Parcel string-array calls carry
     * null through as null.
     */
    @SerializedName("diaryTag")
    @Expose
    private String[] diaryTag;
    @SerializedName("diaryAction")
    @Expose
    private String diaryAction;
    @SerializedName("diarySubAction")
    @Expose
    private String diarySubAction;
    /**
     * Empty by default, like attachments, when the key is absent.
     */
    @SerializedName("diaryResponse")
    @Expose
    private List<DiaryResponse> diaryResponse = new ArrayList<>();
    @SerializedName("studentDetails")
    @Expose
    private List<StudentDetails> studentDetails = new ArrayList<>();
    @SerializedName("itemType")
    @Expose
    private String itemType;
    @SerializedName("items")
    @Expose
    private String[] items;
    @SerializedName("quantity")
    @Expose
    private String quantity;
    @SerializedName("healthtype")
    @Expose
    private String healthtype;
    @SerializedName("height")
    @Expose
    private String height;
    @SerializedName("weight")
    @Expose
    private String weight;
    @SerializedName("headcircumference")
    @Expose
    private String headcircumference;
    @SerializedName("playactivities")
    @Expose
    private String playactivities;
    @SerializedName("subactivity")
    @Expose
    private String[] subactivity;
    @SerializedName("time2")
    @Expose
    private String time2;
    @SerializedName("toTime")
    @Expose
    private String toTime;
    @SerializedName("diaperstate")
    @Expose
    private String diaperstate;
    @SerializedName("diapertype")
    @Expose
    private String diapertype;
    @SerializedName("startype")
    @Expose
    private String startype;
    @SerializedName("notificationText")
    @Expose
    private String notificationText;

    /**
     * Used by Gson so the list initialisers above run.
     */
    public ActivityData() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ActivityData(Parcel in) {
        _id = in.readString();
        name = in.readString();
        header = in.readInt();
        time = in.readString();
        eventtime = in.readString();
        teachername = in.readString();
        msg = in.readString();
        title = in.readString();
        comments = in.readString();
        // A list written as null comes back as null, not as the empty default.
        attachments = in.createTypedArrayList(Attachments.CREATOR);
        diaryTag = in.createStringArray();
        diaryAction = in.readString();
        diarySubAction = in.readString();
        diaryResponse = in.createTypedArrayList(DiaryResponse.CREATOR);
        studentDetails = in.createTypedArrayList(StudentDetails.CREATOR);
        itemType = in.readString();
        items = in.createStringArray();
        quantity = in.readString();
        healthtype = in.readString();
        height = in.readString();
        weight = in.readString();
        headcircumference = in.readString();
        playactivities = in.readString();
        subactivity = in.createStringArray();
        time2 = in.readString();
        toTime = in.readString();
        diaperstate = in.readString();
        diapertype = in.readString();
        startype = in.readString();
        notificationText = in.readString();
    }

    /**
     * The framework looks up this field by name to rebuild items from a Parcel.
     */
    public static final Creator<ActivityData> CREATOR = new Creator<ActivityData>() {
        @Override
        public ActivityData createFromParcel(Parcel in) {
            return new ActivityData(in);
        }

        @Override
        public ActivityData[] newArray(int size) {
            return new ActivityData[size];
        }
    };

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 0 for every parsed item; only the feed's own rows set it.
     */
    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    public String getTime() {
        return time;
    }

    public String getEventtime() {
        return eventtime;
    }

    public String getTeachername() {
        return teachername;
    }

    public String getMsg() {
        return msg;
    }

    public String getTitle() {
        return title;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Returns the live list, so callers' changes affect this item.
     */
    public List<Attachments> getAttachments() {
        return attachments;
    }

    public String[] getDiaryTag() {
        return diaryTag;
    }

    public String getDiaryAction() {
        return diaryAction;
    }

    public String getDiarySubAction() {
        return diarySubAction;
    }

    public List<DiaryResponse> getDiaryResponse() {
        return diaryResponse;
    }

    public List<StudentDetails> getStudentDetails() {
        return studentDetails;
    }

    public String getItemType() {
        return itemType;
    }

    public String[] getItems() {
        return items;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getHealthtype() {
        return healthtype;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeadcircumference() {
        return headcircumference;
    }

    public String getPlayactivities() {
        return playactivities;
    }

    public String[] getSubactivity() {
        return subactivity;
    }

    public String getTime2() {
        return time2;
    }

    public String getToTime() {
        return toTime;
    }

    public String getDiaperstate() {
        return diaperstate;
    }

    public String getDiapertype() {
        return diapertype;
    }

    public String getStartype() {
        return startype;
    }

    public String getNotificationText() {
        return notificationText;
    }

    /**
     * Any change here must be mirrored in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change here must be mirrored at the same position in the Parcel constructor.
        dest.writeString(_id);
        dest.writeString(name);
        dest.writeInt(header);
        dest.writeString(time);
        dest.writeString(eventtime);
        dest.writeString(teachername);
        dest.writeString(msg);
        dest.writeString(title);
        dest.writeString(comments);
        // writeTypedList writes each element through its own writeToParcel, so the ordering rule
        // applies to the nested classes too.
        dest.writeTypedList(attachments);
        dest.writeStringArray(diaryTag);
        dest.writeString(diaryAction);
        dest.writeString(diarySubAction);
        dest.writeTypedList(diaryResponse);
        dest.writeTypedList(studentDetails);
        dest.writeString(itemType);
        dest.writeStringArray(items);
        dest.writeString(quantity);
        dest.writeString(healthtype);
        dest.writeString(height);
        dest.writeString(weight);
        dest.writeString(headcircumference);
        dest.writeString(playactivities);
        dest.writeStringArray(subactivity);
        dest.writeString(time2);
        dest.writeString(toTime);
        dest.writeString(diaperstate);
        dest.writeString(diapertype);
        dest.writeString(startype);
        dest.writeString(notificationText);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    /**
     * An attachment of a feed item or of a notification: type is "image", "video", "pdf", ...
     */
    public static class Attachments extends AttachModel {

        /**
         * No-arg constructor for Gson.
         */
        public Attachments() {
        }

        /**
         * Adds no fields; all reading is left to AttachModel's Parcel constructor.
         */
        protected Attachments(Parcel in) {
            super(in);
        }

        /**
         * A CREATOR of its own lets createTypedArrayList(Attachments.CREATOR) rebuild Attachments
         * rather than plain AttachModel.
         */
        public static final Creator<Attachments> CREATOR = new Creator<Attachments>() {
            @Override
            public Attachments createFromParcel(Parcel in) {
                return new Attachments(in);
            }

            @Override
            public Attachments[] newArray(int size) {
                return new Attachments[size];
            }
        };
    }

    /**
     * A parent's reaction to a diary post: type "Like" or "Comment". status "0" is visible to
     * all, "1" only to its author, "2" deleted.
     */
    public static class DiaryResponse implements Parcelable {
        @SerializedName("_id")
        @Expose
        private String _id;
        @SerializedName("type")
        @Expose
        private String type;
        /**
         * The id of the parent who reacted; this field alone is public.
         */
        @SerializedName("parentId")
        @Expose
        public String parentId;
        @SerializedName("parentName")
        @Expose
        private String parentName;
        @SerializedName("parentRelation")
        @Expose
        private String parentRelation;
        @SerializedName("childName")
        @Expose
        private String childName;
        @SerializedName("comment")
        @Expose
        private String comment;
        @SerializedName("colorcode")
        @Expose
        private String colorcode;
        /**
         * Compared as a string, e.g. "0", not as a number.
         */
        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("commentUpdatedOn")
        @Expose
        private String commentUpdatedOn;
        /**
         * Empty when the key is absent, null if a null list came through a Parcel.
         */
        @SerializedName("replies")
        @Expose
        private List<Replies> replies = new ArrayList<>();

        public DiaryResponse() {
        }

        /**
         * Same order as writeToParcel below.
         */
        protected DiaryResponse(Parcel in) {
            _id = in.readString();
            type = in.readString();
            parentId = in.readString();
            parentName = in.readString();
            parentRelation = in.readString();
            childName = in.readString();
            comment = in.readString();
            colorcode = in.readString();
            status = in.readString();
            commentUpdatedOn = in.readString();
            // Each reply is rebuilt by Replies.CREATOR.
            replies = in.createTypedArrayList(Replies.CREATOR);
        }

        public static final Creator<DiaryResponse> CREATOR = new Creator<DiaryResponse>() {
            @Override
            public DiaryResponse createFromParcel(Parcel in) {
                return new DiaryResponse(in);
            }

            @Override
            public DiaryResponse[] newArray(int size) {
                return new DiaryResponse[size];
            }
        };

        public String get_id() {
            return _id;
        }

        public String getType() {
            return type;
        }

        public String getParentId() {
            return parentId;
        }

        public String getParentName() {
            return parentName;
        }

        public String getParentRelation() {
            return parentRelation;
        }

        public String getChildName() {
            return childName;
        }

        public String getComment() {
            return comment;
        }

        public String getColorcode() {
            return colorcode;
        }

        public String getStatus() {
            return status;
        }

        public String getCommentUpdatedOn() {
            return commentUpdatedOn;
        }

        /**
         * The list itself: callers filter and sort it in place.
         */
        public List<Replies> getReplies() {
            return replies;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Mirror of the Parcel constructor above, field for field.
            dest.writeString(_id);
            dest.writeString(type);
            dest.writeString(parentId);
            dest.writeString(parentName);
            dest.writeString(parentRelation);
            dest.writeString(childName);
            dest.writeString(comment);
            dest.writeString(colorcode);
            dest.writeString(status);
            dest.writeString(commentUpdatedOn);
            dest.writeTypedList(replies);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * A reply under a comment, by a parent or by staff (role). id is the author's id and
     * replyingTo the id of the reply it answers, or "".
     */
    public static class Replies implements Parcelable {
        /**
         * Kept apart from id, which holds the author.
         */
        @SerializedName("_id")
        @Expose
        private String _id;
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("role")
        @Expose
        private String role;
        @SerializedName("comment")
        @Expose
        private String comment;
        /**
         * Compare with "" to find replies answering the comment itself rather than another reply.
         */
        @SerializedName("replyingTo")
        @Expose
        private String replyingTo;
        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("childName")
        @Expose
        private String childName;
        @SerializedName("relation")
        @Expose
        private String relation;
        @SerializedName("colorcode")
        @Expose
        private String colorcode;
        @SerializedName("replyUpdatedOn")
        @Expose
        private String replyUpdatedOn;

        /**
         * No-arg constructor for Gson.
         */
        public Replies() {
        }

        /**
         * Same order as writeToParcel below.
         */
        protected Replies(Parcel in) {
            _id = in.readString();
            id = in.readString();
            name = in.readString();
            role = in.readString();
            comment = in.readString();
            replyingTo = in.readString();
            status = in.readString();
            childName = in.readString();
            relation = in.readString();
            colorcode = in.readString();
            replyUpdatedOn = in.readString();
        }

        public static final Creator<Replies> CREATOR = new Creator<Replies>() {
            @Override
            public Replies createFromParcel(Parcel in) {
                return new Replies(in);
            }

            @Override
            public Replies[] newArray(int size) {
                return new Replies[size];
            }
        };

        public String get_id() {
            return _id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getRole() {
            return role;
        }

        public String getComment() {
            return comment;
        }

        public String getReplyingTo() {
            return replyingTo;
        }

        public String getStatus() {
            return status;
        }

        public String getChildName() {
            return childName;
        }

        public String getRelation() {
            return relation;
        }

        public String getColorcode() {
            return colorcode;
        }

        public String getReplyUpdatedOn() {
            return replyUpdatedOn;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Mirror of the Parcel constructor above, field for field.
            dest.writeString(_id);
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(role);
            dest.writeString(comment);
            dest.writeString(replyingTo);
            dest.writeString(status);
            dest.writeString(childName);
            dest.writeString(relation);
            dest.writeString(colorcode);
            dest.writeString(replyUpdatedOn);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * A child the item was posted for, with the program it was posted in.
     */
    public static class StudentDetails implements Parcelable {
        /**
         * The only mapped key; Gson ignores any other keys in a studentDetails object.
         */
        @SerializedName("programname")
        @Expose
        private String programname;

        public StudentDetails() {
        }

        /**
         * One string each way, matching writeToParcel.
         */
        protected StudentDetails(Parcel in) {
            programname = in.readString();
        }

        public static final Creator<StudentDetails> CREATOR = new Creator<StudentDetails>() {
            @Override
            public StudentDetails createFromParcel(Parcel in) {
                return new StudentDetails(in);
            }

            @Override
            public StudentDetails[] newArray(int size) {
                return new StudentDetails[size];
            }
        };

        public String getProgramname() {
            return programname;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(programname);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
