package com.lorrelix.kriyo.models;

/**
 * One image of the device's gallery in the app's photo picker: its file path, the folder (bucket)
 * it is in, and whether it is picked.
 */
public class CustomGallery {

    public String sdcardPath;
    public String bucketName;
    public boolean isSeleted;

    public CustomGallery(String sdcardPath, String bucketName) {
        this.sdcardPath = sdcardPath;
        this.bucketName = bucketName;
    }
}
