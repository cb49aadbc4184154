package com.lorrelix.kriyo.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One album of the school as listed by Child_Albums: its id, title, last update (epoch
 * milliseconds as a string) and the cover photo shown on the albums grid.
 */
public class GallerySummaryModel {

    @SerializedName("_id")
    @Expose
    private String _id;
    @SerializedName("folderTitle")
    @Expose
    private String folderTitle;
    @SerializedName("updatedTime")
    @Expose
    private String updatedTime;
    @SerializedName("coverPic")
    @Expose
    private String coverPic;

    public String get_id() {
        return _id;
    }

    public String getFolderTitle() {
        return folderTitle;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getCoverPic() {
        return coverPic;
    }
}
