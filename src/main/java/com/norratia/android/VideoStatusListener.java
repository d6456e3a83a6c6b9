package com.norratia.android;

/**
 * Implemented by the game to hear what becomes of a recording and its upload.
 */
public interface VideoStatusListener {
    void onRecordingSaved(Video video);

    void onRecordingFailed(Video video);

    void onVideoIdReceived(Video video);

    void onUploadCompleted(Video video);

    void onUploadFailed(Video video);
}
