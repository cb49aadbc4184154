/*
 * Holds one attachment's path and type and carries it between Android components as a Parcel. It
 * writes path, then type, and reads them back in that same order. It is also filled by Gson
 * through the named JSON keys, or by hand through the setters.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One attachment: path is a URL, a file path or a content-URI string, and type is "image",
 * "pdf", "audio" or "video".
 */
public class AttachModel implements Parcelable {

    @SerializedName("path")
    @Expose
    private String path;
    @SerializedName("type")
    @Expose
    private String type;

    public AttachModel() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Reordering either side alone would
     * swap path and type.
     */
    protected AttachModel(Parcel in) {
        path = in.readString();
        type = in.readString();
    }

    public static final Creator<AttachModel> CREATOR = new Creator<AttachModel>() {
        @Override
        public AttachModel createFromParcel(Parcel in) {
            return new AttachModel(in);
        }

        @Override
        public AttachModel[] newArray(int size) {
            return new AttachModel[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
