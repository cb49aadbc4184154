package com.lorrelix.kriyo.interfaces;

/**
 * The choices of the attachment menu (SelectAttachmentsClass), handled by the screen that opened it.
 */
public interface SelectAttachmentsType {
    void pickFromCamera();

    void pickFromGallery();

    void pickFromPdf();

    void pickFromAudio();

    void recordAudio();

    void pickVideoFromGallery();
}
