/*
 * Holds one album attachment record that Gson fills from JSON and that Android can pass between
 * components as a Parcelable. Gson assigns the private fields by their @SerializedName keys, and
 * the getters and setters expose them. writeToParcel and the Parcel constructor carry the scalar
 * strings and the ViewBy list in one fixed order. The nested URLs type is a plain Gson holder for
 * the per-file entries of the record.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumAttachModel implements Parcelable {

    @SerializedName("_id")
    @Expose
    private String _id;
    @SerializedName("ViewBy")
    @Expose
    private List<String> ViewBy = null;
    @SerializedName("URLs")
    @Expose
    private List<URLs> URLs = null;
    @SerializedName("uploadedSrc")
    @Expose
    private String uploadedSrc;
    @SerializedName("uploadedByID")
    @Expose
    private String uploadedByID;
    @SerializedName("uploadedByName")
    @Expose
    private String uploadedByName;
    @SerializedName("uploadedTime")
    @Expose
    private String uploadedTime;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("Title")
    @Expose
    private String Title;

    /**
     * Used when building instances in code; Gson can also use it, so the field initializers run
     * before JSON values are assigned.
     */
    public AlbumAttachModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a list written as null comes
     * back as null from createStringArrayList.
     */
    protected AlbumAttachModel(Parcel in) {
        _id = in.readString();
        ViewBy = in.createStringArrayList();
        uploadedSrc = in.readString();
        uploadedByID = in.readString();
        uploadedByName = in.readString();
        uploadedTime = in.readString();
        description = in.readString();
        Title = in.readString();
    }

    /**
     * Android rebuilds instances from a parcel through this creator; newArray returns an array of
     * the given size filled with nulls.
     */
    public static final Creator<AlbumAttachModel> CREATOR = new Creator<AlbumAttachModel>() {
        @Override
        public AlbumAttachModel createFromParcel(Parcel in) {
            return new AlbumAttachModel(in);
        }

        @Override
        public AlbumAttachModel[] newArray(int size) {
            return new AlbumAttachModel[size];
        }
    };

    public String get_id() {
        return _id;
    }

    public void set_id(String value) {
        this._id = value;
    }

    public List<String> getViewBy() {
        return ViewBy;
    }

    public void setViewBy(List<String> viewBy) {
        ViewBy = viewBy;
    }

    public List<URLs> getURLs() {
        return URLs;
    }

    public void setURLs(List<URLs> URLs) {
        this.URLs = URLs;
    }

    public String getUploadedSrc() {
        return uploadedSrc;
    }

    public void setUploadedSrc(String value) {
        this.uploadedSrc = value;
    }

    public String getUploadedByID() {
        return uploadedByID;
    }

    public void setUploadedByID(String value) {
        this.uploadedByID = value;
    }

    public String getUploadedByName() {
        return uploadedByName;
    }

    public void setUploadedByName(String value) {
        this.uploadedByName = value;
    }

    public String getUploadedTime() {
        return uploadedTime;
    }

    public void setUploadedTime(String value) {
        this.uploadedTime = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String value) {
        this.Title = value;
    }

    /**
     * A field added here must be read at the same position in the Parcel constructor, or every
     * later read gets the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeStringList(ViewBy);
        dest.writeString(uploadedSrc);
        dest.writeString(uploadedByID);
        dest.writeString(uploadedByName);
        dest.writeString(uploadedTime);
        dest.writeString(description);
        dest.writeString(Title);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Entry of the URLs list; unlike the outer class it is not Parcelable, and all four values,
     * size included, come from JSON as strings.
     */
    public static class URLs {
        @SerializedName("_id")
        @Expose
        private String _id;
        @SerializedName("size")
        @Expose
        private String size;
        @SerializedName("path")
        @Expose
        private String path;
        @SerializedName("type")
        @Expose
        private String type;

        public String get_id() {
            return _id;
        }

        public void set_id(String value) {
            this._id = value;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String value) {
            this.size = value;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String value) {
            this.path = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String value) {
            this.type = value;
        }

    }
}
