package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

/**
 * The encoders' own thread. It drains them when asked, hands the game's audio to the audio
 * encoder, and at the end of the stream finishes the muxer and releases the codecs.
 */
final class EncoderThread extends HandlerThread implements Handler.Callback {

    private static final int MSG_DRAIN = 1;
    private static final int MSG_END_OF_STREAM = 2;
    // Microseconds to wait for an input buffer that takes the end of a stream.
    private static final long INPUT_TIMEOUT_US = 10000;
    // How long the end of the stream may take to come out of the encoders.
    private static final long END_TIMEOUT_MS = 5000;

    private final VideoWriter writer;
    private final CountDownLatch completed = new CountDownLatch(1);
    private Handler handler;

    EncoderThread(VideoWriter writer) {
        super("NorratiaEncoder");
        this.writer = writer;
    }

    /**
     * Blocks until the thread's looper runs.
     */
    void waitUntilReady() {
        handler = new Handler(getLooper(), this);
    }

    void requestDrain() {
        if (!handler.hasMessages(MSG_DRAIN))
            handler.sendEmptyMessage(MSG_DRAIN);
    }

    void signalEndOfStream() {
        handler.sendEmptyMessage(MSG_END_OF_STREAM);
    }

    void waitForCompletion() {
        try {
            completed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void startMuxer(MediaFormat videoFormat, MediaFormat audioFormat) {
        writer.onFormatReady(videoFormat, audioFormat);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_DRAIN) {
            writer.drainEncoders();
            queueAudio();
        } else if (msg.what == MSG_END_OF_STREAM) {
            queueAudio();
            // An end of stream waits for a free input buffer, which draining gives back.
            boolean videoSent = false, audioSent = writer.audioEncoder == null;
            long deadline = System.currentTimeMillis() + END_TIMEOUT_MS;
            while (!(writer.videoEnded && (writer.audioEncoder == null || writer.audioEnded))
                    && System.currentTimeMillis() < deadline) {
                if (!videoSent) videoSent = endStream(writer.videoEncoder);
                if (!audioSent) audioSent = endStream(writer.audioEncoder);
                writer.drainEncoders();
            }
            writer.finishMuxer();
            // stopEncoding holds the writer's lock while it waits, so the codecs are released
            // once it has been let go.
            completed.countDown();
            writer.releaseCodecs();
        }
        return true;
    }

    /**
     * Hands the encoder whole stereo frames of what the game's audio buffer holds.
     */
    private void queueAudio() {
        if (writer.audioEncoder == null) return;
        int length = Norratia.availableAudioBytes();
        writer.queueAudioSamples(length - length % 4);
    }

    private static boolean endStream(MediaCodec codec) {
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (index >= 0)
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return index >= 0;
    }
}
