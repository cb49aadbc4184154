/*
 * Holds one note thread as Gson fills it from the server's JSON, and flattens it into an Android
 * Parcel so it can be passed between screens. The thread, its Note messages and each message's
 * Attachments are all Parcelable. Each class writes its fields in writeToParcel and reads them
 * back in its Parcel constructor in the same order. Nested lists are rebuilt through the element
 * class's CREATOR. The getters return the stored lists themselves, so a caller's changes show in
 * the model.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A note thread between the parents and the school about one child: its type, the programs it
 * concerns and the messages in it. Parsed by Gson from Parent_Acknowledged_Notes.
 */
public class PreviousNoteModel implements Parcelable {

    @SerializedName("_id")
    @Expose
    private String _id;
    @SerializedName("studentid")
    @Expose
    private String studentid;
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * Starts empty, so an object made by the no-argument constructor, or parsed from JSON without
     * this key, gives an empty list rather than null.
     */
    @SerializedName("programs")
    @Expose
    private List<String> programs = new ArrayList<>();
    @SerializedName("note")
    @Expose
    private List<Note> note = new ArrayList<>();

    /**
     * Gson uses a no-argument constructor when one exists, so the empty-list defaults above
     * survive keys that are absent from the JSON.
     */
    public PreviousNoteModel() {
    }

    /**
     * Parcel values carry no names, only positions, so this must read in exactly the order
     * writeToParcel writes; reordering either side shifts every later field.
     */
    protected PreviousNoteModel(Parcel in) {
        _id = in.readString();
        studentid = in.readString();
        type = in.readString();
        // A list that was written as null comes back as null here, not as an empty list.
        programs = in.createStringArrayList();
        // Each element is rebuilt through Note.CREATOR, matching the writeTypedList call in
        // writeToParcel.
        note = in.createTypedArrayList(Note.CREATOR);
    }

    /**
     * Android looks up this static field by name to rebuild the model from a Parcel; newArray
     * serves typed arrays of it.
     */
    public static final Creator<PreviousNoteModel> CREATOR = new Creator<PreviousNoteModel>() {
        @Override
        public PreviousNoteModel createFromParcel(Parcel in) {
            return new PreviousNoteModel(in);
        }

        @Override
        public PreviousNoteModel[] newArray(int size) {
            return new PreviousNoteModel[size];
        }
    };

    public String get_id() {
        return _id;
    }

    public String getStudentid() {
        return studentid;
    }

    public String getType() {
        return type;
    }

    public List<String> getPrograms() {
        return programs;
    }

    /**
     * The list itself: callers sort it in place.
     */
    public List<Note> getNote() {
        return note;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(studentid);
        dest.writeString(type);
        dest.writeStringList(programs);
        dest.writeTypedList(note);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One message of the thread. role is "Parent" or a staff role, id the author's id,
     * acknowledgedTime epoch milliseconds as a string, from/to the leave dates of a leave note.
     */
    public static class Note implements Parcelable {
        @SerializedName("_id")
        @Expose
        private String _id;
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("noteText")
        @Expose
        private String noteText;
        @SerializedName("role")
        @Expose
        private String role;
        @SerializedName("acknowledgedTime")
        @Expose
        private String acknowledgedTime;
        @SerializedName("statuscode")
        @Expose
        private boolean statuscode;
        @SerializedName("from")
        @Expose
        private String from;
        @SerializedName("to")
        @Expose
        private String to;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("lastname")
        @Expose
        private String lastname;
        /**
         * Starts empty for the same reason as the thread's lists: a message without attachments
         * gives an empty list, not null.
         */
        @SerializedName("attachment")
        @Expose
        private List<Attachments> attachment = new ArrayList<>();

        public Note() {
        }

        /**
         * Same order as writeToParcel below: _id, id, noteText, role, acknowledgedTime, the status
         * byte, from, to, name, lastname, attachments.
         */
        protected Note(Parcel in) {
            _id = in.readString();
            id = in.readString();
            noteText = in.readString();
            role = in.readString();
            acknowledgedTime = in.readString();
            // The boolean travels as one byte: 1 for true, 0 for false. Any nonzero byte reads
            // back as true.
            statuscode = in.readByte() != 0;
            from = in.readString();
            to = in.readString();
            name = in.readString();
            lastname = in.readString();
            // Elements are rebuilt through Attachments.CREATOR, so they come back as Attachments
            // and not as the base AttachModel.
            attachment = in.createTypedArrayList(Attachments.CREATOR);
        }

        public static final Creator<Note> CREATOR = new Creator<Note>() {
            @Override
            public Note createFromParcel(Parcel in) {
                return new Note(in);
            }

            @Override
            public Note[] newArray(int size) {
                return new Note[size];
            }
        };

        public String get_id() {
            return _id;
        }

        public String getId() {
            return id;
        }

        public String getNoteText() {
            return noteText;
        }

        public String getRole() {
            return role;
        }

        public String getAcknowledgedTime() {
            return acknowledgedTime;
        }

        public boolean isStatuscode() {
            return statuscode;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public String getName() {
            return name;
        }

        public String getLastname() {
            return lastname;
        }

        public List<Attachments> getAttachment() {
            return attachment;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_id);
            dest.writeString(id);
            dest.writeString(noteText);
            dest.writeString(role);
            dest.writeString(acknowledgedTime);
            dest.writeByte((byte) (statuscode ? 1 : 0));
            dest.writeString(from);
            dest.writeString(to);
            dest.writeString(name);
            dest.writeString(lastname);
            dest.writeTypedList(attachment);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * A file attached to a message: type "image", "pdf" or "audio", path its URL.
     */
    public static class Attachments extends AttachModel {

        public Attachments() {
        }

        /**
         * All fields live in AttachModel, whose Parcel constructor reads them. Attachments adds
         * only its own CREATOR, so typed lists of it can be rebuilt.
         */
        protected Attachments(Parcel in) {
            super(in);
        }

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
}
