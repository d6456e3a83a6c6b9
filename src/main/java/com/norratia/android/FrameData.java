package com.norratia.android;

/**
 * One frame of the game's pixels and the writer whose video encoder takes it.
 */
final class FrameData {
    final AndroidVideoWriter owner;
    final byte[] data;

    FrameData(AndroidVideoWriter owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }
}
