package com.lorrelix.kriyo.interfaces;

/**
 * The buttons of the audio recording view: Start begins recording, Stop ends it and keeps the
 * clip, cancel closes the view.
 */
public interface AudioRecordListener {
    void cancel();

    void Start();

    void Stop();
}
