package com.norratia.android;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * The Android API's writer: each frame of the game goes to the video encoder's input, timed from
 * the moment the recording took its first frame.
 */
final class AndroidVideoWriter extends VideoWriter {

    // Microseconds to wait for a free input buffer.
    private static final long INPUT_TIMEOUT_US = 10000;

    // One frame at the encoder's 30 fps, in nanoseconds.
    private static final long FRAME_NS = 1000000000L / 30;

    private long firstPts = -1, framePts;
    private boolean resumed;

    @Override
    protected void onResume() {
        resumed = true;
    }

    /**
     * pts is in nanoseconds; the encoder is handed microseconds from the first frame on. The
     * first frame after a resume follows the last one before the pause by one frame.
     */
    @Override
    boolean writeFrame(FrameData frame, long pts) {
        if (firstPts < 0) firstPts = pts;
        else if (resumed) firstPts += pts - framePts - FRAME_NS;
        resumed = false;
        framePts = pts;
        queueFrame(frame, false);
        return true;
    }

    /**
     * Copies the frame into a free input buffer of the video encoder. A frame larger than the
     * buffer is cut to fit; when no buffer frees up in time the frame is dropped.
     */
    void submit(boolean eos, byte[] data) {
        synchronized (this) {
            int index = videoEncoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0) return;
            ByteBuffer buf = videoEncoder.getInputBuffers()[index];
            buf.clear();
            int length = Math.min(data.length, buf.capacity());
            buf.put(data, 0, length);
            videoEncoder.queueInputBuffer(index, 0, length, (framePts - firstPts) / 1000,
                    eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
    }

    /**
     * The time from the first frame to the last one taken, in seconds.
     */
    @Override
    protected double getDuration() {
        return firstPts < 0 ? 0.0 : (framePts - firstPts) / 1e9;
    }
}
